/*
 * Performs the remote setup for a single matched profile. doInBackground stores its outcome in
 * setupSucceeded, and onPostExecute reads it back on the UI thread. All activity state comes
 * through the ProfileSelector it was created with.
 */
package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Runs app.doSetup and app.doStartup with the login attributes off the UI thread, so the profile is
 * recorded as set up as on the other login paths. On success it shows the splash and starts
 * pre-seeding; on failure it rolls back to previousProfileId.
 */
class SetupTask extends AsyncTask<Void, Void, Void> {
	final cmApp app;
	final String previousProfileId;
	boolean setupSucceeded = false;
	final ProfileSelector selector;

	SetupTask(final ProfileSelector profileSelector, final cmApp app, final String previousProfileId)
	{
		selector = profileSelector;
		this.app = app;
		this.previousProfileId = previousProfileId;
	}
    protected Void doInBackground(final Void... arg) {
		// && short-circuits, so doStartup runs only if doSetup returns true; "rolesLoadFailed"
		// becomes true only for "true", ignoring case.
		setupSucceeded = app.doSetup(selector.activity, selector.activity.attributes.get("first_name")
				                                      ,selector.activity.attributes.get("last_name")
				                                      ,selector.activity.attributes.get("mail")
				                                      ,selector.activity.attributes.get("randompassword")
				                                      ,true,Boolean.valueOf(selector.activity.attributes.get("rolesLoadFailed")))
				&& app.doStartup(selector.activity, true, true);
        return null;
    }

    protected void onPostExecute(final Void result) {
        // On success, the indeterminate spinner is replaced with a non-cancelable horizontal
        // dialog starting at 0, which doPreSeed hands to the pre-seeding call.
        if(setupSucceeded){
        	if(selector.activity.progressDialog != null){
        		try{
        			selector.activity.progressDialog.dismiss();
        			selector.activity.progressDialog = null;
        		}catch(Exception ex){
        			
        		}
        	}
			// onPostExecute already runs on the UI thread, so the splash appears before the new
			// dialog is shown.
			selector.activity.runOnUiThread(selector.activity.showSplashRunnable);
			selector.activity.progressDialog = new ProgressDialog(selector.activity);
	        selector.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        selector.activity.progressDialog.setTitle(DataHelper.getDatabaseString(selector.activity.getString(R.string.lp_pleaseWait)));
	        selector.activity.progressDialog.setMessage(DataHelper.getDatabaseString(selector.activity.getString(R.string.lp_configuring_app)));
	        selector.activity.progressDialog.setCancelable(false);
	        selector.activity.progressDialog.setProgress(0);
	        selector.activity.progressDialog.show();
	        // Pre-seeding runs on its own thread; doPreSeed then posts openHomeRunnable, which
	        // dismisses this dialog and leaves the login screen.
	        new Thread(new Runnable(){

				@Override
				public void run() {
					selector.activity.doPreSeed();
				}
	        	
	        }).start();
        }
        else{
        	// A failed doSetup or doStartup restores previousProfileId through the same rollback
        	// used when offline.
        	selector.finishProfileSetup(app, previousProfileId);
        }
    }
}
