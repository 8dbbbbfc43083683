/*
 * Stores photo records in one SQLite table and exposes them to other components through a content
 * provider that answers for a single table URI. Insert, update, delete and query each match the
 * URI against the photo table and get a writable database from a process-wide helper. Every method
 * except query then notifies observers of the change. Query sets its cursor's notification URI so
 * those notifications reach open cursors. The static getCount runs a count(*) projection through a
 * ContentResolver, and a static lock is handed to callers that need to coordinate database access
 * among themselves.
 */
package com.melviren.livewallpaper.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoProvider extends ContentProvider{
    private static final String TAG = PhotoProvider.class.getSimpleName();
    private static final String CONTENT_PROVIDER_NAME = "com.melviren.livewallpaper.photoprovider";
    public static final Uri CONTENT_DATABASE = Uri.parse("content://" + CONTENT_PROVIDER_NAME);

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "Photo.db";
    public static final String STR_TABLE_PHOTO = "photo";

    /**
     * _id is created as INTEGER PRIMARY KEY, so SQLite makes it an alias of the rowid and the id
     * returned by insert equals this column's value.
     */
    public static final String KEY_ID = "_id";

    public static final String KEY_ORDER = "_order";

    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_FILE_FOLDER = "file_folder";

    public static final String KEY_GPS_VALID = "gps_valid";
    public static final String KEY_GPS_ALTITUDE = "altitude";
    public static final String KEY_GPS_LONGITUDE = "longitude";
    public static final String KEY_GPS_ADDRESS = "address";

    public static final String KEY_DATE = "date";

    public static final String KEY_RESERVE1 = "reserve1";
    public static final String KEY_RESERVE2 = "reserve2";
    public static final String KEY_RESERVE3 = "reserve3";

    public static final String SORT_DESC = "DESC";
    public static final String SORT_ASC = "ASC";

    public static final Uri CONTENT_URI_PHOTO = Uri.parse(CONTENT_DATABASE.toString() + "/" + STR_TABLE_PHOTO);

    private static final int INT_TABLE_PHOTO = 1;

    /**
     * Maps only the bare table path to INT_TABLE_PHOTO; a URI with an appended row id, like the
     * one insert returns, does not match and falls to each method's default branch.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        mUriMatcher.addURI(CONTENT_PROVIDER_NAME, STR_TABLE_PHOTO, INT_TABLE_PHOTO);
    }

    private PhotoDBHelper mDatabaseHelper;

    /**
     * One static lock shared by every provider instance in the process; callers get it through
     * getDatabaseLock and do their own locking and unlocking.
     */
    private static final Lock mDbAccessLock = new ReentrantLock();

    public static Lock getDatabaseLock()
    {
        return mDbAccessLock;
    }

    /**
     * Returns null instead of throwing when the helper cannot open the database;
     * SQLiteDiskIOException is a subclass of SQLiteException, so it has to be caught first. Every
     * caller checks for null and falls back to an empty result.
     */
    private SQLiteDatabase getDB(){
        SQLiteDatabase db = null;
        try{
            db = mDatabaseHelper.getWritableDatabase();
        } catch (final SQLiteDiskIOException e){
            Log.e(TAG, "An Disk IO error occured while accessing the SQLite database file.");
            e.printStackTrace();
        } catch (SQLiteException e){
            Log.e(TAG, "An Disk IO error occured while accessing the SQLite database file.");
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Passing count(*) as the projection makes the provider return one row with one column, so
     * three matching photos give a row whose column 0 is 3. A null or empty cursor yields 0, and
     * the cursor is closed before each return that has one.
     */
    public static int getCount(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { "count(*)" }, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        SQLiteDatabase db = getDB();
        if (db == null){
            Log.e(TAG, "delete() fail because can't get db");
            return ret;
        }
        int match = mUriMatcher.match(uri);
        switch (match) {
            case INT_TABLE_PHOTO:
                ret = db.delete(STR_TABLE_PHOTO, selection, selectionArgs);
                break;
            default:
                break;
        }
        // Runs whether or not the URI matched, so observers are notified even when ret is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        int match = mUriMatcher.match(uri);
        switch (match) {
            case INT_TABLE_PHOTO:
                // Returns the table name as the type string; any other URI throws instead of
                // returning null.
                return STR_TABLE_PHOTO;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = getDB();
        if (db == null){
            Log.e(TAG, "insert() fail because can't get db");
            return null;
        }
        long rowID = 0;
        Uri reUri = null;
        int match = mUriMatcher.match(uri);

        switch (match) {
            case INT_TABLE_PHOTO:
                rowID = db.insert(STR_TABLE_PHOTO, null, initialValues);
                reUri = CONTENT_URI_PHOTO;
                break;
            default:
                break;
        }
        // SQLiteDatabase.insert returns -1 on failure, and an unmatched URI leaves rowID at 0, so
        // both cases return null without notifying. A new row 7 yields .../photo/7, and observers
        // are notified with that URI.
        if (rowID > 0) {
            reUri = ContentUris.withAppendedId(reUri, rowID);
            getContext().getContentResolver().notifyChange(reUri, null);
            return reUri;
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDB();
        if (db == null){
            Log.e(TAG, "bulkInsert() fail because can't get db");
            return 0;
        }
        int numInserted = 0;

        int match = mUriMatcher.match(uri);

        switch (match) {
            case INT_TABLE_PHOTO: {
                final int numValues = values.length;
                // Rows are inserted one at a time; an insert returning -1 is skipped without
                // stopping the loop, so the count can fall short of values.length, for example 5
                // values with one failure give 4.
                for (int i = 0; i < numValues; i++) {
                    long rowId = db.insert(STR_TABLE_PHOTO, null, values[i]);
                    if (rowId > 0) {
                        numInserted++;
                    }
                }
                break;
            }
            default:
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = PhotoDBHelper.getHelper(getContext());
        // getHelper never returns null, so this always reports success; the database file itself
        // is opened later, by getDB.
        return mDatabaseHelper != null ? true : false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The URI is matched before the database is opened, so an unknown URI returns null without
        // touching the database.
        int match = mUriMatcher.match(uri);

        switch (match) {
            case INT_TABLE_PHOTO:
                qb.setTables(STR_TABLE_PHOTO);
                break;
            default:
                Log.e(TAG, "query() Unknown URI " + uri);
                return cursor;
        }

        SQLiteDatabase db = getDB();
        if (db == null){
            Log.e(TAG, "query() fail because can't get db");
            return cursor;
        }
        cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI; cursor registrations cover descendant URIs, so
        // the per-row notifications sent by insert also reach cursors opened on the table URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;
        SQLiteDatabase db = getDB();
        if (db == null){
            Log.e(TAG, "update() fail because can't get db");
            return ret;
        }

        int match = mUriMatcher.match(uri);
        switch (match) {
            case INT_TABLE_PHOTO:
                ret = db.update(STR_TABLE_PHOTO, values, selection, selectionArgs);
                break;
            default:
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    public static class PhotoDBHelper extends SQLiteOpenHelper {
        private static final String TAG = "PhotoProvider$PhotoDBHelper";
        private final Context mContext;

        /**
         * Process-wide instance created by the first getHelper call with the context passed then;
         * contexts passed in later calls are ignored.
         */
        private static PhotoDBHelper mHelper;

        public PhotoDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        static PhotoDBHelper getHelper(Context context) {
            if(mHelper == null){
                mHelper = new PhotoDBHelper(context);
            }
            return mHelper;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            if (Constants.DEBUG) {
                Log.i(TAG, "DatabaseHelper start");
            }

            // IF NOT EXISTS lets this run against a file that already holds the table without
            // failing; _order, gps_valid and date are INTEGER, the two GPS numbers are DOUBLE, and
            // the remaining columns are TEXT.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + STR_TABLE_PHOTO + "("
                    + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_ORDER + " INTEGER,"

                    + KEY_FILE_NAME + " TEXT,"
                    + KEY_FILE_PATH + " TEXT,"
                    + KEY_FILE_FOLDER + " TEXT,"

                    + KEY_GPS_VALID + " INTEGER,"
                    + KEY_GPS_ALTITUDE + " DOUBLE,"
                    + KEY_GPS_LONGITUDE + " DOUBLE,"
                    + KEY_GPS_ADDRESS + " TEXT,"
                    + KEY_DATE + " INTEGER,"

                    + KEY_RESERVE1 + " TEXT,"
                    + KEY_RESERVE2 + " TEXT,"
                    + KEY_RESERVE3 + " TEXT" + ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            Log.w(TAG, "Database Downgrade from " + oldV + " to " + newV);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // No migration steps follow the version check: an upgrade only logs and leaves the
            // table as it was created.
            if (oldV >= newV) {
                Log.e(TAG, "onUpgrade(): Old version number " + oldV + " is not older than new version number" + newV);
                return;
            }
            if (Constants.DEBUG) {
                Log.i(TAG, "Database will be upgraded from version " + oldV + " to version " + newV);
            }
        }
    }
}
