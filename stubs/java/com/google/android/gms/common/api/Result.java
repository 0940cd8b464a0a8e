// Stand-in for Google Play services' com.google.android.gms.common.api.Result: a call's answer
// with its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
