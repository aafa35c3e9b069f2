/*
 * Fetches current weather for the stored device location from OpenWeatherMap and keeps the latest
 * result in RuntimeStorage.forecast and in Settings. The constructor restores a saved forecast.
 * update() reuses the forecast while it is fresh; otherwise it starts an AsyncTask that downloads
 * JSON in the background, then parses it, saves it and notifies the listener in onPostExecute.
 * Changing the metric preference clears the cache and calls update() again. The listener is held
 * weakly, so it is notified only while something else keeps it alive.
 */
package ru.fendelia.goodlook.data;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;

public class WeatherDataSource implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String OPEN_WEATHER_MAP_KEY = "YOUR_OPENWEATHERMAP_APP_ID";

    private WeakReference<WeatherDataListener> mDataUpdateListener;
    /**
     * Stops update() from starting a second request while one is running. It is reset when a
     * cached forecast is used, when no request can be made, at the end of onPostExecute, and when
     * the units change.
     */
    private boolean mUpdating;

    // -- public interface --

    public WeatherDataSource() {
        // A forecast is restored only when an icon name was saved. After a units change the icon
        // is stored as null, so no forecast in the old units is restored.
        String iconName = Settings.getString("pref_key_forecast_icon");
        if (iconName != null) {
            int temp = Settings.getInt("pref_key_forecast_temp");
            RuntimeStorage.forecast = new Forecast(temp, iconName);
        }
    }

    /**
     * A null listener detaches: the weak reference is cleared and dropped, so later callbacks are
     * skipped.
     */
    public void setUpdateListener(WeatherDataListener listener) {
        if (listener != null) {
            this.mDataUpdateListener = new WeakReference<>(listener);
        }
        else {
            if (mDataUpdateListener != null)
                mDataUpdateListener.clear();
            mDataUpdateListener = null;
        }
    }

    public void update() {
        if (mUpdating)
            return;
        mUpdating = true;

        boolean needUpdate = true;
        Date now = new Date();
        // Example: now 1000 s and stored 700 s gives 300 < 600, so the cached forecast is
        // delivered at once with no request. The stored 0 written after a units change makes the
        // cache stale.
        long prevTimestamp = Settings.getLong("pref_key_forecast_timestamp");
        // Cached forecast is considered fresh for 10 minutes (timestamps are in seconds)
        if ((now.getTime() / 1000L) - prevTimestamp < 600L) {
            needUpdate = false;
            mUpdating = false;
            WeatherDataListener listener;
            if (mDataUpdateListener != null && (listener = mDataUpdateListener.get()) != null)
                listener.weatherLoaded(RuntimeStorage.forecast);
        }
        // A fresh timestamp with nothing in memory still forces a download.
        if (!needUpdate && RuntimeStorage.forecast == null)
            needUpdate = true;

        // No request is made without connectivity or a known location, because the URL needs
        // coordinates; the guard is released so that a later update() can make it.
        if (!needUpdate ||
            !Api.isNetworkAvailable(false) ||
            RuntimeStorage.currentLocation == null) {
            mUpdating = false;
            return;
        }
        mUpdating = true;

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String...params) {
                // Runs off the main thread. A bad URL or an I/O failure leaves null, so
                // onPostExecute skips parsing.
                String textResult = null;
                try
                {
                    URL url = new URL(params[0]);
                    HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setDoInput(true);
                    httpcon.setRequestMethod("GET");

                    // Lines are joined without separators, which does not change the meaning of
                    // JSON.
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null)
                            sb.append(line);
                    }
                    finally {
                        httpcon.disconnect();
                    }
                    textResult = sb.toString();
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                return textResult;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the listener is called there.
                if (result != null) {
                    Forecast forecast = null;
                    try {
                        // Expects "weather" to be a non-empty list whose first entry has "icon",
                        // and "main" to hold "temp". A missing piece throws and is caught, leaving
                        // forecast null so nothing is stored.
                        Map<String, Object> weatherResponse = Utils.jsonObjectMapper.readValue(result, Map.class);
                        List<Map<String, String>> weatherList = (List) weatherResponse.get("weather");
                        Map<String, String> weather = weatherList.get(0);
                        String iconName = weather.get("icon");

                        Map<String, Object> mainObject = (Map) weatherResponse.get("main");
                        int temperature = Utils.toInt(mainObject.get("temp"));
                        forecast = new Forecast(temperature, iconName);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (forecast != null) {
                        Date now = new Date();
                        long timestamp = now.getTime() / 1000L;
                        RuntimeStorage.forecast = forecast;

                        // The timestamp is in seconds to match the freshness check in update().
                        // These three values are the ones the constructor restores.
                        Settings.putLong("pref_key_forecast_timestamp", timestamp);
                        Settings.putInt("pref_key_forecast_temp", forecast.temperature);
                        Settings.putString("pref_key_forecast_icon", forecast.iconName);

                        WeatherDataListener listener;
                        if (mDataUpdateListener != null && (listener = mDataUpdateListener.get()) != null) {
                            listener.weatherLoaded(RuntimeStorage.forecast);
                        }
                    }
                }
                // Reset in every outcome, including a failed download or parse, so the next
                // update() can retry.
                mUpdating = false;
            }
        };

        // Units follow the metric preference. Switching it fires onSharedPreferenceChanged, which
        // fetches again.
        String system;
        if (Settings.getBoolean("pref_key_metric")) {
            system = "metric";
        }
        else {
            system = "imperial";
        }

        Location location = RuntimeStorage.currentLocation;
        // Formats with Utils.defaultLocale rather than the device locale, since %f output depends
        // on the locale's decimal separator.
        String url = String.format(Utils.defaultLocale,
                "http://api.openweathermap.org/data/2.5/weather?lon=%f&lat=%f&units=%s&APPID=%s",
                location.getLongitude(), location.getLatitude(), system, OPEN_WEATHER_MAP_KEY);

        task.execute(url);
    }

    // -- events --

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the units key matters. Clearing the in-memory forecast and zeroing the timestamp
        // makes update() download in the new units. mUpdating is reset first so a pending request
        // cannot block it.
        if (key.equals("pref_key_metric")) {
            mUpdating = false;
            RuntimeStorage.forecast = null; // Force refresh
            Settings.putLong("pref_key_forecast_timestamp", 0);
            Settings.putInt("pref_key_forecast_temp", 0);
            Settings.putString("pref_key_forecast_icon", null);
            update();
        }
    }

    /**
     * The temperature is in the units that were requested when it was fetched.
     */
    public static final class Forecast {
        public int temperature;
        public String iconName;

        public Forecast(int temperature, String iconName) {
            this.temperature = temperature;
            this.iconName = iconName;
        }

        /**
         * Builds the image URL from the icon code the API returned.
         */
        public String getIconUrl() {
            return String.format(Utils.defaultLocale, "http://openweathermap.org/img/w/%s.png", iconName);
        }
    }

    // -- interfaces --

    public interface WeatherDataListener {
        /**
         * Called on the main thread, either from update() with the cached forecast, which may be
         * null, or after a successful download.
         */
        void weatherLoaded(Forecast forecast);
    }
}
