/*
 * Keeps one section fragment at a time in the activity's content area and swaps it when an options
 * menu item is picked.
 */
package com.telsavio.tunandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telsavio.tunandroid.fragments.DeveloppementFragment;
import com.telsavio.tunandroid.fragments.FavorisFragment;
import com.telsavio.tunandroid.fragments.NouveauteFragment;
import com.telsavio.tunandroid.fragments.ScienceFragment;
import com.telsavio.tunandroid.fragments.SelectionFragment;

/**
 * Launcher activity: opens on Sélection; the options menu switches between the sections.
 */
public class MainActivity extends FragmentActivity
{
	/**
	 * Order matters here. Each string's index becomes its menu item id and its order, and
	 * onOptionsItemSelected maps ids 0 to 4 to sections in this same order.
	 */
	static final int[] SECTIONS = { R.string.menu_selection, R.string.menu_science,
			R.string.menu_developpement, R.string.menu_nouveautes, R.string.menu_favoris };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When there is saved state, the fragment manager restores the section that was showing.
		// Replacing it here would send the reader back to Sélection.
		if (savedInstanceState == null)
			show(new SelectionFragment());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		for (int i = 0; i < SECTIONS.length; i++)
			menu.add(Menu.NONE, i, i, SECTIONS[i]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case 0:
			show(new SelectionFragment());
			return true;
		case 1:
			show(new ScienceFragment());
			return true;
		case 2:
			show(new DeveloppementFragment());
			return true;
		case 3:
			show(new NouveauteFragment());
			return true;
		case 4:
			show(new FavorisFragment());
			return true;
		}
		// Ids outside 0 to 4 fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	void show(Fragment fragment)
	{
		// replace removes whatever fragment holds android.R.id.content. No back stack entry is
		// added, so Back leaves the activity instead of returning to the previous section.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
