/*
 * Runs on the UI thread once doLogin has filled the activity's attributes and roleNames. It
 * gathers the group's profiles, keeps those whose roles allow the user (only for "AUTHGROUP"
 * groups), then acts on the count. With none it shows an error, with one it switches app.profileId
 * and continues through SetupTask, and with several it opens HomeViewProfileAvailableProfile.
 * finishProfileSetup undoes a single-profile switch when setup cannot run or fails.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class ProfileSelector implements Runnable {
  final HomeViewSetupUniversityCredentials activity;

  ProfileSelector(final HomeViewSetupUniversityCredentials activity)
  {
    this.activity = activity;
  }

  /**
   * Reverses the switch made in run: it deletes the recent-profile entry for the profile just
   * chosen, restores the previous id with its startup data and language pack, warns if offline and
   * dismisses any progress dialog.
   */
  final void finishProfileSetup(cmApp app, String previousProfileId)
  {
    app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
    app.profileId = previousProfileId;
    app.startupData = app.dh.getStartupData(previousProfileId);
    app.switchLanguagePack();
    if (!NetworkHelper.isNetworkConnected(activity)) {
      activity.runOnUiThread(new NotConnectedDialog(this));
    }
    if (activity.progressDialog != null) {
      try {
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
      } catch (Exception ignored) {
      }


    }
  }

  public void run()
  {
    final cmApp app = (cmApp)activity.getApplication();
    ArrayList profiles = null;
    // Profiles may arrive as a list or as a map; taking map values gives no fixed order.
    if((activity.profileGroup.get("profiles") instanceof ArrayList)){
    	profiles = (ArrayList)activity.profileGroup.get("profiles");
    }
    else{
    	profiles = new ArrayList();
    	profiles.addAll(((HashMap)activity.profileGroup.get("profiles")).values());
    }
    ArrayList matchingProfiles = new ArrayList();
    // Non-"AUTHGROUP" groups offer every profile without checking roles.
    if(((String)activity.profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")){
    	// keep profiles without role restrictions, or whose roles include one of the user's roles
    	for(int i= 0; i < profiles.size(); i++){
    		HashMap profile = (HashMap)profiles.get(i);
    		ArrayList roles = new ArrayList();
    		// Same list-or-single-map form as roleNames; a profile without "matchingRoles" ends up
    		// with an empty list and is unrestricted.
    		if(profile.containsKey("matchingRoles")){
	    		if(profile.get("matchingRoles") instanceof ArrayList){
	    			roles = (ArrayList)profile.get("matchingRoles");
	    		}
	    		else{
	    			roles = new ArrayList();
	    			if(profile.get("matchingRoles") instanceof HashMap){
	    				roles.add(((HashMap)profile.get("matchingRoles")).get("roleName"));
	    			}
	    		}
    		}
    		// Example: user roles [staff, student] and profile roles [student] gives one match;
    		// both breaks make sure each profile is added at most once.
    		if(roles.size() > 0){
    			boolean foundAMatch = false;
    			for(Iterator iRole = activity.roleNames.iterator(); iRole.hasNext();){
    				String userRoleName = (String)iRole.next();
    				for(Iterator jRole = roles.iterator();jRole.hasNext();){
    					String roleName = (String)jRole.next();
    					if(userRoleName.equals(roleName)){
    						matchingProfiles.add(profile);
    						foundAMatch = true;
    						break;
    					}
    				}
    				if(foundAMatch)break;
    			}
    		}
    		else{
    			matchingProfiles.add(profile);
    		}
    	}
    }
    else{
    	matchingProfiles.addAll(profiles);
    }
    
    app.userAppRoles = new ArrayList(activity.roleNames);
    // The guard is cleared here because the success path never posts dismissProgressRunnable.
    activity.loginInProgress = false;
    // No usable profile: if showError is non-null but not "Y", no message is shown at all.
    if (matchingProfiles.size() < 1)
    {
      if (activity.progressDialog != null) {
      	try{
      		activity.progressDialog.dismiss();
      		activity.progressDialog = null;
      	}catch(Exception ex){
      		
      	}
    	}
      if(activity.showError != null){
    	  if(activity.showError.equalsIgnoreCase("Y")){
    	      new AlertDialog.Builder(activity)
          		.setMessage(activity.errorMessage)
          		.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
          		.show();
    	  }
      }
      else{
	      new AlertDialog.Builder(activity)
	      	.setMessage(activity.authAccess.get("authFailureMessage"))
	      	.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
	      	.show();
      }
    }
    else if (matchingProfiles.size() == 1)
    {
      app.hasUsedLDAPProfile = true;
      // Kept so that finishProfileSetup can restore the old profile if setup is skipped or fails.
      String previousProfileId = app.profileId;
      app.profileId = (String)((HashMap)matchingProfiles.get(0)).get("profileId");
      RecentProfile recentProfile = new RecentProfile();
      recentProfile.setProfileId(app.profileId);
      String recentProfileDesc = app.getProfileDescriptionByProfileID(app.profileId);
      recentProfile.setDesc(recentProfileDesc);
      app.getRecentManager().insertRecentProfile(recentProfile);
      // The splash image starts loading now but stays hidden until showSplashRunnable makes its
      // container visible.
      String splashURL = app.getSplashURLByProfileID(app.profileId);
      if ((splashURL != null) && (!splashURL.equals(""))) {
        ImageLoader imageLoader = new ImageLoader(activity, 320);
        ImageView splashView = activity.findViewById(R.id.splash);
        splashView.setTag(splashURL);
		imageLoader.DisplayImage(splashURL, activity, splashView);
        splashView.requestLayout();
      }
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		// Clears cached feeds and their timestamp so that feed data from the previous profile is
		// not reused.
		app.availableFeeds = null;
		app.availableFeedsLUD = 0L;
      // Offline, setup cannot reach the server, so the switch is rolled back at once.
      if (NetworkHelper.isNetworkConnected(activity)) {
		    SetupTask setupTask = new SetupTask(this, app, previousProfileId);
		    setupTask.execute();
      } else {
        finishProfileSetup(app, previousProfileId);
      }
    }
    else {
      // Several profiles: the user chooses on the next screen, which receives the login
      // attributes; rolesLoadFailed is converted from its string form to a Boolean.
      if (activity.progressDialog != null) {
    	try{
      		activity.progressDialog.dismiss();
      		activity.progressDialog = null;
      	}catch(Exception ex){
      		
      	}
      }
              
      Intent intent = new Intent(activity, HomeViewProfileAvailableProfile.class);
      intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(activity.profileGroup));
      intent.putExtra("email", activity.attributes.get("mail"));
      intent.putExtra("firstname",  activity.attributes.get("first_name"));
      intent.putExtra("lastname",  activity.attributes.get("last_name"));
      intent.putExtra("password",  activity.attributes.get("randompassword"));
      intent.putExtra("rolesLoadFailed", Boolean.valueOf(activity.attributes.get("rolesLoadFailed")));

      activity.startActivity(intent);
    }
  }
}
