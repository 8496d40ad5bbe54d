/*
 * Adapts a list of ChatMsgEntity to the platform's two-line list row: the top line shows name and
 * date joined by two spaces (name "N", date "D" gives "N  D"), the bottom line the message. The
 * list is held as passed, so changes to it show after notifyDataSetChanged.
 */
package com.example.widget.swipelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each message: its sender and time, then its content.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMsgEntity> coll;
	private ListItemClickHelp callback;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, ListItemClickHelp callback) {
		this.context = context;
		this.coll = coll;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when rows are inserted or removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only new rows are inflated; both text views are set on
		// every call, so a reused row never keeps the previous message's text.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ChatMsgEntity entity = coll.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(entity.getName() + "  " + entity.getDate());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(entity.getMessage());
		return convertView;
	}
}
