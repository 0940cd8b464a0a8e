/*
 * Fills a grid of media thumbnails from a list of media messages, with one MediaGrid view per
 * cell. On bind it gives the cell a target width and its view holder, then the message, and
 * registers itself as the cell's click listener. A thumbnail tap is forwarded to the registered
 * OnMediaClickListener with the holder's adapter position. The thumbnail width is computed once
 * from the screen width and the span count, then cached.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.ellanix.tng.consumer.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements
        MediaGrid.OnMediaGridClickListener {

    /**
     * Kept only to read its GridLayoutManager; any other layout manager fails the cast in
     * getImageResize.
     */
    private RecyclerView recyclerView;

    /**
     * A value of 0 means the width has not been computed yet.
     */
    private int columnWidth;

    private OnMediaClickListener listener;

    private ArrayList<IMMediaMessage> mediaList = new ArrayList<>();

    public AlbumMediaAdapter(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mediaItemView = inflater.inflate(R.layout.media_grid_item, parent, false);
        // The root of media_grid_item must be a MediaGrid, because MediaViewHolder casts itemView
        // to it.
        return new MediaViewHolder(mediaItemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
        IMMediaMessage item = mediaList.get(position);

        // preBindMedia must come first, because bindMedia loads the thumbnail using the width set
        // here.
        mediaViewHolder.mediaGrid.preBindMedia(
                new MediaGrid.PreBindInfo(getImageResize(mediaViewHolder.mediaGrid.getContext())
                        , holder));
        mediaViewHolder.mediaGrid.bindMedia(item);
        mediaViewHolder.mediaGrid.setOnMediaGridClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public void onThumbnailClicked(ImageView thumbnail, IMMediaMessage item, RecyclerView.ViewHolder holder) {
        if (listener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is removed
            // or layout is pending.
            listener.onMediaClick(item, holder.getAdapterPosition());
        }
    }

    /**
     * Appends without notifying the adapter; the caller must trigger a notify for the grid to
     * redraw.
     */
    public void addAll(List<IMMediaMessage> items) {
        mediaList.addAll(items);
    }

    public void registerOnMediaClickListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    public void unregisterOnMediaClickListener() {
        this.listener = null;
    }

    /**
     * Uses the full screen width, not the RecyclerView's width; for example, 1080 px across 3
     * spans gives 360 px. The value is cached, so later span-count or rotation changes are
     * ignored.
     */
    private int getImageResize(Context context) {
        if (columnWidth == 0) {
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = lm.getSpanCount();
            int availableWidth = context.getResources().getDisplayMetrics().widthPixels;
            columnWidth = availableWidth / spanCount;
        }
        return columnWidth;
    }

    public interface OnMediaClickListener {
        void onMediaClick(IMMediaMessage media, int adapterPosition);
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {

        private MediaGrid mediaGrid;

        MediaViewHolder(View itemView) {
            super(itemView);
            mediaGrid = (MediaGrid) itemView;
        }
    }
}
