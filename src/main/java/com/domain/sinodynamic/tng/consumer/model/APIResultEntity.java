/*
 * Collects the outcome of one API task: the response text wrapped in Data, parsed or extra
 * objects, free-form tags, a task status, a process status, error details and any exceptions
 * raised while handling. Most setters return this so calls can be chained. processStatus starts
 * UNDETERMINED and taskStatus starts PENDING. Recording a fatal exception through
 * addFatalAPIException, addAPIHandleException or setFatalExceptionOccurred also sets processStatus
 * to FAIL. setAPIRequestEntity copies the request's task key into this result.
 */
package com.domain.sinodynamic.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.exception.ErrorBundle;
import com.domain.sinodynamic.tng.consumer.interfacee.HandleableItem;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIResultEntity implements HandleableItem {
    private String mTaskKey;
    private String mTag;
    private String mTag2;
    /**
     * Keyed tags, created by the first keyed setTag call, so it stays null until then and each
     * reader checks for that.
     */
    private Map<String, String> mTagMap;
    
    
    
    
    
    /**
     * Compares with "true" ignoring case, so "TRUE" or "True" give true, while a missing key, a
     * null value or any other text gives false.
     */
    public boolean tagValueIsTrue(String key) {
        return Boolean.TRUE.toString().equalsIgnoreCase(getTagByKey(key));
    }
    
    public String getTagByKey(String key) {
        return mTagMap == null ? null : mTagMap.get(key);
    }
    
    /**
     * A null key is rejected; a null value is stored as is, and a repeated key overwrites the
     * earlier value.
     */
    public APIResultEntity setTag(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key should not be null for addTag");
        }
        if (mTagMap == null) {
            mTagMap = new HashMap<String, String>();
        }
        mTagMap.put(key, value);
        return this;
    }
    
    /**
     * A null pair is a no-op, while a pair with a null first element is rejected just like a null
     * key.
     */
    public APIResultEntity setTag(Pair<String, String> pair) {
        if (pair == null) {
            return this;
        }
        if (pair.first == null) {
            throw new IllegalArgumentException("Damn");
        }
        
        if (mTagMap == null) {
            mTagMap = new HashMap<String, String>();
        }
        mTagMap.put(pair.first, pair.second);
        return this;
    }
    
    /**
     * Sets the single unkeyed tag, which is kept apart from the keyed tag map.
     */
    public APIResultEntity setTag(String tag) {
        this.mTag = tag;
        return this;
    }
    
    public String getTag() {
        return mTag;
    }
    
    
    /**
     * Same lookup as getTagByKey; returns null when no keyed tag has ever been set.
     */
    public String getTag(String key) {
        return mTagMap == null ? null : mTagMap.get(key);
    }
    
    
    
    public APIResultEntity setTag2(String tag2) {
        this.mTag2 = tag2;
        return this;
    }
    
    public String getTag2() {
        return mTag2;
    }
    
    
    public String getTaskKey() {
        return mTaskKey;
    }

    
    
    
    /**
     * Created in the constructor, so it is not null here; getAPIHandleExceptions returns this same
     * list, not a copy.
     */
    private List<Exception> APIHandleExceptions;

    
    
    /**
     * Logs the task key once, then prints each recorded exception's stack trace; nothing is
     * printed when no exception was recorded.
     */
    public void printAllException() {
        if (APIHandleExceptions.size() > 0) {
            Log.d("APIResultEntity","printAllException Task: " + getTaskKey());
            for (Exception e : APIHandleExceptions) {
                e.printStackTrace();
            }
        }
    }
    

    
    public static enum Status {
        PENDING,
        STARTED,
        FATAL_ERROR,
        RECOVERING,
        FINISHED;
        private Status() {
            
        }
    }
    
    /**
     * Reported through isNoNeedToHandle; JsonResultEntity skips JSON parsing when it is true.
     */
    private boolean isNoNeedToHandle;
   
    private Data<String> data;
    
    private Object dataObj;

    private Object arbitraryObj;
    
    public APIResultEntity setNoNeedToHandle(boolean isNoNeedToHandle) {
        this.isNoNeedToHandle = isNoNeedToHandle;
        return this;
    }

    public Object getArbitraryObj() {
        return arbitraryObj;
    }

    public APIResultEntity setArbitraryObj(Object arbitraryObj) {
        this.arbitraryObj = arbitraryObj;
        return this;
    }

    public boolean isProcessSuccess() {
        return ProcessStatus.SUCCESS.equals(processStatus);
    }
    
    /**
     * True for FAIL and also for UNDETERMINED, so it is not simply a check for failure.
     */
    public boolean isProcessNotSuccess() {
        return ! ProcessStatus.SUCCESS.equals(processStatus);
    }
    
    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public static enum ProcessStatus {
        SUCCESS,
        FAIL,
        UNDETERMINED;

        private ProcessStatus() {

        }
    }

    public APIResultEntity setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
        return this;
    }
    
    /**
     * Only chooses between SUCCESS and FAIL; the enum overload is the way back to UNDETERMINED.
     */
    public APIResultEntity setProcessStatus(boolean isSuccess) {
        this.processStatus = isSuccess ? ProcessStatus.SUCCESS : ProcessStatus.FAIL;
        return this;
    }
    
    public APIResultEntity() {
        this.APIHandleExceptions = new ArrayList<Exception>();
    }
    
    
    public Object getDataObj() {
        return dataObj;
    }

    public APIResultEntity setDataObj(Object dataObj) {
        this.dataObj = dataObj;
        return this;
    }
    
    /**
     * The {@link ProcessStatus} to indicate what happened finally
     */
    private ProcessStatus processStatus = ProcessStatus.UNDETERMINED;


    private boolean connectionError = false;
    

    private ErrorBundle errorBundle;
    
    private Status taskStatus = Status.PENDING;
    
    /**
     * The request this result answers; setting a non-null one also overwrites the task key.
     */
    private APIRequestEntity mAPIRequestEntity;
    
    public APIResultEntity setTaskKey(String taskKey) {
        this.mTaskKey = taskKey;
        return this;
    }

    public List<Exception> getAPIHandleExceptions() {
        return APIHandleExceptions;
    }
    
    /**
     * Marks the result as fatally failed and records the exception.
     */
    public APIResultEntity addFatalAPIException(Exception exception) {
    	mFatalExceptionOccurred = true;
        setProcessStatus(ProcessStatus.FAIL);
        this.APIHandleExceptions.add(exception);
        return this;
    }
    
    /**
     * Records the exception; the result fails once any fatal exception has been recorded.
     */
    public APIResultEntity addAPIHandleException(Exception e, boolean isCandidateForFatalException) {
    	// The flag is sticky: once any call passes true, later calls passing false still find it
    	// set. Example: add(e1, true) sets FAIL; add(e2, false) keeps the flag true and sets FAIL
    	// again.
    	mFatalExceptionOccurred |= isCandidateForFatalException;
    	if (mFatalExceptionOccurred) {
    		setProcessStatus(ProcessStatus.FAIL);
    	}
        this.APIHandleExceptions.add(e);
        return this;
    }
    
    public APIRequestEntity getAPIRequestEntity() {
        return mAPIRequestEntity;
    }

    public APIResultEntity setAPIRequestEntity(APIRequestEntity APIRequestEntity) {
        this.mAPIRequestEntity = APIRequestEntity;
        // A null request is stored but leaves the current task key in place.
        if (APIRequestEntity != null) {
            mTaskKey = APIRequestEntity.getTaskKey();
        }
        return this;
    }

    /**
     * Returns the same field as getTaskKey.
     */
    public String getAPITaskName() {
        return mTaskKey;
    }
    
    public String getData() {
        // Returns null when no Data has been set, as well as when the wrapped value is null.
        return data != null ? data.getValue() : null;
    }
    
    public Data<String> getStrData() {
        return this.data;
    }
    
    
    /**
     * Wraps the text in a new Data whose cache flag is false; setStrData keeps a flag that was
     * already set.
     */
    public APIResultEntity setData(String data) {
        this.data = new Data<String>(data);
        return this;
    }
    
    public APIResultEntity setStrData(Data<String> data) {
        this.data = data;
        return this;
    }
    
    public boolean isConnectionError() {
        return connectionError;
    }

    
    
    public APIResultEntity setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
        return this;
    }

    public ErrorBundle getErrorBundle() {
        return errorBundle;
    }
    
    
    public APIResultEntity setErrorBundle(ErrorBundle errorBundle) {
        this.errorBundle = errorBundle;
        return this;
    }
    
    
    /**
     * Tracked apart from processStatus; a later setProcessStatus call changes the status without
     * touching this flag.
     */
    private boolean mFatalExceptionOccurred = false;
    
    /**
     * Passing false clears the flag but leaves processStatus as it was, so an earlier FAIL stays.
     */
    public APIResultEntity setFatalExceptionOccurred(boolean isOccurred) {
    	mFatalExceptionOccurred = isOccurred;
    	if (isOccurred) {
    		setProcessStatus(ProcessStatus.FAIL);
    	}
    	return this;
    }
    
    public boolean isFatalExceptionOccurred() {
        return mFatalExceptionOccurred;
    }
    
    public Status getTaskStatus() {
        return taskStatus;
    }
    
    
    
    public APIResultEntity setTaskStatus(Status status) {
        this.taskStatus = status;
        return this;
    }
    
    
    @Override
    public boolean isNoNeedToHandle() {
        return isNoNeedToHandle;
    }


    @Override
    public String toString() {
        return "APIResultEntity{" +
                "data='" + data + '\'' +
                ", dataObj=" + dataObj +
                ", arbitraryObj=" + arbitraryObj +
                ", processStatus=" + processStatus +
                ", isNoNeedToHandle=" + isNoNeedToHandle +
                ", connectionError=" + connectionError +
                ", errorBundle=" + errorBundle +
                ", taskStatus=" + taskStatus +
                ", mAPIRequestEntity=" + mAPIRequestEntity +
                ", mFatalExceptionOccurred=" + mFatalExceptionOccurred +
                ", APIHandleExceptions=" + APIHandleExceptions +
                ", mTaskKey='" + mTaskKey + '\'' +
                ", mTag='" + mTag + '\'' +
                ", mTag2='" + mTag2 + '\'' +
                '}';
    }
}
