/*
 * Reads and writes bean-style properties by reflection, following dotted paths such as "a.b.c".
 * Every segment except the last is resolved through a public getX method. The last segment is
 * written through a public setX method whose arguments come from parsing a JSON string into an
 * array. Failures are printed or logged and then swallowed, so callers get null or no change
 * rather than an exception.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYWebBeanHelper {
    /**
     * A shared empty argument array used to invoke getters with no arguments.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    public static void setProperty(Object o, String property, int value) {
        try {
            // The int becomes JSON text, for example 5 becomes "5", and then goes through the
            // string path.
            setProperty(o, property, JSONObject.numberToString(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param o the object whose property will be set
     * @param property property to be set, separated by dot
     * @param jsonValue value in json format
     */
    public static void setProperty(Object o, String property, String jsonValue) {
        if (o == null || property == null) return;

        try {
            // For "profile.name" with "\"bo\"", getProfile() is called on o and then setName on
            // the result. If any intermediate value is null, the loop stops and nothing is set.
            String[] tokens = property.split("\\.");
            Object target = o;
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                if (i < tokens.length - 1) {
                    target = getSimpleProperty(target, token);
                    if (target == null) break;
                } else {
                    setSimpleProperty(target, token, jsonValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w(e, "Failed to setProperty %s, %s, %s", o, property, jsonValue);
        }
    }

    public static void setSimpleProperty(Object o, String property, String value) {
        if (o == null || property == null) return;
        try {
            // Methods are matched by name only, for example "name" gives "setName". The first
            // same-named method whose invoke succeeds wins, and a failing one is printed before
            // the next is tried.
            String setter = "set" + capitalize(property);
            Method[] methods = o.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if (method.getName().equals(setter)) {
                    // The JSON is parsed again for each candidate, and the resulting array must
                    // fit that method's parameters.
                    Object[] args = WebUtils.parseJsonAsArray(value);
                    try {
                        method.invoke(o, args);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w(e, "Faile to setSimpleProperty %s, %s, %s", o, property, value);
        }
    }

    public static Object getProperty(Object o, String property) {
        if (o == null || property == null) return null;

        Object result = null;
        try {
            String[] tokens = property.split("\\.");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                // The first segment is read from o and each later one from the previous result. A
                // null at any step returns null.
                result = getSimpleProperty(i == 0 ? o : result, token);
                if (result == null) {
                    return null;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static Object getSimpleProperty(Object o, String property) {
        if (o == null || property == null) return null;

        try {
            // The first public method named getX is invoked with no arguments. If it needs
            // parameters, invoke throws, the error is caught and null is returned.
            String getter = "get" + capitalize(property);
            Method[] methods = o.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if (method.getName().equals(getter)) {
                    return method.invoke(o, EMPTY_ARGS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String capitalize(String property) {
        // Only the first character is upper-cased: "name" gives "Name". Text that already starts
        // upper-case, or that isEmpty accepts, is returned unchanged.
        if (!LangUtils.isEmpty(property) && !Character.isUpperCase(property.charAt(0))) {
            return property.substring(0, 1).toUpperCase() + property.substring(1);
        } else {
            return property;
        }
    }

}
