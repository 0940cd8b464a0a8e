/*
 * Chains an API call that returns JSON with a download-and-unzip use case, then records where the
 * content was extracted. The caller sets an argument object before subscribing.
 * createSourceObservable passes its task key and params to the API use case and reads the "link"
 * field of each JSON result. It then configures the download use case with that URL, the version
 * key and a folder named after the task key, and flat-maps into that use case's observable. Each
 * emitted result saves the extract path in the repository under the task key; input and output
 * conversion pass entities through unchanged.
 */
package com.domain.sinodynamic.tng.consumer.interactor.web;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadUnzipUpdateVersionUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.TNGAPICallUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.io.File;

import rx.Observable;
import rx.functions.Func1;

public class RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow extends UseCase
{
  private static final String logTag = "RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow";

  /**
   * Repository shared with both inner use cases and used at the end of the chain to store the
   * extract path.
   */
  BaseRepo                 repo;

  TNGAPICallUseCase        tngApiCallUseCase;
  
  DownloadUnzipUpdateVersionUseCase downloadUnzipUpdateVersionUseCase;
  
  @Override
  protected Object convertOutput(Object t)
  {
    // The cast throws ClassCastException for any value that is not an APIResultEntity.
    return identityEntity((APIResultEntity)t);
  }

  @Override
  protected Object processInput(Object t)
  {
    return identityResult((APIResultEntity)t);
  }

  /**
   * The API call posts its results on apiPostExecutionThread, while this flow and the download use
   * case both post on postExecutionThread.
   */
  public RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow(BaseRepo repository, ThreadExecutor threadExecutor, PostExecutionThread apiPostExecutionThread, PostExecutionThread postExecutionThread)
  {
    super(threadExecutor, postExecutionThread);
    repo = repository;
    // Both inner use cases share this flow's repository and thread executor, but the API call
    // delivers on its own post-execution thread.
    tngApiCallUseCase = new TNGAPICallUseCase(repository, threadExecutor, apiPostExecutionThread);
    downloadUnzipUpdateVersionUseCase = new DownloadUnzipUpdateVersionUseCase(repository, threadExecutor, postExecutionThread);
  }

  /**
   * Mutable argument holder whose setters return the same instance so calls chain; the constructor
   * leaves zipUrl null, and the flow derives the URL from the API response instead.
   */
  public static class RDUDZUUVFArgument {
    private String taskKey;
    private String[] params;
    private String zipUrl;
    
    private String versionKey;
    
    private String extractParentFolder;
    
    public String getTaskKey()
    {
      return taskKey;
    }

    public RDUDZUUVFArgument setTaskKey(String taskKey)
    {
      this.taskKey = taskKey;
      return this;
    }

    public String[] getParams()
    {
      return params;
    }

    public RDUDZUUVFArgument setParams(String[] params)
    {
      this.params = params;
      return this;
    }

    public String getZipUrl()
    {
      return zipUrl;
    }

    public RDUDZUUVFArgument setZipUrl(String zipUrl)
    {
      this.zipUrl = zipUrl;
      return this;
    }

    public String getVersionKey()
    {
      return versionKey;
    }

    public RDUDZUUVFArgument setVersionKey(String versionKey)
    {
      this.versionKey = versionKey;
      return this;
    }

    public String getExtractParentFolder()
    {
      return extractParentFolder;
    }

    public RDUDZUUVFArgument setExtractParentFolder(String extractParentFolder)
    {
      this.extractParentFolder = extractParentFolder;
      return this;
    }

    public RDUDZUUVFArgument(String taskKey, String[] params, String versionKey, String extractParentFolder)
    {
      super();
      this.taskKey = taskKey;
      this.params = params;
      this.versionKey = versionKey;
      this.extractParentFolder = extractParentFolder;
    }
  }

  /**
   * Must be set before createSourceObservable runs, because that method dereferences it
   * immediately.
   */
  private RDUDZUUVFArgument argument;

  public RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow setArgument(RDUDZUUVFArgument argument)
  {
    this.argument = argument;
    return this;
  }

  // Fetches the zip link, downloads and unzips it into <extractParentFolder>/<taskKey>,
  // then stores the extract path under the task key
  @Override
  protected Observable<? extends APIResultEntity> createSourceObservable()
  {
    // The API use case is reconfigured on every build, so it holds only the most recent task key
    // and params.
    tngApiCallUseCase.setArgument(new TNGAPICallUseCase.TNGAPIUseCaseArgument(argument.getTaskKey(), argument.getParams()));
    return tngApiCallUseCase.buildUseCaseObservable()
        .flatMap(new Func1<JsonResultEntity, Observable<APIResultEntity>>() {

          @Override
          public Observable<APIResultEntity> call(JsonResultEntity json)
          {
            JSONObject jsonObj = json.getJsonObject();
            // A missing or unreadable link becomes an error observable rather than a thrown
            // exception, so it reaches subscribers through onError.
            try
            {
              String zipUrl = jsonObj.getString("link");
              // Example: extract parent folder /data/app with task key LANDING gives the extract
              // path /data/app/LANDING, made absolute.
              downloadUnzipUpdateVersionUseCase.setDownloadUnzipUpdateVersionArgument(
                  new DownloadUnzipUpdateVersionUseCase.DownloadUnzipUpdateVersionArgument(zipUrl, argument.getVersionKey(), 
                      new File(argument.getExtractParentFolder(), argument.getTaskKey()).getAbsolutePath()));
              Log.d(logTag, String.format("zipUrl %s", zipUrl));
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              return Observable.error(e);
            }
            // Reached only when the link was read and the download argument was set just above.
            return downloadUnzipUpdateVersionUseCase.buildUseCaseObservable();
          }
        })
        .doOnNext(result -> {
          // The task key and extract path are read back from the inner use cases' current
          // arguments when each result is emitted, not captured when the chain was built.
          repo.saveFilePath(tngApiCallUseCase.getArgument().getTaskKey(), downloadUnzipUpdateVersionUseCase.getDownloadUnzipUpdateVersionArgument().getExtractPath());
        });
  }

  /**
   * Returns its argument unchanged; processInput and convertOutput both route through these two
   * methods.
   */
  protected APIResultEntity identityResult(APIResultEntity result)
  {
    return result;
  }

  protected APIResultEntity identityEntity(APIResultEntity entity)
  {
    return entity;
  }
}
