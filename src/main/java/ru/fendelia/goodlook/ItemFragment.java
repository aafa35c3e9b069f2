/*
 * Shows one entry as a list by wrapping it in an ItemDataSource and a FeedAdapter with main-feed
 * mode off. The host sets the item and look id before adding the fragment, and both are written to
 * and read back from saved state. A tap on any row opens an external link for the held entry by
 * the same rules as the feed; a child shown through showItem opens OneLookItemActivity, and its
 * returned item replaces the matching child in the held entry's "items" list in place.
 */
package ru.fendelia.goodlook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.List;

import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.FeedDataSource;
import ru.fendelia.goodlook.data.StatsHelper;

public class ItemFragment extends ListFragment implements FeedAdapter.FeedAdapterDelegate {

    private HashMap<String,Object> mItem;
    private int mLookId;

    /**
     * Request code for the detail screen; onActivityResult acts only on results with this code.
     */
    public final static int ITEM_REQUEST_CODE = 2048;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system rebuilds after its activity was recreated gets its item back
        if (savedInstanceState != null) {
            mItem = (HashMap<String,Object>) savedInstanceState.getSerializable("item");
            // -1 is the look id when none was saved, the same value replaceItem treats as no look.
            mLookId = savedInstanceState.getInt("lookId", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // HashMap is Serializable, so the whole entry goes into the bundle that onCreate reads
        // back.
        outState.putSerializable("item", mItem);
        outState.putInt("lookId", mLookId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        // A fresh source is built from the held item for each view and updated at once, with no
        // update listener set.
        FeedDataSource.ItemDataSource dataSource = new FeedDataSource.ItemDataSource();
        dataSource.setItem(mItem);
        dataSource.update(true);

        FeedAdapter adapter = new FeedAdapter((ActionBarActivity)getActivity(), this);
        // With main-feed mode off the adapter gets no weather row.
        adapter.isMainFeed = false;
        adapter.setDataSource(dataSource);

        setListAdapter(adapter);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The position is not read: a tap on any row acts on the held item itself.
        FeedAdapter.ItemType type = FeedAdapter.getTypeForItem(mItem);

        // The ad check comes first, as in the feed, so ad entries never reach the type branches;
        // "is_ads" must be a Boolean here.
        if ((Boolean) mItem.get("is_ads")) {
            String adsUrl = (String)mItem.get("ads_url");
            if (adsUrl != null && adsUrl.length() > 0) {

                StatsHelper.sendStats("ads", Utils.toInt(mItem.get("id")), "click");

                EasyTracker tracker = EasyTracker.getInstance(getActivity());
                if (tracker != null) {
                    tracker.send(MapBuilder.createEvent("ads", "ads_opened", adsUrl, null).build());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsUrl));
                startActivity(intent);
            }
        }
        else if (type == FeedAdapter.ItemType.ARTICLE) {
            String url = (String)mItem.get("url");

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
            String url = null;
            if (mItem.get("youtube_url") != null) {
                url = (String)mItem.get("youtube_url");
            }
            else if (mItem.get("vimeo_url") != null) {
                url = (String)mItem.get("vimeo_url");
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
            String author = (String)mItem.get("author");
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
    public void loadMore() {
    }

    @Override
    public void showItem(HashMap<String, Object> item, int lookId) {
        Intent intent = new Intent(getActivity(), OneLookItemActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("lookId", lookId);
        this.startActivityForResult(intent, ITEM_REQUEST_CODE);
    }

    public void setItem(HashMap<String, Object> item) {
        mItem = item;
    }

    public HashMap<String,Object> getItem() {
        return mItem;
    }

    public void setLookId(int lookId) {
        mLookId = lookId;
    }

    public int getLookId() {
        return mLookId;
    }

    private void replaceItem(HashMap<String, Object> newItem, int lookId) {
        // Only when the returned look id matches this entry's id: e.g. id 7 with children [3, 9]
        // and a new item with id 9 and lookId 7 replaces slot 1, while lookId 8 or -1 changes
        // nothing.
        if (newItem != null && lookId != -1 && lookId == Utils.toInt(mItem.get("id"))) {
            List<HashMap<String,Object>> items = (List<HashMap<String,Object>>)mItem.get("items");
            int itemId = Utils.toInt(newItem.get("id"));

            // The list inside mItem is changed in place, so the item that ItemActivity.finish
            // returns carries the change; if no child id matches, nothing happens.
            for (int i = 0; i < items.size(); ++i) {
                if (Utils.toInt(items.get(i).get("id")) == itemId) {
                    items.set(i, newItem);
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ITEM_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            HashMap<String,Object> item = (HashMap<String,Object>)data.getSerializableExtra("item");
            int lookId = data.getIntExtra("lookId", -1);

            replaceItem(item, lookId);
        }
    }
}
