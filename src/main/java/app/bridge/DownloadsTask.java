/*
 * Runs as a ValueLoader whose load result is the saved location, copying one file into shared
 * storage in one of two ways chosen by API level. From API 29 it inserts a MediaStore Downloads
 * row with the name, the mime type and the activity's downloadFolder as relative path, streams the
 * bytes into it, then clears IS_PENDING. Below that it writes straight into a Tether folder under
 * the public Downloads directory.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pctether.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import loaders.ValueLoader;

/**
 * Copies the file at path into the download folder under name, and returns where it went in the
 * form ReceivedFilesTask lists it: the MediaStore uri from API 29, else the file's path. A file
 * that could not be copied gives null.
 */
public final class DownloadsTask implements ValueLoader {
    public final MainActivity activity;
    public final String path;
    public final String name;
    public final String mime;

    public DownloadsTask(MainActivity activity, String path, String name, String mime) {
        this.activity = activity;
        this.path = path;
        this.name = name;
        this.mime = mime;
    }

    @Override
    public final Object load() {
        File source = new File(this.path);
        // A missing path or a directory returns null before any row or file is created.
        if (!source.isFile()) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The row stays pending until its bytes are written.
                ContentResolver resolver = this.activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, this.mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, this.activity.downloadFolder);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // insert can return null, which ends the load with null and nothing written.
                if (uri == null) {
                    return null;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    Files.copy(source.toPath(), out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished file visible to other apps.
                resolver.update(uri, values, null, null);
                return uri.toString();
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tether");
            // The mkdirs result is ignored; a folder that cannot be made shows up as an exception
            // when the stream opens, and the load returns null.
            dir.mkdirs();
            // FileOutputStream truncates, so an existing file with the same name is overwritten.
            File target = new File(dir, this.name);
            try (OutputStream out = new FileOutputStream(target)) {
                Files.copy(source.toPath(), out);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
