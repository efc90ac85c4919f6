package com.pelnobex.campusm.iaap;

import com.pelnobex.campusm.ErrorLogger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.iaap.iaap_geolocation.IaapGeoLocationHelper;
import com.pelnobex.campusm.listener.OnQRScanListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.ProfileGroupKt;
import com.pelnobex.campusm.util.ImagePickerUtil;
import com.pelnobex.campusm.util.PersonUpdateDetails;
import com.pelnobex.campusm.util.PersonUpdater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class ProductsWebviewClient extends WebViewClient {

    /**
     * Constants for URL parsing
     */
    public static final String DEFAULT_CAMPUSM_URL_SCHEME = "campusm://";
    public static final String MAWI_READY_CALLBACK = DEFAULT_CAMPUSM_URL_SCHEME + "mawi/ready";
    public static final String MAWI_GEOLOCATION_CALLBACK = DEFAULT_CAMPUSM_URL_SCHEME + "mawi/get-geolocation";
    public static final String MAWI_UPDATE_PROFILE_CALLBACK = DEFAULT_CAMPUSM_URL_SCHEME + "myprofile";
    /**
     * Everything after "des=" in the URL becomes the insight description.
     */
    public static final String MAWI_INSIGHT_CALLBACK = DEFAULT_CAMPUSM_URL_SCHEME + "insight/log?des=";

    WebView webView;
    cmApp app;

    Activity activity;
    private IaapGeoLocationHelper geoLocationHelper;
    private OnLoginDialogActionListener loginDialogListener;


    ProductsDataModel dataModel;
    /**
     * At most one is registered at a time. It is replaced on each action 1, dropped on a QR scan,
     * and removes itself after loading a result URL.
     */
    FragmentHolder.OnActivityResultListener activityResultListener;
    /**
     * Request codes the picker result is matched against; 40 marks reuse of an existing image.
     */
    public static final int IMAGE_PICKER_TAKE_PICTURE = 30;
    public static final int IMAGE_PICKER_USE_EXISTING = 40;

    private static final String logTag = ProductsWebviewClient.class.getSimpleName();

    public ProductsWebviewClient(Activity activity, WebView webView, cmApp app, ProductsDataModel productsDataModel, OnLoginDialogActionListener onLoginDialogActionListener) {
        this.dataModel = productsDataModel;
        this.app = app;
        this.webView = webView;
        this.activity = activity;
        this.loginDialogListener = onLoginDialogActionListener;
    }

    /**
     * Calls the page's _mawiSetState with {config, instanceId, orgCode, user, clientSessionId}.
     * The user fields added after user is put into the state still appear, because the state holds
     * that same object. A non-numeric personId or invalid config JSON throws, the error is logged,
     * and the page is not updated.
     */
    private void updateIaapScreen() {
        String methodTag = Dbg.getMethodTag(logTag, "updateIaapScreen");
        try {
            JSONObject mawiConfig = new JSONObject(dataModel.getProductConfig());
            JSONObject mawiState = new JSONObject();
            mawiState.put("config", mawiConfig);
            mawiState.put("instanceId", String.valueOf(dataModel.getProductInstanceId()));
            mawiState.put("orgCode", cmApp.getOrgCode(app));
            JSONObject mawiUserState = new JSONObject();
            mawiUserState.put("personId", Integer.parseInt(app.personId));
            mawiUserState.put("firstname", String.valueOf(app.firstName));
            mawiUserState.put("surname", String.valueOf(app.surname));
            mawiState.put("user", mawiUserState);
            mawiState.put("clientSessionId", cmApp.getCurrentClientSessionId());
            mawiUserState.put("firstName", app.firstName);
            mawiUserState.put("email", app.email);
            mawiUserState.put("lastName", app.surname);
            // loginChange tells the page whether the current profile group allows editing.
            boolean isEditable = ProfileGroupKt.canEdit(ProfileGroupKt.getCurrentProfileGroup(app));
            mawiUserState.put("loginChange", isEditable);
            String mawiStateString = mawiState.toString();
            String jsCode = "_mawiSetState(" + mawiStateString + ")";
            Dbg.d(methodTag, "Updating MawiState with state: " + mawiStateString);
            webView.evaluateJavascript(jsCode, null);
        } catch (Exception e) {
            ErrorLogger.logError(e, ProductsWebviewClient.class.getSimpleName() + " :" + " updateIaapScreen : ");
        }
    }


    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Each HTTP auth challenge opens a login dialog that answers the handler; cancelling runs
        // the fragment's listener.
        new HttpLoginDialog(view.getContext(), loginDialogListener).showLoginDialog(handler);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Starts false, so plain http and https URLs load inside the WebView.
        boolean overrideUrl = false;

        PackageManager packageManager = app.getApplicationContext().getPackageManager();

        //if it is urlPrefix ready then call back to the MAWI script to load the config file
        if (url.startsWith(MAWI_READY_CALLBACK)) {
            updateIaapScreen();
            overrideUrl = true;
        }
        //if it is urlPrefix a GetLocationPermission then return the geolocation
        else if (url.startsWith(MAWI_GEOLOCATION_CALLBACK)) {
            // Created on the first geolocation request and reused afterwards.
            if (geoLocationHelper == null) {
                geoLocationHelper = new IaapGeoLocationHelper(activity, app, webView, dataModel);
            }
            geoLocationHelper.handleGeoLocationCallback();
            overrideUrl = true;
        } else if (url.startsWith(MAWI_UPDATE_PROFILE_CALLBACK)) {
            String data = url.replace(DEFAULT_CAMPUSM_URL_SCHEME, "http://");
            Uri dataUrl = Uri.parse(data);
            // only a page of the product's own origin may change the user's details
            Uri page = Uri.parse(String.valueOf(view.getUrl()));
            Uri product = Uri.parse(String.valueOf(dataModel.getProductUrl()));
            // Host is compared case-insensitively. getPort is -1 when a URL names no port, so two
            // URLs on default ports match.
            if (page.getHost() != null && page.getHost().equalsIgnoreCase(product.getHost())
                    && String.valueOf(page.getScheme()).equalsIgnoreCase(product.getScheme()) && page.getPort() == product.getPort()) {
                String newPassword = dataUrl.getQueryParameter("newPassword");
                String emailAddress = dataUrl.getQueryParameter("emailAddress");
                String firstName = dataUrl.getQueryParameter("firstName");
                String surname = dataUrl.getQueryParameter("surname");
                PersonUpdateDetails updateDetails = new PersonUpdateDetails(newPassword, emailAddress, firstName, surname);
                // Parameters missing from the URL reach PersonUpdateDetails as null. When the
                // update finishes, the callback re-sends state to the page.
                PersonUpdater.INSTANCE.updatePerson(app, updateDetails, profileUpdateCallback);
            }
            // Consumed even when the origin check fails, so the profile URL is never loaded.
            overrideUrl = true;
        } else if (url.startsWith(MAWI_INSIGHT_CALLBACK)) {
            // processUrl[1] is the text between the first and second "des=", so a later "des="
            // cuts the description short.
            String[] processUrl = url.split("des=");
            Dbg.d("ProductsWebviewClient:shouldOverrideUrlLoading", "Sending a hit to insight with this hit type:" + cmApp.INSIGHT_HIT_PAGE + "and desc: " + processUrl[1]);
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, processUrl[1]);
            overrideUrl = true;
            // 'campusm://token=' prefix indicates that a token is being passed from the webview
            // and it should be saved
        } else if (url.startsWith(DEFAULT_CAMPUSM_URL_SCHEME + "token=")){
            TokenManager tokenManager = new TokenManager();
            // The whole URL, prefix included, is handed to TokenManager.
            tokenManager.saveMoodleToken(app.getApplicationContext(),url);
            overrideUrl = true;
        } else if (url.startsWith(ProductsWebviewClient.DEFAULT_CAMPUSM_URL_SCHEME)) {
            ActionBroker actionBroker = new ActionBroker(activity);
            ActionBroker.ActionInstance actionInstance = actionBroker.parseUrlAction(url, true);

            if (actionInstance == null) {
                actionInstance = actionBroker.parseUrlActionLegacy(url);
            }

            if (actionInstance != null) {
                try {
                    if (actionInstance.getExtras() != null) {
                        // A QR-scan action drops any pending image listener and subscribes a scan
                        // listener bound to this webView.
                        if (actionInstance.getExtras().getBoolean("typeScanQR", false)) {
                            if (activityResultListener != null) {
                                ((FragmentHolder) activity).removeOnActivityResultListener(activityResultListener);
                                activityResultListener = null;
                            }
                            OnQRScanListener onQRScanListener = new OnQRScanListener((FragmentHolder) activity, webView, actionInstance);
                            onQRScanListener.subscribeForQrEvent();

                        }
                    }

                    // On RESULT_OK with either picker code, the chosen image yields a URL. The
                    // WebView loads it, and then the listener unregisters itself.
                    if (actionInstance.getAction() != null && actionInstance.getAction().equals(1)) {
                        if (activityResultListener != null) {
                            ((FragmentHolder) activity).removeOnActivityResultListener(activityResultListener);
                        }
                        activityResultListener = new FragmentHolder.OnActivityResultListener() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                if (resultCode == Activity.RESULT_OK) {
                                    if (requestCode == IMAGE_PICKER_TAKE_PICTURE || requestCode == IMAGE_PICKER_USE_EXISTING) {
                                        boolean shouldReuseExisting = requestCode == IMAGE_PICKER_USE_EXISTING;
                                        ImagePickerUtil.INSTANCE.onImagePickerResult(activity, data, shouldReuseExisting, (urlToRun) -> {
                                            if (urlToRun != null) {
                                                webView.loadUrl(urlToRun);
                                                ((FragmentHolder) activity).removeOnActivityResultListener(activityResultListener);
                                                activityResultListener = null;
                                            }

                                            return null;
                                        });
                                    }
                                }
                            }
                        };
                        ((FragmentHolder) activity).addOnActivityResultListener(activityResultListener);
                    }
                    ((FragmentHolder) activity).performAction(actionInstance);
                } catch (Exception e) {
                    // Failures while performing an action only print the stack trace; the URL is
                    // still consumed.
                    e.printStackTrace();
                }
            }
            overrideUrl = true;
        } else if (url.startsWith("mailto:")) {
            //send email
            String emailAddress = url.replaceFirst("mailto:", "").trim();
            Intent i = new Intent(Intent.ACTION_SEND);
            // The address is everything after "mailto:", trimmed; the type is set as written.
            i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            activity.startActivity(i);
            overrideUrl = true;
        } else if (url.startsWith("tel:")) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(callIntent);
            overrideUrl = true;
        }

        //any other non-http URL is handed to an external app that can open it
        else if (!url.startsWith("http")) {
            // An empty URL is skipped but still consumed.
            if (!url.isEmpty()) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Started only if some app resolves it. The new-task flag is needed because
                    // the application context, not the activity, starts it.
                    if (i.resolveActivity(packageManager) != null) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.getApplicationContext().startActivity(i);
                    }
                } catch (Exception e) {
                    Dbg.e(logTag, "error opening the external application: " + e.toString());
                }
            }
            overrideUrl = true;
        }
        return overrideUrl;
    }

    /**
     * PersonUpdater calls this with its result; the flag is ignored, and page state is re-sent
     * either way.
     */
    private final Function1<Boolean, Unit> profileUpdateCallback = new Function1<Boolean, Unit>() {
        @Override
        public Unit invoke(Boolean aBoolean) {
            updateIaapScreen();
            return null;
        }
    };

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates to the string form so both overloads share the same routing.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }
}
