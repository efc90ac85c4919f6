package com.pelnobex.campusm.object;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.iaap.ProductsDataHelper;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns menu codes, campusm:// URLs and NFC/QR touchpoints into ActionInstances that
 * FragmentHolder.performAction runs.
 *
 * Action types: 0 show a page (action = FragmentHolder.PAGE_*), 1 start an Intent, 5 go home,
 * 6 open a URL in the browser page, 9 image picker (action 1) / postcode finder (action 0),
 * 10 device data for a web page (beacons, location, QR scan, profile address), 11 launch another
 * app, 12 switch profile, 15 OAuth token for a web page, 16 feedback, 17 search.
 *
 * URLs understood by parseUrlAction (query parameters become the extras):
 * campusm://menu?menucode=CODE, campusm://home, campusm://search, campusm://feedback,
 * campusm://page?page=N, campusm://pocketguide?pg_code=X, campusm://openURL?url=U (post_params,
 * noAndroidToolbar, hideLoadingSpinner, setUseWideViewPort; type=external: a system VIEW intent), campusm://imagepicker,
 * campusm://postcode?cb=F, campusm://beacons?cb=F&amp;includePos=Y, campusm://location?cb=F
 * (maxAge, requiredAccuracy, timeout), campusm://scanqr?cb=F, campusm://address?cb=F,
 * campusm://launchapp?android_package_name=..., campusm://switchprofile?profile_id=...,
 * campusm://oauthtoken?_callback=F&amp;_sname=..., campusm://productscreen/PRODUCT/SCREEN...,
 * campusm://intent?url=U (a system VIEW intent).
 * Legacy forms (parseUrlActionLegacy): openURL:U, campusm://CODE (a menu code), http(s) URLs.
 */
public class ActionBroker {

    public static final String MENU_OPTION_HOME = "HOME";
    public static final String MENU_OPTION_ALERTS = "ALERTS";
    public static final String MENU_OPTION_SEARCH = "SEARCH";
    public static final String MENU_OPTION_FEEDBACK = "FEEDBACK";
    public static final String MENU_OPTION_ATTENDANCE = "ATTENDANCE";
    public static final String MENU_OPTION_ATTENDANCEV2 = "ATTENDANCEV2";

    public static final String SET_USE_WIDE_VIEW_PORT = "setUseWideViewPort";
    public static final String EXTRA_MENU_CODE = "menucode";

    /** Menu codes whose action is not a page: index = position in this list. */
    private static final String[] MENU_OPTIONS = {MENU_OPTION_HOME, MENU_OPTION_SEARCH, MENU_OPTION_FEEDBACK};
    private static final int[] MENU_OPTION_TYPES = {5, 17, 16};

    /** Menu codes of native pages and the page each shows. */
    private static final String[] PAGE_CODES = {
            MENU_OPTION_ALERTS, "CALENDAR", "DIRECTORY", "POCKETGUIDE", "DOWNLOADS", "SETTINGS", "NEWS",
            "MAP", "CATALOG", "AROUNDHERE", "FILES", "REPORTIT", "FLOWS", MENU_OPTION_ATTENDANCE,
            MENU_OPTION_ATTENDANCEV2, "COMBICALENDAR", "GOOGLEMAP", "ATTENDANCEREPORT", "ATTENDANCEHISTORY"};
    private static final int[] PAGE_CODE_PAGES = {
            FragmentHolder.PAGE_ALERTS, FragmentHolder.PAGE_CALENDAR_SELECT, FragmentHolder.PAGE_DIRECTORY,
            FragmentHolder.PAGE_GUIDE_LIST, FragmentHolder.PAGE_DOWNLOADS, FragmentHolder.PAGE_SETTINGS,
            FragmentHolder.PAGE_NEWS, FragmentHolder.PAGE_CAMPUS_MAP, FragmentHolder.PAGE_CAMPUS_CATALOG,
            FragmentHolder.PAGE_MAP_AROUND_HERE, FragmentHolder.PAGE_VIEW_PRE_UPDATE, FragmentHolder.PAGE_REPORT_IT,
            FragmentHolder.PAGE_FLOW_LIST, FragmentHolder.PAGE_BEACON_REGISTER, FragmentHolder.PAGE_ATTENDANCE_V2,
            FragmentHolder.PAGE_COMBI_CALENDAR, FragmentHolder.PAGE_GOOGLE_MAP_VIEWER,
            FragmentHolder.PAGE_ATTENDANCE_REPORT_INTRO, FragmentHolder.PAGE_BEACON_CHECKIN_HISTORY};

    public interface OnActionParsedListener {
        void onParsed(ArrayList<ActionInstance> actionInstances);
    }

    /** One thing to do: see the class comment for the types. */
    public static class ActionInstance {
        private final int type;
        private final Object action;
        private final Bundle extras;
        private String menuCode;
        private String description;

        public ActionInstance(int type, Object action, Bundle extras) {
            this.type = type;
            this.action = action;
            this.extras = extras != null ? extras : new Bundle();
        }

        public int getType() {
            return type;
        }

