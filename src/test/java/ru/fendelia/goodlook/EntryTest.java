/*
 * End-to-end tests of the feed's like, want and share buttons, the entry and item screens, the
 * want list and the settings screen. Each test starts through toMain, either signed in or not,
 * then taps views and checks the visible texts, the stored settings, the backend's stats and the
 * results handed back between screens. Stopping the backend partway through makes later calls
 * fail, which exercises the rollbacks.
 */
package ru.fendelia.goodlook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The very tall screen lays out many feed rows at once, so button(row, id) can reach them without
 * scrolling.
 */
@Config(qualifiers = "w320dp-h2000dp")
public class EntryTest extends AppTestBase {

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private Button button(int row, int id) {
        // row is the index among laid-out children, not an adapter position.
        return (Button) list().getChildAt(row).findViewById(id);
    }

    private Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void tapLook(int row, int x, int y) throws InterruptedException {
        ImageView look = (ImageView) list().getChildAt(row).findViewById(R.id.image_view);
        // Only an ACTION_UP is sent. The tests expect the point 20,20 to fall inside the coat's
        // map, which starts at 0,0 in data.
        look.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void menu(int id) throws Exception {
        // The menu item starts an activity, and next opens it.
        shadowOf(activity).clickMenuItem(id);
        next();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstItem(Map<String, Object> look) {
        return ((List<Map<String, Object>>) look.get("items")).get(0);
    }

    @Test
    public void anonymousLikeIsKeptOnTheDeviceAcrossLaunches() throws Exception {
        toMain(false);
        Button like = button(0, R.id.button_like);
        like.performClick();
        // The label is followed by two non-breaking spaces and the count. Entry 1 starts with 2
        // likes, so 3 shows at once and again after settling.
        assertEquals("Liked\u00a0\u00a03", like.getText().toString());
        settle();
        assertEquals("Liked\u00a0\u00a03", like.getText().toString());

        // Only memory is wiped. The like survives because AnonymousLikesStorage can be read back
        // from Settings, and launch reuses the same backend.
        newProcess();
        launch();
        next();
        assertTrue(AnonymousLikesStorage.hasLocalLikeForItemId(1));
        like = button(0, R.id.button_like);
        assertEquals("Liked\u00a0\u00a03", like.getText().toString());

        like.performClick();
        settle();
        assertEquals("Like\u00a0\u00a02", like.getText().toString());
        assertFalse(AnonymousLikesStorage.hasLocalLikeForItemId(1));

        // a refused like is taken back on the device too, in the list and on the item screen
        backend.stop();
        // With the backend stopped the like fails, so the button and the stored like both return
        // to their state before the tap.
        like.performClick();
        settle();
        assertEquals("Like\u00a0\u00a02", like.getText().toString());
        assertFalse(AnonymousLikesStorage.hasLocalLikeForItemId(1));
        tapLook(0, 20, 20);
        next();
        activity.findViewById(R.id.button_like).performClick();
        settle();
        assertEquals("Like", ((Button) activity.findViewById(R.id.button_like)).getText().toString());
        // Id 11 is the coat, the first item of entry 1, which the tap at 20,20 opened.
        assertFalse(AnonymousLikesStorage.hasLocalLikeForItemId(11));
    }

    @Test
    public void refusedLikeAndWantRollBackWithTheirToasts() throws Exception {
        toMain(true);
        backend.stop();
        Button like = button(0, R.id.button_like);
        // Signed in, a failed like returns the count to 2, shows its toast and enables the button
        // again.
        like.performClick();
        settle();
        assertEquals("Like\u00a0\u00a02", like.getText().toString());
        assertEquals("Could not like it.", toast());
        assertTrue(like.isEnabled());

        Button want = button(0, R.id.button_want);
        want.performClick();
        settle();
        assertEquals("Want", want.getText().toString());
        assertEquals("Could not add it to your want list.", toast());
    }

    @Test
    public void signedInWantGoesToTheServerAndTheWantList() throws Exception {
        toMain(true);
        // Row 1 holds entry 2, the article.
        Button want = button(1, R.id.button_want);
        want.performClick();
        // A signed-in want disables the button until the server answers, and it is not stored in
        // the device's want list.
        assertFalse(want.isEnabled());
        settle();
        assertTrue(want.isEnabled());
        assertEquals("Wanted", want.getText().toString());
        assertNull(Settings.getString("pref_key_local_wants"));

        menu(R.id.action_want);
        assertEquals(WantActivity.class, activity.getClass());
        // The last visible text is left out of the comparison.
        assertEquals(Arrays.asList("Autumn article"), texts().subList(0, texts().size() - 1));
        assertEquals(1, WantedDataSource.getInstance().getCount());

        // unwanted on the entry screen: the want list follows
        list().performItemClick(list().getChildAt(0), 0, 0);
        next();
        assertEquals(ItemActivity.class, activity.getClass());
        button(0, R.id.button_want).performClick();
        settle();
        // Unwanting on the entry screen empties the want list without any toast.
        back();
        assertEquals(0, list().getAdapter().getCount());
        assertNull(toast());
    }

    @Test
    public void anonymousWantListOpensTheEntryScreenWhoseLookItemsReturnTheirChanges() throws Exception {
        toMain(false);
        // want, unwant, want: each is done on the device at once
        Button want = button(0, R.id.button_want);
        // Anonymous wants take effect on the device at once, so the button stays enabled. Three
        // taps end in the wanted state.
        for (int tap = 0; tap < 3; tap++) {
            want.performClick();
            assertTrue(want.isEnabled());
        }
        settle();
        assertTrue(Settings.getString("pref_key_local_wants").contains("\"id\":1"));

        menu(R.id.action_want);
        assertTrue(texts().contains("Red look"));
        list().performItemClick(list().getChildAt(0), 0, 0);
        next();
        assertEquals(ItemActivity.class, activity.getClass());
        // The entry screen shows the entry's formatted date, its description and its wanted state.
        assertTrue(texts().containsAll(Arrays.asList("December 1, 2026", "Red look", "Wanted")));
        // rebuilt from its saved state, the screen keeps its entry
        Activity rebuilt = Robolectric.buildActivity(ItemActivity.class, activity.getIntent()).setup().recreate().get();
        assertEquals(1, ((ListView) rebuilt.findViewById(android.R.id.list)).getAdapter().getCount());

        tapLook(0, 20, 20);
        next();
        assertEquals(OneLookItemActivity.class, activity.getClass());
        activity.findViewById(R.id.button_like).performClick();
        settle();
        back();
        // A like made on the item screen comes back through the results to the first item of the
        // entry shown under the tag "ITEM".
        ItemFragment entry = (ItemFragment) ((ItemActivity) activity).getSupportFragmentManager().findFragmentByTag("ITEM");
        assertEquals(true, firstItem(entry.getItem()).get("is_liked"));
    }

    @Test
    public void itemScreenShowsTheItemAndHandsItsChangesBack() throws Exception {
        toMain(true);
        tapLook(0, 20, 20);
        next();
        // The price is the amount followed by the currency, as in 120 EUR.
        assertEquals(Arrays.asList("120 EUR", "Coat", "Shop", "Wool", "Buy", "Want", "Share", "Like"),
                texts().subList(0, texts().size() - 1));
        // rebuilt from its saved state, the screen keeps its item
        Activity rebuilt = Robolectric.buildActivity(OneLookItemActivity.class, activity.getIntent()).setup().recreate().get();
        assertEquals("Coat", ((TextView) rebuilt.findViewById(R.id.name_text_view)).getText().toString());
        View picture = activity.findViewById(R.id.image_view);
        // The picture takes the item's width and height from data, 100 by 150.
        assertEquals(100, picture.getLayoutParams().width);
        assertEquals(150, picture.getLayoutParams().height);

        activity.findViewById(R.id.button_buy).performClick();
        settle();
        assertEquals("http://shop.example/coat", nextIntent().getDataString());
        // Buy opens the seller's URL and records a "shop" event for item 11 in the backend's
        // stats.
        assertTrue(backend.stats.contains(Map.of("subject", "item", "id", "11", "event", "shop")));

        activity.findViewById(R.id.button_like).performClick();
        activity.findViewById(R.id.button_want).performClick();
        assertFalse(activity.findViewById(R.id.button_want).isEnabled());
        settle();
        assertTrue(activity.findViewById(R.id.button_want).isEnabled());
        // The count goes from 0 to 1.
        assertEquals("Liked\u00a0\u00a01", ((Button) activity.findViewById(R.id.button_like)).getText().toString());
        assertEquals("Wanted", ((Button) activity.findViewById(R.id.button_want)).getText().toString());

        activity.findViewById(R.id.button_share).performClick();
        settle();
        Intent shared = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coat\nhttp://shop.example/coat\n\n" + activity.getString(R.string.share_app_link), shared.getStringExtra(Intent.EXTRA_TEXT));

        back();
        // Going back hands the coat's changes to the feed entry.
        Map<String, Object> coat = firstItem(feedEntry(1));
        assertEquals(true, coat.get("is_liked"));
        assertEquals(1, coat.get("number_of_likes"));
    }

    @Test
    public void shareCarriesTheTextTheLinkAndThePicture() throws Exception {
        for (String type : new String[] {"look", "article", "video", "moodboard"}) {
            // The ids are 7 plus the growing list size, so 13 to 16. Map.of is wrapped in a
            // HashMap because its result cannot be changed, and none of these entries has a name,
            // description or link.
            entries().add(new HashMap<String, Object>(Map.of("id", 7 + entries().size(), "type", type, "items", List.of())));
        }
        toMain(false);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        String appLink = activity.getString(R.string.share_app_link);

        button(0, R.id.button_share).performClick();
        settle();
        Intent shared = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        // A look shares its items' names, one per line, then a blank line and the app link.
        assertEquals("Coat\nBoots\n\n" + appLink, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", shared.getType());
        byte[] picture = Files.readAllBytes(new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        assertEquals((byte) 0xFF, picture[0]);
        // The file starts with FF D8, the JPEG start-of-image marker.
        assertEquals((byte) 0xD8, picture[1]);

        button(1, R.id.button_share).performClick();
        settle();
        shared = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Autumn article\nhttp://mag.example/a\n\n" + appLink, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", shared.getType());

        // entries with no name, description or link share the fallback text of their type
        int[] fallbacks = {R.string.sharable_new_look, R.string.sharable_new_article, R.string.sharable_new_video, R.string.sharable_new_moodboard};
        for (int i = 0; i < fallbacks.length; i++) {
            // The four added entries sit at adapter positions 5 to 8. The row index is the
            // position minus the first visible one.
            list().setSelection(5 + i);
            settle();
            button(5 + i - list().getFirstVisiblePosition(), R.id.button_share).performClick();
            settle();
            shared = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            // Fallback texts are followed by a single newline before the link.
            assertEquals(activity.getString(fallbacks[i]) + "\n" + appLink, shared.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeTheUnitsAndTheAnonymousFeed() throws Exception {
        // The location 10,10 matches the weather entry with a temperature of 12.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(10);
        location.setLongitude(10);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        toMain(false);
        // Entry 6, marked with gender f, is missing until the gender is set to woman.
        assertEquals(5, feed().size());

        menu(R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) activity;
        ((CheckBoxPreference) settings.findPreference("pref_key_metric")).setChecked(false);
        ((ListPreference) settings.findPreference("pref_key_gender")).setValue("woman");
        settle();
        // back delivers the settings screen's "u" result, and the feed reloads with 6 entries.
        back();
        assertEquals(6, feed().size());
        // With metric off, 12 °C becomes 12 × 9/5 + 32 = 53.6, shown as +54F.
        assertEquals("+54F", ((TextView) list().getChildAt(0).findViewById(R.id.label_temp)).getText().toString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void signedInGenderChangeGoesToTheProfileBeforeTheFeedReloads() throws Exception {
        toMain(true);
        // Ann's profile is female, so entry 6 is shown. Choosing man first sends sex=male to the
        // profile, then the reload drops the entry.
        assertEquals(6, feed().size());

        menu(R.id.action_settings);
        ((ListPreference) ((PreferenceActivity) activity).findPreference("pref_key_gender")).setValue("man");
        settle();
        back();
        assertEquals(5, feed().size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsAccountRowSignsInWithTheDeviceDataAndSignsOut() throws Exception {
        toMain(false);
        // Entries 1 and 2 are liked and wanted on the device before signing in.
        for (int row = 0; row < 2; row++) {
            button(row, R.id.button_like).performClick();
            button(row, R.id.button_want).performClick();
        }
        settle();
        String anonymousToken = User.getInstance().getAccessToken();

        // no Facebook token: the failure shows, and nothing changes
        menu(R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) activity;
        // Position 0 of the settings list is the account row.
        settings.getListView().performItemClick(null, 0, 0);
        settle();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals("Could not sign in with Facebook.", shadowOf(refusal).getMessage().toString());
        // The refusal dialog is built on the settings activity itself.
        assertSame(settings, ((ContextWrapper) refusal.getContext()).getBaseContext());
        assertEquals("Sign in with Facebook", settings.findPreference("pref_key_account").getTitle());
        assertEquals(anonymousToken, User.getInstance().getAccessToken());
        // A failed sign-in sets no result, so the code stays canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        // With the token set, signing in carries the device's likes and wants over to the account.
        System.setProperty(Session.TOKEN_PROPERTY, FACEBOOK_TOKEN);
        settings.getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals("Ann", settings.findPreference("pref_key_account").getTitle());
        assertEquals("ann@example.com", settings.findPreference("pref_key_account").getSummary());
        back();
        assertEquals(6, feed().size());
        for (int id = 1; id <= 2; id++) {
            assertEquals(true, feedEntry(id).get("is_liked"));
            assertEquals(true, feedEntry(id).get("is_wanted"));
        }

        menu(R.id.action_settings);
        settings = (PreferenceActivity) activity;
        settings.getListView().performItemClick(null, 0, 0);
        settle();
        // Signing out returns to an anonymous token and drops the account's want list, so the feed
        // shows nothing liked or wanted.
        assertTrue(User.getInstance().getAccessToken().startsWith("anon-"));
        assertEquals("Sign in with Facebook", settings.findPreference("pref_key_account").getTitle());
        back();
        assertEquals(false, feedEntry(1).get("is_liked"));
        assertEquals("Want", button(0, R.id.button_want).getText().toString());
    }
}
