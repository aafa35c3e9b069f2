/*
 * Builds the backend's URLs and runs its HTTP calls as AsyncTasks. createAuthorizationHeader sets
 * one static header that every Request sent afterwards attaches, so it has to be called before the
 * calls that need it. Callers subclass Request and override onPostExecute to read the body
 * together with statusCode. isNetworkAvailable checks connectivity through the activity held by
 * Utils and can also show a toast.
 */
package ru.fendelia.goodlook.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import ru.fendelia.goodlook.R;
import ru.fendelia.goodlook.common.Utils;

public class Api {

    private static final String HOST = "http://api.feedapp.example";
    private static final String VERSION = "v1";

    private static String authorizationHeader;

    /**
     * For example, api("items/like") gives HOST + "/v1/items/like", while apiUnversioned skips the
     * version segment.
     */
    public static String api(String path) {
        return HOST + "/" + VERSION + "/" + path;
    }

    public static String apiUnversioned(String path) {
        return HOST + "/" + path;
    }

    public static void createAuthorizationHeader(String accessToken) {
        // A null token clears the header, so requests sent after that carry no Authorization.
        authorizationHeader = accessToken != null ? "Bearer " + accessToken : null;
    }

    public static boolean isNetworkAvailable(boolean showMessage) {
        Context context = Utils.getContext();
        // If Utils has no context yet, this reports no network and shows no toast.
        if (context == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();

        if (!available && showMessage) {
            Toast.makeText(context, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
        }
        return available;
    }

    /**
     * One HTTP call off the main thread. GET and DELETE send the params in the query, POST and PUT
     * as a form body. The body of the answer (null when the call failed) reaches onPostExecute,
     * and statusCode holds the HTTP status.
     */
    public static class Request extends AsyncTask<Map<String, ?>, Void, String> {

        private final String mUrl;
        private final String mMethod;
        /**
         * This is set on the background thread before the body is returned, so onPostExecute can
         * read it. It stays 0 when the call fails before a response arrives.
         */
        protected int statusCode;

        public Request(String url, String method) {
            mUrl = url;
            mMethod = method;
        }

        @Override
        protected String doInBackground(Map<String, ?>... params) {
            try {
                StringBuilder query = new StringBuilder();
                // Only the first map is used, and entries with null values are skipped. For
                // example, {"ids": "1,2"} encodes to "ids=1%2C2".
                if (params.length > 0 && params[0] != null) {
                    for (Map.Entry<String, ?> param : params[0].entrySet()) {
                        if (param.getValue() == null) {
                            continue;
                        }
                        if (query.length() > 0) {
                            query.append('&');
                        }
                        query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                }

                boolean inQuery = "GET".equals(mMethod) || "DELETE".equals(mMethod);
                String url = mUrl;
                if (inQuery && query.length() > 0) {
                    // The separator depends on whether the URL already has a query. For example,
                    // "items?x=1" plus "a=b" gives "items?x=1&a=b".
                    url += (url.contains("?") ? "&" : "?") + query;
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(mMethod);
                if (authorizationHeader != null) {
                    connection.setRequestProperty("Authorization", authorizationHeader);
                }
                // Any method other than GET and DELETE writes the form body, even when it is
                // empty.
                if (!inQuery) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(query.toString().getBytes("UTF-8"));
                    out.close();
                }

                statusCode = connection.getResponseCode();
                // For status 400 and above the error stream is read instead, so an error body
                // still reaches the caller, and statusCode tells the two cases apart.
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                // getErrorStream can return null when the server sent no body.
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                return body.toString("UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The default does nothing, so a Request that is not subclassed discards its answer.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }
}
