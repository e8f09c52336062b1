/*
 * Hosts the FeedsSettingsFragment, whose getFsa object holds the feed order being edited. Leaving
 * by back or by the up arrow first asks that object whether the preferences are valid: if not, a
 * dialog with the url_error message keeps the user on the screen; if so, the order is saved and
 * the activity finishes. The result code 10 is set as soon as the activity is created, so every
 * way of finishing returns it.
 */
package it.lannorio.feedsettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.newsengine.R;

public class FeedsOrderActivity extends AppCompatActivity {
	DragSortListView dlv;
    private FeedsSettingsFragment mFeedsSettingsFragment;

  	/**
  	 * Shared by the back and up paths; it needs onCreate to have found the fragment first.
  	 */
  	boolean checkValidPreferences() {
		return mFeedsSettingsFragment.getFsa().checkValidPreferences();
	}
	
    @Override
    public void onBackPressed() {
    	
    	if (!checkValidPreferences()) {
			   AlertDialog.Builder builder = new AlertDialog.Builder( FeedsOrderActivity.this );
			   builder.setMessage( getString(R.string.url_error))
			   .setCancelable(false)
			   .setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
			          // The listener does nothing: the non-cancelable dialog just closes on OK and
			          // the user stays to correct the list.
			          public void onClick(final DialogInterface dialog, final int id) {
			        	  
			          }
			   });

			AlertDialog alert = builder.create();
			alert.show();
			
    	} else {
	    	// Saving happens only after validation passes, and before finish.
	    	mFeedsSettingsFragment.getFsa().saveFeedsOrder();
		   	
		   	this.finish();
    	}
    }
    
    
    @SuppressLint("NewApi")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;

    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
    		// Before API level 5 the back key is not routed to onBackPressed, so handle it here
	
	        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
	            (event.getRepeatCount() == 0)) {
	            onBackPressed();
	            eventConsumed = true;
	        } else {
	            eventConsumed =  super.onKeyDown(keyCode, event);
	        }
    	} else {
    		// On API level 5 and later the back key reaches onBackPressed through the default key
    		// handling.
    		eventConsumed =  super.onKeyDown(keyCode, event);
    	}

        return eventConsumed;
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getSupportActionBar assumes the theme provides an action bar; the up arrow then arrives
        // in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.feed_settings_activity);

        mFeedsSettingsFragment = (FeedsSettingsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.feeds_settings_fragment);
        
        this.setResult(10);
    }
	
	
	@Override
	protected void onPause() {
		super.onPause();  	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Adds an entry before the superclass saves, so the saved bundle is never empty.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true;
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	           	if (!checkValidPreferences()) {
	     			   AlertDialog.Builder builder = new AlertDialog.Builder( this );
	     			   builder.setMessage( getString(R.string.url_error))
	     			   .setCancelable(false)
	     			   .setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
	     			          public void onClick(final DialogInterface dialog, final int id) {
	     			        	  
	     			          }
	     			   });

	     				AlertDialog alert = builder.create();
	     				alert.show();
	     			
	    	    	} else {
	    	        	mFeedsSettingsFragment.getFsa().saveFeedsOrder();
	    		    	

	    		    	this.finish();
	   	        	
	    	    	}
	           	
	        	// The up item is reported as handled whether the dialog showed or the activity
	        	// finished.
	        	bReturn = true;
	        	
	            break;
	        default:
	        	bReturn =  super.onOptionsItemSelected(item);
	    }  
	    
		return bReturn ;
	}
	

}
