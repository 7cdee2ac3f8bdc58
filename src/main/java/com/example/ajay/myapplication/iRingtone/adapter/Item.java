/*
 * Row in the expandable list; a collapsed header keeps its removed child rows in
 * invisibleChildren.
 */
package com.example.ajay.myapplication.iRingtone.adapter;

import java.util.List;

public class Item {
	public int type;
	public String dText, fileName;

	public List<Item> invisibleChildren;

	public Item(int type, String dName, String fName) {
		this.type = type;
		this.dText = dName;
		this.fileName = fName;
	}
}
