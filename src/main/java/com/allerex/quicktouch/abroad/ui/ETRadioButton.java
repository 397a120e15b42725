/*
 * Compound radio control that inflates a radio button and a label into itself, takes the label
 * from the radio_text attribute and hides the label when that attribute is empty or absent. Taps
 * on the inner radio are forwarded as clicks on the whole view, and setCheck drives the radio's
 * checked state.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;

public class ETRadioButton
extends LinearLayout
{
	private boolean checked = false;

	private TextView textView;

	private AppCompatRadioButton radioButton;

	private static int[] ATTRS = {R.attr.radio_text};

	private String text;

	public TextView getTextView()
	{
		return textView;
	}

	public ETRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		inflate(context, R.layout.et_radiobutton_item, this);

		// Index 0 of the result matches the first and only entry of ATTRS.
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);

		text = a.getString(0);

		a.recycle();

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		radioButton = findViewById(R.id.rb_radio);
		textView = findViewById(R.id.tv_radio);
		radioButton.setChecked(false);

		if(!TextUtils.isEmpty(text))
		{
			textView.setText(text);
		}
		else
		{
			textView.setVisibility(GONE);
		}

		// Disable the radio's own click sound; the click is forwarded to the whole view
		radioButton.setSoundEffectsEnabled(false);

		// Forward clicks on the radio to this view
		radioButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performClick();

			}
		});
	}

	/**
	 * Reports only the value last given to setCheck; a tap changes the inner radio without
	 * updating this field.
	 */
	public boolean getCheckState()
	{
		return checked;
	}

	public void setCheck(boolean checked)
	{
		this.checked = checked;
		radioButton.setChecked(this.checked);
	}
}
