/*
 * Callback that turns an incoming call's push data Bundle into string headers.
 */
package com.m800.sdk.call;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Map;

public interface M800IncomingCallCustomHeadersAdapter {

    Map<String,String> getCustomHeaders(@NonNull Bundle pushData);
}
