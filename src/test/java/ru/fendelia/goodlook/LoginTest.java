/*
 * Robolectric tests of signing in. They cover the login screen's two pages (the sign-in choice,
 * then the gender choice), anonymous and Facebook tokens, their renewal on later launches, and
 * refusals by Facebook or the backend. Each test drives the screen through the AppTestBase
 * helpers. It then checks visible texts, view visibility, Settings values and the User singleton.
 * The Session.TOKEN_PROPERTY system property steers the Facebook step: a token the backend knows
 * signs in, an unknown one is refused by the backend, and none brings up a dialog.
 */
package ru.fendelia.goodlook;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    private boolean shown(int id) {
        // isShown is true only when the view and all its ancestors are visible, so it tells which
        // login page is displayed.
        return activity.findViewById(id).isShown();
    }

    @Test
    public void firstLaunchChoosesGenderAndSkipsToTheFeed() throws Exception {
        launch();
        assertEquals(Arrays.asList("Looks", "Sign in with Facebook", "Skip"), texts());

        click(R.id.button_skip);
        assertTrue(shown(R.id.login_page_1));
        assertFalse(shown(R.id.button_skip));
        assertTrue(shown(R.id.mark_man));
        click(R.id.button_woman);
        assertEquals("woman", Settings.getString("pref_key_gender"));
        assertTrue(shown(R.id.mark_woman));
        assertFalse(shown(R.id.mark_man));

        // Back on page 1 returns to page 0 instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shown(R.id.login_page_0));
        assertFalse(activity.isFinishing());

        click(R.id.button_skip);
        click(R.id.button_done);
        // Done without Facebook obtains an anonymous token, which the backend names anon- followed
        // by its issue counter.
        assertTrue(User.getInstance().getAccessToken().startsWith("anon-"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class, next().getClass());
    }

    @Test
    public void backOnTheFirstPageLeavesTheApp() throws Exception {
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookSignInLoadsTheProfileAndPushesLocalData() throws Exception {
        // Likes and wants saved while signed out: one liked id and one want record. After Facebook
        // sign-in the like preference is gone, and one want is counted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_local_likes", "2")
                .putString("pref_key_local_wants", "[{\"id\": 3, \"is_wanted\": false}]").commit();
        // FACEBOOK_TOKEN makes the Facebook session succeed with a token listed among the
        // backend's users.
        System.setProperty(Session.TOKEN_PROPERTY, FACEBOOK_TOKEN);
        launch();
        click(R.id.button_facebook);
        assertTrue(User.getInstance().isLoggedIn());
        assertEquals(Arrays.asList("Whose looks do you want to see?", "Man", "Woman", "Done"), texts());
        activity.onBackPressed();
        assertEquals(Arrays.asList("Looks", "Facebook connected", "Continue"), texts());
        assertFalse(activity.findViewById(R.id.button_facebook).isEnabled());
        click(R.id.button_skip);
        assertTrue(shown(R.id.login_page_1));
        assertEquals("woman", Settings.getString("pref_key_gender"));
        assertEquals("Ann", Settings.getString("pref_key_account_name"));
        assertEquals("ann@example.com", Settings.getString("pref_key_account_email"));
        assertNull(Settings.getString("pref_key_local_likes"));
        assertEquals(1, WantedDataSource.getInstance().getCount());

        // a changed gender goes to the profile before the feed opens: the signed-in feed follows it
        click(R.id.button_man);
        click(R.id.button_done);
        next();
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(5, feed().size());
        // With man chosen, the backend's gender filter drops entry 6. Entry 2 comes back liked
        // because of the pushed local like.
        assertNull(feedEntry(6));
        assertEquals(true, feedEntry(2).get("is_liked"));
    }

    @Test
    public void refusedFacebookSignInRestoresTheButtons() throws Exception {
        launch();
        click(R.id.button_facebook);
        // With no token property, the Facebook step shows a dialog, while both buttons stay shown
        // and the progress bar stays hidden.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shown(R.id.button_facebook));
        assertTrue(shown(R.id.button_skip));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // An unknown token gets past Facebook, but the backend's facebook_oauth route answers 401,
        // which leads to the sign-in toast.
        System.setProperty(Session.TOKEN_PROPERTY, "fb-token-unknown");
        click(R.id.button_facebook);
        assertEquals("Could not sign in. Please try again.", toast());
        assertFalse(User.getInstance().isLoggedIn());
        assertTrue(shown(R.id.button_facebook));
    }

    @Test
    public void failedTokenRequestShowsItsToastAndStays() throws Exception {
        launch();
        // With the backend stopped, the client-credentials token request fails, so the toast shows
        // and the login screen stays open.
        backend.stop();
        click(R.id.button_skip);
        click(R.id.button_done);
        assertEquals("Could not sign in. Please try again.", toast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void repeatLaunchRenewsTheTokenAndOpensTheFeed() throws Exception {
        toMain(false);
        String firstToken = User.getInstance().getAccessToken();
        assertTrue(Settings.getBoolean("pref_key_was_first_run"));

        // A new process with an expiry of 0 makes the next launch renew. The token differs because
        // the backend numbers every token it issues.
        newProcess();
        Settings.putLong("pref_key_token_exp_timestamp", 0);
        launch();
        assertEquals(MainActivity.class, next().getClass());
        assertFalse(firstToken.equals(User.getInstance().getAccessToken()));
    }

    @Test
    public void refusedFacebookRenewalFallsBackToTheAnonymousFeed() throws Exception {
        toMain(true);
        newProcess();
        // toMain(true) signed in with Facebook. With the token property cleared, the renewal is
        // refused through a dialog.
        System.clearProperty(Session.TOKEN_PROPERTY);
        Settings.putLong("pref_key_token_exp_timestamp", 0);
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The main screen still opens, nothing else starts, and the user is signed out. The feed
        // then holds six entries.
        assertEquals(MainActivity.class, next().getClass());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(User.getInstance().isLoggedIn());
        assertTrue(shown(android.R.id.list));
        assertEquals(6, feed().size());
    }

    @Test
    public void tokenExpiringOnTheMainScreenIsRenewedThroughFacebookForTheFeed() throws Exception {
        toMain(true);
        newProcess();
        launch();
        next();
        // The expiry is zeroed after the main screen is up. Choosing drawer row 1 therefore renews
        // through Facebook first and then loads that type's two entries.
        Settings.putLong("pref_key_token_exp_timestamp", 0);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 0);
        settle();
        assertTrue(User.getInstance().isLoggedIn());
        assertEquals(2, feed().size());
    }
}
