/*
 * Adapts a database Cursor to a RecyclerView. Each adapter position maps to a cursor row, and
 * subclasses bind views from the row the cursor is moved to. Observers registered on the cursor
 * keep dataValid current and trigger notifyDataSetChanged. A content change requeries the cursor,
 * and that requery then reaches the data set observer. swapCursor moves both observers from the
 * old cursor to the new one. changeCursor does the same and also closes the old cursor.
 */
package com.ellanix.tng.base.view.recycler;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import timber.log.Timber;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Nothing in this class sets this to false, so content changes always requery.
     */
    private boolean autoRequery = true;
    private Context context;
    private Cursor cursor;//原始数据
    private CursorRecyclerViewAdapter.ChangeObserver contentObserver;
    private boolean dataValid;
    private DataSetObserver dataSetObserver;
    /**
     * Holds -1 when there is no cursor.
     */
    private int rowIdColumn;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = cursor != null;
        // The constructor uses getColumnIndex, which gives -1 for a missing "_id". swapCursor uses
        // getColumnIndexOrThrow, which throws instead.
        this.rowIdColumn = this.dataValid ? this.cursor.getColumnIndex("_id") : -1;
        this.dataSetObserver = new NotifyingDataSetObserver();
        this.contentObserver = new CursorRecyclerViewAdapter.ChangeObserver();
        if (this.cursor != null) {
            Timber.d("mCursor.registerDataSetObserver(mDataSetObserver)");
            this.cursor.registerDataSetObserver(this.dataSetObserver);
            this.cursor.registerContentObserver(this.contentObserver);
        }
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public int getItemCount() {
        return this.dataValid && this.cursor != null ? this.cursor.getCount() : 0;
    }

    public long getItemId(int position) {
        // Returns 0 when the data is invalid or the position cannot be reached.
        return this.dataValid && this.cursor != null && this.cursor.moveToPosition(position) ? this.cursor.getLong(this.rowIdColumn) : 0L;
    }

    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored, so stable IDs are always requested.
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Moves the shared cursor to the row for position, then delegates. The subclass must read the
     * current row and must not move the cursor.
     */
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn\'t move cursor to position " + position);
        } else {
            this.onBindViewHolder(viewHolder, this.cursor);
        }
    }

    public void changeCursor(Cursor cursor) {
        // swapCursor returns null for the same cursor, so the active cursor is never closed here.
        Cursor old = this.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again is a no-op with no notification.
        if (newCursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            if (oldCursor != null && this.dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(this.dataSetObserver);
                oldCursor.unregisterContentObserver(this.contentObserver);
            }

            this.cursor = newCursor;
            if (this.cursor != null) {
                if (this.dataSetObserver != null) {
                    this.cursor.registerDataSetObserver(this.dataSetObserver);
                    this.cursor.registerContentObserver(this.contentObserver);
                }

                this.rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                this.notifyDataSetChanged();
            } else {
                this.rowIdColumn = -1;
                this.dataValid = false;
                this.notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    /**
     * Only dataValid is updated here. The RecyclerView is refreshed by the data set observer's
     * callbacks.
     */
    protected void requeryCursor() {
        if (this.autoRequery && this.cursor != null && !this.cursor.isClosed()) {
            boolean result = this.cursor.requery();
            this.dataValid = result;
        }
    }

    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the constructing thread's Looper. The adapter must therefore
            // be built on a thread that has one, such as the main thread.
            super(new Handler());
        }

        /**
         * Changes this app makes itself also trigger a requery.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            requeryCursor();
            Timber.d("onChange selfChange: %s", new Object[]{Boolean.valueOf(selfChange)});
        }
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        private NotifyingDataSetObserver() {
        }

        public void onChanged() {
            super.onChanged();
            Timber.d("onChanged");
            CursorRecyclerViewAdapter.this.dataValid = true;
            CursorRecyclerViewAdapter.this.notifyDataSetChanged();
        }

        public void onInvalidated() {
            super.onInvalidated();
            Timber.d("onInvalidated");
            CursorRecyclerViewAdapter.this.dataValid = false;
            CursorRecyclerViewAdapter.this.notifyDataSetChanged();
        }
    }
}
