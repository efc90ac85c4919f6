/*
 * Hosts a WebView inside a fragment with a back, forward, stop/refresh and share toolbar, and
 * loads the url from its arguments, as a POST when post parameters are given. onCreateView reads
 * the arguments, registers a download-complete receiver and calls setupWebView. setupWebView wires
 * the buttons, a WebViewClient and a ChromeClient. Page events then flip the button states, and
 * urls that are not plain web pages are sent to intents or the ActionBroker. Downloads go through
 * DownloadManager, and the receiver opens the finished file whose id matches downloadId.
 * ChromeClient writes filePathCallback and activityResultListener, and onDestroy unregisters that
 * listener.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

import com.pelnobex.campusm.ErrorLogger;

public class Browser extends Fragment implements View.OnClickListener, DownloadListener, PostActionBrokerInterface{

    /**
     * Runs a url, such as a javascript: url, in the current page; it does nothing before
     * onCreateView has created the WebView.
     */
    public void loadData(String jsUrl) { if (webView != null) webView.loadUrl(jsUrl); }
    public static final String ARG_URL = "url";
    private String url;
    private WebView webView;
    private View rootView;
    private boolean hideSpinner = false;
    private boolean insightHitSent = false;
    private ProgressBar progressBar;
    private ImageButton backButton,forwardButton,stopRefreshButton,shareButton;
    private LinearLayout toolbar;
    private Handler handler;
    /**
     * Pending file chooser answer set by ChromeClient.onShowFileChooser; a newer chooser request
     * first answers the old one with null.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Id of the most recently enqueued download; the completion receiver ignores every other id,
     * so only the last download started gets opened.
     */
    long downloadId;
    /**
     * Listener that ChromeClient registers on the FragmentHolder for the file chooser result, kept
     * here so it can be removed on a new chooser request or in onDestroy.
     */
    FragmentHolder.OnActivityResultListener activityResultListener = null;
    private static final String tag = Browser.class.getSimpleName();
    /**
     * Set once any loaded resource url contains youtube.com; from then on onPause and onResume
     * also pause and resume the WebView.
     */
    private boolean youtubeLoaded = false;
    private boolean wideViewPort = false;
    public final static int FILE_CHOOSER_SELECT_FILE = 1020;
    /**
     * "Y" in any case hides the toolbar, and exactly "N" turns on the built-in zoom controls, so a
     * value like "n" keeps the toolbar but turns zoom controls off.
     */
    String noAndroidToolbar = "N";
    String downloadFileName;
    DownloadManager downloadManager = null;
    DownloadManager.Request downloadRequest = null;

    /**
     * Decodes the part of the url before the first '?' and keeps the query string as it is.
     */
    public static String decodeURL(String url){
        try {
            // Splitting on '?' turns "a%20b?x=%20" into "a b?x=%20", and extra '?' pieces are
            // rejoined, but a trailing '?' is dropped because split discards trailing empty
            // strings. The url must not be null, since only UnsupportedEncodingException is
            // caught.
            String[] lstrURLSplit = url.split("\\?");
            url = URLDecoder.decode(lstrURLSplit[0], "utf8");

            if(lstrURLSplit.length > 1){
                for(int x = 1; x < lstrURLSplit.length; x++){
                    url = url + "?" + lstrURLSplit[x];
                }
            }
        } catch (UnsupportedEncodingException e) {
            // If decoding fails the original url is returned unchanged, because url is only
            // reassigned after decode returns.
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by tag. onPageStarted and onPageFinished switch the stop/refresh
        // button's tag between "STOP" and "REFRESH", so this one handler serves both actions.
        if(v.getTag().equals("BACK")) {
            webView.goBack();
        } else if(v.getTag().equals("FORWARD")) {
            webView.goForward();
        } else if(v.getTag().equals("STOP")) {
            webView.stopLoading();
        } else if(v.getTag().equals("REFRESH")) {
            webView.reload();
        } else if(v.getTag().equals("SHARE")) {
            String urlToShare = webView.getUrl();
            // If its null, maybe the user hasn't left the first page, try the original url
            if(urlToShare == null || urlToShare.equals("")) urlToShare = webView.getOriginalUrl();
            // Okay, go with the original url passed
            if(urlToShare == null || urlToShare.equals("")) urlToShare = this.url;
            // Now try to share
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, urlToShare);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, "Share"));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Stays null unless the arguments carry post_params, in which case the first load is a
        // POST instead of a GET.
        String postParams = null;
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_browser,null);
        this.handler = new Handler();
        webView = rootView.findViewById(R.id.webview);
        backButton = rootView.findViewById(R.id.back);
        forwardButton = rootView.findViewById(R.id.forward);
        stopRefreshButton = rootView.findViewById(R.id.stoprefresh);
        shareButton = rootView.findViewById(R.id.share);
        progressBar = rootView.findViewById(R.id.pbLoading);
        toolbar = rootView.findViewById(R.id.toolbar);
        wideViewPort = false;

        // Registered on the current activity on every onCreateView and paired with the unregister
        // in onDestroyView.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(onDownloadFileComplete,filter);

        // Check for wide view port
        if(getArguments() != null && getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT) != null && getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT).equals("true")){ wideViewPort = true; }

        // The arguments must hold ARG_URL, because url is used with contains() below without a
        // null check.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            url = decodeURL(url);
            if(getArguments().containsKey("post_params")) postParams = getArguments().getString("post_params");
            if(getArguments().containsKey("noAndroidToolbar")){
                noAndroidToolbar = getArguments().getString("noAndroidToolbar");
            }
            if(getArguments().containsKey("hideLoadingSpinner")){
                // Only "Y" in any case hides the loading spinner; any other value or null leaves
                // it shown on each page start.
                String value = getArguments().getString("hideLoadingSpinner");   
                if(value != null){
                    if(value.equalsIgnoreCase("Y")){
                    	hideSpinner = true;
                    }
                }
            }
        }

        // Must run after the arguments are read, because setupWebView reads wideViewPort and
        // noAndroidToolbar to set the viewport and the zoom controls.
        setupWebView();

        if(noAndroidToolbar != null){
            if(noAndroidToolbar.equalsIgnoreCase("Y")){
                toolbar.setVisibility(View.GONE);
            }
        }

        if(url.contains("youtube.com")){
            // YouTube urls are handed to an external app and this browser is closed
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));

            // Posted rather than called directly, so the back press runs after onCreateView has
            // returned; any failure is only printed.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try{getActivity().onBackPressed();} catch (Exception e){ e.printStackTrace(); }
                }
            });
        }

        // When there is saved state nothing is loaded here, and an empty url also loads nothing.
        if(savedInstanceState == null){
            if(url != null && !url.equals("")) {
                if(postParams != null) {
                    webView.postUrl(url,EncodingUtils.getBytes(postParams,"base64"));
                } else {
                    webView.loadUrl(url);
                }
            }
        }

        // The instance survives configuration changes, so fields such as url, downloadId and
        // insightHitSent carry over while the view is rebuilt.
        this.setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the file chooser listener from the holder; the cast assumes the hosting activity
        // is a FragmentHolder.
        if(this.activityResultListener != null){
            ((FragmentHolder)getActivity()).removeOnActivityResultListener(this.activityResultListener);
            this.activityResultListener = null;
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // the receiver is registered on the activity of each onCreateView; the retained fragment
        // outlives that activity on a rotation
        getActivity().unregisterReceiver(onDownloadFileComplete);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            // The guessed file name serves as both the notification title and the file name under
            // the public Downloads folder.
            downloadFileName = URLUtil.guessFileName(url, null, mimeType);
            downloadRequest = new DownloadManager.Request(Uri.parse(url));
            // The WebView's user agent, and below its cookies for this url, are copied onto the
            // request so the download manager's fetch carries the same session as the page.
            downloadRequest.setTitle(downloadFileName).setMimeType(mimeType).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName).addRequestHeader("User-Agent", webView.getSettings().getUserAgentString())
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && cookie.length() > 0)
                downloadRequest.addRequestHeader("Cookie", cookie);
            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // Any exception while building or enqueuing the request is logged and no download is
            // started.
            downloadId = downloadManager.enqueue(downloadRequest);
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, "Browser : onDownloadStart : ");
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(this.youtubeLoaded)webView.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        if(this.youtubeLoaded && this.webView != null)webView.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        try{
            // Saves the WebView's history into the bundle; an exception here is only printed, so
            // the fragment state is still saved.
            this.webView.saveState(outState);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }
    public BroadcastReceiver onDownloadFileComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Completions of any other download, including ones started outside this
                    // fragment, return early.
                    long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (downId != downloadId)
                        return;
                    final DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downId);
                    downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                    // Only a successful status opens the file; failed, paused or running downloads
                    // match no case and nothing happens.
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        String downloadMimeType = null;
                        Uri path = null;
                        switch (downloadStatus) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                path = downloadManager.getUriForDownloadedFile(downId);
                                downloadMimeType = downloadManager.getMimeTypeForDownloadedFile(downId);
                                final PackageManager packageManager = getActivity().getPackageManager();
                                Intent declaredFile = new Intent(Intent.ACTION_VIEW);
                                // Grants the viewer read access to the content uri from the
                                // download manager; when no app resolves for the mime type, a
                                // toast is shown instead.
                                declaredFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                declaredFile.setDataAndType(path, downloadMimeType);
                                if (declaredFile.resolveActivity(packageManager) != null)
                                    startActivity(declaredFile);
                                else
                                    Toast.makeText(context, DataHelper.getDatabaseString(getActivity().getString(R.string.lp_cannot_find_app_to_open_file_type)), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in querying or opening the download is logged rather than thrown
                // back to the receiver.
                ErrorLogger.logError(e, "Browser : onReceive : ");
            }
        }
    };

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public void setupWebView(){
        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);

        if(wideViewPort)
            settings.setUseWideViewPort(true);
        else
            settings.setUseWideViewPort(false);

        if(noAndroidToolbar.equals("N")){
            settings.setBuiltInZoomControls(true);
        } else {
            settings.setBuiltInZoomControls(false);
        }
        settings.setDomStorageEnabled(true);
        // Compatibility mode lets an https page load some http subresources, and third-party
        // cookies are accepted for this WebView.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Navigation and stop/refresh start disabled and half transparent until the first page
        // start or finish updates them.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        stopRefreshButton.setEnabled(false);

        backButton.setAlpha(.5f);
        forwardButton.setAlpha(.5f);
        stopRefreshButton.setAlpha(.5f);

        backButton.setTag("BACK");
        backButton.setOnClickListener(this);

        forwardButton.setTag("FORWARD");
        forwardButton.setOnClickListener(this);

        stopRefreshButton.setTag("REFRESH");
        stopRefreshButton.setImageResource(R.drawable.ic_refresh);
        stopRefreshButton.setOnClickListener(this);

        shareButton.setTag("SHARE");
        shareButton.setOnClickListener(this);

        webView.setDownloadListener(this);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view,
                                       String url) {
                super.onLoadResource(view, url);
                // Any resource url containing youtube.com, embedded ones included, sets the flag,
                // and nothing clears it again.
                if(url.contains("youtube.com")){
                    Browser.this.youtubeLoaded = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {            	
                if(webView.canGoBack()) {
                    backButton.setEnabled(true);
                    backButton.setAlpha(1.0f);
                } else {
                    backButton.setEnabled(false);
                    backButton.setAlpha(.5f);
                }
                if(webView.canGoForward()){
                    forwardButton.setEnabled(true);
                    forwardButton.setAlpha(1.0f);
                } else {
                    forwardButton.setEnabled(false);
                    forwardButton.setAlpha(.5f);
                }
                stopRefreshButton.setEnabled(true);
                stopRefreshButton.setAlpha(255);
                stopRefreshButton.setTag("REFRESH");
                stopRefreshButton.setImageResource(R.drawable.ic_refresh);
                //inject javascript that will allow us to make an alert containing the web pages title
                webView.loadUrl("javascript:(function() {alert('TITLEBACK::' + document.title);})()");

                // The cast assumes a FragmentHolder host; a failure is logged so the progress bar
                // is still hidden below.
                try{
                    ((FragmentHolder)getActivity()).setPullToRefreshComplete();
                } catch (Exception e){
                    Dbg.e("Browser: onPageFinished", "error setPullToRefreshComplete: " + e.toString());
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
				
                try{
                    if(webView.getTitle()!=null){
                        ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(webView.getTitle());
                    }
                    // The insight hit goes out only for the first page that finishes in this
                    // instance. The flag is set only after the call succeeds, so a failed send, or
                    // a failed title update before it, is retried on the next page finish.
                    if(!insightHitSent){
                        Dbg.d("Browser: onPageFinished", "Sending a hit to insight with this hit type:" + cmApp.INSIGHT_HIT_PAGE + "and desc: " + webView.getUrl());
                        ((cmApp)getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, webView.getUrl());
                        insightHitSent = true;
                    }
                } catch(Exception e){
                    Dbg.e("Browser: onPageFinished", "error adding insight hit: " + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While a page loads the button acts as stop, and onPageFinished turns it back
                // into refresh.
                stopRefreshButton.setEnabled(true);
                stopRefreshButton.setAlpha(1.0f);
                stopRefreshButton.setTag("STOP");
                stopRefreshButton.setImageResource(R.drawable.ic_cancel);
                if (!hideSpinner)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
                // Provide an interface for the user to enter credentials
                if (getContext() == null) {
                    Log.e (tag, "onReceivedHttpAuthRequest: Null Context");
                }
                // The dialog passes the entered credentials to httpAuthHandler, and cancelling it
                // backs out of the browser through loginDialogListener.
                HttpLoginDialog devAuth = new HttpLoginDialog(getContext(), loginDialogListener);
                devAuth.showLoginDialog(httpAuthHandler);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {

                if(!url.contains("http://") && !url.contains("https://") && !url.contains("campusm://") && !url.contains("about:blank")){
                    String openBrowserUrl = "campusm://openURL?url=" + URLEncoder.encode(url) + "&type=external";
                    url = openBrowserUrl;
                }

                if(url.contains("campusm://token=")){ //the moodle login raises this flag once it has received a token
                    //save the token, tell the holder that we've done this
                    //and key event back to get the page in view
                    TokenManager tm = new TokenManager();
                    tm.saveMoodleToken(getActivity().getApplicationContext(), url);
                    ((FragmentHolder)getActivity()).notifyMoodleTokenSaved();
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    return true;
                }
                else if(url.startsWith("openURL:") || url.startsWith("campusm:")){
                    //parse this url and perform the action
                    ActionBroker ab = new ActionBroker(getActivity());
                    // The holder performs the parsed action, and returning true keeps the WebView
                    // from loading the url itself.
                    ActionBroker.ActionInstance ai = ab.parseUrlAction(url);
                    FragmentHolder fh = (FragmentHolder)getActivity();
                    fh.performAction(ai); 
                    return true;
                }
                else if (url.startsWith("intent:")) {
                    PackageManager pm = getContext().getPackageManager();
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Clearing the component and selector and requiring BROWSABLE limits the
                        // parsed intent to activities that accept links from a browser. If none
                        // resolves, an app-not-installed dialog is shown and the url is still
                        // consumed.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(pm) != null) {
                            getActivity().startActivity(intent);
                            return true;
                        }
                        else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(DataHelper.getDatabaseString(getContext(),R.string.lp_appNotInstalled));
                            builder.setPositiveButton(DataHelper.getDatabaseString(getContext(),R.string.lp_OK), null);
                            builder.show();
                            return true;
                        }

                    } catch (URISyntaxException e) {
                        // A malformed intent url falls through to return false, so the WebView
                        // tries to load it itself.
                        e.printStackTrace();
                    }
                }
                else if (url.startsWith("mailto:")) {
                    // replaceFirst removes the scheme, and the whole rest, including any query
                    // part such as ?subject=, is passed as a single recipient.
                    String emailAddress = url.replaceFirst("mailto:", "").trim();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                    startActivity(emailIntent);
                    return true;
                }
                else if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                else if (url.startsWith("vnd.youtube:"))
                {
                    String urlTemplate = "vnd.youtube:";
                    // For vnd.youtube:abc?x=1 the '?' is at index 15, so the id is substring(12,
                    // 15) = abc and the watch page for abc opens. Without a '?', nothing opens but
                    // the url is still consumed.
                    int qs = url.indexOf("?");
                    if(qs>0)
                    {
                        String videoId = url.substring(urlTemplate.length(), qs);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/watch?v=%s", videoId)));
                        startActivity(intent);
                    }
                    return true;
                }
                else if (url.endsWith(".mp3"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "audio/*");
                    startActivity(intent);
                    return true;
                }
                else if (url.endsWith(".mp4") || url.endsWith(".3gp"))
                {
                    // mp4 and 3gp urls are left for the WebView to load, just like every url that
                    // no branch claims.
                    return false;
                }
                return false;
            }
        });

        // The ChromeClient keeps this fragment so it can set filePathCallback and
        // activityResultListener and reach its activity.
        webView.setWebChromeClient(new ChromeClient(this));

        webView.requestFocus(View.FOCUS_DOWN);
    }


    private OnLoginDialogActionListener loginDialogListener = new OnLoginDialogActionListener() {
        @Override
        public void onCancel() {
            // Cancelling the HTTP login dialog leaves the browser through the activity's back
            // handling.
            getActivity().onBackPressed();
        }
    };

}
