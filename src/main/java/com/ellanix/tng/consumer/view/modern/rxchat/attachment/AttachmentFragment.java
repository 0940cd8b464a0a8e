/*
 * Shows a dialog anchored to the bottom of the screen that lists attachment choices in a vertical
 * list above a cancel button. Callers pass the items through setAttachmentItems and the cancel
 * label through setCancelButtonText before the dialog is built. onCreateDialog inflates the layout
 * and binds its views with ButterKnife. It then wraps each item's click listener so that a tap
 * first dismisses the dialog, and hands the items to an AttachmentRecyclerAdapter.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.attachment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ellanix.tng.consumer.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentFragment extends DialogFragment {
    @BindView(R.id.buttonCancel)
    Button mCancelButton;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    AttachmentRecyclerAdapter adapter;

    String buttonText;

    private List<AttachmentRecyclerAdapter.AttachmentItem> attachmentItems;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_attachment_recycler, null);

        // Fills mCancelButton and mRecyclerView and hooks the cancel click; both fields are null
        // until this runs.
        ButterKnife.bind(this, view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        builderSingle.setView(view);

        AlertDialog dialog = builderSingle.create();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard to stay shown while this window is visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams wlp = window.getAttributes();
        // Pins the dialog to the bottom edge with no horizontal or vertical margin.
        wlp.gravity = Gravity.BOTTOM;
        wlp.horizontalMargin = 0.0F;
        wlp.verticalMargin = 0.0F;
        window.setAttributes(wlp);

        // With no items supplied, an empty list keeps the wrapping loop and the adapter from
        // hitting null.
        if (attachmentItems == null) {
            attachmentItems = new ArrayList<>();
        }

        // Wraps the listeners in place on the shared item objects; the adapter reads them only
        // when rows bind.
        bindDismissDialogToAllattachmentItems(dialog);

        adapter = new AttachmentRecyclerAdapter(attachmentItems);

        mRecyclerView.setAdapter(adapter);

        mCancelButton.setText(buttonText);

        return dialog;
    }

    /**
     * Replaces each item's listener with one that dismisses the given dialog and then runs the
     * listener it had before. Calling this twice on the same items stacks two wrappers. An item
     * whose earlier listener was null throws NullPointerException on tap, right after the dismiss.
     */
    public void bindDismissDialogToAllattachmentItems(DialogInterface dialog) {
        for (AttachmentRecyclerAdapter.AttachmentItem item : attachmentItems) {
            View.OnClickListener originalListener = item.getOnClickListener();
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Dismisses before running the item's action, so the dialog is already closing
                    // when that action starts.
                    dialog.dismiss();
                    originalListener.onClick(view);
                }
            });
        }
    }

    /**
     * If the dialog already exists, the new list goes straight to the adapter, and its listeners
     * do not get the dismiss wrapper.
     */
    public void setAttachmentItems(List<AttachmentRecyclerAdapter.AttachmentItem> attachmentItems) {
        this.attachmentItems = attachmentItems;
        if (adapter != null) {
            adapter.setData(attachmentItems);
        }
    }

    public void setCancelButtonText(String text) {
        // Read only in onCreateDialog, so text set after the dialog is built does not appear.
        buttonText = text;
    }

    @OnClick(R.id.buttonCancel)
    public void onClickButtonCancel(View view) {
        dismiss();
    }
}
