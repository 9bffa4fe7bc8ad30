/*
 * Downloads an RSS feed on a background task, turns each item into an Article through android.sax
 * listeners, and shows the result in a ListView with a pull-to-refresh control and a floating
 * button that jumps back to the top. Tapping a row opens a dialog where the article can be opened,
 * shared or toggled as a favourite in a local database. The fields articles, article and
 * is_refreshing are shared between the UI callbacks and the task callbacks. The first visible row
 * is saved in the application object while scrolling and restored after each load. onCreate must
 * run before a load finishes, because onPostExecute reads the application field.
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

public class NouveauteAllFragment extends Fragment {

    /**
     * Null until the first load finishes; each onPostExecute replaces it with that load's list,
     * even when the list is empty.
     */
    ArrayList<Article> articles;
    ArticlesItemListAdapter adapter;
    TunAndroid application;
    /**
     * Scratch object that the parse listeners write on the background thread; each doInBackground
     * call starts it from a new Article.
     */
    Article currentRssItem;
    FavorisDBHelper db;
    FloatingActionButton fab;
    /**
     * Set by the last row tap; showDialog and its button handlers read this field when they run,
     * so they always act on the most recently tapped article.
     */
    Article article;
    ListView list;
    LinearLayout layout, prog_layout;
    ProgressBar progress;
    /**
     * Cleared at the end of every onPostExecute, whatever the result.
     */
    boolean is_refreshing = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onPostExecute, which reads the saved first visible row from it.
        application = (TunAndroid) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_nouveaute_all, container, false);

        list = (ListView) rootView.findViewById(R.id.list_nouv_all);
        layout = (LinearLayout) rootView.findViewById(R.id.layout_nouv_all);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutnouv_all);
        prog_layout = (LinearLayout) rootView.findViewById(R.id.layout_progress_nouv_all);
        // Favourites store: showDialog uses it to choose the star icon, and its button adds or
        // removes rows.
        db = new FavorisDBHelper(getActivity());
        // execute runs onPreExecute at once on this thread, and that touches prog_layout, so the
        // views must already be found when this line runs.
        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_nouv_all));
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_nouv_all);
        fab.attachToListView(list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the list back to the first article.
                list.setSelection(0);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                // The position indexes the same list that onPostExecute gave to the adapter.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Until this swipe's load ends, loads skip the progress layout.
                is_refreshing = true;
                // The new load starts 2000 ms after the swipe. execute returns immediately, so the
                // spinner stops as soon as the task is queued, not when the data arrives.
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_nouv_all));
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions are saved once the list has items, 0 after scrolling back to the top;
                // onPostExecute restores the saved one after the next load.
                if (totalItemCount != 0)
                    ((TunAndroid) getActivity().getApplication()).setFirstVisnouv_all(firstVisibleItem);

                if (totalItemCount != 0) {
                    // The list has moved to a different first row. A later row hides the button
                    // and an earlier one shows it; for example, previous 3 and now 5 hides it.
                    if (!isSameRow(firstVisibleItem)) {
                        if (firstVisibleItem > mPreviousFirstVisibleItem) {
                            fab.hide();
                        } else {
                            fab.show();
                        }
                        // Resets the pixel baseline for comparisons within the new row.
                        mLastScrollY = getTopItemScrollY();
                        mPreviousFirstVisibleItem = firstVisibleItem;
                    } else {
                        // Within the same row, the top child's top edge falls as the content moves
                        // up. For example, last 0 and new -40 gives a delta of 40 and last > new,
                        // so the button hides. mScrollThreshold is 0 unless setScrollThreshold is
                        // called, so any change counts.
                        int newScrollY = getTopItemScrollY();
                        boolean isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > mScrollThreshold;
                        if (isSignificantDelta) {
                            if (mLastScrollY > newScrollY) {
                                fab.hide();
                            } else {
                                fab.show();
                            }
                        }
                        mLastScrollY = newScrollY;
                    }
                }
            }

            // Captured from the outer list field when this listener is built; list has already
            // been assigned above.
            private AbsListView mListView = list;

            private int mLastScrollY;

            // Starts at 0, so the first callback compares against the top row.
            private int mPreviousFirstVisibleItem;

            private int mScrollThreshold;

            public void setScrollThreshold(int scrollThreshold) {
                mScrollThreshold = scrollThreshold;
            }

            public void setListView(@NonNull AbsListView listView) {
                mListView = listView;
            }

            private boolean isSameRow(int firstVisibleItem) {
                return firstVisibleItem == mPreviousFirstVisibleItem;
            }

            // Returns the top visible child's top edge in pixels, which is 0 or negative as that
            // row scrolls off. Returns 0 when no list or no laid-out child exists.
            private int getTopItemScrollY() {
                int scrollY = 0;
                if (mListView != null && mListView.getChildAt(0) != null) {
                    View topChild = mListView.getChildAt(0);
                    scrollY = topChild.getTop();
                }
                return scrollY;
            }
        });
        return rootView;
    }

    /**
     * Fills the detail layout from the field article and shows it. The layout's minimum size is
     * 90% of the visible window frame; for example, a 1080×1920 frame gives 972×1728, with the
     * products truncated to int.
     */
    void showDialog(){
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_detail_article, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));
        // The loader is given the logo drawable along with the image URL from the article.
        ImageLoader imgLoad = new ImageLoader(getActivity(), R.drawable.logo);
        ImageView image = (ImageView) layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(),image);
        TextView titre = (TextView) layout.findViewById(R.id.title_detail);
        TextView desc = (TextView) layout.findViewById(R.id.description_detail);
        Button link = (Button) layout.findViewById(R.id.suite_detail);
        com.getbase.floatingactionbutton.FloatingActionButton share = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.favoris_button);
        titre.setText(article.getTitle());
        desc.setText(article.getDescription());

        final AlertDialog alert = builder.create();
        alert.setView(layout);
        // db.getArticle throws CursorIndexOutOfBoundsException when no stored row has this link.
        // The catch therefore picks the empty star, so the icon reflects the current favourite
        // state when the dialog opens.
        try {
            db.getArticle(article.getLink());
            favoris.setIcon(R.drawable.favoris);
        }catch (CursorIndexOutOfBoundsException e){
            favoris.setIcon(R.drawable.favoris_vide);
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the article link to whichever app handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(article.getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(intent);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("uri", "" + Uri.parse(article.getLink()).toString());
                // Sends the title as the subject and the link as the body through a system
                // chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.select)));
            }
        });
        favoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing row throws, so the article is not yet a favourite
                try {
                    Log.i("article",""+article.toString());
                    Article ar = db.getArticle(article.getLink());
                    // The stored row was looked up by this article's link, so deleting by its link
                    // removes that same entry.
                    db.deleteArticle(ar.getLink());
                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_supp),Style.CONFIRM).show();
                }catch (CursorIndexOutOfBoundsException e){
                    db.addArticle(article);
                    favoris.setIcon(R.drawable.favoris);
                    Crouton.makeText(getActivity(),getResources().getString(R.string.favoris_ajout),Style.CONFIRM).show();
                }

            }
        });
        // Shown only after every handler is attached.
        alert.show();
    }
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Fetches the feed URL passed as the first parameter on a worker thread. onPreExecute and
     * onPostExecute run on the main thread and update the views. A swipe and the initial load can
     * each start their own instance.
     */
    class ParseArticles extends AsyncTask<String, Long, ArrayList<Article>> {
        public URL feedUrl;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress layout appears only for loads that were not started by a swipe.
            if (!is_refreshing)
                prog_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            NouveauteAllFragment.this.articles = articles;
            // An empty result hides the list and shows the empty-state layout. A download or parse
            // failure that yields no items also ends up here.
            if (articles.size() == 0) {
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if (!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                // A new adapter is built for every load instead of updating the old one.
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT, articles, getActivity(), true);
                list.setAdapter(adapter);
                // A fresh adapter starts at the top, so the row saved by the scroll listener is
                // applied afterwards.
                list.setSelection(application.getFirstVisnouv_all());
                if (!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            // Cleared so that the next load not started by a swipe shows the progress layout
            // again.
            is_refreshing = false;
        }

        @Override
        protected ArrayList<Article> doInBackground(String... params) {

            // The item click handler indexes the field by position, so onPostExecute sets it to
            // this list when the adapter shows it.
            final ArrayList<Article> articles = new ArrayList<Article>();
            try {
                // params[0] is the feed URL string read from resources.
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **", "Article");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Builds the path rss > channel > item. Child listeners fire only for elements nested
            // exactly under that path.
            RootElement root = new RootElement(RSS);
            Element channel = root.getChild(CHANNEL);
            currentRssItem = new Article();
            Element item = channel.getChild(ITEM);
            item.getChild(TITLE).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setTitle(body);

                        }
                    });
            item.getChild(LINK).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setLink(body);

                        }
                    });

            item.getChild(COMMENTS).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setComments(body);

                        }
                    });
            item.getChild(GUID).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setGuid(body);

                        }
                    });

            // Only the Article created above gets these empty values. Articles created after each
            // item ends keep whatever defaults Article has.
            currentRssItem.setCommentRss("");
            currentRssItem.setNbr_Comments("");
            currentRssItem.setCategory("");
            // Reads the featuredImage element's text as the image URL passed to ImageLoader in
            // showDialog.
            item.getChild(IMAGE).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setImage(body);

                        }
                    });

            item.getChild(DESCRIPTION).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {
                            String desc;
                            try {
                                // Recolours an inline style colour in the feed HTML. Any exception
                                // here leaves the description empty.
                                desc = body.replaceAll("color: #3366ff;", "color: #EEEEEE;");
                            } catch (Exception e) {
                                desc = "";
                            }
                            String html = desc;
                            // Drop everything up to the first closing brace, then strip tags and entities
                            int index = html.indexOf('}');
                            // With no '}', indexOf returns -1 and substring(0) keeps the whole
                            // string. For example, "p{x}b <b>c</b>" becomes "b <b>c</b>", and the
                            // tag removal then gives "b  c ".
                            html = html.substring(index + 1, html.length()).replaceAll("<(.*?)\\>", " ");
                            // Replaces a '<' whose text runs to a line break, together with that
                            // newline, with a space.
                            html = html.replaceAll("<(.*?)\\\n", " ");
                            // replaceFirst removes the text before and including the first
                            // leftover '>' on a line, such as the tail of a tag whose '<' was cut
                            // off above.
                            html = html.replaceFirst("(.*?)\\>", " ");
                            html = html.replaceAll("&nbsp;", " ");
                            html = html.replaceAll("&amp;", "&");

                            // Html.fromHtml decodes any remaining entities, and toString drops the
                            // styling spans.
                            currentRssItem.setDescription(Html.fromHtml(html).toString());

                        }
                    });

            item.getChild(PUB_DATE).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {

                            currentRssItem.setPubDate(body);

                        }
                    });
            // Each item's child listeners fill currentRssItem; a copy is added when the item ends
            // and the next item starts from a fresh Article.
            item.setEndElementListener(new EndElementListener() {
                public void end() {
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });
            // try-with-resources closes the stream. Any network or parse exception is only logged,
            // and the articles collected up to that point are still returned.
            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8,
                        root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles;
        }

        Context context;
        /**
         * Local element names used to build the SAX path in doInBackground.
         */
        static final String RSS = "rss";
        static final String CHANNEL = "channel";
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String TITLE = "title";
        static final String LINK = "link";
        static final String GUID = "guid";
        static final String COMMENT_RSS = "wfw:commentRss";
        static final String COMMENTS = "comments";
        static final String COMMENTS_NBR = "slash:comments";
        static final String ITEM = "item";
        static final String IMAGE = "featuredImage";
    }
}
