/*
 * Turns JSON text into either a fixed response-envelope map or instances of a model class.
 * bindModel creates an object with the class's no-argument constructor and hands each top-level
 * key, with its value's string form, to ModelReflector.setProperty. For List and Map fields that
 * call comes back into bindModelList or bindDataToMap. Parse errors give null results instead of
 * exceptions.
 */
package com.galmera.sdk.gameplus.utils.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObjectMapper
 */
public class ObjectMapper {

    /**
     * Normalizes a server envelope into the keys code, message, data and nextAction; return_code
     * wins over code, and return_message over message over msg, so {"code":"5","msg":"bad"} gives
     * code "5", message "bad", data "" and nextAction "".
     */
    public static Map bindDataToMap(String data){
        Map responseMap = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            responseMap = new HashMap();
            String code ="0";
            String returncode = "0";
            String msg = "";
            String returnmessage = "";
            String nextAction ="";

            String transformData  = "";

            if(jsonObject.has("code")){
                code = jsonObject.getString("code");
            }
            if(jsonObject.has("return_code")){
                returncode = jsonObject.getString("return_code");
            } else {
                returncode = code;
            }

            if(jsonObject.has("msg")){
                msg = jsonObject.getString("msg");
            }

            // Checked after msg, so message replaces msg when both keys exist.
            if(jsonObject.has("message")){
                msg = jsonObject.getString("message");
            }

            if(jsonObject.has("return_message")){
                returnmessage = jsonObject.getString("return_message");
            } else {
                returnmessage = msg;
            }

            if(jsonObject.has("data")){
                transformData = jsonObject.getString("data");
            }

            if(jsonObject.has("nextAction")){
                nextAction = jsonObject.getString("nextAction");
            }

            responseMap.put("code",returncode);
            responseMap.put("message",returnmessage);
            responseMap.put("data",transformData);
            responseMap.put("nextAction",nextAction);
        } catch (JSONException e) {
            // Any JSON error discards the whole map, even if some keys were already read.
            responseMap = null;
        }
        return  responseMap;
    }



    /**
     *  Binding data to data model
     * @param data
     * @param classType
     * @param <T>
     * @return
     */
    public static <T> T bindModel(String data,Class<T> classType){
        T returnData = null;
        try {
            JSONObject jsonObject = new JSONObject(data);

            try {
                returnData = classType.newInstance();
                Iterator it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();

                    // Every value goes through toString, so {"id":7} calls setId("7") and nested
                    // objects arrive as JSON text; setProperty swallows its own failures, so one
                    // unmatched key does not stop the others.
                    ModelReflector.setProperty(returnData,key,jsonObject.get(key).toString());
                }

            } catch (IllegalAccessException e) {
                returnData = null;
            } catch (InstantiationException e) {
                returnData = null;
            }
        } catch (JSONException e) {
            returnData = null;
        }

        return returnData;
    }

    public static <T> List<T> bindModelList(String data,Class<T> classType){
        List<T> returnList = null;
        try {
            JSONArray jsonArray = new JSONArray(data);
            returnList = new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++){
                // Elements that bind to null are dropped, so [{"a":1},5] yields a one-element list
                // because "5" is not a JSON object.
                T returnData = bindModel(jsonArray.get(i).toString(),classType);
                if(returnData != null){
                    returnList.add(returnData);
                }
            }
        } catch (JSONException e) {
            // Only invalid array text gives null; "[]" gives an empty list.
            returnList = null;
        }

        return  returnList;
    }



}
