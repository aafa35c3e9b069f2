/*
 * An entry screen that sets up process-wide state before its layout loads: the tablet flag and
 * orientation, Utils context, first-run defaults, anonymous likes, language, the shared JSON
 * mapper, the formatter locale and the User singleton. A back press either returns the login
 * fragment to page 0 or clears those shared stores and leaves. Every activity result is passed on
 * to the active Facebook session.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

public class LoginActivity extends FragmentActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Stored first because it decides the orientation below.
        RuntimeStorage.isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (RuntimeStorage.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Utils.setContext(this);

        // While the first-run flag reads false, metric units are switched on and gender set to
        // "man"; this code does not set the flag itself.
        if (!Settings.getBoolean("pref_key_was_first_run")) {
            Settings.putBoolean("pref_key_metric", true);
            Settings.putString("pref_key_gender", "man");
        }

        AnonymousLikesStorage.fill();

        // A failure is only logged, leaving LANG as it was.
        try {
            RuntimeStorage.LANG = Locale.getDefault().getLanguage();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // This mapper is the one Utils.jsonObjectMapper gives the rest of the app, e.g. for
        // parsing the feed's promo response, so it must be set before any screen parses JSON.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new SimpleModule("ApiModule"));
        Utils.jsonObjectMapper = mapper;

        Utils.formatterLocale = Locale.getDefault();

        // Called for its side effect of creating the singleton now; the return value is unused.
        User.getInstance();

		setContentView(R.layout.activity_login);
	}

	@Override
	public void onBackPressed() {
        LoginFragment lf = (LoginFragment)getSupportFragmentManager().findFragmentByTag("login_fragment");

        // With no login fragment, or one that cannot go back, all shared stores are torn down
        // before leaving; otherwise back returns to the first page instead of exiting.
        if (lf == null || !lf.getCanGoBack()) {
            User.destroyInstance();
            Utils.clear();
            RuntimeStorage.clear();
            WantedDataSource.destroyInstance();
            AnonymousLikesStorage.clear();

            super.onBackPressed();
        }
        else {
            lf.goToPage(0);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded, whatever its request code.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
