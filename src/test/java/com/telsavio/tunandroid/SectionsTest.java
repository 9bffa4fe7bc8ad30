package com.telsavio.tunandroid;

import static com.telsavio.tunandroid.Phone.feedTitles;
import static com.telsavio.tunandroid.Phone.loadedList;
import static com.telsavio.tunandroid.Phone.shownTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavio.tunandroid.entity.Article;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app as the launcher starts it: its first section, and each section the menu offers. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /**
     * The activity fills a Robolectric menu through its own onCreateOptionsMenu, so the items and
     * their order are the app's. Tests then pass those items to onOptionsItemSelected.
     */
    static Menu menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensOnSelectionListingItsFeed() throws Exception {
        MainActivity activity = Phone.start();
        ListView list = loadedList(activity.findViewById(android.R.id.content));

        // Only child rows are compared, so this holds only for the rows that loadedList's
        // 1080x1920 layout actually created.
        assertEquals(feedTitles("selection"), shownTitles(list));
        View row = list.getChildAt(0);
        assertEquals("03/03/2026", ((TextView) row.findViewById(R.id.date_item_list)).getText().toString());
        String description = ((TextView) row.findViewById(R.id.desc_item_list)).getText().toString().trim();
        assertEquals("Trois constructeurs présentent cette semaine des modèles pliables plus fins et moins chers.", description);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress_selection).getVisibility());
        // the third item has no image of its own
        assertEquals("", ((Article) list.getAdapter().getItem(2)).getImage());
        ImageView image = (ImageView) row.findViewById(R.id.image_item_list);
        // The first row first shows a placeholder, and the test then polls until the downloaded
        // bitmap, which is 120 pixels wide, replaces it. Phone.await fails after 15 seconds.
        Phone.await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
    }

    @Test
    public void menuShowsEachSectionAndEveryTabItsOwnFeed() throws Exception {
        MainActivity activity = Phone.start();
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Sélection", "Science", "Développement", "Nouveautés", "Favoris"), titles);

        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(feedTitles("science"), shownTitles(loadedList(activity.findViewById(android.R.id.content))));

        // Each row lists pairs of a tab title and its feed file name, so length / 2 gives the
        // expected tab count: 6 / 2 = 3 for Développement and 12 / 2 = 6 for Nouveautés.
        String[][] sections = {
                { "Tout", "dev_all", "Intel", "dev_intel", "Microsoft", "dev_microsoft" },
                { "Tout", "nouv_all", "Avant-première", "nouv_avant_premiere", "Carte technologique", "nouv_carte_tech",
                        "Communauté", "nouv_communaute", "Communiqué de presse", "nouv_communique_presse",
                        "Info express", "nouv_info_express" } };
        for (int s = 0; s < 2; s++) {
            // Menu items 2 and 3 are the tabbed sections, for s = 0 and s = 1.
            activity.onOptionsItemSelected(menu.getItem(2 + s));
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            assertEquals(sections[s].length / 2, pager.getAdapter().getCount());
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                // The switch is not animated, and the idle after it lets the pager attach that
                // tab's fragment before it is looked up.
                pager.setCurrentItem(tab, false);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(sections[s][2 * tab], pager.getAdapter().getPageTitle(tab));
                // For a page the pager already holds, instantiateItem returns that fragment, so
                // its view is the one on screen.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
                assertEquals(feedTitles(sections[s][2 * tab + 1]), shownTitles(loadedList(page.getView())));
            }
        }
    }

    @Test
    public void aSectionLeftWhileItsTabsLoadLetsTheNextOneShow() throws Exception {
        MainActivity activity = Phone.start();
        Menu menu = menu(activity);
        // Queues a blocking task on the serial executor, so the loads for the Développement tabs,
        // including the third tab selected below, wait until the section has already been left.
        CountDownLatch held = Phone.holdLoads();
        activity.onOptionsItemSelected(menu.getItem(2));
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the held loads run. loadsParsed waits until they have finished,
        // and loadedList's idle then delivers their stale results along with Sélection's, which
        // must still be the ones shown.
        held.countDown();
        Phone.loadsParsed();
        assertEquals(feedTitles("selection"), shownTitles(loadedList(activity.findViewById(android.R.id.content))));
    }

    @Test
    public void favouritesListShowsKeptArticlesAndDropsUnfavouritedOnes() throws Exception {
        MainActivity activity = Phone.start();
        Menu menu = menu(activity);
        // With nothing kept yet, Favoris shows only its empty layout.
        activity.onOptionsItemSelected(menu.getItem(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_favoris).getVisibility());

        activity.onOptionsItemSelected(menu.getItem(0));
        ListView list = loadedList(activity.findViewById(android.R.id.content));
        // Clicking the second row opens the article dialog, and its favoris_button keeps that
        // article.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ArticlesTest.dialogButton(R.id.favoris_button).performClick();

        activity.onOptionsItemSelected(menu.getItem(4));
        ListView favoris = loadedList(activity.findViewById(android.R.id.content));
        assertEquals(Arrays.asList(feedTitles("selection").get(1)), shownTitles(favoris));

        // The row's own star removes the favourite at once: the adapter empties, the list hides,
        // the empty layout returns and the database holds no rows.
        favoris.getChildAt(0).findViewById(R.id.favorite_item_list).performClick();
        assertEquals(0, favoris.getAdapter().getCount());
        assertEquals(View.GONE, favoris.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_favoris).getVisibility());
        assertTrue(new com.telsavio.tunandroid.utils.FavorisDBHelper(activity).getAllArticles().isEmpty());
    }
}
