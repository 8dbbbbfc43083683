/*
 * Exposes per-core SharedPreferences through a content provider whose URI ends in an integer core
 * id. A query names a value type and a key in selectionArgs, reads that preference, and returns it
 * in the extras of a PrefCursor, a Cursor with no rows that only carries one value. Insert writes
 * each supplied ContentValues entry into the same preferences as an int. Update and delete change
 * nothing and return 0, and getType returns null.
 */
package com.melviren.livewallpaper.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

import java.util.Set;

public class PreferenceProvider extends ContentProvider {
    private static final String TAG = "PreferenceProvider";

    private static final String CONTENT_PROVIDER_NAME = "com.melviren.livewallpaper.preferenceprovider";
    private static final Uri CONTENT_DATABASE = Uri.parse("content://" + CONTENT_PROVIDER_NAME);


    /**
     * Type tags passed as selectionArgs[0] to query; they choose which SharedPreferences getter
     * reads the key and which PrefCursor constructor wraps the result.
     */
    public static final String TYPE_INT = "type_int";
    public static final String TYPE_BOOL = "type_bool";
    public static final String TYPE_STRING = "type_string";
    public static final String TYPE_STRING_SET = "type_string_set";


    public static Uri appendWithCoreNumber(String coreId) {
        return Uri.parse(CONTENT_DATABASE.toString() + "/" + coreId);
    }

    // Carries a single preference value in its extras under KEY; has no rows or columns.
    public static class PrefCursor implements Cursor {
        /**
         * Extras key holding the single value; readers use the Bundle getter that matches the
         * query type: getInt, getString, getStringArray or getBoolean.
         */
        public static final String KEY = "key";
        private Bundle mBundle = new Bundle();

        PrefCursor(int result) {
            mBundle.putInt(KEY, result);
            if (Constants.DEBUG) {
                Log.d(TAG, "Create PrefCursor with Int " + result);
            }
        }

        PrefCursor(String result) {
            mBundle.putString(KEY, result);
            if (Constants.DEBUG) {
                Log.d(TAG, "Create PrefCursor with String " + result);
            }
        }

        PrefCursor(Set<String> result) {
            // The set is stored as a String[] in the set's iteration order, and a null set is
            // stored as a null array.
            mBundle.putStringArray(KEY, result == null ? null : result.toArray(new String[result.size()]));
            if (Constants.DEBUG) {
                Log.d(TAG, "Create PrefCursor with StringSet");
            }
        }

