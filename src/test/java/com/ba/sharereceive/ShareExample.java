/*
 * Runs one share into ShareReceiveActivity under Robolectric from the command line and prints what
 * the activity did. run builds a send intent from system properties: plain text, a content: uri
 * served by the in-process SendingApp provider, or a file: uri. SendingApp's static fields must be
 * set before the provider is registered, because query and openFile read them on every call. With
 * storage already granted, it creates the activity, then prints the next started activity and
 * whether the activity is finishing. For content shares it also prints whether the handed-on file
 * matches the original byte for byte.
 */
package com.ba.sharereceive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A user shares to the app and Android starts ShareReceiveActivity:
 * mvn test -Dtest=ShareExample -Dtext="..." | -Dfile=PATH [-Dtype=MIME] | -Dcontent=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    /** The sending app: its query answers one column, and it opens its file. */
    public static class SendingApp extends ContentProvider {
        /**
         * The column name and its single value that every query answers, whatever uri, projection
         * or selection is asked; set by shareContent.
         */
        static String column;
        static String value;
        /**
         * The file that openFile opens read-only for any uri.
         */
        static File file;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with one column, so a receiver that reads any other column name finds no
            // such column in this cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{column});
            cursor.addRow(new Object[]{value});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Shares file as a content: uri whose query answers column = value. */
    static Intent shareContent(String column, String value, File file) {
        SendingApp.column = column;
        SendingApp.value = value;
        SendingApp.file = file;
        // Registers the provider under the authority that the uri below names, so the content
        // resolver sends queries and opens for that uri to SendingApp.
        Robolectric.setupContentProvider(SendingApp.class, "com.example.sender");
        return share(Uri.parse("content://com.example.sender/files/" + file.getName()));
    }

    static Intent share(Uri stream) {
        // The MIME type comes from -Dtype and defaults to application/octet-stream; text shares
        // build their own intent and skip this.
        return new Intent(Intent.ACTION_SEND).setType(System.getProperty("type", "application/octet-stream"))
                .putExtra(Intent.EXTRA_STREAM, stream);
    }

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text");
        String content = System.getProperty("content");
        // text wins over content, which wins over file; with none of them set, getProperty("file")
        // is null and new File(null) throws NullPointerException.
        Intent intent = text != null
                ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                : content != null
                ? shareContent(OpenableColumns.DISPLAY_NAME, new File(content).getName(), new File(content))
                : share(Uri.fromFile(new File(System.getProperty("file"))));
        System.out.println("shared: " + intent + " " + intent.getExtras());
        // the user allowed storage before, so PermissionCheckUtil asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // create() runs onCreate, where the activity reads the intent; no later lifecycle step is
        // run.
        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, intent).create().get();
        // Only the first started activity is read; null means the activity handed nothing on.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            System.out.println("nothing started");
        } else {
            System.out.println("started: " + started.getComponent().flattenToShortString() + " " + started.getExtras());
            if (content != null) {
                // filePath is the extra the activity hands on; comparing bytes shows whether the
                // provider's file came through intact.
                System.out.println("same bytes as the shared file: " + Arrays.equals(
                        Files.readAllBytes(new File(started.getStringExtra("filePath")).toPath()),
                        Files.readAllBytes(new File(content).toPath())));
            }
        }
        System.out.println("finished: " + activity.isFinishing());
    }
}
