package com.example.widget.swipelist;

/**
 * Click on a part of a list row.
 */
public interface ListItemClickHelp {
	void ListonClick(int option, boolean state);
}
