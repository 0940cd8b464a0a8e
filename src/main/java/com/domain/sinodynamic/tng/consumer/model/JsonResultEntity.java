/*
 * Extends APIResultEntity with the fields of a JSON reply: a status string, an error code, error
 * messages in three languages and the parsed root object. The copy constructor copies a finished
 * APIResultEntity. Unless the source is marked as needing no handling, it then parses the data
 * text to fill these fields and to set the process status. Any JSON parse failure marks the result
 * FAIL.
 */
package com.domain.sinodynamic.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class JsonResultEntity extends APIResultEntity {

    private JSONObject mRoot;

    private String mApiStatus;
    private String mErrorCode;
    private String mErrorEn;
    private String mErrorZhHK;
    private String mErrorZhCN;



    public JsonResultEntity(APIResultEntity entity) {
        this();
        this.setData(entity.getData())
                .setDataObj(entity.getDataObj())
                .setArbitraryObj(entity.getArbitraryObj())
                .setConnectionError(entity.isConnectionError())
        ;
        // Passing false leaves the fatal flag unset, so recording these exceptions does not by
        // itself set FAIL; the status comes from the copy just below.
        for (Exception e : entity.getAPIHandleExceptions()) {
            this.addAPIHandleException(e, false);
        }
        // Process status is copied before parse runs, so parse can still override it.
        this.setAPIRequestEntity(entity.getAPIRequestEntity())
                .setErrorBundle(entity.getErrorBundle())
                .setTaskStatus(entity.getTaskStatus())
                .setProcessStatus(entity.getProcessStatus())
                .setNoNeedToHandle(entity.isNoNeedToHandle());


        if (!entity.isNoNeedToHandle()) {
            try {
                parse(entity.getData());
            } catch (JSONException e) {
                this.setProcessStatus(ProcessStatus.FAIL);
                // The stack trace is printed except for task keys listed in isSuppressible; a null
                // key always prints.
                if (!(entity.getTaskKey() != null && isSuppressible(entity.getTaskKey()))) {
                    e.printStackTrace();
                }
            }
        }
    }

    public JsonResultEntity() {
        super();
    }

    /**
     * @param language language code, "ZH_HK" or "ZH_CN"; anything else yields English
     * @return the error message in the given language
     */
    public String getErrorMsg(String language) {
        return "ZH_HK".equals(language)
                ? mErrorZhHK
                : "ZH_CN".equals(language)
                ? mErrorZhCN
                : mErrorEn;
    }

    /**
     * Exact, case-sensitive matches only.
     */
    private static boolean isSuppressible(String taskName) {
        return taskName.equals("GET_VERSION_JSON")
                || taskName.equals("GET_LANG_EN")
                || taskName.equals("GET_LANG_SC")
                || taskName.equals("GET_LANG_TC")
                ;
    }

    private void parse(String data) throws JSONException {

        // mRoot is assigned first, so getJsonObject returns the root even if a later read throws.
        mRoot = new JSONObject(data);

        mApiStatus = mRoot.getString("status");

        // Any status other than exactly "success" marks a fatal error, which also sets FAIL.
        // Example: "fail" sets FAIL twice, "error" or "Success" end FAIL through the flag alone,
        // and "success" sets SUCCESS.
        if (mApiStatus == null || !mApiStatus.equals("success")) {
        	this.setFatalExceptionOccurred(true);
        }

        if (mApiStatus != null) {
            if (mApiStatus.equals("success")) {
                setProcessStatus(ProcessStatus.SUCCESS);
            } else if (mApiStatus.equals("fail")) {
                setProcessStatus(ProcessStatus.FAIL);

            }
        }
        mErrorCode =   mRoot.getString("errorCode");
        mErrorEn =   mRoot.getString("errorEN");
        mErrorZhHK =  mRoot.getString("errorZhHK");
        mErrorZhCN =  mRoot.getString("errorZhCN");

    }








    public JsonResultEntity setApiStatus(String apiStatus) {
        this.mApiStatus = apiStatus;
        return this;
    }

    public boolean isApiStatusSuccess() {
        // Ignores case, unlike parse, so "SUCCESS" counts here although parse would have marked it
        // FAIL.
        return (this.mApiStatus != null && "success".equalsIgnoreCase(mApiStatus));
    }

    public String getApiStatus() {
        return mApiStatus;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public JsonResultEntity setErrorCode(String errorCode) {
        this.mErrorCode = errorCode;
        return this;
    }

    public String getErrorEn() {
        return mErrorEn;
    }

    public JsonResultEntity setErrorEn(String errorEn) {
        this.mErrorEn = errorEn;
        return this;
    }

    public String getErrorZhHK() {
        return mErrorZhHK;
    }

    public JsonResultEntity setErrorZhHK(String errorZhHK) {
        this.mErrorZhHK = errorZhHK;
        return this;
    }

    public String getErrorZhCN() {
        return mErrorZhCN;
    }

    public JsonResultEntity setErrorZhCN(String errorZhCN) {
        this.mErrorZhCN = errorZhCN;
        return this;
    }

    public JSONObject getJsonObject() {
        return mRoot;
    }
}
