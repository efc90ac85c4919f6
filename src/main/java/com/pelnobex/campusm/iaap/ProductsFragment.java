/*
 * Shows a web product in a WebView, resolving its stored config by instance ID or by product name.
 * onCreateView maps the arguments into a ProductsDataModel, configures the WebView, looks up the
 * config through ProductsDataHelper, and backs out if none is found. Otherwise it sets the title,
 * attaches ProductsWebviewClient, registers a listener that pushes a saved Moodle token into the
 * page, and loads the URL. The chrome client routes page microphone requests through
 * PermissionsHelper and the audio flag. onKeyDown walks WebView history, and onDestroy unregisters
 * the listener and destroys the WebView.
 */
package com.pelnobex.campusm.iaap;

import com.pelnobex.campusm.ErrorLogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

import org.json.JSONObject;

public class ProductsFragment extends Fragment {
    /**
     * Argument key; when its boolean is true, the WebView's user agent string is replaced.
     */
    public static final String ALT_USER_AGENT = "altUserAgent";
    /**
     * Copied from the data model in onCreateView and read by setScreenTitle, so it must be set
     * before that call.
     */
    String productConfig = null;
    private View rootView;
    private WebView webView;
    cmApp app;
    Activity activity;
    private static final String logTag = ProductsFragment.class.getSimpleName();
    ProductsWebviewClient webViewClient;
    /**
     * Kept so the same instance can be removed from FragmentHolder on a later onCreateView or in
     * onDestroy.
     */
    private FragmentHolder.OnMoodleTokenSavedListener moodleTokenListener = null;
    /**
     * Base URL from the arguments; onKeyDown compares the current page against it to decide
     * whether back stays inside the WebView.
     */
    private String productUrl = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both are taken before onCreateView, which hands them to ProductsDataHelper and
        // ProductsWebviewClient.
        app = (cmApp) getActivity().getApplication();
        activity = getActivity();
    }

    /**
     * Given to the web client for HTTP auth dialogs. Cancelling a login leaves the screen with a
     * back press, or does nothing once the fragment is detached.
     */
    private OnLoginDialogActionListener loginDialogListener = new OnLoginDialogActionListener() {
        @Override
        public void onCancel() {
            if (getActivity() == null)
                return;
            getActivity().onBackPressed();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String methodTag = Dbg.getMethodTag(logTag, "onCreateView");


        //our main elements for the UI

        rootView = inflater.inflate(R.layout.fragment_iaap, null);
        webView = rootView.findViewById(R.id.webView_iaap);

        ProductsDataModel dataModel = new ProductsDataModel();

        // map the fragment arguments into the data model
        Bundle sentData = getArguments();
        // Local copy that loadUrl receives at the end; the field of the same name is updated only
        // when arguments exist.
        String productUrl = "";
        boolean useFaceBookAgent = false;
        if (sentData != null) {
            productUrl = sentData.getString("productUrl");
            String productName = sentData.getString("productName");
            String productInstanceId = sentData.getString("productInstanceId");
            dataModel.setProductName(productName);

            // The ID arrives as a string; a non-numeric value makes parseInt throw
            // NumberFormatException out of onCreateView.
            if (productInstanceId != null) {
                dataModel.setProductInstanceId(Integer.parseInt(productInstanceId));
            }

            dataModel.setProductUrl(productUrl);
            this.productUrl = productUrl;

            if (sentData.containsKey(ALT_USER_AGENT) && sentData.getBoolean(ALT_USER_AGENT)) {
                useFaceBookAgent = true;
            }
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Any quota overrun raises the database quota to 5 MB: 1024 × 1024 × 5 = 5,242,880
                // bytes.
                quotaUpdater.updateQuota(1024L * 1024L * 5L);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only RESOURCE_AUDIO_CAPTURE is handled; a request for any other resource gets
                // neither grant nor deny here.
                for(String permission : request.getResources()) {
                    switch(permission) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE: {
                            // Runs after the system permission dialog. It clears the audio flag so
                            // later checks stop prompting, then grants all requested resources if
                            // RECORD_AUDIO is now held, or offers a settings dialog on denial.
                            OnPermissionRequestListener onPermissionRequestListener = new OnPermissionRequestListener() {
                                @Override
                                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                                    SharedPreferencesHelper.saveBoolean(getActivity(), PermissionsHelper.ARG_SHOULD_CHECK_AUDIO, false);
                                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                        // Re-reads the actual permission state before granting the
                                        // page's request.
                                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                                                == PackageManager.PERMISSION_GRANTED) {
                                            request.grant(request.getResources());
                                        }
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getString(R.string.permission_denied))
                                                .setMessage(getString(R.string.permissions_audio_failure))
                                                .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                }
                            };
                            // True means RECORD_AUDIO is already held, so the page is granted at
                            // once. False means either a prompt was started, which the listener
                            // above finishes, or the flag is off.
                            if (PermissionsHelper.checkPermissions(getActivity(), Manifest.permission.RECORD_AUDIO, PermissionsHelper.ARG_SHOULD_CHECK_AUDIO, getString(R.string.permissions_audio_rationale), onPermissionRequestListener)) {
                                request.grant(request.getResources());
                            } else {
                                // A cleared flag means the user was asked before and no system
                                // prompt appeared, so the settings dialog is shown instead.
                                if (!SharedPreferencesHelper.getBoolean(getActivity(), PermissionsHelper.ARG_SHOULD_CHECK_AUDIO)) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.permission_denied))
                                            .setMessage(getString(R.string.permissions_audio_failure))
                                            .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });
        if (useFaceBookAgent){
            // Replaces the whole user agent with this short string rather than appending to the
            // default.
            webView.getSettings().setUserAgentString("Chrome/108.0.0.0 Mobile");
        }

        // Settings are applied before the config lookup and the client, so they are in place
        // before any URL loads.
        setWebViewSettings(webView);

        String productConfig;
        ProductsDataHelper productsDataHelper = new ProductsDataHelper(app);

        // determine the iaap product config, either by ID or by the product name

        String productId = String.valueOf(dataModel.getProductInstanceId());
        // The ID takes priority. An ID of 0 counts as unset, and only then is the name used, and
        // only if it is non-empty; for example, a name with no ID gives "0" and a lookup by name.
        ProductsDataModel configFromDB = null;
        //if the instance ID has not been set, check if the product name was present
        if (productId != null && !productId.equals("0"))
            configFromDB = productsDataHelper.getProductDetailsById(dataModel.getProductInstanceId());
        else if (dataModel.getProductName() != null && !dataModel.getProductName().equals("")) {

            configFromDB = productsDataHelper.getProductDetailsByName(dataModel.getProductName());

        }

        if (configFromDB != null) {
            productConfig = configFromDB.getProductConfig();
            dataModel.setProductConfig(productConfig);
        } else {
            // With no config, the fragment backs out and returns the bare view, skipping the
            // client, the title and the load.
            Log.e(methodTag, "ProductConfigDetails are null, product instance ID: " + dataModel.getProductInstanceId() + "product name: " + dataModel.getProductName());
            getActivity().onBackPressed();
            return rootView;
        }

        // Stored on the field because setScreenTitle reads the field, not its argument's config.
        this.productConfig = dataModel.getProductConfig();
        // Built after the config is set on dataModel, because the client serialises that config
        // into the page state.
        webViewClient = new ProductsWebviewClient(activity, webView, app, dataModel, loginDialogListener);
        setScreenTitle(dataModel);
        webView.setWebViewClient(webViewClient);

        // Listener so we can be passed changes to the moodle token; an earlier view's one is removed first
        if (moodleTokenListener != null) {
            ((FragmentHolder) getActivity()).removeMoodleTokenSavedListeners(moodleTokenListener);
        }
        // Runs when FragmentHolder reports a saved Moodle token; it uses the webView and app held
        // by this fragment.
        moodleTokenListener = new FragmentHolder.OnMoodleTokenSavedListener(){
            @Override
            public void onMoodleTokenSaved() {
                // If the web view hasn't been yet initialized then skip
                if (webView == null){
                    return;
                }
                TokenManager tokenManager = new TokenManager();

                String token = tokenManager.getMoodleToken(app.getApplicationContext());
                if (token != null && !token.equals("")){
                    // pass the token to the page's callback, if the page registered one
                    String jsonTokenObject = "if (window.__moodleTokenCallback) { window.__moodleTokenCallback('"+token+"'); }";
                    // No result callback is passed, so nothing waits on the script's return value.
                    webView.evaluateJavascript(jsonTokenObject,null);
                }
            }
        };

        ((FragmentHolder) getActivity()).addOnMoodleTokenSavedListeners(moodleTokenListener);

        //load URL into the WebView
        webView.loadUrl(productUrl);

        return rootView;
    }

    /**
     * On back pressed will iterate the history of the webview until it gets back to the root url of the site to be displayed and prevents
     * anything from happening if already at the base URL
     *
     * @return Boolean if we consumed the back press event
     */
    public boolean onKeyDown() {
        boolean wasConsumed = false;
        try {
            if (webView != null) {
                String currentUrl = webView.getUrl().replace("#", "");
                if (currentUrl.compareTo(productUrl) != 0) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        wasConsumed = true;
                    }

                }
            } else
                getActivity().onBackPressed();
        } catch (Exception e) {
            // Any exception, such as a null URL from getUrl before a page loads, is logged, and
            // the press counts as not consumed.
            ErrorLogger.logError(e, ProductsFragment.class.getSimpleName() + " :" + " onKeyDown : ");
        }
        return wasConsumed;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Set the title of the screen, function will try look for screenTitle within the product config to allow further customization
     *
     * @param productsDataModel -
     */
    public void setScreenTitle(ProductsDataModel productsDataModel) {
        try {
            // The title comes from the config's "screenTitle". optString returns "" when that key
            // is absent, which triggers the fallback to the product name.
            if (productConfig != null) {
                JSONObject jsonObject = new JSONObject(productConfig);
                String screenTitle = String.valueOf(jsonObject.optString("screenTitle"));
                if (screenTitle == null || screenTitle.equals(""))
                //if we dont find the screen title param we default to product name
                {
                    if (productsDataModel != null) {
                        // Capitalises the product name, so "TIMETABLE" becomes "Timetable". An
                        // empty or null name throws here, and the catch logs it.
                        screenTitle = productsDataModel.getProductName().substring(0, 1).toUpperCase() + productsDataModel.getProductName().substring(1).toLowerCase();
                        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(screenTitle);
                    }
                } else {
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(screenTitle);
                }

            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ProductsFragment.class.getSimpleName() + " :" + " setScreenTitle : ");
        }
    }

    /**
     * Set the WebViews settings / properties
     *
     * @param webView
     */
    public void setWebViewSettings(WebView webView) {
        try {
            WebSettings webSettings = webView.getSettings();

            // JavaScript must be on for the injected _mawiSetState and token callback scripts to
            // run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccess(true);
            // The database path is the app-private "databases" directory.
            String dbPath = getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(dbPath);

            webSettings.setDomStorageEnabled(true);
        } catch (Exception e) {
            ErrorLogger.logError(e, ProductsFragment.class.getSimpleName() + " :" + " getWebSettings : ");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the activity so FragmentHolder stops calling a listener tied to this
        // destroyed view.
        if(moodleTokenListener != null){
            ((FragmentHolder) getActivity()).removeMoodleTokenSavedListeners(moodleTokenListener);
            moodleTokenListener = null;
        }
        // The WebView is destroyed after the listener that references it has been removed.
        webView.destroy();
    }
}
