/*
 * Keeps shop rows in one local SQLite table and exposes them through the Android content provider
 * interface. Each query, insert, update and delete first turns the URI into a table name with
 * getTableName, which accepts only the shop table. It then passes the caller's selection,
 * arguments and values straight to SQLiteDatabase. The database is opened through the inner
 * helper, which is built in onCreate, so these operations depend on the provider having been
 * created first. A schema version change drops the table and creates it again.
 */
package com.prilaria.couponland.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DataProvider extends ContentProvider {

    /**
     * URI_M_SHOP appends the table name to this authority, so its last segment passes the check in
     * getTableName.
     */
    public static final String URI_CONTENT = "content://com.prilaria.couponland.ta00140.db.dataprovider";

    public static final Uri URI_M_SHOP = Uri.parse(URI_CONTENT + "/" + "t_shop");

    public static final String DB_NAME = "db_cpon";

    public static final String TABLE_M_SHOP = "t_shop";
    public static final String TABLE_COLUMN_M_SHOP_ID = "id";
    public static final String TABLE_COLUMN_M_SHOP_NAME = "name";
    public static final String TABLE_COLUMN_M_SHOP_DESCRIPTION = "description";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS1 = "address1";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS2 = "address2";
    public static final String TABLE_COLUMN_M_SHOP_LAT = "lat";
    public static final String TABLE_COLUMN_M_SHOP_LNG = "lng";
    public static final String TABLE_COLUMN_M_SHOP_APP_VERSION = "app_version";
    public static final String TABLE_COLUMN_M_SHOP_DOWNLOAD_URL = "download_url";
    public static final String TABLE_COLUMN_M_SHOP_RESERVE_URL = "reserve_url";
    public static final String TABLE_COLUMN_M_SHOP_TRACKING_ID = "tracking_id";

    /**
     * Raising this makes the helper run onUpgrade, which throws away every stored shop row.
     */
    private static final int DB_VERSION = 1;
    private DatabaseHelper dh = null;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file. SQLiteOpenHelper opens it, and runs the
        // helper's onCreate, on the first getReadableDatabase or getWritableDatabase call.
        dh = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private static String getTableName(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLE_M_SHOP.equals(table)) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
        SQLiteDatabase db = dh.getReadableDatabase();
        // Grouping and having are not supported, so both are passed as null.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        SQLiteDatabase db = dh.getWritableDatabase();
        // Returns the number of rows changed, which is 0 when the selection matches nothing.
        return db.update(table, contentValues, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        String table = getTableName(uri);
        SQLiteDatabase db = dh.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // on a duplicate primary key.
        long id = db.insert(table, null, contentValues);
        // The id is appended as it stands, so a failed insert yields a URI ending in "/-1".
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        SQLiteDatabase db = dh.getWritableDatabase();
        return db.delete(table, selection, selectionArgs);
    }

    /**
     * An inner, non-static class; it reads the outer class's constants and is created only by the
     * provider.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The file name is DB_NAME plus ".db".
            super(context, DB_NAME + ".db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is a TEXT primary key, so a second row with the same id is rejected. Coordinates
            // and every other column are stored as TEXT.
            String shopSql = "CREATE TABLE IF NOT EXISTS " + TABLE_M_SHOP + "(" +
                    TABLE_COLUMN_M_SHOP_ID + " TEXT PRIMARY KEY," +
                    TABLE_COLUMN_M_SHOP_NAME + " TEXT," +
                    TABLE_COLUMN_M_SHOP_DESCRIPTION + " TEXT," +
                    TABLE_COLUMN_M_SHOP_ADDRESS1 + " TEXT," +
                    TABLE_COLUMN_M_SHOP_ADDRESS2 + " TEXT," +
                    TABLE_COLUMN_M_SHOP_LAT + " TEXT," +
                    TABLE_COLUMN_M_SHOP_LNG + " TEXT," +
                    TABLE_COLUMN_M_SHOP_APP_VERSION + " TEXT," +
                    TABLE_COLUMN_M_SHOP_DOWNLOAD_URL + " TEXT," +
                    TABLE_COLUMN_M_SHOP_RESERVE_URL + " TEXT," +
                    TABLE_COLUMN_M_SHOP_TRACKING_ID + " TEXT" +
                    ");";
            db.execSQL(shopSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps no data: the table is dropped and rebuilt empty, whatever the old
            // and new versions are.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_M_SHOP);
            onCreate(db);
        }
    }

}
