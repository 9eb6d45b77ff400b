package com.drasaria.chandra.nandini;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's media store when the app runs under Robolectric (which has none): it keeps the
 * rows registered with it and answers their MIME type, which RingtoneManager checks before it
 * takes a default sound. Install with Robolectric.setupContentProvider(MediaStoreHost.class,
 * MediaStore.AUTHORITY).
 */
public class MediaStoreHost extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
