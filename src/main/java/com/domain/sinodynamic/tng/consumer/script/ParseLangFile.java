/*
 * Turns the top-level keys of a JSON language file into Java String declarations whose value is
 * the key itself, one per line.
 */
package com.domain.sinodynamic.tng.consumer.script;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

import java.util.Iterator;

/**
 * 解析语言文件
 */

public class ParseLangFile {
    public static void main(String[] args) throws JSONException {
        System.out.println(parseLangFile("/Users/someuser/Downloads/en.json"));
    }

    public static String parseLangFile(String langFilePath) throws JSONException {
        StringBuilder builder = new StringBuilder();
        String json = PraseElseIf.readFile(langFilePath);
        final JSONObject jsonObject = new JSONObject(json);
        final Iterator<String> iterator = jsonObject.keys();
        boolean first = true;
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // No newline before the first entry or after the last, in the iterator's order; keys
            // "ok" and "cancel" give String ok = "ok"; and then String cancel = "cancel"; on the
            // next line.
            builder.append(first ? "" : "\n").append(String.format("String %s = \"%s\";", key, key));
            first = false;
        }
        return builder.toString();
    }
}
