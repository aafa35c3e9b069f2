/*
 * Stand-in for Google Analytics v3's EasyTracker (not served by any registry): it logs the screens
 * started and stopped and keeps the events it is sent, in the order they came.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static final EasyTracker instance = new EasyTracker();

    public final List<Map<String, String>> sentEvents = new ArrayList<Map<String, String>>();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> params) {
        sentEvents.add(params);
        Log.d(TAG, "send " + params);
    }
}
