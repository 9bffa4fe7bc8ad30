/*
 * Downloads an RSS feed on a background task, turns each item into an Article and lists them;
 * tapping a row opens a detail dialog. ParseArticles runs once from onCreateView and again after
 * each swipe-to-refresh. Its onPostExecute replaces both the articles field and the adapter, so
 * row positions index the latest load. The is_refreshing flag, set by the refresh listener and
 * cleared at the end of onPostExecute, keeps the progress layout hidden during a refresh. While
 * the list scrolls, the first visible row is saved in the TunAndroid application object and
 * restored after each load, and the same events show or hide the back-to-top button.
 */
package com.telsavio.tunandroid.fragments.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsavio.tunandroid.R;
import com.telsavio.tunandroid.TunAndroid;
import com.telsavio.tunandroid.adapter.ArticlesItemListAdapter;
import com.telsavio.tunandroid.entity.Article;
import com.telsavio.tunandroid.utils.FavorisDBHelper;
import com.telsavio.tunandroid.utils.ImageLoader;
import com.melnykov.fab.FloatingActionButton;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Lists the articles of the feed named by the `link_dev_all` string, with the same detail dialog,
 * refresh and back-to-top button as the other tabs.
 */
public class DeveloppementAllFragment extends Fragment {

    /**
     * Row index and top-child offset from the previous scroll event. onScroll compares each new
     * event with them to tell which way the list moved.
     */
    private int mPreviousFirstVisibleItem;
    private int mLastScrollY;
    TunAndroid application;
    /**
     * The Article the SAX listeners are filling. It is written from the worker thread and replaced
     * after each item.
     */
    Article currentRssItem;
    ProgressBar progress;
    LinearLayout layout;
    LinearLayout prog_layout;
    FloatingActionButton fab;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private AbsListView mListView;
    /**
     * Offset change in pixels that must be exceeded within one row before the button reacts. At
     * its starting value of 0, any move counts.
     */
    private int mScrollThreshold;
    ListView list;
    /**
     * Result of the latest load. It is null until the first onPostExecute, and row clicks index
     * into it by position.
     */
    ArrayList<Article> articles;
    ArticlesItemListAdapter adapter;
    /**
     * Article of the open dialog; the dialog's button handlers read this field at click time.
     */
    Article article;
    /**
     * True from a swipe-to-refresh until the load it starts has finished.
     */
    boolean is_refreshing = false;
    FavorisDBHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TunAndroid) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_developpement_all, container, false);
        list = (ListView) rootView.findViewById(R.id.list_dev_all);
        mListView = list;
        layout = (LinearLayout) rootView.findViewById(R.id.layout_dev_all);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutdev_all);
        prog_layout = (LinearLayout) rootView.findViewById(R.id.layout_progress_dev_all);
        db = new FavorisDBHelper(getActivity());
        // The first load starts before the listeners below are attached. Its result is applied
        // later on the UI thread, after this method returns.
        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_dev_all));
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_dev_all);
        fab.attachToListView(list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.setSelection(0);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that onPostExecute gave the adapter and stored in
                // articles.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Set before the delayed reload so that its onPreExecute skips the
                        // progress layout.
                        is_refreshing = true;
                        // After 2000 ms the reload starts and the spinner stops at once. The new
                        // rows appear only when onPostExecute runs.
                        mSwipeRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_dev_all));
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 2000);
                    }
                });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Only a non-empty list saves its first row, so a list still waiting for its first
                // load cannot overwrite the stored position.
                if(totalItemCount != 0) {
                    ((TunAndroid) getActivity().getApplication()).setFirstVisdev_all(firstVisibleItem);
                }
                if (totalItemCount == 0) {
                    return;
                }

                final boolean isSignificantDelta;

                // Within one row, the top child's offset decides. Going from -20 to -45 is a delta
                // of 25, above the threshold; since -20 > -45 the content moved up, so the button
                // hides.
                if (isSameRow(firstVisibleItem)) {
                    int newScrollY = getTopItemScrollY();
                    isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > mScrollThreshold;
                    if (isSignificantDelta) {
                        if (mLastScrollY > newScrollY) {
                            fab.hide();
                        } else {
                            fab.show();
                        }
                    }
                    mLastScrollY = newScrollY;
                } else {
                    // When the first row changes, the indexes are compared instead: 3 to 4 hides
                    // the button and 4 to 3 shows it. Both saved values are then reset, so the
                    // next event compares against this row.
                    if (firstVisibleItem > mPreviousFirstVisibleItem) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                    mLastScrollY = getTopItemScrollY();
                    mPreviousFirstVisibleItem = firstVisibleItem;
                }
            }

            public void setScrollThreshold(int scrollThreshold) {
                mScrollThreshold = scrollThreshold;
            }

            public void setListView(@NonNull AbsListView listView) {
                DeveloppementAllFragment.this.mListView = listView;
            }

            private boolean isSameRow(int firstVisibleItem) {
                return firstVisibleItem == mPreviousFirstVisibleItem;
            }

            // Top edge of the first child relative to the list, negative while that child is
            // partly scrolled off; 0 when no child is laid out.
            private int getTopItemScrollY() {
                if (mListView == null || mListView.getChildAt(0) == null) return 0;

                View topChild = mListView.getChildAt(0);

                return topChild.getTop();
            }
        });
        return rootView;
    }

    /**
     * Builds and shows the detail dialog for the article field, with buttons to open the link,
     * share it and toggle it as a favourite.
     */
    void showDialog(){
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        // The visible frame is the window area not covered by system decorations. The layout asks
        // for at least 90% of each side, so 1080×1794 gives 972×1614.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_detail_article, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
        ImageLoader imgLoad = new ImageLoader(getActivity(), R.drawable.logo);
        ImageView image = (ImageView) layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(), image);
        TextView titre = (TextView) layout.findViewById(R.id.title_detail);
        TextView desc = (TextView) layout.findViewById(R.id.description_detail);
        Button link = (Button) layout.findViewById(R.id.suite_detail);
        final com.getbase.floatingactionbutton.FloatingActionButton share = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.favoris_button);
        titre.setText(article.getTitle());
        desc.setText(article.getDescription());
        final AlertDialog alert = builder.create();
        alert.setView(layout);
        // A lookup by link that throws CursorIndexOutOfBoundsException counts as not saved; any
        // returned row counts as saved.
        try {
            db.getArticle(article.getLink());
            favoris.setIcon(R.drawable.favoris);
        } catch (CursorIndexOutOfBoundsException e) {
            favoris.setIcon(R.drawable.favoris_vide);
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(article.getLink());
                Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(i);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(article.getLink());
                Log.i("uri", uri.toString());
                // Sends plain text through a chooser titled by the select string, with the title
                // as subject and the link as body.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.select)));
            }
        });
        favoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Article ar;
                // The same lookup picks the toggle. A saved row is deleted by its link, a missing
                // one is added from the shown article, and the icon and Crouton message follow the
                // new state.
                try {
                    Log.i("article", "" + article.toString());
                    ar = db.getArticle(article.getLink());
                    db.deleteArticle(ar.getLink());
                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();
                } catch (CursorIndexOutOfBoundsException e) {
                    db.addArticle(article);
                    favoris.setIcon(R.drawable.favoris);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();
                }
            }
        });
        alert.show();
    }
    /**
     * An AsyncTask instance can run only once, so every load, first or refresh, builds a new
     * ParseArticles.
     */
    class ParseArticles extends AsyncTask<String, Long, ArrayList<Article>> {

        /**
         * Stays null for a malformed URL string. Opening the connection then throws inside the
         * try, and the empty list is returned.
         */
        public URL feedUrl;
        static final String CHANNEL = "channel";
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String LINK = "link";
        static final String TITLE = "title";
        static final String ITEM = "item";
        static final String RSS = "rss";
        static final String COMMENTS= "comments";
        static final String COMMENT_RSS =  "wfw:commentRss";
        static final String GUID=  "guid";
        static final String COMMENTS_NBR = "slash:comments";
        static final String IMAGE = "featuredImage";
        RootElement root;
        Element item;
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread; only a load that is not a refresh shows the progress layout.
            if(!is_refreshing)
             prog_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            DeveloppementAllFragment.this.articles = articles;
            // When there are no items, from an empty feed or a failed download, the list is
            // swapped for the empty-state layout.
            if(articles.size() == 0){
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            else{
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT, articles, getActivity(), true);
                list.setAdapter(adapter);
                // A fresh adapter starts at the top, so the row that onScroll saved is restored
                // here. A refresh or a recreated view then reopens at the same place.
                list.setSelection(application.getFirstVisdev_all());
                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            // Cleared after both branches have read it, so the next ordinary load shows the
            // progress layout again.
            is_refreshing = false;

        }

        /**
         * Declares the rss > channel > item path with android.sax, hooks one listener per child
         * element, then streams the feed through them. Items are added as their end tags close, so
         * a failure part way keeps the items already finished.
         */
        protected ArrayList<Article> doInBackground(String... params) {
            final ArrayList<Article> articles = new ArrayList<Article>();
            try {
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **", "Article");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            root = new RootElement(RSS);
            Element channel = root.getChild(CHANNEL);
            currentRssItem = new Article();
            item = channel.getChild(ITEM);
            item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setTitle(body);
                }
            });
            item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setLink(body);
                }
            });
            item.getChild(COMMENTS).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setComments(body);
                }
            });
            item.getChild(GUID).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setGuid(body);
                }
            });
            currentRssItem.setCommentRss("");
            currentRssItem.setNbr_Comments("");
            currentRssItem.setCategory("");
            item.getChild(IMAGE).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentRssItem.setImage(body);
                }
            });
            item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    String text = "";
                    try{
                        text = body.replaceAll("color: #3366ff;", "color: #EEEEEE;");
                    }
                    catch (Exception e){
                    }
                    // Everything through the first '}' is dropped, so 'p{margin:0}<p>A &amp;
                    // B</p>' keeps '<p>A &amp; B</p>'. With no '}', indexOf gives -1 and
                    // substring(0) keeps all of it.
                    int index = text.indexOf('}');
                    text = text.substring(index + 1, text.length());
                    // Whole tags become spaces, giving ' A &amp; B ' in the example. The next
                    // pattern replaces a '<' with no '>' on its line, through the line break.
                    // replaceFirst then removes the text from the start of the first line holding
                    // a '>' through that '>'.
                    text = text.replaceAll("<(.*?)\\>", " ");
                    text = text.replaceAll("<(.*?)\\\n", " ");
                    text = text.replaceFirst("(.*?)\\>", " ");
                    // The example becomes ' A & B ' before Html.fromHtml decodes any other
                    // entities and toString keeps only the plain text.
                    text = text.replaceAll("&nbsp;", " ");
                    text = text.replaceAll("&amp;", "&");
                    currentRssItem.setDescription(Html.fromHtml(text).toString());
                }
            });
            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setPubDate(body);
                }
            });

            // At each closing item tag a copy is stored and a new holder started. The next item
            // therefore begins with empty fields, and no stored entry is the live holder.
            item.setEndElementListener(new EndElementListener() {

                public void end() {
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });

            // The stream is closed even if parsing throws. Every exception, including one from a
            // null feedUrl, is only logged, and the list built so far is returned.
            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles;
        }
    }
}
