/*
 * Helpers the SDK modules share: Base64 and MD5 of text, JSON through one Gson instance, file
 * download on a background thread, and bitmap saving, scaling and encoding. downloadFile returns
 * at once and reports back on the main looper, so listeners can touch views and shared maps
 * without extra locking. The bitmap-saving and dp helpers read the activity from AppSDK, so
 * AppSDK.init must run first.
 */
package com.lanbero.gamesdk.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.listener.OnDownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class Utils {
    private static final Gson gson = new Gson();

    /**
     * Base64 of the UTF-8 text, without line breaks.
     */
    public static String codeBase64(String text) {
        // NO_WRAP leaves out the line breaks Base64 otherwise inserts; "hi" encodes to aGk=.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    public static String mapToJson(Map<String, Object> map) {
        return gson.toJson(map);
    }

    /**
     * The MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String stringToMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 10 becomes 0a; a negative byte such as -1
                // is printed unsigned as ff, giving 32 digits for the 16 bytes.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads url into dir + fileName on a thread of its own. The listener's events come on the
     * main thread: onStart, onProgress, then onComplete or onError, and onEnd last.
     */
    public static void downloadFile(String url, String dir, String fileName, Map<String, String> headers,
                                    OnDownloadListener listener) {
        // The handler targets the main looper whatever thread calls, and posts to it keep their
        // order, so the listener sees the events in the order they were posted.
        Handler main = new Handler(Looper.getMainLooper());
        File file = new File(dir, fileName);
        new Thread(() -> {
            main.post(() -> listener.onStart(file));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Any status other than 200 becomes an exception and so reaches onError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                }
                // -1 when the server sends no length, in which case every progress event reports
                // 0.
                long total = connection.getContentLengthLong();
                // The result of mkdirs is not checked; a directory that can't be made shows up as
                // the FileOutputStream failing, which reaches onError.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // done is a long, so done * 100 can't overflow; with total 20000, the
                        // first 8192 bytes give 819200 / 20000 = 40.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        main.post(() -> listener.onProgress(file, progress));
                    }
                }
                main.post(() -> listener.onComplete(file));
            } catch (Exception e) {
                main.post(() -> listener.onError(file, e));
            }
            // Posted after either outcome, so onEnd always comes last.
            main.post(() -> listener.onEnd(file));
        }).start();
    }

    /**
     * Saves the bitmap as a PNG in the app's files and returns its path.
     */
    public static String saveBitmapToFile(String fileName, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap for " + fileName);
        }
        // A file of the same name in the app's files directory is overwritten.
        File file = new File(AppSDK.getInstance().getActContext().getFilesDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static int dpToPixel(int dp) {
        float density = AppSDK.getInstance().getActContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, so 26.
        return (int) (dp * density + 0.5f);
    }

    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any alpha; with needRecycle the caller's bitmap is recycled
        // after encoding and can't be drawn again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * A JPEG thumbnail at most 300 pixels on its longer side, for a mini program card; null when
     * the image can't be read.
     */
    public static byte[] extractThumbBytes(String imagePath) {
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return null;
        }
        // Only shrinks: 1200x800 gives 300 / 1200 = 0.25 and 300x200, while 200x100 gives min(1,
        // 1.5) = 1 and keeps its size.
        float scale = Math.min(1f, 300f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max keeps a thin side from reaching 0: 3000x5 scales by 0.1 to 300x0.5, which
        // becomes 300x1.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
