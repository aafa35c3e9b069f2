/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt). Opening a session
 * succeeds with the access token set in the system property "facebook.access_token" and fails
 * with CLOSED_LOGIN_FAILED where none is set. The callbacks hear of it on the main thread, as
 * after the SDK's own login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public static final String TOKEN_PROPERTY = "facebook.access_token";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The permission list is ignored in this stub, unlike the SDK, which asks for those
         * permissions at login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private static Session activeSession;

    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored here; the SDK, given false, opens only from a cached token and never
     * shows its login screen.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        accessToken = System.getProperty(TOKEN_PROPERTY);
        state = accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;

        final SessionState reported = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks.toArray(new StatusCallback[0])) {
                    callback.call(Session.this, reported, null);
                }
            }
        });
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Callbacks are not told of the CLOSED state in this stub, unlike the SDK, which notifies them
     * of the change.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
