// Stand-in for the phone's WebView renderer where the app captures a page (WebView.capturePicture, for
// doShare's screenshot): Robolectric's WebView has no renderer and gives null. Here the capture is a
// blank picture of the view's size (no page is rendered under Robolectric). Robolectric's WebView keeps
// no frame of its own (its provider swallows setFrame), so the view's size is the space its parent laid
// out for it, or the whole screen before anything is laid out. Everything else stays Robolectric's
// ShadowWebView. Registered in src/test/resources/robolectric.properties.
package com.ellanix.tng.stub.device;

import android.graphics.Picture;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowCapturableWebView extends ShadowWebView {

    @Implementation
    protected Picture capturePicture() {
        DisplayMetrics screen = realView.getResources().getDisplayMetrics();
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        if (realView.getWidth() > 0 && realView.getHeight() > 0) {
            width = realView.getWidth();
            height = realView.getHeight();
        } else if (realView.getParent() instanceof View && ((View) realView.getParent()).getWidth() > 0) {
            View parent = (View) realView.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        }
        Picture picture = new Picture();
        picture.beginRecording(width, height);
        picture.endRecording();
        return picture;
    }
}
