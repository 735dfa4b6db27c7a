/*
 * Shows a panel of actions that slides up from the bottom over a blurred backdrop, and runs the
 * playlist and topic creation those actions start. mAnimateT is the shared position: 0 hides the
 * panel below the view and 1 shows 60% of the view's height. doFrame moves it every frame toward a
 * target picked by mState, while onScroll sets it straight from the finger. Touches go through a
 * GestureDetectorCompat, whose onDown and onSingleTapUp hit-test the close, playlist and topic
 * buttons. Creating a playlist first makes the playlist, then uploads its cover, then collects
 * unique track URIs and adds them in chunks of 100.
 */
package com.syvotia.android.client.ui.moments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PQFFilter;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.spotify.SpotifyWebApi;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentEnumerator;
import com.syvotia.android.client.ui.loaders.Spinner;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class MomentsView extends FrameLayout implements Choreographer.FrameCallback, GestureDetector.OnGestureListener {
    /**
     * POPPING_UP and POPPING_DOWN pull the panel toward open and closed in doFrame. SCROLLING
     * lasts while a finger drags it. FINISHING follows the call to finish the activity. Any other
     * state applies no pull, so leftover velocity just dies away.
     */
    enum State {
        DOWN,
        POPPING_UP,
        POPPING_DOWN,
        UP,
        SCROLLING,
        FINISHING
    }

    /**
     * Starts in DOWN with position and velocity at 0, so the panel stays fully below the view
     * until a touch moves it.
     */
    State mState = State.DOWN;
    /**
     * Can go above 1 after a drag or an overshoot. Only the alpha is clamped, and the translation
     * uses the raw value.
     */
    float mAnimateT = 0;
    /**
     * Change in position per frame, scaled by 0.6 after each frame, so a pull with no new force
     * fades out quickly.
     */
    float mAnimateV = 0;

    View mBlurred;
    View mChooser;
    View mChooserClose;
    View mCreatePlaylistButton;
    View mCreateTopicButton;
    TextView mDescription;
    MomentsActivity mMomentsActivity;

    public MomentsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // onTouchEvent hands every event to this detector, and this view is its listener for the
        // gesture callbacks below.
        mDetector = new GestureDetectorCompat(context, this);
    }



    // MUSIC PLAYLIST

    String mPlaylistId;
    /**
     * mPlaylistId must already hold the id that createPlaylist received. Does nothing if the
     * chooser has no JPEG.
     */
    void doUpload(final ImageChooser chooser) {
        String jpeg = chooser.getJpeg();
        if(jpeg==null) {
            return;
        }

        SpotifyWebApi.uploadCustomPlaylistCoverImage(
                mPlaylistId,

                chooser.getJpeg(),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }
        );
    }

    /**
     * Built in onFinishInflate from the current filter narrowed to the music category.
     */
    DentEnumerator mDentEnumeratorMusic;
    /**
     * Track URIs in the order they are added to the playlist. mTrackSet mirrors it so that each
     * URI goes in only once.
     */
    ArrayList<String> mTrackUris = new ArrayList<String>();
    HashSet<String> mTrackSet = new HashSet<String>();
    /**
     * One count for each finished lookup. Their sum, compared with the song count, shows which
     * callback arrives last.
     */
    int mErrors=0;
    int mSuccess=0;
    /**
     * Starts one asynchronous lookup for each of the first MomentsActivity.mSongCount music
     * entries, after clearing the results of any earlier run. Each lookup ends as a success or an
     * error, and only the final one shows the toast, leaves the screen and adds the tracks. With a
     * count of 0 no callback runs, so nothing is added and no toast appears.
     */
    void spotifyPlaylistGetAllIds() {
        mTrackUris.clear();
        mTrackSet.clear();

        mErrors=0;
        mSuccess=0;

        // Fixed here so every callback compares against the same total, even if the static count
        // changes later.
        final int count = MomentsActivity.mSongCount;
        for(int i=0; i< count; i++) {
            mDentEnumeratorMusic.getDentEntry(
                    i,
                    new DentEnumerator.Listener<DentEntry>() {
                        @Override
                        public boolean onValidate(DentEntry entry) {
                            // Takes every entry without filtering.
                            return true;
                        }

                        @Override
                        public void onResponse(DentEntry entry, boolean fromCache) {
                            final Response.Listener<JSONObject> listener =
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // A null entry is also routed here with a null
                                            // response, so it counts as an error and the total can
                                            // still be reached.
                                            if(response==null) {
                                                mErrors++;
                                            }
                                            else {
                                                mSuccess++;

                                                JSONObject track = response.optJSONObject("track");
                                                String uri = track.optString("uri");
                                                // Inserts at the front, so the list ends up in
                                                // reverse order of arrival. For example, URIs
                                                // arriving as A, B, C are stored as C, B, A. A
                                                // repeated URI is skipped.
                                                if(!mTrackSet.contains(uri)) {
                                                    mTrackUris.add(0, uri);
                                                    mTrackSet.add(uri);
                                                }
                                            }

                                            // Stops every callback except the one that completes
                                            // the total.
                                            if(mSuccess + mErrors != count) {
                                                return;
                                            }
                                            Toast.makeText(PQFActivity.getInstance(), "your playlist has been created!", Toast.LENGTH_LONG).show();

                                            ((Activity)getContext()).onBackPressed();

                                            // add the tracks in chunks of at most 100
                                            int start=0;
                                            // Splits the list into chunks of at most 100 URIs.
                                            // With 250 URIs the chunks are (start 0, length 100),
                                            // (100, 100) and (200, 50). With exactly 200, the
                                            // second chunk keeps length 100 because 100 + 100 is
                                            // not less than 200.
                                            while(start < mTrackUris.size() ) {
                                                int length = 100;
                                                if(start + length < mTrackUris.size()) {
                                                }
                                                else {
                                                    length = mTrackUris.size() - start;
                                                }

                                                String[] tracks = mTrackUris.subList(start, start + length).toArray(new String[length]);
                                                SpotifyWebApi.addTracksToPlaylist(
                                                        mPlaylistId,
                                                        tracks,
                                                        false,
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                            }
                                                        }
                                                );
                                                start+=length;
                                            }
                                        }
                                    };
                            // Sends a missing entry through the same listener so it is counted
                            // like a failed lookup.
                            if(entry==null) {
                                listener.onResponse(null);
                                return;
                            }
                            entry.getSpotifyData(listener);
                        }
                    }
            );
        }
    }


    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mBlurred = findViewById(R.id.blurred);
        // Hides the backdrop before the first frame, because doFrame only sets its alpha once the
        // frame callback is running.
        mBlurred.setAlpha(0);
        mChooser = findViewById(R.id.chooser);
        mChooserClose = findViewById(R.id.chooser_close);
        mCreatePlaylistButton = findViewById(R.id.chooser_open);
        mCreateTopicButton = findViewById(R.id.chooser_share);
        mDescription = (TextView) findViewById(R.id.description);

        // Copies the screen's filter and limits it to music, so the enumerator only returns music
        // entries for the playlist.
        PQFFilter f = new PQFFilter();
        f.push(MomentsActivity.mFilter);
        ArrayList<ZynappStyle.Category> categories = new ArrayList<ZynappStyle.Category>();
        categories.add(ZynappStyle.Category.music);
        f.setCategories(categories);
        mDentEnumeratorMusic = new DentEnumerator(f.toString());
    }


    /**
     *
     * Choreographer
     *
     */
    @Override public void doFrame(long frameTimeNanos) {
        // Posts itself again first, so it runs on every frame until onDetachedFromWindow removes
        // it.
        Choreographer.getInstance().postFrameCallback(this);

        // A spring with stiffness 0.1 toward 1 or 0. Going up from rest at 0: V becomes 0.1, T
        // 0.1, and V decays to 0.06. On the next frame V becomes 0.06 + 0.09 = 0.15 and T becomes
        // 0.25.
        switch(mState) {
            case POPPING_UP:
                mAnimateV -= 0.1f * (mAnimateT - 1.0f);
                break;

            case POPPING_DOWN:
                mAnimateV -= 0.1f * (mAnimateT - 0.0f);
                break;
        }

        // Moves the position by the velocity, then damps the velocity. Damping after the move
        // means the force added this frame takes full effect at once.
        mAnimateT += mAnimateV;
        mAnimateV *= 0.6f;

        float t = mAnimateT;
        // Clamps only the value used for alpha, because alpha cannot go above 1.
        if(t>1) t=1;

        mBlurred.setAlpha(t);
        // Maps position to offset as height minus T times 0.6 times height. With a height of 1000,
        // T = 1 gives 400, T = 0 gives 1000 (fully hidden) and T = 0.5 gives 700.
        mChooser.setTranslationY(getHeight() - mAnimateT * 0.6f * getHeight() );

        // When the close spring reaches 0 the activity finishes. Switching to FINISHING stops
        // finish from being called again on later frames.
        if(mState == State.POPPING_DOWN) {
            if(mAnimateT<=0) {
                mMomentsActivity.finish();
                mState = State.FINISHING;
            }
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame loop, which keeps itself going from inside doFrame.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop. Without this the Choreographer would keep calling into a detached view.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }



    /**
     *
     * Touch
     *
     */
    private GestureDetectorCompat mDetector;

    /**
     * On release or cancel, resets the button highlights first. A drag snaps open if more than
     * half shown and otherwise closes, which finishes the activity. This runs before the detector
     * sees the event, so a tap's onSingleTapUp can still override the snap, for example with
     * POPPING_DOWN from the close button. Always returns true so the view gets the whole gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            mChooserClose.setBackgroundColor(0xffd8d8d8);
            mCreatePlaylistButton.setBackgroundColor(0xffffffff);
            mCreateTopicButton.setBackgroundColor(0xffffffff);

            if(mState == State.SCROLLING) {
                mState = mAnimateT > 0.5f ? State.POPPING_UP : State.POPPING_DOWN;
            }
        }
        this.mDetector.onTouchEvent(event);
        return true;
    }
    @Override public boolean onFling(MotionEvent event1, MotionEvent event2,
                                     float velocityX, float velocityY) {
        // Flings are ignored, and the release is handled by the snap in onTouchEvent.
        return false;
    }

    void _setScrollY(float y) {
        // Clamps at 0 so the panel cannot be dragged above the top of this view.
        mChooser.setTranslationY( y<0 ? 0 : y );
    }
    float _getScrollY() {
        return mChooser.getTranslationY();
    }
    /**
     * distanceY is positive when the finger moves up, so subtracting it raises the panel. The new
     * offset is then turned back into a position with the inverse of doFrame's formula. With
     * height 1000 and offset 700, T = 300 / 600 = 0.5. Because the offset never goes below 0, T
     * tops out near 1.67.
     */
    @Override public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        _setScrollY(_getScrollY() - distanceY);
        float y = _getScrollY();
        float h = getHeight();
        float t = (h-y)/(0.6f*h);
        mAnimateT = t;

        return true;
    }

    @Override public void onLongPress(MotionEvent event) {
    }
    @Override public void onShowPress(MotionEvent event) {
    }

    /**
     * Turns the touch point from view coordinates into screen coordinates by adding this view's
     * global origin, then checks it against the close button's on-screen rectangle. The other
     * button handlers below use the same test.
     */
    void chooser_onDown(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mChooserClose.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            mChooserClose.setBackgroundColor(0xffe0e0e0);
        }
    }
    void chooser_onUp(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mChooserClose.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            // Starts closing. doFrame finishes the activity once the position reaches 0.
            mState = State.POPPING_DOWN;
        }
    }
    void createplaylist_onDown(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mCreatePlaylistButton.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            mCreatePlaylistButton.setBackgroundColor(0xffd8d8d8);
        }
    }

    int mPlaylistCreateState;
    /**
     * Opens the playlist dialog. On OK it creates the playlist, stores the returned id, and only
     * then uploads the cover and collects tracks, since both of those need mPlaylistId.
     */
    void createPlaylist() {
        Dialog d = new Dialog(
                getContext(),
                R.layout.playlist_select_edit,
                new OnClickListener() {
                    @Override public void onClick(final View v) {
                        switch (v.getId()) {
                            case R.id.ok_click:
                                Mixpanel.trackShare(getContext(), "wheel-action", "create playlist");
                                Toast.makeText(PQFActivity.getInstance(), "wait while your playlist is being created!", Toast.LENGTH_LONG).show();
                                mPlaylistCreateState = 0;

                                // Reads the name from the dialog through the clicked view's root
                                // view, because the listener has no reference to the dialog.
                                String name = ((EditText) v.getRootView().findViewById(R.id.topic_name)).getText().toString();
                                SpotifyWebApi.createPlaylist(
                                        name,
                                        false,
                                        false,
                                        name,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                mPlaylistId = response;

                                                View rootview = v.getRootView();
                                                doUpload((ImageChooser) rootview.findViewById(R.id.chooser_view));
                                                spotifyPlaylistGetAllIds();
                                            }
                                        }
                                );
                                break;
                        }
                    }
                }
        );
        EditText ev = (EditText) d.findViewById(R.id.topic_name);
        // Pre-fills the name with a description of the current filter, which the user can edit
        // before confirming.
        ev.setText(new Filter(MomentsActivity.mFilter).getFilterDescription());

        ImageChooser ic = (ImageChooser) d.findViewById(R.id.chooser_view);
        Spinner s = (Spinner) d.findViewById(R.id.progress);
        ((TextView)d.findViewById(R.id.text_ok)).setText("Create");
        ic.bindToPlaylist(s, MomentsActivity.mFilter);
        d.show();
    }
    void createplaylist_onUp(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mCreatePlaylistButton.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            createPlaylist();
        }
    }
    void createtopic_onDown(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mCreateTopicButton.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            mCreateTopicButton.setBackgroundColor(0xffd8d8d8);
        }
    }

    /**
     * Opens the topic dialog. The image chooser gets the filter widened to the music and media
     * categories, while the request sends the unchanged MomentsActivity.mFilter.
     */
    void createTopic() {
        final String filter = MomentsActivity.mFilter;
        PQFFilter photoFilter = new PQFFilter();
        photoFilter.push(filter);
        ArrayList<ZynappStyle.Category> categories = new ArrayList<ZynappStyle.Category>();
        categories.add(ZynappStyle.Category.music);
        categories.add(ZynappStyle.Category.media);
        photoFilter.setCategories(categories);

        Dialog d = new Dialog(
                getContext(),
                R.layout.topics_select_edit,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Expects the clicked view's tag to hold its Dialog. The digest and name
                        // are read before the id check, on every click.
                        Dialog d = (Dialog) v.getTag();
                        ImageChooser ic = (ImageChooser) d.findViewById(R.id.chooser_view);
                        final String digest = ic.getDigest();
                        final String name = ((EditText) d.findViewById(R.id.topic_name)).getText().toString();
                        switch (v.getId()) {
                            case R.id.ok_click:
                                Mixpanel.trackShare(getContext(), "wheel-action", "create topic");

                                CreateTopicRequest request = new CreateTopicRequest(
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                Log.d("CREATE_TOPIC", "success");
                                                // The saved dialog appears 500 ms after the
                                                // request succeeds.
                                                ZynappActivity.getHandler().postDelayed(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Dialog d = new Dialog(
                                                                        getContext(),
                                                                        R.layout.topics_saved_success,
                                                                        new OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                            }
                                                                        }
                                                                );
                                                                d.show();
                                                            }
                                                        },
                                                        500
                                                );
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A failure is only logged, with no message shown to
                                                // the user.
                                                Log.d("CREATE_TOPIC", "fail");
                                            }
                                        },
                                        filter,
                                        name,
                                        digest,
                                        "Saved"
                                );
                                // Queued without waiting; the result only arrives through the
                                // listeners above.
                                request.addToQueue();
                                break;
                        }
                    }
                }
        );

        ImageChooser ic = (ImageChooser) d.findViewById(R.id.chooser_view);
        Spinner s = (Spinner) d.findViewById(R.id.progress);
        ((TextView)d.findViewById(R.id.text_ok)).setText("Create");
        ((EditText) d.findViewById(R.id.topic_name)).setText(new Filter(MomentsActivity.mFilter).getFilterDescription());
        ((TextView) d.findViewById(R.id.text_info_1)).setText("Create Topic");
        ic.bindToTopic(s, photoFilter.toString(), null, null, "user", 1);
        d.show();
    }

    void createtopic_onUp(MotionEvent event) {
        Rect tmp = new Rect();
        getGlobalVisibleRect(tmp);
        float x = (float)event.getX() + tmp.left;
        float y = (float)event.getY() + tmp.top;

        tmp = new Rect();
        mCreateTopicButton.getGlobalVisibleRect(tmp);
        if(tmp.contains((int)x, (int)y)) {
            createTopic();
        }
    }

    /**
     * Every touch-down switches to SCROLLING and clears the velocity, so the spring stops at once
     * and the drag takes over from the current position. It also highlights whichever button is
     * under the finger.
     */
    @Override public boolean onDown(MotionEvent event) {
        mState = State.SCROLLING;
        mAnimateV = 0;

        chooser_onDown(event);
        createplaylist_onDown(event);
        createtopic_onDown(event);

        return false;
    }

    /**
     * Runs the action of whichever button contains the lift point. A release outside all three
     * only gets the snap from onTouchEvent.
     */
    @Override public boolean onSingleTapUp(MotionEvent event) {
        chooser_onUp(event);
        createplaylist_onUp(event);
        createtopic_onUp(event);

        return false;
    }
}