        public Object getAction() {
            return action;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getMenuCode() {
            return menuCode;
        }

        public void setMenuCode(String menuCode) {
            this.menuCode = menuCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    private final Activity activity;

    public ActionBroker(Activity activity) {
        this.activity = activity;
    }

    /** Index of a menu code among the non-page menu options, or -1. */
    public int findMenuIndexFromMCode(String menuCode) {
        if (menuCode == null) return -1;
        for (int i = 0; i < MENU_OPTIONS.length; i++) {
            if (MENU_OPTIONS[i].equalsIgnoreCase(menuCode)) return i;
        }
        return -1;
    }

    /** The action of menu option {@code index}; {@code tab} is the tab to open on (-1: none). */
    public ActionInstance doMenuItem(int index, int tab) {
        if (index < 0 || index >= MENU_OPTIONS.length) return null;
        Bundle extras = new Bundle();
        if (tab >= 0) extras.putInt("tab", tab);
        ActionInstance ai = new ActionInstance(MENU_OPTION_TYPES[index], null, extras);
        ai.setMenuCode(MENU_OPTIONS[index]);
        return ai;
    }

    /** FragmentHolder page of a native menu code, or -1. */
    public int getFragmentFromMenuCode(String menuCode) {
        if (menuCode == null) return -1;
        for (int i = 0; i < PAGE_CODES.length; i++) {
            if (PAGE_CODES[i].equalsIgnoreCase(menuCode)) return PAGE_CODE_PAGES[i];
        }
        return -1;
    }

    public ActionInstance parseUrlAction(String url) {
        return parseUrlAction(url, false);
    }

    /**
     * Parses a campusm:// URL. With {@code strict} an unknown URL gives null (callers then try
     * parseUrlActionLegacy); otherwise the legacy forms are tried here.
     */
    public ActionInstance parseUrlAction(String url, boolean strict) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (!trimmed.toLowerCase(Locale.US).startsWith("campusm://")) {
            return strict ? null : parseUrlActionLegacy(trimmed);
        }
        Uri uri = Uri.parse(trimmed);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        Bundle extras = queryToBundle(uri);
        ActionInstance ai = null;
        switch (host) {
            case "menu": {
                String code = uri.getQueryParameter(EXTRA_MENU_CODE);
                ai = menuCodeAction(code, extras);
                break;
            }
            case "home":
                ai = new ActionInstance(5, null, extras);
                break;
            case "search":
                ai = new ActionInstance(17, null, extras);
                break;
            case "feedback":
                ai = new ActionInstance(16, null, extras);
                break;
            case "page":
                try {
                    ai = new ActionInstance(0, Integer.parseInt(extras.getString("page", "")), extras);
                } catch (NumberFormatException ex) {
                    ai = null;
                }
                break;
            case "pocketguide":
                ai = new ActionInstance(0, FragmentHolder.PAGE_GUIDE_WEB, extras);
                break;
            case "openurl": {
                String target = uri.getQueryParameter("url");
                // type=external leaves the app (mailto:, tel:, intent:// links of the browser page)
                ai = target == null ? null : "external".equals(extras.getString("type"))
                        ? new ActionInstance(1, new Intent(Intent.ACTION_VIEW, Uri.parse(target)), extras)
                        : new ActionInstance(6, target, extras);
                break;
            }
            case "intent": {
                String target = uri.getQueryParameter("url");
                ai = target == null ? null : new ActionInstance(1, new Intent(Intent.ACTION_VIEW, Uri.parse(target)), extras);
                break;
            }
            case "imagepicker":
                ai = new ActionInstance(9, 1, extras);
                break;
            case "postcode":
                ai = new ActionInstance(9, 0, extras);
                break;
            case "beacons":
                extras.putBoolean(FragmentHolder.EXTRA_BEACON_TYPE, true);
                ai = new ActionInstance(10, null, extras);
                break;
            case "location":
                extras.putBoolean(FragmentHolder.EXTRA_LOCATION_TYPE, true);
                ai = new ActionInstance(10, null, extras);
                break;
            case "scanqr":
                extras.putBoolean(FragmentHolder.EXTRA_QR_TYPE, true);
                ai = new ActionInstance(10, null, extras);
                break;
            case "address":
                ai = new ActionInstance(10, null, extras);
                break;
            case "launchapp":
                ai = new ActionInstance(11, FragmentHolder.PAGE_LAUNCH_OTHER_APP, extras);
                break;
            case "switchprofile":
                ai = new ActionInstance(12, null, extras);
                break;
            case "oauthtoken":
                ai = new ActionInstance(15, null, extras);
                break;
            case "productscreen":
                ai = productScreenAction(uri, extras);
                break;
            default:
                ai = null;
        }
        if (ai == null && !strict) {
            ai = parseUrlActionLegacy(trimmed);
        }
        return ai;
    }

    /** Older URL forms: openURL:U, plain http(s) URLs and campusm://MENUCODE. */
    public ActionInstance parseUrlActionLegacy(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.startsWith("openURL:")) {
            return new ActionInstance(6, trimmed.substring("openURL:".length()), null);
        }
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new ActionInstance(6, trimmed, null);
        }
        if (lower.startsWith("campusm://")) {
            String code = trimmed.substring("campusm://".length());
            int cut = code.indexOf('?');
            if (cut >= 0) code = code.substring(0, cut);
            if (code.endsWith("/")) code = code.substring(0, code.length() - 1);
            return menuCodeAction(code, null);
        }
        return null;
    }

