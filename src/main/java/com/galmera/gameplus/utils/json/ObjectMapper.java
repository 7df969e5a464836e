/*
 * Turns JSON text into Java values: a flat response map, one model filled field by field, or a
 * list of models. bindModelList parses an array and calls bindModel on each element. bindModel
 * hands each key and its string value to ModelReflector.setProperty, which calls back into
 * bindModelList or bindDataToMap for List and Map fields, so nested JSON is bound recursively. A
 * parse failure returns null instead of throwing.
 */
package com.galmera.gameplus.utils.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectMapper {
	
	/**
	 * Reduces a response object to exactly four entries: code, message, data and nextAction,
	 * defaulting to "0" and empty strings. Later alias keys win: return_code overrides code, and
	 * return_message overrides message, which overrides msg. For example,
	 * {"code":"1","return_code":"5"} gives code "5".
	 */
	public static Map bindDataToMap(String data) {
		Map map = null;
		try {
			JSONObject jsonObject_data = new JSONObject(data);
			map = new HashMap();
			String code = "0";
			String message = "";
			String return_data = "";
			String nextAction = "";
			
			if (jsonObject_data.has("code")) {
				code = jsonObject_data.getString("code");
			}
			if (jsonObject_data.has("return_code")) {
				code = jsonObject_data.getString("return_code");
			}
			
			if (jsonObject_data.has("msg")) {
				message = jsonObject_data.getString("msg");
			}
			if (jsonObject_data.has("message")) {
				message = jsonObject_data.getString("message");
			}
			if (jsonObject_data.has("return_message")) {
				message = jsonObject_data.getString("return_message");
			}
			
			if (jsonObject_data.has("data")) {
				return_data = jsonObject_data.getString("data");
			}
			
			if (jsonObject_data.has("nextAction")) {
				nextAction = jsonObject_data.getString("nextAction");
			}
			
			map.put("code", code);
			map.put("message", message);
			map.put("data", return_data);
			map.put("nextAction", nextAction);
		} catch (JSONException e) {
			map = null;
		}
		return map;
	}
	
	/** Map object to model.
	 * @param data
	 * @param valueType
	 * @return
	 */
	public static <T> T bindModel(String data, Class<T> valueType) {
		T mapper = null;
		try {
			JSONObject jsonObject_data = new JSONObject(data);
			Iterator keys = jsonObject_data.keys();
			try {
				// Needs a no-argument constructor the caller can reach. Each value arrives as a
				// string, so a setter taking another type fails inside setProperty and leaves that
				// field unset.
				mapper = valueType.newInstance();
				while (keys.hasNext()) {
					String fieldKey = keys.next().toString();
					// Each value, including a nested object or array, is passed on as its JSON
					// text and parsed again by setProperty if the field needs it.
					String fieldValue = jsonObject_data.get(fieldKey).toString();
					ModelReflector.setProperty(mapper, fieldKey, fieldValue);
				}
			} catch (IllegalAccessException e) {
				mapper = null;
			} catch (InstantiationException e) {
				mapper = null;
			}
		} catch (JSONException e) {
			mapper = null;
		}
		return mapper;
	}
	
	/** Map model collection to object list.
	 * @param data
	 * @param valueType
	 * @return
	 */
	public static <T> List<T> bindModelList(String data, Class<T> valueType) {
		List<T> mapper = null;
		try {
			JSONArray jsonArray = new JSONArray(data);
			mapper = new ArrayList<T>();
			for (int index = 0; index < jsonArray.length(); index++) {
				String listItemData = jsonArray.get(index).toString();
				T listItemDataModel = bindModel(listItemData, valueType);
				// An element that fails to bind is dropped, so the list can be shorter than the
				// array.
				if (listItemDataModel != null) {
					mapper.add(listItemDataModel);
				}
			}
		} catch (JSONException e) {
			mapper = null;
		}
		return mapper;
	}
}
