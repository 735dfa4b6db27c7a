/*
 * Shows a share sheet over a blurred snapshot of the current screen and hands the content of a set
 * of feed entries to other apps. The static startActivity stores the description, the expanded
 * filter, the count and any entries in static fields, renders and blurs the screen, and only then
 * launches the activity, so onCreate always finds those fields set. onCreate uses the given
 * entries or loads them through a FeedCache, and gotDents asks for each entry's content URI. Each
 * answer is added to uris and lights up the buttons. ShareView then calls doAction, which turns
 * the collected URIs into a chooser intent.
 */
package com.syvotia.android.client.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentContentActivity;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedCache;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {
    ShareView mShareView;

    TextView mTVSongCount;
    TextView mTVDentCount;

    View mShareButton;
    View mOpenButton;

    /**
     * Static so startActivity can hand these values to the instance that onCreate builds later; a
     * second call overwrites them.
     */
    public static String mFilter;
    static String mDescription;
    public static int mDentCount;
    static Collection<DentEntry> mDents;

    /**
     * Full and blurred screen snapshots, set in the snapshot callback before the activity starts
     * and cleared again in finish.
     */
    static Bitmap mBackgound;
    static Bitmap mBackgroundBlurred;

    /**
     * Content URIs and MIME types collected from the entry requests, in the order the answers
     * arrive; entries may be null and are skipped in doAction.
     */
    ArrayList<DentContentActivity.UriAndMimeType> uris;


    /**
     * Does not start the activity straight away: the launch happens inside the snapshot callback,
     * after both background bitmaps are ready, so onCreate can use them.
     */
    public static void startActivity(final PQFActivity context, String description, String filter, int dent_count, Collection<DentEntry> dents) {
        mDescription = description;
        Filter f = new Filter(filter);
        mFilter = f.expandGroup(new Filter.Group("0+0")).toString();
        mDentCount = dent_count;
        mDents = dents;

        View root = PQFActivity.getInstance().findViewById(R.id.drawer_layout);
        context.renderViewToBitmap(root, 4, new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(@Nullable Bitmap snapshot) {
                mBackgound = snapshot;
                // The blurred copy has the snapshot's exact size, so both backgrounds line up when
                // ShareView fades between them.
                mBackgroundBlurred = Bitmap.createBitmap(mBackgound.getWidth(), mBackgound.getHeight(), Bitmap.Config.ARGB_8888);

                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, mBackgound);
                Allocation output = Allocation.createTyped(rs, input.getType());

                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // ScriptIntrinsicBlur accepts radii only up to 25, so the dp-based radius is
                // capped there; a larger value would make setRadius throw.
                float radius = ImageUtils.pxFromDp(8);
                if (radius > 25) {
                    radius = 25;
                }
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(mBackgroundBlurred);

                // No animation flag and a (0, 0) transition, so the new window appears exactly
                // over the screen that was just captured.
                Intent intent = new Intent(context, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                context.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Drops the static bitmaps so they are not kept once the sheet closes, and again turns off the
     * exit transition.
     */
    @Override
    public void finish() {
        mBackgound = null;
        mBackgroundBlurred = null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shareactivity);

        mShareView = findViewById(R.id.moments);
        // Puts the sheet straight into the pop-up state, so ShareView's frame loop animates it in
        // from the bottom as soon as it is attached.
        mShareView.mState = ShareView.State.POPPING_UP;
        findViewById(R.id.background).setBackground(new BitmapDrawable(getResources(), mBackgound));
        findViewById(R.id.blurred).setBackground(new BitmapDrawable(getResources(), mBackgroundBlurred));
        mShareView.mShareActivity = this;

        TextView tv = findViewById(R.id.description);
        tv.setText(mDescription);

        mTVSongCount = findViewById(R.id.song_count);
        mTVDentCount = findViewById(R.id.dent_count);

        // Both counters start at 0 of the expected count; the buttons stay half transparent until
        // the first content answer arrives.
        mTVSongCount.setText(String.format("- 0/%d items", mDentCount));
        mTVDentCount.setText(String.format("- 0/%d items", mDentCount));

        findViewById(R.id.chooser_share).setVisibility(View.VISIBLE);

        mShareButton = findViewById(R.id.share_button);
        mOpenButton = findViewById(R.id.open_button);

        mShareButton.setAlpha(0.5f);
        mOpenButton.setAlpha(0.5f);

        uris = new ArrayList<>();

        // Entries passed to startActivity are used directly; otherwise they are loaded with the
        // stored filter, and gotDents runs only on the GOT_DENTS event.
        if (mDents != null) {
            gotDents();
        } else {
            new FeedCache(null, mFilter, true, new FeedCache.Listener() {
                @Override
                public void onCacheUpdated(FeedCache cache, FeedCache.Event ev) {
                    if (ev == FeedCache.Event.GOT_DENTS) {
                        mDents = cache.getArrayList();
                        gotDents();
                    }
                }
            });
        }
    }

    /**
     * Starts one content request per entry and returns without waiting; each answer grows uris,
     * refreshes both counters and makes the buttons fully opaque.
     */
    void gotDents() {
        int loaded = 0;
        for (DentEntry dent : mDents) {
            DentContentActivity.dentAction(dent, new Response.Listener<DentContentActivity.UriAndMimeType>() {
                @Override
                public void onResponse(DentContentActivity.UriAndMimeType response) {
                    uris.add(response);
                    // The first counter only ever shows 0 or 1 of the total; the second shows how
                    // many answers have come in.
                    mTVSongCount.setText(String.format("- %d/%d items", uris.size() > 0 ? 1 : 0, mDentCount));
                    mTVDentCount.setText(String.format("- %d/%d items", uris.size(), mDentCount));
                    mShareButton.setAlpha(1f);
                    mOpenButton.setAlpha(1f);
                }
            });
            loaded ++;
            // only the first 10 dents are fetched
            if (loaded == 10) {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call the default back handling: it starts the slide-down animation, and
        // ShareView calls finish once the sheet is fully down.
        mShareView.mState = ShareView.State.POPPING_DOWN;
    }

    /**
     * Builds a chooser intent from the collected URIs, using action ACTION_VIEW for open or
     * ACTION_SEND for share. Content cards are turned into vCard text, and track objects of the
     * one named type are turned into their URL text (for sharing only). All other content goes out
     * as stream extras, or as data when viewing.
     */
    void doAction(String action) {
        ArrayList<Uri> uriNoNulls = new ArrayList<>();
        String mimeType = null;
        // Walks a copy of uris, so answers that arrive while this runs are simply left out.
        for (DentContentActivity.UriAndMimeType item : new ArrayList<>(uris)) {
            if (item == null) {
                continue;
            }
            if (mimeType == null) {
                mimeType = item.mMimeType;
            } else if (mimeType.equals(item.mMimeType) == false) {
                mimeType = "*/*"; // mixed types fall back to a wildcard
            }
            uriNoNulls.add(item.mUri);
        }

        // Nothing is done until at least one non-null answer has arrived.
        if (uriNoNulls.size() == 0) {
            return;
        }

        // Two or more URIs turn ACTION_SEND into ACTION_SEND_MULTIPLE; ACTION_VIEW is kept and
        // later opens only the first URI.
        if (uriNoNulls.size() > 1 && action.equals(Intent.ACTION_SEND)) {
            action = Intent.ACTION_SEND_MULTIPLE;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(action);
        // Grants the receiving app read access to the content URIs carried by the intent.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared From Zynapp");
        sharingIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // For ACTION_VIEW the type is set later with setDataAndType, because setType on its own
        // would clear the data URI.
        if (Intent.ACTION_VIEW.equals(action) == false) {
            sharingIntent.setType(mimeType);
        }

        // Each URI holds a jCard JSON array on its first line, which is parsed and written again
        // as vCard 3.0 text. Entries that fail to read or parse are skipped, and only the first
        // card that succeeds is sent as text.
        if (mimeType.equals("application/vcard+json")) {
            ArrayList<String> vcards = new ArrayList<>();
            for (Uri uri : uriNoNulls) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)))) {
                    JSONArray vcard_json = new JSONArray(reader.readLine());
                    Log.d("DIDI", vcard_json.toString());
                    VCard vcard = Ezvcard.parseJson(vcard_json.toString()).first();
                    String vcard_text = Ezvcard.write(vcard).version(VCardVersion.V3_0).go();
                    vcards.add(vcard_text);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (vcards.isEmpty()) {
                return;
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, vcards.get(0));
            sharingIntent.setType("text/x-vcard");
            Intent openInChooser = Intent.createChooser(sharingIntent, "");
            try {
                startActivity(openInChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "no application found to view this file", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Each URI holds one JSON object on its first line; the link at
        // track.external_urls.spotify is collected and shared as plain text, one line per entry.
        if ("application/x.listening.vnd.spotify.play-history-object".equals(mimeType) && !action.equals(Intent.ACTION_VIEW)) {
            ArrayList<String> spotifyUrlNoNulls = new ArrayList<>();
            for (Uri uri : uriNoNulls) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)))) {
                    JSONObject track_obj = new JSONObject(reader.readLine());
                    String url = track_obj.optJSONObject("track").optJSONObject("external_urls").optString("spotify");
                    if (url != null) {
                        spotifyUrlNoNulls.add(url);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (spotifyUrlNoNulls.isEmpty()) {
                return;
            }
            if (uriNoNulls.size() > 1) {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", spotifyUrlNoNulls));
                sharingIntent.setType("text/plain");
            } else {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, spotifyUrlNoNulls.get(0));
                sharingIntent.setType("text/plain");
            }
        } else {
            // Several URIs go as a stream list; for viewing, only the first URI is opened with the
            // common type; a single share sends that one stream.
            if (uriNoNulls.size() > 1 && !action.equals(Intent.ACTION_VIEW)) {
                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriNoNulls);
            } else if (action.equals(Intent.ACTION_VIEW)) {
                sharingIntent.setDataAndType(uriNoNulls.get(0), mimeType);
            } else {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uriNoNulls.get(0));
            }
        }

        Intent openInChooser = Intent.createChooser(sharingIntent, "");
        try {
            startActivity(openInChooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "no application found to view this file", Toast.LENGTH_SHORT).show();
        }
    }
}
