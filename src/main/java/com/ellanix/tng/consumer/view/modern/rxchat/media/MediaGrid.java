/*
 * One cell of the media grid: a thumbnail with a duration label shown only for videos. The owner
 * must call preBindMedia with a width and view holder, then bindMedia with the message. bindMedia
 * loads the thumbnail at that width from the message's download URI through GlideEngine, with a
 * placeholder, and sets the label. A thumbnail tap goes to one OnMediaGridClickListener with the
 * bound message and holder.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.rxchat.media.impl.GlideEngine;

public class MediaGrid extends FrameLayout implements View.OnClickListener {

    private ImageView thumbnailView;

    private TextView durationView;

    private OnMediaGridClickListener clickListener;

    private IMMediaMessage media;

    private PreBindInfo preBindInfo;

    private Context context;

    private VerySimpleMessenger messenger;

    public MediaGrid(Context context) {
        super(context);
        initView(context);
    }

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this; it inflates the content into this view with attach set to true,
     * so findViewById finds the children directly.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.media_grid_content, this, true);
        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        thumbnailView = (ImageView) findViewById(R.id.media_thumbnail);
        durationView = (TextView) findViewById(R.id.video_duration);
        thumbnailView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // preBindMedia must have run before a tap, or reading preBindInfo throws
        // NullPointerException.
        if (clickListener != null && v == thumbnailView) {
            clickListener.onThumbnailClicked(thumbnailView, media, preBindInfo.viewHolder);
        }
    }

    public void preBindMedia(PreBindInfo info) {
        this.preBindInfo = info;
    }

    public void bindMedia(IMMediaMessage item) {
        media = item;
        loadThumbnailImage();
        updateDurationLabel();
    }

    public IMMediaMessage getMedia() {
        return media;
    }

    private void loadThumbnailImage() {
        // Shows no_image as the placeholder; preBindInfo must already be set, which is why
        // preBindMedia comes before bindMedia.
        GlideEngine.getInstance().loadThumbnail(getContext(), preBindInfo.resizeWidth,
                ContextCompat.getDrawable(context, R.drawable.no_image), thumbnailView,
                Uri.parse(messenger.getConstantDownloadUri(media)));
    }

    private void updateDurationLabel() {
        if (media.getContentType() == IMMessage.ContentType.Video) {
            durationView.setVisibility(View.VISIBLE);
            // Prints the raw number with two decimals, for example 12.5 becomes "12.50". It uses
            // the default locale, so the separator may be a comma.
            durationView.setText(String.format("%.2f", media.getMediaFileDuration()));
        } else {
            // Hiding the label keeps a recycled cell from showing a previous video's duration on
            // an image.
            durationView.setVisibility(View.GONE);
        }
    }

    public void setOnMediaGridClickListener(OnMediaGridClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void removeOnMediaGridClickListener() {
        this.clickListener = null;
    }

    /**
     * Holds the thumbnail width in pixels and the view holder that is passed back on a tap.
     */
    public static class PreBindInfo {
        int resizeWidth;
        RecyclerView.ViewHolder viewHolder;

        public PreBindInfo(int resizeWidth, RecyclerView.ViewHolder viewHolder) {
            this.resizeWidth = resizeWidth;
            this.viewHolder = viewHolder;
        }
    }

    public interface OnMediaGridClickListener {
        void onThumbnailClicked(ImageView thumbnail, IMMediaMessage media, RecyclerView.ViewHolder holder);
    }
}
