/*
 * The settings screen: the account row, units (pref_key_metric) and gender (pref_key_gender). The
 * account row signs an anonymous user in with Facebook and a signed-in user out, dropping the
 * account's want list. Failures show over this screen, which hands Facebook its results. The
 * screens that listen on the preferences react by themselves; a signed-in user's gender change is
 * first sent to the profile. After either, the result extra "u" tells MainActivity to reload the
 * feed.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.facebook.Session;

import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, User.UserLoginListener {

    private Preference mAccount;
    private boolean mWasLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setContext(this);
        addPreferencesFromResource(R.xml.preferences);

        mAccount = findPreference("pref_key_account");
        mAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                User user = User.getInstance();
                if (user.isLoggedIn()) {
                    user.logout();
                    WantedDataSource.destroyInstance();
                }
                else {
                    user.setAuthWithFacebook(true);
                    user.login();
                }
                return true;
            }
        });
        mWasLoggedIn = User.getInstance().isLoggedIn();
        User.getInstance().addLoginListener(this);
        userLoginFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        User.getInstance().removeLoginListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Shows the account, and hands back "u" once the user has signed in or out.
     */
    @Override
    public void userLoginFinished() {
        boolean loggedIn = User.getInstance().isLoggedIn();
        if (loggedIn) {
            mAccount.setTitle(Settings.getString("pref_key_account_name"));
            mAccount.setSummary(Settings.getString("pref_key_account_email"));
        }
        else {
            mAccount.setTitle(R.string.button_facebook);
            mAccount.setSummary(null);
        }
        if (loggedIn != mWasLoggedIn) {
            setResult(RESULT_OK, new Intent().putExtra("u", true));
        }
        mWasLoggedIn = loggedIn;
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
