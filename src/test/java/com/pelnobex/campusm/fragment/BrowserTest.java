package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /** Records what the login dialog hands to the WebView's auth request. */
    static class Handler extends HttpAuthHandler {
        /**
         * Null until proceed is called; then it holds the username first and the password second.
         */
        String[] given;
        /**
         * Set only by cancel, which the back-pressed login dialog is expected to trigger.
         */
        boolean cancelled;

        @Override
        public void proceed(String username, String password) {
            given = new String[]{username, password};
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void loadsTheUrlAnswersHttpAuthAndKeepsAToken() throws Exception {
        StubServer server = ScreensSetup.guest();
        FragmentHolder fh = ScreensSetup.holder();
        Bundle args = new Bundle();
        args.putString("url", server.url() + "/terms.html");
        // Page 17 with a url argument opens the Browser fragment, which the second test confirms
        // with its cast.
        ScreensSetup.open(fh, 17, args);
        WebView web = fh.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(server.url() + "/terms.html", shadow.getLastLoadedUrl());

        Handler handler = new Handler();
        // Calls the page's WebViewClient directly with a fake request, because a Robolectric
        // WebView never makes network requests of its own.
        shadow.getWebViewClient().onReceivedHttpAuthRequest(web, handler, "localhost", "staff");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username)).setText("student1");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{"student1", "secret1"}, handler.given);

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "campusm://token=abc123"));
        assertEquals("abc123", new TokenManager().getMoodleToken(fh));
    }

    @Test
    public void aRotatedPageKeepsOneDownloadReceiverAndALoginClosedWithBackLeavesIt() throws Exception {
        StubServer server = ScreensSetup.guest();
        ActivityController<FragmentHolder> controller = Robolectric.buildActivity(FragmentHolder.class).setup();
        ShadowLooper.idleMainLooper();
        Bundle args = new Bundle();
        args.putString("url", server.url() + "/terms.html");
        Browser browser = (Browser) ScreensSetup.open(controller.get(), 17, args);

        // recreate destroys and rebuilds the activity, as a rotation would. The assertSame below
        // shows the retained fragment instance is put back in fvContent.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertSame(browser, controller.get().getSupportFragmentManager().findFragmentById(R.id.fvContent));
        // Counts registrations of the fragment's own receiver object. A count of 2 would mean the
        // rebuild registered it again without removing the first.
        int registered = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() == browser.onDownloadFileComplete) registered++;
        }
        assertEquals(1, registered);

        // the login dialog closed with the back key refuses the request and leaves the page
        WebView web = controller.get().findViewById(R.id.webview);
        Handler refused = new Handler();
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, refused, "localhost", "staff");
        // Back on the login dialog must reach the handler's cancel and also pop the Browser off
        // fvContent.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(refused.cancelled);
        assertFalse(controller.get().getSupportFragmentManager().findFragmentById(R.id.fvContent) instanceof Browser);
    }
}
