/*
 * Shows attachment choices as one-line rows, each an icon to the left of a label, using the
 * platform simple_list_item_1 layout. AttachmentItem holds the label, a drawable resource id and a
 * click listener. The adapter reads the listener at bind time and sets it on the whole row, so
 * whatever listener the item holds at that moment is the one that fires. setData swaps the backing
 * list and redraws every row.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.attachment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellanix.tng.consumer.R;

import java.util.List;

public class AttachmentRecyclerAdapter extends RecyclerView.Adapter<AttachmentRecyclerAdapter.AttachmentItemViewHolder> {


    /**
     * Holds the caller's list by reference; changes made to it show only after a refresh.
     */
    private List<AttachmentItem> items;

    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any onBindViewHolder uses
     * it for the text colour.
     */
    private Context context;

    public AttachmentRecyclerAdapter(List<AttachmentItem> attachmentItems) {
        items = attachmentItems;
    }

    public static final class AttachmentItem {
        private String displayName;
        /**
         * A drawable resource id; 0 shows no icon.
         */
        private int drawable;

        private View.OnClickListener onClickListener;

        public AttachmentItem(String displayName, int drawable, View.OnClickListener onClickListener) {
            this.displayName = displayName;
            this.drawable = drawable;
            this.onClickListener = onClickListener;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getDrawable() {
            return drawable;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        /**
         * Returns the item so that calls can be chained.
         */
        public AttachmentItem setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }
    }

    @Override
    public AttachmentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new AttachmentItemViewHolder(layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(AttachmentItemViewHolder holder, int position) {
        AttachmentItem item = items.get(position);

        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        holder.titleView.setText(item.displayName);
        // Puts the icon on the start side only; the zeros leave the other sides empty.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), 0, 0, 0);

        // A null listener clears any listener left over on a recycled row.
        holder.itemView.setOnClickListener(item.onClickListener);
    }

    @Override
    public int getItemCount() {
        // A list passed as null throws here on the first layout.
        return items.size();
    }

    public void setData(List<AttachmentItem> attachmentItems) {
        items = attachmentItems;
        notifyDataSetChanged();
    }

    public static final class AttachmentItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public AttachmentItemViewHolder(View itemView) {
            super(itemView);

            // text1 is the TextView inside simple_list_item_1.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
