package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.consumer.R;

import java.io.File;

/**
 * One page of the album: the image, or for a video its first frame with a play button that opens
 * the video in a player (video/mp4, as the chat bubble does).
 */
public class PreviewItemFragment extends Fragment {

    private static final String ARGS_ITEM = "args_item";

    private ImageView imageView;

    public static PreviewItemFragment newInstance(IMMediaMessage media) {
        VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        String uri = messenger.getConstantDownloadUri(media);
        String path = android.net.Uri.parse(uri).getPath();
        long size = path == null ? 0 : new File(path).length();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_ITEM, new Item(media.getContentType(), uri, size, media.getMediaFileDuration()));
        PreviewItemFragment fragment = new PreviewItemFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Item item = (Item) getArguments().getSerializable(ARGS_ITEM);
        FrameLayout root = new FrameLayout(inflater.getContext());
        imageView = new ImageView(inflater.getContext());
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        resetView();
        Glide.with(this).load(item.getContentUri()).asBitmap().placeholder(R.drawable.no_image).into(imageView);
        if (item.isVideo()) {
            ImageView play = new ImageView(inflater.getContext());
            play.setImageResource(R.drawable.buble_icon_play);
            root.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(item.getContentUri(), "video/mp4");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
        }
        return root;
    }

    /** Back to the whole picture fitted in the page, as when first shown. */
    public void resetView() {
        if (imageView != null) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageMatrix(null);
        }
    }
}
