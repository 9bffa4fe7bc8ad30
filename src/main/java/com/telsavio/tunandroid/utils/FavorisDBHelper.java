/*
 * Keeps favourite articles in one SQLite table, one row per article, and turns rows back into
 * Article objects. The helper creates the table when the database file is first opened and drops
 * and rebuilds it when the version rises, so stored favourites do not survive a version change.
 * addArticle and deleteArticle open a writable database and close it when done, while getArticle
 * looks one row up by link and getAllArticles reads every row. Both read methods map columns by
 * position, so COLUMNS, the create statement and the setter order must stay in step.
 */
package com.telsavio.tunandroid.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telsavio.tunandroid.entity.Article;

import java.util.LinkedList;
import java.util.List;

public class FavorisDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    /**
     * File name that SQLiteOpenHelper opens, or creates, in the app's database directory.
     */
    private static final String DATABASE_NAME = "FavorisDB";

    private static final String TABLE_FAVORIS = "favoris";
    private static final String KEY_ID = "id_favoris";
    private static final String KEY_TITLE = "title_favoris";
    private static final String KEY_LINK = "link_favoris";
    private static final String KEY_IMAGE = "image_favoris";
    private static final String KEY_DESCRIPTION = "description_favoris";
    private static final String KEY_GUID = "guid_favoris";
    private static final String KEY_CATEGORY = "category_favoris";
    private static final String KEY_PUBDATE = "pubDate_favoris";
    private static final String KEY_COMMENTS = "comments_favoris";
    private static final String KEY_COMMENTS_RSS = "comments_rss_favoris";
    private static final String KEY_COMMENTS_NBR = "comments_nbr_favoris";

    /**
     * Position in this array is the column index the read methods use, with 0 for the id and 10
     * for the comment count.
     */
    private static final String[] COLUMNS = { KEY_ID,KEY_TITLE,KEY_LINK,KEY_IMAGE,KEY_DESCRIPTION
            ,KEY_GUID,KEY_CATEGORY,KEY_PUBDATE,KEY_COMMENTS, KEY_COMMENTS_RSS, KEY_COMMENTS_NBR
    };

    public FavorisDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. Only the id is constrained, so nothing
     * stops the same link from being stored twice.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // build sql create statement
        String CREATE_FAVORIS_TABLE = "CREATE TABLE " +
                TABLE_FAVORIS + " ( " +
                COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMNS[1] + " TEXT, " +
                COLUMNS[2] + " TEXT, " +
                COLUMNS[3] + " TEXT, " +
                COLUMNS[4] + " TEXT, " +
                COLUMNS[5] + " TEXT , " +
                COLUMNS[6] + " TEXT, " +
                COLUMNS[7] + " TEXT, " +
                COLUMNS[8] + " TEXT , " +
                COLUMNS[9] + " TEXT, " +
                COLUMNS[10] + " TEXT  )";

        // create favoris table
        db.execSQL(CREATE_FAVORIS_TABLE);
    }


    /**
     * Runs when DATABASE_VERSION is higher than the version stored in the file. Rows are
     * discarded, not migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORIS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Operations on favourite articles: add, get one, get all, delete
     */

    public void addArticle(Article article){
        SQLiteDatabase db = this.getWritableDatabase();

        // The id is left out so SQLite assigns the next autoincrement value.
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, article.getTitle());
        values.put(KEY_LINK, article.getLink());
        values.put(KEY_IMAGE, article.getImage());
        values.put(KEY_DESCRIPTION, article.getDescription());
        values.put(KEY_GUID, article.getGuid());
        values.put(KEY_CATEGORY,article.getCategory());
        values.put(KEY_PUBDATE,article.getPubDate());
        values.put(KEY_COMMENTS,article.getComments());
        values.put(KEY_COMMENTS_RSS, article.getCommentRss());
        values.put(KEY_COMMENTS_NBR, article.getNbr_Comments());

        // Inserting Row
        db.insert(TABLE_FAVORIS, null, values);

        // close
        db.close();
    }


    /**
     * Returns the first row whose link equals the argument, so with duplicate links the other rows
     * are ignored.
     */
    public Article getArticle(String link){
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor =
                db.query(TABLE_FAVORIS, // a. table
                        COLUMNS, // b. column names
                        "link_favoris = ? ", // c. selections
                        new String[] { link }, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        // 3. if we got results get the first one; a link not kept still throws, as the callers
        // expect, but only once the cursor is closed
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            // Index 0 against a size of 0 describes an empty result, for example a link that was
            // never added or was already deleted.
            throw new CursorIndexOutOfBoundsException(0, 0);
        }

        // 4. build item object
        Article article = new Article();

        // String concatenation turns a null column into the text "null", so Log.i always gets a
        // non-null message.
        Log.i("article",""+cursor.getString(0));
        Log.i("article",""+cursor.getString(1));
        Log.i("article",""+cursor.getString(2));
        Log.i("article",""+cursor.getString(3));
        Log.i("article",""+cursor.getString(4));
        Log.i("article",""+cursor.getString(5));
        Log.i("article",""+cursor.getString(6));
        Log.i("article",""+cursor.getString(7));
        Log.i("article",""+cursor.getString(8));
        Log.i("article",""+cursor.getString(9));
        Log.i("article",""+cursor.getString(10));

        // The id is read as text and parsed, so a stored 7 comes back as "7" and then as the int
        // 7.
        article.setId(Integer.parseInt(cursor.getString(0)));
        article.setTitle(cursor.getString(1));
        article.setLink(cursor.getString(2));
        article.setImage(cursor.getString(3));
        article.setDescription(cursor.getString(4));
        article.setGuid(cursor.getString(5));
        article.setCategory(cursor.getString(6));
        article.setPubDate(cursor.getString(7));
        article.setComments(cursor.getString(8));
        article.setCommentRss(cursor.getString(9));
        article.setNbr_Comments(cursor.getString(10));

        // 5. return article
        cursor.close();
        return article;
    }

    // Get All Articles
    public List<Article> getAllArticles() {
        // Rows are appended in cursor order, and an empty table gives an empty list rather than
        // null.
        List<Article> articles = new LinkedList<Article>();

        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_FAVORIS;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // SELECT * returns columns in table definition order, which onCreate took from COLUMNS, so
        // the positional indices below match those in getArticle.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build article and add it to list
        Article article = null;
        // Returns false on an empty table, which skips the loop entirely.
        if (cursor.moveToFirst()) {
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row, so a leading moveToNext would skip it.
            do {
                article = new Article();

                article.setId(Integer.parseInt(cursor.getString(0)));
                article.setTitle(cursor.getString(1));
                article.setLink(cursor.getString(2));
                article.setImage(cursor.getString(3));
                article.setDescription(cursor.getString(4));
                article.setGuid(cursor.getString(5));
                article.setCategory(cursor.getString(6));
                article.setPubDate(cursor.getString(7));
                article.setComments(cursor.getString(8));
                article.setCommentRss(cursor.getString(9));
                article.setNbr_Comments(cursor.getString(10));

                // Add article to articles
                articles.add(article);
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not any rows were read.
        cursor.close();

        return articles;
    }

    // Deleting single article
    public void deleteArticle(String link) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this link, so duplicates from repeated addArticle calls go
        // together. A link with no match deletes nothing and raises no error.
        db.delete(TABLE_FAVORIS, KEY_LINK + " = ?", new String[]{link});
        db.close();
    }
}
