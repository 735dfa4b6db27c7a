/*
 * Drives a wheel screen built on WheelViewV2 that has two submenu tabs, Actions and Overview.
 * onViewCreated finds the action icons by drawable tag and wires their click listeners. View and
 * Send gather up to 10 dent entries, resolve each to a URI and MIME type, and open a chooser. Play
 * gathers Spotify track URIs from up to 100 music entries and starts playback. Call and SMS use
 * the content's telephone number. The saved state is the WheelViewV2.Content that show() uses for
 * the wheel icon, and each asynchronous gather fires its final action only once its shared list
 * reaches the requested count.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.material.tabs.TabLayout;
import com.syvotia.android.client.PQFFilter;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.feed.DentContentActivity;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentEnumerator;
import com.syvotia.android.client.ui.moments.MomentsActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class WheelViewController extends PQFViewController {

    /**
     * Assigned by tag lookup in onViewCreated; fetchData touches actionCreate, so it relies on
     * onViewCreated having run first.
     */
    private WheelViewV2.ActionIcon actionCreate, actionPlay, actionView, actionSend, actionCall, actionSms;

    @Override
    protected void onDentCountChanged(String categoryString) {
        // Only a new layout pass is requested; the category string itself is not read here.
        mRootView.requestLayout();
    }

    @Override
    protected void setupMenus() {
        // The field and the view are both reset to index 0 before the base setup runs, and tab 0
        // is selected below, so the field, view and tab all start on Actions.
        mSubMenuOptionSelected = 0;
        ((WheelViewV2)mRootView).setSubMenu(0);

        super.setupMenus();

        TabLayout tabLayout = getActivity().findViewById(R.id.submenu_tabs);
        // Selecting the first tab keeps the visible tab in step with the index reset above.
        tabLayout.getTabAt(0).select();
    }

    @Override
    protected boolean hasSubmenuBackbutton() {
        return true;
    }

    /**
     * Pushes the newly selected index (0 = Actions, 1 = Overview, following getSubmenuOptions)
     * into the wheel view.
     */
    @Override
    protected void onSubMenuChanged() {
        ((WheelViewV2)mRootView).setSubMenu(mSubMenuOptionSelected);
    }

    @Override
    protected int[] getSubMenuTextColor() {
        return new int[] {0xFF919191, 0xFFFFFFFF};
    }

    @Override
    protected boolean hasToolBar() {
        return false;
    }

    @Override
    protected int backgroundColor() {
        return 0xFF4B475D;
    }

    @Override
    protected int subMenuHorizonalMarginInDevicePixels() {
        return 64;
    }

    @Override
    protected Object getState() {
        return mWheelViewContent;
    }

    @Override
    protected void setState(Object state) {
        // The cast means any saved state must be a WheelViewV2.Content or null, or a
        // ClassCastException is thrown.
        mWheelViewContent = (WheelViewV2.Content)state;
    }

    @Override
    public Padding needsPadding() {
        return Padding.NONE;
    }

    @Override
    protected boolean hasFilterLayout() {
        return false;
    }

    @Override
    protected View onCreateView( LayoutInflater inflater ) {
        return new WheelViewV2( getContext() );
    }


    /**
     * Copies the current filter, restricts it to the music category, and asks the enumerator for
     * entries 0 to 99. Each reply adds exactly one element to the shared list: a track URI, or
     * null when there is no entry or no Spotify data. Playback therefore happens only after all
     * 100 replies have arrived. The icon argument is not read here.
     */
    void doActionPlay(final WheelViewV2.ActionIcon actionIcon, String filter) {
        final PQFFilter pqfFilter = new PQFFilter( filter );
        pqfFilter.setCategories( Collections.singletonList( ZynappStyle.Category.music ) );
        String json = pqfFilter.toString();

        final ArrayList<String> uris = new ArrayList<>();
        DentEnumerator dentEnumerator = new DentEnumerator( json );
        // Example: if 3 entries carry Spotify data and the other 97 replies add null, the list is
        // cut down to 3 URIs, which then play as a playlist.
        for ( int i = 0; i < 100; i++ ) {
            dentEnumerator.getDentEntry(i, new DentEnumerator.Listener<DentEntry>() {
                void addUri(String uri) {
                    uris.add(uri);
                    if (uris.size() == 100) {
                        // remove(Object) drops only the first match, so it is repeated until no
                        // null remains.
                        while (uris.contains(null)) {
                            uris.remove(null);
                        }
                        Log.d("WHEEL_PLAY", "here");
                        // One URI plays directly and several go through a playlist; an empty list
                        // after the nulls are removed plays nothing.
                        if (uris.size() == 1 ) {
                            SpotifyRemoteSdk.play(uris.get(0));
                        } else if (uris.size() > 1) {
                            SpotifyRemoteSdk.playViaPlaylist(uris.toArray(new String[0]));
                        }
                    }
                }

                @Override
                public boolean onValidate(DentEntry response) {
                    return true;
                }

                @Override
                public void onResponse(DentEntry dentEntry, boolean onEnd) {
                    // A null entry marks a position past the end of the results, but it still has
                    // to count toward the 100 replies or the completion check would never fire.
                    if (dentEntry == null) {
                        // no more dent
                        addUri(null);
                        return;
                    }

                    dentEntry.getSpotifyData(new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject json) {
                            if (json == null) {
                                addUri(null);
                                return; // no spotify data
                            }
                            JSONObject jsonTrack = json.optJSONObject("track");
                            String uri = jsonTrack.optString("uri");

                            addUri(uri);
                        }
                    });
                }
            });
        }
    }

    void doAction(ArrayList<DentContentActivity.UriAndMimeType> uris, WheelViewV2.ActionIcon actionIcon, String intent) {
        ArrayList<Uri> UriArray = new ArrayList<>();
        String mimetype = null;

        for ( DentContentActivity.UriAndMimeType uriAndMimeType : uris ) {
            if (uriAndMimeType == null ) {
                continue;
            }
            if ( mimetype == null ) {
                mimetype = uriAndMimeType.mMimeType;
            } else if ( !mimetype.equals( uriAndMimeType.mMimeType ) ){
                mimetype = "*/*";
            }
            UriArray.add(uriAndMimeType.mUri);
        }
        if ( UriArray.isEmpty() ) {
            actionIcon.hideSpinner();
            return;
        }
        // A plain send of more than one URI is upgraded to the multiple-item send action, which
        // matches the EXTRA_STREAM list built below.
        if ( UriArray.size() > 1 && intent.equals( Intent.ACTION_SEND )) {
            intent = Intent.ACTION_SEND_MULTIPLE;
        }

        Intent actionIntent = new Intent();
        actionIntent.setAction(intent);
        actionIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Several URIs for a non-view action travel as an EXTRA_STREAM list. A view action carries
        // only the first URI as its data, even when more were collected. A single URI for any
        // other action goes as one EXTRA_STREAM.
        if (UriArray.size() > 1 && !intent.equals(Intent.ACTION_VIEW)) {
            actionIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UriArray);
            actionIntent.setType(mimetype);
        } else if (intent.equals(Intent.ACTION_VIEW)) {
            actionIntent.setDataAndType(UriArray.get(0), mimetype);
        } else {
            actionIntent.putExtra(Intent.EXTRA_STREAM, UriArray.get(0));
            actionIntent.setType(mimetype);
        }

        actionIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared From Zynapp");
        // EXTRA_ALLOW_MULTIPLE and the subject are added whatever the action and the item count.
        actionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        try {
            // The chooser gets an empty title, and a missing handler is reported with a toast
            // rather than thrown.
            PQFActivity.getInstance().startActivity(Intent.createChooser(actionIntent, ""));
        } catch ( ActivityNotFoundException anee ) {
            Toast.makeText(PQFActivity.getInstance(), "no application found to view this file", Toast.LENGTH_SHORT).show();
        }

        // The spinner is hidden on both the success path and the toast path, since the catch does
        // not return.
        actionIcon.hideSpinner();
    }

    /**
     * Requests entries 0 to 9 under the given filter. Each reply adds exactly one element to the
     * shared list, either a UriAndMimeType from dentAction or null for a missing entry, so a size
     * of 10 means every request has answered. The list then goes to the merging overload, which
     * skips the nulls.
     */
    private void doAction(final WheelViewV2.ActionIcon actionIcon, String filter, final String intent) {
        DentEnumerator dentEnumerator = new DentEnumerator( filter );
        final ArrayList<DentContentActivity.UriAndMimeType> uris = new ArrayList<>();

        for ( int i = 0; i < 10; i++ ) {
            dentEnumerator.getDentEntry(i, new DentEnumerator.Listener<DentEntry>() {
                @Override
                public boolean onValidate(DentEntry response) {
                    return true;
                }

                @Override
                public void onResponse(DentEntry dentEntry, boolean onEnd) {
                    if (dentEntry == null) {
                        // no more dent
                        uris.add(null);
                        // The count is checked after adding a null as well; otherwise a batch
                        // whose last reply is an end marker would never complete.
                        if (uris.size() == 10) {
                            doAction(uris, actionIcon, intent);
                        }
                        return;
                    }

                    DentContentActivity.dentAction(dentEntry, new Response.Listener<DentContentActivity.UriAndMimeType>() {

                        @Override
                        public void onResponse(DentContentActivity.UriAndMimeType uriAndMimetype) {
                            uris.add(uriAndMimetype);
                            if (uris.size() == 10) {
                                doAction(uris, actionIcon, intent);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

        final WheelViewV2 wheelViewV2 = (WheelViewV2)mRootView;
        // Each icon is found by its drawable resource id used as the view tag, and is then cast to
        // ActionIcon.
        actionView = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_view_button );
        actionSend = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_send_button );
        actionPlay = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_play_button );
        actionCreate = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_plus_button );
        actionCall = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_call );
        actionSms = (WheelViewV2.ActionIcon) wheelViewV2.findViewWithTag( R.drawable.wheel_view_action_sms );

        // The view and share listeners differ only in their tracking label. The action string
        // comes from each icon's mIntent, set further below, and the spinner shown here is hidden
        // again by doAction.
        View.OnClickListener actionClickView = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WheelViewV2.ActionIcon actionIcon = (WheelViewV2.ActionIcon)view;
                actionIcon.showSpinner();
                Mixpanel.trackShare( view.getContext(), "wheel-action", "view" );
                doAction( actionIcon, filterHandler.queryFilter().toString(), actionIcon.mIntent );
            }
        };
        View.OnClickListener actionClickShare = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WheelViewV2.ActionIcon actionIcon = (WheelViewV2.ActionIcon)view;
                actionIcon.showSpinner();
                Mixpanel.trackShare( view.getContext(), "wheel-action", "share" );
                doAction( actionIcon, filterHandler.queryFilter().toString(), actionIcon.mIntent );
            }
        };
        View.OnClickListener actionClickCall = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackShare( view.getContext(), "wheel-action", "call" );
                // The number is read from the wheel content when the click happens; a null number
                // does nothing, and this listener shows no spinner.
                String phoneNumber = mWheelViewContent.getContentProperty( "telephone_number");
                if (phoneNumber != null) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    try {
                        PQFActivity.getInstance().startActivity(callIntent);
                    } catch ( ActivityNotFoundException anee ) {
                        Toast.makeText(PQFActivity.getInstance(), "no application found to dial this number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        View.OnClickListener actionClickSms = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackShare( view.getContext(), "wheel-action", "sms" );
                String phoneNumber = mWheelViewContent.getContentProperty( "telephone_number");
                if (phoneNumber != null) {
                    // SMS uses a view action on an sms: URI, while the call listener above uses a
                    // dial action on a tel: URI.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    try {
                        PQFActivity.getInstance().startActivity(smsIntent);
                    } catch ( ActivityNotFoundException anee ) {
                        Toast.makeText(PQFActivity.getInstance(), "no application found to send a message", Toast.LENGTH_SHORT).show();
                    }
                }            }
        };

        // The View and Send listeners pass these strings into doAction, so they decide whether the
        // chooser views or shares.
        actionView.mIntent = Intent.ACTION_VIEW;
        actionSend.mIntent = Intent.ACTION_SEND;
        actionCall.mIntent = Intent.ACTION_DIAL;
        actionSms.mIntent = Intent.ACTION_VIEW;

        actionView.setOnClickListener(actionClickView);
        actionSend.setOnClickListener(actionClickShare);
        actionCall.setOnClickListener(actionClickCall);
        actionSms.setOnClickListener(actionClickSms);

        actionPlay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackShare( view.getContext(), "wheel-action", "play" );
                doActionPlay( (WheelViewV2.ActionIcon)view, filterHandler.queryFilter().toString() );
            }
        } );
        actionCreate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The create icon is collapsed and its animation paused before Moments opens;
                // fetchData clears the pause. The music count is taken from the per-category array
                // indexed by the enum ordinal.
                actionCreate.mScaleV = 0.0f;
                actionCreate.mPauseAnimation = true;
                MomentsActivity.startActivity( getContext(), filterHandler.queryFilter().toString(), mDentCount, mDentCountPerCategory[ ZynappStyle.Category.music.ordinal() ] );
            }
        } );
    }

    @Override
    public void fetchData() {
        super.fetchData();
        // Runs after the base fetch so the create icon's animation starts again once data is
        // reloaded.
        actionCreate.mPauseAnimation = false;
    }

    @Override
    public void show(int viewId, PQFActivity.DrillDownState drillDownState, PQFActivity.DrillDown drillDown) {
        super.show(viewId, drillDownState, drillDown);
        final WheelViewV2 wheelViewV2 = (WheelViewV2)mRootView;
        // The colour is applied and the old bitmap cleared at once, so the previous image is not
        // shown while the new one loads; the callback then sets the new bitmap and redraws.
        wheelViewV2.mWheelIcon.mColor = mWheelViewContent.getContentColor();
        wheelViewV2.mWheelIcon.mBitmap = null;
        wheelViewV2.mWheelIcon.invalidate();
        mWheelViewContent.getContentBitmap( new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                wheelViewV2.mWheelIcon.mBitmap = response;
                wheelViewV2.mWheelIcon.invalidate();
            }
        } );
    }

    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    public String getContentProperty(String property) {
        return null;
    }

    @Override
    protected int getTitle() {
        // Index 0 gives the action title, and any other index gives the overview title.
        return mSubMenuOptionSelected == 0 ? R.string.title_wheel_action : R.string.title_wheel_overview;
    }

    @Override
    protected boolean hasCategoryFilter() {
        return false;
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.WHEEL;
    }

    @Override
    protected Object[] getSubmenuOptions() {
        // The order of these labels fixes the indexes used by getTitle and setSubMenu: 0 is
        // Actions and 1 is Overview.
        return new String[] { "Actions", "Overview" };
    }

    @Override
    public String getSubmenuString() {
        return null;
    }
}
