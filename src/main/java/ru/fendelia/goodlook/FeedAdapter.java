/*
 * Binds feed entries, which are maps from a FeedDataSource, to list rows, placing an optional
 * weather row first and a loading row last that requests the next page when it is shown. getView
 * turns a list row into a data index and chooses the weather, loading or item view; processView
 * fills a cached ViewHolder; updateButtons redraws the want, share and like buttons from the item
 * map, WantedDataSource and AnonymousLikesStorage. Like and want taps update the shared item map
 * and the buttons at once; like failures are rolled back when the server replies. Tapping a look
 * maps the touch point onto that look's item regions and hands the hit to the delegate.
 */
package ru.fendelia.goodlook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.FeedDataSource;
import ru.fendelia.goodlook.data.StatsHelper;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;
import ru.fendelia.goodlook.data.WeatherDataSource;

/**
 * Each button listener finds its item through the position stored in the button's tag, so the tag
 * must be set on every bind before any handler or updateButtons runs.
 */
public class FeedAdapter extends BaseAdapter {
    /**
     * Held weakly, so get() can return null after the activity is gone, and every use checks for
     * that.
     */
    private WeakReference<ActionBarActivity> mContextRef;
    private LayoutInflater mLayoutInflater;
    /**
     * When true, a weather row is shown whenever RuntimeStorage.forecast is set, and the first
     * item hides its top label while RuntimeStorage.currentLocation is set.
     */
    public boolean isMainFeed;
    /**
     * Receives loadMore from the loading row and showItem from look taps; held weakly, so calls
     * are skipped once it is gone.
     */
    private WeakReference<FeedAdapterDelegate> mParentRef;
    /**
     * Single instances, inflated once, that getView returns for the weather and loading rows; item
     * rows must never reuse them.
     */
    private LinearLayout mWeatherView;
    private LinearLayout mLoadingMoreView;
    private FeedDataSource mDataSource;
    /**
     * The shorter screen side in pixels, so images are sized for portrait width even in landscape.
     */
    private int mScreenWidth;
    /**
     * Horizontal margin in pixels on each side of an image; the image width limit is mScreenWidth
     * - 2 * mMargin.
     */
    private int mMargin;
    /**
     * Reads the item "date" strings, which have a literal trailing Z, in UTC, and then formats
     * them in the device's long date style.
     */
    private SimpleDateFormat mDateParser;
    private DateFormat mDateFormatter;

    @SuppressLint({"NewApi", "InflateParams"})
    public FeedAdapter(ActionBarActivity context, FeedAdapterDelegate parent) {
        mContextRef = new WeakReference<ActionBarActivity>(context);
        mParentRef = new WeakReference<FeedAdapterDelegate>(parent);

        Point size = new Point();
        WindowManager w = context.getWindowManager();
        // Display.getSize needs Honeycomb MR2, so older systems read the width and height from the
        // Display directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            mScreenWidth = Math.min(size.x, size.y);
        } else {
            Display d = w.getDefaultDisplay();
            mScreenWidth = Math.min(d.getWidth(), d.getHeight());
        }
        // Converts 10 dp to pixels, for example 30 px on a screen with density 3.
        mMargin = (int) Utils.convertDpToPixel(10.0f, context);

        mLayoutInflater = context.getLayoutInflater();
        mDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        mDateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateFormatter = DateFormat.getDateInstance(DateFormat.LONG);

        // Main-feed behaviour is on by default; callers clear the public flag for other lists.
        isMainFeed = true;

