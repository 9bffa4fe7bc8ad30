/*
 * Shows one RSS feed's articles in a list, loads them in the background, and opens a detail dialog
 * for an article when it is tapped. ParseArticles fetches the feed URL from
 * R.string.link_dev_microsoft and parses it with SAX listeners that fill a shared current Article.
 * onPostExecute then stores the list in the articles field and binds it to the ListView.
 * Pull-to-refresh starts a new parse after a delay, with is_refreshing keeping the progress layout
 * hidden until that load ends. A scroll listener hides or shows the floating button and saves the
 * first visible index in the application object, and onPostExecute restores it after each load.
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
 * Views, the loaded articles and the scroll-tracking state are all fields, because the anonymous
 * listeners and the inner ParseArticles task read and write them.
 */
public class DeveloppementMicrosoftFragment extends Fragment {

    ListView list;
    LinearLayout layout,prog_layout;
    ArticlesItemListAdapter adapter;
    Article currentRssItem;
    Article article;
    /**
     * Stays null until the first ParseArticles finishes, and each later load replaces it with a
     * new list.
     */
    ArrayList<Article> articles;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar progress;
    FavorisDBHelper db;
    FloatingActionButton fab;
    /**
     * Refers to the same ListView as list; getTopItemScrollY reads its first child.
     */
    private AbsListView mListView;
    /**
     * The top pixel of the first visible child, as measured in the last onScroll call.
     */
    private int mLastScrollY;
    private int mPreviousFirstVisibleItem;
    private int mScrollThreshold;
    boolean is_refreshing =false;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public DeveloppementMicrosoftFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_developpement_microsoft, container, false);

        list = (ListView)rootView.findViewById(R.id.list_dev_microsoft);
        mListView = list;
        layout = (LinearLayout)rootView.findViewById(R.id.layout_dev_microsoft);
        mSwipeRefreshLayout  = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayoutdev_microsoft);
        prog_layout = (LinearLayout)rootView.findViewById(R.id.layout_progress_dev_microsoft);

        db = new FavorisDBHelper(getActivity());
        // Starts the first load as soon as the view exists. is_refreshing is still false here, so
        // onPreExecute shows prog_layout.
        new ParseArticles().execute(getResources().getString(R.string.link_dev_microsoft));

        fab = (FloatingActionButton)rootView.findViewById(R.id.fab_dev_microsoft);
        fab.attachToListView(list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the list back to its first article.
                list.setSelection(0);
            }
        });

        // listening to single list item on click
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes the list that the adapter shows.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Until this swipe's load ends, onPreExecute and onPostExecute leave prog_layout
                // alone.
                is_refreshing=true;
                // The reload starts 2000 ms after the swipe. The spinner is turned off as soon as
                // the task is launched, not when it finishes.
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ParseArticles().execute(getResources().getString(R.string.link_dev_microsoft));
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
                // Saves the index only while the list has rows. onPostExecute passes it to
                // setSelection, so the same position comes back after a reload.
                if (totalItemCount != 0) {
                    ((TunAndroid) getActivity().getApplication()).setFirstVisdev_microsoft(firstVisibleItem);
                }
                if (totalItemCount == 0) {
                    return;
                }

                final boolean isSignificantDelta;
                // Within one row, the pixel offset of the top child decides the direction.
                // Example: mLastScrollY -10 and newScrollY -40 give a change of 30, which is above
                // the threshold, and -10 > -40 means the content moved up, so the button hides.
                if (isSameRow(firstVisibleItem)) {
                    int newScrollY = getTopItemScrollY();
                    isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > mScrollThreshold;
                    if (isSignificantDelta) {
                        if (mLastScrollY > newScrollY) {
                            fab.hide();
                        }else{
                            fab.show();
                        }
                    }
                    mLastScrollY = newScrollY;
                } else {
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
            // Returns the top edge of the first child view in pixels, or 0 when the list has no
            // child yet.
            private int getTopItemScrollY() {
                if (mListView == null || mListView.getChildAt(0) == null) return 0;

                View topChild = mListView.getChildAt(0);
                return topChild.getTop();
            }
        });

        return rootView;
    }
    /**
     * Builds the detail dialog for the article field, which the item click sets just before
     * calling this. The layout's minimum size is 90% of the visible window frame. For example, a
     * 1080x1920 frame gives a minimum of 972x1728.
     */
    void showDialog(){

        Activity activity=getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout= inflater.inflate(R.layout.dialog_detail_article, null);

        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

        ImageLoader imgLoad =new ImageLoader(getActivity(), R.drawable.logo);
        ImageView image = (ImageView)layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(), image);

        TextView titre = (TextView)layout.findViewById(R.id.title_detail);
        TextView desc = (TextView)layout.findViewById(R.id.description_detail);
        Button link = (Button)layout.findViewById(R.id.suite_detail);
        com.getbase.floatingactionbutton.FloatingActionButton share = (com.getbase.floatingactionbutton.FloatingActionButton)layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris = (com.getbase.floatingactionbutton.FloatingActionButton)layout.findViewById(R.id.favoris_button);

        titre.setText(article.getTitle());
        desc.setText(article.getDescription());

        // The dialog is created first and then given the inflated view, so its size comes from the
        // layout's minimum width and height.
        final AlertDialog alert = builder.create();
        alert.setView(layout);

        // the lookup throws when the article is not a favourite yet
        try {
            // Only the presence of a row matters here. The returned Article is discarded, and the
            // icon shows whether the link is already saved.
            db.getArticle(article.getLink());
            favoris.setIcon(R.drawable.favoris);
        }catch (CursorIndexOutOfBoundsException e){
            favoris.setIcon(R.drawable.favoris_vide);
        }

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the article link to any app that handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(article.getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("uri",Uri.parse(article.getLink()).toString());
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());
                // Wraps the send intent in a chooser titled with R.string.select, so the user
                // picks the app to share with.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.select)));
            }
        });

        favoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite. If the lookup finds the row, the row is deleted and the
                // icon is emptied. If it throws, the catch adds the article instead. In both cases
                // the icon and the confirmation message match the new state.
                try {
                    Log.i("article",""+article.toString());
                    Article ar = db.getArticle(article.getLink());
                    db.deleteArticle(ar.getLink());
                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();
                }catch (CursorIndexOutOfBoundsException e){
                    db.addArticle(article);
                    favoris.setIcon(R.drawable.favoris);

                    Crouton.makeText(getActivity(), getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();
                }
            }
        });
        alert.show();
    }
    /**
     * Runs doInBackground on a worker thread with the feed URL as params[0]. The resulting list
     * then goes to onPostExecute on the UI thread. The Long progress type is never published.
     */
    class ParseArticles extends AsyncTask<String, Long, ArrayList<Article>> {
        // names of the XML tags
        static final String CHANNEL = "channel";
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String LINK = "link";
        static final String TITLE = "title";
        static final String COMMENTS = "comments";
        static final String GUID = "guid";
        static final String COMMENT_RSS = "wfw:commentRss";
        static final String COMMENTS_NBR = "slash:comments";
        static final String IMAGE = "featuredImage";


        /**
         * The rss/channel/item element. Its child listeners fill currentRssItem, and its end
         * listener collects the finished Article.
         */
        Element item;
        static final String RSS = "rss";
        static final String ITEM = "item";
        public URL feedUrl;
        Context context;
        RootElement root;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a swipe refresh, the SwipeRefreshLayout already shows activity, so the full
            // progress layout stays hidden.
            if(!is_refreshing) {
                prog_layout.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            DeveloppementMicrosoftFragment.this.articles = articles;

            // An empty result, including one from a failed fetch, hides the list and shows the
            // layout view in its place.
            if (articles.size() == 0) {
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                // A new adapter is built on each load rather than updating the old one, so the new
                // list replaces the previous one completely.
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT, articles, getActivity(), true);
                list.setAdapter(adapter);
                // Restores the index saved in onScroll, 0 after scrolling back to the top.
                list.setSelection(((TunAndroid) TunAndroid.GLOBAL_APP_CONTEXT).getFirstVisdev_microsoft());

                if(!is_refreshing)
                    prog_layout.setVisibility(View.GONE);
            }
            // Reset only after the result is shown, so the next load started outside a swipe shows
            // prog_layout again.
            is_refreshing = false;
        }

        @Override
        protected ArrayList<Article> doInBackground(String... params) {
            // onPostExecute hands this list to the field that item clicks index into.
            final ArrayList<Article> articles = new ArrayList<Article>();

            try {
                // If the URL is malformed, feedUrl stays null. Opening it below then throws inside
                // the try, and the method returns an empty list.
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **", "Article");

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }

            // SAX element tree rss > channel > item. Listeners attached to item's children fire as
            // each tag's text ends, in document order.
            root = new RootElement(RSS);
            Element channel = root.getChild(CHANNEL);

            // Writes go to the fragment field, not a local, so every listener here updates the
            // same Article until an item end replaces it.
            currentRssItem = new Article();
            item = channel.getChild(ITEM);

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

            currentRssItem.setCommentRss("");
            currentRssItem.setNbr_Comments("");
            currentRssItem.setCategory("");
            item.getChild(IMAGE).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {
                            currentRssItem.setImage(body);
                        }
                    });

           item.getChild(DESCRIPTION).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {
                            String desc= "";
                            // If replaceAll throws, desc stays empty and the item gets an empty
                            // description.
                            try {
                               desc = body.replaceAll("color: #3366ff;","color: #EEEEEE;");
                            }catch (Exception ex){
                            }
                            // drop everything up to the first '}'
                            int in = desc.indexOf('}');
                            // When there is no '}', indexOf returns -1 and substring(0) keeps the
                            // whole string. Example: "p{color: #EEEEEE;}<b>Hi</b>" becomes
                            // "<b>Hi</b>".
                            desc =desc.substring(in+1,desc.length());
                            // Continuing the example, "<b>Hi</b>" becomes " Hi ". The lazy match
                            // stops at the first '>' after each '<', so each tag is replaced on
                            // its own.
                            desc =desc.replaceAll("<(.*?)\\>", " ");//Removes all items in brackets
                            // The escaped newline in this regex matches a '<' whose tag runs to
                            // the end of its line without a '>', and removes it.
                            desc =desc.replaceAll("<(.*?)\\\n", " ");
                            desc =desc.replaceFirst("(.*?)\\>", " ");//Removes text up to the first remaining '>'
                            // "&nbsp;" becomes a plain space and "&amp;" its '&' before
                            // Html.fromHtml sees the text.
                            desc =desc.replaceAll("&nbsp;"," ");
                            desc =desc.replaceAll("&amp;","&");
                            // Html.fromHtml decodes any remaining entities and drops markup, and
                            // toString keeps only the plain text.
                            currentRssItem.setDescription(Html.fromHtml(desc).toString());
                        }
                    });


            item.getChild(PUB_DATE).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String body) {
                            currentRssItem.setPubDate(body);
                        }
                    });

            item.setEndElementListener(new EndElementListener(){
                public void end() {

                    // Each item end stores copy() of the Article, and the next item starts from a
                    // fresh one, so a field absent from an item stays empty.
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });


            // The stream is closed by try-with-resources. Any exception, whether from connecting
            // or partway through parsing, is only logged, so the list still holds the items
            // completed before the failure.
            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles;
        }
    }
}
