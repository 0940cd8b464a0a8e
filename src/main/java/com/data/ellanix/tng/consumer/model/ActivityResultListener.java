/*
 * Callback contract for activity results; AndroidResultListenerImpl adapts it to
 * AndroidResultListener.
 */
package com.data.ellanix.tng.consumer.model;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode,int resultCode,Intent data);
    boolean removeOnDoneSomething();
}
