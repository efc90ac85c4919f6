package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.cmApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth 2 authorisation-code flow against the provider named in a profile group's authAccess
 * (oAuthAuthoriseUrl, oAuthTokenUrl, oAuthClientId, oAuthScope, ldapServiceAccess) or in a
 * service's details (same keys, from cmApp.getDetailsForServiceId).
 * The provider's sign-in page runs in a web view dialog; its redirect to REDIRECT_URI carries the
 * code, which goes to OAuthLoginListener.authComplete(code, serviceName).
 */
public class OAuthHelper {

    public static final String REDIRECT_URI = "campusm-oauth://callback";

    public interface OAuthLoginListener {
        void authComplete(String key, String serviceName);

        void oAuthTokenComplete(String serviceId);

        void oAuthTokenFailed(String serviceId);
    }

    public interface oAuthRefreshHelperListener {
        void refreshComplete(String serviceId);

        /** failureMode: 1 = no refresh token stored, 2 = the provider refused the refresh. */
        void refreshFailed(String serviceId, int failureMode);
    }

    public static final int REFRESH_FAILED_NO_TOKEN = 1;
    public static final int REFRESH_FAILED_REFUSED = 2;

    public OAuthLoginListener loginListener;
    public oAuthRefreshHelperListener refreshListener;
    private Dialog dialog;
    /** Token of a profile login, kept until the profile is set up (commitLoginData). */
    private String pendingService;
    private HashMap<String, Object> pendingToken;

    public void setLoginListener(OAuthLoginListener listener) {
        this.loginListener = listener;
    }

    public void setRefreshListener(oAuthRefreshHelperListener listener) {
        this.refreshListener = listener;
    }

    /** Opens the sign-in of the OAUTH profile group at groupIndex of app.profileGroups. */
    @SuppressWarnings("unchecked")
    public void doAuthorisationWithProfileGroupId(int groupIndex, Activity activity, cmApp app) {
        HashMap<String, Object> group = (HashMap<String, Object>) app.profileGroups.get(groupIndex);
        HashMap<String, String> auth = app.getAuthInfoFromProfileGroup(group);
        openAuthorisation(activity, auth == null ? new HashMap<>() : auth, auth == null ? null : auth.get("ldapServiceAccess"));
    }

