/*
 * Shows a list of articles fetched from an RSS feed whose URL is a string resource, and opens a
 * detail dialog for a tapped article with buttons to open, share or bookmark it. onCreateView
 * wires up the views and starts a ParseArticles task. The task's background step parses the feed
 * with android.sax listeners into Article objects, and onPostExecute stores the list in the
 * articles field, installs an adapter and restores the saved scroll row. Pull-to-refresh reruns
 * the same task after a delay, and is_refreshing tells the task not to touch the full-screen
 * progress layout. The scroll listener hides the floating button while scrolling down and shows it
 * while scrolling up, and it also records the first visible row in the application object. The
 * favorites database decides the bookmark icon and whether a tap adds or deletes the article.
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

public class NouveauteAvantPremiereFragment extends Fragment {
    /**
     * Application object holding the saved first visible row, which is read back each time a
     * loaded list is shown.
     */
    TunAndroid application;
    ListView list;
    LinearLayout layout;
    ArrayList<Article> articles;
    LinearLayout prog_layout;
    /**
     * The article last tapped; showDialog and all its button listeners read this field, so it must
     * be set before showDialog runs.
     */
    Article article;
    /**
     * Article being filled by the SAX listeners of the running parse; all listeners share it, and
     * it is replaced at the end of each item.
     */
    Article currentRssItem;
    ArticlesItemListAdapter adapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    FloatingActionButton fab;
    FavorisDBHelper db;
    /**
     * True from a swipe until the next task's onPostExecute; while it is set, the full-screen
     * progress layout is neither shown nor hidden.
     */
    boolean is_refreshing = false;
    ProgressBar progress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TunAndroid)getActivity().getApplication();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_nouveaute_avant_premiere, container, false);
        list=(ListView)rootView.findViewById(R.id.list_nouv_premiere);
        // The scroll listener measures the top child of mListView, so it must point at this list
        // before scrolling starts; otherwise getTopItemScrollY returns 0.
        mListView = list;
        layout= (LinearLayout) rootView.findViewById(R.id.layout_nouv_premiere);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutnouv_premiere);
        prog_layout=(LinearLayout) rootView.findViewById(R.id.layout_progress_nouv_premiere);
        db= new FavorisDBHelper(getActivity());
        // The first load runs with is_refreshing false, so onPreExecute shows the progress layout.
        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_nouv_avant_premiere));
        fab = (FloatingActionButton)rootView.findViewById(R.id.fab_nouv_premiere);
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
                // Position indexes articles directly because the adapter is built from the same
                // list in onPostExecute; the list has no adapter and so no rows before that, so no
                // click can arrive earlier.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                is_refreshing =true;
                // After 2000 ms a new parse starts and the spinner is stopped at once, before that
                // parse finishes; is_refreshing stays true until that parse's onPostExecute.
                mSwipeRefreshLayout.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_nouv_avant_premiere));
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        list.setOnScrollListener(mScrollListener);
        return rootView;
    }
    /**
     * Minimum change in the top child's offset, in pixels, before the button reacts; it stays 0
     * unless setScrollThreshold is called, so any movement counts.
     */
    private int mScrollThreshold;
    /**
     * Top offset in pixels of the first visible child at the last callback; it is zero or negative
     * while that row is partly scrolled off.
     */
    private int mLastScrollY;
    private int mPreviousFirstVisibleItem;
    private AbsListView mListView;
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Positions are stored once the list has items, so the top row stores 0.
            if(totalItemCount != 0){
                ((TunAndroid)getActivity().getApplication())
                        .setFirstVisnouv_premiere(firstVisibleItem);
            }
            if (totalItemCount == 0)
                return;

            if (isSameRow(firstVisibleItem)) {

                // With the same top row as before, the direction comes from its offset. Example:
                // mLastScrollY is -20 and newScrollY is -50, so the delta of 30 exceeds a
                // threshold of 0, and since -20 > -50 the content moved up and the button hides.
                final int newScrollY = getTopItemScrollY();
                final boolean isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > mScrollThreshold;

                if (isSignificantDelta) {
                    if (mLastScrollY > newScrollY) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                }

                mLastScrollY = newScrollY;
            } else {
                // With a different top row, going from row 2 to row 3 means scrolling down and
                // hides the button, while a smaller index shows it. The baseline offset and row
                // are then reset, so the next same-row call compares against the new top child.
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
            mListView = listView;
        }

        private boolean isSameRow(int firstVisibleItem) {
            return firstVisibleItem == mPreviousFirstVisibleItem;
        }

        private int getTopItemScrollY() {
            // Returns 0 when no list is set or the list has no laid-out child yet.
            if (mListView == null || mListView.getChildAt(0) == null) return 0;

            View topChild = mListView.getChildAt(0);
            return topChild.getTop();
        }
    };
    /**
     * Downloads one feed URL and parses it into a list of articles off the UI thread; a new
     * instance is created for each load, so feedUrl and the SAX tree are rebuilt on every run.
     */
    class ParseArticles extends AsyncTask<String, Long, ArrayList<Article>> {
        Context context;

        static final String ITEM = "item";
        // names of the XML tags
        static final String IMAGE = "featuredImage";
        static final String LINK = "link";

        static final String CHANNEL = "channel";
        static final String DESCRIPTION = "description";
        static final String PUB_DATE = "pubDate";
        static final String TITLE = "title";
        static final String RSS = "rss";
        static final String COMMENTS = "comments";
        static final String COMMENTS_NBR = "slash:comments";
        static final String GUID = "guid";
        static final String COMMENT_RSS="wfw:commentRss";

        public URL feedUrl;
        Element item;
        RootElement root;

        /**
         * Only urls[0] is used as the feed address.
         */
        protected ArrayList<Article> doInBackground(String... urls) {
            // onPostExecute hands this list to the item click when it shows it.
            final ArrayList<Article> articles = new ArrayList<>();
            try {
                // On a malformed URL feedUrl stays null, opening it below fails inside the try,
                // and an empty list is returned.
                feedUrl = new URL(urls[0]);
                Log.i("** new URL OK **", "Article");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Listeners are attached only under the path rss/channel/item, so matching tag names
            // elsewhere in the document are ignored.
            root = new RootElement(RSS);
            Element channel = root.getChild(CHANNEL);

            // Each item is filled into a fresh object, so a child tag missing from an item stays
            // empty.
            currentRssItem = new Article();

            item = channel.getChild(ITEM);

            // Each text listener copies the element's full text into the current article when that
            // element's end tag is read.
            item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setTitle(body);

                }
            });
            item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setLink(body);
                }
            });
            item.getChild(COMMENTS).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setComments(body);
                }
            });
            item.getChild(GUID).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setGuid(body);
                }
            });
            currentRssItem.setCommentRss("");
            currentRssItem.setNbr_Comments("");
            currentRssItem.setCategory("");
            item.getChild(IMAGE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setImage(body);
                }
            });

            item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    String html="";
                    // If body is null, replaceAll throws, html stays empty, and the description
                    // ends up empty.
                    try {
                        html = body.replaceAll("color: #3366ff;", "color: #EEEEEE;");
                    }
                    catch(Exception e){}
                    // Everything up to the first '}' is dropped; if there is none, indexOf gives
                    // -1 and substring keeps the whole text.
                    int index=html.indexOf('}');
                    // Tags are replaced by spaces, and so is each span that runs from a '<' to the
                    // end of its line and the text before a first leftover '>'. Example: "p{x}
                    // <b>Hi</b> there" becomes "  Hi  there".
                    html = html.substring(index + 1, html.length()).replaceAll("<(.*?)\\>", " ");
                    html = html.replaceAll("<(.*?)\\\n", " ");
                    html = html.replaceFirst("(.*?)\\>", " ");
                    // "&nbsp;" becomes a space and "&amp;" its '&' before Html.fromHtml.
                    html = html.replaceAll("&nbsp;", " ");
                    html = html.replaceAll("&amp;", "&");
                    // Html.fromHtml decodes the remaining entities, and toString drops any styling
                    // spans, leaving plain text.
                    currentRssItem.setDescription(Html.fromHtml(html).toString());
                }
            });

            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setPubDate(body);
                }
            });
            // Runs at each closing item tag, after all of that item's child listeners, so the copy
            // holds every field read for that item.
            item.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // A copy is stored, and the next item starts from a fresh currentRssItem.
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });


            // Try-with-resources closes the stream; any connection or parse failure is printed,
            // and the articles added before it are returned.
            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A swipe refresh already shows its own spinner, so the progress layout is shown only
            // for loads not started by a swipe.
            if (!is_refreshing)
                prog_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            // Replacing the field here makes item clicks index the same list the adapter now
            // shows.
            NouveauteAvantPremiereFragment.this.articles = articles;
            // An empty result, from an empty feed or a failed fetch, hides the list and shows the
            // empty-state layout instead.
            if (articles.size() == 0){
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if (!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            else{
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                // A new adapter is built on every load rather than the old one being updated.
                adapter= new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT, articles, getActivity(), true);
                list.setAdapter(adapter);
                // Restores the last saved first visible row.
                list.setSelection(application.getFirstVisnouv_premiere());
                if (!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            // Clearing the flag here lets a later load that is not started by a swipe show the
            // progress layout again.
            is_refreshing = false;

        }
    }

    /**
     * Builds and shows the detail dialog for the article field; the dialog view is at least 90% of
     * the window's visible frame, for example 972 by 1728 pixels on a 1080 by 1920 frame.
     */
    void showDialog(){
        Activity act=getActivity();
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_detail_article, null);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
        ImageLoader imgLoad=new ImageLoader(getActivity(), R.drawable.logo);
        ImageView image=(ImageView)layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(), image);
        TextView titre=(TextView)layout.findViewById(R.id.title_detail);
        TextView desc=(TextView)layout.findViewById(R.id.description_detail);
        Button link=(Button) layout.findViewById(R.id.suite_detail);
        com.getbase.floatingactionbutton.FloatingActionButton share= (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris= (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.favoris_button);
        titre.setText(article.getTitle());
        desc.setText(article.getDescription());
        final AlertDialog alert = builder.create();
        alert.setView(layout);
        // Whether getArticle finds the link decides the icon: a CursorIndexOutOfBoundsException
        // from it is taken to mean the link is not stored, so the empty icon is used.
        try {
            this.db.getArticle(this.article.getLink());
            favoris.setIcon(R.drawable.favoris);
        }
        catch (CursorIndexOutOfBoundsException e){
            favoris.setIcon(R.drawable.favoris_vide);
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the article link in whichever app handles ACTION_VIEW for that URI.
                Uri address = Uri.parse(article.getLink());
                Intent open_link = new Intent(Intent.ACTION_VIEW).setData(address);
                startActivity(open_link);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri address = Uri.parse(article.getLink());
                Log.i("uri", address.toString());
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Shares the title as the subject and the link as the text through a chooser
                // titled with the select string.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.select)));
            }
        });
        favoris.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Toggles the favorite: a link that is found is
                                           // deleted, while a lookup that throws means none is
                                           // stored, so the article is added; the icon and a
                                           // Crouton message then follow the new state.
                                           try{
                                               Log.i("article", ""+article.toString());
                                               Article ar= db.getArticle(article.getLink());
                                               db.deleteArticle(ar.getLink());
                                               favoris.setIcon(R.drawable.favoris_vide);
                                               Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();
                                           }
                                           catch(CursorIndexOutOfBoundsException e){
                                               db.addArticle(article);
                                               favoris.setIcon(R.drawable.favoris);
                                               Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();
                                           }
                                       }
                                   }
        );
        alert.show();
    }
}
