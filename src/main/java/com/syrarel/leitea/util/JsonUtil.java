/*
 * Reads typed values from an org.json object without throwing. Each getter checks the key with
 * exists and returns a fixed fallback when the key is missing or the value cannot be converted,
 * and it logs the conversion error.
 */
package com.syrarel.leitea.util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{

    public static String getString(JSONObject jsonObj, String key)
    {
        if (exists(jsonObj, key))
        {
            try
            {
                return jsonObj.getString(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // A missing key and an unconvertible value both give an empty string, the same as a stored
        // empty value.
        return "";
    }

    public static Date getDate(JSONObject jsonObj, String key)
    {
        Date date = null;

        // Built on getString, so a missing key, or any text that StringUtil.valid rejects, leaves
        // the result null.
        String dateStr = getString(jsonObj, key);
        if (StringUtil.valid(dateStr))
        {
            date = DateUtil.parse(dateStr);
        }

        return date;
    }

    public static Integer getInt(JSONObject jsonObj, String key)
    {
        if (exists(jsonObj, key))
        {
            try
            {
                return jsonObj.getInt(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // A missing or non-numeric value gives -1, which looks the same as a stored -1.
        return -1;
    }

    public static Long getLong(JSONObject jsonObj, String key)
    {
        if (exists(jsonObj, key))
        {
            try
            {
                return jsonObj.getLong(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return -1L;
    }

    public static Float getFloat(JSONObject jsonObj, String key)
    {
        if (exists(jsonObj, key))
        {
            try
            {
                // The value is read as a double and narrowed to float, so very precise values lose
                // digits; a missing key gives 0f.
                return (float) jsonObj.getDouble(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return 0f;
    }

    public static Boolean getBoolean(JSONObject jsonObj, String key)
    {
        if (exists(jsonObj, key))
        {
            try
            {
                return jsonObj.getBoolean(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean exists(JSONObject jsonObj, String key)
    {
        return jsonObj.has(key);
    }
}
