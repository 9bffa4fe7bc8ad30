/*
 * Shows a list of articles read from an RSS feed whose address is the `link_selection` string
 * resource, and opens a detail dialog for the tapped one. `onCreateView` wires the views and
 * starts a `ParseArticles` task, which parses the feed off the main thread; its `onPostExecute`
 * stores the result as `articles` and as the adapter's data. Pull-to-refresh starts another task
 * after a 2000 ms delay, and `is_refreshing` tells that task to leave the progress layout alone.
 * The scroll listener hides or shows the floating button by scroll direction and saves the first
 * visible row in the application object, so a reload restores it. The dialog lets the user open or
 * share the article, or toggle it as a favourite in `FavorisDBHelper`.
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

public class SelectionFragment extends Fragment {
    /**
     * Article being filled by the SAX listeners of a running `ParseArticles`; each finished item
     * is copied out and this field is then replaced.
     */
    Article currentRssItem ;
    /**
     * Latest parse result; item clicks index into it, so it must be the same list the adapter
     * shows.
     */
    ArrayList<Article> articles ;
    ArticlesItemListAdapter adapter ;
    ListView list  ;
    LinearLayout layout ;
    FloatingActionButton fab;
    TunAndroid application ;
    LinearLayout prog_layout;
    ProgressBar progress;
    FavorisDBHelper db ;
    /**
     * Article last tapped in the list; `showDialog` and the dialog's click listeners read it when
     * they run.
     */
    Article article ;
    SwipeRefreshLayout mSwipeRefreshLayout ;
    private AbsListView mListView;
    /**
     * Scroll listener state: the top child's pixel offset and first visible row at the previous
     * call, plus the minimum offset change that counts as a scroll, which stays 0 unless
     * `setScrollThreshold` is called.
     */
    private int mLastScrollY;
    private int mPreviousFirstVisibleItem;
    private int mScrollThreshold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for `onPostExecute`, which reads the saved scroll position from it.
        application  = (TunAndroid) getActivity().getApplication();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        list= (ListView) rootView.findViewById(R.id.list_selection);
        // `mListView` is the view the scroll listener measures in `getTopItemScrollY`.
        mListView = list;
        layout = (LinearLayout) rootView.findViewById(R.id.layout_selection);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutselection);
        prog_layout = (LinearLayout) rootView.findViewById(R.id.layout_progress_selection);
        db = new FavorisDBHelper(getActivity());

        String url = TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_selection);
        // First load; the full-screen progress layout shows because `is_refreshing` is still
        // false.
        new ParseArticles().execute(url);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab_selection);
        fab.attachToListView(list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to the first article, without animation.
                list.setSelection(0);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // `position` indexes `articles` directly, which matches the adapter because both
                // were set from the same list in `onPostExecute`.
                article = articles.get(position);
                showDialog();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The load this pull starts skips the full-screen progress layout;
                        // `onPostExecute` clears the flag.
                        is_refreshing =true;
                        // After 2000 ms a new task starts and the spinner is hidden at once, so
                        // the spinner does not wait for the parse to finish.
                        mSwipeRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                String url = TunAndroid.GLOBAL_APP_CONTEXT.getResources().getString(R.string.link_selection);
                                new ParseArticles().execute(url);


                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 2000);
                    }
                }
        );

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions are stored once the list has items, for `onPostExecute` to restore;
                // returning to the top stores 0.
                if (totalItemCount != 0) {
                    ((TunAndroid) getActivity().getApplication()).setFirstVisselection(firstVisibleItem);
                }
                if (totalItemCount == 0) {
                    return;
                }
                // Within the same row, direction comes from the top child's pixel offset: with -40
                // before and -55 now, `mLastScrollY > newScrollY`, so the content moved up and the
                // button hides; with the threshold at 0 any change counts.
                if (isSameRow(firstVisibleItem)) {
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
                    // When the row changes, a larger first row means moving down the list, which
                    // hides the button; the saved offset is reset so the next same-row comparison
                    // starts from the new top child.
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

            public void setListView(@NonNull final AbsListView listView) {
                mListView = listView;
            }

            private boolean isSameRow(int firstVisibleItem) {
                return firstVisibleItem == mPreviousFirstVisibleItem;
            }

            private int getTopItemScrollY() {
                // Returns 0 before the list has laid out any child, so comparisons start from
                // offset 0.
                if (mListView == null || mListView.getChildAt(0) == null) return 0;

                View topChild = mListView.getChildAt(0);
                return topChild.getTop();
            }

        });

        return rootView;
    }


    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public SelectionFragment() {
    }
    /**
     * Fetches the RSS feed, parses it with SAX listeners and returns one `Article` per `<item>`.
     * Runs as a non-static inner task, so it writes the fragment's `currentRssItem` field directly,
     * and `onPostExecute` hands the new list to the fragment's `articles`.
     */
    class ParseArticles extends AsyncTask<String,Long,ArrayList<Article>>{
         /* URL */
        public URL feedUrl;
        /**
         * `item` is the `<item>` element under `rss > channel`; the listeners on its children fill
         * `currentRssItem`.
         */
        Element item ;
        RootElement root ;
        Context context ;

        static final String RSS = "rss";
        static final String CHANNEL = "channel";
        static final String ITEM = "item";
        static final String TITLE = "title";
        static final String LINK = "link";
        static final String DESCRIPTION = "description";
        static final String PUB_DATE = "pubDate";
        static final String COMMENTS = "comments";
        static final String COMMENT_RSS = "wfw:commentRss";
        static final String IMAGE = "featuredImage";
        static final String COMMENTS_NBR="slash:comments" ;
        static final String GUID = "guid";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A pull-to-refresh keeps its own spinner instead of showing the full-screen progress
            // layout.
            if(!is_refreshing) {
                prog_layout.setVisibility(LinearLayout.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Article> articles) {
            // The fragment's `articles` now refers to this result, even when it is empty.
            SelectionFragment.this.articles = articles;
            // An empty result, such as a failed download, a bad URL or a feed with no items, hides
            // the list and shows the empty-state layout.
            if(articles.size()==0){
                list.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);

                if(!is_refreshing) {
                    prog_layout.setVisibility(LinearLayout.GONE);
                  }


            }else {
                list.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                adapter = new ArticlesItemListAdapter(TunAndroid.GLOBAL_APP_CONTEXT,articles,getActivity(),true);
                list.setAdapter(adapter);
                // Restores the row saved by the scroll listener; for example, 12 puts the
                // thirteenth article at the top after a refresh.
                list.setSelection(application.getFirstVisselection());

                if(!is_refreshing) {
                    prog_layout.setVisibility(LinearLayout.GONE);
                }


            }
            // Cleared last, so the next load that a pull did not start shows the progress layout
            // again.
            is_refreshing = false;

        }

        @Override
        protected ArrayList<Article> doInBackground(String... params) {
            final ArrayList<Article> articles = new ArrayList<Article>();
            try {
                // A malformed URL is only logged and `feedUrl` stays null; the connection below
                // then fails inside its try, so an empty list is returned.
                feedUrl = new URL(params[0]);
                Log.i("** new URL OK **", "Article");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // The SAX tree mirrors `rss > channel > item`, and its listeners fire only for
            // elements at exactly these paths.
            root = new RootElement(RSS);


            Element channel = root.getChild(CHANNEL);
            // Each item is filled into a fresh `Article`, so a child missing from an item stays
            // empty.
            currentRssItem = new Article();
            item = channel.getChild(ITEM);

            Element title = item.getChild(TITLE);
            title.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setTitle(body);

                }
            });

            Element link = item.getChild(LINK);
            link.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setLink(body);
                }
            });

            Element comments= item.getChild(COMMENTS);
            comments.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setComments(body);
                }
            });

            Element guid= item.getChild(GUID);
            guid.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setGuid(body);

                }
            });

            currentRssItem.setCommentRss("");

            currentRssItem.setNbr_Comments("");

            currentRssItem.setCategory("");

            Element image= item.getChild(IMAGE);
            image.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setImage(body);
                }
            });

            Element description = item.getChild(DESCRIPTION);
            description.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // If the color replacement throws, `div` stays empty and the item gets an
                    // empty description.
                    String div ="" ;
                    try {
                        div= body.replaceAll("color: #3366ff;", "color: #EEEEEE;");
                   }catch (Exception e){

                    }
                    // drop everything up to the first closing brace (inline style block)
                    int indice_f = div.indexOf('}');
                    // With no `}` in the text, `indexOf` gives -1 and `substring(0)` keeps the
                    // whole text.
                    body = div.substring(indice_f+1,div.length());
                    // Each complete tag becomes a space, the next replace does the same for a `<`
                    // run that ends at a newline, and `replaceFirst` replaces the first run ending
                    // in a leftover `>`; e.g. `<p>Hi&nbsp;<b>you</b></p>` becomes ` Hi&nbsp; you
                    // ` here and ` Hi  you  ` after the entity step.
                    String description = body.replaceAll("<(.*?)\\>", " ");
                    description = description.replaceAll("<(.*?)\\\n", " ");
                    description = description.replaceFirst("(.*?)\\>", " ");
                    // `&nbsp;` becomes a space and `&amp;` its `&` before `Html.fromHtml` decodes
                    // whatever entities remain.
                    description = description.replaceAll("&nbsp;", " ");
                    description = description.replaceAll("&amp;", "&");
                    currentRssItem.setDescription(Html.fromHtml(description).toString());
                }
            });

            Element pub_date = item.getChild(PUB_DATE);
            pub_date.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentRssItem.setPubDate(body);
                }
            });

            item.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // A copy is stored, and the next item starts from a fresh `currentRssItem`.
                    articles.add(currentRssItem.copy());
                    currentRssItem = new Article();
                }
            });
            // Parsing runs synchronously, and the listeners above fire during `Xml.parse` and
            // append to `articles`. Any failure, including a null `feedUrl`, is logged, and the
            // items parsed before it are kept.
            try (InputStream in = this.feedUrl.openConnection().getInputStream()) {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articles ;
        }
    }

    void showDialog(){
        Activity activity =getActivity() ;
        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_detail_article,
                null);
        // The minimum size is 90% of the visible display frame; for example, a 1080x1920 frame
        // gives at least 972x1728 pixels.
        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.9f));
        ImageLoader imgLoad = new ImageLoader(getActivity(),R.drawable.logo) ;
        ImageView image = (ImageView) layout.findViewById(R.id.image_detail);
        imgLoad.DisplayImage(article.getImage(),image);
        TextView titre= (TextView) layout.findViewById(R.id.title_detail);
        final TextView desc = (TextView) layout.findViewById(R.id.description_detail);
        Button link = (Button) layout.findViewById(R.id.suite_detail);
        com.getbase.floatingactionbutton.FloatingActionButton share = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.share_button);
        final com.getbase.floatingactionbutton.FloatingActionButton favoris = (com.getbase.floatingactionbutton.FloatingActionButton) layout.findViewById(R.id.favoris_button);
        titre.setText(article.getTitle());
        desc.setText(article.getDescription());

        // The custom layout is set on the created dialog before `show`, so it forms the dialog's
        // content.
        final AlertDialog alert = builder.create();
        alert.setView(layout);

        // getArticle throws when the article is not stored in favourites
        try{
            db.getArticle(article.getLink())  ;
            favoris.setIcon(R.drawable.favoris);
        }catch (CursorIndexOutOfBoundsException e ){
            favoris.setIcon(R.drawable.favoris_vide);
        }


        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the article link in whichever app handles `ACTION_VIEW` for that URI.
                Uri uri =Uri.parse(article.getLink()) ;
                Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(i);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uri =Uri.parse(article.getLink()) ;
                Log.i("uri",uri.toString());
                // Shares plain text through a chooser titled by the `select` string, with the
                // title as subject and the link as body.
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

                // Toggles the favourite: a found row is deleted and the icon emptied, and when
                // `getArticle` throws, the article is added and the icon filled, so after each tap
                // the icon follows the database state.
                try{
                    Log.i("article",""+article.toString()) ;
                    Article savedArticle = db.getArticle(article.getLink())  ;

                    db.deleteArticle(savedArticle.getLink());

                    favoris.setIcon(R.drawable.favoris_vide);
                    Crouton.makeText(getActivity(),getResources().getString(R.string.favoris_supp), Style.CONFIRM).show();
                }catch (CursorIndexOutOfBoundsException e ){


                    db.addArticle(article);

                    favoris.setIcon(R.drawable.favoris);
                    Crouton.makeText(getActivity(),getResources().getString(R.string.favoris_ajout), Style.CONFIRM).show();

                }
            }
        });
        alert.show() ;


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
     * Set by a pull-to-refresh before its task runs and cleared in `onPostExecute`;
     * `ParseArticles` reads it to skip the progress layout.
     */
    boolean is_refreshing  = false ;
}
