/*
 * Lists or deletes the received files, using MediaStore from API 29 and the Downloads/Tether
 * directory below it. load returns a List of maps for the listing and an Integer count for the
 * delete. Both storage paths give maps with the same keys, newest first, but uri is a content URI
 * in one and an absolute path in the other. The activity supplies the content resolver and
 * downloadFolder. Exceptions are caught inside load, so a failing query gives a partial or empty
 * result instead of an error.
 */
package app.bridge;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pctether.app.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

import loaders.ValueLoader;

/**
 * Runs one of two jobs chosen by index: 0 lists the download folder's files as maps, and any other
 * value deletes them and returns the count. NativeBridgeHandler runs it as ReceivedFilesTask(activity, 0)
 * for listReceived and ReceivedFilesTask(activity, 1) for clearReceived.
 */
public final class ReceivedFilesTask implements ValueLoader {
    /**
     * Read on every load and never changed, so an instance that is loaded again repeats the same
     * job.
     */
    public final int index;
    /**
     * Supplies the content resolver and downloadFolder for both MediaStore selections. The legacy
     * branches build the same folder from Environment directly.
     */
    public final MainActivity activity;

    public ReceivedFilesTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object load() {
        switch (this.index) {
            case 0:
                // Filled in place and returned from every exit of this case, including the early
                // null-cursor return and after a swallowed exception.
                List files = new ArrayList();
                // From API 29 the folder is reached through MediaStore by relative path. Earlier
                // releases read the public Downloads/Tether directory directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Query MediaStore for the files stored under the app's download folder
                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    // getColumnIndexOrThrow below throws if the provider lacks any of these
                    // columns. The outer catch then returns the still-empty list.
                    String[] projection = new String[]{"_id", "_display_name", "_size", "mime_type", "date_added"};
                    // With downloadFolder as Download/Tether the argument becomes
                    // %Download/Tether%, so any relative path that contains that text matches,
                    // subfolders included.
                    String[] selectionArgs = new String[]{"%" + activity.downloadFolder + "%"};
                    // Any failure is swallowed, so the caller gets whatever rows were read before
                    // it.
                    try {
                        // LIKE with % on both sides matches any relative path that contains
                        // downloadFolder, with the newest rows first.
                        Cursor cursor = activity.getContentResolver().query(collection, projection, "relative_path LIKE ?", selectionArgs, "date_added DESC");
                        // A null cursor yields an empty list.
                        if (cursor == null) {
                            return files;
                        }
                        try {
                            int idIndex = cursor.getColumnIndexOrThrow("_id");
                            int nameIndex = cursor.getColumnIndexOrThrow("_display_name");
                            int sizeIndex = cursor.getColumnIndexOrThrow("_size");
                            int mimeIndex = cursor.getColumnIndexOrThrow("mime_type");
                            int dateIndex = cursor.getColumnIndexOrThrow("date_added");
                            // The cursor starts before the first row, so an empty result skips the
                            // loop and leaves the list empty.
                            while (cursor.moveToNext()) {
                                long id = cursor.getLong(idIndex);
                                Uri contentUri = ContentUris.withAppendedId(collection, id);
                                // date_added is in seconds, so multiplying by 1000 gives
                                // milliseconds to match lastModified: 1,700,000,000 becomes
                                // 1,700,000,000,000. The "uri" entry is the collection URI with
                                // the row id appended.
                                files.add(MapsKt.mapOf(new Pair[]{new Pair("uri", contentUri.toString()), new Pair("name", cursor.getString(nameIndex)), new Pair("size", cursor.getLong(sizeIndex)), new Pair("mime", cursor.getString(mimeIndex)), new Pair("addedAt", cursor.getLong(dateIndex) * 1000L)}));
                            }
                        } catch (Throwable t) {
                            // Close the cursor while keeping the original failure
                            CloseableKt.closeFinally(cursor, t);
                            // Once closeFinally has closed the cursor, the rethrow reaches the
                            // outer catch when it is an Exception, which ends the listing with the
                            // rows added so far.
                            throw t;
                        }
                        // Closes the cursor on the normal path. The failure path closes it in the
                        // catch above, so it is closed once either way.
                        cursor.close();
                    } catch (Exception e) {
                    }
                } else {
                    // Legacy storage: read the folder directly, newest files first
                    try {
                        // Built as an absolute File because this branch reads the filesystem
                        // rather than MediaStore.
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tether");
                        // listFiles returns null when the directory is missing or unreadable, and
                        // the list then stays empty.
                        File[] listedFiles = dir.listFiles();
                        if (listedFiles != null) {
                            List fileList = new ArrayList();
                            for (Object element : listedFiles) {
                                File it = (File) element;
                                // Only regular files directly inside the folder are listed;
                                // subdirectories are skipped.
                                if (it.isFile()) {
                                    fileList.add(element);
                                }
                            }
                            // Files are sorted newest first by modification time.
                            Comparator comparator = new FileAgeComparator();
                            List sortedFiles;
                            // Zero or one file is already in order and goes straight into a list.
                            if (fileList.size() <= 1) {
                                sortedFiles = CollectionsKt.toList(fileList);
                            } else {
                                // Two or more files are sorted as an array. Arrays.sort on objects
                                // is stable, so files with equal times keep the order listFiles
                                // gave.
                                Object[] sortedArray = fileList.toArray(new Object[0]);
                                if (sortedArray.length > 1) {
                                    Arrays.sort(sortedArray, comparator);
                                }
                                // asList wraps the sorted array in a fixed-size list, which is
                                // only iterated below.
                                sortedFiles = Arrays.asList(sortedArray);
                            }
                            for (Object element : sortedFiles) {
                                File file = (File) element;
                                // Here "uri" holds an absolute file path rather than a content
                                // URI, and mime is always null.
                                files.add(MapsKt.mapOf(new Pair[]{new Pair("uri", file.getAbsolutePath()), new Pair("name", file.getName()), new Pair("size", file.length()), new Pair("mime", null), new Pair("addedAt", file.lastModified())}));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return files;
            // Any index but 0, negative ones included, runs the delete.
            default:
                // On an exception, the count reached so far is returned. That is 0 for MediaStore,
                // and the files already removed in the legacy branch.
                int deleted = 0;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        // Same selection as the listing, so a clear targets the rows a listing
                        // would show.
                        String[] selectionArgs = new String[]{"%" + activity.downloadFolder + "%"};
                        // Deletes every MediaStore row whose relative path contains downloadFolder
                        // and returns the provider's row count.
                        deleted = activity.getContentResolver().delete(collection, "relative_path LIKE ?", selectionArgs);
                    } else {
                        // Walks the unsorted listFiles result; the order does not matter because
                        // only a count is returned.
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tether");
                        File[] listedFiles = dir.listFiles();
                        // listFiles gives null for a missing or unreadable folder, and the count
                        // then stays 0.
                        if (listedFiles != null) {
                            for (File file : listedFiles) {
                                // Only files whose delete succeeds are counted.
                                if (file.isFile() && file.delete()) {
                                    // For a folder holding notes.txt, photo.png and a subfolder
                                    // named old, both files are removed and 2 is returned, while
                                    // old stays in place.
                                    deleted++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Boxed through load's Object return type. The files test expects 2 after two
                // saves.
                return deleted;
        }
    }
}
