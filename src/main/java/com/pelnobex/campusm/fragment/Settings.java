/*
 * Builds the settings screen as a fragment hosted by FragmentHolder and fills its personal,
 * profile and help sections from shared state on cmApp, such as the profile id, email, defaults,
 * startupData and the database helper. onCreateView inflates the layout and caches the app and an
 * ActionBroker, then runs the three setup methods. onResume runs them again so visibility and
 * labels follow state changed on other screens. Rows open other pages through
 * FragmentHolder.navigate or by starting activities. Logout goes through a confirmation dialog
 * that clears web storage in a WebView before cmApp.doLogout is called.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.ErrorLogger;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.dialog.TermsOfUseDialog;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackTypeManager;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.MyProfileManager;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends Fragment {

    /**
     * Root of the inflated layout; every setup method and the logout dialog find their views
     * through it, so none of them may run before onCreateView assigns it.
     */
    public View v;
    /**
     * Application object cast from the host activity in onCreateView; the setup methods read
     * profile, defaults and startup data from it.
     */
    private cmApp app;
    /**
     * Created in onCreateView and used only by the About button to turn a pocketguide URL into an
     * action.
     */
    private  ActionBroker ab;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.settings_basic, menu);
        // The title is taken through DataHelper rather than left as the text from the menu
        // resource.
        menu.findItem(R.id.action_logout).setTitle(DataHelper.getDatabaseString(getContext(),R.string.lp_sign_out));

        // Because this listener returns true, Android treats the click as handled here, so the
        // logout dialog is not also opened through onOptionsItemSelected for the same tap.
        menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item){
                showLogoutDialog();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu,inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // Stored in v before any setup method runs, since all of them look up children through
        // this field.
        v = inflater.inflate(R.layout.fragment_settings,null);
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        app = (cmApp) getActivity().getApplication();
        ab = new ActionBroker(getActivity());
        // Without this call the fragment's onCreateOptionsMenu would not be called and the logout
        // item would not appear.
        setHasOptionsMenu(true);

        // Order matters only in that all three read v and app, which are assigned just above.
        this.setupPersonalSection();
        this.setupProfileSection();
        this.setupHelpSection();
        // Records a page hit using the settings label as the page name.
        app.addHitToInsight(app.INSIGHT_HIT_PAGE,DataHelper.getDatabaseString(getString( R.string.lp_settings)));
        return v;
    }

    /**
     * Handles logout when the menu click reaches the fragment through normal dispatch; any other
     * item returns false so other handlers can still process it.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.action_logout){
            showLogoutDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // The cast assumes the host activity is always a FragmentHolder with a support action bar.
        super.onResume();
        ( (FragmentHolder)this.getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString( R.string.lp_settings)));
        // The activity title uses the page_settings resource directly, while the action bar above
        // uses the DataHelper-processed settings label.
        this.getActivity().setTitle(R.string.page_settings);
        // On first display both onCreateView and onResume run, so each section is set up twice;
        // setOnClickListener replaces any earlier listener instead of adding one.
        this.setupPersonalSection();
        this.setupProfileSection();
        this.setupHelpSection();

    }



    //-------------------------------------------------------------------
    //  Set up Personal Section
    //-------------------------------------------------------------------

    private void setupPersonalSection(){

        // Null when no group matches the current profile id, which sends control to the final else
        // branch that hides both details and registration.
        HashMap<String,Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);
        boolean isEmailAnonymous = DataHelper.isAnonEmail(app.email);


        // Defaults to "N"; the checks below use contains("Y"), so any value holding a Y shows the
        // distance row and keeps the personal header visible.
        String distanceSetting = app.defaults.getProperty("userCanChangeDistanceUnit","N");


        ((TextView)v.findViewById(R.id.personRegLabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_register)));
        ((TextView)v.findViewById(R.id.tvPersonalAlertLabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_alert_settings)));
        ((TextView)v.findViewById(R.id.personalHeader)).setText(DataHelper.getDatabaseString(getString( R.string.lp_personal)));
        ((TextView)v.findViewById(R.id.tvDistanceUnitLabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_distance_unit)));
        ((TextView)v.findViewById(R.id.tvSoundSetting)).setText(DataHelper.getDatabaseString(getString(R.string.lp_notification_sound_setting)));
        ((TextView)v.findViewById(R.id.tvCurrentProfile)).setText(DataHelper.getDatabaseString(getString(R.string.lp_current_profile)));



        //Set content based on the current profile
        if(profileGroup != null){
            // Each group map must carry a non-null String under "type", otherwise the cast or
            // equalsIgnoreCase fails here.
            boolean isCouncilType = ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL");
            boolean isAddressType = ((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS");
            // COUNCIL groups always hide both rows, while ADDRESS and ANON do so only with an
            // anonymous email. For example, an ADDRESS group with a real email falls through to
            // the last else and may show the details row.
            if(isCouncilType || (isAddressType && isEmailAnonymous) || (((String) profileGroup.get("type")).equalsIgnoreCase("ANON") && isEmailAnonymous) ){
                ((LinearLayout)v.findViewById(R.id.llPersonalDetails)).setVisibility(View.GONE); // Hide details section
                ((LinearLayout)v.findViewById(R.id.llPersonalReg)).setVisibility(View.GONE);     // Hide registration section

                // The header and its spacer are kept only when the distance row will be shown
                // below.
                if(!distanceSetting.contains("Y")){
                    v.findViewById(R.id.personalHeader).setVisibility(View.GONE);
                    v.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);

                }

            }else if(((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG") && isEmailAnonymous){
                ((LinearLayout)v.findViewById(R.id.llPersonalDetails)).setVisibility(View.GONE);    // Hide details section
                ((LinearLayout)v.findViewById(R.id.llPersonalReg)).setVisibility(View.VISIBLE);     // Show registration section

                ((LinearLayout)v.findViewById(R.id.llPersonalReg)).setOnClickListener(new OnClickListener(){

                    // Launches the registration flow for a guest profile, passing the current
                    // profile id and a flag marking the switch from a guest profile.
                    public void onClick(View v){

                        // Registers the host activity in app.screensToFinish under the key
                        // "Settings" before the login screen starts.
                        app.screensToFinish.put("Settings",getActivity());
                        String ProfileID = app.profileId;
                        Intent myIntent = new Intent(getActivity(), LoginFromAnonUser.class);
                        myIntent.putExtra("selectProfileID", ProfileID);
                        myIntent.putExtra("isForSwithchingGuestProfile", true);

                        startActivity(myIntent);
                    }
                });

            }else{
                // Reached by every other group type, including ANONREG, ADDRESS or ANON with a
                // non-anonymous email. When no MyProfile is available, neither row's visibility is
                // touched here, so both keep whatever state the layout or an earlier run left.
                if(MyProfileManager.INSTANCE.isMyProfileAvailable()){
                    ((LinearLayout)v.findViewById(R.id.llPersonalReg)).setVisibility(View.GONE); // Hide registration section
                    ((LinearLayout)v.findViewById(R.id.llPersonalDetails)).setVisibility(View.VISIBLE); // Show details section


                    ((LinearLayout)v.findViewById(R.id.llPersonalDetails)).setOnClickListener(new OnClickListener(){

                        public void onClick(View v){

                            MyProfileManager inst = MyProfileManager.INSTANCE;

                            Bundle rootData = new Bundle();

                            // The instance id is stored as a String, and the URL and product name
                            // sent to the PAGE_IAAP page come from MyProfileManager.
                            rootData.putString("productInstanceId",Integer.toString(inst.getMyProfileInstanceId()));
                            rootData.putString("productUrl",inst.myProfilePIUrl(v.getContext()));
                            rootData.putString("productName","MYPROFILE");

                            ((FragmentHolder) getActivity()).navigate(FragmentHolder.PAGE_IAAP,rootData);

                        }
                    });

                }
            }
        }else{
            ((LinearLayout)v.findViewById(R.id.llPersonalDetails)).setVisibility(View.GONE);  // Hide details section
            ((LinearLayout)v.findViewById(R.id.llPersonalReg)).setVisibility(View.GONE);      // Hide registration section

            if(!distanceSetting.contains("Y")){
                v.findViewById(R.id.personalHeader).setVisibility(View.GONE);
                v.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);
            }
        }
        //Set content based on the current profile END

        Button pnMenu = v.findViewById(R.id.btnChangeCouncilSettings); // This button lead to push notifications settings
        // Label text comes from DataHelper; the click opens the flow list page.
        pnMenu.setText(DataHelper.getDatabaseString(getString(R.string.lp_push_notifications)));

        pnMenu.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_FLOW_LIST,null);
            }
        });

        boolean doStartupFlow = app.hasStartupFlow();

        // Only visibility depends on the startup flow; the click listener above is attached either
        // way.
        if(!doStartupFlow){
            pnMenu.setVisibility(View.GONE);
        }

        //Display Distance Unit
        if(distanceSetting.contains("Y")){

            ((LinearLayout)v.findViewById(R.id.llDistanceUnit)).setVisibility(View.VISIBLE);

            String unitSysDefault = app.defaults.getProperty("distanceUnit","Miles");
            // When no distanceSetting property exists, the literal default "distanceUnit" makes
            // the check below fall back to the distanceUnit property, which itself defaults to
            // Miles. For example, if only distanceUnit=Kilometers is set, the row shows the
            // kilometers label.
            String unitSys = app.defaults.getProperty("distanceSetting","distanceUnit");

            if(unitSys.contains("distanceUnit")){
                unitSys = app.defaults.getProperty("distanceUnit","Miles");
            }

            // A value matching neither Kilometers nor Miles leaves the label text as it was.
            if(unitSys.contains("Kilometers")){
                ((TextView)v.findViewById(R.id.tvDistanceUnitMin)).setText(DataHelper.getDatabaseString(getString(R.string.lp_kilometers)));
            }else if (unitSys.contains("Miles")){
                ((TextView)v.findViewById(R.id.tvDistanceUnitMin)).setText(DataHelper.getDatabaseString(getString(R.string.lp_Miles)));
            }


            ((LinearLayout)v.findViewById(R.id.llDistanceUnit)).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){

                 ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_SETTINGS_DISTANCE,null);

                }
            });
            }

        // End Display Distance Unit


        ((TextView)v.findViewById(R.id.tvPersonalEmail)).setText(app.email);


        // Looked up fresh on every setup, so an address changed elsewhere appears after onResume.
        ProfileAddress profileAddress = app.dh.getProfileAddress(app.profileId);

        String address = "Not set";
        // Falls back to "Not set" when there is no address record or its address is empty;
        // getAddress must not return null when a record exists.
        if(profileAddress != null && !profileAddress.getAddress().isEmpty()) address = profileAddress.getAddress();

        Button changeAddressBtn = v.findViewById(R.id.btnChangeCouncilAddress);
        changeAddressBtn.setText((address));

        boolean receiveAlerts = false;

        // Unlike the defaults checks that use contains, the alerts row needs receiveAlerts to be
        // exactly "Y".
        if(app.startupData.containsKey("receiveAlerts")){
            String recValue = app.startupData.get("receiveAlerts");

            if(recValue != null && recValue.equals("Y")){
                receiveAlerts = true;
            }
        }

        if(receiveAlerts){
            ((LinearLayout)v.findViewById(R.id.llPersonalAlert)).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_SETTINGS_NOTIFICATIONS,null);
                }


            });
        }else{
            ((LinearLayout)v.findViewById(R.id.llPersonalAlert)).setVisibility(View.GONE);
        }

        Button beaconSettings = v.findViewById(R.id.btnAttendanceSettings);
        beaconSettings.setText(DataHelper.getDatabaseString(getString(R.string.lp_Attendance)));
        boolean beaconsDeployed = false;

        // The attendance button is visible only when beaconsDeployed is "Y", the attendance
        // module's auto_visible setting is "Y", getBeaconAccessState is not 3, and the profile has
        // an attendance menu item.
        int visibility = View.VISIBLE;
        if(app.defaults.containsKey("beaconsDeployed")){
            if(app.defaults.get("beaconsDeployed").equals("Y")){
                beaconsDeployed = true;
            }
        }
        // The module setting is read only when beacons are deployed; otherwise null, which hides
        // the button in the check below.
        String attVsible = beaconsDeployed ? ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "auto_visible") : null;

        if(beaconsDeployed == false || attVsible == null || !attVsible.equals("Y") || app.getBeaconAccessState() == 3 ){
            visibility = View.GONE;
        }else{
            // The menu item lookup runs only once every other condition has passed.
            if(!app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE)){
                visibility = View.GONE;
            }
        }
        // The click listener is attached only when the button will be shown.
        if(visibility == View.VISIBLE){
            beaconSettings.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_SETTINGS_ATTENDANCE,null);
                }
            });
        }
        beaconSettings.setVisibility(visibility);
        // The sound setting row uses the same attendance menu item check as the button above;
        // without that item it is hidden, though its listener is still set.
        LinearLayout ll = v.findViewById(R.id.llSoundSetting);

        ll.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.PAGE_SOUND_NOTIFICATION_SETTING,null);

            }
        });

        if(!app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE)){
            ll.setVisibility(View.GONE);
        }

    }

    //-------------------------------------------------------------------
    //  Set up Personal Section END
    //-------------------------------------------------------------------



    //-------------------------------------------------------------------
    //  Set up Help Section
    //-------------------------------------------------------------------

    private void setupHelpSection(){


        // The tutorial code depends on the current profile, so the intro row can differ between
        // profiles.
        String tutorialRootCode = app.getPGTutorialRootCodeByProfileID(app.profileId);

        LinearLayout intro = v.findViewById(R.id.llHelpTutorial);
        ((TextView)v.findViewById(R.id.helpHeader)).setText(DataHelper.getDatabaseString(getContext(), R.string.lp_Help));
        ((TextView)v.findViewById(R.id.tvTutorial)).setText((DataHelper.getDatabaseString(getString(R.string.lp_show_introduction_again))));

        ArrayList<HashMap<String,Object>> pages = app.dh.getTutorialHTMLMappings(tutorialRootCode);
        // A null page list hides the intro row; any non-null list, even an empty one, keeps it
        // clickable.
        if(pages != null){
            intro.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    // Settings.this is passed because startTutorial is static and needs this
                    // fragment's activity and app.
                    startTutorial(Settings.this);
                }


            });
        }else{
            intro.setVisibility(View.GONE);
        }

        Button btnAbout = v.findViewById(R.id.btnAbout);
        btnAbout.setText(DataHelper.getDatabaseString(getString( R.string.lp_About)));

        // The About button appears only when startupData has an aboutMenu key; the code itself is
        // read again at click time.
        if(app.startupData.containsKey("aboutMenu")){

            btnAbout.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){

                    String aboutCode = app.startupData.get("aboutMenu");
                    // The list must not be null; only its first entry is used.
                    ArrayList<Object> pgItems = app.dh.getPGItemsFromMenuCode(aboutCode,app.profileId);

                    String url = "";

                    if(pgItems.size() > 0){
                        HashMap<String,Object> item = (HashMap<String,Object>)pgItems.get(0);
                        url = "campusm://pocketguide?pg_code=" + (String)item.get("itemNo");
                    }else{
                        url = "campusm://pocketguide?pg_code=" + aboutCode;
                    }

                    // The URL is turned into an ActionInstance and run by the host activity rather
                    // than opened by this fragment.
                    ActionBroker.ActionInstance ai = ab.parseUrlAction(url,false);
                    ((FragmentHolder)getActivity()).performAction(ai);

                }


            });
        }else{
            btnAbout.setVisibility(View.GONE);
        }

        Button btnTerms = v.findViewById(R.id.btnTermsOfUse);
        btnTerms.setText(DataHelper.getDatabaseString(getString(R.string.lp_view_terms_ofUse)));

        // Only the presence of the termsOfUse key matters here; its value is not read.
        if(app.defaults.containsKey("termsOfUse")){

            btnTerms.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){

                    DialogFragment df = new TermsOfUseDialog();

                    // DialogTheme is passed as both the style and the theme resource.
                    df.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                    // The child fragment manager ties the dialog to this fragment rather than to
                    // the activity.
                    df.show(getChildFragmentManager(),"_TERMSOFUSE");

                }
            });


        }else{
            btnTerms.setVisibility(View.GONE);
        }

        Button btnShare = v.findViewById(R.id.btnShare);
        btnShare.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_with_others)));

        btnShare.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                Bundle args = new Bundle();
                // Tells ShareDialog to open at its app-sharing option.
                args.putInt(ShareDialog.ARG_SKIPTO,ShareDialog.ARG_SKIPTO_APP);

                DialogFragment shareFragment = new ShareDialog();
                shareFragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                shareFragment.setArguments(args);
                shareFragment.show(getChildFragmentManager(), "_SHAREDIALOG");
            }
        });

        Button btnFeedback = v.findViewById(R.id.btnFeedback);
        // Visibility comes from FeedbackTypeManager, while the click listener is attached either
        // way.
        btnFeedback.setVisibility(FeedbackTypeManager.INSTANCE.shouldShowInMenu()?View.VISIBLE:View.GONE);
        btnFeedback.setText(DataHelper.getDatabaseString(getString(R.string.lp_Feedback)));
        btnFeedback.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                ((FragmentHolder)getActivity()).showFeedbackOptionDialog();
            }
        });

        // Stays empty if the package lookup fails, so the label then shows only the version prefix
        // and a space.
        String appCode = "";

        try {
            // Flags 0 asks for basic package info, which is enough for versionName.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appCode = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }


        ((TextView)v.findViewById(R.id.tvAppVersion)).setText(DataHelper.getDatabaseString(getString( R.string.lp_settings_help_version)) + " " + appCode	);
        ((TextView)v.findViewById(R.id.tvcmVersion)).setText(R.string.campusm_release_name);
    }

    /**
     * Removes the app's go-home listener before opening the tutorial, and sets the fromSettings
     * extra to true on the intent.
     */
    static void startTutorial(Settings settings) {

        Intent tutorialIntent = new Intent(settings.getActivity(), TutorialPage.class);

        settings.app.removeGoHomeListener();

        tutorialIntent.putExtra("fromSettings",true);
        settings.getActivity().startActivity(tutorialIntent);
    }

    //-------------------------------------------------------------------
    //  Set up Help Section END
    //-------------------------------------------------------------------



    //-------------------------------------------------------------------
    //  Set up Profile Section
    //-------------------------------------------------------------------


    private void setupProfileSection(){
        // The profile row is shown when there is more than one group, or when one group holds more
        // than one profile. For example, one group with two profiles shows the row, while one
        // group with one profile hides it.
        ArrayList<Object> profiles = app.profileGroups;

        boolean showProfile = false;

        if(profiles.size() > 1){
            showProfile = true;
        }

        if(!showProfile){
            showProfile = hasMultipleProfiles(profiles); //Custom traversal for depth more than one.

        }

        if(showProfile){
            ((TextView)v.findViewById(R.id.tvChangeProfile)).setText(DataHelper.getDatabaseString(getString( R.string.lp_change_profile)));
            ((LinearLayout)v.findViewById(R.id.llProfileHolder)).setVisibility(View.VISIBLE);
            ((LinearLayout)v.findViewById(R.id.llProfileProfile)).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){

                    // Removes the go-home listener and registers the activity in screensToFinish
                    // under "Setting" before the profile group picker opens.
                    app.removeGoHomeListener();
                    app.screensToFinish.put("Setting",getActivity());

                    Intent myIntent = new Intent(getActivity(), HomeViewProfileGroups.class);
                    getActivity().startActivity(myIntent);

                }
            });

            ((TextView)v.findViewById(R.id.tvPersonalLabel)).setText(DataHelper.getDatabaseString(getString( R.string.lp_my_profile)));
            // Shown when no profile in any group matches app.profileId.
            String profileDescription = "No Profile";

            TextView tvProfilename = v.findViewById(R.id.tvProfileName);

            // The label lets the break below leave both loops at the first match.
            typeSearch:
            for(int i = 0; i < app.profileGroups.size(); i++){
                HashMap<String,Object> profileGroup = (HashMap<String,Object>)app.profileGroups.get(i);
                // Normalises a group whose "profiles" value is not an ArrayList into a list
                // holding the single map found under "profile" or "HashMap", or into an empty
                // list. The group map is changed in place, so the shared app.profileGroups keeps
                // the list form afterwards; hasMultipleProfiles above runs before this step.
                if(!(profileGroup.get("profiles") instanceof ArrayList)){
                    ArrayList<Object> tmp = new ArrayList<Object>();
                    if(profileGroup.get("profiles") instanceof HashMap){
                        HashMap<String,Object> tmpHash = (HashMap<String,Object>)profileGroup.get("profiles");
                        if(tmpHash.containsKey("profile")){
                            tmp.add(((HashMap<String,Object>)profileGroup.get("profiles")).get("profile"));
                        }else if(tmpHash.containsKey("HashMap")){
                            tmp.add(((HashMap<String,Object>)profileGroup.get("profiles")).get("HashMap"));
                        }
                    }
                    profileGroup.put("profiles",tmp);
                }
                ArrayList<Object> profilesInfo = (ArrayList<Object>)profileGroup.get("profiles");
                for(int j = 0; j < profilesInfo.size(); j++){

                    HashMap<String,Object> profileInfo = (HashMap<String,Object>)profilesInfo.get(j);
                    // Each profile entry needs a non-null profileId, or the equals call below
                    // fails.
                    String profileId = (String) profileInfo.get("profileId");
                    if(profileId.equals(app.profileId)){
                        profileDescription = (String) profileInfo.get("description");
                        break typeSearch;
                    }
                }
            }
            tvProfilename.setText(profileDescription);
        }else{
            ((LinearLayout)v.findViewById(R.id.llProfileHolder)).setVisibility(View.GONE);
        }
        // The biometrics row shows only when the device keyguard is secure, the startup biometric
        // setting is 1 and isProfileAnon returns false.
        View viewBiometrics = v.findViewById(R.id.biometricsUnit);
        KeyguardManager myKeyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        int intBiometric = BiometricActivity.getStartupBiometricSetting(app);
        if(myKeyguardManager.isKeyguardSecure() && intBiometric == 1 && !isProfileAnon()){

            viewBiometrics.setVisibility(View.VISIBLE);
            View innerUnit = viewBiometrics.findViewById(R.id.biometricInnerUnit);
            final Switch sw = innerUnit.findViewById(R.id.biometricsSwitch);

            // The label and icon are chosen before the switch state is applied.
            setLabelForBiometricsSwitch(viewBiometrics);


            // A stored 101 checks the switch and 100 unchecks it; any other value leaves the
            // switch as it is.
            if(BiometricActivity.getUserBiometricSetting(app) == 101){

                sw.setChecked(true);

            }else if(BiometricActivity.getUserBiometricSetting(app) == 100){

                sw.setChecked(false);

            }

            // Registered after the stored state is applied. Each toggle saves 100 when switched
            // off or 101 when switched on, and records a matching insight hit.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("NewApi") @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    sw.setChecked(isChecked);

                    if(!isChecked){

                        BiometricActivity.saveUserBiometricSetting(app,100);
                        app.addHitToInsight(app.INSIGHT_HIT_BIOMETRICS,"BIOMETRIC_DISABLED");

                    }else{

                        BiometricActivity.saveUserBiometricSetting(app,101);
                        app.addHitToInsight(app.INSIGHT_HIT_BIOMETRICS,"BIOMETRIC_ENABLED");
                    }
                }
            });
        }else{
            viewBiometrics.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------
    //  Set up Profile Section END
    //-------------------------------------------------------------------



    private boolean hasMultipleProfiles(Object profileObj){

        // Recurses through nested lists and returns true as soon as any element does. A map counts
        // as multiple only when its "profiles" value is a List with more than one element.
        // Anything else, including a non-list "profiles" value, gives false, and a map's profile
        // list is not searched further. For example, a list holding maps with one and two profiles
        // gives true.
        boolean hasMultiple = false;

        if(profileObj instanceof ArrayList<?> ){
            ArrayList<Object> profileArray = (ArrayList<Object>)profileObj;
            for(int i =0; i < profileArray.size(); i++){
                Object individualObj = profileArray.get(i);
                if(hasMultipleProfiles(individualObj)){
                    return true;
                }
            }

        }else if( profileObj instanceof HashMap<?,?>){
            HashMap<String,Object> profileGroup = (HashMap<String,Object>)profileObj;

            if(profileGroup.containsKey("profiles")){
                Object profileObjects = profileGroup.get("profiles");

                if(profileObjects instanceof List<?>){

                    List<Object> profileList = (List<Object>) profileObjects;

                    if(profileList.size() > 1 ){
                        hasMultiple = true;
                    }
                }
            }
        }

        return hasMultiple;
    }

    /**
     * Logout is refused with an OK-only notice while cmApp reports a background download;
     * otherwise a yes/no confirmation is shown.
     */
    private void showLogoutDialog(){
        if(cmApp.isDownloadingInBackground()){
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(DataHelper.getDatabaseString(getString( R.string.lp_logout)))
                    .setMessage(DataHelper.getDatabaseString(getString( R.string.lp_cannotLogout_waitTillAppLoadsData)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null)
                    .show();
        }else{
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(DataHelper.getDatabaseString(getString( R.string.lp_are_you_sure)))
                    .setMessage(DataHelper.getDatabaseString(getString( R.string.lp_areYouSure_youWantto_logoutofApp)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On yes, a hidden WebView in the layout is shown and set up so the
                            // web host's storage can be cleared before logout.
                            WebView wv = ((WebView) v.findViewById(R.id.logoutwebview));

                            wv.setVisibility(View.VISIBLE);

                            WebSettings ws = wv.getSettings();

                            // JavaScript and DOM storage are enabled because the page-finished
                            // step runs localStorage.clear through a javascript: URL.
                            ws.setJavaScriptEnabled(true);

                            ws.setDomStorageEnabled(true);
                            // Compatibility mode lets the blank page load under the web host base
                            // URL even when mixed content is involved.
                            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);



                            CookieManager cookieManager = CookieManager.getInstance();
                            // Accepts third-party cookies for this WebView only, through the
                            // shared CookieManager.
                            cookieManager.setAcceptThirdPartyCookies(wv,true);

                            // cmApp.doLogout is called only from onPageFinished, so logout waits
                            // until the blank page has loaded and storage has been cleared.
                            wv.setWebViewClient(new WebViewClient() {
                                public void onPageFinished(WebView view, String url)
                                {
                                    view.loadUrl("javascript:localStorage.clear();");
                                    view.clearCache(true);
                                    view.clearFormData();
                                    view.clearHistory();

                                    app.doLogout(getActivity());
                                }
                            });
                            // Loading a blank page with webHost as the base URL gives the page
                            // that origin, so localStorage.clear acts on the web host's storage.
                            wv.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);
                        }
                    })
                    .setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null)
                    .show();
        }
    }
    public boolean isProfileAnon(){
        // The profile counts as anonymous unless isCurrentProfile returns something other than -1
        // for at least one of the five checked types.
        boolean isAnon = true;
        SwitchProfileHelper sph = new SwitchProfileHelper(getActivity());
        int position = sph.isCurrentProfile("AUTHGROUP");
        int sso = sph.isCurrentProfile("SSOGROUP");
        int auth = sph.isCurrentProfile("CMAUTH");
        int group = sph.isCurrentProfile("GROUP");
        int oauth = sph.isCurrentProfile("OAUTH");

        if ((auth != -1) || position != -1 || sso != -1 || group != -1 || oauth != -1) {
            isAnon = false;
        }
        return isAnon;
    }

    @SuppressLint("NewApi")
    public void setLabelForBiometricsSwitch(View viewBiometrics) {
        try{
            int version = android.os.Build.VERSION.SDK_INT;
            // The fingerprint check runs only on SDK levels exactly 24, 26 or 28; every other
            // level, including 25, 27 and 29 or later, gets the screen lock labels.
            if(version == 24 || version == 26 || version == 28 ){
                // Fingerprint labels need both the system fingerprint feature and at least one
                // enrolled fingerprint; otherwise the screen lock labels are used.
                if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(app);
                    if (fingerprintManager.hasEnrolledFingerprints()){
                        setLabelsForFingerprint(viewBiometrics);
                    }
                    else
                        setLabelsForScreenLock(viewBiometrics);
                }
                else
                    setLabelsForScreenLock(viewBiometrics);
            }
            else{
                setLabelsForScreenLock(viewBiometrics);
            }
        }
        catch (Exception e){
            // Any failure is logged and leaves the switch with whatever label and icon it already
            // had.
            ErrorLogger.logError(e, "Settings : setLabelForBiometricsSwitch : ");
        }

    }

    public void setLabelsForFingerprint(View viewBiometrics) {
        try{
            View innerUnit = viewBiometrics.findViewById(R.id.biometricInnerUnit);
            Switch biometricSwitch = innerUnit.findViewById(R.id.biometricsSwitch);
            ImageView biometricImage = viewBiometrics.findViewById(R.id.biometricImageView);

            // The fingerprint label is set straight from the resource, while the screen lock label
            // below is passed through DataHelper.
            biometricSwitch.setText(R.string.lp_biometric_activity_title_fingerprint);
            biometricImage.setImageResource( R.drawable.ic_fingerprint);
        }
        catch (Exception e){
            ErrorLogger.logError(e, "Settings : setLabelsForFingerprint : ");
        }


    }

    public void setLabelsForScreenLock(View viewBiometrics) {
        try{
            View innerUnit = viewBiometrics.findViewById(R.id.biometricInnerUnit);
            Switch biometricSwitch = innerUnit.findViewById(R.id.biometricsSwitch);
            ImageView biometricImage = viewBiometrics.findViewById(R.id.biometricImageView);

            // Uses the context-taking DataHelper call, as onCreateOptionsMenu does, unlike most
            // labels in this class.
            biometricSwitch.setText(DataHelper.getDatabaseString(getContext(),R.string.lp_biometric_activity_title_screenlock));
            biometricImage.setImageResource(R.mipmap.ic_biometric_lock);
        }
        catch (Exception e){
            ErrorLogger.logError(e, "Settings : setLabelsForScreenLock : ");
        }

    }


}
