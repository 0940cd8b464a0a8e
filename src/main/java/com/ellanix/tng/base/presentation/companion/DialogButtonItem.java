/*
 * Describes one dialog button: its label text plus an Action00 run on click, adapted to an Android
 * DialogInterface.OnClickListener by generateOnClickListener.
 */
package com.ellanix.tng.base.presentation.companion;

import android.content.DialogInterface;

import com.domain.sinodynamic.tng.consumer.function.Action00;

public class DialogButtonItem {

    private String content;
    private Action00 action;
    private String tag;

    public DialogButtonItem(String content, Action00 action) {
        this.content = content;
        this.action = action;
    }

    /**
     * Supplies an action that does nothing, so a button created with only a label still has a
     * non-null action.
     */
    public DialogButtonItem(String content) {
        this(content, new Action00() {
            @Override
            public void call() {
            }
        });
    }

    public String getContent() {
        return content;
    }

    public Action00 getAction00() {
        return action;
    }

    public DialogButtonItem setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public DialogInterface.OnClickListener generateOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Needed because the two-argument constructor accepts a null action; with a null
                // action the click does nothing.
                if (action != null) {
                    action.call();
                }
            }
        };
    }

    @Override
    public String toString() {
        return "DialogButtonItem{" +
                "content='" + content + '\'' + // 显示在按钮上的文本
                '}';
    }
}
