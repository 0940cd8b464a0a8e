/*
 * Holds an API call as a task key paired with an HttpRequest, and builds such calls. Callers
 * either use quickPost or quickGet, which turn a flat key-value array into a query and wrap it, or
 * they obtain an APIRequestBuilder. getEmptyBuilder and buildUpon both start the builder from a
 * clone, so setters on the builder do not reach the instance the builder started from. clone gives
 * the copy its own clone of the HttpRequest, and equals compares the task key and the HttpRequest.
 */
package com.data.ellanix.tng.consumer.entity;

import android.util.Log;

import com.domain.sinodynamic.tng.consumer.function.SimpleAction;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.RequestUrl;

public class APIRequest implements Cloneable {
    private static final String TAG = APIRequest.class.getSimpleName();

    /**
     * Names the task this request serves; quickPost and quickGet also use it as the HttpRequest's
     * request key.
     */
    private String taskKey;
    private HttpRequest httpRequest;

    /**
     * postParams is read as alternating key and value entries. An odd length throws
     * IllegalArgumentException, and null means no parameters. A pair whose key or value is null is
     * dropped, so {"a","1","b",null} yields only a=1.
     */
    public static APIRequest quickPost(String taskKey, String[] postParams) {
        if (postParams != null && postParams.length % 2 == 1) {
            throw new IllegalArgumentException();
        }

        RequestUrl.RequestUrlBuilder query = RequestUrl.getBuilder();
        // The null check is part of the loop condition, so a null array skips the loop instead of
        // throwing.
        for (int i = 0; postParams != null && i < postParams.length; i += 2) {
            String key = postParams[i];
            String value = postParams[i + 1];

            if (value != null && key != null) {
                query.appendQueryParameter(key, value);
            }
        }

        // The task key goes on both the APIRequest and the HttpRequest's request key, and the
        // built query is passed as the request parameter rather than as the URL.
        return APIRequest.getEmptyBuilder().setTask(taskKey)
                .setHttpRequest(
                        HttpRequest.getBuilder()
                                .setMethodType(HttpMethod.POST)
                                .setRequestKey(taskKey)
                                .setRequestParameter(query.build())
                                .build())
                .build();
    }

    /**
     * Same parsing rules as quickPost, including the odd-length check and the skipping of null
     * keys or values, but it builds a GET request.
     */
    public static APIRequest quickGet(String taskKey, String[] postParams) {
        if (postParams != null && postParams.length % 2 == 1) {
            throw new IllegalArgumentException();
        }

        RequestUrl.RequestUrlBuilder query = RequestUrl.getBuilder();
        if (postParams != null) {
            for (int i = 0; i < postParams.length; i += 2) {
                String key = postParams[i];
                String value = postParams[i + 1];

                if (value != null && key != null) {
                    query.appendQueryParameter(key, value);
                }
            }
        }

        return APIRequest.getEmptyBuilder().setTask(taskKey)
                .setHttpRequest(
                        HttpRequest.getBuilder()
                                .setMethodType(HttpMethod.GET)
                                .setRequestKey(taskKey)
                                .setRequestParameter(query.build())
                                .build())
                .build();
    }


    public APIRequest() {
    }

    public static APIRequest getEmpty() {
        return new APIRequest();
    }

    public static APIRequestBuilder getBuilder() {
        return new APIRequestBuilder();
    }

    /**
     * Unlike getBuilder, the builder's request here comes from clone() of a fresh empty instance;
     * either way it starts with a null task key and a null HttpRequest.
     */
    public static APIRequestBuilder getEmptyBuilder() {
        return new APIRequestBuilder(APIRequest.getEmpty());
    }

    /**
     * Returns a builder over a clone of this request, so setters on the builder leave this
     * instance unchanged.
     */
    public APIRequestBuilder buildUpon() {
        return new APIRequestBuilder(this);
    }

