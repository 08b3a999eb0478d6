/*
 * Exercises the tether/notifications channel of a launched MainActivity under Robolectric and
 * reads back what the NotificationManager shadow holds. Calls go through Dart.call, which returns
 * the reply. The permission test instead uses Dart.send, whose pending Reply completes only after
 * onRequestPermissionsResult. The show helper posts a fixed title and body with an optional tier
 * and returns the notification posted under that id.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import com.pctether.app.Dart;
import com.pctether.app.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The notifications channel (kind 1). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private MainActivity activity;
    private NotificationManager nm;

    @Before
    public void launch() {
        activity = Dart.launch(null);
        nm = activity.getSystemService(NotificationManager.class);
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        return Dart.call(activity, "tether/notifications", method, arguments);
    }

    /** Shows notification id with the given tier (none when null) and returns what was posted. */
    private Notification show(int id, String tier) throws InterruptedException {
        // Copied into a HashMap because Map.of is immutable and the tier may still be added.
        Map<String, Object> arguments = new HashMap<>(Map.of("id", id, "title", "Build done", "body", "All green"));
        if (tier != null) {
            arguments.put("tier", tier);
        }
        assertEquals(true, call("show", arguments));
        // getNotification gives null for an id with nothing posted, which the disabled checks rely
        // on.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void ensureChannelsMakesTheTiersLouderFirst() throws Exception {
        assertEquals(true, call("ensureChannels", null));
        int critical = nm.getNotificationChannel("tether.critical").getImportance();
        int alert = nm.getNotificationChannel("tether.alert").getImportance();
        int normal = nm.getNotificationChannel("tether.normal").getImportance();
        int info = nm.getNotificationChannel("tether.info").getImportance();
        // Only the order of importance is checked, not the exact levels.
        assertTrue(critical > alert && alert > normal && normal > info);
        assertNotNull(nm.getNotificationChannel(MainActivity.RECEIVED_CHANNEL));
    }

    @Test
    public void isEnabledFollowsTheSystem() throws Exception {
        // The shadow starts with notifications enabled, so the first call answers true.
        assertEquals(true, call("isEnabled", null));
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(false, call("isEnabled", null));
    }

    @Test
    public void requestPermissionAnswersWhenThePromptComesBack() throws Exception {
        // While notifications are enabled the request answers true at once.
        assertEquals(true, call("requestPermission", null));
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications off, send returns before any reply, so the test can see the call
        // still waiting.
        Dart.Reply waiting = Dart.send(activity, "tether/notifications", "requestPermission", null);
        assertFalse(waiting.done());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This code must be 4711, the only one onRequestPermissionsResult handles, or the waiting
        // call would never be answered.
        assertEquals(4711, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A second request while one waits answers false at once.
        assertEquals(false, call("requestPermission", null));
        // Invoking the callback with a granted result completes the waiting reply with true and
        // empties pendingPermissionResult.
        activity.onRequestPermissionsResult(4711, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, waiting.await());
        assertNull(activity.pendingPermissionResult);
    }

    @Test
    public void showPostsOnTheTierWithItsLinksActionsAndSummary() throws Exception {
        // The name with a space and the nonce n&1 test percent-encoding in both links; rule 9 only
        // goes into the Mute link.
        Map<String, Object> arguments = Map.of("id", 5, "title", "Disk full", "body", "C: is at 99%", "tier", "alert",
                "app", "42", "name", "Desk PC", "rule", 9, "nonce", "n&1", "timeoutMs", 60000);
        assertEquals(true, call("show", arguments));
        Notification posted = shadowOf(nm).getNotification(5);
        assertEquals("tether.alert", posted.getChannelId());
        assertEquals(60000, posted.getTimeoutAfter());
        assertEquals("tether://app/42?name=Desk%20PC&kind=watch&nid=5&n=n%261",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertEquals("Open", posted.actions[0].title);
        assertEquals("Mute", posted.actions[1].title);
        assertEquals("tether://watch/mute?rule=9&nid=5&n=n%261",
                shadowOf(posted.actions[1].actionIntent).getSavedIntent().getDataString());
        // Posting on the alert tier also leaves the group summary under SUMMARY_ID in the
        // tether.alerts group.
        Notification summary = shadowOf(nm).getNotification(MainActivity.SUMMARY_ID);
        assertEquals("tether.alerts", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // Disabled notifications post nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        // Disabled notifications answer false even for a call with only an id, and nothing is
        // posted.
        assertEquals(false, call("show", Map.of("id", 6)));
        assertNull(shadowOf(nm).getNotification(6));
    }

    @Test
    public void tiersChooseTheChannel() throws Exception {
        // An unknown tier such as loud maps to tether.normal. No tier at all maps to tether.alert,
        // as the call with id 10 shows, and a channel argument does not choose the channel.
        Map<String, String> channels = Map.of("critical", "tether.critical", "info", "tether.info", "loud", "tether.normal");
        int id = 1;
        // Map.of has no fixed iteration order, so ids are given out as entries come and each check
        // stands alone.
        for (Map.Entry<String, String> tier : channels.entrySet()) {
            assertEquals(tier.getValue(), show(id++, tier.getKey()).getChannelId());
        }
        assertEquals(true, call("show", Map.of("id", 10, "channel", "test")));
        assertEquals("tether.alert", shadowOf(nm).getNotification(10).getChannelId());
    }

    @Test
    public void within8SecondsOfALouderOneANotificationDoesNotAlert() throws Exception {
        // Id 1 alerts and starts the 8 second window. Id 2 has no tier and so is on alert, and id
        // 3 is also on alert; neither is louder than id 1, so both get GROUP_ALERT_SUMMARY and
        // leave the sound to the summary.
        assertEquals(Notification.GROUP_ALERT_ALL, show(1, "alert").getGroupAlertBehavior());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, show(2, null).getGroupAlertBehavior());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, show(3, "alert").getGroupAlertBehavior());
        // Critical always alerts.
        assertEquals(Notification.GROUP_ALERT_ALL, show(4, "critical").getGroupAlertBehavior());
        // The window runs from the last one that alerted: 9 s later a quieter one alerts again.
        activity.lastTimestamp -= 9000;
        // lastTimestamp counts milliseconds, so subtracting 9000 ages the critical post by 9
        // seconds without the test sleeping.
        assertEquals(Notification.GROUP_ALERT_ALL, show(5, "info").getGroupAlertBehavior());
    }

    @Test
    public void cancelRemovesTheNotification() throws Exception {
        show(3, null);
        assertEquals(true, call("cancel", Map.of("id", 3)));
        assertNull(shadowOf(nm).getNotification(3));
        // cancel also answers true without arguments, so a missing id is not an error to the
        // caller.
        assertEquals(true, call("cancel", null));
    }
}