    /** The provider's sign-in page for a service in a dialog. */
    private void openAuthorisation(final Activity activity, final Map<String, String> details, final String serviceName) {
        String authorise = details.get("oAuthAuthoriseUrl");
        if (authorise == null) {
            if (loginListener != null) loginListener.oAuthTokenFailed(serviceName);
            return;
        }
        final String url = Uri.parse(authorise).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", String.valueOf(details.get("oAuthClientId")))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", details.get("oAuthScope") == null ? "" : details.get("oAuthScope"))
                .appendQueryParameter("state", String.valueOf(serviceName))
                .build().toString();
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String u) {
                    return handleRedirect(u);
                }
            });
            dialog = new Dialog(activity);
            dialog.setContentView(webView);
            dialog.show();
            webView.loadUrl(url);
        });
    }

    /**
     * A page the sign-in web view goes to: the redirect with ?code=..&state=<service> ends the
     * sign-in and calls authComplete (an ?error= redirect calls oAuthTokenFailed). Returns true
     * when the URL was the redirect.
     */
    public boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(REDIRECT_URI)) return false;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // window already gone
            }
            dialog = null;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        if (loginListener != null) {
            if (code != null) loginListener.authComplete(code, state);
            else loginListener.oAuthTokenFailed(state);
        }
        return true;
    }

    /**
     * Trades a profile-login code at the group's token URL. The answer holds the token and the
     * user's attributes, result.profiles and messages; the token waits for commitLoginData.
     * Returns the answer as maps, or null on failure.
     */
    @SuppressWarnings("unchecked")
    HashMap<String, Object> exchangeLoginCode(cmApp app, int groupIndex, String code, String serviceName) {
        try {
            HashMap<String, String> auth = app.getAuthInfoFromProfileGroup((HashMap<String, Object>) app.profileGroups.get(groupIndex));
            JsonObject answer = tokenCall(auth, "authorization_code", "code", code);
            if (answer == null || !answer.has("access_token")) return null;
            pendingService = serviceName != null ? serviceName : auth.get("ldapServiceAccess");
            pendingToken = tokenMap(answer);
            return (HashMap<String, Object>) plain(answer);
        } catch (Exception e) {
            return null;
        }
    }

    /** JSON as the HashMap / ArrayList / String values AuthResultRunnable reads. */
    private static Object plain(com.google.gson.JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            java.util.ArrayList<Object> list = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement item : e.getAsJsonArray()) list.add(plain(item));
            return list;
        }
        if (e.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> entry : e.getAsJsonObject().entrySet()) map.put(entry.getKey(), plain(entry.getValue()));
            return map;
        }
        return e.getAsString();
    }

    /** Stores the token of the OAuth profile login once its profile has been set up. */
    public void commitLoginData(Activity activity) {
        if (pendingToken != null && pendingService != null) {
            ((cmApp) activity.getApplication()).setToken(pendingService, pendingToken);
        }
        pendingToken = null;
    }

    /** Trades a service-login code for that service's token; then oAuthTokenComplete or Failed. */
    public void doUpdateTokenWithCode(final Activity activity, final String code, final String serviceId, String callbackType) {
        final cmApp app = (cmApp) activity.getApplication();
        new Thread(() -> {
            boolean ok = false;
            try {
                JsonObject answer = tokenCall(app.getDetailsForServiceId(serviceId), "authorization_code", "code", code);
                if (answer != null && answer.has("access_token")) {
                    app.setToken(serviceId, tokenMap(answer));
                    ok = true;
                }
            } catch (Exception e) {
                ok = false;
            }
            final boolean done = ok;
            activity.runOnUiThread(() -> {
                if (loginListener == null) return;
                if (done) loginListener.oAuthTokenComplete(serviceId);
                else loginListener.oAuthTokenFailed(serviceId);
            });
        }, "oAuthToken").start();
    }

    /**
     * Gets a new token for a service: with its refresh token when there is one (then
     * refreshComplete), else through a new sign-in when allowLogin, else oAuthTokenFailed.
     */
    public void doReauthentication(final String serviceId, final boolean allowLogin, final Activity activity) {
        final cmApp app = (cmApp) activity.getApplication();
        new Thread(() -> {
            HashMap<String, String> details = app.getDetailsForServiceId(serviceId);
            HashMap<String, Object> old = app.getToken(serviceId, "refreshToken", null);
            boolean refreshed = false;
            if (details != null && old != null && old.get("refreshToken") != null) {
                try {
                    JsonObject answer = tokenCall(details, "refresh_token", "refresh_token", (String) old.get("refreshToken"));
                    if (answer != null && answer.has("access_token")) {
                        HashMap<String, Object> token = tokenMap(answer);
                        if (token.get("refreshToken") == null) token.put("refreshToken", old.get("refreshToken"));
                        app.setToken(serviceId, token);
                        refreshed = true;
                    }
                } catch (Exception e) {
                    refreshed = false;
                }
            }
            if (refreshed) {
                activity.runOnUiThread(() -> {
                    if (refreshListener != null) refreshListener.refreshComplete(serviceId);
                });
            } else if (allowLogin && details != null) {
                openAuthorisation(activity, details, serviceId);
            } else {
                final int mode = old == null || old.get("refreshToken") == null ? REFRESH_FAILED_NO_TOKEN : REFRESH_FAILED_REFUSED;
                activity.runOnUiThread(() -> {
                    if (refreshListener != null) refreshListener.refreshFailed(serviceId, mode);
                    else if (loginListener != null) loginListener.oAuthTokenFailed(serviceId);
                });
            }
        }, "oAuthRefresh").start();
    }

    private static HashMap<String, Object> tokenMap(JsonObject answer) {
        HashMap<String, Object> token = new HashMap<>();
        token.put("token", answer.get("access_token").getAsString());
        long expiresIn = answer.has("expires_in") ? answer.get("expires_in").getAsLong() : 3600;
        token.put("expiryDate", String.valueOf(System.currentTimeMillis() + expiresIn * 1000L));
        token.put("type", answer.has("token_type") ? answer.get("token_type").getAsString() : "Bearer");
        token.put("scope", answer.has("scope") ? answer.get("scope").getAsString() : "");
        if (answer.has("refresh_token")) token.put("refreshToken", answer.get("refresh_token").getAsString());
        return token;
    }

    /** POSTs a token request (form encoded) to details.oAuthTokenUrl; the JSON answer or null. */
    private static JsonObject tokenCall(Map<String, String> details, String grantType, String name, String value) throws Exception {
        if (details == null || details.get("oAuthTokenUrl") == null) return null;
        String body = "grant_type=" + enc(grantType) + "&" + name + "=" + enc(value)
                + "&client_id=" + enc(details.get("oAuthClientId")) + "&redirect_uri=" + enc(REDIRECT_URI);
        HttpURLConnection c = (HttpURLConnection) new URL(details.get("oAuthTokenUrl")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 400) return null;
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(NetworkHelper.convertStreamToString(in)).getAsJsonObject();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
