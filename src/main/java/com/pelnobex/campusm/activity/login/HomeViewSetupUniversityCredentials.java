/*
 * Implements the credential login step for one profile group. onCreate looks up the group by the
 * "profileGroupIndex" extra and takes its authAccess settings, then onClick validates the username
 * and password and stores them under the group's ldapServiceAccess id. It then starts doLogin on a
 * background thread, which reads the credentials back, posts an XML login request through
 * ServiceConnect and reads the response map. Every failure ends with dismissProgressRunnable on
 * the UI thread. A successful response fills attributes and roleNames before selectProfileRunnable
 * runs, because ProfileSelector and SetupTask read those fields, along with progressDialog,
 * showError and errorMessage.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class HomeViewSetupUniversityCredentials extends AppCompatActivity implements View.OnClickListener {
	  /**
	   * Built by doLogin from the login response, keyed by attribute display name, plus the added
	   * keys "first_name", "last_name", "randompassword" and "rolesLoadFailed"; ProfileSelector
	   * and SetupTask read it.
	   */
	  HashMap<String, String> attributes;
	  /**
	   * Holds the group's "ldapServiceAccess", "authEndpoint", "authUsername", "authPassword" and
	   * "authFailureMessage" values; when the group has none, it is an empty map and every lookup
	   * yields null.
	   */
	  HashMap<String, String> authAccess;
	  /**
	   * User roles from the login response; ProfileSelector matches them against each profile's
	   * "matchingRoles" and copies them to app.userAppRoles.
	   */
	  ArrayList<String> roleNames;
	  String errorMessage;
	  /**
	   * Set from intent extras; when no profile matches, ProfileSelector shows errorMessage only
	   * if this is "Y" (any case), and shows the group's authFailureMessage only if this is null.
	   */
	  String showError;
	  HashMap<String, Object> profileGroup;
	  /**
	   * Shared with ProfileSelector and SetupTask; each path that dismisses it also sets it back
	   * to null, so a later null check tells whether a dialog is still showing.
	   */
	  ProgressDialog progressDialog = null;
	  /**
	   * Blocks repeated taps while a login runs; it is cleared by input validation failures,
	   * dismissProgressRunnable, or ProfileSelector once it has picked profiles.
	   */
	  boolean loginInProgress = false;
	  /**
	   * Posted by SetupTask after setup succeeds; it reveals the splash container whose image
	   * ProfileSelector has already started loading.
	   */
	  Runnable showSplashRunnable = new Runnable(){

			@Override
			public void run() {
				getSupportActionBar().hide();
				View rlSplashContainer = findViewById(R.id.rlSplashContainer);
				rlSplashContainer.setVisibility(View.VISIBLE);
			}
			  
		  };
	  /**
	   * Every failure path in doLogin posts this; clearing loginInProgress here lets the button
	   * start a new attempt.
	   */
	  private Runnable dismissProgressRunnable = new Runnable(){
	        public void run(){
	        	if(progressDialog != null){
	        		try{
	        			progressDialog.dismiss();
	        			progressDialog = null;
	        		}catch(Exception ex){
	        			
	        		}
	        	}
	            loginInProgress = false;
	        }
	    };
	  private Runnable loginRunnable;
	  /**
	   * Created during field initialisation with this activity, so it can read the fields that
	   * doLogin fills in before posting it.
	   */
	  private Runnable selectProfileRunnable = new ProfileSelector(this);
	  /**
	   * Runs on the plain thread that SetupTask starts. It passes the current progress dialog to
	   * app.doPreSeedImages and, once that call returns, posts openHomeRunnable to the UI thread.
	   */
	  public void doPreSeed(){
			cmApp app = (cmApp)getApplication();
			app.doPreSeedImages(this,progressDialog);
		  	runOnUiThread(openHomeRunnable);
	  }
	  private Runnable openHomeRunnable = new Runnable(){
	        public void run(){
	        	cmApp app = (cmApp)getApplication();
	        	if(progressDialog != null){
	        		try{
	        			progressDialog.dismiss();
	        			progressDialog = null;
	        		}catch(Exception ex){
	        			
	        		}
	        	}
	        	
	        	// Clears the app's history list before FragmentHolder opens; NEW_TASK|CLEAR_TOP
	        	// plus finish() leaves no way back to this login screen.
	        	app.clearHistoryList();
				Intent intent = new Intent(HomeViewSetupUniversityCredentials.this, FragmentHolder.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				HomeViewSetupUniversityCredentials.this.finish();
			    
	        }
    };
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

		cmApp app = (cmApp)getApplication();
		
		//get authentication access
		int profileGroupPos = getIntent().getExtras().getInt("profileGroupIndex");
		// The index must point into app.profileGroups; the raw cast assumes each group entry is a
		// HashMap.
		profileGroup = (HashMap)app.profileGroups.get(profileGroupPos);
		// Any other value type for "authAccess" is treated like a missing one.
		if(!profileGroup.containsKey("authAccess") || !(profileGroup.get("authAccess") instanceof HashMap)){
			authAccess = new HashMap();
		}
		else authAccess = (HashMap)profileGroup.get("authAccess");
		
		if(getIntent().getExtras() != null){
			showError = getIntent().getExtras().getString("showError");
			errorMessage = getIntent().getExtras().getString("errorMsg");
		}
				
		// Capture the view button clicks
		Button loginButton = findViewById(R.id.login);
		// onClick uses this tag to recognise the login button.
		loginButton.setTag("CONTINUE");
		loginButton.setOnClickListener(this);
		
		((LinearLayout)findViewById(R.id.llLoginExtras)).setVisibility(View.GONE);
		 ((EditText)findViewById(R.id.email)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
	}
	@Override
	public void onClick(View v){
		cmApp app = (cmApp)getApplication();
		if(v.getTag() == "CONTINUE"){
			  // While a login is running, later taps are ignored until a path resets the flag.
			  if(loginInProgress)return;
			  loginInProgress = true;
			  EditText emailTxt = findViewById(R.id.email);
			  String email = emailTxt.getText().toString();
			  // getText().toString() returns a string here, so in practice only the empty check
			  // can trigger; loginInProgress is reset so that the user can retry.
			  if(email == null || email.equals("")){
				  new AlertDialog.Builder(this)
							.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_name)))
					        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
					        .show();
				  loginInProgress = false;
				  return;
			  }

			  EditText passwordTxt = findViewById(R.id.password);
			  String password = passwordTxt.getText().toString();
			  if(password == null || password.equals("")){
				  new AlertDialog.Builder(this)
							.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_password)))
					        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
					        .show();
				  loginInProgress = false;
				  return;
			  }
			  
			  
			  InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
			  // Hides the keyboard so that it does not cover the progress dialog.
			  imm.hideSoftInputFromWindow(emailTxt.getApplicationWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
			  
			  //save the email and password, associated with SERVICEACCESS#
			  app.setCredentialsForServiceWithUserId(authAccess.get("ldapServiceAccess"), email, password);


				// Offline, no request is made and the guard is reset; online, the progress dialog
				// stays up until a later path dismisses it.
				if(NetworkHelper.isNetworkConnected(this)){
					progressDialog = ProgressDialog.show(
							this, 
							DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), 
							DataHelper.getDatabaseString(getString(R.string.lp_loading)), 
							true);
					// doLogin runs off the UI thread; every dialog and progress change it makes
					// goes through runOnUiThread.
					loginRunnable = new Runnable() {
						  public void run() {
						      doLogin(HomeViewSetupUniversityCredentials.this);
						    
						  }
						};
					Thread thread =  new Thread(null, loginRunnable, "MagentoBackground");
			        thread.start();
				}
				else{
					  new AlertDialog.Builder(this)
						.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile)))
				        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
				        .show();
					  loginInProgress = false;
					  return;
				}
		}
		
		
	}
    /**
     * Static, and receives the activity that the runnable captured; it reads authAccess and writes
     * attributes and roleNames on that instance from the background thread.
     */
    static void doLogin(final HomeViewSetupUniversityCredentials activity){
    	cmApp app = (cmApp)activity.getApplication();
    	HashMap<String,String> credentials = app.getCredentialsForServiceWithUserId(activity.authAccess.get("ldapServiceAccess"),activity);
    	// No return follows the dialog. Execution carries on, and credentials.get below throws a
    	// NullPointerException, which the catch at the end handles.
    	if(credentials == null){
    		activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
					.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile)))
			        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
			        .show();
				}
				
			});
			activity.runOnUiThread(activity.dismissProgressRunnable);
    	}
		try {
			// Create a new ServiceConnect object and execute the request.
			ServiceConnect svcConn= new ServiceConnect();
			// Builds a <login> root in the service namespace with <username> and <password>
			// children taken from the stored credentials.
			Document document = DocumentHelper.createDocument();
			Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
			Element root = document.addElement(new QName("login", namespace));
			NetworkHelper.createdom4jElementWithContent(root, "username", credentials.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password", credentials.get("password"));


            // The endpoint and basic-auth user and password come from the group's authAccess map,
            // so a group without them gives null fields here.
            svcConn.app = app;
            svcConn.dom4jpayload = document;
            svcConn.url = activity.authAccess.get("authEndpoint");
            svcConn.basicAuthUser = activity.authAccess.get("authUsername");
            svcConn.basicAuthPassword = activity.authAccess.get("authPassword");
            svcConn.serviceAccessId = activity.authAccess.get("ldapServiceAccess");
            
            HashMap response = svcConn.callService();

            
            // If we get the debugstring from the connection back print it
	        if(response.get("faultstring") != null ) {
	        	activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						new AlertDialog.Builder(activity)
						.setMessage(String.valueOf(response.get("faultstring")))
				        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
				        .show();
					}
					
				});
	        	activity.runOnUiThread(activity.dismissProgressRunnable);
	        }
	        if(response.get("returnStatus") != null ){
	        	
	        	// Only type "E" shows a message; any other returnStatus type just dismisses the
	        	// progress dialog.
	        	if( (((HashMap)(response.get("returnStatus"))).get("type").equals("E") )){
	        		// These two exact descriptions are replaced with the localized password error;
	        		// any other description is shown as the server sent it.
	        		if( (((HashMap)(response.get("returnStatus"))).get("desc").equals("Not authorised") ) || (((HashMap)(response.get("returnStatus"))).get("desc").equals("password is empty") ) ){
		        		activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
								.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_password_error_msg)))
						        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
						        .show();
							}
							
						});
	        		}
	        		else{
		        		activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
								.setMessage((String)((HashMap)(response.get("returnStatus"))).get("desc"))
						        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
						        .show();
							}
							
						});
	        		}
	        	}
	        	// Dismissal happens whatever the status type, which also releases loginInProgress.
	        	activity.runOnUiThread(activity.dismissProgressRunnable);
	         
	        }
	        else if(response.get("loginResponse") != null ){
	        	HashMap loginResponse = (HashMap)(response.get("loginResponse"));
	        	ArrayList loginAttributes = null;
	        	// "attrs" may be a list or a single map; in the map case its "attributeitem" value
	        	// becomes a one-element list, and anything else gives an empty list.
	        	if(loginResponse.get("attrs") instanceof ArrayList){
	        		loginAttributes = (ArrayList)loginResponse.get("attrs");
	        	}
	        	else if(loginResponse.get("attrs") instanceof HashMap){
	        		loginAttributes = new ArrayList();
	        		loginAttributes.add(((HashMap)(loginResponse).get("attrs")).get("attributeitem"));
	        	}
	        	else{
	        		loginAttributes = new ArrayList();
	        	}
	          	activity.attributes = new HashMap();
	        	// Keys are display names; if two items share a name, the later value replaces the
	        	// earlier one.
	        	for(int i = 0; i < loginAttributes.size(); i++){
	        		((HashMap)activity.attributes).put(((HashMap)loginAttributes.get(i)).get("attributeDisplayName"), ((HashMap)loginAttributes.get(i)).get("attributeValue"));
	        	}
	        	// A missing or empty "mail" attribute stops the flow before any profile selection.
	        	if((!activity.attributes.containsKey("mail")) || activity.attributes.get("mail").equals("")){
	            	activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							new AlertDialog.Builder(activity)
							.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_info_for_email_missing)))
					        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
					        .show();
						}
						
					});
	            	activity.runOnUiThread(activity.dismissProgressRunnable);
	        	}
	        	else{
	        		// Missing names are stored as "" so that SetupTask and the profile chooser get
	        		// non-null strings.
	        		if((!activity.attributes.containsKey("first_name")) || activity.attributes.get("first_name").equals("")){
	        			activity.attributes.put("first_name", "");
	        		}
	        		if((!activity.attributes.containsKey("last_name")) || activity.attributes.get("last_name").equals("")){
	        			activity.attributes.put("last_name", "");
	        		}
	        	

	        		activity.attributes.put("randompassword", app.password);
	        		// Only the exact string "true" yields "true"; for example, a missing key or
	        		// "TRUE" yields "false".
	        		String rolesLoadFailed = ((loginResponse.containsKey("rolesLoadFailed") && loginResponse.get("rolesLoadFailed").equals("true"))?"true":"false");
	        		activity.attributes.put("rolesLoadFailed", rolesLoadFailed);
		        	// Same list-or-single-map normalisation as for "attrs"; a missing value gives
		        	// an empty list.
		        	if(loginResponse.get("roleNames") instanceof ArrayList){
		        		activity.roleNames = (ArrayList)loginResponse.get("roleNames");
		        	}
		        	else{
		        		activity.roleNames = new ArrayList();
		        		if(loginResponse.get("roleNames") instanceof HashMap){
		        			((ArrayList)activity.roleNames).add(((HashMap)loginResponse.get("roleNames")).get("roleName"));
		        		}
		        	}
	        		 
			 		 
	        		// The progress dialog is left showing; ProfileSelector or SetupTask dismisses
	        		// it later.
	        		activity.runOnUiThread(activity.selectProfileRunnable);
	        	}
	        }
	        else{
	        	// A response with neither returnStatus nor loginResponse just ends the attempt.
	        	activity.runOnUiThread(activity.dismissProgressRunnable);
	        }
		} catch (Exception e) {
			// Any runtime failure, such as a missing "type" or "desc" key in returnStatus, ends
			// here with the dialog dismissed and the guard reset.
			e.printStackTrace();
			activity.runOnUiThread(activity.dismissProgressRunnable);
		}	
    }
    
}
