package com.galmera.sdk.gameplus.utils;

import com.galmera.sdk.gameplus.utils.json.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    /**
     * The response envelope as code, message, data and nextAction; null when it is not a JSON
     * object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> bindDataToModel(String data) {
        return ObjectMapper.bindDataToMap(data);
    }

    /**
     * Each value of a JSON object as text; an empty map when the text is not a JSON object.
     */
    public static Map<String, String> getMapFromJsonString(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString gives numbers, booleans and nested objects as their text form, e.g. 5
                // becomes "5".
                map.put(key, jsonObject.getString(key));
            }
        } catch (JSONException | NullPointerException e) {
            // Keys read before the failure stay in the returned map.
            return map;
        }
        return map;
    }

    /**
     * {"key":[values...]}
     */
    public static String getJsonFromList(String key, List<String> list) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, new JSONArray(list));
        } catch (JSONException e) {
            // put rejects a null key, which gives null rather than "{}".
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * The key's value as text, null when the text is not a JSON object or lacks the key.
     */
    public static String getValue(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // has() is checked first so a missing key gives null instead of an exception; a JSON
            // null value comes back as the text "null".
            return jsonObject.has(key) ? jsonObject.getString(key) : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
