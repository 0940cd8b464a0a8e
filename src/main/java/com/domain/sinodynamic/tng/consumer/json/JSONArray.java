package com.domain.sinodynamic.tng.consumer.json;

import java.util.Collection;

/**
 * The domain's JSON array: org.json's array whose errors are unchecked and whose nested
 * objects and arrays come back as this package's types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(Collection<?> values) {
        super();
        if (values != null) {
            for (Object value : values) {
                put(JSONObject.wrap(value));
            }
        }
    }

    public JSONArray(String json) {
        super();
        try {
            copy(new org.json.JSONArray(json), this);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    static JSONArray copyOf(org.json.JSONArray from) {
        JSONArray to = new JSONArray();
        copy(from, to);
        return to;
    }

    private static void copy(org.json.JSONArray from, JSONArray to) {
        for (int i = 0; i < from.length(); i++) {
            to.put(JSONObject.own(from.opt(i)));
        }
    }

    private Object ownAt(int index) {
        Object value = super.opt(index);
        Object owned = JSONObject.own(value);
        if (owned != value) {
            put(index, owned);
        }
        return owned;
    }

    @Override
    public JSONArray put(boolean value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(double value) {
        try {
            super.put(value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONArray put(int value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(long value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(Object value) {
        super.put(value instanceof Collection || value instanceof java.util.Map ? JSONObject.wrap(value) : value);
        return this;
    }

    @Override
    public JSONArray put(int index, Object value) {
        try {
            super.put(index, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public Object get(int index) {
        Object value = ownAt(index);
        if (value == null) {
            throw new JSONException("No value at index " + index);
        }
        return value;
    }

    @Override
    public Object opt(int index) {
        return index < 0 || index >= length() ? null : ownAt(index);
    }

    @Override
    public boolean getBoolean(int index) {
        try {
            return super.getBoolean(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public double getDouble(int index) {
        try {
            return super.getDouble(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public int getInt(int index) {
        try {
            return super.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public long getLong(int index) {
        try {
            return super.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String getString(int index) {
        try {
            return super.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONArray getJSONArray(int index) {
        Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("Value at " + index + " is not a JSONArray");
    }

    @Override
    public JSONArray optJSONArray(int index) {
        Object value = opt(index);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("Value at " + index + " is not a JSONObject");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public String join(String separator) {
        try {
            return super.join(separator);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString(int indentSpaces) {
        try {
            return super.toString(indentSpaces);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
