/*
 * Runs a content-provider query described by a QueryArgs through the ContentResolver of the
 * application context held by RefSingleton. The URI is rebuilt from args.getUri().toString(), and
 * the result comes back as a CursorWrapperImpl, or as null when the resolver returns no cursor.
 */
package com.data.ellanix.tng.consumer.model.db.query;

import android.database.Cursor;
import android.net.Uri;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.model.db.query.CursorWrapper;
import com.domain.sinodynamic.tng.consumer.model.db.query.QueryArgs;
import com.domain.sinodynamic.tng.consumer.model.db.query.Queryable;

public class ContentResolverQueryable implements Queryable {
    public CursorWrapper query(QueryArgs args) {
        Cursor aCursor = RefSingleton.getInstance().getApplicationContext().getContentResolver()
            .query(Uri.parse(args.getUri().toString()),
                args.getProjectionsInStr(),
                args.getSelection(),
                args.getSelectionArgs(),
                args.getSortOrder());

        // The null check is required because CursorWrapperImpl rejects a null cursor; the caller
        // owns the returned wrapper and closes the cursor through it.
        return (aCursor != null) ?
            new CursorWrapperImpl(aCursor):
            null;
    }
}
