// Stand-in for the device's media store (Android's MediaStore provider, authority "media"), which Robolectric lacks:
// the start command installs it so that a camera app can write the picture where the app asked (an item the app
// inserted) and a gallery can hand back a picked file as a content URI that the app reads its type and path from;
// an update changes an item's columns and a delete removes it, as on a phone (insertImage publishes with IS_PENDING=0).
// Rows live in memory; each item's bytes are a file in the app's cache folder "media".
package com.ellanix.tng.stub.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    private final Map<Long, ContentValues> items = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues item = values == null ? new ContentValues() : new ContentValues(values);
        String name = item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = "media_" + id;
            item.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        if (item.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null) {
            item.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        }
        File folder = new File(getContext().getCacheDir(), "media");
        folder.mkdirs();
        item.put(MediaStore.MediaColumns._ID, id);
        item.put(MediaStore.MediaColumns.DATA, new File(folder, id + "_" + name).getAbsolutePath());
        items.put(id, item);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (item != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.MediaColumns.SIZE.equals(columns[i])
                        ? new File(item.getAsString(MediaStore.MediaColumns.DATA)).length() : item.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(item.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // keeps what the app sets, e.g. IS_PENDING=0 when insertImage publishes the picture it wrote
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) {
            return 0;
        }
        item.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues item = items.remove(ContentUris.parseId(uri));
        if (item == null) {
            return 0;
        }
        new File(item.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }
}