        PrefCursor(boolean result) {
            mBundle.putBoolean(KEY, result);
            if (Constants.DEBUG) {
                Log.d(TAG, "Create PrefCursor with BOOL " + result);
            }
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        /**
         * Nothing to release, because the only state is the in-memory bundle.
         */
        @Override
        public void close() {
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        }

        @Override
        public void deactivate() {
        }

        @Override
        public byte[] getBlob(int columnIndex) {

            return new byte[0];
        }

        @Override
        public int getColumnCount() {

            return 0;
        }

        @Override
        public int getColumnIndex(String columnName) {

            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName)
                throws IllegalArgumentException {

            return 0;
        }

        @Override
        public String getColumnName(int columnIndex) {

            return null;
        }

        @Override
        public String[] getColumnNames() {

            return new String[0];
        }

        /**
         * Reports zero rows, and every move method returns false, so code that walks rows sees an
         * empty result; the value can only be read through getExtras.
         */
        @Override
        public int getCount() {

            return 0;
        }

        @Override
        public double getDouble(int columnIndex) {

            return 0;
        }

        @Override
        public Bundle getExtras() {
            return mBundle;
        }

        @Override
        public float getFloat(int columnIndex) {

            return 0;
        }

        @Override
        public int getInt(int columnIndex) {

            return 0;
        }

        @Override
        public long getLong(int columnIndex) {

            return 0;
        }

        @Override
        public Uri getNotificationUri() {

            return null;
        }

        @Override
        public int getPosition() {

            return 0;
        }

        @Override
        public short getShort(int columnIndex) {

            return 0;
        }

        @Override
        public String getString(int columnIndex) {

            return null;
        }

        @Override
        public int getType(int columnIndex) {

            return 0;
        }

        @Override
        @Deprecated
        public boolean getWantsAllOnMoveCalls() {

            return false;
        }

        @Override
        public boolean isAfterLast() {

            return false;
        }

        @Override
        public boolean isBeforeFirst() {

            return false;
        }

        @Override
        public boolean isClosed() {

            return false;
        }

        @Override
        public boolean isFirst() {

            return false;
        }

        @Override
        public boolean isLast() {

            return false;
        }

        @Override
        public boolean isNull(int columnIndex) {

            return false;
        }

        @Override
        public boolean move(int offset) {

            return false;
        }

        @Override
        public boolean moveToFirst() {

            return false;
        }

        @Override
        public boolean moveToLast() {

            return false;
        }

        @Override
        public boolean moveToNext() {

            return false;
        }

        @Override
        public boolean moveToPosition(int position) {

            return false;
        }

        @Override
        public boolean moveToPrevious() {

            return false;
        }

        /**
         * Ignored, so the bundle filled by the constructor cannot be replaced.
         */
        @Override
        public void setExtras(Bundle extras) {
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean requery() {
            return false;
        }

        @Override
        public Bundle respond(Bundle extras) {
            return null;
        }

    }

    /**
     * Returns null for a null URI or for a last segment that is not an integer, such as .../abc;
     * otherwise the preferences come from Constants.getSharedPreferences for that core id.
     */
    private SharedPreferences getSPByUri(Uri uri) {
        SharedPreferences sp = null;
        if (uri != null) {
            int coreId = 0;
            try{
                coreId = Integer.valueOf(uri.getLastPathSegment());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            sp = Constants.getSharedPreferences(getContext(), coreId);
        }
        return sp;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        SharedPreferences sp = getSPByUri(uri);
        if (sp == null) {
            return null;
        }
        if (Constants.DEBUG) {
            Log.d(TAG, "query core=" + uri.getLastPathSegment() + ", type=" + selectionArgs[0] + ",key=" + selectionArgs[1]);
        }
        PrefCursor selectionCursor = null;
        // selectionArgs must hold the type at index 0 and the key at index 1. A missing key or a
        // type other than the four tags leaves the cursor null, the same result as a URI whose
        // core id fails to parse.
        if (sp.contains(selectionArgs[1])) {
            if (TYPE_BOOL.equals(selectionArgs[0])) {
                // The fallback defaults passed to the getters are not reached in practice, because
                // contains has already confirmed the key exists.
                selectionCursor = new PrefCursor(
                        sp.getBoolean(selectionArgs[1], false));
            } else if (TYPE_STRING.equals(selectionArgs[0])) {
                selectionCursor = new PrefCursor(
                        sp.getString(selectionArgs[1], null));
            } else if (TYPE_INT.equals(selectionArgs[0])) {
                selectionCursor = new PrefCursor(
                        sp.getInt(selectionArgs[1], 0));
            } else if (TYPE_STRING_SET.equals(selectionArgs[0])) {
                selectionCursor = new PrefCursor(
                        sp.getStringSet(selectionArgs[1], null));
            }
        }

        return selectionCursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values,
                      @Nullable String selection, @Nullable String[] selectionArgs) {
        // Writes go through insert only; update changes nothing and returns 0.
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // A null values returns null, while an empty one writes nothing and still returns the
        // request URI.
        if (values == null) {
            return null;
        }
        SharedPreferences sp = getSPByUri(uri);
        if (sp == null) {
            return null;
        }
        Set<String> keys = values.keySet();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                // Every value is written as an int through getAsInteger, so entries must convert
                // to Integer; each key gets its own edit, committed asynchronously by apply.
                sp.edit().putInt(key, values.getAsInteger(key)).apply();
                if (Constants.DEBUG) {
                    Log.i(TAG, "Put " + key + ":" + values.getAsInteger(key));
                }
            }
        }
        // Returns the request URI unchanged rather than a URI for each written key.
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // Preferences are never removed through this provider; delete returns 0.
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared up front; getSPByUri fetches the preferences from the context on
        // every call.
        return false;
    }
}
