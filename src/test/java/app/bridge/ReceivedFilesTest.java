package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.pctether.app.Dart;
import com.pctether.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The received-files channel (kind 2). */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Dart.launch(null);
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        return Dart.call(activity, "tether/files", method, arguments);
    }

    /**
     * Text is written as UTF-8, so its byte length is the size reported later: hello is 5 bytes
     * and not really a png is 16.
     */
    private Object save(String name, String text, String mime) throws Exception {
        File source = folder.newFile();
        Files.write(source.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The reply is the saved file's uri string, or null when the source cannot be read, as the
        // missing-file test shows.
        return call("saveToDownloads", Map.of("path", source.getPath(), "name", name, "mime", mime));
    }

    @Test
    public void savedFilesAreListedNewestFirstAndCleared() throws Exception {
        String first = (String) save("notes.txt", "hello", "text/plain");
        // date_added counts seconds.
        Thread.sleep(1100);
        // After a pause of over a second the two rows have different date_added values, so the
        // newest-first order does not depend on a tie.
        String second = (String) save("photo.png", "not really a png", "image/png");
        // The content uri is the Downloads collection with the row id appended.
        assertTrue(first.startsWith("content://media/external/downloads/"));
        List<?> files = (List<?>) call("listReceived", null);
        assertEquals(2, files.size());
        Map<?, ?> newest = (Map<?, ?>) files.get(0);
        assertEquals(second, newest.get("uri"));
        assertEquals("photo.png", newest.get("name"));
        // 16 is the UTF-8 length of the photo's text, not the size of a real image.
        assertEquals(16L, newest.get("size"));
        assertEquals("image/png", newest.get("mime"));
        Map<?, ?> older = (Map<?, ?>) files.get(1);
        assertEquals(first, older.get("uri"));
        assertEquals("notes.txt", older.get("name"));
        assertEquals(5L, older.get("size"));
        // addedAt is date_added times 1000, so the later save is larger by at least 1000.
        assertTrue((Long) newest.get("addedAt") > (Long) older.get("addedAt"));
        // clearReceived replies with the MediaStore delete count, here the two saved rows.
        assertEquals(2, call("clearReceived", null));
        assertEquals(List.of(), call("listReceived", null));
    }

    @Test
    public void belowApi29TheFolderIsUsedDirectly() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tether");
        // Below API 29 the reply is the absolute path in Downloads/Tether, not a content uri.
        assertEquals(new File(dir, "notes.txt").getAbsolutePath(), save("notes.txt", "hello", "text/plain"));
        // A subdirectory in the folder shows that listing takes only regular files, so the count
        // stays 1.
        new File(dir, "old").mkdir();
        List<?> files = (List<?>) call("listReceived", null);
        assertEquals(1, files.size());
        assertEquals("notes.txt", ((Map<?, ?>) files.get(0)).get("name"));
        assertEquals(5L, ((Map<?, ?>) files.get(0)).get("size"));
        assertNull(((Map<?, ?>) files.get(0)).get("mime"));
        // Only notes.txt is deleted and counted; the old directory fails the isFile check.
        assertEquals(1, call("clearReceived", null));
    }

    @Test
    public void aMissingSourceFileSavesNothing() throws Exception {
        // A missing source replies null and adds no row.
        assertNull(call("saveToDownloads", Map.of("path", new File(folder.getRoot(), "gone").getPath(), "name", "gone")));
        assertEquals(List.of(), call("listReceived", null));
    }

    @Test
    public void openReceivedStartsAViewerWhenOneCanOpenTheFile() throws Exception {
        String uri = (String) save("notes.txt", "hello", "text/plain");
        // checkActivities makes a start with no matching activity fail, so openReceived answers
        // false before a viewer is registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("openReceived", Map.of("uri", uri)));
        // Implicit starts only match filters in CATEGORY_DEFAULT, so the viewer's filter needs it
        // along with ACTION_VIEW and text/plain.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Without a mime the resolver's type is used.
        assertEquals(true, call("openReceived", Map.of("uri", uri)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, started.getDataString());
        assertEquals("text/plain", started.getType());
    }

    @Test
    public void notifyReceivedPostsATapThatViewsTheFile() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The uri need not belong to a saved row; the call still posts.
        Map<String, Object> arguments = Map.of("id", 7, "title", "notes.txt", "body", "Received", "uri", "content://media/external/downloads/1", "mime", "text/plain");
        assertEquals(true, call("notifyReceived", arguments));
        Notification posted = shadowOf(nm).getNotification(7);
        // Received notifications use RECEIVED_CHANNEL, the channel that receivedFileBuilder binds.
        assertEquals(MainActivity.RECEIVED_CHANNEL, posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping views the given uri with the given mime type.
        assertEquals("content://media/external/downloads/1", tap.getDataString());
        assertEquals("text/plain", tap.getType());
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications disabled the call answers false even with only an id.
        assertEquals(false, call("notifyReceived", Map.of("id", 8)));
    }
}
