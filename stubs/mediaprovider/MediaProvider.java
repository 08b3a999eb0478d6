// Stand-in for the Android system's media provider (authority "media"): one SQLite table of files kept under external storage.
package mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row is lost when the provider is created
        // again, unlike the Android media provider, which keeps its table on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, _data TEXT, _size INTEGER DEFAULT 0, date_added INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Any relative path is accepted and its folders are created here, whereas the Android
        // media provider rejects a relative path outside the top-level folders its collection
        // allows.
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        row.put(MediaColumns.DATA, new File(dir, values.getAsString(MediaColumns.DISPLAY_NAME)).getPath());
        row.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = column(uri, MediaColumns.DATA);
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    /** Updates the item's row, and its size from its file. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String data = column(uri, MediaColumns.DATA);
        ContentValues row = new ContentValues(values);
        if (data != null) {
            row.put(MediaColumns.SIZE, new File(data).length());
        }
        return db.update("files", row, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // Every collection URI reads this one table, so each collection sees all rows, unlike the
        // Android media provider, which limits each collection to its media type.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Deletes the rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isItem(uri)) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        try (Cursor cursor = db.query("files", new String[]{MediaColumns.DATA}, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaColumns.MIME_TYPE);
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /** The column of an item's row, or null for a collection or a missing row. */
    private String column(Uri uri, String name) {
        if (!isItem(uri)) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
