/*
 * Routes each API result to an APIResultListener by outcome: connection errors first, then process
 * failures, and success otherwise. The listener comes from the abstract getAPIResultListener,
 * which the constructor calls once. Start, completion and errors are forwarded to that same
 * listener. APIResultHandleException is passed to the listener's typed overload.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIResultHandleException;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.Log;

public abstract class APISubscriber extends DefaultSubscriber<APIResultEntity> {

  private static final String logTag = "APISubscriber";

  protected APIResultListener listener;

  public APISubscriber() {
    // Runs inside the superclass constructor, before a subclass's field initialisers. An override
    // must not depend on its own instance fields.
    this.listener = getAPIResultListener();
  }

  @Override
  public void onCompleted() {
    listener.onCompleted();
  }

  @Override
  public void onError(Throwable e) {
    // The cast makes the compiler pick the listener's more specific overload, because Java
    // resolves overloads by static type.
    if (e instanceof APIResultHandleException) {
      listener.onException((APIResultHandleException) e);
    } else {
      listener.onException(e);
    }
  }

  public abstract APIResultListener getAPIResultListener();

  @Override
  public void onStart(UIConfig uiConfig) {
    listener.onAPIStart(uiConfig);
  }

  @Override
  public void onNext(APIResultEntity apiResultEntity) {
    Log.d(logTag, "onNext");
    // Order matters: a result with a connection error goes to handleConnectionFail even if its
    // process status also failed.
    if (isConnectionFailed(apiResultEntity)) {
      Log.d(logTag, "checIsConnectionFailed " + apiResultEntity.toString());
      Log.d(logTag, "isConnectionError: " + apiResultEntity.isConnectionError());
      handleConnectionFail(apiResultEntity);
    } else if (isProcessFailed(apiResultEntity)) {
      handleFail(apiResultEntity);
    } else {
      handleSuccess(apiResultEntity);
    }
  }

  protected void handleSuccess(APIResultEntity apiResultEntity) {
    listener.onAPIStatusSuccess(apiResultEntity);
  }

  protected void handleFail(APIResultEntity apiResultEntity) {
    listener.onAPIStatusFail(apiResultEntity);
  }

  protected void handleConnectionFail(APIResultEntity apiResultEntity) {
    listener.onConnectionFail(apiResultEntity);
  }

  /**
   * Overridable hooks that define which results count as connection or process failures.
   */
  protected boolean isConnectionFailed(APIResultEntity apiResultEntity) {
    return apiResultEntity.isConnectionError();
  }

  protected boolean isProcessFailed(APIResultEntity apiResultEntity) {
    return !apiResultEntity.isProcessSuccess();
  }

}
