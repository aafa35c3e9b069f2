/*
 * Loads a server feed page by page into an in-memory list of JSON maps. update first checks the
 * user's token, then sends a GET with page number, language, optional token and, for guests,
 * gender; the response callback appends the items, stores the total, advances the page and
 * notifies a weakly held listener. mUpdating stops overlapping requests, and isLastPage compares
 * loaded items with the server total. ItemDataSource swaps the network load for a single fixed
 * item.
 */
package ru.fendelia.goodlook.data;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.R;
import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;

public class FeedDataSource {

	/**
	 * updateFinished reports whether the load succeeded; update passes true for showInfo in all
	 * its calls.
	 */
	public static interface FeedUpdateListener {
		public void updateFinished(boolean success, boolean showInfo);
	}

	/**
	 * Zero-based index of the next page to request; it advances only after a successful response.
	 */
	private int mCurrentPage = 0;
	private int mTotalItems = 0;
	private boolean mUpdating;

	protected ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	public String type;

	/**
	 * Held weakly, so results are dropped once the listener has been collected.
	 */
	private WeakReference<FeedUpdateListener> mUpdateListener;

	public void setUpdateListener(FeedUpdateListener listener) {
		if (listener != null) {
			if (mUpdateListener != null)
				mUpdateListener.clear();
			mUpdateListener = new WeakReference<FeedUpdateListener>(listener);
		} else {
			if (mUpdateListener != null)
				mUpdateListener.clear();
			mUpdateListener = null;
		}
	}

	/**
	 * A forced call clears the busy flag and paging so it always starts a new request; old items
	 * stay visible until that response arrives and clears them. An unforced call while a request
	 * runs is ignored.
	 */
	public void update(final boolean forced) {
		if (forced) {
			mUpdating = false;
			mCurrentPage = 0;
			mTotalItems = 0;
		}
		if (!mUpdating) {
			mUpdating = true;
			User.getInstance().checkToken(new User.CompletionHandler() {
				@Override
				public void onComplete(boolean success) {
					if (!success) {
						mUpdating = false;
						if (mUpdateListener != null) {
							FeedUpdateListener listener = mUpdateListener.get();
							if (listener != null) {
								listener.updateFinished(false, true);
							}
						}
					} else {
						final HashMap<String, String> params = new HashMap<String, String>();
						params.put("p", Integer.toString(mCurrentPage));
						params.put("lang", RuntimeStorage.LANG);
						String token = User.getInstance().getAccessToken();
						if (token != null)
							params.put("access_token", token);
						String apiStr = "feed";
						// Typed sources query items/list with 10 items per page instead of the
						// general feed.
						if (type != null) {
							apiStr = "items/list";
							params.put("t", type);
							params.put("l", "10");
						}
						if (!User.getInstance().isLoggedIn()) {
							String gender = Settings.getString("pref_key_gender");
							// Any stored value except "man", including none, sends "f".
							if ("man".equals(gender)) {
								params.put("g", "m");
							} else {
								params.put("g", "f");
							}
						}
						Api.Request r = new Api.Request(Api.api(apiStr), "GET") {

							@Override
							protected void onPostExecute(String result) {

								boolean ok = false;
								if (result != null) {
									Map<String, Object> res = null;
									try {
										res = Utils.jsonObjectMapper.readValue(result, Map.class);
									} catch (Exception e) {
									}

									// Items are taken only when the body parses and the status is
									// 200; anything else shows a toast and reports failure.
									if (res != null && statusCode == HttpURLConnection.HTTP_OK) {
										if (forced)
											mItems.clear();
										mCurrentPage ++;
										mItems.addAll((Collection) res.get("items"));
										mTotalItems = (Integer) res.get("total_count");
										ok = true;
									}
								}
								if (!ok) {
									Context context = Utils.getContext();
									if (context != null) {
										Toast.makeText(context, R.string.toast_failed_load_feed, Toast.LENGTH_SHORT).show();
									}
								}
								mUpdating = false;
								if (mUpdateListener != null) {
									FeedUpdateListener listener = mUpdateListener.get();
									if (listener != null) {
										listener.updateFinished(ok, true);
									}
								}
							}

						};
						r.execute(params);
					}
				}
			});
		}
	}

	/**
	 * id names the outer feed entry; inside its nested "items" list the first entry whose id
	 * matches newItem's is replaced. A null item or id -1 does nothing.
	 */
	public void replaceItem(HashMap<String, Object> newItem, int id) {
		if (newItem == null || id == -1) {
			return;
		}
		for (HashMap<String, Object> i : mItems) {
			if (id == Utils.toInt(i.get("id"))) {
				List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) i.get("items");
				int newItemId = Utils.toInt(newItem.get("id"));
				for (int j =0 ; j < items.size(); j++) {
					if (Utils.toInt(items.get(j).get("id")) == newItemId) {
						items.set(j, newItem);
						return;
					}
				}
			}
		}
	}

	public void reset() {
		mItems.clear();
		mCurrentPage = 0;
		mTotalItems = 0;
		mUpdating = false;
	}

	public int getNumberOfItems() {
		return mItems.size();
	}

	public HashMap<String, Object> getItemAtPosition(int position) {
		return mItems.get(position);
	}

	/**
	 * True before any load (total 0) or once loaded ≥ total; e.g. 20 of 25 gives false.
	 */
	public boolean isLastPage() { return mItems.size() >= mTotalItems || mTotalItems == 0; }


	public static class ItemDataSource extends FeedDataSource {

		private HashMap<String, Object> mItem;

		@Override
		public void update(boolean forced) {
			// Synchronous and never calls the listener; the list holds the set item or stays
			// empty.
			mItems.clear();
			if (mItem != null) {
				mItems.add(mItem);
			}
		}

		public void setItem(HashMap<String, Object> item) {
			mItem = item;
		}
	}

}
