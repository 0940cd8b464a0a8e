/*
 * Logs each subscriber callback under a fixed tag, at debug level or at error level for failures;
 * only onNext and onError first pass through the base class handling.
 */
package com.domain.sinodynamic.tng.consumer.interactor.subscriber;

import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.Log;

public class PrintSubscriber<T> extends DefaultSubscriber<T>
{
  private static final String TAG = "PrintSubscriber";

  @Override
  public void onStart(UIConfig uiConfig)
  {
    Log.d(TAG, String.format("onStart %s", uiConfig));
  }

  @Override
  public void onCompleted()
  {
    Log.d(TAG, "onCompleted");
  }

  @Override
  public void onError(Throwable e)
  {
    super.onError(e);
    // The stack trace goes to standard error in addition to the tagged error log line below.
    e.printStackTrace();
    Log.e(TAG, String.format("onError: %s", e));
  }

  @Override
  public void onNext(T value)
  {
    super.onNext(value);
    Log.d(TAG, String.format("onNext value: %s", value));
  }
}
