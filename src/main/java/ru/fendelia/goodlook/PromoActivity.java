/*
 * Shows a promo image from the item's files.image_iphone path and opens the item's url when the
 * image is tapped. Before opening the link, a tap sends an internal stats event and an analytics
 * "external_link" event. An "ads_opened" analytics event carrying ads_url is sent once per create.
 * The activity closes itself if the intent has no item or the image path is missing or unreadable.
 */
package ru.fendelia.goodlook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.StatsHelper;

public class PromoActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( RuntimeStorage.isTablet ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// Without an item, finish() is called before any layout is set, so nothing else in
		// onCreate runs.
		final HashMap<String, Object> item = ( HashMap<String, Object> ) getIntent().getSerializableExtra( "item" );
		if ( item == null ) {
			finish();
		} else {
			setContentView( R.layout.activity_promo );

			ImageView imageView = ( ImageView ) findViewById( R.id.promo_image_view );

			// finish() in this block does not end onCreate: the click listener and the ads event
			// below are still set up.
			try {
				String imageUrl = ( String ) ( ( HashMap<String, Object> ) item.get( "files" ) ).get( "image_iphone" );
				if ( imageUrl != null && imageUrl.length() > 0 ) {
					imageUrl = "http://api.shopapp.example" + imageUrl;
					ImageLoader.getInstance().displayImage( imageUrl, imageView );
				} else {
					finish();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
				finish();
			}

			imageView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The link is read at tap time; a null or empty url makes the tap do nothing,
					// with no stats sent.
					String link = ( String ) item.get( "url" );
					if ( link != null && link.length() > 0 ) {
						StatsHelper.sendStats( "promo", Utils.toInt( item.get( "id" ) ), "click" );
						EasyTracker easyTracker = EasyTracker.getInstance( PromoActivity.this );
						if ( easyTracker != null ) {
							easyTracker.send( MapBuilder.createEvent( "external_link", "promo", link, null ).build() );
						}

						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
						startActivity( intent );
					}
				}
			} );

			// Runs on every create, including recreation after a configuration change.
			EasyTracker easyTracker = EasyTracker.getInstance( this );
			if ( easyTracker != null ) {
				String adsUrl = ( String ) item.get( "ads_url" );
				easyTracker.send( MapBuilder.createEvent( "ads", "ads_opened", adsUrl, null ).build() );
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance( this ).activityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}

}
