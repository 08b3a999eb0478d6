/*
 * Drives the tether/app and tether/gestures channels of a launched MainActivity through Dart.call
 * under Robolectric. It checks the effects on platform state: pinned shortcuts, started intents,
 * window flags and the FlutterView's gesture exclusion rects. Each test gets a fresh activity and
 * ShortcutManager from launch, passes arguments as maps and compares each reply directly.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pctether.app.Dart;
import com.pctether.app.MainActivity;
import com.pctether.app.R;

import io.flutter.embedding.android.FlutterView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app (kind 0) and gesture-exclusion (kind 3) channels. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private MainActivity activity;
    private ShortcutManager shortcuts;

    @Before
    public void launch() {
        activity = Dart.launch(null);
        // Taken from the launched activity, so the assertions read the pins made during the calls.
        shortcuts = activity.getSystemService(ShortcutManager.class);
    }

    private Object app(String method, Object arguments) throws InterruptedException {
        return Dart.call(activity, "tether/app", method, arguments);
    }

    private Object gestures(String method, Object arguments) throws InterruptedException {
        return Dart.call(activity, "tether/gestures", method, arguments);
    }

    private ShortcutInfo pinned(int index) {
        // The tests pin at most one shortcut each, so index 0 is the one just pinned.
        return shortcuts.getPinnedShortcuts().get(index);
    }

    @Test
    public void isPinSupportedFollowsTheShortcutManager() throws Exception {
        // The flag is toggled both ways to show the reply follows the manager on each call.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        assertEquals(false, app("isPinSupported", null));
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        assertEquals(true, app("isPinSupported", null));
    }

    @Test
    public void requestPinPinsAShortcutThatOpensTheApp() throws Exception {
        // Real launcher PNG bytes, so the icon decodes into a bitmap. The relative path needs the
        // test to run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        // The token a&b=c contains & and =, which must be percent-encoded so they do not split the
        // query.
        assertEquals(true, app("requestPin", Map.of("id", "7", "label", "Desk PC", "token", "a&b=c", "icon", png)));
        ShortcutInfo shortcut = pinned(0);
        assertEquals("tether-app:7", shortcut.getId());
        assertEquals("Desk PC", shortcut.getShortLabel());
        assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        // Trace: label Desk PC becomes name=Desk%20PC, and token a&b=c becomes k=a%26b%3Dc, both
        // after the id 7 in the path.
        assertEquals("tether://app/7?name=Desk%20PC&k=a%26b%3Dc", shortcut.getIntent().getDataString());
        // Sent bytes give an adaptive bitmap icon, unlike the resource icon used when none are
        // sent.
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, shortcut.getIcon().getType());
    }

    @Test
    public void requestPinRules() throws Exception {
        // An empty id pins nothing.
        assertEquals(false, app("requestPin", Map.of("id", "", "label", "Desk")));
        // The false reply comes with no pin added.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        // A blank label becomes "PC app", no token adds no k, and no icon gives the launcher icon.
        assertEquals(true, app("requestPin", Map.of("id", "8", "label", " ")));
        assertEquals("PC app", pinned(0).getShortLabel());
        // Without a token the query ends after name, with no trailing separator.
        assertEquals("tether://app/8?name=PC%20app", pinned(0).getIntent().getDataString());
        assertEquals(Icon.TYPE_RESOURCE, pinned(0).getIcon().getType());
        assertEquals(R.mipmap.ic_launcher, pinned(0).getIcon().getResId());
    }

    @Test
    public void openAppSettingsStartsTheDetailsScreen() throws Exception {
        assertEquals(true, app("openAppSettings", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The package: URI names this app's own package, so the details screen is for this app.
        assertEquals("package:com.pctether.app", started.getDataString());
    }

    @Test
    public void setScreenSecureSetsAndClearsFlagSecure() throws Exception {
        assertEquals(true, app("setScreenSecure", Map.of("secure", true)));
        // FLAG_SECURE is tested as one bit, so other window flags do not affect the check; false
        // must clear it again.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(true, app("setScreenSecure", Map.of("secure", false)));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void setExclusionRectsKeepsTheWellFormedRectsOnTheFlutterView() throws Exception {
        // The first child of the content view is the FlutterView whose exclusion rects are read
        // below.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof FlutterView);
        // Of seven entries two survive: [10,20,110,80] as given, and [1.5,2.7,30.2,40] truncated
        // to 1,2,30,40, since 2.7 becomes 2. Zero width, right below left, three numbers, a string
        // coordinate and a non-list are dropped.
        List<Object> rects = List.of(List.of(10, 20, 110, 80), List.of(1.5, 2.7, 30.2, 40), List.of(10, 20, 10, 80),
                List.of(5, 5, 1, 9), List.of(1, 2, 3), List.of("a", 0, 5, 5), "x");
        assertEquals(true, gestures("setExclusionRects", Map.of("rects", rects)));
        assertEquals(List.of(new Rect(10, 20, 110, 80), new Rect(1, 2, 30, 40)), view.getSystemGestureExclusionRects());
        // With no rects key the earlier set is replaced by an empty one.
        assertEquals(true, gestures("setExclusionRects", Map.of()));
        assertTrue(view.getSystemGestureExclusionRects().isEmpty());
    }

    @Test
    public void getExclusionLimitReportsTheInsets() throws Exception {
        Map<?, ?> limit = (Map<?, ?>) gestures("getExclusionLimit", null);
        assertEquals(35, limit.get("sdkInt"));
        assertEquals(true, limit.get("supported"));
        // The reply must hold the float density widened to a Double for this equality to pass.
        assertEquals((double) activity.getResources().getDisplayMetrics().density, limit.get("density"));
        assertEquals(true, limit.get("insetsRead"));
        for (String prefix : new String[]{"gesture", "mandatory"}) {
            for (String side : new String[]{"Left", "Top", "Right", "Bottom"}) {
                // Only the types of the eight inset values are checked, since their numbers depend
                // on the emulated window.
                assertTrue(prefix + side, limit.get(prefix + side) instanceof Integer);
            }
        }
    }
}
