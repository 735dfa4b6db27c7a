package com.syvotia.android.client.ui.feed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen viewer for one dent. Images are shown here and mail, text, SMS and call bodies are
 * shown as HTML or text; any other content is handed to an external viewer. The dent arrives through a
 * static field, so startActivity(DentHolder) must run first.
 *
 * The static dentAction methods also serve the share and wheel screens: they fetch a dent's
 * content from object storage (through gettemporaryurl), store it decrypted in the cache
 * directory and give its FileProvider Uri together with its MIME type.
 */
public class DentContentActivity extends AppCompatActivity {

    /**
     * A dent's content as a local Uri and the MIME type to open it with.
     */
    public static class UriAndMimeType {
        public Uri mUri;
        public String mMimeType;

        UriAndMimeType(Uri uri, String mimeType) {
            mUri = uri;
            mMimeType = mimeType;
        }
    }

    static DentEntry mDentEntry;

    public static void startActivity(DentHolder holder) {
        mDentEntry = holder.mDentEntry;

        PQFActivity.getInstance().startActivity(new Intent(PQFActivity.getInstance(), DentContentActivity.class));
    }

    /**
     * Resolves the dent's content to a local Uri and MIME type. The listener gets null for a dent
     * without stored content. A failed download does not call the listener.
     */
    public static void dentAction(DentEntry dent, final Response.Listener<UriAndMimeType> listener) {
        if (dent.getDigest() == null) {
            listener.onResponse(null);
            return;
        }

        // An unknown MIME type opens as anything; a generic binary type is guessed from the title.
        final String mimeType = dent.getMimeType() == null ? "*/*" : dent.getMimeTypeOrGuess();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            extension = "bin";
        }

        OS.i().getLocalUri(dent.getDigest(), dent.getUrl(), extension, new Response.Listener<Uri>() {
            @Override
            public void onResponse(Uri uri) {
                listener.onResponse(new UriAndMimeType(uri, mimeType));
            }
        });
    }

    /**
     * Resolves the dent's content and hands it to an app chosen by the user for the intent
     * action, e.g. ACTION_VIEW. A null context starts the chooser from the main activity.
     */
    public static void dentAction(DentEntry dent, final String intentAction, Context context) {
        final Context startContext = context == null ? PQFActivity.getInstance() : context;

        dentAction(dent, new Response.Listener<UriAndMimeType>() {
            @Override
            public void onResponse(UriAndMimeType uriAndMimeType) {
                if (uriAndMimeType == null) {
                    Toast.makeText(startContext, "this item has no content to open", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(intentAction);
                // Lets the chosen app read the content uri.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Intent.ACTION_VIEW.equals(intentAction)) {
                    intent.setDataAndType(uriAndMimeType.mUri, uriAndMimeType.mMimeType);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, uriAndMimeType.mUri);
                    intent.setType(uriAndMimeType.mMimeType);
                }

                try {
                    startContext.startActivity(Intent.createChooser(intent, ""));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(startContext, "no application found to view this file", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    FrameLayout mRootView;
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRootView = new FrameLayout(this);
        mRootView.setBackgroundColor(0xFF000000);
        mProgressBar = new ProgressBar(this);
        mRootView.addView(mProgressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(mRootView);

        // After a process restart the static dent is gone.
        if (mDentEntry == null) {
            finish();
            return;
        }

        switch (mDentEntry.getViewHolderType()) {
            case 1:
                showImage(mDentEntry);
                break;
            case 0:
            case 3:
            case 10:
            case 11:
                showBody(mDentEntry);
                break;
            default:
                // Other content (documents, songs, tracks, contacts) opens elsewhere. The
                // chooser starts from the main activity, because this one finishes at once.
                dentAction(mDentEntry, Intent.ACTION_VIEW, null);
                finish();
                break;
        }
    }

    /**
     * Downloads the full image, then decodes it off the main thread, scaled down to the screen
     * and turned upright by its EXIF orientation.
     */
    void showImage(DentEntry dent) {
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mRootView.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        OS.i().getData(dent.getDigest(), dent.getUrl(), new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(final OS.Data data, boolean immediate) {
                OS.i().mBitmapDecodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte[] bytes = data.getBytes();
                        if (bytes == null) {
                            return;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                        // Halve the size until it is no more than twice the larger screen side.
                        int maxSide = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
                        int sampleSize = 1;
                        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
                            sampleSize *= 2;
                        }
                        options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (bitmap == null) {
                            return;
                        }
                        final Bitmap upright = ImageUtils.getRotatedBitmap(bitmap, ImageUtils.getImageOrientation(bytes));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                                imageView.setImageBitmap(upright);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The text that the feed's rows read from a record: an SMS's message, a call's peer and
     * duration as hh:mm:ss, an event's title. Other bodies, and records that do not parse, stay
     * as they are.
     */
    static String readable(DentEntry dent, String content) {
        try {
            switch (String.valueOf(dent.getContentType())) {
                case "application/x.sms":
                    return new JSONObject(content).optString("content");
                case "application/x.call-log":
                    JSONObject call = new JSONObject(content);
                    long duration = call.getLong("duration");
                    return call.getString("peer") + " " + String.format("%02d:%02d:%02d", duration / 3600, duration % 3600 / 60, duration % 60);
                case "application/calendar+json":
                    return dent.getTitle();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Shows the mail or text body: text/html in a WebView, anything else as plain text.
     */
    void showBody(DentEntry dent) {
        dent.getRemoteContent(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressBar.setVisibility(View.GONE);

                String content = new String(Base64.decode(DarcyUtils.optString(response, "content"), 0), StandardCharsets.UTF_8);
                String contentType = DarcyUtils.optString(response, "contentType");

                if ("text/html".equals(contentType)) {
                    WebView webView = new WebView(DentContentActivity.this);
                    webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
                    mRootView.addView(webView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    TextView textView = new TextView(DentContentActivity.this);
                    int padding = (int) ImageUtils.pxFromDp(16);
                    textView.setPadding(padding, padding, padding, padding);
                    textView.setTextColor(0xFF000000);
                    textView.setText(readable(dent, content));
                    ScrollView scrollView = new ScrollView(DentContentActivity.this);
                    scrollView.setBackgroundColor(0xFFFFFFFF);
                    scrollView.addView(textView);
                    mRootView.addView(scrollView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DIDI", error.toString());
                Toast.makeText(DentContentActivity.this, "the content could not be loaded", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
