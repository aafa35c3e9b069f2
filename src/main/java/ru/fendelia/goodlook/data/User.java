/*
 * Keeps one process-wide login state that obtains, stores and refreshes an access token for the
 * app's API. The token comes either anonymously with client credentials or by exchanging a
 * Facebook SDK session token. login picks the path from mAuthWithFacebook, and the Facebook status
 * callback and obtainToken call each other. A successful token response is persisted to Settings
 * and installed as the Api authorization header. For a logged-in user, loadProfile then stores the
 * profile and pushes locally kept wants and likes to the server. Only one token request runs at a
 * time, and callers arriving meanwhile are queued and answered together by complete.
 */
package ru.fendelia.goodlook.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.fendelia.goodlook.LoginActivity;
import ru.fendelia.goodlook.MainActivity;
import ru.fendelia.goodlook.R;
import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Settings;
import ru.fendelia.goodlook.common.Utils;

public class User {

	/**
	 * Held only weakly, so whoever registers a listener must keep it alive for as long as it
	 * should be called.
	 */
	public static interface UserLoginListener {
		public void userLoginFinished();
	}

	public static interface CompletionHandler {
		public void onComplete(boolean succeeded);
	}

	/**
	 * The int values are what is persisted under pref_key_token_type and read back by the
	 * constructor's switch, so they must stay stable.
	 */
	public static enum TokenType {
		ANONYMOUS(0),
		REFRESH(1),
		FACEBOOK(2),
		FACEBOOK_ANON(3);

		private final int value;
		TokenType(int value) { this.value = value; }
		public int getValue() {
			return value;
		}

	}

	private static User instance;

	/**
	 * Builds the instance lazily; building it reads Settings and hooks into any active Facebook
	 * session, so Settings must be usable before the first call.
	 */
	public static User getInstance() {
		if (instance == null) {
			synchronized(User.class) {
				if (instance == null) {
					instance = new User();
				}
			}
		}
		return instance;
	}

