package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the chat's local images and videos, in the same order as AlbumPreviewActivity's pager,
 * so a tapped grid position is also the pager index. Taps go to the host activity, which must be
 * an AlbumMediaAdapter.OnMediaClickListener.
 */
public class MediaSelectionFragment extends Fragment {

    private static final String ARGS_TNG_NUMBER = "args_tng_number";
    private static final int SPAN_COUNT = 4;

    private AlbumMediaAdapter adapter;
    private AlbumMediaAdapter.OnMediaClickListener listener;

    public static MediaSelectionFragment newInstance(String tngNumber) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_TNG_NUMBER, tngNumber);
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (AlbumMediaAdapter.OnMediaClickListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setBackgroundColor(0xFF000000);
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), SPAN_COUNT));
        adapter = new AlbumMediaAdapter(inflater.getContext(), recyclerView);
        adapter.registerOnMediaClickListener(listener);
        recyclerView.setAdapter(adapter);
        adapter.addAll(queryLocalMedia(getArguments().getString(ARGS_TNG_NUMBER)));
        adapter.notifyDataSetChanged();
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (adapter != null) {
            adapter.unregisterOnMediaClickListener();
        }
        listener = null;
    }

    private List<IMMediaMessage> queryLocalMedia(String tngNumber) {
        VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        List<IMMediaMessage> media = new ArrayList<>();
        for (IMMessage item : messenger.queryAllMessages(tngNumber)) {
            if ((item.getContentType() == IMMessage.ContentType.Image
                    || item.getContentType() == IMMessage.ContentType.Video)
                    && messenger.localFileExist(item)) {
                media.add((IMMediaMessage) item);
            }
        }
        return media;
    }
}
