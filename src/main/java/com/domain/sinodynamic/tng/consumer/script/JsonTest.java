/*
 * Scratch program for the JSON classes: it parses a sample response, copies its two arrays into a
 * fresh object, and builds an array from strings, printing each result.
 */
package com.domain.sinodynamic.tng.consumer.script;

import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class JsonTest {
    public static void main(String[] args) {
        try {
            // Sample body with a status, four empty error fields and two arrays of three profiles
            // each: ids 1 to 3 under recentlyProfiles and 4 to 6 under profiles.
            String json = "{\n" +
                    "    \"status\": \"success\",\n" +
                    "    \"errorCode\": \"\",\n" +
                    "    \"errorEN\": \"\",\n" +
                    "    \"errorZhHK\": \"\",\n" +
                    "    \"errorZhCN\": \"\",\n" +
                    "    \"recentlyProfiles\": [{\n" +
                    "        \"profileId\": 1,\n" +
                    "        \"profileName\": \"profile name 1\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }, {\n" +
                    "        \"profileId\": 2,\n" +
                    "        \"profileName\": \"profile name 2\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }, {\n" +
                    "        \"profileId\": 3,\n" +
                    "        \"profileName\": \"profile name 3\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }],\n" +
                    "    \"profiles\": [{\n" +
                    "        \"profileId\": 4,\n" +
                    "        \"profileName\": \"profile name 4\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }, {\n" +
                    "        \"profileId\": 5,\n" +
                    "        \"profileName\": \"profile name 5\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }, {\n" +
                    "        \"profileId\": 6,\n" +
                    "        \"profileName\": \"profile name 6\",\n" +
                    "        \"remitPhoneNo\": 99000001\n" +
                    "    }]\n" +
                    "}";
            // Parsing the literal; a JSONException here or in the lookups below skips the rest of
            // main and is printed by the catch.
            JSONObject jsonObject = new JSONObject(json);
            System.out.println(jsonObject);

            JSONObject temp = new JSONObject();
            // getJSONArray is used for both keys, so each must hold an array in the parsed object.
            JSONArray recentlyProfiles = jsonObject.getJSONArray("recentlyProfiles");
            JSONArray profiles = jsonObject.getJSONArray("profiles");
            // temp ends up with only the two array keys, leaving out status and the error fields.
            temp.put("recentlyProfiles", recentlyProfiles);
            temp.put("profiles", profiles);
            System.out.println(temp);

            // Built from three string puts in the order One, Two, Three.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("One");
            jsonArray.put("Two");
            jsonArray.put("Three");
            System.out.println(jsonArray.toString());
        } catch (JSONException e) {
            // Failures are only printed; main returns normally either way.
            e.printStackTrace();
        }
    }
}
