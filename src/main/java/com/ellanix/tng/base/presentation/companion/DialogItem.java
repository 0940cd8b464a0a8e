/*
 * Holds the title, message and buttons of one dialog: a positive, a negative and a neutral button,
 * plus any number of extra buttons kept in insertion order. Setters return T, so a subclass
 * declared as Sub extends DialogItem<Sub> keeps its own type through a chain of setter calls.
 */
package com.ellanix.tng.base.presentation.companion;

import java.util.ArrayList;
import java.util.List;

public class DialogItem<T extends DialogItem<?>> {

    private String title;
    private String message;
    private DialogButtonItem positiveButtonItem;
    private DialogButtonItem negativeButtonItem;
    private DialogButtonItem neutralButtonItem;

    /**
     * getOtherButtonItems returns this same list, so a caller that adds to it changes this item.
     */
    private List<DialogButtonItem> otherButtonItems = new ArrayList<>();

    public DialogItem() {

    }

    /**
     * Leaves the neutral button null and the extra-button list empty.
     */
    public DialogItem(String title, String message, DialogButtonItem positiveButtonItem, DialogButtonItem negativeButtonItem) {
        this.title = title;
        this.message = message;
        this.positiveButtonItem = positiveButtonItem;
        this.negativeButtonItem = negativeButtonItem;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public DialogButtonItem getPositiveButtonItem() {
        return positiveButtonItem;
    }

    public DialogButtonItem getNegativeButtonItem() {
        return negativeButtonItem;
    }

    public DialogButtonItem getNeutralButtonItem() {
        return neutralButtonItem;
    }

    public List<DialogButtonItem> getOtherButtonItems() {
        return otherButtonItems;
    }

    public T addOtherDialogButtonItems(DialogButtonItem dialogButtonItem) {
        otherButtonItems.add(dialogButtonItem);
        // Unchecked cast that is only correct when T is the runtime class of this object or one of
        // its supertypes; otherwise the caller gets a ClassCastException where it uses the result
        // as T.
        return (T) this;
    }

    public T setTitle(String title) {
        this.title = title;
        return (T) this;
    }

    public T setMessage(String message) {
        this.message = message;
        return (T) this;
    }

    public T setPositiveButtonItem(DialogButtonItem positiveButtonItem) {
        this.positiveButtonItem = positiveButtonItem;
        return (T) this;
    }

    public T setNegativeButtonItem(DialogButtonItem negativeButtonItem) {
        this.negativeButtonItem = negativeButtonItem;
        return (T) this;
    }

    public T setNeutralButtonItem(DialogButtonItem neutralButtonItem) {
        this.neutralButtonItem = neutralButtonItem;
        return (T) this;
    }
}
