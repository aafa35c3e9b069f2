/*
 * Hosts one ItemFragment for the entry passed in the "item" and "lookId" extras, in portrait only.
 * On finish it returns the fragment's current item and look id as the result, so changes made in
 * the fragment reach the caller; it also handles up navigation and analytics start and stop.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

public class ItemActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only on first creation: after recreation the fragment manager restores the fragment,
        // which reloads its own item from saved state.
        if (savedInstanceState == null) {
            ItemFragment fragment = new ItemFragment();
            fragment.setItem((HashMap<String,Object>) getIntent().getSerializableExtra("item"));
            fragment.setLookId(getIntent().getIntExtra("lookId", -1));

            // The "ITEM" tag is how finish finds the fragment again.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "ITEM").commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finish() {
        // Without the fragment the result is RESULT_CANCELED with no data; with it, RESULT_OK
        // carries the item, which may hold edits made while open.
        ItemFragment fragment = (ItemFragment) getSupportFragmentManager().findFragmentByTag("ITEM");
        if (fragment != null) {
            Intent intent = new Intent();
            intent.putExtra("item", fragment.getItem());
            intent.putExtra("lookId", fragment.getLookId());

            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                res = true;

                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
