package com.allerex.quicktouch.abroad.adapter350;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.easytouch.ui350.SearchWebViewActivity;

import java.util.ArrayList;

/**
 * The search screen's grid of hot words: one cell per word showing its title. Tapping a cell
 * searches that word the way the screen's search button searches its hint: the word becomes the
 * hint and the button is clicked, which opens searchUrl&searchKey=<word>.
 */
public class HotWordAdapter extends BaseAdapter {
	private final Context context;
	public ArrayList<SearchWebViewActivity.HotWord> words;

	public HotWordAdapter(Context context, ArrayList<SearchWebViewActivity.HotWord> words) {
		this.context = context;
		this.words = words;
	}

	@Override
	public int getCount() {
		return words == null ? 0 : words.size();
	}

	@Override
	public Object getItem(int position) {
		return words.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_hot_word, parent, false);
		}
		final SearchWebViewActivity.HotWord word = words.get(position);
		((TextView) convertView.findViewById(R.id.hotword_title)).setText(word.title);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity activity = (Activity) context;
				((TextView) activity.findViewById(R.id.searchtext)).setHint(word.title);
				activity.findViewById(R.id.searchButton).performClick();
			}
		});
		return convertView;
	}
}
