package com.domain.sinodynamic.tng.consumer.model.db.query;

import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;

/**
 * What to query: where (uri), which columns, which rows (selection with ? arguments) and order.
 */
public class QueryArgs {
    private Uri uri;
    private BaseProjection[] projections = new BaseProjection[0];
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    public Uri getUri() {
        return uri;
    }

    public QueryArgs setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public BaseProjection[] getProjections() {
        return projections;
    }

    public QueryArgs setProjections(BaseProjection[] projections) {
        this.projections = projections;
        return this;
    }

    /** The column names of the projections, in order. */
    public String[] getProjectionsInStr() {
        String[] names = new String[projections.length];
        for (int i = 0; i < projections.length; i++) {
            names[i] = projections[i].getValue();
        }
        return names;
    }

    public String getSelection() {
        return selection;
    }

    public QueryArgs setSelection(String selection) {
        this.selection = selection;
        return this;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public QueryArgs setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
        return this;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public QueryArgs setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }
}
