/*
 * Shows one item in a single fragment and hands the item back to the caller when closed. onCreate
 * reads the "item" map and "lookId" from the launching intent and passes both to a new
 * OneLookItemFragment stored under the tag "ITEM". finish() looks that fragment up again and
 * returns its item map, which the fragment may have changed through likes, together with the look
 * id. The screen is locked to portrait, with sensor-based flipping allowed on tablets.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import ru.fendelia.goodlook.common.RuntimeStorage;

public class OneLookItemActivity extends ActionBarActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( RuntimeStorage.isTablet ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// On recreation the fragment manager restores the "ITEM" fragment on its own, so adding
		// another here would stack a second copy over the first.
		if ( savedInstanceState == null ) {
			OneLookItemFragment oneLookItemFragment = new OneLookItemFragment();
			Intent intent = getIntent();
			HashMap<String, Object> item = ( HashMap<String, Object> ) intent.getSerializableExtra( "item" );
			oneLookItemFragment.setItem( item );
			// A look id of -1 means the intent carried none; the fragment only stores it and hands
			// it back.
			oneLookItemFragment.setLookId( intent.getIntExtra( "lookId", -1 ) );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, oneLookItemFragment, "ITEM" ).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	public void finish() {
		// The tag must match the one used when adding the fragment; if no fragment is found, the
		// caller gets RESULT_CANCELED with no data.
		OneLookItemFragment oneLookItemFragment = ( OneLookItemFragment ) getSupportFragmentManager().findFragmentByTag( "ITEM" );
		if ( oneLookItemFragment != null ) {
			Intent intent = new Intent();
			intent.putExtra( "item", oneLookItemFragment.getItem() );
			intent.putExtra( "lookId", oneLookItemFragment.getLookId() );
			setResult( RESULT_OK, intent );
		} else {
			setResult( RESULT_CANCELED );
		}

		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		// Respond to the action bar's Up/Home button: back to the screen that opened the item, with
		// the result that finish() sets
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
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
