/*
 * Covers three Settings buttons with a started guest profile: logout from the toolbar, the terms
 * page, and sharing by mail. The logout test confirms the dialog and completes the blank page by
 * hand. It then expects the profile id cleared and Main started. The terms test fetches the URL
 * the terms dialog loaded from the stub server and checks the page text. The share test checks the
 * chooser wraps a mail intent with the startup subject and text.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.TermsOfUseDialog;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void rowsFollowTheProfileAndLogoutSignsOut() throws Exception {
        ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        FragmentHolder fh = ScreensSetup.holder();
        Settings settings = (Settings) ScreensSetup.open(fh, FragmentHolder.PAGE_SETTINGS, null);
        // receiveAlerts=Y shows the alerts row, userCanChangeDistanceUnit=Y the distance row
        assertEquals(View.VISIBLE, settings.v.findViewById(R.id.llPersonalAlert).getVisibility());
        assertEquals(View.VISIBLE, settings.v.findViewById(R.id.llDistanceUnit).getVisibility());

        Toolbar toolbar = fh.findViewById(R.id.toolbar);
        // Goes through the toolbar's menu rather than calling the fragment, so the menu item must
        // be wired to Settings.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_logout, 0));
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WebView blank = settings.v.findViewById(R.id.logoutwebview);
        // The logout only finishes once the blank page reports finished, which the shadow WebView
        // never does by itself.
        shadowOf(blank).getWebViewClient().onPageFinished(blank, app.startupData.get("webHost"));
        assertNull(app.profileId);
        assertEquals(Main.class.getName(), shadowOf(fh).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsButtonShowsTheServersTermsPage() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = ScreensSetup.holder();
        Settings settings = (Settings) ScreensSetup.open(fh, FragmentHolder.PAGE_SETTINGS, null);
        settings.v.findViewById(R.id.btnTermsOfUse).performClick();
        ShadowLooper.idleMainLooper();
        // The terms dialog lives in the Settings fragment's child fragment manager, not the
        // activity's.
        TermsOfUseDialog terms = (TermsOfUseDialog) settings.getChildFragmentManager().findFragmentByTag("_TERMSOFUSE");
        String url = shadowOf((WebView) terms.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        String page;
        // Opens the loaded URL with a plain Java connection, because the Robolectric WebView
        // fetches nothing.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(url + " gave " + page, page.contains("Terms of use"));
    }

    @Test
    public void shareSendsTheAppByMailWithTheStartupTexts() throws Exception {
        ScreensSetup.guest();
        FragmentHolder fh = ScreensSetup.holder();
        Settings settings = (Settings) ScreensSetup.open(fh, FragmentHolder.PAGE_SETTINGS, null);
        settings.v.findViewById(R.id.btnShare).performClick();
        ShadowLooper.idleMainLooper();
        com.pelnobex.campusm.dialog.ShareDialog share =
                (com.pelnobex.campusm.dialog.ShareDialog) settings.getChildFragmentManager().findFragmentByTag("_SHAREDIALOG");
        share.getView().findViewById(R.id.btnMessageEmail).performClick();
        ShadowLooper.idleMainLooper();
        // The mail button starts a chooser whose EXTRA_INTENT holds the actual message intent.
        android.content.Intent chooser = shadowOf(fh).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // message/rfc822 limits the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("The LSBU app", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        // trim drops surrounding whitespace, so only the text itself is compared.
        assertEquals("Get the LSBU app from your store.", mail.getStringExtra(android.content.Intent.EXTRA_TEXT).trim());
    }
}
