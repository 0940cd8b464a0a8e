/*
 * Binds the chat screen's layout views into the fields of an RxChatFragment and routes clicks on
 * three of them to its handler methods. The constructor looks up each view by resource id and
 * assigns it to the fragment, then keeps the clickable views in this object's fields. unbind()
 * must be called exactly once, after which the fragment's view fields are null and the listeners
 * are removed. Call unbind() before the fragment drops its view hierarchy so these views are no
 * longer reachable from it.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class RxChatFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind(); unbind() uses a null value here to detect a
     * second call.
     */
    private RxChatFragment target;

    /**
     * The three clickable views are kept here only so that unbind() can remove their listeners.
     */
    private View viewSend;
    private View viewClip;
    private View viewPhoneCall;

    @UiThread
    public RxChatFragment_ViewBinding(final RxChatFragment target, View source) {
        this.target = target;

        View view;
        // Each description string is used in the exception message if a required id is missing
        // from the layout or the view has a different type. Every listed view must therefore exist
        // in the inflated layout.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerViewMain, "field 'mRecyclerView'", RecyclerView.class);
        target.mToolbarTitleTextView = Utils.findRequiredViewAsType(source, R.id.toolbarTextViewTitle, "field 'mToolbarTitleTextView'", TextView.class);
        target.mToolbarDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.toolbarTextViewDescription, "field 'mToolbarDescriptionTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.buttonSend, "field 'mSend' and method 'onClickViewSend'");
        target.mSend = Utils.castView(view, R.id.buttonSend, "field 'mSend'", Button.class);
        viewSend = view;
        // The debounced listener drops a second click that arrives while an earlier click is still
        // being handled, so a double tap on send calls onClickViewSend once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickViewSend(p0);
            }
        });

        target.mEditTextInput = Utils.findRequiredViewAsType(source, R.id.editTextInput, "field 'mEditTextInput'", EditText.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mToolbarBackButton = Utils.findRequiredViewAsType(source, R.id.toolbarBackButton, "field 'mToolbarBackButton'", ImageButton.class);
        target.mToolbarProfileImage = Utils.findRequiredViewAsType(source, R.id.toolbarProfileImage, "field 'mToolbarProfileImage'", ImageButton.class);
        view = Utils.findRequiredView(source, R.id.toolbarPhoneCall, "field 'mToolbarPhoneCall' and method 'onClickPhoneCallButton'");
        target.mToolbarPhoneCall = Utils.castView(view, R.id.toolbarPhoneCall, "field 'mToolbarPhoneCall'", ImageButton.class);
        viewPhoneCall = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPhoneCallButton(p0);
            }
        });

        target.mToolbarContainerInformation = Utils.findRequiredView(source, R.id.toolbarContainerInformation, "field 'mToolbarContainerInformation'");
        target.mToolbarMembershipTextView = Utils.findRequiredViewAsType(source, R.id.toolbarTextViewMembership, "field 'mToolbarMembershipTextView'", TextView.class);
        // The clip button gets a click handler only. No fragment field receives it, so it is
        // reachable from here only through viewClip.
        view = Utils.findRequiredView(source, R.id.imageButtonClip, "method 'onClickClipButton'");
        viewClip = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClipButton(p0);
            }
        });

    }

    @Override
    @CallSuper
    public void unbind() {
        RxChatFragment target = this.target;
        // A second unbind() fails fast here instead of hitting the click views, which have already
        // been set to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mToolbarTitleTextView = null;
        target.mToolbarDescriptionTextView = null;
        target.mSend = null;
        target.mEditTextInput = null;
        target.mToolbar = null;
        target.mToolbarBackButton = null;
        target.mToolbarProfileImage = null;
        target.mToolbarPhoneCall = null;
        target.mToolbarContainerInformation = null;
        target.mToolbarMembershipTextView = null;

        // Listeners are cleared as well as the references, because each one holds the fragment
        // through the captured target.
        viewSend.setOnClickListener(null);
        viewSend = null;
        viewPhoneCall.setOnClickListener(null);
        viewPhoneCall = null;
        viewClip.setOnClickListener(null);
        viewClip = null;
    }
}
