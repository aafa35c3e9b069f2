/*
 * The settings screen: units (pref_key_metric) and gender (pref_key_gender). The screens that
 * listen on the preferences react by themselves; a signed-in user's gender change is first sent to
 * the profile, and the result extra "u" then tells MainActivity to reload the feed.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.data.User;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        User user = User.getInstance();
        if ("pref_key_gender".equals(key) && user.isLoggedIn()) {
            String sex = "man".equals(Settings.getString("pref_key_gender")) ? "male" : "female";
            user.updateProfile(new User.CompletionHandler() {
                @Override
                public void onComplete(boolean succeeded) {
                    setResult(RESULT_OK, new Intent().putExtra("u", true));
                }
            }, "sex", sex);
        }
    }
}
