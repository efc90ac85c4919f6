package com.pelnobex.campusm.iaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.ScreensSetup;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

    @Test
    public void readyGetsTheStateAndAProfileUpdateReachesTheServer() throws Exception {
        StubServer server = ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        // Polls until the guest download has stored product 102.
        ScreensSetup.waitFor(() -> new ProductsDataHelper(app).getProductDetailsById(102) != null);
        JsonObject person = new JsonObject();
        person.addProperty("password", app.password);
        // Registers a person record under the app's personId, holding the app's password. The
        // profile update below writes into this same JsonObject.
        server.data().getAsJsonObject("screens").getAsJsonObject("people").add(app.personId, person);

        FragmentHolder fh = ScreensSetup.holder();
        Bundle args = new Bundle();
        args.putString("productUrl", server.url() + "/products/polls");
        args.putString("productInstanceId", "102");
        args.putString("productName", "POLLS");
        ScreensSetup.open(fh, 57, args);
        WebView web = fh.findViewById(R.id.webView_iaap);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(server.url() + "/products/polls", shadow.getLastLoadedUrl());

        // The ready call must be handled (return true) and answered with a _mawiSetState(...)
        // call. Its JSON carries the product's screenTitle and its instanceId "102".
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "campusm://mawi/ready"));
        String state = shadow.getLastEvaluatedJavascript();
        assertTrue(state, state.startsWith("_mawiSetState(") && state.contains("\"screenTitle\":\"Polls\"") && state.contains("\"instanceId\":\"102\""));

        // The email arrives URL-encoded (%40), and the server record below must hold the decoded
        // form.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web,
                "campusm://myprofile?emailAddress=sam%40example.org&firstName=Sam&surname=Jones");
        // Waits until the reply to the page contains the new email, then checks both the server
        // record and app.surname.
        ScreensSetup.waitFor(() -> shadow.getLastEvaluatedJavascript().contains("sam@example.org"));
        assertEquals("sam@example.org", person.get("email").getAsString());
        assertEquals("Jones", app.surname);

        // a page of another site, followed from the product, cannot change them
        web.loadUrl("https://example.org/offers");
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "campusm://myprofile?surname=Other");
        // The test expects nothing to happen, so there is no condition to wait for. It idles about
        // 1.5 s (60 rounds of 25 ms) before checking that the surname is unchanged.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals("Jones", app.surname);
    }

    @Test
    public void anImagePickedAfterACancelledPickerReachesThePageOnce() throws Exception {
        StubServer server = ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        ScreensSetup.waitFor(() -> new ProductsDataHelper(app).getProductDetailsById(102) != null);
        // Granting the image permission up front lets the picker open without a permission
        // request.
        shadowOf(app).grantPermissions(cmApp.IMAGE_PERMISSION);
        FragmentHolder fh = ScreensSetup.holder();
        Bundle args = new Bundle();
        args.putString("productUrl", server.url() + "/products/polls");
        args.putString("productInstanceId", "102");
        ScreensSetup.open(fh, 57, args);
        WebView web = fh.findViewById(R.id.webView_iaap);
        // each page load the web view makes, as its chrome client sees them
        List<String> loads = new ArrayList<>();
        // In this mode each loadUrl reaches the chrome client's onReceivedTitle, so the list below
        // records every URL the page is sent.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Installed after the page has opened, so it replaces any chrome client the page set.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                loads.add(title);
            }
        });

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://imagepicker?cb=onImage");
        ShadowLooper.idleMainLooper();
        ((DialogFragment) fh.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER")).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://imagepicker?cb=onImage");
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ((DialogFragment) fh.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER")).getDialog();
        // Picks the picker's second entry, which starts an activity for a result.
        shadowOf(picker.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(fh).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(fh.getContentResolver()).registerInputStream(Uri.parse("content://media/1"), new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the content URI against the intent the picker started.
        shadowOf(fh).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        ScreensSetup.waitFor(() -> !loads.isEmpty());
        // After the first load, the test idles about 1 s more, so a second load from the cancelled
        // request would also show up.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(1, loads.size());
        // The single load must be a javascript:onImage("success", ...) call to the callback named
        // in the request.
        assertTrue(loads.get(0), loads.get(0).startsWith("javascript:onImage(\"success\","));
    }

    @Test
    public void aProductOpenedByNameGetsItsStoredInstanceId() throws Exception {
        StubServer server = ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        ScreensSetup.waitFor(() -> new ProductsDataHelper(app).getProductDetailsById(102) != null);
        // Adds a "survey" product with instanceId 207 to the served data. downloadProducts must
        // then store it and return true.
        server.data().getAsJsonObject("screens").getAsJsonArray("products")
                .add(JsonParser.parseString("{instanceId:'207',productName:'survey',config:{screenTitle:'Survey'}}"));
        assertTrue(new ProductsDataHelper(app).downloadProducts());

        FragmentHolder fh = ScreensSetup.holder();
        WebView home = (WebView) fh.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView();
        // Opens the product by its name, "survey", plus an extra path segment; no instance id is
        // passed.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "campusm://productscreen/survey/results"));
        ShadowLooper.idleMainLooper();
        fh.getSupportFragmentManager().executePendingTransactions();
        WebView web = fh.findViewById(R.id.webView_iaap);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://mawi/ready"));
        String state = shadowOf(web).getLastEvaluatedJavascript();
        // The ready state must carry the stored product's instanceId 207 and screenTitle Survey.
        assertTrue(state, state.contains("\"screenTitle\":\"Survey\"") && state.contains("\"instanceId\":\"207\""));
    }
}
