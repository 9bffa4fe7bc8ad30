/*
 * Shows a list of articles fetched from one RSS feed address held in a string resource. A floating
 * button jumps to the top, and a dialog lets the user read, open, share or bookmark one article.
 * onCreateView wires the views and starts a ParseArticles task. Its doInBackground fetches and
 * parses the feed with SAX listeners on the item element, and its onPostExecute, on the UI thread,
 * stores the list in the articles field and hands it to a new adapter. The scroll listener saves
 * the first visible row in the application object, which onPostExecute reads back, and
 * swipe-to-refresh sets is_refreshing so the reload leaves the progress layout alone.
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
import android.support.v4.app.FragmentActivity;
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

public class DeveloppementIntelFragment extends Fragment {

    /**
     * First visible row and its top child's pixel offset from the previous onScroll call; the next
     * call compares against them to tell scroll direction.
     */
    private int mPreviousFirstVisibleItem;
    private int mLastScrollY;
    TunAndroid application;
    /**
     * Item being filled by the SAX listeners in doInBackground; it is written on the task's
     * background thread and replaced with a new Article after each item ends.
     */
    Article currentRssItem;
    ProgressBar progress;
    LinearLayout layout;
    LinearLayout prog_layout;
    FloatingActionButton fab;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private AbsListView mListView;
    private int mScrollThreshold;
    ListView list;
    ArrayList<Article> articles;
    ArticlesItemListAdapter adapter;
    /**
     * Article picked by the last item click; showDialog and its button listeners read this field
     * when they run, not a captured copy.
     */
    Article article;
    /**
     * Set by the swipe listener and cleared at the end of onPostExecute; while it is true the task
     * leaves prog_layout as it is.
     */
    boolean is_refreshing = false;
    FavorisDBHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to TunAndroid so that onPostExecute can read back the
        // scroll row saved there.
        application = (TunAndroid) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_developpement_intel, container, false);
        list = (ListView) rootView.findViewById(R.id.list_dev_intel);
        mListView = list;
        layout = (LinearLayout) rootView.findViewById(R.id.layout_dev_intel);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutdev_intel);
        prog_layout = (LinearLayout) rootView.findViewById(R.id.layout_progress_dev_intel);
        db = new FavorisDBHelper(getActivity());
         // execute runs onPreExecute at once on this thread, and that touches prog_layout, so the
         // findViewById calls above must come first; onPostExecute later uses list and layout as
         // well.
         new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_dev_intel));
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_dev_intel);
        fab.attachToListView(list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSelection(0) jumps straight to the first row without animating.
                list.setSelection(0);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter was built from in onPostExecute.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        is_refreshing = true;
                        // Waits 2000 ms before reloading, then turns the spinner off right away
                        // while the new task is still running, so the list itself updates later in
                        // onPostExecute.
                        mSwipeRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_dev_intel));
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
                // Rows are stored once the list has items, so scrolling back to the top stores 0
                // for the next restore.
                if(totalItemCount != 0) {
                    ((TunAndroid) getActivity().getApplication()).setFirstVisdev_intel(firstVisibleItem);
                }
                if (totalItemCount == 0) {
                    return;
                }

                final boolean isSignificantDelta;

                // Within the same top row, direction comes from the top child's offset: going from
                // -10 to -40 means the content moved up, so mLastScrollY > newScrollY and the
                // button hides; the change must exceed mScrollThreshold to count.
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
                    // When the top row changes, its index alone gives direction: row 3 after row 2
                    // hides the button, row 1 after row 2 shows it; the new row's offset becomes
                    // the baseline for later same-row checks.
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
                DeveloppementIntelFragment.this.mListView = listView;
            }

            private boolean isSameRow(int firstVisibleItem) {
                return firstVisibleItem == mPreviousFirstVisibleItem;
            }

            private int getTopItemScrollY() {
                // Returns 0 when the list has no child yet.
                if (mListView == null || mListView.getChildAt(0) == null) return 0;

                View topChild = mListView.getChildAt(0);

                // getTop of the first child is 0 or negative as that row slides off the top of the
                // list.
                return topChild.getTop();
            }
        });
        return rootView;
    }

    void showDialog(){
        // Builds a detail dialog for the article field; the item click sets that field before
        // calling this.
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_detail_article, null);
        // Minimum size is 90% of the visible window frame, truncated to int: a 1080 by 1920 frame
        // gives 972 by 1728.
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
        // Favorite state is found by lookup: a normal return from getArticle sets the filled icon,
        // and the code takes a CursorIndexOutOfBoundsException as meaning the link is not saved,
        // which selects the empty icon.
        try {
            db.getArticle(article.getLink());
            favoris.setIcon(R.drawable.favoris);
        } catch (CursorIndexOutOfBoundsException e) {
            // Erreur l'article n'est pas mis en favoris
            favoris.setIcon(R.drawable.favoris_vide);
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link in whatever app handles ACTION_VIEW for that URI.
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
                // Shares the title as subject and the link as text, through a chooser titled with
                // R.string.select.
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

                // Toggle keyed by link: a found row is deleted, while the exception path adds the
                // article, so each tap flips the icon and shows a matching Crouton.
                Article ar;
                try {
                    Log.i("article", "" + article.toString());
                    ar = db.getArticle(article.getLink());
                    db.deleteArticle(ar.getLink());
                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();
                } catch (CursorIndexOutOfBoundsException e) {
                    // Erreur l'article n'est pas mis en favoris
                    db.addArticle(article);
                    favoris.setIcon(R.drawable.favoris);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();
                }
            }
        });
        alert.show();
    }
    /**
     * Runs one load of the feed; the first view creation and each refresh start a new instance,
     * since an AsyncTask can be executed only once.
     */
    class ParseArticles extends AsyncTask<String, Long, ArrayList<Article>> {

        /**
         * Set in doInBackground from params[0].
         */
        public URL feedUrl;
        // names of the XML tags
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
            // A load started by a swipe refresh neither shows nor hides the progress layout;
            // onPostExecute clears the flag.
            if(!is_refreshing)
             prog_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            DeveloppementIntelFragment.this.articles = articles;
            // An empty list, which is also what a failed fetch yields, shows layout in place of
            // the list.
            if(articles.size() == 0){
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            else{
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                // A new adapter is built on every load, and the row saved by onScroll is then
                // restored on it.
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT, articles, getActivity(), true);
                list.setAdapter(adapter);
                // Restores the row saved in the application by onScroll.
                list.setSelection(application.getFirstVisdev_intel());
                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            // Cleared after both branches, so the next load that is not a refresh shows the
            // progress layout again.
            is_refreshing = false;

        }

        protected ArrayList<Article> doInBackground(String... params) {
            // Item clicks index the fragment's field by position, so onPostExecute sets it to this
            // list when it hands it to the adapter.
            final ArrayList<Article> articles = new ArrayList<Article>();
            try {
                // params[0] is the feed address read from R.string.link_dev_intel.
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **", "Article");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // The listener tree mirrors rss, channel, item; each child listener fires only for
            // that tag nested directly inside an item.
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
            // These setters run once, before parsing, on the Article that the first item fills;
            // later items start from the new Article made in the item end listener.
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
                        // replaceAll treats its first argument as a regex; the color swap applies
                        // to inline style text before the cut below.
                        text = body.replaceAll("color: #3366ff;", "color: #EEEEEE;");
                    }
                    catch (Exception e){
                    }
                    // Everything through the first '}' is dropped, such as a leading style block;
                    // with no '}', indexOf gives -1 and substring(0) keeps the whole text.
                    int index = text.indexOf('}');
                    text = text.substring(index + 1, text.length());
                    text = text.replaceAll("<(.*?)\\>", " ");//Removes all items in brackets
                    // '.' stops at line breaks, so a tag left open at the end of a line is removed
                    // from '<' through the newline.
                    text = text.replaceAll("<(.*?)\\\n", " ");
                    text = text.replaceFirst("(.*?)\\>", " ");//Removes everything up to the first remaining '>'
                    text = text.replaceAll("&nbsp;", " ");
                    // "&amp;" becomes '&' before Html.fromHtml runs.
                    text = text.replaceAll("&amp;", "&");
                    // For '<style>p{color: #3366ff;}</style><p>A &amp; B</p>', the cut leaves
                    // '</style><p>A &amp; B</p>', tag removal turns the tags into spaces around 'A
                    // &amp; B', and '&amp;' becomes '&', so fromHtml yields the plain text A & B.
                    currentRssItem.setDescription(Html.fromHtml(text).toString());
                }
            });
            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {

                public void end(String body) {
                    currentRssItem.setPubDate(body);
                }
            });

            item.setEndElementListener(new EndElementListener() {

                public void end() {
                    // Each finished item adds copy() of it, and the next item starts from a fresh
                    // Article, so a field missing from a later item stays empty.
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });

            // Parsing runs synchronously on the background thread; any failure while opening or
            // parsing is caught here, so the task returns the items finished before it, possibly
            // none, and the stream is closed either way.
            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles;
        }
    }
}
