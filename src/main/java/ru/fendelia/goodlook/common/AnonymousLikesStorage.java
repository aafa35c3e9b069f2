/*
 * Keeps the anonymous likes as a list of item ids. On each change the list is mirrored into
 * Settings as one comma-separated string, which is how fill() restores the likes in a new process.
 * pushLocalLikesToServer sends the whole list in one POST, and empties both the memory copy and
 * the stored copy once the server answers "created". The state is static and shared by every
 * caller.
 */
package ru.fendelia.goodlook.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.data.User;

/**
 * The likes of a user who is not signed in, kept in Settings until they reach the server after a
 * sign-in. clear() forgets them in memory only; fill() reads them again.
 */
public class AnonymousLikesStorage {

    private static final String KEY = "pref_key_local_likes";

    /**
     * This is the in-memory copy, kept in the order the likes were added.
     */
    private static final List<Integer> likes = new ArrayList<Integer>();

    public static void fill() {
        likes.clear();
        String stored = Settings.getString(KEY);
        if (stored != null) {
            // For example, a stored "3,1" becomes [3, 1].
            for (String id : stored.split(",")) {
                likes.add(Integer.parseInt(id));
            }
        }
    }

    public static boolean hasLocalLikeForItemId(int id) {
        return likes.contains(id);
    }

    public static void addLocalLikeForItemId(int id) {
        // Ids are not duplicated, and an unchanged list is not written again.
        if (!likes.contains(id)) {
            likes.add(id);
            save();
        }
    }

    public static void removeLocalLikeForItemId(int id) {
        // Integer.valueOf selects remove(Object), so id 1 removes the value 1 and not the element
        // at index 1. Settings is written only when something was removed.
        if (likes.remove(Integer.valueOf(id))) {
            save();
        }
    }

    public static void clear() {
        likes.clear();
    }

    private static void save() {
        Settings.putString(KEY, Utils.join(likes));
    }

    public static void pushLocalLikesToServer() {
        User user = User.getInstance();
        String accessToken = user.getAccessToken();
        // With nothing to send, no signed-in user or no token, no request is made.
        if (likes.isEmpty() || !user.isLoggedIn() || accessToken == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", Utils.join(likes));

        new Api.Request(Api.api("items/like?access_token=" + accessToken), "POST") {
            @Override
            protected void onPostExecute(String result) {
                try {
                    // A failed call leaves result null; that, or any unparsable answer, ends in
                    // the catch and keeps the likes for a later push.
                    Map<String, Object> res = Utils.jsonObjectMapper.readValue(result, Map.class);
                    if ("created".equals(res.get("status"))) {
                        likes.clear();
                        save();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(params);
    }
}
