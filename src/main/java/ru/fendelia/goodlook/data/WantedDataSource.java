/*
 * Keeps the user's wanted items in two lists: mItems mirrors the server list for a logged-in user,
 * and mLocalItems holds wants made while logged out, persisted under pref_key_local_wants. The
 * login flag in User decides which list every read and edit uses. toggleWantStateForItem flips an
 * item's is_wanted flag at once, sends want or unwant when logged in, and restores the flag on
 * failure. Each add or remove notifies the single weakly held update listener and reloads the
 * server list. After login, pushLocalDataToServer sends all local ids in one request and clears
 * them when the server reports created.
 */
package ru.fendelia.goodlook.data;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.R;
import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;

public class WantedDataSource {

	/**
	 * Called after list changes and reloads, including failed reloads and the logged-out case.
	 */
	public static interface WantedUpdateListener {
		public void wantedUpdateFinished();
	}

	public static interface WantToggleCompletionListener {
		public void onComplete();
	}

	private static WantedDataSource instance;

	public static WantedDataSource getInstance() {
		if (instance == null) {
			synchronized(WantedDataSource.class) {
				if (instance == null) {
					instance = new WantedDataSource();
				}
			}
		}
		return instance;
	}

	/**
	 * Only one listener is kept; setting another replaces it, and null unregisters.
	 */
	private WeakReference<WantedUpdateListener> mUpdateListener;
	/**
	 * Server copy filled by update, read only while logged in.
	 */
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> mLocalItems = new ArrayList<HashMap<String,Object>>();

