/*
 * Reads and writes the recent table: one row per source uri, kept in _id, holding the result uri,
 * an optional file uri, a timestamp and a hidden flag. Writers replace rows on key conflict and
 * notify RECENT_URI, and queryVisible attaches that uri to its cursor so observers requery after
 * changes. Lookups and hide/unhide match the file column for file-scheme uris and _id otherwise.
 * Instances share the DbHelper singleton, so close does nothing.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.DeviceUtils;

import java.io.Closeable;
import java.util.ArrayList;

public class RecentDao implements Closeable {
    public static final Uri RECENT_URI = Uri.parse("content://com.norvenia.photolab/recent");

    private final DbHelper dbHelper;

    private final Context appContext;

    public RecentDao(Context context) {
        appContext = context.getApplicationContext();
        dbHelper = DbHelper.getInstance(context);
    }

    /**
     * All pairs go in one transaction, replacing rows with the same source uri. An exception is
     * only printed, and endTransaction then rolls back the whole batch. The notification is sent
     * only after every row was inserted.
     */
    public static void putAll(Context context, ArrayList<ImageUriPair> imageUriPairs) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ImageUriPair imageUriPair : imageUriPairs) {
                Uri file = imageUriPair.sourceUri;
                Uri uri = imageUriPair.resultUri;

                ContentValues cv = new ContentValues(2);
                cv.put("_id", file.toString());
                cv.put("uri", uri.toString());
                // file is set only when DeviceUtils.isEmptyUri reports the source as non-empty;
                // the source uri is used as _id either way.
                if (!DeviceUtils.isEmptyUri(file)) {
                    cv.put("file", file.toString());
                }
                db.insertWithOnConflict("recent", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            context.getContentResolver().notifyChange(RECENT_URI, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Errors are only printed; observers are notified only when at least one row changed.
     */
    private void setHidden(Uri uri, boolean hidden) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // A file-scheme uri is matched against the file column, any other scheme against the
            // _id key.
            String where = "file".equals(uri.getScheme())
                    ? "file=?"
                    : "_id=?";

            ContentValues cv = new ContentValues(1);
            cv.put("is_hidden", hidden ? 1 : 0);
            int rows = db.update("recent", cv, where, new String[]{uri.toString()});
            if (rows > 0) {
                appContext.getContentResolver().notifyChange(RECENT_URI, null);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The TIMESTAMP default is UTC text, compared against yesterday's day string; e.g. at noon on
     * the 10th, rows stamped on the 8th or earlier are expired, and rows from the 9th stay.
     */
    private static String getExpiredWhere() {
        return "date < date('now','-1 day')";
    }

    /**
     * Expired rows are pruned only when this runs. The caller must close the returned cursor,
     * which refreshes through RECENT_URI.
     */
    public Cursor queryVisible() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("recent", getExpiredWhere(), null);
        Cursor cursor = db.query("recent", null, "is_hidden=0", null, null, null, "date desc");
        cursor.setNotificationUri(appContext.getContentResolver(), RECENT_URI);
        return cursor;
    }

    /**
     * Returns the newest stored result uri for the given source, or null when nothing matches or
     * the query throws.
     */
    public Uri getUri(Uri uri) {
        Cursor cursor = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            String where = "file".equals(uri.getScheme())
                    ? "file=?"
                    : "_id=?";

            cursor = db.query("recent", new String[]{"uri"},
                    where, new String[]{uri.toString()}, null, null, "date desc");

            if (cursor.moveToFirst()) {
                return DeviceUtils.parseUri(cursor.getString(0));
            }
        } catch (Throwable throwable) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores a hidden row with no _id and sends no notification; hidden rows are excluded from
     * queryVisible.
     */
    public void insertHidden(Uri file, Uri uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues(3);
        cv.put("uri", uri.toString());
        cv.put("file", file.toString());
        cv.put("is_hidden", 1);
        long id = db.insertWithOnConflict("recent", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i("com.norvenia.photolab.db.RecentImageSource", "item " + id + "added");
    }

    /**
     * Replacing on conflict deletes the old row with the same _id. The new row is visible and has
     * a fresh date, and its file column is null when file is empty.
     */
    public void insert(Uri id, Uri uri, Uri file) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues(3);
        cv.put("_id", id.toString());
        cv.put("uri", uri.toString());
        if (!DeviceUtils.isEmptyUri(file)) {
            cv.put("file", file.toString());
        }
        cv.put("is_hidden", 0);
        db.insertWithOnConflict("recent", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        appContext.getContentResolver().notifyChange(RECENT_URI, null);
    }

    public void hide(Uri uri) {
        setHidden(uri, true);
    }

    public void put(Uri id, Uri uri) {
        putSafely(id, uri, null);
    }

    /**
     * Logs and swallows any failure; put passes null for file.
     */
    public void putSafely(Uri id, Uri uri, Uri file) {
        try {
            insert(id, uri, file);
        } catch (Throwable throwable) {
            Log.w("com.norvenia.photolab.db.RecentImageSource", "recent.put", throwable);
        }
    }

    public void unhide(Uri id) {
        setHidden(id, false);
    }

    /**
     * Matches rows by result uri, rewrites their _id and file, and makes them visible. The count
     * is only logged. If another row already holds the new _id, the primary key makes the update
     * throw to the caller.
     */
    public void updateFile(Uri id, Uri uri, Uri file) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues(3);
        cv.put("_id", id.toString());
        cv.put("file", file.toString());
        cv.put("is_hidden", 0);
        int updated = db.update("recent", cv, "uri=?", new String[]{uri.toString()});
        Log.i("com.norvenia.photolab.db.RecentImageSource", "k" + updated);
        appContext.getContentResolver().notifyChange(RECENT_URI, null);
    }

    @Override
    public void close() {
        // no-op
    }
}
