/*
 * Drives the feedback dialog through the real screens in Robolectric and checks both outcomes of
 * sending. The send helper opens the feedback option list, picks its first item, fills the comment
 * box of the dialog it finds by tag, and presses send. In the success case, the test waits for the
 * rating dialog and then reads the comment back from the stub server's data. In the fault case,
 * the base URL points at a port with nothing listening, and the test expects a new alert with a
 * message while the same feedback dialog stays in place.
 */
package com.pelnobex.campusm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.JsonArray;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.ScreensSetup;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    /**
     * Each idleMainLooper call runs the posted UI work, so the option list exists before its item
     * 0 is clicked and the feedback dialog is attached before it is looked up by its tag.
     */
    private static FeedbackDialog send(FragmentHolder fh, String text) {
        fh.showFeedbackOptionDialog();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        FeedbackDialog dialog = (FeedbackDialog) fh.getSupportFragmentManager().findFragmentByTag("_FEEDBACKDIALOG");
        ((EditText) dialog.getView().findViewById(R.id.etFeedbackComment)).setText(text);
        dialog.getView().findViewById(R.id.btnSend).performClick();
        return dialog;
    }

    @Test
    public void commentReachesTheServerThenTheRatingIsOffered() throws Exception {
        StubServer server = ScreensSetup.guest();
        FragmentHolder fh = ScreensSetup.holder();
        send(fh, "The map needs the new library");
        // The rating dialog only shows once the send has finished, so its appearance is the signal
        // that the request is done.
        ScreensSetup.waitFor(() -> fh.getSupportFragmentManager().findFragmentByTag("_RATINGDIALOG") != null);
        JsonArray received = server.data().getAsJsonObject("screens").getAsJsonArray("feedbackReceived");
        // Reads the last entry of feedbackReceived, so entries already in the server data do not
        // affect the check.
        assertEquals("The map needs the new library", received.get(received.size() - 1).getAsJsonObject().get("comment").getAsString());
    }

    @Test
    public void serverFaultShowsTheFaultAlert() throws Exception {
        ScreensSetup.guest();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 gets a free port from the OS. Closing the socket at once leaves nothing
        // listening there, so requests to it fail with a refused connection.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.defaults.setProperty("baseURL", "http://localhost:" + closedPort + "/campusm");
        FragmentHolder fh = ScreensSetup.holder();
        FeedbackDialog dialog = send(fh, "Hello");
        // Keeps the alert from before the send, so the wait below can tell when a different alert
        // has been shown.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ScreensSetup.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertNotNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the fault, the feedback dialog still under its tag must be the same instance that
        // sent the comment.
        assertEquals(dialog, fh.getSupportFragmentManager().findFragmentByTag("_FEEDBACKDIALOG"));
    }
}