	private WantedDataSource() {
		// A read failure is logged and leaves the local list empty.
		try {
			List<HashMap<String, Object>> storedWants = Settings.getArray("pref_key_local_wants");
			if (storedWants != null)
				mLocalItems.addAll(storedWants);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUpdateListener(WantedUpdateListener listener) {
		if (listener != null) {
			if (mUpdateListener != null)
				mUpdateListener.clear();
			mUpdateListener = new WeakReference<WantedUpdateListener>(listener);
		}
		else {
			if (mUpdateListener != null)
				mUpdateListener.clear();
			mUpdateListener = null;
		}
	}

	/**
	 * Logged in with a token, it reloads mItems from my/want and shows a toast if the reply cannot
	 * be used. Logged out, it only notifies the listener. Logged in without a token, it does
	 * nothing.
	 */
	public void update() {
		if (User.getInstance().isLoggedIn()) {
			String accessToken = User.getInstance().getAccessToken();
			if (accessToken != null) {
				new Api.Request(Api.api("my/want?access_token=" + accessToken), "GET") {

					@Override
					protected void onPostExecute(String result) {
						boolean ok = false;
						if (result != null) {
							try {
								Map<String, Object> res = Utils.jsonObjectMapper.readValue(result, Map.class);
								if (res != null) {
									// A missing or non-integer total_count throws here and is
									// caught, so it counts as a failure.
									int totalCount = (Integer)res.get("total_count");
									if (totalCount >= 0) {
										mItems.clear();
										mItems.addAll((Collection<? extends HashMap<String, Object>>) res.get("items"));
										ok = true;
									}
								}
							} catch (Exception e) { e.printStackTrace();}
						}

						if (!ok) {
							Context context = Utils.getContext();
							if (context != null) {
								Toast.makeText(context, R.string.toast_failed_load_wanted, Toast.LENGTH_SHORT).show();
							}
						}

						// The listener is told even after a failure.
						if (mUpdateListener != null) {
							WantedUpdateListener updateListener = mUpdateListener.get();
							if (updateListener != null) {
								updateListener.wantedUpdateFinished();
							}
						}
					}
				}.execute();
			}
		}
		else {
			if (mUpdateListener != null) {
				WantedUpdateListener updateListener = mUpdateListener.get();
				if (updateListener != null) {
					updateListener.wantedUpdateFinished();
				}
			}
		}
	}

	/**
	 * is_wanted is set before any request so views reading the item show the new state at once; a
	 * failed request restores it. Logged in without a token, only the flag changes and
	 * completionListener is not called.
	 */
	public void toggleWantStateForItem(final HashMap<String, Object> item, final WantToggleCompletionListener completionListener) {

		final int itemId = Utils.toInt(item.get("id"));

		User user = User.getInstance();
		// containsItem checks is_wanted first, so the flag decides the direction for any item
		// carrying it.
		if (containsItem(item)) {
			item.put("is_wanted", false);
			if (user.isLoggedIn()) {

				String accessToken = user.getAccessToken();
				if (accessToken != null) {

					String apiStr = "items/" + Integer.toString(itemId) + "/unwant?access_token=" + accessToken;

					new Api.Request(Api.api(apiStr), "DELETE") {

						@Override
						protected void onPostExecute(String result) {
							boolean ok = false;
							if (result != null) {
								try {
									Map<String, Object> res = Utils.jsonObjectMapper.readValue(result, Map.class);
									if (res != null) {
										// Success only when status is removed; a missing status
										// throws a NullPointerException, which is caught and
										// counts as a failure.
										if (res.get("status").equals("removed"))
											ok = true;
									}
								} catch (Exception e) { e.printStackTrace(); }	
							}

							if (ok) {
								removeItem(item);
							}
							else {
								item.put("is_wanted", true);
								Context context = Utils.getContext();
								if (context != null) {
									Toast.makeText(context, R.string.toast_failed_to_remove_want, Toast.LENGTH_SHORT).show();								
								}
							}

							if (completionListener != null)
								completionListener.onComplete();
						}
					}.execute();
				}
			}
			else {
				// Logged out, the change stays in the local list only.
				removeItem(item);
				if (completionListener != null)
					completionListener.onComplete();
			}
		}
		else {
			item.put("is_wanted", true);
			if (user.isLoggedIn()) {
				String accessToken = user.getAccessToken();
				if (accessToken != null) {

					String apiStr = "items/" + Integer.toString(itemId) + "/want?access_token=" + accessToken;

					new Api.Request(Api.api(apiStr), "POST") {

						@Override
						protected void onPostExecute(String result) {
							boolean ok = false;
							if (result != null) {
								try {
									Map<String, Object> res = Utils.jsonObjectMapper.readValue(result, Map.class);
									if (res != null) {
										if (res.get("status").equals("created"))
											ok = true;
									}
								} catch (Exception e) { e.printStackTrace(); }	
							}

							if (ok)
								addItem(item);
							else {
								item.put("is_wanted", false);
								Context context = Utils.getContext();
								if (context != null) {
									Toast.makeText(context, R.string.toast_failed_to_add_want, Toast.LENGTH_SHORT).show();								
								}
							}

							if (completionListener != null)
								completionListener.onComplete();
						}
					}.execute();
				}
			}
			else {
				addItem(item);
				if (completionListener != null)
					completionListener.onComplete();
			}
		}
	}

	/**
	 * Matches by id with equals, so both maps must box ids as the same type, e.g. Integer 5 does
	 * not equal Long 5. is_wanted must be present, since unboxing a null Boolean throws.
	 */
	public boolean containsItem(HashMap<String, Object> item) {
		if ((Boolean)item.get("is_wanted"))
			return true;

		for (HashMap<String, Object> i: mItems) {
			if (i.get("id").equals(item.get("id"))) {
				return true;
			}
		}

		for (HashMap<String, Object> i: mLocalItems) {
			if (i.get("id").equals(item.get("id"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts at the front of the active list. Only the local list is persisted, since the server
	 * list is reloaded by the update call that follows.
	 */
	public void addItem(HashMap<String, Object> item) {

		if (User.getInstance().isLoggedIn()) {
			mItems.add(0, item);
		}
		else {
			mLocalItems.add(0, item);
			Settings.saveArray("pref_key_local_wants", mLocalItems);
		}

		if (mUpdateListener != null) {
			WantedUpdateListener listener = mUpdateListener.get();
			if (listener != null) {
				listener.wantedUpdateFinished();
			}
		}
		
		update();
		
		StatsHelper.sendStats("item", Utils.toInt(item.get("id")), "want");
	}

	/**
	 * Removes the first entry with the same id; the break is required because the for-each would
	 * throw on its next step after a removal.
	 */
	public void removeItem(HashMap<String, Object> item) {
		if (User.getInstance().isLoggedIn()) {
			for (HashMap<String, Object> i: mItems) {
				if (i.get("id").equals(item.get("id"))) {
					mItems.remove(i);
					break;
				}
			}
		}
		else {
			for (HashMap<String, Object> i: mLocalItems) {
				if (i.get("id").equals(item.get("id"))) {
					mLocalItems.remove(i);
					Settings.saveArray("pref_key_local_wants", mLocalItems);
					break;
				}
			}
		}

		if (mUpdateListener != null) {
			WantedUpdateListener listener = mUpdateListener.get();
			if (listener != null) {
				listener.wantedUpdateFinished();
			}
		}
		
		update();
	}

	/**
	 * If logged in with a token, all local ids are joined into one ids parameter. Only a created
	 * status clears and persists the local list and reloads; otherwise the local items stay for a
	 * later push.
	 */
	public void pushLocalDataToServer() {
		if (mLocalItems == null || mLocalItems.size() == 0) {
			update();
			return;
		}

		User user = User.getInstance();
		if (user.isLoggedIn()) {
			if (mLocalItems.size() > 0) {
				String accessToken = user.getAccessToken();
				if (accessToken != null) {
					HashMap<String, String> params = new HashMap<String, String>();

					List<Integer> ids = new ArrayList<Integer>();
					for(HashMap<String, Object> map: mLocalItems) {
						ids.add(Utils.toInt(map.get("id")));
					}
					params.put("ids", Utils.join(ids));

					String apiStr = "items/want?access_token=" + accessToken;

					new Api.Request(Api.api(apiStr), "POST") {

						@Override
						protected void onPostExecute(String result) {
							boolean ok = false;
							if (result != null) {
								try {
									Map<String, Object> res = Utils.jsonObjectMapper.readValue(result, Map.class);
									if (res != null) {
										if (res.get("status").equals("created"))
											ok = true;
									}
								} catch (Exception e) { e.printStackTrace(); }	
							}

							if (ok) {
								mLocalItems.clear();
								Settings.saveArray("pref_key_local_wants", mLocalItems);
								update();
							}
						}
					}.execute(params);
				}
			}
		}
	}

	/**
	 * position indexes whichever list the login flag selects at call time, so it must be below
	 * getCount taken at that same moment.
	 */
	public HashMap<String, Object> getItemAtPosition(int position) {
		return User.getInstance().isLoggedIn() ? mItems.get(position) : mLocalItems.get(position);
	}

	public int getCount() {
		return User.getInstance().isLoggedIn() ? mItems.size() : mLocalItems.size();
	}

	/**
	 * Drops the listener and both lists of the old object; the next getInstance builds a new one
	 * and reloads local wants from Settings.
	 */
	public static void destroyInstance() {
		if (instance != null) {
			if (instance.mUpdateListener != null)
				instance.mUpdateListener.clear();
			instance.mItems = null;
			instance.mLocalItems = null;
		}
		instance = null;
	}

	/**
	 * Treats each mItems entry as a look holding its own items list. In the look with lookId, the
	 * first item with newItem's id is replaced in place. A null newItem or a lookId of -1 does
	 * nothing, and no listener is notified.
	 */
	public void replaceItem(HashMap<String, Object> newItem, int lookId) {
		if (newItem == null || lookId == -1)
			return;

		for(HashMap<String, Object> look: mItems) {
			if (lookId == Utils.toInt(look.get("id"))) {
				List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) look.get("items");
				int newItemId = Utils.toInt(newItem.get("id"));
				for(int i = 0; i<items.size(); i++) {
					if (Utils.toInt(items.get(i).get("id")) == newItemId) {
						items.set(i, newItem);
						return;
					}
				}
			}
		}
	}
}
