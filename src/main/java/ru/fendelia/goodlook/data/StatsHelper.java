/*
 * Posts a stats event (id always, subject and event when non-null) to the stats endpoint, with the
 * access token in the query string.
 */
package ru.fendelia.goodlook.data;

import java.util.HashMap;

import ru.fendelia.goodlook.api.Api;

public class StatsHelper {

    public static void sendStats(String subject, int id, String event) {

        HashMap<String, Object> params = new HashMap<>();
        if(subject != null) {
            params.put("subject", subject);
        }
        params.put("id", id);
        if (event != null) {
            params.put("event", event);
        }
        String token = User.getInstance().getAccessToken();
        // Guests without a token send nothing.
        if (token != null) {
            String url = "stats?access_token=" + token;
            Api.Request r = new Api.Request(Api.api(url), "POST");
            r.execute(params);
        }
    }
}
