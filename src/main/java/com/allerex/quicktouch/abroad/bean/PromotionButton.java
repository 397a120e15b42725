package com.allerex.quicktouch.abroad.bean;

/**
 * One button of a pushed promotion. actionType: 0 closes, 1 launches packageName (falling back to
 * fallbackUrl), 2 opens url, 3 opens the market page of packageName, 4 starts
 * packageName/className, 5 opens the main screen. The strings are never null.
 */
public class PromotionButton {
	public String text = "";
	public int actionType;
	public String packageName = "";
	public String className = "";
	public String extra = "";
	public String url = "";
	public String fallbackUrl = "";

	public PromotionButton() {
	}
}
