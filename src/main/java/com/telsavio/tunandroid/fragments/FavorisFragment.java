/*
 * Reads every saved article from FavorisDBHelper each time the view is created and lists them with
 * ArticlesItemListAdapter. The ListView and the empty-state layout are passed to the adapter as
 * well.
 */
package com.telsavio.tunandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.adapter.ArticlesItemListAdapter;
import com.telsavio.tunandroid.entity.Article;
import com.telsavio.tunandroid.utils.FavorisDBHelper;

import java.util.List;

/**
 * The Favoris section: the kept articles; unfavouriting a row removes it from the list.
 */
public class FavorisFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favoris, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.list_favoris);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_favoris);
        // The table is read only here, so articles saved from another tab appear once Favoris is
        // opened again from the menu, which builds a new fragment.
        List<Article> articles = new FavorisDBHelper(getActivity()).getAllArticles();
        // With nothing saved, the empty-state layout replaces the list. The adapter is still
        // attached below.
        if (articles.size() == 0) {
            list.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
        list.setAdapter(new ArticlesItemListAdapter(getActivity(), articles, getActivity(), true, true, list, layout));
        return rootView;
    }
}
