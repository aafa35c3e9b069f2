/*
 * Hosts the main screen around a FeedFragment declared in the layout. onCreate fixes orientation,
 * prepares shared services, records the first-run flag read by LoginFragment, and builds a
 * navigation drawer whose rows come from content types fetched into RuntimeStorage.types. Picking
 * a row filters the feed by that type's "abbr" and retitles the action bar. When Play services are
 * present, a LocationClient connects on each start and takes one last-known location, which
 * triggers a weather update that is passed back to the feed. onDestroy tears down the global
 * state.
 */
package ru.fendelia.goodlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;
import ru.fendelia.goodlook.data.WeatherDataSource;

public class MainActivity extends ActionBarActivity
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        WeatherDataSource.WeatherDataListener
{
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created only when Play services are available, which is why every use checks for null.
     */
    private LocationClient mLocationClient;
    /**
     * Receives preference changes and delivers loaded forecasts; it is registered in onCreate and
     * released in onDestroy.
     */
    private WeatherDataSource mWeatherDataSource;

    //
    // Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tablets may use either portrait direction from the sensor; phones are locked to normal
        // portrait.
        if (RuntimeStorage.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Stored globally and read again below to decide whether mLocationClient is created at
        // all.
        RuntimeStorage.isLocationAvailable = resultCode == ConnectionResult.SUCCESS;

        Utils.setContext(this);

        // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves decoded
        // image memory. Images are cached in memory and on disc and scaled down to exactly the
        // target size.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(displayOptions)
                .threadPoolSize(4)
                .build();
        // Initialised before setContentView below, so the loader singleton is ready before the
        // layout and its fragments are created.
        ImageLoader.getInstance().init(configuration);

        // Set on the first launch only; on later launches LoginFragment sees it and logs in
        // automatically.
        if (!Settings.getBoolean("pref_key_was_first_run")) {
            Settings.putBoolean("pref_key_was_first_run", true);
        }

        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The adapter's constructor starts a token check followed by the type download.
        NavigationAdapter adapter = new NavigationAdapter(this);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Opening or closing the drawer invalidates the options menu so onCreateOptionsMenu runs
        // again.
        mDrawerToggle = new ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.drawable.ic_drawer,
            R.string.drawer_open,
            R.string.drawer_close)
        {
            public void onDrawerClosed(View view)
            {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // On a first creation the feed entry is selected, which clears any type filter; after a
        // recreation this is skipped.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        mWeatherDataSource = new WeatherDataSource();
        mWeatherDataSource.setUpdateListener(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The weather source acts as the preference listener, so settings changes reach it;
        // onDestroy unregisters it from the same default preferences.
        sharedPrefs.registerOnSharedPreferenceChangeListener(mWeatherDataSource);

        if (RuntimeStorage.isLocationAvailable) {
            // This activity serves as both the connection callback and the failure listener;
            // connect and disconnect follow onStart and onStop.
            mLocationClient = new LocationClient(this, this, this);
        }
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered and detached before the reference is nulled, so no callback reaches the
        // destroyed activity.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(mWeatherDataSource);

        mWeatherDataSource.setUpdateListener(null);
        mWeatherDataSource = null;

        // Global singletons and caches are cleared before super.onDestroy, so a later launch
        // starts from empty state.
        Utils.clear();
        User.destroyInstance();
        RuntimeStorage.clear();
        WantedDataSource.destroyInstance();
        AnonymousLikesStorage.clear();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set again on every start as well as in onCreate; onDestroy clears it.
        Utils.setContext(this);

        if (mLocationClient != null) {
            // Each start opens a new connection, and onConnected reads one location from it.
            mLocationClient.connect();
        }

        // The EasyTracker start here is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    //
    // Lifecycle calls

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's open or closed state after restored state
        // has been applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    //
    // Menu and drawer

    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Drawer clicks are routed by position only.
            selectItem(position);
        }
    }

    /**
     * Position 0 is the unfiltered feed, and position n shows type n-1 from RuntimeStorage.types.
     * Example: position 3 reads types.get(2), sends its "abbr" to the feed and uses its "name" as
     * the title, or the app name when that key is missing.
     */
    private void selectItem(int position)
    {
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);

        FeedFragment feedFragment = (FeedFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_feed);

        if (position == 0) {
            feedFragment.setType(null);
            getSupportActionBar().setTitle(R.string.app_name);
        }
        else {
            HashMap<String, String> typeInfo = RuntimeStorage.types.get(position - 1);
            feedFragment.setType(typeInfo.get("abbr"));

            String name = typeInfo.get("name");
            if (name == null) {
                name = getString(R.string.app_name);
            }

            getSupportActionBar().setTitle(name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle handles the home button first; only other items reach the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_want:
                startActivity(new Intent(this, WantActivity.class));
                return true;
            case R.id.action_settings:
                // Request code 1223 is matched in onActivityResult.
                startActivityForResult(new Intent(this, SettingsActivity.class), 1223);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static class NavigationAdapter extends BaseAdapter
    {
        /**
         * Held weakly so the adapter, whose server callback arrives later, doesn't keep a finished
         * activity alive.
         */
        private WeakReference<ActionBarActivity> mContextRef;

        public NavigationAdapter(ActionBarActivity context)
        {
            mContextRef = new WeakReference<ActionBarActivity>(context);

            User user = User.getInstance();
            // Types are fetched only after the token check succeeds; until then the list is empty.
            user.checkToken(new User.CompletionHandler() {
                @Override
                public void onComplete(boolean succeeded) {
                    if (succeeded) {
                        loadTypes();
                    }
                }
            });
        }

        private void loadTypes()
        {
            // A null result, unparsable JSON or a status other than 200 leaves
            // RuntimeStorage.types as it was.
            final Api.Request loadTypesRequest = new Api.Request(Api.api("types/list"), "GET") {
                @Override
                protected void onPostExecute(final String result)
                {
                    if (result != null) {
                        Map<String, Object> data = null;
                        try {
                            // Parse errors are swallowed, which leaves data null.
                            data = Utils.jsonObjectMapper.readValue(result, Map.class);
                        }
                        catch (Exception ex) {}

                        if (data != null && statusCode == HttpURLConnection.HTTP_OK) {
                            RuntimeStorage.types = (ArrayList<HashMap<String, String>>)data.get("types");
                        }
                    }

                    // Called in every case, so the drawer redraws from whatever list is stored
                    // now.
                    notifyDataSetChanged();
                }
            };

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The language is always sent; the access token only when the user has one.
            params.put("lang", RuntimeStorage.LANG);

            String token = User.getInstance().getAccessToken();
            if (token != null) {
                params.put("access_token", token);
            }

            loadTypesRequest.execute(params);
        }

        @Override
        public int getCount()
        {
            // A null list means no rows; otherwise the feed row comes before the types.
            return RuntimeStorage.types != null ? RuntimeStorage.types.size() + 1 : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return RuntimeStorage.types != null ? RuntimeStorage.types.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0, and clicks are routed by position, so the id is not used.
            return 0L;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // Reuses the recycled row when one is given and inflates a new one otherwise. With the
            // activity gone, the passed row is returned unchanged.
            TextView view = (TextView)v;
            ActionBarActivity context = mContextRef.get();
            if (context != null) {
                if (view == null) {
                    view = (TextView)context.getLayoutInflater().inflate(R.layout.drawer_list_item, null);
                }

                if (view != null) {
                    // Row 0 is the fixed feed entry, and row n shows the "name" of type n-1; any
                    // failure reading it leaves the row blank.
                    if (position == 0) {
                        view.setText(R.string.navigation_feed);
                    }
                    else {
                        try {
                            String name = RuntimeStorage.types.get(position - 1).get("name");
                            view.setText(name);
                        }
                        catch (Exception ex) {
                            view.setText(null);
                        }
                    }
                }
            }

            return view;
        }
    }


    //
    // GooglePlayServicesClient

    @Override
    public void onConnected(Bundle bundle)
    {
        if (mLocationClient != null) {
            // getLastLocation can be null when no fix is known. The client disconnects right away,
            // so each start yields one reading, and weather updates only when a location was
            // found.
            RuntimeStorage.currentLocation = mLocationClient.getLastLocation();
            mLocationClient.disconnect();

            if (RuntimeStorage.currentLocation != null) {
                mWeatherDataSource.update();
            }
        }
    }

    /**
     * No action: the location client disconnects itself once a reading is taken.
     */
    @Override
    public void onDisconnected()
    {
    }

    /**
     * No action: RuntimeStorage.currentLocation stays unchanged and no weather update starts.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }


    //
    // WeatherDataListener

    @Override
    public void weatherLoaded(WeatherDataSource.Forecast weather)
    {
        // The forecast is forwarded only when the feed fragment exists.
        FeedFragment feedFragment = (FeedFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_feed);
        if (feedFragment != null) {
            feedFragment.weatherLoaded(weather);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings result (request 1223) with RESULT_OK and extra "u" set to true
        // refreshes the feed; a cancelled or unflagged result changes nothing.
        if (1223 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            boolean shouldUpdate = data.getBooleanExtra("u", false);
            if (shouldUpdate) {
                FeedFragment feedFragment = (FeedFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_feed);
                if (feedFragment != null) {
                    feedFragment.update();
                }
            }
        }
    }
}
