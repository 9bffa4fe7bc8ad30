/*
 * Exercises FavorisDBHelper against the test application's SQLite storage: a lookup of a link
 * never kept, adding the same link twice, and deleting by link. It asserts that stored fields come
 * back unchanged.
 */
package com.telsavio.tunandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.CursorIndexOutOfBoundsException;

import com.telsavio.tunandroid.entity.Article;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the favourite toggles and the favourites list rest on. */
@RunWith(RobolectricTestRunner.class)
public class FavorisDBHelperTest {

    /**
     * Builds an article with only the fields these checks need, with a fixed publication string
     * and an empty comment count.
     */
    static Article article(String link, String title) {
        Article article = new Article();
        article.setLink(link);
        article.setTitle(title);
        article.setPubDate("Tue, 3 Mar 2026 10:15:00 +0000");
        article.setNbr_Comments("");
        return article;
    }

    @Test
    public void aLinkNotKeptThrowsAndKeptOnesComeBackUntilDeleted() {
        FavorisDBHelper db = new FavorisDBHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.getAllArticles().isEmpty());
        try {
            // A missing link is not reported as null: getArticle throws
            // CursorIndexOutOfBoundsException.
            db.getArticle("http://a");
            fail("a link not kept must throw");
        } catch (CursorIndexOutOfBoundsException expected) {
        }

        db.addArticle(article("http://a", "A"));
        db.addArticle(article("http://b", "B"));
        // The link is added a second time. Since deleting it later leaves only one row, either the
        // duplicate is not stored or deleteArticle removes every row with that link.
        db.addArticle(article("http://a", "A again"));
        Article kept = db.getArticle("http://b");
        assertEquals("B", kept.getTitle());
        assertEquals("Tue, 3 Mar 2026 10:15:00 +0000", kept.getPubDate());

        db.deleteArticle("http://a");
        List<Article> all = db.getAllArticles();
        assertEquals(1, all.size());
        assertEquals("http://b", all.get(0).getLink());
    }
}
