/*
 * Supplies the three pages of a tabbed ViewPager: getItem creates a new fragment for positions 0
 * to 2, and getPageTitle maps the same positions to string resources. getCount fixes the number of
 * pages, so the count and both switches must stay in step when a tab is added or reordered.
 */
package com.telsavio.tunandroid.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.fragments.tabs.DeveloppementAllFragment;
import com.telsavio.tunandroid.fragments.tabs.DeveloppementIntelFragment;
import com.telsavio.tunandroid.fragments.tabs.DeveloppementMicrosoftFragment;

public class DeveloppementPagerAdapter extends FragmentStatePagerAdapter {

	Context mContext;

	public DeveloppementPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		// A fresh fragment is built on every call; any position outside 0 to 2 returns null.
		switch (position) {

		case 0:
			fragment = new DeveloppementAllFragment();
			break;
		case 1:
			fragment = new DeveloppementIntelFragment();
			break;

		case 2:
			fragment = new DeveloppementMicrosoftFragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Must equal the number of cases in getItem and getPageTitle, or the pager asks for a
		// position that yields null.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;

		// Same index order as getItem, so tab 1 is titled with tab_dev_intel and shows
		// DeveloppementIntelFragment.
		switch (position) {
		case 0:
			title = mContext.getResources().getString(R.string.tab_dev_all);
			break;
		case 1:
			title = mContext.getResources().getString(R.string.tab_dev_intel);
			break;
		case 2:
			title = mContext.getResources().getString(R.string.tab_dev_microsoft);
			break;
		}

		return title;
	}

}
