package com.example.ajay.myapplication.iRingtone.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.example.ajay.myapplication.iRingtone.fragment.TonesFragment;

/**
 * One page of tones per title; the position is the tab passed to TonesFragment.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
	private final CharSequence[] titles;
	private final SparseArray<Fragment> fragments = new SparseArray<>();

	public TabsPagerAdapter(FragmentManager fm, CharSequence[] titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return TonesFragment.newInstance(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The fragment manager may hand back the page's existing fragment instead of getItem's.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragments.remove(position);
	}

	/**
	 * The fragment made for this page, or null while it has none.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
