/*
 * Keeps an Android Context given at construction and does nothing else.
 */
package com.data.ellanix.tng.consumer.net.api;

import android.content.Context;

public class APITasks {

  Context context;

  public APITasks(Context context) {
    this.context = context;
  }
}
