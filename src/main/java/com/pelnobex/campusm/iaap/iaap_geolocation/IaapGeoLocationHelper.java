/*
 * Builds a JSON result for a product web page and delivers it by calling the page's
 * _mawiSetGeoLocation on the UI thread. The result is an error when neither location permission is
 * granted or no provider has a last known fix. Otherwise it holds the most accurate cached fix.
 * The product's instance id is always added, so the page can tell which product asked.
 */
package com.pelnobex.campusm.iaap.iaap_geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.ProductsDataModel;

import org.json.JSONObject;

/**
 * Answers a product page's campusm://mawi/get-geolocation request: the last known position goes
 * to the page's _mawiSetGeoLocation, or an error when there is no permission or no fix.
 */
public class IaapGeoLocationHelper {
    private final Activity activity;
    private final cmApp app;
    private final WebView webView;
    private final ProductsDataModel dataModel;

    public IaapGeoLocationHelper(Activity activity, cmApp app, WebView webView, ProductsDataModel dataModel) {
        this.activity = activity;
        this.app = app;
        this.webView = webView;
        this.dataModel = dataModel;
    }

    public void handleGeoLocationCallback() {
        JSONObject result = new JSONObject();
        try {
            // Only when fine and coarse are both missing is permission requested. The page gets
            // "permission" at once instead of waiting for the user's answer.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                result.put("error", "permission");
            } else {
                Location best = null;
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are checked, and the fix with the smallest accuracy
                // radius wins, e.g. gps at 8 m beats network at 30 m. No new fix is requested.
                for (String provider : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) best = l;
                }
                if (best == null) {
                    result.put("error", "unavailable");
                } else {
                    result.put("latitude", best.getLatitude());
                    result.put("longitude", best.getLongitude());
                    result.put("accuracy", best.getAccuracy());
                }
            }
            // Sent as a string, e.g. "0" when the model has no id.
            result.put("instanceId", String.valueOf(dataModel.getProductInstanceId()));
        } catch (Exception e) {
            // If building the JSON fails, nothing is sent to the page.
            return;
        }
        // The guard keeps pages that lack _mawiSetGeoLocation from raising a script error.
        final String js = "if (window._mawiSetGeoLocation) { _mawiSetGeoLocation(" + result + "); }";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }
}
