package com.domain.sinodynamic.tng.consumer.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The domain's JSON object: org.json's object whose errors are unchecked and whose nested
 * objects and arrays come back as this package's types.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(Map map) {
        super();
        if (map != null) {
            for (Object e : map.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getValue() != null) {
                    put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
            }
        }
    }

    public JSONObject(String json) {
        super();
        try {
            copy(new org.json.JSONObject(json), this);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject(org.json.JSONObject from, String[] names) {
        super();
        for (String name : names) {
            Object value = from.opt(name);
            if (value != null) {
                put(name, value);
            }
        }
    }

    /** Converts org.json values (deeply) to this package's types. */
    static Object own(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            JSONObject to = new JSONObject();
            copy((org.json.JSONObject) value, to);
            return to;
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return JSONArray.copyOf((org.json.JSONArray) value);
        }
        return value;
    }

    private static void copy(org.json.JSONObject from, JSONObject to) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, own(from.opt(key)));
        }
    }

    public static Object wrap(Object o) {
        if (o instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) o) {
                array.put(wrap(item));
            }
            return array;
        }
        if (o instanceof Map) {
            return new JSONObject((Map) o);
        }
        return own(org.json.JSONObject.wrap(o));
    }

    private Object ownAt(String name) {
        Object value = super.opt(name);
        Object owned = own(value);
        if (owned != value) {
            put(name, owned);
        }
        return owned;
    }

    @Override
    public JSONObject put(String name, boolean value) {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject put(String name, double value) {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject put(String name, int value) {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject put(String name, long value) {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value instanceof Collection || value instanceof Map ? wrap(value) : value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String name, Collection<?> value) {
        return put(name, (Object) value);
    }

    public JSONObject put(String name, Map<?, ?> value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject putOpt(String name, Object value) {
        if (name == null || value == null) {
            return this;
        }
        return put(name, value);
    }

    @Override
    public JSONObject accumulate(String name, Object value) {
        try {
            super.accumulate(name, value);
            ownAt(name);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject append(String name, Object value) {
        try {
            super.append(name, value);
            ownAt(name);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public Object get(String name) {
        Object value = ownAt(name);
        if (value == null) {
            throw new JSONException("No value for " + name);
        }
        return value;
    }

    @Override
    public Object opt(String name) {
        return ownAt(name);
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return super.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public double getDouble(String name) {
        try {
            return super.getDouble(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public int getInt(String name) {
        try {
            return super.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return super.getLong(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The long value of name, or defaultValue (which may be null) when absent or not a number. */
    public Long optLong(String name, Long defaultValue) {
        Object value = super.opt(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public String getString(String name) {
        try {
            return super.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONArray getJSONArray(String name) {
        Object value = get(name);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("Value at " + name + " is not a JSONArray");
    }

    @Override
    public JSONArray optJSONArray(String name) {
        Object value = opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONObject getJSONObject(String name) {
        Object value = get(name);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("Value at " + name + " is not a JSONObject");
    }

    @Override
    public JSONObject optJSONObject(String name) {
        Object value = opt(name);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<>();
        Iterator<String> it = super.keySet().iterator();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    @Override
    public JSONArray names() {
        return length() == 0 ? null : new JSONArray(keySet());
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
