// Stand-in for the phone's WebView renderer where the app captures a page (WebView.capturePicture, for
// doShare's screenshot): Robolectric's WebView has no renderer and gives null. Here the capture is a
// blank picture of the view's size (no page is rendered under Robolectric). Everything else stays
// Robolectric's ShadowWebView. Registered in src/test/resources/robolectric.properties.
package com.ellanix.tng.stub.device;

import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowCapturableWebView extends ShadowWebView {

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(realView.getWidth(), realView.getHeight());
        picture.endRecording();
        return picture;
    }
}