	private User() {
		// A persisted logged-in flag makes the next login() go through Facebook.
		if (Settings.getBoolean("pref_key_logged_in"))
			mAuthWithFacebook = true;
		
		// Any stored value outside 0 to 3 falls back to ANONYMOUS.
		int tokenTypeValue = Settings.getInt("pref_key_token_type");
		switch(tokenTypeValue) {
		case 0:
			mTokenType = User.TokenType.ANONYMOUS;
			break;
		case 1:
			mTokenType = User.TokenType.REFRESH;
			break;
		case 2:
			mTokenType = User.TokenType.FACEBOOK;
			break;
		case 3:
			mTokenType = User.TokenType.FACEBOOK_ANON;
			break;
		default:
			mTokenType = User.TokenType.ANONYMOUS;
			break;
		}
		// mAccessToken already holds the stored token here because field initializers run before
		// the constructor body.
		Api.createAuthorizationHeader(mAccessToken);

		// One callback is shared by every session open request, so state changes from any of them
		// end up here.
		mFacebookStatusCallback = new Session.StatusCallback() {			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					obtainToken(TokenType.FACEBOOK, null);
				}
				else {
					switch (state) {
					// Only a failed login is handled; other states of an unopened session are
					// ignored.
					case CLOSED_LOGIN_FAILED:
						session.closeAndClearTokenInformation();
						// Read before the flag is cleared: a user who was logged in goes through
						// logout, which then requests an anonymous token, while anyone else only
						// has listeners notified.
						boolean wasLoggedIn = isLoggedIn();
						Settings.putBoolean("pref_key_logged_in", false);					
						if (wasLoggedIn)
							logout();
						else
							informListeners();

						Context context = Utils.getContext();
						if (context != null) {
							new AlertDialog.Builder(context)
							.setMessage(R.string.failed_to_login_fb)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {}
							})
							.show();
						}
						break;
					}
				}				
			}
			
		};
		// Attaches to a session that already exists so that its later state changes are seen too.
		Session fbSession = Session.getActiveSession();
		if (fbSession != null) {
			fbSession.addCallback(mFacebookStatusCallback);
		}
	}

	/**
	 * Cleared entries stay in the list and are skipped when notifying.
	 */
	private ArrayList<WeakReference<UserLoginListener>> mLoginListeners = new ArrayList<WeakReference<UserLoginListener>>();
	private String mAccessToken = Settings.getString("pref_key_access_token");
	private TokenType mTokenType;
	private Session.StatusCallback mFacebookStatusCallback;
	private boolean mAuthWithFacebook;
	/**
	 * True while a token request is in flight; reset in the request's result handler and in the
	 * branch that restarts the Facebook login.
	 */
	private boolean mObtainingToken;
	private ArrayList<CompletionHandler> mWaitingHandlers = new ArrayList<CompletionHandler>();

	/**
	 * Ignores null and any listener already registered, compared by identity.
	 */
	public void addLoginListener(UserLoginListener listener) {
		if (listener == null) return;

		boolean add = true;
		for(WeakReference<UserLoginListener> l: mLoginListeners) {
			if (l.get() == listener) {
				add = false;
				break;
			}
		}
		if (add)
			mLoginListeners.add(new WeakReference<UserLoginListener>(listener));
	}

	/**
	 * Removes the first matching entry; the break is needed because continuing a for-each after a
	 * removal throws ConcurrentModificationException.
	 */
	public void removeLoginListener(UserLoginListener listener) {
		if (listener == null) return;
		
		for (WeakReference<UserLoginListener> l: mLoginListeners) {
			if (l.get() == listener) {
				mLoginListeners.remove(l);
				break;
			}
		}
	}

	private void informListeners() {
		for(WeakReference<UserLoginListener> l: mLoginListeners) {
			UserLoginListener listener = l.get();
			if (listener != null) {
				listener.userLoginFinished();
			}
		}
	}

	public void setAuthWithFacebook(boolean authWithFacebook) {
		mAuthWithFacebook = authWithFacebook;
	}

	/**
	 * Either path ends in obtainToken, directly or through the Facebook status callback.
	 */
	public void login() {
		if (mAuthWithFacebook) {
			loginWithFacebook();
		}
		else {
			obtainToken(TokenType.ANONYMOUS, null);
		}
	}

	/**
	 * With no active session, a new one is created; if it loaded a cached token, it is opened at
	 * once and the rest is skipped. Otherwise an unopened, unclosed session is opened for read,
	 * and any other one goes to openActiveSession, which may show login UI only when the current
	 * activity is LoginActivity or MainActivity.
	 */
	private void loginWithFacebook() {
		Session session = Session.getActiveSession();
		boolean skip = false;
		Activity context = Utils.getContext();
		if (session == null) {
			session = new Session(context);
			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(context)
					.setCallback(mFacebookStatusCallback)
					.setPermissions(Arrays.asList("basic_info", "email"))
				);
				skip = true;
			}
		}

		if (!skip) {
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(context)
						.setCallback(mFacebookStatusCallback)
						.setPermissions(Arrays.asList("basic_info", "email"))
						);
			}  else {
				Session.openActiveSession(context, (context.getClass() == LoginActivity.class || context.getClass() == MainActivity.class), mFacebookStatusCallback);
			}
		}
	}

	/**
	 * FACEBOOK with a stored API token exchanges the session token at users/facebook_oauth.
	 * FACEBOOK without one first requests a client-credentials token as FACEBOOK_ANON and, on
	 * success, calls itself again as FACEBOOK.
	 */
	private void obtainToken(TokenType tokenType, final CompletionHandler completionHandler) {
		if (mObtainingToken) {
			// the request in flight answers this caller too
			if (completionHandler != null)
				mWaitingHandlers.add(completionHandler);
			return;
		}
		
		mObtainingToken = true;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", RuntimeStorage.LANG);

		if (mAccessToken != null) {
			params.put("access_token", mAccessToken);
		}

		String apiStr = null;

		if (tokenType == TokenType.FACEBOOK) {
			if (mAccessToken != null) {
				String fbAccessToken = null;
				Session session = Session.getActiveSession();
				if (session != null)
					fbAccessToken = session.getAccessToken();
				// No session token yet, so the Facebook login is started, and its callback calls
				// obtainToken again.
				if (fbAccessToken == null) {
					mAuthWithFacebook = true;
					// Release the guard so the Facebook callback can request the token again;
					// that request answers this caller
					mObtainingToken = false;
					if (completionHandler != null)
						mWaitingHandlers.add(completionHandler);
					login();
					return;
				}
				else {
					params.put("oauth_access_token", fbAccessToken);
					Api.createAuthorizationHeader(mAccessToken);
					apiStr = Api.api("users/facebook_oauth?access_token=" + mAccessToken);
				}
			}
			else {
				tokenType = TokenType.FACEBOOK_ANON;
				params.put("grant_type", "client_credentials");
				Api.createAuthorizationHeader(null);
				apiStr = Api.apiUnversioned("oauth/token");
			}
		}
		else {
			// every other type is renewed with the client's credentials
			params.put("grant_type", "client_credentials");
			Api.createAuthorizationHeader(null);
			apiStr = Api.apiUnversioned("oauth/token");
		}

		// Captured for the callback because tokenType may have been switched to FACEBOOK_ANON
		// above.
		final User.TokenType innerTokenType = tokenType;

		Api.Request request = new Api.Request(apiStr, "POST") {

			@Override
			protected void onPostExecute(String result) {
				boolean ok = false;
				// Cleared first so that the chained FACEBOOK request is not queued behind this
				// finished one.
				mObtainingToken = false;

				if (result != null) {
					Map<String, Object> res = null;
					try {
						res = Utils.jsonObjectMapper.readValue(result, Map.class);
					} catch (Exception e) { e.printStackTrace(); }

					if (res != null && statusCode == HttpURLConnection.HTTP_OK) {
						mAccessToken = (String)res.get("access_token");
						mTokenType = innerTokenType;

						Api.createAuthorizationHeader(mAccessToken);

						// The expiry is stored as absolute epoch seconds, e.g. expires_in 3600 at
						// time 1000 stores 4600, which checkToken compares with the clock.
						int expiresIn = Utils.toInt(res.get("expires_in"));
						long timestamp = System.currentTimeMillis()/1000;

						Settings.putString("pref_key_access_token", mAccessToken);
						Settings.putInt("pref_key_token_type", mTokenType.getValue());
						Settings.putLong("pref_key_token_exp_timestamp", expiresIn+timestamp);

						ok = true;
						if (innerTokenType == TokenType.FACEBOOK) {
							Settings.putBoolean("pref_key_logged_in", true);
						}
					}
				}

				if (ok) {
					// Second step of the Facebook login: the anonymous token just stored becomes
					// the access_token for the exchange, and the same handler is carried along.
					if (innerTokenType == TokenType.FACEBOOK_ANON) {
						obtainToken(TokenType.FACEBOOK, completionHandler);
					}
					else {
						// A logged-in user has the profile loaded before handlers are answered.
						if (Settings.getBoolean("pref_key_logged_in")) {
							loadProfile(true, completionHandler);
						}
						else {
							informListeners();

							complete(completionHandler, mAccessToken != null);
						}
					}
				}
				else {
					// Any failure drops to a fully anonymous, logged-out state and closes the
					// Facebook session, so the next login starts over.
					mAuthWithFacebook = false;
					
					mAccessToken = null;
					mTokenType = TokenType.ANONYMOUS;

					Settings.putString("pref_key_access_token", null);
					Settings.putInt("pref_key_token_type", mTokenType.getValue());
					Settings.putLong("pref_key_token_exp_timestamp", 0);
					Settings.putBoolean("pref_key_logged_in", false);

					Session session = Session.getActiveSession();					
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
					Context context = Utils.getContext();
					if (context != null) {
						Toast.makeText(context, R.string.toast_failed_get_auth_data, Toast.LENGTH_SHORT).show();
					}

					informListeners();

					complete(completionHandler, false);
				}
			}
		};
		request.execute(params);
	}

	/**
	 * Listeners and handlers are answered even when the fetch fails, and local wants and likes are
	 * pushed afterwards in every case.
	 */
	private void loadProfile(final boolean informListeners, final CompletionHandler completionHandler) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", RuntimeStorage.LANG);
		if (mAccessToken != null) {
			params.put("access_token", mAccessToken);
		}

		Api.Request request = new Api.Request(Api.api("user"), "GET") {

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					Map<String, Object> res = null;
					try {
						res = Utils.jsonObjectMapper.readValue(result, Map.class);
					} catch (Exception e) { e.printStackTrace(); }

					if (res != null && statusCode == HttpURLConnection.HTTP_OK) {
						String sex = (String)res.get("sex");
						// Any other value, including a missing one, is stored as woman.
						if ("male".equals(sex))
							Settings.putString("pref_key_gender", "man");
						else
							Settings.putString("pref_key_gender", "woman");

						String email = (String)res.get("email");
						String name = (String)res.get("name");

						Settings.putString("pref_key_account_email", email);
						Settings.putString("pref_key_account_name", name);
					}
				}

				if (informListeners)
					informListeners();

				complete(completionHandler, mAccessToken != null);

				WantedDataSource.getInstance().pushLocalDataToServer();
				AnonymousLikesStorage.pushLocalLikesToServer();
			}
		};
		request.execute(params);
	}

	/** Answers the handler, then the callers that waited for the same token. */
	private void complete(CompletionHandler completionHandler, boolean succeeded) {
		// Copied and cleared before any handler runs, so handlers queued by those calls wait for
		// their own request and the list is not changed while being iterated.
		ArrayList<CompletionHandler> handlers = new ArrayList<CompletionHandler>(mWaitingHandlers);
		mWaitingHandlers.clear();
		if (completionHandler != null)
			handlers.add(0, completionHandler);
		for (CompletionHandler handler: handlers) {
			handler.onComplete(succeeded);
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isLoggedIn() {
		return Settings.getBoolean("pref_key_logged_in");
	}

	/**
	 * Clears token, type, expiry and account fields; login() with Facebook off then requests a
	 * fresh anonymous token.
	 */
	public void logout() {
		Settings.putBoolean("pref_key_logged_in", false);
		mAuthWithFacebook = false;
		mAccessToken = null;
		mTokenType = TokenType.ANONYMOUS;

		Api.createAuthorizationHeader(null);

		Settings.putString("pref_key_access_token", mAccessToken);
		Settings.putInt("pref_key_token_type", mTokenType.getValue());
		Settings.putLong("pref_key_token_exp_timestamp", 0);

		Settings.putString("pref_key_account_email", null);
		Settings.putString("pref_key_account_name", null);
		
		login();
	}

	/**
	 * Refreshes with the current token type once the stored expiry has passed, e.g. expiry 4600 at
	 * time 4600 refreshes. Otherwise it reinstalls the header and answers at once, false when no
	 * token is held. completionHandler must be non-null on that path.
	 */
	public void checkToken(CompletionHandler completionHandler) {
		long timestamp = System.currentTimeMillis()/1000;
		long storedTimestamp = Settings.getLong("pref_key_token_exp_timestamp");

		if (timestamp >= storedTimestamp) {
			obtainToken(mTokenType, completionHandler);
		}
		else {
			Api.createAuthorizationHeader(mAccessToken);
			completionHandler.onComplete(mAccessToken != null);
		}
	}

	/**
	 * Sends the pairs as a PUT to user; a trailing unpaired value is dropped, e.g. (a, 1, b) sends
	 * only a=1. The handler gets true whatever the response.
	 */
	public void updateProfile(final CompletionHandler completionHandler, String ...params) {
		final HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("lang", RuntimeStorage.LANG);

		String apiStr = "user";
		if (mAccessToken != null)
			apiStr += "?access_token=" + mAccessToken;

		// params are key/value pairs
		for(int i = 0; i + 1 < params.length; i+=2) {
			requestParams.put(params[i], params[i+1]);
		}

		Api.Request request = new Api.Request(Api.api(apiStr), "PUT") {
			@Override
			protected void onPostExecute(String result) {
				if (completionHandler != null) {
					completionHandler.onComplete(true);
				}
			}
		};
		request.execute(requestParams);
	}

	/**
	 * Drops listeners and detaches the callback from the active session; the next getInstance
	 * rebuilds state from Settings.
	 */
	public static void destroyInstance() {
		if (instance != null) {
			instance.mLoginListeners.clear();
			Session session = Session.getActiveSession();			
			if (session != null) {
				session.removeCallback(instance.mFacebookStatusCallback);
			}
		}
		instance = null;
	}

}
