/*
 * Inflates the shared pager layout and gives it a DeveloppementPagerAdapter built on the child
 * fragment manager, so the tab fragments are nested in this fragment rather than in the activity.
 */
package com.telsavio.tunandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.adapter.DeveloppementPagerAdapter;

/**
 * The Développement section: its three tabs in a pager.
 */
public class DeveloppementFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must itself be the ViewPager, since it is cast and returned directly.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_pager, container, false);
        pager.setAdapter(new DeveloppementPagerAdapter(getChildFragmentManager(), getActivity()));
        return pager;
    }
}
