/*
 * Serves template data from the templates, groups, favorites and seasonal tables. Template list
 * queries return raw cursors of the PROJECTION columns plus a trailing favorite flag, taken from a
 * left join on favorites (a constant 1 in queryFavorites), and set TEMPLATE_URI, so setFavorite
 * and replaceSeasonal trigger requeries. getTemplate reads one row into a TemplateModel using its
 * own column list. The seasonal table caches ids from the seasonal_templates.txt asset and is
 * filled on demand when empty.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TemplateDao implements Closeable {
    public static final String TAG = TemplateDao.class.getName();

    public static final Uri TEMPLATE_URI = Uri.parse("content://com.norvenia.photolab/template");

    /**
     * This order fixes cursor indexes 0 to 5 for the list queries; the favorite flag follows at
     * index 6, so adding a column here shifts it.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "title",
            "max_photos",
            "face_detection",
            "is_new",
            "is_animated"
    };

    private final Context appContext;
    private final DbHelper dbHelper;

    public TemplateDao(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = DbHelper.getInstance(context);
    }

    /**
     * where and orderBy are inserted as raw SQL text, so they must be valid over the templates
     * columns; e.g. queryByGroup(3) yields "where group_id=3 order by order_number".
     */
    private Cursor queryTemplates(String where, String orderBy) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String projections = "templates." + TextUtils.join(",", PROJECTION);

        // the extra last column tells whether the template is a favorite
        String query = "select " + projections + ",favorites._id is not null " + " from templates"
                + " left join favorites on templates._id=favorites._id"
                + " where " + where + " order by " + orderBy + ";";
        Cursor cursor = db.rawQuery(query, null);
        cursor.setNotificationUri(appContext.getContentResolver(), TEMPLATE_URI);
        return cursor;
    }

    /**
     * Expects getTemplate's column order, not PROJECTION's: 0 id, 1 title, 2 face_detection, 3
     * has_text, 4 aspects, 5 is_animated, 6 max_photos. A flag counts as true only when it equals
     * exactly 1.
     */
    private TemplateModel readTemplate(final Cursor cursor) {
        final long id = cursor.getLong(0);
        final String title = cursor.getString(1);
        final boolean faceDetection = cursor.getShort(2) == 1;
        final boolean hasText = cursor.getShort(3) == 1;
        final String aspectsString = cursor.getString(4);
        final boolean isAnimated = cursor.getShort(5) == 1;
        final int maxPhotos = cursor.getInt(6);
        final float[] aspects;
        // An empty value gives {1.0}; a comma takes precedence over '|' as separator; a single
        // number is parsed directly, e.g. "0.8" gives {0.8}.
        if (TextUtils.isEmpty(aspectsString)) {
            aspects = new float[]{1.0f};
        } else if (aspectsString.contains(",")) {
            aspects = DeviceUtils.parseFloats(aspectsString.split(","));
        } else if (aspectsString.contains("|")) {
            aspects = DeviceUtils.parseFloats(aspectsString.split("\\|"));
        } else {
            aspects = new float[]{Float.parseFloat(aspectsString)};
        }

        return new TemplateModel(id, title, faceDetection, hasText, maxPhotos, aspects, isAnimated);
    }

    /**
     * Reads comma-separated ids over any number of lines, ignoring whitespace around commas;
     * Long.decode also accepts hex, so "12, 0x10" gives {12, 16}. Any read or parse error returns
     * null, including a blank line, which decodes as an empty token.
     */
    private long[] loadSeasonalIds() {
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        final List<Long> ids = new ArrayList<>();
        try {
            in = appContext.getResources().getAssets().open("seasonal_templates.txt");
            isr = new InputStreamReader(in);
            reader = new BufferedReader(isr);
            String part;
            String[] tokens;

            while ((part = reader.readLine()) != null) {
                tokens = part.split("\\s*,\\s*");
                if (tokens != null) {
                    for (String token : tokens) {
                        ids.add(Long.decode(token));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the streams before null is returned.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable throwable) {
                    //no-op
                }
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (Throwable throwable) {
                    //no-op
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Throwable throwable) {
                    //no-op
                }
            }
        }

        long[] seasonal = new long[ids.size()];
        for (int i = 0; i < seasonal.length; i++) {
            seasonal[i] = ids.get(i);
        }

        return seasonal;
    }

    /**
     * Starts from favorites and left-joins templates, so a favorite id with no template row still
     * yields a row whose template columns are null. There is no order by.
     */
    public Cursor queryFavorites() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String projections = "templates." + TextUtils.join(",", PROJECTION);

        Cursor cursor = db.rawQuery("select " + projections + "," + 1 +
                " from favorites"
                + " left join templates on templates._id=favorites._id"
                + ";", null);
        cursor.setNotificationUri(appContext.getContentResolver(), TEMPLATE_URI);
        return cursor;
    }

    public Cursor queryPopular() {
        // Only templates with a positive popular_pos appear, ascending by it.
        return queryTemplates("popular_pos > 0", "popular_pos");
    }

    public Cursor queryByGroup(int groupId) {
        return queryTemplates("group_id=" + groupId, "order_number");
    }

    /**
     * A duplicate favorite fails on the primary key; SQLiteDatabase.insert then returns -1 instead
     * of throwing. TEMPLATE_URI is notified in both branches.
     */
    public void setFavorite(long id, boolean isFavorite) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (isFavorite) {
            ContentValues cv = new ContentValues(1);
            cv.put("_id", id);
            db.insert("favorites", null, cv);
        } else {
            db.delete("favorites", "_id=" + id, null);
        }
        appContext.getContentResolver().notifyChange(TEMPLATE_URI, null);
    }

    /**
     * The delete and the refill share one transaction, so readers see the old list or the new one.
     * A null array leaves the table empty. The notification is reached only when no exception was
     * thrown.
     */
    public void replaceSeasonal(long[] ids) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("seasonal", null, null);
            if (ids != null) {
                for (long id : ids) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("_id", id);
                    db.insert("seasonal", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        appContext.getContentResolver().notifyChange(TEMPLATE_URI, null);
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst here always lands on a row.
     */
    public boolean isFavorite(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from favorites where _id = " + id, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor querySeasonal() {
        return querySeasonalRandom(-1);
    }

    /**
     * A limit of zero or less means all rows in database order; a positive limit returns at most
     * that many, in random order. The inner join drops seasonal ids that have no templates row.
     */
    public Cursor querySeasonalRandom(final int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String projections = "templates." + TextUtils.join(",", PROJECTION);
        final String joinLimit = (limit > 0 ? (" order by RANDOM() LIMIT " + limit) : "");

        // fill the seasonal table from assets when it is empty
        Cursor cursor = db.rawQuery("select count(*) from seasonal", null);
        try {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            // An empty table is reloaded from the asset first, so an asset that yields no ids
            // causes a reload attempt on every call.
            if (count < 1) {
                refreshSeasonal();
            }
        } finally {
            cursor.close();
        }

        cursor = db.rawQuery("select " + projections + ",favorites._id is not null " + " from "
                + "seasonal join "
                + "templates on templates._id=seasonal._id left join favorites on templates._id=favorites._id" + joinLimit
                + ";", null);
        cursor.setNotificationUri(appContext.getContentResolver(), TEMPLATE_URI);
        return cursor;
    }

    /**
     * Ordered by _order. Unlike the template queries, this cursor gets no notification uri.
     */
    public Cursor queryGroups() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("groups", null, null, null, null, null, "_order");
    }

    /**
     * Ids below 1 are rejected up front. For an id with no row, moveToFirst leaves the cursor
     * before the first row and readTemplate throws, while the finally still closes the cursor.
     */
    public TemplateModel getTemplate(long templateId) {
        if (templateId < 1) {
            throw new IllegalArgumentException("template id:" + templateId);
        }
        Cursor c = null;
        try {
            String[] projections = {
                    "_id",
                    "title",
                    "face_detection",
                    "has_text",
                    "aspects",
                    "is_animated",
                    "max_photos",
            };
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = db.query("templates", projections, "_id=" + templateId, null, null, null, null);
            c.moveToFirst();
            return readTemplate(c);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Replaces the table with the asset's ids; a parse failure yields null, which empties it.
     */
    public void refreshSeasonal() {
        replaceSeasonal(loadSeasonalIds());
    }

    @Override
    public void close() {
        // no-op
    }
}
