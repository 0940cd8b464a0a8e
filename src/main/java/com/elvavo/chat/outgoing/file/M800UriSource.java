/*
 * Exposes a content Uri as an M800Source, resolving path, length and name lazily and caching each
 * value once it is found. Length and name come first from a content resolver query for size and
 * display name. They then fall back to the asset descriptor's length and the Uri's last path
 * segment. The path comes from ElvavoUriUtil or, failing that, from the Uri's own path.
 */
package com.elvavo.chat.outgoing.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.common.base.Preconditions;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.utils.ElvavoUriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class M800UriSource implements M800Source {

    private Uri uri;
    private Context context;

    private String path = null;
    /**
     * -1 marks an unknown length. It stays -1 when every lookup fails, so getLength retries on
     * each call.
     */
    private long length = -1;
    private String name = null;

    public M800UriSource(Context context, Uri uri) {
        Preconditions.checkNotNull(uri);
        Preconditions.checkNotNull(context);

        this.uri = uri;
        // Only the application context is kept.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getPath() {
        if (path == null) {
            path = ElvavoUriUtil.getPath(context, uri);

            if (path == null) {
                path = uri.getPath();
            }
        }

        return path;
    }

    @Override
    public long getLength() {
        if (length == -1) {
            // One query can also fill name, so a later getName call needs no query of its own.
            loadMetadata();

            if (length == -1) {
                ContentResolver contentResolver = context.getContentResolver();
                AssetFileDescriptor fileDescriptor;
                try {
                    // Errors opening or closing the descriptor are swallowed below, leaving length
                    // at -1.
                    fileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
                    length = fileDescriptor.getLength();
                    fileDescriptor.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        }

        return length;
    }

    @Override
    public String getName() {
        if (name == null) {
            loadMetadata();

            if (name == null) {
                // Falls back to the Uri's last path segment, which may itself be null.
                name = uri.getLastPathSegment();
            }
        }

        return name;
    }

    @Override
    public File getFile() {
        // Built from getPath(), so it names a real file only when that path does.
        return new File(getPath());
    }

    private void loadMetadata() {
        ContentResolver contentResolver = context.getContentResolver();
        // Only the size and display-name columns are requested; a column missing from the result
        // leaves its field unchanged.
        String[] projection = { OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME };

        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeColumnIndex != -1) {
                        length = cursor.getLong(sizeColumnIndex);
                    }
                    int nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameColumnIndex != -1) {
                        name = cursor.getString(nameColumnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
}
