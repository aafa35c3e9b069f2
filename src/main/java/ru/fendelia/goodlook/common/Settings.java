/*
 * Gives typed reads and writes on the default shared preferences. Each call resolves the
 * preferences through the activity that Utils holds, and caches that activity's application
 * context so that calls still work after the activity is gone. Writes use apply, which updates
 * memory at once and writes to disk later. Lists of maps are stored as JSON strings under a single
 * key.
 */
package ru.fendelia.goodlook.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed access to the app's default shared preferences, the ones the screens listen on.
 */
public class Settings {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static Context context;

    private static SharedPreferences preferences() {
        Activity activity = Utils.getContext();
        if (activity != null) {
            // The application context is cached rather than the activity, so no screen is kept
            // alive by this static field.
            context = activity.getApplicationContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false here; getString gives null, and getInt and getLong give 0.
        return preferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return preferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static List<HashMap<String, Object>> getArray(String key) throws IOException {
        String json = getString(key);
        // An absent key gives null, and JSON that fails to parse is thrown as an IOException.
        return json == null ? null : mapper.readValue(json, new TypeReference<List<HashMap<String, Object>>>() {});
    }

    public static void saveArray(String key, List<? extends Map<String, Object>> items) {
        try {
            putString(key, mapper.writeValueAsString(items));
        }
        catch (JsonProcessingException e) {
            // The checked Jackson exception is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
