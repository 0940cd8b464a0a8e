/*
 * Contract for transforming a callback object before it is handed on.
 */
package com.ellanix.tng.base.view.jsbridge.callback.modifier;

public interface WVJBCallbackObjModifier {
    Object modify(Object obj);
}
