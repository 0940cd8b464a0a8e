/*
 * Wraps a bridge response callback and passes each reply through an ordered list of modifiers
 * before forwarding it to the wrapped callback.
 */
package com.ellanix.tng.base.view.jsbridge;

import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.view.jsbridge.callback.modifier.WVJBCallbackObjModifier;
import com.ellanix.tng.base.view.jsbridge.callback.modifier.WithStatusModifier;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CheckedWVJBResponseCallback implements WVJBWebView.WVJBResponseCallback {

    private WVJBWebView.WVJBResponseCallback realCallback;
    private List<WVJBCallbackObjModifier> modifiers;

    public CheckedWVJBResponseCallback(WVJBWebView.WVJBResponseCallback realCallback) {
        this.realCallback = realCallback;
    }

    /**
     * Builds a wrapper whose single modifier is the shared WithStatusModifier instance.
     */
    public static CheckedWVJBResponseCallback getWithStatusCallback(WVJBWebView.WVJBResponseCallback realCallback) {
        return new CheckedWVJBResponseCallback(realCallback).addModifier(WithStatusModifier.getInstance());
    }

    public CheckedWVJBResponseCallback addModifier(WVJBCallbackObjModifier modifier) {
        // The list is created on the first call, even when the modifier is null; null modifiers
        // are skipped, and this is returned for chaining.
        if (modifiers == null) {
            modifiers = new ArrayList<>();
        }
        if (modifier != null) {
            modifiers.add(modifier);
        }
        return this;
    }

    private Object applyModifiers(Object o) {
        Object r = o;

        if (modifiers == null) {
            return r;
        }

        int size = modifiers.size();

        // Each modifier receives the output of the one before it; a modifier that throws is logged
        // and skipped, so the value it was given carries on.
        for (int i = 0; i < size; i++) {
            WVJBCallbackObjModifier m = modifiers.get(i);
            try {
                r = m.modify(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return r;
    }

    @Override
    public void callback(Object data) {
        // With no wrapped callback the modifiers never run and the reply is dropped.
        if (realCallback != null) {
            Object modifiedData = applyModifiers(data);
            Timber.d("JScallback: %s",modifiedData);
            realCallback.callback(modifiedData);
        }
    }
}
