/*
 * Shows the want-list screen, whose content comes entirely from the activity_want layout. The
 * screen is locked to portrait, with sensor flipping on tablets, and the action bar's Up button
 * leads to the parent activity. onStart registers this activity with Utils and starts analytics
 * tracking, and onStop stops it.
 */
package ru.fendelia.goodlook;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import ru.fendelia.goodlook.common.RuntimeStorage;
import ru.fendelia.goodlook.common.Utils;

public class WantActivity extends ActionBarActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( RuntimeStorage.isTablet ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		setContentView( R.layout.activity_want );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stored on every start so that later Utils.getContext calls, such as the like-failure
		// toasts, get this visible activity.
		Utils.setContext( this );
		EasyTracker.getInstance( this ).activityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		case android.R.id.home:
			// Goes to the declared parent activity within the same task instead of just popping
			// back.
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

}
