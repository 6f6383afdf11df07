/*
 * Stores and reads single values in the private CUPACE_PREFERENCES file, choosing the typed
 * SharedPreferences accessor from the runtime type of the value or default. Writes go through
 * EditorCompat, which prefers apply() and falls back to commit().
 */
package com.EvbeDor.cutoutpaste.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefsUtils {
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor sp = context.getSharedPreferences("CUPACE_PREFERENCES", Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            sp.putString(key, (String) value);
        } else if (value instanceof Integer) {
            sp.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            sp.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            sp.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            sp.putLong(key, (Long) value);
        } else {
            // Any other type is saved as its toString text, so reading it back needs a String
            // default.
            sp.putString(key, value.toString());
        }
        EditorCompat.applyEditor(sp);
    }

    /**
     * The default's type picks the getter and so the returned type, which callers cast; a default
     * of any other type, or null, returns null without reading.
     */
    public static Object getPreference(Context context, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences("CUPACE_PREFERENCES", Context.MODE_PRIVATE);
        if (defValue instanceof String) {
            return sp.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        return null;
    }

    private static class EditorCompat {
        public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                // applyMethod is looked up once when the class loads; apply() writes
                // asynchronously, and if it is missing or invoking it throws, the synchronous
                // commit() runs instead.
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }

        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch(NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
