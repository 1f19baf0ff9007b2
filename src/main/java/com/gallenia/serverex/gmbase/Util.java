/*
 * Helpers used around GM commands. convert turns command text into an argument of a String,
 * primitive or boxed type. convertOrDefault falls back to a default when the text is missing and
 * otherwise delegates to convert. The class also renders a throwable's stack trace as text and
 * serializes objects to JSON with fastjson.
 */
package com.gallenia.serverex.gmbase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Converts GM text to a String, a primitive or its box. Bad text or any other type throws.
     */
    public static Object convert(String value, Class<?> type) {
        // Types are compared by identity, so anything not listed below, arrays included, ends in
        // the exception at the bottom.
        if (type == String.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            // Integer.valueOf throws NumberFormatException on text like "x" or on values out of
            // range, and that exception propagates to the caller.
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf never throws: "TRUE" gives true, and any text that is not "true" in
            // some letter case gives false.
            return Boolean.valueOf(value);
        }
        // A char needs exactly one character, so "ab" falls through to the exception.
        if ((type == char.class || type == Character.class) && value.length() == 1) {
            return value.charAt(0);
        }
        throw new IllegalArgumentException("不支持的参数类型 " + type.getName() + " : " + value);
    }

    /**
     * A null or empty value gives the type's default: 0 or false for a primitive, "" for String,
     * null otherwise.
     */
    public static Object convertOrDefault(String value, Class<?> type) {
        if (value != null && !value.isEmpty()) {
            return convert(value, type);
        }
        if (type == String.class) {
            return "";
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        // The other primitives reuse convert on "0", so int gives 0, long 0L and double 0.0, each
        // in its own box.
        return type.isPrimitive() ? convert("0", type) : null;
    }

    public static String getExceptionStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String toJson(Object obj, boolean pretty) {
        return toJson(obj, false, pretty);
    }

    /**
     * writeNulls adds WriteMapNullValue so that fields whose value is null are written; without it
     * fastjson leaves them out.
     */
    public static String toJson(Object obj, boolean writeNulls, boolean pretty) {
        List<SerializerFeature> features = new ArrayList<>();
        if (writeNulls) {
            features.add(SerializerFeature.WriteMapNullValue);
        }
        if (pretty) {
            features.add(SerializerFeature.PrettyFormat);
        }
        return JSON.toJSONString(obj, features.toArray(new SerializerFeature[0]));
    }
}
