/*
 * Part of the phone's stand-in (see Phone): the phone's documents provider for its shared storage.
 * The phone's file picker hands a picked file to an app as a content URI of this provider; the app
 * asks the provider for the file's type (from its extension) and opens the file for reading.
 */
package fenvedex.de.gertesteuerung.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class PhoneDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The URI the picker returns for a file of the shared storage: its document id is "primary:" and its path there. */
    public static Uri uriOf(File file) {
        String path = Environment.getExternalStorageDirectory().toURI().relativize(file.toURI()).getPath();
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document")
                .appendPath("primary:" + path).build();
    }

    private static File fileOf(Uri uri) {
        String id = uri.getLastPathSegment();
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return fileOf(uri).getName().endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, unlike the platform's storage provider, which returns a cursor with the
        // document's name, size and type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
