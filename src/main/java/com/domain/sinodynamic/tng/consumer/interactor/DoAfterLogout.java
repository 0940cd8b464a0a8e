/*
 * Emits one DO_AFTER_LOGOUT result per subscription from a callable. The result starts as the
 * no-need-to-handle placeholder. Its status becomes SUCCESS when the repo's
 * clearAfterLogoutAPICall returns true and FAIL otherwise. Because fromCallable defers, the
 * clearing runs only when a subscriber arrives, and again for each new subscription.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.concurrent.Callable;

import rx.Observable;

public class DoAfterLogout extends APIUseCase {
  private static final String logTag = "DoAfterLogout";

  public DoAfterLogout(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    super(repo, "DO_AFTER_LOGOUT", threadExecutor, postExecutionThread);
  }

  @Override
  protected Observable<? extends APIResultEntity> createSourceObservable() {
    return Observable.fromCallable(new Callable<APIResultEntity>() {
      @Override
      public APIResultEntity call() throws Exception {
        Log.d(logTag, "do logout after logout");
        APIResultEntity apiResultEntity = generateNoNeedToHandleAPIResult();
        // Overwrites the placeholder's SUCCESS status, so a false return from the repo yields
        // FAIL.
        apiResultEntity.setProcessStatus(repo.clearAfterLogoutAPICall(null)
          ? APIResultEntity.ProcessStatus.SUCCESS
          : APIResultEntity.ProcessStatus.FAIL
        );
        return apiResultEntity;
      }
    });
  }

}
