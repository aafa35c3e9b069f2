/*
 * Robolectric tests of the main screen's feed. Each test reaches the feed through the AppTestBase
 * helpers (toMain, launch, next, settle). It then checks the ListView rows, the drawer of types,
 * the activities started, the toasts and the stats the backend recorded. Rows are addressed by
 * adapter position, and clickRow turns that into the child view ListView expects. Tests that set a
 * GPS fix before the screen opens see an extra weather row ahead of the entries.
 */
package ru.fendelia.goodlook;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.common.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000 dp tall screen keeps every feed row laid out as a child, which the getChildAt calls
 * below rely on. One test overrides this with a 480 dp height.
 */
@Config(qualifiers = "w320dp-h2000dp")
public class FeedTest extends AppTestBase {

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Takes the next activity start recorded by the application's shadow. Null means the last tap
     * started nothing.
     */
    private Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void clickRow(ListView list, int position) throws InterruptedException {
        // ListView children are indexed from the first visible row, so with row 1 first visible,
        // position 3 is child 2. The click is settled before the caller checks intents or toasts.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        settle();
    }

    private void setLocation(double latitude, double longitude) {
        // Builds a GPS fix stamped with the current time and makes it the shadow LocationManager's
        // last known location for that provider.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void feedShowsEachTypeOfRow() throws Exception {
        toMain(false);
        // With no type chosen and no location set, the feed holds the five entries and no weather
        // row.
        assertEquals(5, feed().size());
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "December 1, 2026", "Red look", "Autumn article", "Scarf video", "Moodboard by ANN", "Greys", "Ads")));
        ImageView picture = (ImageView) list().getChildAt(0).findViewById(R.id.image_view);
        assertEquals(300, picture.getLayoutParams().width);
        assertEquals(450, picture.getLayoutParams().height);
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, list().getChildAt(4).findViewById(R.id.button_like).getVisibility());
    }

    @Test
    public void feedPagesUntilTheTotalCount() throws Exception {
        // Two entries per page means the backend slices the five entries as 2, 2 and 1 for pages
        // 0, 1 and 2. Reaching five in both the feed and the adapter shows that loading went on
        // until total_count.
        data.put("page_size", 2);
        toMain(false);
        assertEquals(5, feed().size());
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void failedLoadShowsItsToastAndTheList() throws Exception {
        // One entry per page on the short screen leaves a single row loaded. Stopping the backend
        // then makes the load started by selecting row 1 fail.
        data.put("page_size", 1);
        toMain(false);
        assertEquals(1, feed().size());
        backend.stop();
        list().setSelection(1);
        settle();
        assertEquals("Could not load the feed.", toast());
        // The loaded entry plus a second row at position 1 remain, and tapping that row starts no
        // activity.
        assertEquals(2, list().getAdapter().getCount());
        clickRow(list(), 1);
        assertNull(nextIntent());

        // Clears the earlier toast so the next check sees only the one raised by choosing drawer
        // row 0 again.
        ShadowToast.reset();
        clickRow((ListView) activity.findViewById(R.id.left_drawer), 0);
        assertEquals("Could not load the feed.", toast());
        assertEquals(View.VISIBLE, list().getVisibility());

        // a failed renewal of the token answers the feed too
        Settings.putLong("pref_key_token_exp_timestamp", 0);
        clickRow((ListView) activity.findViewById(R.id.left_drawer), 0);
        assertEquals("Could not sign in. Please try again.", toast());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void mainScreenOpeningWithAnExpiredTokenRenewsItForTheDrawerAndTheFeed() throws Exception {
        // The expiry is zeroed between finishing login and opening the main screen. Both the
        // drawer's type list and the feed therefore depend on a renewed token; three types and
        // five entries show that both loaded.
        launch();
        click(R.id.button_skip);
        click(R.id.button_done);
        Settings.putLong("pref_key_token_exp_timestamp", 0);
        next();
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(5, feed().size());
    }

    @Test
    public void drawerTypesFilterTheFeed() throws Exception {
        toMain(false);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        // Drawer rows are TextViews showing the type names.
        assertEquals("Reading", ((TextView) drawer.getAdapter().getView(2, null, drawer)).getText().toString());

        // Choosing a type titles the action bar with it and reloads the feed filtered to that
        // type. Here only entry 1 matches.
        clickRow(drawer, 1);
        assertEquals("Outfits", ((MainActivity) activity).getSupportActionBar().getTitle());
        assertEquals(1, feed().size());
        assertEquals(1, ((Number) feed().get(0).get("id")).intValue());

        // Row 0 brings back the unfiltered feed of five.
        clickRow(drawer, 0);
        assertEquals("Looks", ((MainActivity) activity).getSupportActionBar().getTitle());
        assertEquals(5, feed().size());
    }

    @Test
    public void tappingEntriesOpensTheirLinks() throws Exception {
        toMain(false);
        // Slot 0 is null and skipped, because row 0 is the look, whose image tap opens
        // OneLookItemActivity instead. Rows 1 to 4 each open their link with ACTION_VIEW.
        String[] links = {null, "http://mag.example/a", "http://vimeo.example/1", "http://instagram.com/ann", "http://ads.example/sale"};
        for (int position = 1; position < links.length; position++) {
            clickRow(list(), position);
            Intent intent = nextIntent();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[position], intent.getDataString());
        }
        // The backend stores form parameters as text, so the ads click is recorded with id "5" as
        // a string.
        assertTrue(backend.stats.contains(Map.of("subject", "ads", "id", "5", "event", "click")));

        ImageView look = (ImageView) list().getChildAt(0).findViewById(R.id.image_view);
        // A single ACTION_UP at x 75, y 100 on the 300x450 look image opens the item at that
        // point. That is item 12 of look 1, passed as the serializable item map and the lookId
        // extra.
        look.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 75, 100, 0));
        Intent intent = nextIntent();
        assertEquals(OneLookItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, ((HashMap<?, ?>) intent.getSerializableExtra("item")).get("id"));
        assertEquals(1, intent.getIntExtra("lookId", -1));
    }

    @Test
    public void weatherRowFollowsTheLocationAndUnits() throws Exception {
        // The backend answers with the configured place nearest latitude 49, longitude 51, which
        // reads -5 °C.
        setLocation(49, 51);
        toMain(false);
        TextView temperature = (TextView) list().getChildAt(0).findViewById(R.id.label_temp);
        assertEquals("-5\u00b0C", temperature.getText().toString());
        assertNotNull(((ImageView) list().getChildAt(0).findViewById(R.id.image_weather)).getDrawable());
        // The weather row is a sixth adapter row at position 0, and tapping it starts nothing.
        assertEquals(6, list().getAdapter().getCount());
        clickRow(list(), 0);
        assertNull(nextIntent());

        // Turning pref_key_metric off redraws the same row in Fahrenheit: -5 × 9 / 5 + 32 gives
        // +23F.
        Settings.putBoolean("pref_key_metric", false);
        settle();
        assertEquals("+23F", temperature.getText().toString());

        // younger than 10 minutes: shown again without asking the weather service for the new place
        newProcess();
        // Had the service been asked about 11, 9 in imperial units, the backend would answer 12 ×
        // 9 / 5 + 32 = 53.6. Seeing +23F therefore shows the stored forecast was used.
        setLocation(11, 9);
        launch();
        next();
        assertEquals("+23F", ((TextView) list().getChildAt(0).findViewById(R.id.label_temp)).getText().toString());
    }

    @Test
    public void forecastArrivingAfterTheFeedAddsItsRow() throws Exception {
        toMain(false);
        // With no location known, only the five entries fill the list.
        assertEquals(5, list().getAdapter().getCount());
        // units changed while no location is known don't hold the weather back
        Settings.putBoolean("pref_key_metric", false);
        Settings.putBoolean("pref_key_metric", true);
        setLocation(11, 9);
        ((MainActivity) activity).onConnected(null);
        settle();
        assertEquals(6, list().getAdapter().getCount());
        assertEquals("+12\u00b0C", ((TextView) list().getChildAt(0).findViewById(R.id.label_temp)).getText().toString());
    }

    @Test
    public void promoOpensWithTheFeedAndItsTapOpensTheLink() throws Exception {
        // The promo map gives the backend's promo route an id, a target url, a stats url and an
        // image. With it present, the promo screen follows the feed.
        data.put("promo", Map.of("id", 50, "url", "http://shop.example/promo", "ads_url", "http://ads.example/promo",
                "files", Map.of("image_iphone", "/promo.png")));
        toMain(false);
        assertEquals(PromoActivity.class, next().getClass());
        activity.findViewById(R.id.promo_image_view).performClick();
        settle();
        assertEquals("http://shop.example/promo", nextIntent().getDataString());
        // The tap is recorded as subject promo with id "50" as text.
        assertTrue(backend.stats.contains(Map.of("subject", "promo", "id", "50", "event", "click")));

        // A PromoActivity built with no intent data finishes during setup.
        assertTrue(Robolectric.buildActivity(PromoActivity.class).setup().get().isFinishing());
    }
}
