package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeViewProfileAvailableProfile extends AppCompatActivity implements View.OnClickListener {
	private ProgressDialog progressDialog = null;
	private String email = "", firstName = "", lastName = "", password = "";
	private String previousProfileId = "";
	private String personId = null;
	/* everything will roll back to the previous profile*/
	private String previousPersonId = "";
	private String previousPassword = "";
	private HashMap<String,Object> selectedProfileGroup;
	private String cmAuthToken = null;
	private LayoutInflater inflater;
	private Boolean nullMatchingRoles=false,rolesLoadFailed=false;
	/* Runnable to dismiss dialog, and the splash a failed startup leaves showing */
	private Runnable dismissDialogRunnable = new Runnable() {
		public void run() {			
			if (progressDialog!=null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception x) {
				}
			}
			findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
			getSupportActionBar().show();
		}
	};
	
	/**
	 * Posted to the UI thread after a successful startup. It swaps the indeterminate loading
	 * dialog for a horizontal progress dialog that doPreSeedImages can advance, then preseeds on a
	 * separate thread so the UI thread is not blocked.
	 */
	private Runnable preSeedRunnable=new Runnable(){
		public void run(){
			if (progressDialog!=null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception x) {
				}
			}

			cmApp app =(cmApp) getApplication();

			// Pending login data is committed once and the helper cleared so a later startup
			// cannot commit it again.
			if(app.oaHelper!=null){
				app.oaHelper.commitLoginData(HomeViewProfileAvailableProfile.this);
				app.oaHelper=null;
			}

			progressDialog=new ProgressDialog(HomeViewProfileAvailableProfile.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.show();

			 Runnable preseed=new Runnable() {
			     public void run() {
			    	 	doPreSeed();
			     }
			 };
			 new Thread(null,preseed,"preSeedImages").start(); 
		}
	};

	/*
	 * display the splash screen while the new profile starts up
	 */
	private Runnable showSplashRunnable=new Runnable(){
		public void run(){
			//show splash logo
			HomeViewProfileAvailableProfile.this.getSupportActionBar().hide();
			RelativeLayout rl=findViewById(R.id.rlSplashContainer);
			rl.setVisibility(View.VISIBLE);
		}
	};

	/* start the fragment holder..for profile */
	private Runnable startMainRunnable = new Runnable() {
		public void run() {
			if (progressDialog!=null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception x) {
				}
			}
			((cmApp) getApplication()).clearHistoryList();
			Intent intent=new Intent(HomeViewProfileAvailableProfile.this,FragmentHolder.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Runs on a background thread: setup and startup are network calls, and every UI change is
	 * posted back with runOnUiThread. On failure it removes the new profile from recents and
	 * restores the profile id, person id and password saved in onClick, then reloads that
	 * profile's startup data and language pack.
	 */
	static void runStartup(HomeViewProfileAvailableProfile activity, String fName, String sName, String email, String password, boolean forceServerAuth) {
		cmApp app =(cmApp) activity.getApplication();
			
		// The network check comes first so doSetup is never called offline; a failed doSetup takes
		// the same rollback path as no network.
		if (NetworkHelper.isNetworkConnected(activity)&& app.doSetup(activity, fName, sName, email, password, forceServerAuth,activity.rolesLoadFailed)) {	
			// no tutorial is shown from this screen: release doPreSeed's wait for it
			TutorialPage.release();
			activity.runOnUiThread(activity.showSplashRunnable);
			if (app.doStartup(activity,true,true)) {
				activity.runOnUiThread(activity.preSeedRunnable);
				return;
			}
			// a failed doStartup rolls back below like a failed setup; dismissDialogRunnable
			// takes the splash down again
		}
		// Network is checked a second time so the not-connected message appears only when the
		// failure was connectivity, not a rejected setup or startup.
		if(!NetworkHelper.isNetworkConnected(activity)){
			activity.runOnUiThread(new ShowNotConnectedRunnable(activity));
		}
	    //if the profile has not been setup and no startup data is returned...remove it from list of recent profiles
		app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
		
		//setup up previous profile and carry on...
		app.profileId=activity.previousProfileId;
		app.personId=activity.previousPersonId;
		app.password=activity.previousPassword;
		
		//set the last used profile
		app.startupData = app.dh.getStartupData(app.profileId);
		
		app.switchLanguagePack();
		
		activity.runOnUiThread(activity.dismissDialogRunnable);		
	}
	
	public void doPreSeed() {
		cmApp app=(cmApp) getApplication();

		app.doPreSeedImages(this, progressDialog);

		if(!cmApp.hasShowTutorialPage){

			// Blocks the preseed thread until TutorialPage.release() sets the flag and notifies
			// the boxed instance the field held. The flag is checked again under that instance's
			// lock, so a release just before the wait is not missed.
			Boolean shown = cmApp.hasShowTutorialPage;
			synchronized(shown){
				try{
					while(!cmApp.hasShowTutorialPage) shown.wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		runOnUiThread(startMainRunnable);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_profiles);
		ActionBarIconUtilKt.setActionBarIcon(this,getSupportActionBar());
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        cmApp app = (cmApp) this.getApplication();
        
        com.pelnobex.campusm.control.TextView tvAvailableProfileLabel = findViewById(R.id.availableprofile_label);
        tvAvailableProfileLabel.setTextColor(Color.DKGRAY);
		tvAvailableProfileLabel.setText( DataHelper.getDatabaseString( getString(R.string.lp_available_profiles) ) );
		
		LinearLayout availableProfileList = findViewById(R.id.availableprofile_list);
		Intent myintent = getIntent();
		// The extras bundle is assumed present; profileGroupIndex defaults to 0 when missing.
		int i = myintent.getExtras().getInt("profileGroupIndex");
		if(myintent.getExtras().containsKey("email")){
			this.email = myintent.getExtras().getString("email");
			// load up any passed in values to the handler
			this.firstName = myintent.getExtras().getString("firstname");
			this.lastName = myintent.getExtras().getString("lastname");
			this.password = myintent.getExtras().getString("password");
			this.personId = myintent.getExtras().getString("personId");
			this.rolesLoadFailed = myintent.getExtras().getBoolean("rolesLoadFailed");
			this.cmAuthToken = myintent.getExtras().getString("cmAuthToken");
			// Only this extra has an explicit default; the others keep their defaults from the
			// bundle when missing.
			this.nullMatchingRoles = myintent.getExtras().getBoolean("nullMatchingRoles", false);
		}

		selectedProfileGroup =  (HashMap<String,Object>) app.profileGroups.get(i);
		ArrayList<HashMap<String,Object>> profiles = (ArrayList<HashMap<String,Object>>) selectedProfileGroup.get("profiles");
		
		//filter response based on app roles
		ArrayList<HashMap<String,Object>> filteredProfiles=new ArrayList<HashMap<String,Object>>();
		
		// Role filtering only applies to AUTHGROUP and CMAUTH groups, and is skipped when the
		// roles call returned no matching roles; otherwise every profile is shown.
		if(!nullMatchingRoles&&(((String) selectedProfileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")||((String) selectedProfileGroup.get("type")).equalsIgnoreCase("CMAUTH"))){
			for (int k=0; k<profiles.size(); k++) {
				
				HashMap<String,Object> profile=profiles.get(k);
				
				//if not required/has no roles then add item without checking user's roles
				ArrayList<String> matchingRoles=new ArrayList<String>();
				
				// matchingRoles may arrive as a list or as a single map with a roleName; any other
				// form counts as no roles, so the profile is shown to everyone.
				if(profile.containsKey("matchingRoles")){
					if (profile.get("matchingRoles") instanceof ArrayList) {
						matchingRoles = (ArrayList<String>) profile.get("matchingRoles");
					}else{
						//add single item to array
						matchingRoles=new ArrayList<String>();
						if (profile.get("matchingRoles") instanceof HashMap) {
							matchingRoles.add((String) ((HashMap<String, Object>) profile.get("matchingRoles")).get("roleName"));
						}
					}
				}
				
				// A profile is added at most once: hasMatch stops both loops after the first role
				// the user holds. If the user has no app roles, role-restricted profiles are
				// hidden.
				if(matchingRoles.size()>0){
					boolean hasMatch=false;
					//iterate through matching roles to see if user has anyone of these roles
					for(int j = 0; j<app.userAppRoles.size(); j++){
						String role=(String) app.userAppRoles.get(j);
						for (String s : matchingRoles) {
							if(role.equals(s)){
								filteredProfiles.add(profile);
								hasMatch=true;
								break;
							}
						}
						if(hasMatch)
							break;		
					}
				}else{
					filteredProfiles.add(profile);
				}
				
			}
		}else{
			filteredProfiles = new ArrayList<HashMap<String, Object>>(profiles);
		}
		
		for (int k=0; k<filteredProfiles.size(); k++) {
				
			HashMap<String,Object> profile=filteredProfiles.get(k);
		
			LinearLayout profileLayout = (LinearLayout) inflater.inflate(R.layout.listitem_profile, null);
			com.pelnobex.campusm.control.TextView tvProfileTitle = profileLayout.findViewById(R.id.tvTitle);
		
			tvProfileTitle.setText((CharSequence) profile.get("description"));
			profileLayout.setTag(profile);
			
			/* Place a tick to show selected profile */
			String p_id = (String) profile.get("profileId");
			// p_id is the receiver, so a profile without a profileId throws here.
			if(p_id.equals(app.profileId)){
				tvProfileTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);	
			}
			profileLayout.setOnClickListener(this);
			
			availableProfileList.addView(profileLayout);
		}
    }
       
	@Override
	public void onClick(View v) {

		cmApp app=(cmApp) getApplication();
		
		HashMap<String,String> profile = (HashMap<String,String>) v.getTag();
		
		//current profile...do nothing!
		if (profile.get("profileId").equals(app.profileId)) {
			finish();
			return;
		}
		
		
		//move to a new profile....
		
		//remember the current profile so we can roll back
		previousProfileId = app.profileId;
		/*everything will roll back to the previous profile*/
		previousPersonId = app.personId;
		previousPassword = app.password;
		
		//switch to the selected profile
		app.profileId = profile.get("profileId");
		
		//set the last used profile
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
				
		// A profile that has finished startup before skips setup entirely: state is refreshed, any
		// passed person id and token applied, and the main screen opens directly.
		if(app.profileDoneStartup!=null&&app.profileDoneStartup.containsKey(profile.get("profileId"))){
			app.refreshState();
			if(personId!=null){
				app.personId=personId;
			}
			
			if(cmAuthToken != null){
				// get the ref to update token when the request is successful
				app.setCMAUTHToken(app.getAuthInfoFromProfileGroup(selectedProfileGroup).get("ldapServiceAccess"), cmAuthToken);
			}
			
			app.saveState();
			this.runOnUiThread(startMainRunnable);
			return;
		}
		
		boolean isAnonType = false; // is this a council/anonregister profile - it is if the type is ANON/COUNCIL/ANONREG
		if (((String) selectedProfileGroup.get("type")).equalsIgnoreCase("ANON") || ((String) selectedProfileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String) selectedProfileGroup.get("type")).equalsIgnoreCase("ANONREG")) {
			isAnonType = true;
		}
			
		boolean requiresAuth = false; // does this profile group require authentication
		if (((String) selectedProfileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String) selectedProfileGroup.get("type")).equalsIgnoreCase("SSOGROUP") || ((String) selectedProfileGroup.get("type")).equalsIgnoreCase("OAUTH") || ((String) selectedProfileGroup.get("type")).equalsIgnoreCase("CMAUTH")) {
			requiresAuth = true;
		}
		
		String profileImgURL=app.getSplashURLByProfileID(app.profileId);
		
		if(profileImgURL!=null&&!profileImgURL.equals("")){
			ImageLoader imgLoader = new ImageLoader(this, 320);
			ImageView profileIMGView= findViewById(R.id.splash);
	        
	        profileIMGView.setTag(profileImgURL);
	        imgLoader.DisplayImage(profileImgURL, this, profileIMGView);
			profileIMGView.requestLayout();
		}
			
		// An anonymous user on an ANON, COUNCIL or ANONREG profile is set up in the background
		// without credentials; other non-auth profiles send the anonymous user through the login
		// screen instead.
		if (DataHelper.isAnonEmail(app.email) && isAnonType) {
			
			//anon person, org profile
			
			RecentProfile rPro = new RecentProfile();
			rPro.setProfileId(app.profileId);
			rPro.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(rPro);

			this.progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
			
			//handle the rest on a background thread
			Runnable r = new ProfileSetupRunnable(this, app);
	    	new Thread(null, r, "setupStartupBackground").start();
			return;
			
		}else if(DataHelper.isAnonEmail(app.email)&&!requiresAuth){
				//anon person, go through the login process for the selected profile
				
				app.screensToFinish.put("HomeAvaliableProfile",this);
				String aProfileId=profile.get("profileId");
				Intent i=new Intent(this,LoginFromAnonUser.class);
				i.putExtra("selectProfileID", aProfileId);
				i.putExtra("isForSwithchingGuestProfile", true);
				startActivity(i);
				return;
		}
		
		/* insert into recentProfiles here */
		RecentProfile rPro = new RecentProfile();
		rPro.setProfileId(app.profileId);
		rPro.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(rPro);
		
		//reset the menu as we're changing profile 
		app.startupData = app.dh.getStartupData(app.profileId);
		
		//send analytic hit to insight
		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		
		/* setup the languages */
		app.switchLanguagePack();
		
		/* reset the feeds */
		app.availableFeeds = null;
		app.availableFeedsLUD = 0;
		
		/* show the loading dialog while the profile starts up */
		progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
		// AUTHGROUP and CMAUTH use the credentials passed in the intent and force server
		// authentication; the token is stored before startup runs.
		if (((String) selectedProfileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")||((String) selectedProfileGroup.get("type")).equalsIgnoreCase("CMAUTH")) {
			app.hasUsedLDAPProfile=true;
			if(personId!=null){
				app.personId=personId;
			}
			
		
			if(app.profileDoneStartup!=null&&app.profileDoneStartup.containsKey(app.profileId)){
				app.refreshState();
				app.saveState();
			}
			
			if(cmAuthToken != null) {
				// get the ref to update token when the request is successful
				app.setCMAUTHToken(app.getAuthInfoFromProfileGroup(selectedProfileGroup).get("ldapServiceAccess"), cmAuthToken);
			}
			
			
			Runnable r1 = new Runnable() {
				public void run() {					
					runStartup(HomeViewProfileAvailableProfile.this, firstName, lastName, email,password, true);
				}
			};
	    	new Thread(null, r1, "setupStartupBackground").start();		

		}
		else if (((String) selectedProfileGroup.get("type")).equalsIgnoreCase("OAUTH")) {
			app.hasUsedOAuthProfile=true;
		
			// For OAUTH the person id is always replaced, even with null, unlike the LDAP branch,
			// which keeps the current one when none was passed.
			app.personId = personId;
			
			if(app.profileDoneStartup!=null&&app.profileDoneStartup.containsKey(app.profileId)){
				app.refreshState();
				app.saveState();
			}
			
			Runnable r1 = new Runnable() {
				public void run() {					
					runStartup(HomeViewProfileAvailableProfile.this, firstName, lastName, email, password, true);
				}
			};
	    	new Thread(null, r1, "setupStartupBackground").start();		

		}else {
			//send off a new thread...
			Runnable r = new Runnable() {
				public void run() {					
					runStartup(HomeViewProfileAvailableProfile.this, app.firstName, app.surname, app.email, app.password, false);
				}
			};
	    	new Thread(null, r, "setupStartupBackground").start();
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
}
