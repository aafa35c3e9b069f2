package ru.fendelia.goodlook.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import ru.fendelia.goodlook.data.WeatherDataSource;

/**
 * State shared by the screens while the app runs; clear() empties it when the app is left.
 */
public class RuntimeStorage {

    public static boolean isTablet;
    public static boolean isLocationAvailable;
    public static String LANG;
    public static ArrayList<HashMap<String, String>> types;
    public static Location currentLocation;
    public static WeatherDataSource.Forecast forecast;

    public static void clear() {
        isTablet = false;
        isLocationAvailable = false;
        LANG = null;
        types = null;
        currentLocation = null;
        forecast = null;
    }
}
