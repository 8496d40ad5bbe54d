/*
 * Adapts a list of string maps to a ListView using the platform two-line row layout: text1 shows a
 * row's "content1" value and text2 its "content2". A missing key gives a null value, which shows
 * as an empty line.
 */
package com.kob.smartlock.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a function menu: the title under "content1", its description under "content2".
 */
public class AuthfunBaseAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private int type;

	public AuthfunBaseAdapter(ArrayList<HashMap<String, String>> list, Context context, int type) {
		this.list = list;
		this.context = context;
		this.type = type;
	}

	@Override
	public int getCount() {
		// The adapter keeps the caller's list itself, so changes to it appear after
		// notifyDataSetChanged.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay tied to rows only while the list is not
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row uses the same layout, so a recycled view is reused as it is; only its two
		// texts are set again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position).get("content1"));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(list.get(position).get("content2"));
		return convertView;
	}
}
