/*
 * Holds app-wide static state (a weak reference to the current activity, a formatting locale and a
 * shared Jackson mapper) plus small helpers for density scaling, lenient int conversion, comma
 * joining and sharing feed items. setContext must run before share can do anything, because share
 * reads the activity through getContext and quietly does nothing when it is null. share builds a
 * text from the item's type, then either opens the chooser at once or first downloads the
 * thumbnail in an AsyncTask, saves it as a JPEG and attaches it. clear drops all of this shared
 * state.
 */
package ru.fendelia.goodlook.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.fendelia.goodlook.FeedAdapter;
import ru.fendelia.goodlook.R;

public class Utils {

	public static final Locale defaultLocale = Locale.US;
	/**
	 * Assigned outside this class; clear resets it to null.
	 */
	public static Locale formatterLocale;

	/**
	 * Assigned outside this class; FeedDataSource parses every feed response with it, so it must
	 * be set before the first response arrives.
	 */
	public static ObjectMapper jsonObjectMapper;

	/**
	 * Held weakly so the static field does not keep a finished activity alive; getContext returns
	 * null after collection or after clear.
	 */
	private static WeakReference<Activity> appContext;
	public static void setContext(Activity activity) {
		appContext = new WeakReference<Activity>(activity);
	}
	public static Activity getContext() {
		if (appContext != null) {
			return appContext.get();
		}
		return null;
	}

	/**
	 * Scales by densityDpi / 160 (DENSITY_DEFAULT), e.g. 10 dp on a 320 dpi screen gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Strings go through parseInt, whose NumberFormatException is an IllegalArgumentException;
	 * Double and Float are rounded half up (2.5 gives 3); other types must print as an optional
	 * minus and digits (a Long 42 gives 42); null input reaches toString and throws
	 * NullPointerException.
	 */
	public static int toInt(Object input) throws IllegalArgumentException {
		int result;
		if (input instanceof String) {
			result = Integer.parseInt((String) input);
		} else if (input instanceof Integer) {
			result = (Integer) input;
		} else if (input instanceof Double) {
			result = (int) Math.round((Double) input);
		} else if (input instanceof Float) {
			result = Math.round((Float) input);
		} else {
			String stringValue = input.toString();
			if (stringValue.matches("-?\\d+")) {
				result = Integer.parseInt(stringValue);
			} else {
				throw new IllegalArgumentException("The value doesn't represent an int");
			}
		}
		return result;
	}


