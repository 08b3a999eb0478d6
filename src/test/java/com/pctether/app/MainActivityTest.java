/*
 * Checks MainActivity's method channels through Dart.call after a launch from a VIEW intent. A
 * launch link is handed out once and then reads as null, and a new intent supplies a fresh one.
 * Each channel answers one known method and reports notImplemented for an unknown name.
 */
package com.pctether.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchLinkIsConsumedOnceAndANewIntentSetsANewOne() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tether://app/42?name=Desk"));
        // Built with Robolectric.buildActivity instead of Dart.launch, so no media provider is
        // registered for this test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        assertEquals("tether://app/42?name=Desk", Dart.call(activity, "tether/app", "consumeLaunch", null));
        // A second consumeLaunch gets null, so the link is handed out only once.
        assertNull(Dart.call(activity, "tether/app", "consumeLaunch", null));
        String[][] channels = {{"tether/app", "isPinSupported"}, {"tether/notifications", "isEnabled"},
                {"tether/files", "listReceived"}, {"tether/gestures", "getExclusionLimit"}};
        for (String[] channel : channels) {
            // The channel name is the assertion message, so a failure names the channel. Known
            // methods give some reply other than notImplemented, and "nothing" must give
            // notImplemented.
            assertNotEquals(channel[0], Dart.NOT_IMPLEMENTED, Dart.call(activity, channel[0], channel[1], null));
            assertEquals(channel[0], Dart.NOT_IMPLEMENTED, Dart.call(activity, channel[0], "nothing", null));
        }
        // newIntent goes to the same running activity, and its link becomes the next one returned
        // by consumeLaunch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tether://watch/mute?rule=3")));
        assertEquals("tether://watch/mute?rule=3", Dart.call(activity, "tether/app", "consumeLaunch", null));
    }
}
