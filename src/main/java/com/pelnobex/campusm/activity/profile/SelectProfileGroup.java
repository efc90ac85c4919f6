/*
 * Lets the user pick a profile group and routes the choice to the next screen. Sign-in group types
 * go to a terms-of-use screen and address types to a location lookup. A lone ANON, COUNCIL or
 * ANONREG profile starts the app on a background thread, other lone profiles go to login, and
 * groups with several profiles go to a profile list. startupProfile, doPreSeed and the Runnable
 * fields form the startup path: set up the user, show the splash, run startup, pre-seed images
 * under a progress dialog on a worker thread, wait for the tutorial flag, then open FragmentHolder
 * on the UI thread. When the user declines the storage or exact-alarm prompts, the code moves on
 * to scheduleAlarmPermissionCheck.
 */
package com.pelnobex.campusm.activity.profile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.universalApp.UniversalAppConfigManagerKt;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements View.OnClickListener so that every profile-group row built in onCreate can share this
 * activity as its click listener.
 */
public class SelectProfileGroup extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set in onCreate. It holds the profile groups, the selected profileId and personId, and
	 * screensToFinish, where this activity registers itself under SELPROFILE or AVAILABLEPROFILE.
	 */
	private cmApp campusApp;
	private LayoutInflater inflater;
	/**
	 * Shared by the UI tasks and doPreSeed. showProgressAndPreSeedTask replaces it,
	 * doPreSeedImages receives it for progress, and it is set to null after each dismiss so a
	 * later dismiss is skipped.
	 */
	private ProgressDialog progressDialog = null;
	private ImageLoader imageLoader = null;
	private Button changeOrgButton;

	/**
	 * Request code passed to requestPermissions for the storage and alarm permission prompts.
	 */
	public static final int INTENT_PERMISSION = 125;

	/**
	 * Registered as a field initializer, so it exists before the activity starts, as the Activity
	 * Result API requires. RESULT_CANCELED is the code an activity reports unless it sets another.
	 * When the settings page returns with it, the exact-alarm check follows.
	 */
	ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == RESULT_CANCELED) {
					scheduleAlarmPermissionCheck();
				}
			});

	/**
	 * Runs on the UI thread after setup or startup fails. Any exception from dismiss is ignored,
	 * and it restores the action bar that showSplashTask hid.
	 */
	private Runnable dismissProgressTask = () -> {
		if(progressDialog != null){
			try{
				progressDialog.dismiss();
				progressDialog = null;
			}catch(Exception e){
				//do nothing
			}
		}
		// a failed startup leaves the splash showing: take it down
		findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
		getSupportActionBar().show();
	};
		
	/**
	 * Replaces any open dialog with a fresh one, then hands doPreSeed to a separate thread so the
	 * image downloads do not block the UI thread while the dialog is shown.
	 */
	private Runnable showProgressAndPreSeedTask = () -> {
		// dismiss any old progress dialogs
		if(progressDialog != null){
			try{
				progressDialog.dismiss();
				progressDialog = null;
			}catch(Exception e){
				//do nothing
			}
		}
		
		progressDialog = new ProgressDialog(SelectProfileGroup.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(DataHelper.getDatabaseString(SelectProfileGroup.this.getString(R.string.lp_pleaseWait)));
		progressDialog.setMessage(DataHelper.getDatabaseString(SelectProfileGroup.this.getString(R.string.lp_configuring_app)));
		// Not cancelable and starting at 0, so the back key cannot close the dialog while
		// doPreSeedImages is reporting progress into it.
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.show();
		
		final Runnable preSeedTask = new Runnable(){

			@Override
			public void run(){
				doPreSeed();
			}

			
		};
		new Thread(null, preSeedTask, "preSeedImages").start();
	};
	
	/**
	 * Hides the action bar and shows the splash layout; dismissProgressTask reverses both when
	 * startup fails.
	 */
	private Runnable showSplashTask = () -> {
		SelectProfileGroup.this.getSupportActionBar().hide();
		
		// show the splash container
		findViewById(R.id.rlSplashContainer).setVisibility(View.VISIBLE);
	};

	/**
	 * Last step of the pre-seed path. It runs after doPreSeed has finished waiting for the
	 * tutorial flag.
	 */
	private Runnable openFragmentHolderTask = () -> {
		// dismiss any old progress dialogs
		if(progressDialog != null){
			try{
				progressDialog.dismiss();
				progressDialog = null;
			}catch(Exception e){
				//do nothing
			}
		}
		
		// openup my panels
		campusApp.screensToFinish.put("AVAILABLEPROFILE", SelectProfileGroup.this);
		// The activity is stored in screensToFinish under AVAILABLEPROFILE before FragmentHolder
		// starts, and the app's history list is cleared only after the start call.
		final Intent i = new Intent(SelectProfileGroup.this, FragmentHolder.class);
		SelectProfileGroup.this.startActivity(i);
		campusApp.clearHistoryList();
	};

	/**
	 * Static, yet it reads the activity's private fields and tasks through the parameter. All of
	 * its UI work goes through runOnUiThread, so it can be called from a worker thread. The
	 * tutorial page and splash are put up before doStartup runs, and the recent-profile entry is
	 * written before doStartup, so the entry is not removed when startup then fails.
	 */
	static void startupProfile(SelectProfileGroup selectProfileGroup) {
		// startup the application and use the profile selected by the user
		if(selectProfileGroup.campusApp.doSetupAnonUser(selectProfileGroup)){

			// send the user to the tutorial page
			selectProfileGroup.startActivity(new Intent(selectProfileGroup, TutorialPage.class));

			// show the splash container
			selectProfileGroup.runOnUiThread(selectProfileGroup.showSplashTask);

			// insert the record into the recent list
			RecentProfile recentProfile = new RecentProfile();
			recentProfile.setProfileId(selectProfileGroup.campusApp.profileId);
			// The description is looked up by the same profileId that was stored in the entry, so
			// the id and its display text stay paired.
			recentProfile.setDesc(selectProfileGroup.campusApp.getProfileDescriptionByProfileID(selectProfileGroup.campusApp.profileId));
			selectProfileGroup.campusApp.getRecentManager().insertRecentProfile(recentProfile);

			// Pre-seeding only starts when startup succeeds. On failure the profile is rolled back
			// (as AvailableProfile does) and the loading dialog dismissed.
			if(selectProfileGroup.campusApp.doStartup(selectProfileGroup, true, true)){
				selectProfileGroup.runOnUiThread(selectProfileGroup.showProgressAndPreSeedTask);
			} else {
				// The chained assignment sets both personId and profileId to null, so no
				// half-selected profile remains for the next attempt.
				selectProfileGroup.campusApp.profileId = selectProfileGroup.campusApp.personId = null;
				selectProfileGroup.runOnUiThread(selectProfileGroup.dismissProgressTask);
			}
		} else {
			selectProfileGroup.campusApp.profileId = selectProfileGroup.campusApp.personId = null;
			selectProfileGroup.runOnUiThread(selectProfileGroup.dismissProgressTask);
		}

	}

	/**
	 * Handles the profile selected.
	 * If only one profile is available in the profile group, start up the app!
	 * If multiple profiles available in the profile group, send the user to the available profiles screen
	 */
	@SuppressWarnings("unchecked")
	private void handleProfileSelection(HashMap<String, Object> profileGroup){
		// This first test calls equalsIgnoreCase on type directly, so any group reaching this
		// method must carry a String type. Matching here ignores case, while the ANON, COUNCIL and
		// ANONREG test further down uses exact equals.
		if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ||
		   ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP") ||
		   ((String)profileGroup.get("type")).equalsIgnoreCase("OAUTH") ||
		   ((String)profileGroup.get("type")).equalsIgnoreCase("CMAUTH")){
			campusApp.screensToFinish.put("SELPROFILE", SelectProfileGroup.this);
			final ArrayList<HashMap<String, Object>> profileList;
			// profiles may hold a list of profile maps or a single map; a single map is wrapped in
			// a new list so that get(0) works either way.
			if(profileGroup.get("profiles") instanceof ArrayList){
				profileList = (ArrayList<HashMap<String, Object>>)profileGroup.get("profiles");
			} else {
				profileList = new ArrayList<>();
				profileList.add((HashMap<String, Object>)profileGroup.get("profiles"));
			}

			// Only the first profile's id is taken for a sign-in group, and the language pack is
			// switched to match it before the terms screen opens.
			campusApp.profileId = (String) profileList.get(0).get("profileId");
			campusApp.switchLanguagePack();

			Intent i = new Intent(this, LoginTermsOfUseForProfile.class);
			// The group is passed as its index in profileGroups rather than as the map. indexOf
			// compares with equals, so the index of the first equal map is sent, or -1 if none
			// matches.
			i.putExtra("profileGroupIndex", campusApp.profileGroups.indexOf(profileGroup));
			i.putExtra("profileGroupType", (String)profileGroup.get("type"));
			SelectProfileGroup.this.startActivity(i);
		}
		else if(profileGroup.get("type") != null && ((String)profileGroup.get("type")).equalsIgnoreCase("ADDRESS")){
			campusApp.screensToFinish.put("SELPROFILE", SelectProfileGroup.this);
			int profileGroupIndex = campusApp.profileGroups.indexOf(profileGroup);
			Intent i = new Intent(this, GetLocalInformation.class);
			// subtype is forwarded only when the group has that key; GetLocalInformation gets no
			// extra otherwise.
			if(profileGroup.containsKey("subtype")){
				i.putExtra("subtype", (String) profileGroup.get("subtype"));
			}
			i.putExtra("profileGroupIndex", profileGroupIndex);
			SelectProfileGroup.this.startActivity(i);
		}
		else {
			// get the profile number(s) for this group
			// determine whether to show the available profile pages or go direct to the login
			if(((ArrayList<HashMap<String, Object>>) profileGroup.get("profiles")).size() == 1){
				// single profile in group - startup the app with the profile!

				if(profileGroup.get("type") != null && (profileGroup.get("type").equals("ANON") || profileGroup.get("type").equals("COUNCIL") || profileGroup.get("type").equals("ANONREG"))){
					// set the profileId and get the startUpData
					campusApp.profileId = (String) ((ArrayList<HashMap<String, Object>>) profileGroup.get("profiles")).get(0).get("profileId");
					// From here, profiles must already be an ArrayList, because this cast does not
					// accept a single map the way the sign-in branch does. Startup data is loaded
					// for the chosen id before the background task starts.
					campusApp.startupData = campusApp.dh.getStartupData(campusApp.profileId);
					campusApp.switchLanguagePack();
					// The final true makes the dialog an indeterminate spinner. It stays up until
					// dismissProgressTask or showProgressAndPreSeedTask replaces it.
					this.progressDialog = ProgressDialog.show(SelectProfileGroup.this, DataHelper.getDatabaseString(SelectProfileGroup.this.getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(SelectProfileGroup.this.getString(R.string.lp_loading)), true);

					// Startup runs on its own thread, named setupStartupBackground, so the loading
					// dialog can stay responsive.
					Runnable startupBackgroundTask = new StartupBackgroundTask(SelectProfileGroup.this);
					Thread startupBackgroundThread = new Thread(null, startupBackgroundTask, "setupStartupBackground");
					startupBackgroundThread.start();

				} else {
					// Other single-profile types load the same startup data but go to
					// LoginUserInput instead of starting directly.
					campusApp.profileId = (String) ((ArrayList<HashMap<String, Object>>) profileGroup.get("profiles")).get(0).get("profileId");
					campusApp.startupData = campusApp.dh.getStartupData(campusApp.profileId);
					campusApp.switchLanguagePack();

					campusApp.screensToFinish.put("SELPROFILE", SelectProfileGroup.this);
					Intent i = new Intent(this, LoginUserInput.class);
					SelectProfileGroup.this.startActivity(i);
				}

			} else {
				// multiple profiles in group - show available profile(s) screen!
				campusApp.screensToFinish.put("SELPROFILE", SelectProfileGroup.this);
				// Several profiles: AvailableProfile receives the group index and lets the user
				// choose one.
				Intent i = new Intent(this, AvailableProfile.class);
				i.putExtra("profileGroupIndex", campusApp.profileGroups.indexOf(profileGroup));
				SelectProfileGroup.this.startActivity(i);
			}
		}
	}
	
	/**
	 * Runs the preseeding of images, waits for the tutorial page to be shown, then opens up my defined panels on completion
	 */
	public void doPreSeed(){
		// download the images
		campusApp.doPreSeedImages(this, progressDialog);
		
		// wait until the tutorial page has been shown
		if(!cmApp.hasShowTutorialPage){
			// Blocks the preSeed thread until TutorialPage.release() sets the flag and notifies the
			// boxed instance the field held. The flag is checked again under that instance's lock,
			// so a release just before the wait is not missed.
			Boolean shown = cmApp.hasShowTutorialPage;
			synchronized(shown){
				try{
					while(!cmApp.hasShowTutorialPage) shown.wait();
				} catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		// This runs on the preSeed thread, so opening FragmentHolder is handed to the UI thread.
		// It is reached after the wait ends or is interrupted, so an interrupt also opens the
		// panels.
		runOnUiThread(openFragmentHolderTask);
	}
	 /**
	  * permission alert dialog function to launch the settings intent
	  */
	public void launchAppSettingsIntent() {

		// Targets this app's system details page, identified by a package URI built from the app's
		// package name.
		Intent settingsIntent = new Intent();
		settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		final Uri packageData = Uri.fromParts("package", getApplication().getPackageName(), null);
		settingsIntent.setData(packageData);
		// setResult records RESULT_CANCELED with this intent as this activity's own result for its
		// caller; it does not change how the settings page is launched.
		setResult(RESULT_CANCELED, settingsIntent);

		settingsIntent.putExtra("name", "launchAppSettingsIntent");
		// Launching through settingsLauncher sends the return to its callback, which runs the
		// exact-alarm check on RESULT_CANCELED.
		settingsLauncher.launch(settingsIntent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onClick(View v) {
		// Each row's tag is set to its profile-group map in onCreate, so this cast recovers the
		// group the user tapped.
		handleProfileSelection((HashMap<String, Object>) v.getTag());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoader(getApplicationContext(), 50);
		setContentView(R.layout.activity_profile_select);
		campusApp = ((cmApp)this.getApplication());
		campusApp.deleteCacheDir();
		TrackEventsHelper.setProperties(campusApp,this);
		
		// With no profile groups loaded there is nothing to list, so control returns to Main and
		// this activity finishes. The return keeps the rest of onCreate from using the null list.
		if(this.campusApp.profileGroups == null){
			Intent i = new Intent(this,Main.class);
			startActivity(i);
			finish();
			return;
		}
		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// set the activity title
		setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_select_profile)));
		// The storage prompt is shown only below Android 13 (TIRAMISU) and only while the
		// permission is not granted. Without a rationale, storage and exact-alarm permissions are
		// requested together; with a rationale, the dialog comes first.
		if (ContextCompat.checkSelfPermission(SelectProfileGroup.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(SelectProfileGroup.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog explaining why the storage permission is needed
				new AlertDialog.Builder(SelectProfileGroup.this)
						.setTitle(getString(R.string.permission_request_title))
						.setMessage(getString(R.string.file_default_permission_rationale))
						.setPositiveButton(getString(R.string.permission_continue), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								// Continue closes the rationale and requests storage only; the
								// outcome arrives in onRequestPermissionsResult.
								dialog.dismiss();
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(SelectProfileGroup.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										INTENT_PERMISSION);
							}
						})
						.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Cancel skips the storage request and goes straight to the
								// exact-alarm check.
								scheduleAlarmPermissionCheck();
							}
						})
						.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(SelectProfileGroup.this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.SCHEDULE_EXACT_ALARM
						},
						INTENT_PERMISSION);
			}
		}
		// With exactly one group, the selection runs at once and the list is never filled. With
		// zero or several groups, the else branch builds the header and one row per group.
		if(this.campusApp.profileGroups.size() == 1){
			handleProfileSelection((HashMap<String, Object>) this.campusApp.profileGroups.get(0));
			
		} else {
			ImageView logo = findViewById(R.id.universityicon);
			changeOrgButton = findViewById(R.id.changeOrgButton);
			logo.setTag(this.campusApp.appIcon);
			UniversalAppMinionsManager minionManager = UniversalAppMinionsManager.INSTANCE;
			// An organisation image from UniversalAppMinionsManager takes priority and is loaded
			// with Picasso; otherwise imageLoader shows the app icon.
			if (minionManager.getMinionOrgImage() != null) {
				Picasso.get()
						.load(minionManager.getMinionOrgImage())
						.into(logo);
			} else {
				this.imageLoader.DisplayImage(this.campusApp.appIcon, this, logo);
			}
	
			TextView appName = findViewById(R.id.universityname);
			appName.setText(this.campusApp.appName);
			TextView wm = findViewById(R.id.welcomemessage);
			wm.setText(this.campusApp.welcomeMessage);
			
			LinearLayout profileListLayout = findViewById(R.id.profilelist);
			if(this.campusApp.profileGroups != null){
				for(int i = 0; i < this.campusApp.profileGroups.size(); i++){
					HashMap<String, Object> profileGroup = (HashMap<String, Object>) this.campusApp.profileGroups.get(i);
					View profileItem = this.inflater.inflate(R.layout.listitem_profile, null);
					TextView listItemText = profileItem.findViewById(R.id.tvTitle);
					int icon = R.drawable.ic_person;
					// The group icon is chosen only when profiles is present and holds more than
					// one entry; the cast expects a list whenever the value is non-null.
					if(profileGroup.containsKey("profiles") && profileGroup.get("profiles") != null && (((ArrayList<?>)profileGroup.get("profiles")).size() > 1)){
						// display multiple people icon
						icon = R.drawable.ic_group;
					}
					// These sign-in types get a lock icon whatever their profile count. OAUTH is
					// not in this test, so OAUTH rows show the person or group icon.
					if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ||
					   ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP") ||
							((String)profileGroup.get("type")).equalsIgnoreCase("CMAUTH")){
						// show the lock
						listItemText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
					} else {
						// show either the person or people icon
						listItemText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
					}
					listItemText.setText((String)profileGroup.get("description"));
					// The tag carries the whole group map to onClick, so no index lookup is needed
					// when a row is tapped.
					profileItem.setTag(profileGroup);
					profileItem.setOnClickListener(this);
					profileListLayout.addView(profileItem);
				}
			}

			changeOrgButton.setText(DataHelper.getDatabaseString(this, R.string.lp_change_org));
			// The button is visible only when isUniversalApp reports true for campusApp; otherwise
			// it is GONE and takes no space.
			changeOrgButton.setVisibility(UniversalAppConfigManagerKt.isUniversalApp(campusApp)  ?View.VISIBLE:View.GONE);
			changeOrgButton.setOnClickListener(new ChangeOrgClickListener(this));
		}
	}
	/**
	 * Launch alert dialog when the storage permission was denied
	 * @param requestCode the permission request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// _shouldCheckStorage is saved as false on every permission result, whatever the request
		// code or outcome.
		SharedPreferencesHelper.saveBoolean(this, "_shouldCheckStorage", false);
		// Only the first result is read, and it is the storage permission in both requests made in
		// onCreate. An empty array, which Android returns when the request is interrupted, shows
		// no dialog.
		if (grantResults.length > 0
				&& grantResults[0] != PackageManager.PERMISSION_GRANTED) {

						new AlertDialog.Builder(SelectProfileGroup.this)
							.setTitle(getString(R.string.permission_denied))
							.setMessage(getString(R.string.permissions_file_failure))
							.setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									// Settings opens before this dialog is dismissed, and its
									// return lands in settingsLauncher.
									launchAppSettingsIntent();
									dialog.dismiss();
								}
							})
							.setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									// Declining the settings page still leads to the exact-alarm
									// check.
									scheduleAlarmPermissionCheck();
								}
							})
							.show();
		}
	}

	public void scheduleAlarmPermissionCheck(){
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The check applies from Android 12 (S), where canScheduleExactAlarms exists. Below S, or
		// when exact alarms are already allowed, this method does nothing.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
			if (!alarmManager.canScheduleExactAlarms()) {
				// Show dialog explaining why exact alarms are needed
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectProfileGroup.this)
						.setTitle(getString(R.string.permission_request_title))
						.setMessage(campusApp.appName + " " + getString(R.string.file_scheduled_alerts_permission_rationale))
						.setPositiveButton(getString(R.string.permission_continue), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Open the exact alarm settings for this app
								Intent intent = new Intent();
								// The package URI opens the page for this app directly.
								intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
								final Uri packageData = Uri.fromParts("package", getApplication().getPackageName(), null);
								intent.setData(packageData);
								// Started with startActivity rather than settingsLauncher, so
								// returning from this page triggers no further check.
								startActivity(intent);
							}
						})
						.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
				builder.show();
			}
		}
	}
}
