/*
 * Fetches encrypted objects by digest and serves them as decrypted bytes, decoded bitmaps or
 * shareable file URIs, with in-memory caching and request coalescing. Each layer builds on the one
 * below: getBitmap and getLocalUri go through getData, which first obtains a time-limited download
 * URL through getTempUrl and then downloads the bytes with a Presley request. At each layer a
 * waiting map or pending-request field lets later callers join an in-flight fetch by appending
 * their listener, and size-bounded LruCaches keep finished results. Bitmap decoding runs on a
 * dedicated HandlerThread, and results are posted back through ZynappActivity's handler. Callers
 * outside the class reach the shared instance through i(), since the constructor is private.
 */
package com.syvotia.android.client.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OS {

    static OS mInstance;

    /**
     * Data objects whose download has started, keyed by digest. An entry is added in the Data
     * constructor and removed only on success, so a failed Data stays here with neither bytes nor
     * a request.
     */
    HashMap<String, Data> mDataWaiting = new HashMap<String, Data>();
    /**
     * Capped at 8 << 20 = 8,388,608 bytes of content, because sizeOf returns each Data's byte
     * count rather than 1 per entry.
     */
    LruCache<String, Data> mDataCache = new LruCache<String, Data>(8 << 20) {
        @Override
        protected int sizeOf(String key, Data value) {
            int temp = value.getByteCount();
            return temp;
        }
    };

    /**
     * In-progress bitmaps keyed by digest plus BitmapType name, e.g. "abc" with TopicBitmap gives
     * "abcTopicBitmap", so one object decoded as different types is held separately.
     */
    HashMap<String, OSBitmap> mBitmapWaiting = new HashMap<String, OSBitmap>();
    /**
     * Capped at 16 << 20 bytes, measured by each Bitmap's allocation byte count.
     */
    LruCache<String, OSBitmap> mBitmapCache = new LruCache<String, OSBitmap>(16 << 20) {
        @Override
        protected int sizeOf(String key, OSBitmap value) {
            int temp = value.mBitmap.getAllocationByteCount();
            return temp;
        }
    };

    /**
     * There is no sizeOf override, so the 4096 limit counts entries, one per digest.
     */
    LruCache<String, TempUrl> mTempUrlCache = new LruCache<String, TempUrl>(4096);
    /**
     * Bound to the looper of the "ObjectStorageThread" HandlerThread. OSBitmap posts decryption
     * and decoding here to keep that work off the caller's thread.
     */
    public Handler mBitmapDecodeHandler;

    /**
     * Recursively deletes the app's cache directory, including files written by getLocalUri. Any
     * exception is only logged.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.e("DIDI", "what is this" + e);
        }
    }

    /**
     * Walks depth-first, deleting children before their parent, and plain files fall straight
     * through to delete. The first failure stops the walk and returns false, leaving the remaining
     * entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Applied to a freshly decoded bitmap on the decode thread before it is cached or delivered.
     * Its return value replaces the bitmap.
     */
    public interface BitmapProcess {
        public Bitmap process(Bitmap bitmap);
    }

    /**
     * In this class a type is used only through name(), as part of the bitmap cache key.
     */
    public enum BitmapType {
        RawBitmap,
        TopicBitmap,
        DeetBitmap,
        PlacesType,
        TimelineBitmap,
        WheelViewBitmap,
        SpotifySquareBitmap,
        SquareBitmap,
    }

    /**
     * The thread is started before getLooper, which waits until the looper exists, so the handler
     * is bound to the background thread.
     */
    private OS() {
        HandlerThread handlerThread = new HandlerThread("ObjectStorageThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mBitmapDecodeHandler = new Handler(looper);
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static OS i() {
        if (mInstance == null) {
            mInstance = new OS();
        }

        return mInstance;
    }

    /**
     * Returns the cached TempUrl for the digest, or builds one. The TempUrl constructor inserts
     * itself into mTempUrlCache, and url is used only when no entry exists.
     */
    public TempUrl getTempUrl(String digest, String url) {
        TempUrl tempUrl = mTempUrlCache.get(digest);

        if (tempUrl != null) {
            return tempUrl;
        }

        return new TempUrl(digest, url);
    }

    public void getTempUrl(String digest, String url, Presley.Listener<TempUrl> listener) {
        TempUrl tempUrl = getTempUrl(digest, url);

        // Counts the seconds left before the URL expires; with under a minute left, or already
        // past, the URL is refreshed first. For example, an expiry 30,000 ms away gives 30 and a
        // refresh, while 120,000 ms gives 120 and an immediate answer. When no expiry was parsed
        // the field stays 0, the difference is negative, and a refresh is requested.
        long now = System.currentTimeMillis();
        long exp = tempUrl.mUrlExpiryTimeMillis;
        int expirySeconds = (int) ((exp - now) / 1000l);

        if (expirySeconds < 60) {
            // The listener waits for the refresh. Only one TempUrlRequest per TempUrl is
            // outstanding, and later callers just join the list.
            tempUrl.mListeners.add(listener);

            if (tempUrl.mRequest == null) {
                tempUrl.mRequest = new TempUrlRequest(tempUrl);
                Presley.addRequest(tempUrl.mRequest);
            }
        } else {
            // A still-valid URL is answered synchronously, with immediate set to true.
            listener.onResponse(tempUrl, true);
        }
    }

    /**
     * One per digest, holding a download URL, its expiry parsed from that URL, and the callers
     * waiting for a refresh. It acts as both the response and error listener of its own
     * TempUrlRequest.
     */
    public class TempUrl implements Presley.Listener<String>, Response.ErrorListener {
        /**
         * Non-null while a refresh is in flight. It is cleared on success or error so that the
         * next expiry check can start a new request.
         */
        TempUrlRequest mRequest;
        public String mDigest;
        public String mUrl;
        long mUrlExpiryTimeMillis;
        ArrayList<Presley.Listener> mListeners = new ArrayList<Presley.Listener>();

        TempUrl(String digest, String url) {
            mDigest = digest;
            setUrl(url);
            mTempUrlCache.put(mDigest, this);
        }

        /**
         * Reads the expiry from the last query parameter, which must be named temp_url_expires and
         * hold seconds; e.g. "...&temp_url_expires=1000" gives 1,000,000 ms. Any other last
         * parameter keeps the previous expiry, and a null or malformed URL throws inside the try
         * and is ignored.
         */
        void setUrl(String url) {
            mUrl = url;

            try {
                String[] split = url.split("&");
                String[] temp_url_expires = split[split.length - 1].split("=");

                if (temp_url_expires[0].equals("temp_url_expires")) {
                    mUrlExpiryTimeMillis = Long.valueOf(temp_url_expires[1]) * 1000l;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Each waiting listener gets this TempUrl with its old URL and false. Listeners are taken
         * from the head until the list is empty, so any added during a callback are served too.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            mRequest = null;

            while (mListeners.size() > 0) {
                Presley.Listener l = mListeners.get(0);
                l.onResponse(this, false);
                mListeners.remove(l);
            }
        }

        /**
         * The response body is the new URL. setUrl reparses its expiry before listeners are
         * notified with the request's immediate flag.
         */
        @Override
        public void onResponse(String url, boolean immediate) {
            setUrl(url);

            mRequest = null;

            while (mListeners.size() > 0) {
                Presley.Listener l = mListeners.get(0);
                l.onResponse(this, immediate);
                mListeners.remove(l);
            }
        }
    }

    class TempUrlRequest extends Presley.PresleyStringRequest {

        String mDigest;

        /**
         * Also sets tempUrl.mRequest itself; getTempUrl assigns the same object again.
         */
        TempUrlRequest(TempUrl tempUrl) {
            super(tempUrl, tempUrl);
            tempUrl.mRequest = this;
            mDigest = tempUrl.mDigest;
        }

        /**
         * The session token is fetched on the first build and reused afterwards. The URL takes the
         * form prefix/gettemporaryurl/<session>/<digest>.
         */
        @Override
        public String getUrl() {
            if (mSession == null) {
                mSession = Presley.getSessionToken();
            }

            return Uri.parse(Presley.getPrefix())
                    .buildUpon()
                    .appendPath("gettemporaryurl")
                    .appendPath(mSession)
                    .appendPath(mDigest)
                    .build()
                    .toString();
        }
    }

    /**
     * Looks in the in-flight entries first, then the cache. If bytes are present the call is
     * answered synchronously with immediate true, and if a download is pending the listener joins
     * it. Anything else, such as a waiting entry whose download failed, starts a new Data, which
     * replaces the waiting entry. A null listener is allowed.
     */
    public void getData(String digest, String url, Presley.Listener<Data> listener) {
        Data data = mDataWaiting.get(digest);
        if (data == null) {
            data = mDataCache.get(digest);
        }

        if (data != null && data.mBytes != null) {
            if (listener != null) {
                listener.onResponse(data, true);
            }
            return;
        }

        if (data != null && data.mRequest != null) {
            if (listener != null) {
                data.mListeners.add(listener);
            }
            return;
        }

        new Data(digest, url, listener);
    }

    /**
     * A downloaded object for one digest. mBytes holds ciphertext until getBytes decrypts it in
     * place.
     */
    public class Data implements Presley.Listener<byte[]>, Response.ErrorListener {
        public String mDigest;
        DataRequest mRequest;
        private byte[] mBytes;
        boolean mDecrypted;
        ArrayList<Presley.Listener> mListeners = new ArrayList<Presley.Listener>();

        /**
         * A value of -1 means the size has not been measured yet.
         */
        int cachedByteLength = -1;


        /**
         * The digest is URL-safe Base64: decoded bytes 16 to 32 form the IV and bytes 32 to 64 the
         * 32-byte AES key. The plaintext replaces mBytes and mDecrypted is set, so later calls
         * return it directly. On any failure, including mBytes still being null after a failed
         * download, null is returned and mBytes stays as it was.
         */
        public byte[] getBytes() {
            if (mDecrypted) {
                return mBytes;
            }

            try {
                Cipher c;
                SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(
                        Base64.decode(mDigest, Base64.URL_SAFE), 32, 64), "AES");

                c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, key,
                        new IvParameterSpec(Arrays.copyOfRange(
                                Base64.decode(mDigest, Base64.URL_SAFE), 16, 32)));
                CipherInputStream cis = new CipherInputStream(
                        new ByteArrayInputStream(mBytes), c);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = cis.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }

                cis.close();

                mBytes = out.toByteArray();
                out.close();

                mDecrypted = true;

                return mBytes;
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Registers in mDataWaiting before any network call, so getData calls made in the meantime
         * find this object. The DataRequest is created in the TempUrl callback, whether that
         * callback runs at once or after a refresh.
         */
        Data(String digest, String url, Presley.Listener<Data> listener) {
            mDataWaiting.put(digest, this);

            mDigest = digest;

            if (listener != null) {
                mListeners.add(listener);
            }

            getTempUrl(digest, url, new Presley.Listener<TempUrl>() {
                @Override
                public void onResponse(TempUrl tempUrl, boolean immediate) {
                    mRequest = new DataRequest(tempUrl, Data.this);
                    Presley.addRequest(mRequest);
                }
            });
        }

        /**
         * Measured once and then frozen. When mDataCache.put calls it first, it records the
         * ciphertext length; getBytes later replaces mBytes with shorter, unpadded plaintext.
         * Freezing keeps the size LruCache subtracts on eviction equal to the size it added.
         */
        int getByteCount() {
            if (cachedByteLength != -1) {
                return cachedByteLength;
            }

            cachedByteLength = (mBytes == null) ? 0 : mBytes.length;
            return cachedByteLength;
        }

        /**
         * Moves the object from the in-flight map to the LRU cache, which may evict older entries
         * at once. Every listener receives immediate false.
         */
        @Override
        public void onResponse(byte[] response, boolean immediate) {
            mDataWaiting.remove(mDigest);
            mBytes = response;
            mDataCache.put(mDigest, this);
            mRequest = null;

            while (mListeners.size() > 0) {
                Presley.Listener l = mListeners.get(0);
                l.onResponse(this, false);
                mListeners.remove(l);
            }
        }

        /**
         * The object stays in mDataWaiting, and clearing mRequest makes the next getData start a
         * fresh download.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            mRequest = null;

            while (mListeners.size() > 0) {
                Presley.Listener l = mListeners.get(0);
                l.onResponse(this, false);
                mListeners.remove(l);
            }

            // Listeners receive this Data without bytes, so getBytes returns null for them.
        }
    }

    /**
     * getUrl reads the TempUrl's current URL at the moment the request asks for it.
     */
    class DataRequest extends Presley.ObjectRequest {

        TempUrl mTempUrl;

        DataRequest(TempUrl tempUrl, Data data) {
            super(tempUrl.mDigest, data, data);
            mTempUrl = tempUrl;
        }

        @Override
        public String getUrl() {
            return mTempUrl.mUrl;
        }
    }

    /**
     * One decoding of a digest for one BitmapType. It is held in mBitmapWaiting while in progress
     * and, afterwards, in mBitmapCache only when cache is true.
     */
    class OSBitmap {

        Bitmap mBitmap;
        String mDigest;
        BitmapType mType;
        ArrayList<Presley.Listener> mListeners = new ArrayList<Presley.Listener>();
        boolean mCache;

        OSBitmap(String digest, String url, Presley.Listener<Bitmap> listener, BitmapProcess bmpProcess, BitmapType type, boolean cache) {
            mDigest = digest;
            mType = type;
            mCache = cache;
            // Registered first, so getBitmap calls made during the fetch and decode join this
            // object.
            mBitmapWaiting.put(digest + type.name(), this);

            if (listener != null) {
                mListeners.add(listener);
            }

            // The Data callback may arrive synchronously from the cache, but decoding is always
            // moved to the background thread.
            getData(digest, url, new Presley.Listener<Data>() {
                @Override
                public void onResponse(final Data fetched, boolean immediate) {
                    mBitmapDecodeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Decrypts here, off the caller's thread. The result is null when the
                            // download or decryption failed.
                            byte[] data = fetched.getBytes();

                            BitmapFactory.Options options = new BitmapFactory.Options();

                            if (data != null) {
                                // This bounds pass reads only the width, height and MIME type.
                                // RGB_565, at 2 bytes per pixel, stays set for the full decode
                                // below.
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            }

                            if (data != null && options.outWidth > 0 && options.outHeight > 0) {
                                float scalingFactor = ImageUtils.calculateBitmapScaleDown(options.outWidth, options.outHeight,
                                        ZynappActivity.getMetrics().widthPixels, ZynappActivity.getMetrics().heightPixels);
                                options.inJustDecodeBounds = false;
                                // The cast truncates. A factor of 0.5 gives 1.99 / 0.5 = 3.98, so
                                // 3, which BitmapFactory rounds down to the power of two 2. A
                                // factor of 1 gives 1, and any factor above 1.99 gives 0, which
                                // BitmapFactory treats as 1.
                                options.inSampleSize = (int) (1.99f / scalingFactor);
                                mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                // JPEG images are turned upright using the orientation read from
                                // the same bytes.
                                if (options.outMimeType.equals("image/jpeg")) {
                                    mBitmap = ImageUtils.getRotatedBitmap(mBitmap, ImageUtils.getImageOrientation(data));
                                }

                                // Runs on the decode thread, after scaling and rotation.
                                if (bmpProcess != null) {
                                    mBitmap = bmpProcess.process(mBitmap);
                                }

                                // Map updates and listener callbacks run in the posted task, so
                                // the maps are changed on that handler's thread rather than on the
                                // decode thread.
                                ZynappActivity.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBitmapWaiting.remove(mDigest + type.name());
                                        // Without cache, the object is dropped after delivery, so
                                        // the next getBitmap decodes again even if its bytes are
                                        // still in mDataCache.
                                        if (mCache) {
                                            mBitmapCache.put(mDigest + type.name(), OSBitmap.this);
                                        }

                                        // Deliver the decoded bitmap on the main thread
                                        while (mListeners.size() > 0) {
                                            Presley.Listener l = mListeners.get(0);
                                            l.onResponse(mBitmap, false);
                                            mListeners.remove(l);
                                        }
                                    }
                                });
                                return;
                            }

                            // Nothing could be decoded: report null to every listener
                            ZynappActivity.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing is cached on failure, so a later getBitmap starts
                                    // over.
                                    mBitmapWaiting.remove(mDigest + type.name());
                                    while (mListeners.size() > 0) {
                                        Presley.Listener l = mListeners.get(0);
                                        l.onResponse(null, false);
                                        mListeners.remove(l);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses the same lookup as getData, but keyed by digest plus type name. When a call joins an
     * existing entry, its own bmpProcess and cache are ignored and the first caller's values
     * apply.
     */
    public void getBitmap(String digest, String url, Presley.Listener<Bitmap> listener, BitmapProcess bmpProcess, BitmapType type, boolean cache) {
        OSBitmap bitmap = mBitmapWaiting.get(digest + type.name());

        if (bitmap == null) {
            bitmap = mBitmapCache.get(digest + type.name());
        }

        if (bitmap != null && bitmap.mBitmap != null) {
            if (listener != null) {
                listener.onResponse(bitmap.mBitmap, true);
            }
            return;
        }

        if (bitmap != null) {
            if (listener != null) {
                bitmap.mListeners.add(listener);
            }
            return;
        }

        new OSBitmap(digest, url, listener, bmpProcess, type, cache);
    }

    /**
     * Writes the decrypted object into the cache directory, named with the first 8 characters of
     * the digest plus the extension; e.g. digest "abcdefgh12" with "pdf" gives "abcdefgh.pdf". It
     * then passes a FileProvider URI, whose authority comes from the package_name string, to
     * userResponse. Any exception, such as null bytes after a failed download or a digest under 8
     * characters, is only logged, and userResponse is not called.
     */
    public void getLocalUri(String digest, String url, final String extension, final Response.Listener<Uri> userResponse) {
        getData(digest, url, new Presley.Listener<Data>() {
            @Override
            public void onResponse(Data response, boolean immediate) {
                try {
                    File f = new File(PQFActivity.getInstance().getCacheDir(), digest.substring(0, 8) + "." + extension);
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(response.getBytes());
                    out.close();
                    String fileProvider = PQFActivity.getInstance().getResources().getString(R.string.package_name);
                    Uri uri = FileProvider.getUriForFile(PQFActivity.getInstance(), fileProvider, f);
                    if (userResponse != null) {
                        userResponse.onResponse(uri);
                    }
                } catch (Exception e) {
                    Log.d("DIDI", "Exception " + e);
                }
            }
        });
    }
}
