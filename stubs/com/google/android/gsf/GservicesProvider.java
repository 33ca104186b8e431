/*
 * Stand-in for the Google services framework's "gservices" provider
 * (content://com.google.android.gsf.gservices), part of Google Play services and absent here.
 * It answers each key asked for with a (name, value) row; "android_id" is the device's
 * Settings.Secure.ANDROID_ID in decimal. The host (Robolectric) registers it under that authority.
 */
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import java.math.BigInteger;

public class GservicesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
        for (String key : selectionArgs == null ? new String[0] : selectionArgs) {
            if ("android_id".equals(key)) {
                String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                cursor.addRow(new Object[] {key, new BigInteger(id == null ? "0" : id, 16).longValue()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
