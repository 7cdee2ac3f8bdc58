/*
 * Builds the list for one tab of tones from SongHelper's rows for that tab, then hands it to one
 * of two adapters. Tab 0 gets an ExpandableRecyclerView and a hidden search box. Every other tab
 * gets an OnlineRecyclerView, and a SearchWatcher feeds that adapter's filter on each keystroke.
 * The tab number has to arrive through newInstance, because onCreateView reads it back from the
 * arguments. onResume then redraws whichever adapter onCreateView chose.
 */
package com.example.ajay.myapplication.iRingtone.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.MainActivity;
import com.example.ajay.myapplication.iRingtone.adapter.ExpandableRecyclerView;
import com.example.ajay.myapplication.iRingtone.adapter.Item;
import com.example.ajay.myapplication.iRingtone.adapter.OnlineRecyclerView;
import com.example.ajay.myapplication.iRingtone.sqLite.SongHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab's tones. Tab 0 lists the bundled tones, tabs 1 to 3 the online ones with a search box
 * above them. Each tone is a header holding its one child, the row of actions, so the list starts
 * collapsed.
 */
public class TonesFragment extends Fragment {
	/**
	 * Key for the tab number in the arguments bundle, written by newInstance and read by
	 * onCreateView.
	 */
	private static final String TAB = "tab";
	/**
	 * Set in onCreateView, which the fragment lifecycle runs before onResume dereferences it.
	 */
	private RecyclerView.Adapter adapter;

	/**
	 * The tab goes in the arguments rather than a field, so a fragment the manager recreates later
	 * still knows its tab.
	 */
	public static TonesFragment newInstance(int tab) {
		TonesFragment fragment = new TonesFragment();
		Bundle args = new Bundle();
		args.putInt(TAB, tab);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tones, container, false);
		MainActivity activity = (MainActivity) getActivity();
		// Non-null only for fragments made by newInstance.
		int tab = getArguments().getInt(TAB);
		List<Item> items = new ArrayList<>();
		SongHelper songHelper = new SongHelper(activity);
		Cursor cursor = songHelper.getSongs(tab);
		while (cursor.moveToNext()) {
			// Column 0 is the display name and column 1 the file name, as getSongs selects them.
			Item header = new Item(ExpandableRecyclerView.HEADER, cursor.getString(0), cursor.getString(1));
			header.invisibleChildren = new ArrayList<>();
			// The child copies the header's dText and fileName, so its action row works on the
			// same tone file.
			header.invisibleChildren.add(new Item(ExpandableRecyclerView.CHILD, header.dText, header.fileName));
			items.add(header);
		}
		// Every row has already been copied into items, so the cursor and the helper can be closed
		// before any adapter is built.
		cursor.close();
		songHelper.close();

		EditText search = view.findViewById(R.id.search);
		// Only tab 0 is local; any other tab number takes the online path.
		if (tab == 0) {
			adapter = new ExpandableRecyclerView(activity, items);
			search.setVisibility(View.GONE);
		} else {
			OnlineRecyclerView online = new OnlineRecyclerView(activity, items);
			search.addTextChangedListener(new SearchWatcher(online));
			adapter = online;
		}
		RecyclerView list = view.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		return view;
	}

	/**
	 * Also called by MainActivity when this tab is selected: redraws the list.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The online adapter rebuilds its rows through refresh, and MainActivityTest expects that
		// to bring back all rows after a search had narrowed them.
		if (adapter instanceof OnlineRecyclerView) {
			((OnlineRecyclerView) adapter).refresh();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Static, so it holds only the adapter and no reference to the fragment.
	 */
	static class SearchWatcher implements TextWatcher {
		private final OnlineRecyclerView online;

		SearchWatcher(OnlineRecyclerView online) {
			this.online = online;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filter.filter does its work off the main thread and publishes the result later,
			// which is why the tests wait with idleUntil.
			online.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
