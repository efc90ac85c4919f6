package com.pelnobex.campusm.iaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

    @Test
    public void readyGetsTheStateAndAProfileUpdateReachesTheServer() throws Exception {
        StubServer server = ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        ScreensSetup.waitFor(() -> new ProductsDataHelper(app).getProductDetailsById(102) != null);
        JsonObject person = new JsonObject();
        person.addProperty("password", app.password);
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

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "campusm://mawi/ready"));
        String state = shadow.getLastEvaluatedJavascript();
        assertTrue(state, state.startsWith("_mawiSetState(") && state.contains("\"screenTitle\":\"Polls\"") && state.contains("\"instanceId\":\"102\""));

        shadow.getWebViewClient().shouldOverrideUrlLoading(web,
                "campusm://myprofile?emailAddress=sam%40example.org&firstName=Sam&surname=Jones");
        ScreensSetup.waitFor(() -> shadow.getLastEvaluatedJavascript().contains("sam@example.org"));
        assertEquals("sam@example.org", person.get("email").getAsString());
        assertEquals("Jones", app.surname);
    }

    @Test
    public void aProductOpenedByNameGetsItsStoredInstanceId() throws Exception {
        StubServer server = ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        ScreensSetup.waitFor(() -> new ProductsDataHelper(app).getProductDetailsById(102) != null);
        server.data().getAsJsonObject("screens").getAsJsonArray("products")
                .add(JsonParser.parseString("{instanceId:'207',productName:'survey',config:{screenTitle:'Survey'}}"));
        assertTrue(new ProductsDataHelper(app).downloadProducts());

        FragmentHolder fh = ScreensSetup.holder();
        WebView home = (WebView) fh.getSupportFragmentManager().findFragmentById(R.id.fvHome).getView();
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "campusm://productscreen/survey/results"));
        ShadowLooper.idleMainLooper();
        fh.getSupportFragmentManager().executePendingTransactions();
        WebView web = fh.findViewById(R.id.webView_iaap);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://mawi/ready"));
        String state = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(state, state.contains("\"screenTitle\":\"Survey\"") && state.contains("\"instanceId\":\"207\""));
    }
}
