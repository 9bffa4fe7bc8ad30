/*
 * Runs a section list under Robolectric and checks what the user sees. The checks cover the detail
 * dialog's title, favourite toggle and open and share intents, and the row's own favourite and
 * share icons. They also cover the two-second pull-to-refresh, the progress and empty layouts, and
 * the back-to-top button driven by scrolling. Phone supplies the started activity and the loaded
 * list. feedsAt redirects later loads to another url, and pull fires the refresh listener the way
 * a swipe would.
 */
package com.telsavio.tunandroid;

import static com.telsavio.tunandroid.Phone.loadedList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavio.tunandroid.utils.FavorisDBHelper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A section's list (Sélection here, as the launcher opens it): its dialog, row icons, refresh and scroll. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * Link of the first article in the feed served to the tests; favourites are stored under this
     * key.
     */
    static final String LINK = "http://localhost:8089/articles/selection-1.html";

    static View dialogButton(int id) {
        // Runs pending main-thread work first, so a dialog shown by a click exists before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static int icon(View fab) {
        // The dialog's favourite button keeps its resource id in a private field, which is read by
        // reflection.
        return ReflectionHelpers.getField(fab, "mIcon");
    }

    /**
     * Follows the fragments' convention: getArticle throwing CursorIndexOutOfBoundsException means
     * the link is not stored.
     */
    static boolean kept(MainActivity activity) {
        try {
            new FavorisDBHelper(activity).getArticle(LINK);
            return true;
        } catch (CursorIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Test
    public void dialogOpensSharesAndTogglesTheFavourite() throws Exception {
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Les smartphones pliables gagnent du terrain",
                ((TextView) dialogButton(R.id.title_detail)).getText().toString());

        View favoris = dialogButton(R.id.favoris_button);
        // The icon starts empty, then each click flips both the stored row and the icon.
        assertEquals(R.drawable.favoris_vide, icon(favoris));
        favoris.performClick();
        assertTrue(kept(activity));
        assertEquals(R.drawable.favoris, icon(favoris));
        favoris.performClick();
        assertTrue(!kept(activity));
        assertEquals(R.drawable.favoris_vide, icon(favoris));

        dialogButton(R.id.suite_detail).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(LINK), open.getData());

        dialogButton(R.id.share_button).performClick();
        // Sharing goes through a chooser, so the actual send intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Les smartphones pliables gagnent du terrain", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowIconsShareAndToggleTheFavourite() throws Exception {
        MainActivity activity = Phone.start();
        View row = loadedList(activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView favoris = (ImageView) row.findViewById(R.id.favorite_item_list);
        // The row icons use their own drawables, favorite_tun and favorite_tun_selected, for the
        // same toggle.
        assertEquals(R.drawable.favorite_tun, shadowOf(favoris.getDrawable()).getCreatedFromResId());
        favoris.performClick();
        assertTrue(kept(activity));
        assertEquals(R.drawable.favorite_tun_selected, shadowOf(favoris.getDrawable()).getCreatedFromResId());
        favoris.performClick();
        assertTrue(!kept(activity));
        assertEquals(R.drawable.favorite_tun, shadowOf(favoris.getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.share_item_list).performClick();
        // The row's share starts from TunAndroid.GLOBAL_APP_CONTEXT, not from the activity, so the
        // chooser is looked for there.
        Intent chooser = shadowOf((Application) TunAndroid.GLOBAL_APP_CONTEXT).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    static SwipeRefreshLayout pull(MainActivity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutselection);
        // Shows the spinner as a swipe would, then calls the private listener directly instead of
        // simulating a gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        return swipe;
    }

    /** Points every link_* string at url from now on. */
    static void feedsAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        Resources resources = app.getResources();
        // Every later getString through GLOBAL_APP_CONTEXT returns url whatever the id, so feed
        // loads started after this call go to the new url.
        TunAndroid.GLOBAL_APP_CONTEXT = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return url;
                    }
                };
            }
        };
    }

    @Test
    public void pullToRefreshReloadsAfterTwoSeconds() throws Exception {
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        ListAdapter before = list.getAdapter();
        SwipeRefreshLayout swipe = pull(activity);

        // At 1900 ms the delayed reload hasn't run, so the spinner is still on; the next 100 ms
        // reaches the 2000 ms delay, which turns it off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(!swipe.isRefreshing());
        // A new adapter appears only after the reload's background work and its onPostExecute, so
        // this waits for that swap rather than just idling the looper.
        Phone.await(() -> list.getAdapter() != before);
        assertNotSame(before, list.getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress_selection).getVisibility());
    }

    @Test
    public void aPullWhileTheFirstLoadShowsProgressLeavesNoProgressBehind() throws Exception {
        // Loads are held until the latch is released, so the first load is still showing progress
        // when the pull arrives.
        CountDownLatch held = Phone.holdLoads();
        MainActivity activity = Phone.start();
        View progress = activity.findViewById(R.id.layout_progress_selection);
        assertEquals(View.VISIBLE, progress.getVisibility());
        pull(activity);
        held.countDown();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        ListAdapter first = list.getAdapter();
        // Lets the two-second delay pass so the refresh load starts, then waits for its adapter;
        // progress must end up hidden either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Phone.await(() -> list.getAdapter() != first);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aRowTappedWhileTheFeedReloadsOpensTheArticleItShows() throws Exception {
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        // The reload now fetches a missing feed, so the tapped row must still open the article
        // already on screen.
        feedsAt("http://localhost:8089/absent.xml");
        CountDownLatch held = Phone.holdLoads();
        pull(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        held.countDown();
        Phone.loadsParsed();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Les smartphones pliables gagnent du terrain",
                ((TextView) dialogButton(R.id.title_detail)).getText().toString());
    }

    @Test
    public void scrollingHidesAndShowsBackToTopAndKeepsTheFirstRow() throws Exception {
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        com.melnykov.fab.FloatingActionButton fab = (com.melnykov.fab.FloatingActionButton) activity.findViewById(R.id.fab_selection);
        // The list's scroll listener is private, so the test fetches it by reflection and drives
        // it with chosen positions.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");

        // Top row 0 to 2 moves toward later rows, so the button hides and 2 is saved as the first
        // visible row.
        scroll.onScroll(list, 2, 1, 3);
        assertTrue(!fab.isVisible());
        assertEquals(2, ((TunAndroid) activity.getApplication()).getFirstVisselection());
        // Back to row 0: the button shows again and 0 is saved.
        scroll.onScroll(list, 0, 3, 3);
        assertTrue(fab.isVisible());
        assertEquals(0, ((TunAndroid) activity.getApplication()).getFirstVisselection());
        // Same row moved up 30 pixels: the falling offset hides the button.
        list.getChildAt(0).offsetTopAndBottom(-30);
        scroll.onScroll(list, 0, 3, 3);
        assertTrue(!fab.isVisible());
    }

    @Test
    public void unreachableFeedShowsTheEmptyLayout() throws Exception {
        // The feed is redirected before start, so the very first load fails and returns no
        // articles.
        feedsAt("http://localhost:8089/absent.xml");
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        // An empty result hides the list, shows the empty layout and clears the progress layout.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_selection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress_selection).getVisibility());
    }
}
