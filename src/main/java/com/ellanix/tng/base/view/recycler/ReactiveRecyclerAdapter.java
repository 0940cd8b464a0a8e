/*
 * Shows the latest List emitted by an Rx Observable in a RecyclerView, in reverse order. The
 * adapter subscribes on construction, when attached to a RecyclerView, and when that view is
 * attached to a window. It unsubscribes when the view is detached from the window or from the
 * adapter. Each non-null emission is delivered on the main thread, replaces the items reference
 * and redraws everything. View holders come from a caller-supplied factory. Binding and recycling
 * go through the holder's setCurrentItem and reset.
 */
package com.ellanix.tng.base.view.recycler;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * 一种基本的展示rx Observable传入List的recyclerView适配器
 */
public class ReactiveRecyclerAdapter<T> extends RecyclerView.Adapter<ReactiveRecyclerAdapter.ReactiveViewHolder<T>> {


    /**
     * Starts as an immutable empty list and is later replaced by whatever list the Observable
     * emits, not a copy.
     */
    protected List<T> items;
    private final Observable<List<T>> itemsObservable;
    private final ReactiveViewHolderFactory<T> viewHolderFactory;
    private Subscription itemsSubscription;
    /**
     * Lets the subscription follow window attach and detach, so no updates are processed while the
     * list is off screen.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            subscribeItems();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            unsubscribeItems();
        }
    };

    public ReactiveRecyclerAdapter(Observable<List<T>> itemsObservable, ReactiveViewHolderFactory<T> viewHolderFactory) {
        this.viewHolderFactory = viewHolderFactory;
        items = Collections.emptyList();
        this.itemsObservable = itemsObservable;
        subscribeItems();
    }

    private void subscribeItems() {
        // Skips if a live subscription exists, so repeated calls from the constructor and attach
        // callbacks do not subscribe twice.
        if (itemsSubscription != null && !itemsSubscription.isUnsubscribed()) {
            return;
        }
        itemsSubscription = this.itemsObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<T>>() {
            @Override
            public void call(List<T> items) {
                Timber.d("Observe update of IMMessage items: %s", items);
                // Null emissions are ignored and keep the previous list.
                if (items != null) {
                    ReactiveRecyclerAdapter.this.items = items;
                    notifyDataSetChanged();
                }
            }
        });
    }

    private void unsubscribeItems() {
        if (itemsSubscription != null) {
            itemsSubscription.unsubscribe();
            // Clearing the field lets a later subscribeItems create a fresh subscription.
            itemsSubscription = null;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(windowListener);
        subscribeItems();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        unsubscribeItems();
    }


    @Override
    public ReactiveViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ReactiveViewHolderFactory.ViewAndHolder<T> viewAndHolder = viewHolderFactory.createViewAndHolder(parent, viewType);
        // The factory's holder is declared as ReactiveViewHolder<? extends T> and is cast here.
        // The factory must return a holder for T.
        return (ReactiveViewHolder<T>) viewAndHolder.viewHolder;
    }

    @Override
    public void onBindViewHolder(ReactiveViewHolder<T> holder, int position) {
        holder.setCurrentItem(getItem(position));
    }

    @Override
    public void onViewRecycled(ReactiveViewHolder<T> holder) {
        // Clears the holder's state before it is reused for another position.
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reverses the order. For example, with 5 items, position 0 maps to index 4 and position 4
     * maps to index 0.
     */
    public int positionToRealPosition(int position) {
        return items.size() - 1 - position;
    }

    public T getItem(int position) {
        return items.get(positionToRealPosition(position));
    }

    public interface ReactiveViewHolderFactory<T> {
        ViewAndHolder<T> createViewAndHolder(@NonNull ViewGroup parent, int viewType);

        class ViewAndHolder<T> {
            public final View view;
            public final ReactiveViewHolder<? extends T> viewHolder;

            public ViewAndHolder(View view, ReactiveViewHolder<? extends T> viewHolder) {
                this.view = view;
                this.viewHolder = viewHolder;
            }
        }
    }

    public static abstract class ReactiveViewHolder<T> extends RecyclerView.ViewHolder {

        public ReactiveViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setCurrentItem(T item);

        public abstract T getCurrentItem();

        public abstract void reset();

        public View getRootView() {
            return itemView;
        }
    }

}
