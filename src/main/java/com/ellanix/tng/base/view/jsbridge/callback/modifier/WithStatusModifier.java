/*
 * Adds a "status" of "success" to JS bridge callback payloads that lack one. It accepts a
 * JSONObject, a JSON string or any object whose toString() is JSON. A JSONObject is changed in
 * place and returned. String and other inputs come back as a new JSON string. The single instance
 * is created lazily through a holder class.
 */
package com.ellanix.tng.base.view.jsbridge.callback.modifier;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class WithStatusModifier implements WVJBCallbackObjModifier {
    private static class WithStatusModifierHolder {
        private static final WithStatusModifier INSTANCE = new WithStatusModifier();
    }

    public static WithStatusModifier getInstance() {
        return WithStatusModifierHolder.INSTANCE;
    }
    @Override
    public Object modify(Object obj){
        // the input is returned unchanged when it cannot be parsed as JSON
        Object result = obj;
        // Null input yields null.
        if (obj == null) {
            result = null;
        }else if (obj instanceof JSONObject) {
            try {
                // A JSONObject that already has "status" is returned as is, whatever its value.
                if (!((JSONObject) obj).has("status")) {
                    ((JSONObject) obj).put("status", "success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = obj;
        } else if (obj instanceof String) {
            // A String input produces a String result, not a JSONObject.
            if (!hasStatusKey((String) obj)) {
                try {
                    JSONObject jsonObject = new JSONObject((String)obj);
                    jsonObject.put("status", "success");
                    result = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                result = obj;
            }

        }else{
            // For other types the parsed result is a String, so the caller receives a different
            // type than it passed in.
            String oString = obj.toString();
            if (!hasStatusKey(oString)) {
                try {
                    JSONObject jsonObject = new JSONObject(oString);
                    jsonObject.put("status", "success");
                    result = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                result = obj;
            }
        }
        return result;
    }
    /**
     * This is a plain substring test, not a key lookup. For example, {"msg":"status"} counts as
     * having the key and is left unchanged.
     */
    private static boolean hasStatusKey(String input) {
        return input != null && (input.contains("\"status\"") || input.contains("'status'"));
    }
}