    public String getTaskKey() {
        return taskKey;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    /**
     * The setters are private, so after construction only this class and APIRequestBuilder can
     * change the fields.
     */
    private APIRequest setTaskKey(String taskKey) {
        this.taskKey = taskKey;
        return this;
    }

    private void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
     * Builds a POST request carrying token=jfejwfje and clones it. It then derives a GET variant
     * whose query is replaced through buildUpon, and a second variant made through nested alter
     * calls that clear the query and append token=altered. All four are logged, along with whether
     * the clone equals the original. A CloneNotSupportedException is printed rather than thrown.
     */
    public static void cloneTest() {
        try {
            APIRequest apiRequest = APIRequest.getEmptyBuilder()
                    .setHttpRequest(HttpRequest.getBuilder()
                            .setMethodType(HttpMethod.POST)
                            .setUrl(RequestUrl.getBuilder()
                                    .appendQueryParameter("token", "jfejwfje")
                                    .build())
                            .build())
                    .build();

            APIRequest walletRequestClone = apiRequest.clone();

            String testText = String.format("walletRequest: %s%n" + "walletRequestClone: %s%n" + "walletRequestChanged: %s%n" +
                            "walletRequestAltered: %s",
                    apiRequest,
                    walletRequestClone,

                    apiRequest.clone().buildUpon()
                            .setHttpRequest(apiRequest.getHttpRequest().buildUpon()
                                    .setMethodType(HttpMethod.GET)
                                    .setUrl(apiRequest.getHttpRequest().getRequestUrl().buildUpon()
                                            .setQuery("token=changed").build())
                                    .build())
                            .build(),

                    apiRequest.clone().buildUpon()
                            .alter(new SimpleAction<HttpRequest>() {
                                // In the nested alter, the outer action rebuilds the HttpRequest
                                // and the inner one, passed with RequestUrl.class, rebuilds its
                                // RequestUrl.
                                @Override
                                public HttpRequest call(HttpRequest httpRequest) {
                                    return httpRequest.buildUpon()
                                            .alter(new SimpleAction<RequestUrl>() {
                                                @Override
                                                public RequestUrl call(RequestUrl requestUrl) {
                                                    return requestUrl.buildUpon()
                                                            .clearQuery()
                                                            .appendQueryParameter("token", "altered")
                                                            .build();
                                                }
                                            }, RequestUrl.class)
                                            .build();
                                }
                            }, HttpRequest.class)
                            .build());

            Log.d(TAG, testText);
            Log.d(TAG, String.format("walletRequest. equals walletRequestClone: %s", apiRequest.equals(walletRequestClone)));
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return "APIRequest{" +
                "taskKey=" + taskKey +
                ", httpRequest=" + httpRequest +
                '}';
    }

    /**
     * super.clone copies fields shallowly, so the HttpRequest is swapped for its own clone, while
     * the String taskKey is shared. A null HttpRequest stays null.
     */
    @Override
    public APIRequest clone() throws CloneNotSupportedException {
        APIRequest cloned = (APIRequest) super.clone();
        if (httpRequest != null) {
            cloned.setHttpRequest(this.httpRequest.clone());
        }
        return cloned;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;

        if (o instanceof APIRequest) {
            APIRequest rhs = (APIRequest) o;
            isEqual = (rhs.getTaskKey() == null ? this.getTaskKey() == null : rhs.getTaskKey().equals(this.getTaskKey())) &&
                    (rhs.getHttpRequest() == null ? this.getHttpRequest() == null : rhs.getHttpRequest().equals(this.getHttpRequest()));
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    /**
     * Mutates a single APIRequest in place. build returns that same instance rather than a copy,
     * so setters called after build also change the object already returned.
     */
    public static class APIRequestBuilder {
        private APIRequest request;

        public APIRequestBuilder() {
            request = new APIRequest();
        }

        /**
         * Works on a clone of model so that model itself is not modified. model must be non-null,
         * or the clone call throws NullPointerException.
         */
        public APIRequestBuilder(APIRequest model) {
            try {
                request = model.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        public APIRequest build() {
            return request;
        }


        public APIRequestBuilder setTask(String taskKey) {
            this.request.setTaskKey(taskKey);
            return this;
        }

        public APIRequestBuilder setHttpRequest(HttpRequest request) {
            this.request.setHttpRequest(request);
            return this;
        }

        public HttpRequest getHttpRequest() {
            return this.request.getHttpRequest();
        }

        /**
         * Replaces the HttpRequest with whatever action returns when given the current one, which
         * may be null. Only HttpRequest.class is handled; any other class skips the action and
         * leaves the request unchanged.
         */
        public <G> APIRequestBuilder alter(SimpleAction<G> action, Class<G> field) {
            if (field == HttpRequest.class) {
                setHttpRequest((HttpRequest) action.call(field.cast(request.getHttpRequest())));
            }
            return this;
        }
    }
}
