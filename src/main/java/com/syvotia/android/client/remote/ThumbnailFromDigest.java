/*
 * Serves decrypted image thumbnails keyed by a digest, trying two in-memory caches before
 * downloading. Decoded bitmaps sit in one LRU cache. When a bitmap leaves that cache it is
 * recompressed to JPEG and kept in a second byte cache, so a later lookup can decode it instead of
 * downloading it again. On a full miss, the listener given to getTempUrl posts the download to a
 * background handler thread. That thread decrypts the image with AES parameters taken from the
 * digest, downsamples and rotates it, then hands the bitmap to the UI thread, where it is cached
 * and delivered.
 */
package com.syvotia.android.client.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ThumbnailFromDigest {
    /**
     * The budget is counted in bytes of compressed data: 4 * 1024 * 1024 = 4,194,304 bytes across
     * all entries.
     */
    static LruCache<String, byte[]> mCompressedBitmapCache = new LruCache<String, byte[]>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    /**
     * Entries are sized by getByteCount, so a 750x500 ARGB_8888 bitmap (4 bytes per pixel) costs
     * 1,500,000 of the 4,194,304 bytes, and only two such bitmaps fit at once.
     */
    static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        // This runs whenever an entry leaves this cache, including when put replaces it under the
        // same key. Each dropped bitmap is therefore kept at JPEG quality 50 in the byte cache
        // under the same key.
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            Log.d("REMOVING", "REMOVING");
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            oldValue.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayBitmapStream);
            mCompressedBitmapCache.put(key, byteArrayBitmapStream.toByteArray());
        }
    };

    static Handler mHandler;

    static {
        // One long-lived background looper serves all downloads, because network reads must stay
        // off the main thread. It is started once when the class loads and is never quit.
        final HandlerThread handlerThread = new HandlerThread("ThumbnailThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper);
    }

    /**
     * Seeds the bitmap cache directly with a bitmap the caller already has, so later getThumbnail
     * calls for that digest hit without a download.
     */
    public static void putThubnail(String digest, Bitmap bmp) {
        mBitmapCache.put(digest, bmp);
    }

    /**
     * Cache hits call the listener synchronously on the caller's thread, with true as the second
     * argument. Downloads reply later on the UI thread, with false.
     */
    public static void getThumbnail(final String digest, final String url, final Presley.Listener<Bitmap> listener) {
        // The bitmap cache is checked before the compressed cache. If the bytes fail to decode,
        // lookup falls through to the network.
        Bitmap bmp = mBitmapCache.get(digest);
        if (bmp != null) {
            listener.onResponse(bmp, true);
            return;
        }
        byte[] compressedBmp = mCompressedBitmapCache.get(digest);
        if (compressedBmp != null) {
            // A bitmap decoded here is not put back into mBitmapCache, so every hit on the byte
            // cache decodes again.
            bmp = BitmapFactory.decodeByteArray(compressedBmp, 0, compressedBmp.length);
            if (bmp != null) {
                listener.onResponse(bmp, true);
                return;
            }
        }
        OS.i().getTempUrl(digest, url, new Presley.Listener<OS.TempUrl>() {
            @Override
            public void onResponse(final OS.TempUrl response, boolean secondary) {
                // The temp URL response is handed to the handler thread so the blocking download
                // in the overload below never runs on the thread that delivered it. Any exception
                // thrown there is dropped, and the listener is not called.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getThumbnail(response, listener);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    static void getThumbnail(final OS.TempUrl tempUrl, final Presley.Listener<Bitmap> listener) throws IOException {
        URL url = new URL(tempUrl.mUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = urlConnection.getInputStream();

            // The digest is Base64-decoded as URL-safe. Bytes 32 to 63 become the AES key (32
            // bytes, so AES-256), and bytes 16 to 31 become the CBC IV on the next line.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(Base64.decode(tempUrl.mDigest, Base64.URL_SAFE), 32, 64), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(Base64.decode(tempUrl.mDigest, Base64.URL_SAFE), 16, 32)));

            // Decrypt the content.
            InputStream cis = new BufferedInputStream(new CipherInputStream(in, cipher));

            // The stream is read three times: bounds, orientation, then pixels. The mark must
            // cover everything the first two passes consume; if they read past 256 KiB, reset can
            // fail and the thumbnail is dropped.
            cis.mark(256 * 1024);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass only fills outWidth, outHeight and outMimeType, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(cis, null, o);

            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;

            // Halves until both sides are under 1024. For example, 3000x2000 becomes 1500x1000
            // with sample 2, then 750x500 with sample 4. A side of exactly 1024 still halves once.
            while (o.outWidth >= 1024 || o.outHeight >= 1024) {
                o.inSampleSize *= 2;
                o.outWidth /= 2;
                o.outHeight /= 2;
            }

            cis.reset();

            final int orientation;
            if (o.outMimeType.equals("image/jpeg")) {
                // Only JPEG data is checked for an orientation tag; other types are drawn as
                // stored.
                orientation = ImageUtils.getImageOrientation(cis);
            } else {
                orientation = 0;
            }

            cis.reset();

            Bitmap bmpOrig = BitmapFactory.decodeStream(cis, null, o);
            Bitmap bmp = ImageUtils.getRotatedBitmap(bmpOrig, orientation);
            Log.d("HERE", String.format("%d", bmp.getByteCount()));

            final Bitmap finalBmp = bmp;
            // Caching and delivery happen together on the UI thread, keyed by the digest carried
            // in the temp URL.
            ZynappActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBitmapCache.put(tempUrl.mDigest, finalBmp);
                    listener.onResponse(finalBmp, false);
                }
            });
        } catch (Exception e) {
            Log.d("HERE", "HERE");
        } finally {
            urlConnection.disconnect();
        }
    }
}
