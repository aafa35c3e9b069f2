/*
 * Shows a feed of entries from a FeedDataSource through a FeedAdapter, with a progress bar in
 * place of the list while a reload runs. The fragment is the source's update listener, the
 * adapter's delegate and a shared-preferences listener; onCreateView registers these and
 * onDestroyView clears them. A reload runs in order: reset the source, hide the list, check the
 * token through User, call the source's update(true), then updateFinished shows the list again and
 * either redraws or shows a toast. Taps on entries open an external link chosen by entry kind, and
 * a detail screen's edited item is written back into the source on return.
 */
package ru.fendelia.goodlook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.FeedDataSource;
import ru.fendelia.goodlook.data.StatsHelper;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WeatherDataSource;

public class FeedFragment extends ListFragment implements FeedDataSource.FeedUpdateListener, FeedAdapter.FeedAdapterDelegate, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created once in onCreate, so it keeps its entries across view rebuilds, while the adapter is
     * rebuilt in each onCreateView.
     */
    private FeedDataSource mDataSource;
    private FeedAdapter mAdapter;

    @InjectView(R.id.progress_bar) ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataSource = new FeedDataSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        ButterKnife.inject(this, view);

        // The cast requires the host activity to be an ActionBarActivity, or it throws
        // ClassCastException.
        mAdapter = new FeedAdapter((ActionBarActivity) getActivity(), this);
        mAdapter.setDataSource(mDataSource);
        setListAdapter(mAdapter);

        if (view != null) {
            mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        }

        // Paired with the unregister call in onDestroyView, so the fragment is registered once per
        // view.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        mDataSource.setUpdateListener(this);

        // The promo check only runs for a user with a token, which is sent in the query string.
        String accessToken = User.getInstance().getAccessToken();
        if (accessToken != null) {
            Api.Request promoRequest = new Api.Request(Api.api("promo?access_token=" + accessToken), "GET") {
                @Override
                protected void onPostExecute(String s) {
                    boolean loadAds = false;
                    HashMap<String,Object> promo = null;

                    if (s != null) {
                        try {
                            // Any parse failure is swallowed and leaves loadAds false; a promo
                            // counts only if the parsed map has a non-null "id", so {"id":5} opens
                            // PromoActivity with that map while {} or a null body opens nothing.
                            promo = (HashMap) Utils.jsonObjectMapper.readValue(s, Map.class);
                            loadAds = promo != null && promo.get("id") != null;
                        } catch (Exception ignore) {}
                    }

                    // a fragment that has left its activity starts nothing
                    if (loadAds && isAdded()) {
                        Intent intent = new Intent(getActivity(), PromoActivity.class);
                        intent.putExtra("item", promo);
                        startActivity(intent);
                    }
                }
            };
            promoRequest.execute();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the listener stops the source from calling back into this fragment once its
        // views are gone.
        mDataSource.setUpdateListener(null);
        ButterKnife.reset(this);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // On the main feed with a forecast present, row 0 is the weather row, so list rows are
        // shifted by one: tapping row 3 reads entry 2, and row 0 becomes -1.
        if (mAdapter.isMainFeed && RuntimeStorage.forecast != null) {
            --position;
        }
        // The weather row and the loading row hold no entry.
        if (position < 0 || position >= mDataSource.getNumberOfItems()) {
            return;
        }

        HashMap<String,Object> item = mDataSource.getItemAtPosition(position);
        FeedAdapter.ItemType type = FeedAdapter.getTypeForItem(item);

        // The ad check comes before the type checks, so an ad entry never reaches the article,
        // video or moodboard branches; entries must carry "is_ads" as a Boolean because this cast
        // unboxes it.
        if ((Boolean)item.get("is_ads")) {
            String adsUrl = (String)item.get("ads_url");
            if (adsUrl != null && adsUrl.length() > 0) {

                // The click is reported to the stats service before the analytics event and before
                // the browser opens.
                StatsHelper.sendStats("ads", Utils.toInt(item.get("id")), "click");

                EasyTracker tracker = EasyTracker.getInstance(getActivity());
                if (tracker != null) {
                    tracker.send(MapBuilder.createEvent("ads", "ads_opened", adsUrl, null).build());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsUrl));
                startActivity(intent);
            }
        }
        else if (type == FeedAdapter.ItemType.ARTICLE) {
            String url = (String)item.get("url");

            if (url != null && url.length() > 0) {
                EasyTracker tracker = EasyTracker.getInstance(getActivity());
                if (tracker != null) {
                    tracker.send(MapBuilder.createEvent("external_link", "article", url, null).build());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
        else if (type == FeedAdapter.ItemType.VIDEO) {
            // When both links are present the YouTube URL wins over the Vimeo one.
            String url = null;
            if (item.get("youtube_url") != null) {
                url = (String)item.get("youtube_url");
            }
            else if (item.get("vimeo_url") != null) {
                url = (String)item.get("vimeo_url");
            }

            if (url != null && url.length() > 0) {
                EasyTracker tracker = EasyTracker.getInstance(getActivity());
                if (tracker != null) {
                    tracker.send(MapBuilder.createEvent("external_link", "video", url, null).build());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
        else if (type == FeedAdapter.ItemType.MOODBOARD) {
            String author = (String)item.get("author");
            if (author != null && author.length() > 0) {
                String url = "http://instagram.com/" + author;

                EasyTracker tracker = EasyTracker.getInstance(getActivity());
                if (tracker != null) {
                    tracker.send(MapBuilder.createEvent("external_link", "moodboard", url, null).build());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // reload only when the gender changes for a user who is not logged in
        if (!User.getInstance().isLoggedIn() && "pref_key_gender".equals(key)) {
            update();
        }
    }

    public void update() {
        // The view steps run only while attached, but the token check below runs either way.
        if (isAdded()) {
            mDataSource.reset();

            getListView().setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            mAdapter.notifyDataSetChanged();
        }

        // On success the progress bar stays up until updateFinished; on failure the list is shown
        // again here because no source update follows.
        final User.CompletionHandler completionHandler = new User.CompletionHandler() {
            @Override
            public void onComplete(boolean completed) {
                if (completed) {
                    mDataSource.update(true);
                }
                else if (isAdded()) {
                    mProgressBar.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                }
            }
        };

        User.getInstance().checkToken(completionHandler);
    }

    @Override
    public void loadMore() {
        // Passes false where a full reload passes true.
        mDataSource.update(false);
    }

    @Override
    public void updateFinished(boolean success, boolean showInfo) {
        if (isAdded()) {
            getListView().setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        if (success) {
            mAdapter.notifyDataSetChanged();
        }
        else if (showInfo) {
            Toast toast = Toast.makeText(getActivity(), R.string.toast_failed_load_feed, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setType(String type) {
        // A null type always forces a reset, even when the source already had null; a non-null
        // type resets only when it differs, so "a" then "a" skips the reset but still reloads.
        boolean reset = type == null || !type.equals(mDataSource.type);
        mDataSource.type = type;

        if (reset) {
            mDataSource.reset();

            // Only the null type counts as the main feed, which is what onListItemClick tests
            // before shifting rows.
            mAdapter.isMainFeed = type == null;
            mAdapter.notifyDataSetChanged();

            if (isAdded()) {
                // Scrolls back to the top so the new list starts at its first row.
                getListView().setSelectionFromTop(0, 0);
            }
        }

        // Runs on every call, whether or not the source was reset.
        update();
    }

    public void weatherLoaded(WeatherDataSource.Forecast forecast) {
        mAdapter.setForecast(forecast);
    }

    @Override
    public void showItem(HashMap<String, Object> item, int lookId) {
        Intent intent = new Intent(getActivity(), OneLookItemActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("lookId", lookId);
        // onActivityResult accepts only this request code.
        this.startActivityForResult(intent, OneLookItemFragment.ITEM_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The look id defaults to -1 when the extra is missing, and the source receives the edited
        // item along with that id.
        if (requestCode == OneLookItemFragment.ITEM_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            HashMap<String,Object> item = (HashMap<String,Object>)data.getSerializableExtra("item");
            int lookId = data.getIntExtra("lookId", -1);

            mDataSource.replaceItem(item, lookId);
        }
    }
}
