/*
 * Receives content shared into the app, hands it to the uni-app entry activity
 * io.dcloud.PandoraEntry, and then closes. Plain text from an ACTION_SEND intent is forwarded as
 * the "text" extra. Every other case is resolved from the data URI or EXTRA_STREAM into a local
 * file path, which is forwarded as "filePath". File URIs map straight to their path and content
 * URIs are looked up through MediaStore columns. When the provider has no DATA column, the stream
 * is copied into the external cache directory under its display name.
 */
package com.ba.sharereceive;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareReceiveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionCheckUtil.checkStoragePermission(this);
        String text = null;
        String filePath = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND with a non-null MIME type is split by type. ACTION_SEND without a type,
        // and any other action such as a view intent, take the URI path in the else branch.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            switch (type) {
                // Matches this exact string only, so a type such as text/html falls to the default
                // case and is handled as a file stream.
                case "text/plain":
                    text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    // Empty or missing text forwards nothing, but finish() below still closes the
                    // activity.
                    if (!TextUtils.isEmpty(text)) {
                        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                        sendIntent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
                        // Every forwarded intent carries this marker extra alongside exactly one
                        // payload extra, "text" or "filePath".
                        sendIntent.putExtra("BaShareReceive","BaShareReceive");
                        sendIntent.putExtra("text", text);
                        startActivity(sendIntent);
                    }
                    break;
                default:
                    // The data URI is preferred, and EXTRA_STREAM is read only when no data URI is
                    // set. A null URI makes getFileFromUri return null, so nothing is forwarded.
                    Uri uri = intent.getData();
                    if (uri == null) {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    }

                    filePath = getFileFromUri(this, uri);
                    if (!TextUtils.isEmpty(filePath)) {
                        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                        sendIntent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
                        sendIntent.putExtra("BaShareReceive","BaShareReceive");
                        sendIntent.putExtra("filePath", filePath);
                        startActivity(sendIntent);
                    }
                    break;
            }
        } else {
            Uri uri = intent.getData();
            if (uri == null) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            filePath = getFileFromUri(this, uri);
            if (!TextUtils.isEmpty(filePath)) {
                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                sendIntent.setClassName(getPackageName(), "io.dcloud.PandoraEntry");
                sendIntent.putExtra("BaShareReceive","BaShareReceive");
                sendIntent.putExtra("filePath", filePath);
                startActivity(sendIntent);
            }
        }

        // Called on every path, whether or not anything was forwarded.
        finish();
    }

    /**
     * 从Uri获取文件路径
     */
    public static String getFileFromUri(Context context, Uri uri) {
        // A null URI returns null. For the file scheme and any scheme other than content, the URI
        // path is taken as is and made absolute. Content URIs go through the MediaStore lookup.
        if (uri == null) return null;
        String uriFile = null;
        String scheme = uri.getScheme();
        switch (scheme) {
            case "file":
                uriFile = new File(uri.getPath()).getAbsolutePath();
                break;
            case "content":
                //如果是根据Uri去查询路径（原理还是MediaStore）
                uriFile = getFilePathFromContentUri(context, uri);
                break;
            default:
                uriFile = new File(uri.getPath()).getAbsolutePath();
                break;
        }
        return uriFile;
    }

    /**
     * Queries the provider for the DATA and DISPLAY_NAME columns and reads only the first row. If
     * the provider exposes DATA, that value is returned directly; otherwise the content is copied
     * to cache under the display name. No row or a null cursor gives null, and the cursor is
     * closed after the row is read.
     */
    private static String getFilePathFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex > -1) {
                    filePath = cursor.getString(columnIndex);
                } else {
                    // Requires DISPLAY_NAME to be present when DATA is not; the name becomes the
                    // copy's file name.
                    final String fileName = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
                    filePath = getPathFromInputStreamUri(context, uri, fileName);
                }

            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * 用流拷贝文件一份到自己APP私有目录下
     */
    @Nullable
    private static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        InputStream inputStream = null;
        String filePath = null;
        // Only URIs with an authority are opened. Any exception while opening or copying is
        // printed and swallowed, leaving null as the result. The input stream is closed in finally
        // either way.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri); // context needed
                filePath = createTemporalFileFrom(context, inputStream,fileName).getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream!=null) {
                        inputStream.close();
                    }
                } catch (Exception e) {

                }
            }
        }
        return filePath;
    }

    /**
     * 根据输入流创建文件
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;
        if (inputStream != null) {
            int read;
            // Copies in chunks of 8 * 1024 = 8192 bytes.
            byte[] buffer = new byte[8 * 1024];
            //自己定义拷贝文件路径
            File cacheDir = context.getExternalCacheDir();
            // getName() drops any directory part of the display name, e.g. "docs/../report.pdf"
            // becomes "report.pdf", so the copy is placed directly in the cache directory.
            targetFile = new File(cacheDir, new File(fileName).getName());
            // Rejects names that still resolve elsewhere. For example, ".." survives getName(),
            // but its canonical parent is above the cache directory.
            if (!isDirectChild(cacheDir, targetFile)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // A file left by an earlier share with the same name is deleted first so this copy
            // replaces it.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);
            // The output stream is closed even when a read or write throws; the IOException still
            // propagates to the caller.
            try {
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when the input stream is null.
        return targetFile;
    }

    /**
     * Both paths are canonicalised, which resolves ".", ".." and symbolic links; the file's parent
     * must then equal the directory. Example: dir /x/cache with /x/cache/a.pdf gives true, while
     * /x/cache/sub/a.pdf gives false. A null dir falls back to the working directory via new
     * File("").
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File base = (dir != null ? dir : new File("")).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base.equals(parent);
    }
}
