/*
 * Supplies the six pages of a tabbed ViewPager: getItem creates a new fragment for positions 0 to
 * 5, and getPageTitle maps the same positions to string resources. The pager only asks for
 * positions below getCount, so the count and both switch statements must change together. Adding a
 * tab needs a new case in each switch and a higher count, or that tab gets a null fragment or a
 * null title.
 */
package com.telsavio.tunandroid.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.fragments.tabs.NouveauteAllFragment;
import com.telsavio.tunandroid.fragments.tabs.NouveauteAvantPremiereFragment;
import com.telsavio.tunandroid.fragments.tabs.NouveauteCarteTechnologiqueFragment;
import com.telsavio.tunandroid.fragments.tabs.NouveauteCommunauteFragment;
import com.telsavio.tunandroid.fragments.tabs.NouveauteCommuniquePresseFragment;
import com.telsavio.tunandroid.fragments.tabs.NouveauteInfoExpressFragment;

public class NouveautePagerAdapter extends FragmentStatePagerAdapter {

	Context mContext;

	public NouveautePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		// Each call builds a new fragment instance; positions outside 0 to 5 fall through and
		// return null.
		switch (position) {

		case 0:
			fragment = new NouveauteAllFragment();
			break;

		case 1:
			fragment = new NouveauteAvantPremiereFragment();
			break;

		case 2:
			fragment = new NouveauteCarteTechnologiqueFragment();
			break;

		case 3:
			fragment = new NouveauteCommunauteFragment();
			break;

		case 4:
			fragment = new NouveauteCommuniquePresseFragment();
			break;

		case 5:
			fragment = new NouveauteInfoExpressFragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Must equal the number of cases handled in getItem and getPageTitle.
		return 6;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;

		// Follows the same position order as getItem, for example position 4 pairs
		// tab_nouv_communique_presse with NouveauteCommuniquePresseFragment.
		switch (position) {
		case 0:
			title = mContext.getResources().getString(R.string.tab_nouv_all);
			break;
		case 1:
			title = mContext.getResources().getString(R.string.tab_nouv_avant_premiere);
			break;

		case 2:
			title = mContext.getResources().getString(R.string.tab_nouv_carte_tech);
			break;

		case 3:
			title = mContext.getResources().getString(R.string.tab_nouv_communaute);
			break;

		case 4:
			title = mContext.getResources().getString(R.string.tab_nouv_communique_presse);
			break;

		case 5:
			title = mContext.getResources().getString(R.string.tab_nouv_info_express);
			break;
		}

		// Null for any position not listed above.
		return title;
	}

}
