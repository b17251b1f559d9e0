/*
 * Saves strings in the private preferences file armage and reads them back, giving the caller's
 * default for a key never saved.
 */
package com.dallenex.armage1;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtils {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("armage", Context.MODE_PRIVATE);
    }

    public static void saveValue(Context context, String key, Object value) {
        // A value that is not a String throws ClassCastException at this cast.
        getPreferences(context).edit().putString(key, (String) value).apply();
    }

    public static Object getValue(Context context, String key, Object defValue) {
        Object value = getPreferences(context).getAll().get(key);
        return value == null ? defValue : value;
    }
}
