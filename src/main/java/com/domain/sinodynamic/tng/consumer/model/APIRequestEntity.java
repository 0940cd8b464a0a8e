/*
 * Holds a task key and an HTTP request for one API call. Its setters are private, so fields are
 * set only through the nested RequestBuilder. A builder starts either from a new entity or from a
 * clone of a prototype, so the entity returned by rebuild() or getEmptyBuilder() is a copy and
 * later edits to it leave the source's fields alone. Equality compares both fields, while the hash
 * uses the task key alone, which keeps equal entities hashing alike.
 */
package com.domain.sinodynamic.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;

/**
 * Encapsulate the request class
 */
public class APIRequestEntity implements Cloneable {
    private String taskKey;

    private HttpRequest httpRequest;

    public static RequestBuilder getBuilder() {
        return new RequestBuilder();
    }

    public static RequestBuilder getEmptyBuilder() {
        return new RequestBuilder(APIRequestEntity.getEmpty());
    }

    public RequestBuilder rebuild() {
        return new RequestBuilder(this);
    }

    public static APIRequestEntity getEmpty() {
        return new APIRequestEntity();
    }

    public static APIRequestEntity get() {
        return new APIRequestEntity();
    }
    
    public String getTaskKey() {
        return taskKey;
    }

    private APIRequestEntity setTaskKey(String taskKey) {
        this.taskKey = taskKey;
        return this;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    private APIRequestEntity setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
        return this;
    }

    @Override
    public APIRequestEntity clone() throws CloneNotSupportedException {
        APIRequestEntity clone = (APIRequestEntity) super.clone();

        if (httpRequest != null) {
            clone.setHttpRequest(httpRequest.clone());
        }

        return clone;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof APIRequestEntity) {
            APIRequestEntity brother = (APIRequestEntity) o;
            result = (taskKey == null ? brother.taskKey == null : taskKey.equals(brother.taskKey))
                    && (httpRequest == null ? brother.httpRequest == null : httpRequest.equals(brother.getHttpRequest()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the task key, so entities with the same key but different requests share a
        // bucket; a null key hashes to 0.
        return taskKey == null ? 0 : taskKey.hashCode();
    }

    @Override
    public String toString() {
        return String.format("APIRequestEntity{taskKey: %s, httpRequest: %s}", taskKey, httpRequest);
    }

    public static class RequestBuilder {
        /**
         * The entity being configured; build() hands out this same instance, so setter calls made
         * after build() still change it.
         */
        private APIRequestEntity entity;

        public RequestBuilder() {
            entity = new APIRequestEntity();
        }

        /**
         * If cloning throws, the stack trace is printed and entity stays null, so later setters
         * throw NullPointerException and build() returns null.
         */
        public RequestBuilder(APIRequestEntity prototype) {
            try {
                this.entity = prototype.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        public APIRequestEntity build() {
            return entity;
        }

        public RequestBuilder setTask(String task) {
            entity.setTaskKey(task);
            return this;
        }

        public RequestBuilder setHttpRequest(HttpRequest httpRequest) {
            entity.setHttpRequest(httpRequest);
            return this;
        }
    }


}