    /**
     * Looks up the actions of an NFC tag or QR code. A touchpoint URL on the configured
     * nfcqrHostDomain is asked for its actions (JSON {"actions":[{"description","url"}]});
     * a campusm:// code is one action; anything else has none. The listener is called on the UI
     * thread.
     */
    public void parseNFCQRAction(final String payload, final OnActionParsedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ActionInstance> result = new ArrayList<ActionInstance>();
                try {
                    collectTouchpointActions(payload, result);
                } catch (Exception ex) {
                    Dbg.e("ActionBroker", "parseNFCQRAction: " + ex);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onParsed(result);
                    }
                });
            }
        }, "nfcqrAction").start();
    }

    private void collectTouchpointActions(String payload, ArrayList<ActionInstance> result) throws Exception {
        if (payload == null || payload.trim().isEmpty()) return;
        String p = payload.trim();
        if (p.toLowerCase(Locale.US).startsWith("campusm://")) {
            ActionInstance ai = parseUrlAction(p, false);
            if (ai != null) result.add(ai);
            return;
        }
        String hostDomain = null;
        if (activity.getApplication() instanceof cmApp && ((cmApp) activity.getApplication()).defaults != null) {
            hostDomain = ((cmApp) activity.getApplication()).defaults.getProperty("nfcqrHostDomain");
        }
        if (hostDomain == null || hostDomain.isEmpty() || !p.startsWith(hostDomain)) {
            return; // not an app touchpoint
        }
        HttpURLConnection con = HttpClientGenerator.getHttpURLConnection(p, "GET");
        con.setRequestProperty("Accept", "application/json");
        InputStream in = HttpClientGenerator.openConnectionCheckRedirects(con);
        String body;
        try {
            body = NetworkHelper.convertStreamToString(in);
        } finally {
            in.close();
        }
        JsonElement root = JsonParser.parseString(body);
        JsonArray actions = root.isJsonArray() ? root.getAsJsonArray()
                : (root.isJsonObject() && root.getAsJsonObject().has("actions")
                ? root.getAsJsonObject().getAsJsonArray("actions") : new JsonArray());
        for (JsonElement e : actions) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String actionUrl = o.has("url") ? o.get("url").getAsString() : null;
            ActionInstance ai = parseUrlAction(actionUrl, false);
            if (ai != null) {
                ai.setDescription(o.has("description") ? o.get("description").getAsString() : actionUrl);
                result.add(ai);
            }
        }
    }

    private ActionInstance menuCodeAction(String code, Bundle extras) {
        if (code == null || code.isEmpty()) return null;
        int index = findMenuIndexFromMCode(code);
        if (index >= 0) {
            return doMenuItem(index, -1);
        }
        int page = getFragmentFromMenuCode(code);
        if (page < 0) return null;
        ActionInstance ai = new ActionInstance(0, page, extras);
        ai.setMenuCode(code);
        return ai;
    }

    /** campusm://productscreen/PRODUCT/SCREEN/... : the product page on the web host. */
    private ActionInstance productScreenAction(Uri uri, Bundle extras) {
        java.util.List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        String webHost = "";
        if (activity.getApplication() instanceof cmApp && ((cmApp) activity.getApplication()).startupData != null
                && ((cmApp) activity.getApplication()).startupData.get("webHost") != null) {
            webHost = ((cmApp) activity.getApplication()).startupData.get("webHost");
        }
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        extras.putString("productUrl", webHost + "/productscreen" + path + (query != null ? "?" + query : ""));
        extras.putString("productName", segments.get(0));
        if (!extras.containsKey("productInstanceId")) {
            // the instance id is the one in the product's stored config, not the screen segment
            ProductsDataModel stored = new ProductsDataHelper((cmApp) activity.getApplication()).getProductDetailsByName(segments.get(0));
            if (stored != null) extras.putString("productInstanceId", String.valueOf(stored.getProductInstanceId()));
        }
        return new ActionInstance(0, FragmentHolder.PAGE_IAAP, extras);
    }

    private static Bundle queryToBundle(Uri uri) {
        Bundle b = new Bundle();
        if (uri.isOpaque()) return b;
        for (String name : uri.getQueryParameterNames()) {
            b.putString(name, uri.getQueryParameter(name));
        }
        // the web page's callback is named "cb"; the postcode/address actions read it under
        // LocationPicker.TAG_EXTRA_PARAMS
        if (b.containsKey("cb") && !b.containsKey(LocationPicker.TAG_EXTRA_PARAMS)) {
            b.putString(LocationPicker.TAG_EXTRA_PARAMS, b.getString("cb"));
        }
        return b;
    }
}
