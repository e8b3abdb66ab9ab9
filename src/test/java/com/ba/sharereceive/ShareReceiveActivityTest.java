/*
 * Checks under Robolectric which intent ShareReceiveActivity starts for each kind of share, and
 * that it finishes afterwards. Most cases go through handedOn, which grants storage first so no
 * permission request gets in the way. The last test leaves storage ungranted to see the request.
 * Shares are built with ShareExample's helpers, so content: cases reuse its SendingApp provider
 * and its static fields.
 */
package com.ba.sharereceive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiveActivityTest {

    /** Starts the activity with storage allowed; returns what it handed to the host, or null. */
    private Intent handedOn(Intent intent) {
        // Granted before create(), because the activity checks storage while it is being created,
        // as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class, intent).create().get();
        // Asserted for every case, including ones that hand nothing on, so empty or unreadable
        // shares must still finish the activity.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void textIsHandedToTheHostUnlessEmpty() {
        Intent entry = handedOn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals("com.ba.sharereceive/io.dcloud.PandoraEntry", entry.getComponent().flattenToShortString());
        assertEquals("BaShareReceive", entry.getStringExtra("BaShareReceive"));
        assertEquals("hi", entry.getStringExtra("text"));

        // An empty text extra starts nothing.
        assertNull(handedOn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "")));
    }

    @Test
    public void filesAreHandedOnByPath() {
        Intent entry = handedOn(ShareExample.share(Uri.parse("file:///sdcard/a.pdf")));
        assertEquals("/sdcard/a.pdf", entry.getStringExtra("filePath"));
        assertEquals("BaShareReceive", entry.getStringExtra("BaShareReceive"));

        // When the provider's _data column answers a path, that path becomes filePath as it
        // stands.
        entry = handedOn(ShareExample.shareContent("_data", "/sdcard/DCIM/b.jpg", new File("b.jpg")));
        assertEquals("/sdcard/DCIM/b.jpg", entry.getStringExtra("filePath"));

        // ACTION_VIEW with a file: uri is handed on by its path just like a send.
        entry = handedOn(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/c.txt")));
        assertEquals("/sdcard/c.txt", entry.getStringExtra("filePath"));
        // A content: uri whose authority no provider serves starts nothing.
        assertNull(handedOn(new Intent(Intent.ACTION_VIEW, Uri.parse("content://nobody/d.txt"))));
    }

    @Test
    public void contentWithOnlyANameIsCopiedIntoTheCache() throws Exception {
        File sent = File.createTempFile("sent", ".txt");
        Files.write(sent.toPath(), "shared bytes".getBytes());
        String filePath = handedOn(ShareExample.shareContent(OpenableColumns.DISPLAY_NAME, "report.txt", sent))
                .getStringExtra("filePath");
        File cacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Example: display name report.txt is expected at externalCacheDir/report.txt.
        assertEquals(new File(cacheDir, "report.txt").getPath(), filePath);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(filePath).toPath()));

        // A display name of ".." is refused, and nothing is handed on.
        assertNull(handedOn(ShareExample.shareContent(OpenableColumns.DISPLAY_NAME, "..", sent)));
    }

    @Test
    public void storageIsAskedForWhenNotGranted() {
        // No grantPermissions here, so storage is not granted and the activity must request
        // READ_EXTERNAL_STORAGE; a bare ACTION_VIEW with no data is enough to reach that check.
        ShareReceiveActivity activity = Robolectric.buildActivity(ShareReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW)).create().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
