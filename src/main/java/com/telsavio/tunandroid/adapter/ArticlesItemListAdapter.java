/*
 * Fills ListView rows from a list of Article objects: each row shows title, description, a
 * reformatted publication date and an image, plus favorite and share buttons. Favorite state is
 * not stored on the article; each bind and each click looks the link up in a FavorisDBHelper, and
 * a CursorIndexOutOfBoundsException from that lookup means "not a favorite". Clicking the favorite
 * icon flips that state in the database. In favorites mode it also reloads the backing list from
 * the database and swaps the ListView for the empty-state layout once nothing is left.
 */
package com.telsavio.tunandroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.entity.Article;
import com.telsavio.tunandroid.utils.FavorisDBHelper;
import com.telsavio.tunandroid.utils.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ArticlesItemListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backing list for getCount/getItem/getView; in favorites mode a removal replaces it with the
	 * list returned by db.getAllArticles().
	 */
	List<Article> articles;
	boolean online;
	Activity activity;
	URI uri;
	ImageLoader imgLoad;
	FavorisDBHelper db;
	ListView list;
	/**
	 * Only the second constructor sets this; with the first it stays false, so removals never
	 * reload the list or touch list/layout.
	 */
	boolean inFavorite;
	LinearLayout layout;

	public ArticlesItemListAdapter(Context context, List<Article> articles,
			Activity activity, boolean online) {
		super();
		this.context = context;
		this.articles = articles;
		this.online = online;
		this.activity = activity;
		// Each adapter builds its own ImageLoader (given R.drawable.logo) and its own
		// FavorisDBHelper from the supplied context.
		imgLoad = new ImageLoader(context, R.drawable.logo);
		db = new FavorisDBHelper(context);
	}

	/**
	 * Used for the favorites screen; when inFavorites is true, list and layout must be non-null
	 * because both are dereferenced once the last favorite is removed.
	 */
	public ArticlesItemListAdapter(Context context, List<Article> articles,
			Activity activity, boolean online, boolean inFavorites,
			ListView list, LinearLayout layout) {
		super();
		this.context = context;
		this.articles = articles;
		this.online = online;
		this.activity = activity;
		imgLoad = new ImageLoader(context, R.drawable.logo);
		db = new FavorisDBHelper(context);
		inFavorite = inFavorites;
		this.list = list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers get no per-item identity from this method.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old contents and listeners, which is why every view below,
		// including date and favorite icon on both success and failure paths, is set again and
		// both click listeners are replaced.
		View view = convertView;

		// check if the view already exists
		// if so, no need to inflate
		if (view == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.item_list_article, parent, false);

		}

		// Final so the share and favorite listeners capture the article of this row at bind time.
		final Article article = articles.get(position);

		TextView titre = (TextView) view.findViewById(R.id.title_item_list);
		final TextView date = (TextView) view.findViewById(R.id.date_item_list);
		final TextView desc = (TextView) view.findViewById(R.id.desc_item_list);
		final ImageView image = (ImageView) view
				.findViewById(R.id.image_item_list);
		final ImageView favoris = (ImageView) view
				.findViewById(R.id.favorite_item_list);
		ImageView share = (ImageView) view.findViewById(R.id.share_item_list);

		titre.setText(article.getTitle());
		desc.setText(article.getDescription());

		// Reads English RSS-style pubDate text and prints it as dd/MM/yyyy in GMT. Text that does
		// not match logs a stack trace and leaves the date view empty.
		SimpleDateFormat df = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		try {
			Date result = df.parse(article.getPubDate());
			Log.i("date:", result + "");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
					Locale.ENGLISH);
			// The date is printed in GMT, not the device zone: an item stamped 01:00:00 +0200
			// becomes 23:00 GMT and shows the previous calendar day.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			date.setText(sdf.format(result));

		} catch (ParseException e) {
			e.printStackTrace();
			date.setText("");
		}

		// Only the presence of a row matters here; the returned article is ignored and the
		// exception path selects the unselected icon.
		try {
			db.getArticle(article.getLink());
			favoris.setImageDrawable(context.getResources().getDrawable(
					R.drawable.favorite_tun_selected));
		} catch (CursorIndexOutOfBoundsException e) {
			favoris.setImageDrawable(context.getResources().getDrawable(
					R.drawable.favorite_tun));
		}

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The parsed Uri is only logged; the shared subject is the title and the shared
				// text is the raw link string.
				Uri uri = Uri.parse(article.getLink());
				Log.i("uri", uri.toString());
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());

				// setFlags on the chooser intent replaces its flags with FLAG_ACTIVITY_NEW_TASK
				// before it is started from the row view's context.
				v.getContext()
						.startActivity(
								Intent.createChooser(
										shareIntent,
										context.getResources().getString(
												R.string.select)).setFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK));

			}
		});

		favoris.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle: if the lookup finds the link, the stored entry is deleted; if it throws,
				// the catch block adds the article instead.
				try {
					Log.i("article", article.toString() + "");
					Article stored = db.getArticle(article.getLink());
					db.deleteArticle(stored.getLink());

					favoris.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.favorite_tun));
					Crouton.makeText(
							activity,
							context.getResources().getString(
									R.string.favoris_supp), Style.CONFIRM)
							.show();
					notifyDataSetChanged();

					// on enleve de la liste si en mode favoris
					if (inFavorite) {
						// clear() empties the list object the adapter currently holds, initially
						// the one passed to the constructor, before the field is pointed at a
						// fresh list read from the database.
						articles.clear();
						articles = db.getAllArticles();
						// With no favorites left, the ListView is hidden and the empty-state
						// layout is shown in its place.
						if (articles.size() == 0) {
							ArticlesItemListAdapter.this.list
									.setVisibility(View.GONE);
							ArticlesItemListAdapter.this.layout
									.setVisibility(View.VISIBLE);
						}

						ArticlesItemListAdapter.this.notifyDataSetChanged();
					}
				} catch (CursorIndexOutOfBoundsException e) {
					// Reached when the link is not stored, so the whole article is saved and the
					// icon switches to the selected drawable.
					db.addArticle(article);
					favoris.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.favorite_tun_selected));
					Crouton.makeText(
							activity,
							context.getResources().getString(
									R.string.favoris_ajout), Style.CONFIRM)
							.show();

				}
			}
		});

		String urlImage = article.getImage();

		imgLoad.DisplayImage(urlImage, image);

		return view;
	}
}
