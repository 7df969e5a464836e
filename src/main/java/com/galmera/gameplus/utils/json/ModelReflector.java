/*
 * Sets one property of a model object from a string value by reflection: it finds the field by
 * name, then calls the setter that matches it. A field typed as a parameterized List is filled by
 * parsing the value as a JSON array through ObjectMapper.bindModelList, and a parameterized Map
 * through ObjectMapper.bindDataToMap. Every other field gets the value passed unchanged to its
 * setter.
 */
package com.galmera.gameplus.utils.json;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ModelReflector {
	
	/**
	 * 根据字段名获取对应的getter名
	 * 
	 * @param fieldName
	 * @return
	 */
	public static String getGetterName(String fieldName) {
		// Only the first character is upper-cased, so "userName" becomes "getUserName"; an empty
		// name makes substring throw StringIndexOutOfBoundsException.
		return "get"
				+ fieldName.substring(0, 1).toUpperCase()
				+ fieldName.substring(1);
	}

	/**
	 * 根据字段名获取对应的setter名
	 * 
	 * @param fieldName
	 * @return
	 */
	public static String getSetterName(String fieldName) {
		return "set"
				+ fieldName.substring(0, 1).toUpperCase()
				+ fieldName.substring(1);
	}
	
	/**
	 * Only a field and setter declared on the object's own class are found, not inherited ones,
	 * and the setter must take exactly the field's declared type. The result is the setter's own
	 * return value, so a void setter also yields null.
	 */
	public static Object setProperty(Object modelObj, String fieldName, Object newValue){
		Class modelClazz = modelObj.getClass();
		Object ret = null;
		try {
			// Get model field object
			Field field = modelClazz.getDeclaredField(fieldName);
			// Get model setter name
			String setterName = getSetterName(field.getName());
			// Call setter method
			Method setter = modelClazz.getDeclaredMethod(setterName, field.getType());
			
			Type fieldType = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(field.getGenericType()));
			// List and Map fields are bound from their JSON string values
			if(fieldType instanceof ParameterizedType){
				Class rawType = (Class<?>) ((ParameterizedType)fieldType).getRawType();
				if (List.class.isAssignableFrom(rawType)) {
					Class componentType = (Class<?>) ((ParameterizedType)fieldType).getActualTypeArguments()[0];
					// The value must be a String here; any other type makes the cast throw, and
					// the generic catch below turns that into null.
					newValue = ObjectMapper.bindModelList((String)newValue, componentType);
					return setter.invoke(modelObj, newValue);
				} else if (Map.class.isAssignableFrom(rawType)) {
					Class componentType = (Class<?>) ((ParameterizedType)fieldType).getActualTypeArguments()[0];
					newValue = ObjectMapper.bindDataToMap((String)newValue);
					return setter.invoke(modelObj, newValue);
				} else {
					ret = setter.invoke(modelObj, newValue);
				}
			} else {
				ret = setter.invoke(modelObj, newValue);
			}
		} catch (NoSuchFieldException e) {
			// A key with no matching field is skipped quietly, with no stack trace.
			ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
}