        // Inflated with no parent because these rows are handed straight to the list and reused
        // for the adapter's whole life.
        mWeatherView = (LinearLayout) mLayoutInflater.inflate(R.layout.weather_item, null);
        mLoadingMoreView = (LinearLayout) mLayoutInflater.inflate(R.layout.loading_more_item, null);
    }

    /**
     * Callbacks from the adapter to its host: loadMore is called each time the loading row is
     * drawn, and showItem when a tap falls inside a look's item region.
     */
    public interface FeedAdapterDelegate {
        void loadMore();

        void showItem(HashMap<String, Object> item, int parentId);
    }

    /**
     * Built from the item's "type" string by getTypeForItem; any unknown or missing type becomes
     * UNKNOWN.
     */
    public enum ItemType {
        UNKNOWN,
        ARTICLE,
        LOOK,
        VIDEO,
        MOODBOARD,
        ITEM,
        ADS,
    }

    /**
     * Must be set before the list asks for rows, because getCount, getView and every handler read
     * mDataSource.
     */
    public void setDataSource(FeedDataSource dataSource) {

        mDataSource = dataSource;
    }

    @Override
    public int getCount() {
        // Adds one row for the weather view and one for the loading view. For example, 20 items
        // with a forecast on the main feed and more pages left give 22 rows. With no items, no
        // loading row is added, so an empty feed never requests another page this way.
        int numberOfItems = mDataSource.getNumberOfItems();
        if (isMainFeed && RuntimeStorage.forecast != null) {
            numberOfItems++;
        }
        if (numberOfItems > 0 && !mDataSource.isLastPage()) {
            numberOfItems++;
        }

        return numberOfItems;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {

        return mDataSource.getItemAtPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // the weather view takes the first row of the main feed
        if (isMainFeed && RuntimeStorage.forecast != null) {
            // With the weather row, list row 0 becomes -1 (the weather view) and row 1 becomes
            // item 0. With 20 items, row 21 becomes 20, which is the loading row.
            position--;
        }

        View view;
        if (position == -1) {
            view = mWeatherView;
        } else if (position >= mDataSource.getNumberOfItems()) {
            FeedAdapterDelegate parentFragment = mParentRef.get();
            if (parentFragment != null) {
                parentFragment.loadMore();
            }
            view = mLoadingMoreView;
        } else {

            // A recycled weather or loading view can't be filled as an item, because processView
            // expects the feed_list_item layout and its ViewHolder.
            if (convertView == null || convertView == mWeatherView || convertView == mLoadingMoreView) {
                convertView = mLayoutInflater.inflate(R.layout.feed_list_item, null);
            }

            boolean shouldShowTopLabel = true;
            if (isMainFeed && RuntimeStorage.currentLocation != null) {
                // When a location is known, the main feed's first item drops its top label; ads
                // turn it back on in processView.
                shouldShowTopLabel = (position != 0);
            }

            processView(convertView, position, mScreenWidth, mMargin, shouldShowTopLabel);

            view = convertView;
        }
        return view;
    }

    private static final class ViewHolder {
        public TextView topTextView;
        public TextView bottomTextView;
        public ImageView readMoreView;
        public ImageView imageView;
        public Button wantButton;
        public Button shareButton;
        public Button likeButton;
        public View divider;
    }

    @SuppressLint("NewApi")
    private void processView(View view, final int position, int screenWidth, int margin, boolean showTopLabel) {

        // The holder is built once per inflated row, together with its click listeners. Later
        // binds only update the tags and content, so the listeners always act on the row's current
        // item.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            // A final copy so the anonymous listeners can reach this row's holder.
            final ViewHolder innerHolder = viewHolder;
            viewHolder.topTextView = (TextView) view.findViewById(R.id.top_text_view);

            viewHolder.bottomTextView = (TextView) view.findViewById(R.id.bottom_text_view);

            viewHolder.readMoreView = (ImageView) view.findViewById(R.id.image_read_more);

            viewHolder.imageView = (ImageView) view.findViewById(R.id.image_view);

            viewHolder.wantButton = (Button) view.findViewById(R.id.button_want);
            viewHolder.wantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleWant(innerHolder);
                }
            });

            viewHolder.shareButton = (Button) view.findViewById(R.id.button_share);
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share button's own tag holds the row's current position, set below on
                    // every bind.
                    share((Integer) view.getTag());
                }
            });

            viewHolder.likeButton = (Button) view.findViewById(R.id.button_like);
            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike(innerHolder);
                }
            });

            viewHolder.divider = view.findViewById(R.id.divider);

            view.setTag(viewHolder);
        }

        // All three buttons get the same position. toggleWant, toggleLike and updateButtons read
        // it from likeButton, and share reads it from shareButton.
        viewHolder.wantButton.setTag(position);
        viewHolder.shareButton.setTag(position);
        viewHolder.likeButton.setTag(position);
        // Clears the previous item's picture so a recycled row doesn't show it while the new image
        // loads.
        viewHolder.imageView.setImageDrawable(null);

        HashMap<String, Object> item = getItem(position);
        FeedAdapter.ItemType type = FeedAdapter.getTypeForItem(item);

        if (type == ItemType.LOOK) {
            // A new listener is set on every bind so that it captures this bind's position. Only
            // looks react to taps: the lift point, relative to the image, is passed to itemTapped.
            // Returning true consumes the whole gesture.
            viewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            itemTapped(position, (int) motionEvent.getX(), (int) motionEvent.getY());
                            break;
                    }
                    return true;
                }
            });
        } else {
            // For all other types, returning false leaves touches unconsumed.
            viewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        // Unboxes the flag directly, so every item map is expected to carry "is_ads".
        boolean isAds = (Boolean) item.get("is_ads");

        String colorHex = (String) item.get("color");
        int tintColor;
        if (colorHex != null) {
            // The colour arrives without a leading '#', for example "ff0000" becomes "#ff0000".
            // Items without one use a default brown.
            tintColor = Color.parseColor("#" + colorHex);
        } else {
            tintColor = Color.rgb(108, 81, 69);
        }

        final Context context = this.mContextRef.get();

        // Ads record a show in StatsHelper and an analytics event each time their row is bound, so
        // scrolling back to an ad counts again.
        if (isAds) {
            // Ads always show their "ads" label, even in the first row.
            showTopLabel = true;
            StatsHelper.sendStats("ads", Utils.toInt(item.get("id")), "show");
            EasyTracker easyTracker = EasyTracker.getInstance(context);
            if (easyTracker != null) {

                String adsUrl = (String) item.get("ads_url");
                easyTracker.send(MapBuilder
                        .createEvent("ads",     // Event category (required)
                                "ads_shown",  // Event action (required)
                                adsUrl,   // Event label
                                null)            // Event value
                        .build());
            }

        }

        if (!showTopLabel) {
            viewHolder.topTextView.setVisibility(View.GONE);
        } else {
            viewHolder.topTextView.setVisibility(View.VISIBLE);

            if (isAds) {
                viewHolder.topTextView.setTextColor(Color.rgb(176, 176, 176));
                viewHolder.topTextView.setText(R.string.label_ads);
                viewHolder.topTextView.setGravity(Gravity.LEFT);
            } else {
                String topLabel = null;
                // Moodboards show a grey label with the author's name in upper case and in blue,
                // or a plain moodboard label when there is no author. topLabel stays null when
                // there is no context.
                if (type == ItemType.MOODBOARD) {
                    String author = (String) item.get("author");

                    if (context != null) {
                        if (author != null) {
                            topLabel = String.format(Utils.formatterLocale, "%s <font color=\"#0088ff\">%s</font>", context.getString(R.string.label_moodboard_by), author.toUpperCase(Utils.formatterLocale));
                        } else {
                            topLabel = context.getString(R.string.label_moodboard);
                        }
                    }

                    viewHolder.topTextView.setTextColor(Color.rgb(176, 176, 176));
                    viewHolder.topTextView.setText(Html.fromHtml(topLabel));
                    viewHolder.topTextView.setGravity(Gravity.LEFT);
                } else {
                    String dateString = (String) item.get("date");

                    // If the date is missing or can't be parsed, the exception is logged, topLabel
                    // stays null, and the check below hides the label.
                    try {
                        Date date = this.mDateParser.parse(dateString);
                        topLabel = this.mDateFormatter.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    viewHolder.topTextView.setTextColor(tintColor);
                    viewHolder.topTextView.setText(topLabel);
                    viewHolder.topTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }

                // An empty or missing label hides the view, so no blank gap is left above the
                // content.
                if (topLabel == null || topLabel.length() == 0) {
                    viewHolder.topTextView.setVisibility(View.GONE);
                }
            }
        }

        String bottomTextValue;
        // Articles show their name in the tint colour at the larger text size, with a read-more
        // arrow. Every other type shows its description in black at the normal size.
        if (type == ItemType.ARTICLE) {
            bottomTextValue = (String) item.get("name");
            viewHolder.readMoreView.setVisibility(View.VISIBLE);
            viewHolder.readMoreView.setColorFilter(tintColor);
            viewHolder.bottomTextView.setTextColor(tintColor);

            if (context != null) {
                viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.label_text_size_big));
            }
        } else {
            bottomTextValue = (String) item.get("description");
            viewHolder.readMoreView.setVisibility(View.GONE);
            viewHolder.bottomTextView.setTextColor(Color.BLACK);

            if (context != null) {
                viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.label_text_size_normal));
            }
        }

        // The text is read as HTML. An empty value hides the view and clears the text so none is
        // left over from a recycled row.
        if (bottomTextValue != null && bottomTextValue.length() > 0) {
            viewHolder.bottomTextView.setVisibility(View.VISIBLE);
            viewHolder.bottomTextView.setText(Html.fromHtml(bottomTextValue));
        } else {
            viewHolder.bottomTextView.setVisibility(View.GONE);
            viewHolder.bottomTextView.setText(null);
        }

        // Articles show no image. Other types read a relative thumbnail path from the "files" map,
        // and that map must be present for them.
        if (type == ItemType.ARTICLE) {
            viewHolder.imageView.setVisibility(View.GONE);
        } else {
            String imageUrl = (String) ((HashMap<String, Object>) item.get("files")).get("thumb_iphone");
            if (imageUrl != null && imageUrl.length() > 0) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
                if (ll != null) {
                    // Images keep their natural pixel size unless they are wider than the space
                    // available; then both sides are scaled by the same ratio. For example, with a
                    // 720 px screen and a 30 px margin the limit is 660, so a 1000x1500 image
                    // becomes 660x990.
                    int itemWidth = (Integer) item.get("width");
                    int itemHeight = (Integer) item.get("height");

                    int targetWidth = screenWidth - margin * 2;
                    if (itemWidth > targetWidth) {
                        float ratio = (float) targetWidth / (float) itemWidth;
                        itemWidth = targetWidth;
                        itemHeight = (int) ((float) itemHeight * ratio);
                    }

                    ll.width = itemWidth;
                    ll.height = itemHeight;
                }

                // Thumbnail paths are relative, so the API host is put in front before ImageLoader
                // fetches and shows the image.
                imageUrl = "http://api.feedapp.example" + imageUrl;
                viewHolder.imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageView);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }
        }

        // Runs after the button tags are set, because updateButtons finds the item through
        // likeButton's tag.
        updateButtons(viewHolder);

        // The last data item has no divider under it.
        if (position == mDataSource.getNumberOfItems() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the shared weather view. The row itself only appears while RuntimeStorage.forecast is
     * non-null, since getCount and getView read that field and not this argument.
     */
    public void setForecast(WeatherDataSource.Forecast forecast) {
        TextView tempLabel = (TextView) mWeatherView.findViewById(R.id.label_temp);
        ImageView weatherImage = (ImageView) mWeatherView.findViewById(R.id.image_weather);

        int temp = forecast.temperature;
        // Only the label changes with the metric setting; the temperature value is shown as it
        // arrives.
        String unit = "\u00b0C";
        if (!Settings.getBoolean("pref_key_metric")) {
            unit = "F";
        }
        // Positive values get an explicit plus and negatives keep the minus from %d: 5 gives
        // "+5°C", -3 gives "-3°C", and 0 gives "0°C".
        tempLabel.setText(String.format(Utils.formatterLocale, "%s%d%s", temp > 0 ? "+" : "", temp, unit));

        Context context = Utils.getContext();

        // A bundled drawable named after the icon is used when there is one. Otherwise the icon is
        // downloaded from forecast.getIconUrl().
        String drawableName = "weather_" + forecast.iconName;

        // getIdentifier answers 0 for a name with no drawable
        int drawableId = 0;
        if (context != null) {
            drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        }

        if (drawableId != 0) {
            weatherImage.setImageResource(drawableId);
        } else {
            new DownloadImageTask(weatherImage).execute(forecast.getIconUrl());
        }

        // Makes the list count and draw its rows again, so the weather row appears or updates.
        notifyDataSetChanged();
    }

    private void toggleWant(final ViewHolder viewHolder) {

        // Without a network the tap does nothing.
        if (!Api.isNetworkAvailable(true)) {
            return;
        }

        HashMap<String, Object> item = this.mDataSource.getItemAtPosition((Integer) viewHolder.likeButton.getTag());

        WantedDataSource dataSource = WantedDataSource.getInstance();

        // The want button stays disabled until WantedDataSource reports completion, which stops
        // repeated toggles. The buttons are redrawn now to show the data source's current state,
        // and again when it completes.
        viewHolder.wantButton.setEnabled(false);
        dataSource.toggleWantStateForItem(item, new WantedDataSource.WantToggleCompletionListener() {
            @Override
            public void onComplete() {
                updateButtons(viewHolder);
                viewHolder.wantButton.setEnabled(true);
            }
        });

        updateButtons(viewHolder);
    }

    private void share(int position) {
        final HashMap<String, Object> item = this.mDataSource.getItemAtPosition(position);

        // Sharing works from the item map itself.
        Utils.share(item);
    }

    /**
     * Updates the like state and count in the shared item map at once, then sends the request and
     * restores the old values if the server doesn't confirm. Without a network or an access token
     * the tap is ignored.
     */
    private void toggleLike(final ViewHolder viewHolder) {
        if (!Api.isNetworkAvailable(true)) {
            return;
        }

        User user = User.getInstance();

        String accessToken = user.getAccessToken();

        if (accessToken == null) {
            return;
        }

        final HashMap<String, Object> item = this.mDataSource.getItemAtPosition((Integer) viewHolder.likeButton.getTag());

        final int id = Utils.toInt(item.get("id"));

        // Re-enabled in each request callback, whatever the result, so only one like request per
        // row runs at a time.
        viewHolder.likeButton.setEnabled(false);

        boolean isLiked = (Boolean) item.get("is_liked");

        boolean isLoggedIn = user.isLoggedIn();

        // Users who aren't logged in keep their likes in AnonymousLikesStorage, which then decides
        // the state instead of the item's flag.
        if (!isLoggedIn) {
            isLiked = AnonymousLikesStorage.hasLocalLikeForItemId(id);
        }

        if (isLiked) {
            item.put("is_liked", false);

            // The old count is saved before the change so a failed request can restore it exactly.
            // The count never goes below zero.
            final int numberOfLikes = (Integer) item.get("number_of_likes");
            if (numberOfLikes > 0) {
                item.put("number_of_likes", numberOfLikes - 1);
            }

            String apiStr = "items/" + Integer.toString(id) + "/unlike?access_token=" + accessToken;
            // Only a reply whose status is "removed" counts as success. A null response, a parse
            // error or any other status restores the liked flag, the count and any anonymous like,
            // then shows a toast.
            new Api.Request(Api.api(apiStr), "DELETE") {
                @Override
                protected void onPostExecute(String response) {
                    boolean ok = false;

                    try {
                        Map<String, Object> result;
                        if (response != null) {
                            result = Utils.jsonObjectMapper.readValue(response, Map.class);

                            if (result != null) {
                                String status = (String) result.get("status");
                                if (status.equals("removed")) {
                                    ok = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!ok) {
                        item.put("is_liked", true);
                        item.put("number_of_likes", numberOfLikes);
                        if (!isLoggedIn) {
                            AnonymousLikesStorage.addLocalLikeForItemId(id);
                        }

                        updateButtons(viewHolder);

                        Context context = Utils.getContext();
                        if (context != null) {
                            Toast.makeText(context, R.string.toast_failed_to_unlike, Toast.LENGTH_SHORT).show();
                        }
                    }

                    viewHolder.likeButton.setEnabled(true);
                }
            }.execute();

            // Runs right after the request starts, before any reply, so the local store matches
            // the optimistic state. A failure callback adds the like back.
            if (!isLoggedIn) {
                AnonymousLikesStorage.removeLocalLikeForItemId(id);
            }

            updateButtons(viewHolder);
        } else {
            // StatsHelper records the like at once, before the server confirms it.
            item.put("is_liked", true);

            StatsHelper.sendStats("item", id, "like");

            final int numberOfLikes = (Integer) item.get("number_of_likes");
            item.put("number_of_likes", numberOfLikes + 1);

            String apiStr = "items/" + Integer.toString(id) + "/like?access_token=" + accessToken;
            // The like succeeds only when the status is "created". Anything else undoes the flag,
            // the count and any anonymous like, then shows a toast.
            new Api.Request(Api.api(apiStr), "POST") {
                @Override
                protected void onPostExecute(String response) {
                    boolean ok = false;

                    try {
                        Map<String, Object> result;
                        if (response != null) {
                            result = Utils.jsonObjectMapper.readValue(response, Map.class);

                            if (result != null) {

                                String status = (String) result.get("status");
                                if (status.equals("created")) {
                                    ok = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!ok) {
                        item.put("is_liked", false);
                        item.put("number_of_likes", numberOfLikes);
                        if (!isLoggedIn) {
                            AnonymousLikesStorage.removeLocalLikeForItemId(id);
                        }

                        updateButtons(viewHolder);

                        Context context = Utils.getContext();
                        if (context != null) {
                            Toast.makeText(context, R.string.toast_failed_to_like, Toast.LENGTH_SHORT).show();
                        }
                    }

                    viewHolder.likeButton.setEnabled(true);
                }
            }.execute();

            if (!isLoggedIn) {
                AnonymousLikesStorage.addLocalLikeForItemId(id);
            }

            updateButtons(viewHolder);
        }
    }

    /**
     * Redraws the buttons from the item at likeButton's tag position, so it shows whatever is
     * currently in the item map and the storages. It does nothing when there is no application
     * context.
     */
    private void updateButtons(final ViewHolder viewHolder) {
        Context context = Utils.getContext();

        if (context == null) {
            return;
        }

        HashMap<String, Object> item = this.mDataSource.getItemAtPosition((Integer) viewHolder.likeButton.getTag());

        int id = Utils.toInt(item.get("id"));

        boolean isAds = (Boolean) item.get("is_ads");

        // Ads show none of the three buttons; everything else shows all three.
        if (isAds) {
            viewHolder.wantButton.setVisibility(View.GONE);
            viewHolder.shareButton.setVisibility(View.GONE);
            viewHolder.likeButton.setVisibility(View.GONE);
            return;
        } else {
            viewHolder.wantButton.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setVisibility(View.VISIBLE);
            viewHolder.likeButton.setVisibility(View.VISIBLE);
        }

        boolean isWanted = WantedDataSource.getInstance().containsItem(item);
        if (isWanted) {
            viewHolder.wantButton.setBackgroundResource(R.drawable.blue_button_inverted);
            viewHolder.wantButton.setTextColor(context.getResources().getColorStateList(R.color.blue_button_text_color_inverted));
            viewHolder.wantButton.setText(R.string.button_wanted);
        } else {
            viewHolder.wantButton.setBackgroundResource(R.drawable.blue_button);
            viewHolder.wantButton.setTextColor(context.getResources().getColorStateList(R.color.blue_button_text_color));
            viewHolder.wantButton.setText(R.string.button_want);
        }

        boolean isLiked = (Boolean) item.get("is_liked");

        boolean isLoggedIn = User.getInstance().isLoggedIn();

        // Uses the same rule as toggleLike: anonymous users' like state comes from local storage.
        if (!isLoggedIn) {
            isLiked = AnonymousLikesStorage.hasLocalLikeForItemId(id);
        }

        viewHolder.likeButton.setBackgroundResource(isLiked ? R.drawable.blue_button_inverted : R.drawable.blue_button);
        viewHolder.likeButton.setTextColor(context.getResources().getColorStateList(isLiked ? R.color.blue_button_text_color_inverted : R.color.blue_button_text_color));

        int numberOfLikes = (Integer) item.get("number_of_likes");
        // A positive count appears after the label, separated by two non-breaking spaces: white on
        // a liked button and light blue otherwise. For example, 12 likes shows the label followed
        // by "12". A count of zero shows only the label.
        if (numberOfLikes > 0) {
            viewHolder.likeButton.setText(Html.fromHtml(String.format(Utils.formatterLocale, "%s&nbsp;&nbsp;<font color=\"#%s\">%d</font>", context.getString(isLiked ? R.string.button_liked : R.string.button_like), isLiked ? "ffffff" : "b4bee6", numberOfLikes)));
        } else {
            viewHolder.likeButton.setText(isLiked ? R.string.button_liked : R.string.button_like);
        }
    }

    /**
     * Finds which item in a look was tapped. The coordinates are relative to the image view, which
     * processView may have shrunk, so each region is scaled by the same ratio as the image.
     */
    private void itemTapped(int position, int tapLocationX, int tapLocationY) {
        HashMap<String, Object> dict = this.mDataSource.getItemAtPosition(position);

        int itemWidth = (Integer) dict.get("width");
        int targetWidth = this.mScreenWidth - this.mMargin * 2;
        float scale = 1;

        if (itemWidth > targetWidth) {
            // For example, a 1000 px wide look with a 660 px limit gives a scale of 0.66.
            scale = (float) targetWidth / (float) itemWidth;
        }

        List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) dict.get("items");
        // later items are drawn on top, so they are checked first
        for (int i = items.size() - 1; i >= 0; i--) {
            HashMap<String, Object> item = items.get(i);
            int x = Utils.toInt((((HashMap<String, Object>) item.get("map")).get("x")));
            int y = Utils.toInt((((HashMap<String, Object>) item.get("map")).get("y")));
            int width = Utils.toInt((((HashMap<String, Object>) item.get("map")).get("width")));
            int height = Utils.toInt((((HashMap<String, Object>) item.get("map")).get("height")));

            // Compound assignment on ints casts back to int, so scaled values are cut off toward
            // zero: x 500 and width 200 become 330 and 132, covering 330 to 462.
            x *= scale;
            y *= scale;
            width *= scale;
            height *= scale;

            // The edges count as hits. The first region hit is handed over with the look's id, and
            // the search stops. A tap outside every region does nothing.
            if (!(tapLocationX < x || tapLocationX > x + width || tapLocationY < y || tapLocationY > y + height)) {
                FeedAdapterDelegate parentFragment = mParentRef.get();
                if (parentFragment != null) {
                    parentFragment.showItem(item, Utils.toInt(dict.get("id")));
                }
                return;
            }
        }
    }

    /**
     * Matches the "type" string exactly; "ad" maps to ADS, and any other string or a missing type
     * gives UNKNOWN.
     */
    public static ItemType getTypeForItem(HashMap<String, Object> item) {
        ItemType type = ItemType.UNKNOWN;
        String t = (String) item.get("type");
        if (t != null) {
            if ("article".equals(t)) {
                type = ItemType.ARTICLE;
            } else if ("look".equals(t)) {
                type = ItemType.LOOK;
            } else if ("video".equals(t)) {
                type = ItemType.VIDEO;
            } else if ("moodboard".equals(t)) {
                type = ItemType.MOODBOARD;
            } else if ("item".equals(t)) {
                type = ItemType.ITEM;
            } else if ("ad".equals(t)) {
                type = ItemType.ADS;
            }
        }
        return type;
    }

    /**
     * Fetches the weather icon when no bundled drawable matches. The download and decode run in
     * the background, and the bitmap is set on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
            // If opening or decoding fails, the error is logged and null is returned, so the image
            // view is cleared in onPostExecute.
            try {
                InputStream in = new URL(urldisplay).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
