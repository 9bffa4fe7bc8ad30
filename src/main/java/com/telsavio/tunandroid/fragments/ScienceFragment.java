/*
 * Shows the articles of the RSS feed named by the link_science string in a list, and lets the user
 * open, share or bookmark each one. onCreateView starts a ParseArticles task: its background step
 * parses the feed into Article objects through android.sax listeners, and its onPostExecute stores
 * the list in the articles field and binds a new adapter. A pull-to-refresh starts another task
 * after two seconds, and is_refreshing marks that load so the progress layout is left alone. A tap
 * calls showDialog for the chosen article, whose favourite button adds or removes it through
 * FavorisDBHelper. Scrolling hides or shows the floating button and saves the first visible row in
 * the application object, and the next load scrolls back to that row.
 */
package com.telsavio.tunandroid.fragments;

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
 * Its fields are shared between the UI callbacks and the ParseArticles task, which writes
 * currentRssItem from its background thread and articles from onPostExecute.
 */
public class ScienceFragment extends Fragment {

    ListView list;
    LinearLayout layout, prog_layout;

    FloatingActionButton fab;
    /**
     * Null until the first load finishes; each load replaces it with a new list.
     */
    ArrayList<Article> articles;
    TunAndroid application;
    /**
     * The article being filled while the parser walks one item; it is replaced by a new Article
     * after each item ends.
     */
    Article currentRssItem;
    /**
     * Index of the first visible row at the last row change; with mLastScrollY it lets onScroll
     * tell the scroll direction.
     */
    private int mPreviousFirstVisibleItem;
    /**
     * Pixel top of the first visible child, as returned by getTopItemScrollY, at the last scroll
     * event.
     */
    private int mLastScrollY;
    /**
     * Pixel change that a same-row scroll must exceed before the button reacts; it stays 0 unless
     * setScrollThreshold runs, so any one-pixel move counts.
     */
    private int mScrollThreshold;
    /**
     * The same ListView as list, assigned in onCreateView; getTopItemScrollY reads its first
     * child.
     */
    private AbsListView mListView;
    ArticlesItemListAdapter adapter;
    Article article;
    FavorisDBHelper db;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar progress ;
    /**
     * True from a pull-to-refresh until the next onPostExecute resets it; while it is true the
     * progress layout is neither shown nor hidden.
     */
    boolean is_refreshing = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onPostExecute can restore the saved first visible row.
        application = (TunAndroid) getActivity().getApplication();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_science, container, false);
        list = (ListView)rootView.findViewById(R.id.list_science);
        mListView = list;
        layout = (LinearLayout)rootView.findViewById(R.id.layout_science);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutscience);
        prog_layout = (LinearLayout) rootView.findViewById(R.id.layout_progress_science);
        db = new FavorisDBHelper(getActivity());
        // The feed is loaded every time the view is created; the result reaches the views later,
        // in onPostExecute on the UI thread.
        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_science));
        fab  = (FloatingActionButton)rootView.findViewById(R.id.fab_science);
        fab.attachToListView(list);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back to the first article.
                list.setSelection(0);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showDialog and its button listeners read this field, so it must be set before
                // the dialog opens. It indexes the list that the adapter shows.
                ScienceFragment.this.article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ScienceFragment.this.is_refreshing = true;
                // The reload starts after a 2000 ms delay, and the spinner is cleared right after
                // the task starts, not when the feed has been parsed.
                mSwipeRefreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new ParseArticles().execute(TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_science));
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);

            }
        });
        list.setOnScrollListener( new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions are saved once the list has items, so returning to the top stores 0.
                if(totalItemCount != 0 ) {
                    ((TunAndroid)getActivity().getApplication()).setFirstVisscience(firstVisibleItem);
                }
                if (totalItemCount == 0) return;
                if (isSameRow(firstVisibleItem)) {
                    int newScrollY = getTopItemScrollY();
                    // Example: the top moves from -10 to -40 px, a 30 px change above the default
                    // threshold of 0; since -10 is greater than -40 the content moved up, so the
                    // button hides.
                    boolean isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > mScrollThreshold;
                    if (isSignificantDelta) {
                        if (mLastScrollY > newScrollY) {
                           fab.hide();
                        } else {
                          fab.show();
                        }
                    }
                    // Saved even when the change was too small, so each event is measured against
                    // the previous event rather than summed.
                    mLastScrollY = newScrollY;
                } else {
                    // A new first row: a higher index means the list scrolled down, so the button
                    // hides, and a lower one shows it. Example: going from row 3 to row 4 hides
                    // it.
                    if (firstVisibleItem > mPreviousFirstVisibleItem) {
                       fab.hide();
                    } else {
                       fab.show();
                    }
                    // Both reference values move to the new row, so the next event on this row
                    // compares pixel offsets instead.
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
                // With no laid-out child yet the offset is taken as 0.
                if (mListView == null || mListView.getChildAt(0) == null) return 0;
                View topChild = mListView.getChildAt(0);
                // getTop becomes more negative as the row scrolls up past the top of the list.
                return topChild.getTop();
            }

        });
        return rootView;
    }

    /**
     * Builds and shows a detail dialog for the article field, with its image, title and
     * description and buttons to open the link, share it or toggle it as a favourite. It reads
     * getActivity and its window, so the fragment must be attached when it runs.
     */
    void showDialog(){

        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_detail_article,null);
        // The content is given at least 90% of the visible display frame in each direction; a 1080
        // by 1800 frame gives 972 by 1620 pixels.
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
        ImageLoader imgLoad = new ImageLoader(getActivity(), R.drawable.logo);
        ImageView image = (ImageView)layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(), image);
        TextView titre = (TextView)layout.findViewById(R.id.title_detail);
        TextView desc = (TextView)layout.findViewById(R.id.description_detail);
        Button link = (Button)layout.findViewById(R.id.suite_detail) ;
        com.getbase.floatingactionbutton.FloatingActionButton share = (com.getbase.floatingactionbutton.FloatingActionButton)layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris = (com.getbase.floatingactionbutton.FloatingActionButton)layout.findViewById(R.id.favoris_button);
        titre.setText(article.getTitle());
        desc.setText(article.getDescription());

        // The view is set on the created dialog, not on the builder; nothing is visible until show
        // is called at the end.
        final AlertDialog alert = builder.create();
        alert.setView(layout);

        // getArticle throws when the article is not saved as a favourite
        try {
            db.getArticle(article.getLink());
            // A stored article gets the filled icon and a missing one the empty icon, so the
            // button matches the database when the dialog opens.
            favoris.setIcon(R.drawable.favoris);
        } catch (CursorIndexOutOfBoundsException e) { favoris.setIcon(R.drawable.favoris_vide); }
        //bouton ouvrir lien article
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(article.getLink());
                // Opens the article link in whichever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(intent);
            }
        });
        //bouton partager lien article
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(article.getLink());
                Log.i("uri",uri.toString());
                // Sends the title as the subject and the link as the body text, through a chooser
                // so the user picks the app each time.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");


                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, article.getLink());

                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.select)));
            }
        });
        //bouton favoris
        favoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup drives the toggle: a hit deletes the stored row by its link and
                // empties the icon, while a miss throws and the catch adds the article and fills
                // the icon, so each tap flips the state.
                try {

                    Log.i("article","" + article.toString());
                    Article ar = db.getArticle(article.getLink());
                    db.deleteArticle(ar.getLink());
                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(),getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();


                }catch (CursorIndexOutOfBoundsException e){
                    db.addArticle(article);
                    favoris.setIcon(R.drawable.favoris);
                    Crouton.makeText(getActivity(),getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();
                }

            }
        });



        alert.show();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Downloads and parses the one feed URL passed to execute, off the UI thread, then shows the
     * result; a new instance is made for each load because an AsyncTask can run only once.
     */
    class ParseArticles extends AsyncTask<String, Long,ArrayList<Article>> {

        /**
         * Tag names that the parser listens for under rss, channel and item.
         */
        static final String RSS = "rss";
        static final String CHANNEL = "channel";
        static final String PUB_DATE = "pubDate";
        static final String DESCRIPTION = "description";
        static final String LINK = "link";
        static final String ITEM = "item";
        static final String TITLE = "title";
        static final String IMAGE = "featuredImage";
        static final String COMMENTS = "comments";
        static final String COMMENT_RSS = "wfw:commentRss";
        static final String COMMENTS_NBR = "slash:comments";
        static final String GUID = "guid";
        public URL feedUrl;
        Context context;
        RootElement root;
        Element item;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load started by a pull-to-refresh leaves the progress layout hidden.
            if(!is_refreshing) prog_layout.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(final ArrayList<Article> articles) {
            // Stored for the item click listener, even when the list is empty.
            ScienceFragment.this.articles = articles;
            // An empty list, as from a failed download or parse, hides the list and shows
            // layout_science instead.
            if(articles.size() == 0) {
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                if(!is_refreshing)prog_layout.setVisibility(View.GONE);
            }
            else  {
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT,articles,getActivity(),true);
                // After binding, the list jumps to the row saved by onScroll, so a reload keeps
                // the reading position.
                list.setAdapter(adapter);
                //scroll
                list.setSelection(application.getFirstVisscience());
                if(!is_refreshing)prog_layout.setVisibility(View.GONE);
            }
            // Reset after every load, so the next load that is not a refresh shows the progress
            // layout again.
            is_refreshing = false;
        }

        @Override
        protected ArrayList<Article> doInBackground(String... params) {

            // A list of this load's own; onPostExecute hands it to the item click listener.
            final ArrayList<Article> articles = new ArrayList<Article>();
            try {
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **","Article");

            } catch (MalformedURLException e) {
                // After a malformed URL feedUrl stays null, so opening the connection below throws
                // inside the try and the task returns an empty list.
                e.printStackTrace();
            }

            // The listener tree is built fresh for each task: rss, then channel, then item, with
            // one end-text listener per child tag that copies its text into currentRssItem.
            root = new RootElement(RSS);
            Element channel = root.getChild(CHANNEL);

            currentRssItem = new Article();
            item = channel.getChild(ITEM);
            item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setTitle(s);
                }
            });

            item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setLink(s);
                }
            });

            item.getChild(COMMENTS).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setComments(s);
                }
            });

            item.getChild(GUID).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setGuid(s);
                }
            });




            currentRssItem.setCommentRss("");
            currentRssItem.setNbr_Comments("");
            currentRssItem.setCategory("");

            item.getChild(IMAGE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setImage(s);
                }
            });


            item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    String desc="";
                    try{
                        // The link colour in the item HTML becomes #EEEEEE; if s is null,
                        // replaceAll throws, the exception is swallowed and desc stays empty.
                        desc = s.replaceAll("color: #3366ff;","color: #EEEEEE;");
                    }catch (Exception e){}
                    // Everything up to and including the first '}' is dropped; with no '}' indexOf
                    // gives -1 and substring(0) keeps the whole text. Example: "p{x:y}<p>Hi</p>"
                    // becomes "<p>Hi</p>".
                    int in = desc.indexOf('}');
                    String description=desc.substring(in+1,desc.length());
                    // Tags that open and close on one line become a space, so "<p>Hi</p>" turns
                    // into " Hi ".
                    description = description.replaceAll("<(.*?)\\>"," ");
                    // The pattern is '<', a lazy group and an escaped newline, so text from a '<'
                    // through the end of its line is replaced, catching tags that continue on the
                    // next line.
                    description = description.replaceAll("<(.*?)\\\n"," ");
                    // Then, once only, the first line that still holds a '>' loses everything from
                    // its start through that '>', which removes the tail of such a split tag.
                    description = description.replaceFirst("(.*?)\\>", " ");
                    // "&nbsp;" becomes a space and "&amp;" its '&' before Html.fromHtml runs.
                    description = description.replaceAll("&nbsp;"," ");
                    description = description.replaceAll("&amp;","&");
                    // fromHtml decodes the remaining entities, and toString drops any styling.
                    currentRssItem.setDescription(Html.fromHtml(description).toString());
                }
            });
            item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    currentRssItem.setPubDate(s);
                }
            });

            //ajout de l'article a la liste
            item.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Each finished item is stored as a copy, and the next item starts from a
                    // fresh Article, so a child missing from it stays empty.
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });

            try (InputStream in = feedUrl.openConnection().getInputStream()) {
                // Parsing fires the listeners above in document order; if it throws, the items
                // that closed before the error are still returned.
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return articles;
        }
    }

}
