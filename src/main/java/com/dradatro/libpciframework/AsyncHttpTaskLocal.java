/*
 * Sends one HTTP request through the loopj AsyncHttpClient and turns its outcome into calls on an
 * AsyncHTTPConnectionLocalListener. A caller builds the task with a context, parameters, a request
 * type and a URL, sets the listener with the chainable setter, then calls execute, which makes a
 * new client and dispatches on the type. The shared response handler maps start to onStartLoading,
 * a failed request to onFail, and a completed one to onSuccess, onError or onFail depending on the
 * URL and the JSON status field. cancel stops the client's requests and always reports onCancel.
 */
package com.dradatro.libpciframework;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpTaskLocal {
    final String tag = "AsyncHttpTaskLocal";
    public static final int TYPE_POST   = 1;     // request type post
    public static final int TYPE_GET    = 2;     // request type get
    public static final int TYPE_DELETE = 3;     // request type delete
    public static final int TYPE_PUT =  4;

    /**
     * Sixty seconds, applied to each client that execute creates.
     */
    private static final int TIMEOUT_MS = 60000;
    protected AsyncHTTPConnectionLocalListener   listener;
    protected RequestParams             params;             // it is request parameter of request
    protected int                       type;               // type of request
    protected Context                   context;            // context of application
    protected StringBuilder             buffer          = new StringBuilder();
    protected boolean                   hasError        = false; // if it is true the process of this task has error
    protected String                    url             = "";
    protected AsyncHttpClient           client;
    protected String                    entityString;

    /**
     * Caller-defined labels that a listener can read back from the task it receives. A repeated
     * key replaces the earlier value, and an unknown key gives null.
     */
    protected Map<String,String>        tags            = new HashMap<String,String>();

    /**
     * One handler serves every request this task sends. It reads listener and url when each
     * callback runs, so a listener set after execute still gets the later callbacks.
     */
    public AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onStart() {
            if (listener != null)
                listener.onStartLoading(AsyncHttpTaskLocal.this);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] data) {
            // Decodes the body with the platform default charset.
            String response = new String(data);
            Log.d(tag, "onSuccess Response statusCode : "+statusCode + " header : "+headers);
            Log.d(tag, "onSuccess Response URL: " + url);
            if(!url.contains(".json")) {
                Log.d(tag, "onSuccess Response length: " + response.length());
            }
            try {
                JSONObject json_data = new JSONObject(response);
                // URLs containing .json go to onSuccess whatever their status field says.
                // Otherwise a "status" of "success" (any case) goes to onSuccess and any other
                // status goes to onError. A body that is not a JSON object, or has no status
                // field, ends in the catch and reports onFail.
                if(url.contains(".json") || (json_data!=null && json_data.getString("status").equalsIgnoreCase("success"))) {
                    if (listener != null)
                        listener.onSuccess(AsyncHttpTaskLocal.this, response);
                } else if (json_data!=null && !json_data.getString("status").equalsIgnoreCase("success")) {
                    if (listener != null)
                        listener.onError(AsyncHttpTaskLocal.this, response);
                } else {
                    if (listener != null)
                        listener.onFail(AsyncHttpTaskLocal.this);
                }
            } catch (JSONException e) {
                // The stack trace is printed before the listener hears onFail, so a parse error
                // and a missing status field look the same to the caller.
                e.printStackTrace();
                if (listener != null)
                    listener.onFail(AsyncHttpTaskLocal.this);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
            // Any failed request reports onFail. Only the response body length, if present, is logged.
            if(data != null)
                Log.d(tag, "onFailure Response length: "+data.length);
            if (listener != null)
                listener.onFail(AsyncHttpTaskLocal.this);
        }
    };

    // constructor with parameter
    public AsyncHttpTaskLocal(Context context, RequestParams params, int type, String url) {

        // No request is made here; execute sends it. A null params leaves the field null, and that
        // null is passed on to the client call.
        this.context = context;

        this.type = type;
        this.url  = url;
        if (params != null)
            this.params = params;
    }

    /**
     * Returns this so construction, listener and sending can chain, e.g. new
     * AsyncHttpTaskLocal(ctx, p, TYPE_GET, u).setHTTPConnectionListener(l).execute().
     */
    public AsyncHttpTaskLocal setHTTPConnectionListener(AsyncHTTPConnectionLocalListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Each call creates a fresh client and overwrites the field, so cancel reaches only the client
     * from the latest execute. An exception thrown while setting up is logged and sets hasError,
     * but no listener method is called for it. A type outside the four constants falls to default
     * and sends nothing.
     */
    public void execute() {
        Log.d(tag, "URL: " + url);
        if (params != null)
            Log.d(tag, "parameter: present");
        Log.d(tag, "Type: " + getTypeName(type));
        if (entityString != null) {
            Log.d(tag, "Entity String length : "+entityString.length());
        }
        try {
             Log.d(tag, "Online Mode");
            client = new AsyncHttpClient();
            client.setTimeout(TIMEOUT_MS);
            switch (type) {
                case TYPE_POST:
                    // A POST goes out only when entityString is null. Otherwise this case sends
                    // nothing and no callback follows.
                    if(entityString == null) {
                        client.post(url, params, mAsyncHttpResponseHandler);
                    }
                    break;
                case TYPE_GET:
                    client.get(url, params, mAsyncHttpResponseHandler);
                    break;
                case TYPE_DELETE:
                    // This overload takes the context and a null header array. The same context is
                    // what cancelRequests uses in cancel.
                    client.delete(context, url, null, params, mAsyncHttpResponseHandler);
                    break;
                case TYPE_PUT:
                    client.put(url, params, mAsyncHttpResponseHandler);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            hasError = true;
            Log.d(tag, "Exception : " + e.getMessage());
        }
    }

    /**
     * Cancels the context's requests, then every request on the client. If execute never ran,
     * client is null, yet the listener still gets onCancel.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if(client != null) {
            client.cancelRequests(context, mayInterruptIfRunning);
            client.cancelAllRequests(mayInterruptIfRunning);
        }
        if (listener != null)
            listener.onCancel(this);
    }

    /**
     * Gives a readable name for logging; any other value yields an empty string.
     */
    private String getTypeName(int type) {
        String ret = "";
        switch(type){
            case TYPE_POST: ret = "Post"; break;
            case TYPE_GET: ret = "Get"; break;
            case TYPE_DELETE: ret = "Delete"; break;
            case TYPE_PUT: ret = "Put"; break;
        }
        return ret;
    }

    public void setTAG(String key, String value) {
        tags.put(key, value);
    }

    /**
     * Returns null for a key never set with setTAG.
     */
    public String getTag(String key) {
        return tags.get(key);
    }
}
