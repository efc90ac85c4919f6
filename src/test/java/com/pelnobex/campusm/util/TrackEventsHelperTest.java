/*
 * Checks that track events are filtered by the startup log level, uploaded in order to the test
 * server's attendance debug log, and then dropped from the pending request. setProperties runs
 * after the device id is set, as the holder activity does when it opens, so that id ends up in the
 * base message parameters. The test polls the server log, then regenerates the request body until
 * its events array is empty.
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.cmApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackEventsHelperTest {

    @Test
    public void queuedEventsAreUploadedTogetherAndThenRemoved() throws Exception {
        cmApp app = CouncilProfile.setUp();
        JsonArray log = TestServer.start().data().getAsJsonObject("attendance").getAsJsonArray("debugLog");
        int before = log.size();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        TrackEventsHelper.setProperties(app, app); // as FragmentHolder does when it opens
        // Level "2" lets the INFO and ERROR events through, so the server log grows by exactly
        // two.
        TrackEventsHelper.setStartupLogLevel("2");
        TrackEventsHelper.addEventLog("bins", "address", "{\"propertyId\":\"100002\"}", TrackEventsHelper.LogLevel.INFO);
        TrackEventsHelper.addEventLog("schools", "verbose", "{}", TrackEventsHelper.LogLevel.DEBUG); // above the level: dropped
        TrackEventsHelper.addEventLog("schools", "{\"schoolId\":\"SCH1\"}", TrackEventsHelper.LogLevel.ERROR);

        CouncilProfile.until(() -> log.size() == before + 2);
        JsonObject first = log.get(before).getAsJsonObject();
        assertEquals("bins", first.get("tag").getAsString());
        assertEquals("{\"propertyId\":\"100002\"}", first.get("eventPayload").getAsString());
        assertEquals("schools", log.get(before + 1).getAsJsonObject().get("tag").getAsString());
        assertEquals("a1b2c3d4e5f6", TrackEventsHelper.baseMessageParams.udid);

        // Rebuilding the request body each poll shows what is still pending; an empty events array
        // means the uploaded events were removed.
        CouncilProfile.until(() -> {
            TrackEventsHelper.generateDebugLogRequestBody(); // what the next upload would send
            return TrackEventsHelper.request.optJSONArray("events").length() == 0;
        });
    }
}
