package com.galmera.gameplus.utils;

import com.galmera.gameplus.utils.json.ObjectMapper;

import java.util.Map;

/**
 * Counterpart of com.galmera.sdk.gameplus.utils.JsonUtils, backed by this package's ObjectMapper.
 */
public class JsonUtils {

	/**
	 * The response envelope as code, message, data and nextAction; null when it is not a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> bindDataToModel(String data) {
		return ObjectMapper.bindDataToMap(data);
	}
}
