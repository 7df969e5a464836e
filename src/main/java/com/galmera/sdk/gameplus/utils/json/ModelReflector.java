/*
 * Assigns a value to a named field of an object by calling its setter through reflection.
 * ObjectMapper.bindModel calls setProperty once per JSON key with the value's string form. A
 * parameterized List field gets that string parsed by ObjectMapper.bindModelList, using the list's
 * first type argument. A parameterized Map field gets it parsed by ObjectMapper.bindDataToMap, and
 * every other field receives the value unchanged.
 */
package com.galmera.sdk.gameplus.utils.json;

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
     * Upper-cases only the first character, so "userId" becomes "getUserId"; an empty name makes
     * substring(0, 1) throw.
     */
    public static String getGetterName(String fieldName) {
        return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    public static String getSetterName(String fieldName) {
        return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    /**
     * Sets a field through its setter; list and map fields are bound from their JSON string.
     * @param o
     * @param name
     * @param value
     * @return
     */
    public static Object setProperty(Object o,String name,Object value) {
        Class mClass = o.getClass();
        Object responseObject =null;
        try {
            // Only fields declared on the object's own class are found, not inherited ones; an
            // unknown key goes to the NoSuchFieldException branch and is skipped quietly.
            Field field = mClass.getDeclaredField(name);
            // The setter must be declared on the same class and take exactly the field's declared
            // type; an argument of another type makes invoke throw, and the last catch turns that
            // into null.
            Method setmethod = mClass.getDeclaredMethod(getSetterName(field.getName()), field.getType());

            // check for recuring types
            Type fieldType = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(field.getGenericType()));
            if (fieldType instanceof ParameterizedType) {
                if (List.class.isAssignableFrom((Class) ((ParameterizedType) fieldType).getRawType())) {
                    Class classType = (Class)((ParameterizedType)fieldType).getActualTypeArguments()[0];
                    responseObject = setmethod.invoke(o,ObjectMapper.bindModelList((String)value,classType));
                }
                else if (Map.class.isAssignableFrom((Class) ((ParameterizedType) fieldType).getRawType())){
                    Class classType = (Class)((ParameterizedType)fieldType).getActualTypeArguments()[0];
                    responseObject = setmethod.invoke(o,ObjectMapper.bindDataToMap((String)value));
                }
                else {
                    responseObject = setmethod.invoke(o,value);
                }
            } else {
                responseObject = setmethod.invoke(o,value);
            }



        } catch (NoSuchFieldException e) {
            responseObject = null;
        }catch (Exception e) {
            e.printStackTrace();
            responseObject = null;
        }

        return  responseObject;
    }


}
