package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One PreviewItemFragment per media message, in list order.
 */
public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<IMMediaMessage> items = new ArrayList<>();
    private final OnPrimaryItemSetListener listener;

    public PreviewPagerAdapter(FragmentManager manager, OnPrimaryItemSetListener listener) {
        super(manager);
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return PreviewItemFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (listener != null) {
            listener.onPrimaryItemSet(position);
        }
    }

    /** The caller notifies the change. */
    public void addAll(List<IMMediaMessage> messages) {
        items.addAll(messages);
    }

    public interface OnPrimaryItemSetListener {
        void onPrimaryItemSet(int position);
    }
}