	public static void share(final HashMap<String, Object> item) {
		// share item
		final Context context = Utils.getContext();
		if (context != null) {

			FeedAdapter.ItemType itemType = FeedAdapter.getTypeForItem(item);

			String shareText = "";
			String shareUrl = "";
			boolean hasImage;
			HashMap<String, String> files = (HashMap<String, String>) item.get("files");
			// If item has image, then we will share image as jpg

			hasImage = files.get("thumb_iphone") != null;

			// A look shares the newline-joined names of its nested items, falling back to its
			// description and then to a stock string.
			if (itemType == FeedAdapter.ItemType.LOOK) {
				List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) item.get("items");
				for (HashMap<String, Object> i : items) {
					shareText += i.get("name") + "\n";
				}
				if (shareText.length() == 0) {
					shareText = (String) item.get("description");
				}

				if (shareText == null || shareText.length() == 0) {
					shareText = context.getString(R.string.sharable_new_look);
				}
			} else if (itemType == FeedAdapter.ItemType.ARTICLE) {
				shareUrl = (String) item.get("url");
				shareText = (String) item.get("name");
				// Articles share their link and title only, even when a thumbnail exists.
				hasImage = false;

				if (shareText == null || shareText.length() == 0) {
					shareText = context.getString(R.string.sharable_new_article);
				}
			} else if (itemType == FeedAdapter.ItemType.VIDEO) {
				// A video shares only its link, YouTube first and then Vimeo; text is used only
				// when neither link is present.
				shareText = null;
				shareUrl = (String) item.get("youtube_url");
				hasImage = false;
				if (shareUrl == null || shareUrl.length() == 0) {
					shareUrl = (String) item.get("vimeo_url");
				}

				if (shareUrl == null || shareUrl.length() == 0) {
					shareText = (String)item.get("description");
					if (shareText == null || shareText.length() == 0) {
						shareText = context.getString(R.string.sharable_new_video);
					}
				}
			} else if (itemType == FeedAdapter.ItemType.MOODBOARD || itemType == FeedAdapter.ItemType.ADS) {
				// Moodboards and ads credit the author when there is one; otherwise they use the
				// description or a stock string.
				String author = (String)item.get("author");
				if (author != null && author.length() > 0) {
					shareText = context.getString(R.string.label_moodboard_by) + " " + author;
				} else {
					shareText = (String) item.get("description");
					if (shareText == null || shareText.length() == 0) {
						shareText = context.getString(R.string.sharable_new_moodboard);
					}
				}
			} else if (itemType == FeedAdapter.ItemType.ITEM) {
				shareText = (String) item.get("name");
				// A product's link comes from its seller map.
				HashMap<String, String> seller = (HashMap<String, String>) item.get("seller");
				shareUrl = seller.get("url");

				if (shareText == null || shareText.length() == 0) {
					shareText = context.getString(R.string.sharable_new_item);
				}
			}
		
			// share text
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String shareTextAndUrl = "";
			if (shareText != null && shareText.length() > 0) {
				shareTextAndUrl += shareText +"\n";
			}
			if (shareUrl != null && shareUrl.length() > 0) {
				shareTextAndUrl += shareUrl + "\n\n";
			}
			String playMarketLink = context.getString(R.string.share_app_link);
			shareTextAndUrl += playMarketLink;

			if (hasImage) {
				final String fullImageUrl = "http://api.fashionfeed.example" + files.get("thumb_iphone");

				// Copied into a final local because shareTextAndUrl is reassigned and so cannot be
				// captured by the anonymous task.
				final String innerText = shareTextAndUrl;

				AsyncTask<Void, Void, Void> loadImageAndSaveAsync = new AsyncTask<Void, Void, Void>() {
					// Written on the worker thread and read in onPostExecute on the main thread;
					// AsyncTask orders these, so no extra synchronization is used.
					String tempFilePath = null;
					@Override
					protected Void doInBackground(Void... unused)
					{
						Bitmap image = null;
						URL myFileUrl = null;
						try {
							// If the URL is malformed, myFileUrl stays null and the download is
							// skipped.
							myFileUrl = new URL(fullImageUrl);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						if (myFileUrl != null) {
							try {
								HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
								conn.setDoInput(true);
								conn.connect();
								InputStream is = conn.getInputStream();

								image = BitmapFactory.decodeStream(is);
								is.close();
								conn.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs whether or not the download produced a bitmap.
						saveImage(image);
						return null;
					}

					private void saveImage(Bitmap image) {
						final String root = Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
						if (root != null) {
							// Random suffix 0–9999; any file already using the name is deleted
							// first.
							int n = new Random().nextInt(10000);
							String filename = "goodlook-tmp-" + n + ".jpg";
							File file = new File(root, filename);
							if (file.exists ()) file.delete ();
							try (FileOutputStream out = new FileOutputStream(file)) {
								// JPEG at quality 90; tempFilePath is set only after compress
								// returns without an exception.
								image.compress(Bitmap.CompressFormat.JPEG, 90, out);
								tempFilePath = file.getAbsolutePath();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						// When no file was saved, the intent keeps its text/plain type and shares
						// the text alone.
						if(tempFilePath != null) {
							Uri imageUri = Uri.parse("file://" + tempFilePath);
							intent.putExtra(Intent.EXTRA_STREAM, imageUri);
							intent.putExtra(Intent.EXTRA_TEXT, innerText);
							intent.setType("image/jpeg");
						} else {
							intent.putExtra(Intent.EXTRA_TEXT, innerText);
						}
						context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share)));
					}
				};

				loadImageAndSaveAsync.execute();

			} else {
				intent.putExtra(Intent.EXTRA_TEXT, shareTextAndUrl);
				context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share)));
			}

		}
	}

	/**
	 * Joins with "," and no spaces via StringBuilder.append, so [1, null, 3] gives "1,null,3"; an
	 * empty list returns null rather than "".
	 */
	public static <T> String join(List<T> items) {
		Iterator<T> i = items.iterator();
		if (!i.hasNext()) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		//Then comes the rest
		for(;;) {
			T e = i.next();
			sb.append(e);
			if (!i.hasNext()) {
				return sb.toString();
			}
			sb.append(",");
		}
	}

	/**
	 * Empties the cleared reference before dropping it, so getContext returns null from now on.
	 */
	public static void clear() {
		formatterLocale = null;
		jsonObjectMapper = null;

		if (appContext != null) {
			appContext.clear();
			appContext = null;
		}
	}

}
