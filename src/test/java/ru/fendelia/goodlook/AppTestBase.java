/*
 * Base class for tests that drive the whole app through Robolectric against the test backend.
 * Before each test, newProcess wipes the app's static state and data is rebuilt. launch writes
 * data to a temporary file, starts the backend only on the first call in a test, then starts the
 * launcher activity. next and back imitate the activity back stack: next pushes the current
 * activity with the intent it started, and back finishes the top activity and delivers its result
 * below. Every step ends in settle, so background calls have finished before the test checks
 * anything.
 */
package ru.fendelia.goodlook;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.facebook.Session;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its start against the backend stand-in, with test data of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * This matches the token of the single user in data, so setting it as the session token
     * property signs the app in as Ann.
     */
    protected static final String FACEBOOK_TOKEN = "fb-token-test";

    /** The stand-in's data; a test may change it before the first launch. */
    protected Map<String, Object> data;
    protected BackendServer backend;
    protected Activity activity;
    /**
     * Both stacks are pushed and popped together. stack holds the activities below the current
     * one, and started holds the intent each of them used to open the activity above it.
     */
    private final Deque<Activity> stack = new ArrayDeque<Activity>();
    private final Deque<Intent> started = new ArrayDeque<Intent>();

    @Before
    @SuppressWarnings("unchecked")
    public void resetApp() throws Exception {
        newProcess();
        // With the property cleared, a Facebook sign-in fails unless the test sets the property
        // again.
        System.clearProperty(Session.TOKEN_PROPERTY);
        // Single quotes are turned into double quotes before parsing, so no text in this data may
        // contain an apostrophe.
        data = new ObjectMapper().readValue(("{'page_size': 10,"
                + "'types': [{'abbr': 'look', 'name': 'Outfits'}, {'abbr': 'article', 'name': 'Reading'}],"
                + "'users': [{'facebook_token': '" + FACEBOOK_TOKEN + "', 'name': 'Ann', 'email': 'ann@example.com', 'sex': 'female'}],"
                + "'weather': [{'lat': 10, 'lon': 10, 'temp': 12, 'icon': '04d'}, {'lat': 50, 'lon': 50, 'temp': -5, 'icon': '13d'}],"
                + "'entries': ["
                + "{'id': 1, 'type': 'look', 'date': '2026-12-01T10:00:00Z', 'description': 'Red look', 'number_of_likes': 2,"
                + " 'files': {'thumb_iphone': '/l1.png'}, 'width': 600, 'height': 900, 'items': ["
                + "  {'id': 11, 'name': 'Coat', 'price': {'amount': 120, 'currency': 'EUR'}, 'seller': {'name': 'Shop', 'url': 'http://shop.example/coat'},"
                + "   'description': 'Wool', 'files': {'image_big': '/coat.png'}, 'width': 100, 'height': 150, 'map': {'x': 0, 'y': 0, 'width': 100, 'height': 150}},"
                + "  {'id': 12, 'name': 'Boots', 'price': {'amount': 0, 'currency': 'EUR'}, 'seller': {'name': 'Boot shop', 'url': 'http://shop.example/boots'},"
                + "   'files': {'image_big': '/boots.png'}, 'width': 100, 'height': 150, 'map': {'x': 100, 'y': 150, 'width': 100, 'height': 150}}]},"
                + "{'id': 2, 'type': 'article', 'date': '2026-12-02T10:00:00Z', 'name': 'Autumn article', 'url': 'http://mag.example/a'},"
                + "{'id': 3, 'type': 'video', 'description': 'Scarf video', 'vimeo_url': 'http://vimeo.example/1', 'files': {'thumb_iphone': '/v.png'}, 'width': 200, 'height': 100},"
                + "{'id': 4, 'type': 'moodboard', 'author': 'ann', 'description': 'Greys', 'files': {'thumb_iphone': '/m.png'}, 'width': 200, 'height': 200},"
                + "{'id': 5, 'type': 'ad', 'is_ads': true, 'ads_url': 'http://ads.example/sale', 'files': {'thumb_iphone': '/ad.png'}, 'width': 200, 'height': 50},"
                + "{'id': 6, 'type': 'look', 'gender': 'f', 'description': 'Woman look', 'files': {'thumb_iphone': '/l6.png'}, 'width': 200, 'height': 300, 'items': []}"
                + "]}").replace('\'', '"'), Map.class);
    }

    /** Forgets what lives in memory only, as a new process of the app would. */
    protected static void newProcess() {
        // The app's singletons and static stores are reset here, so state from an earlier test or
        // launch cannot leak in.
        User.destroyInstance();
        WantedDataSource.destroyInstance();
        RuntimeStorage.clear();
        AnonymousLikesStorage.clear();
        Utils.clear();
        Session.setActiveSession(null);
    }

    @After
    public void stopBackend() {
        // backend is still null in a test that never launched.
        if (backend != null) {
            backend.stop();
        }
        // The ImageLoader singleton is destroyed so that the next test's app can initialise it
        // again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Starts the stand-in with the data, then the app from its launcher. */
    protected Activity launch() throws Exception {
        // After the first launch the running backend is reused with the data it was started with,
        // so changes to data made later never reach it.
        if (backend == null) {
            File file = File.createTempFile("data", ".json");
            file.deleteOnExit();
            new ObjectMapper().writeValue(file, data);
            backend = Start.startBackend(file);
        }
        activity = Start.launch();
        settle();
        return activity;
    }

    /** Opens the activity the app started last, as Android would: its extras are copies. */
    protected Activity next() throws Exception {
        // The most recently started intent is taken off the shadow application's queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // On the first call there is no current activity, so nothing is pushed.
        if (activity != null) {
            stack.push(activity);
            started.push(intent);
        }
        // The copy means the new activity shares no extra objects with the one that started it.
        // Changes therefore come back only through results.
        activity = Robolectric.buildActivity(type, copy(intent)).setup().get();
        settle();
        return activity;
    }

    /** Leaves the current activity, handing its result to the one below it. */
    protected Activity back() throws Exception {
        Activity finished = activity;
        finished.finish();
        activity = stack.pop();
        // The result intent is null when the finished activity set none.
        Intent result = shadowOf(finished).getResultIntent();
        // The result is delivered with the intent that opened the finished activity as the
        // request.
        shadowOf(activity).receiveResult(started.pop(), shadowOf(finished).getResultCode(), result == null ? null : copy(result));
        settle();
        return activity;
    }

    private static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position is rewound so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    protected static void settle() throws InterruptedException {
        Start.settle();
    }

    protected void click(int id) throws InterruptedException {
        View view = activity.findViewById(id);
        view.performClick();
        settle();
    }

    protected List<String> texts() {
        return Start.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Skips sign-in and opens the main screen; with signIn, signs in with Facebook first. */
    protected Activity toMain(boolean signIn) throws Exception {
        if (signIn) {
            System.setProperty(Session.TOKEN_PROPERTY, FACEBOOK_TOKEN);
        }
        launch();
        // The first screen is left by either button, then done, and next opens the activity that
        // started.
        click(signIn ? R.id.button_facebook : R.id.button_skip);
        click(R.id.button_done);
        return next();
    }

    /** The entries of the main feed's list, without its weather and loading rows. */
    protected List<Map<String, Object>> feed() {
        // Everything the app lists is read from the adapter of the main feed fragment.
        FeedFragment fragment = (FeedFragment) ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_feed);
        FeedAdapter adapter = (FeedAdapter) fragment.getListAdapter();
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // getItem throws past the last entry, which ends the loop at the trailing rows.
                items.add(adapter.getItem(i));
            }
            catch (IndexOutOfBoundsException lastRows) {
                break;
            }
        }
        return items;
    }

    protected Map<String, Object> feedEntry(int id) {
        for (Map<String, Object> entry : feed()) {
            // Ids are compared as Number, since the parsed JSON may hold Integer or Long.
            if (((Number) entry.get("id")).intValue() == id) {
                return entry;
            }
        }
        return null;
    }

    protected static String toast() {
        // This is null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> entries() {
        return (List<Map<String, Object>>) data.get("entries");
    }
}
