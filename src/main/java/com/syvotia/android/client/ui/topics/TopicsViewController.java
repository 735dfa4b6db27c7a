/*
 * Drives a topics screen whose root view is a TopicsContainerView of topic bubbles, and adds a
 * selection mode in which picked topics can be saved, edited, deleted or shared. selectionMode
 * clears the selection and wires four action buttons. selectionChanged enables each button by
 * raising its alpha to 1, and every click handler ignores a tap on a button still at half alpha.
 * Save and delete send one request per selected topic and refetch once all have answered.
 * getSelectedFilter fills the content fields that getContentDisplayValue and getContentBitmap read
 * later, so it must run before them.
 */
package com.syvotia.android.client.ui.topics;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PQFFilter;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.feed.FeedCache;
import com.syvotia.android.client.ui.loaders.Spinner;
import com.syvotia.android.client.ui.moments.ImageChooser;
import com.syvotia.android.client.ui.moments.RemoveTopicRequest;
import com.syvotia.android.client.ui.moments.UpdateTopicRequest;
import com.syvotia.android.client.ui.share.ShareActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicsViewController extends PQFViewController
{
    /**
     * Holds the current selection. Only its values are read here, and edit and share act on a
     * single entry. Every selectionMode call clears it.
     */
    HashMap<String, Topic> mSelected = new HashMap<>();
    /**
     * Holds one FeedCache per topic. selectionChanged creates each one the first time that topic
     * is the only one selected. Later single selections reuse the cache and refresh it.
     */
    HashMap<Topic, FeedCache> mFeedCaches = new HashMap<>();

    @Override
    protected Object[] getSubmenuOptions()
    {
        // "Saved" is compared against the current submenu in selectionChanged, and saveTopic
        // writes it into a topic's categories.
        return new String[]  { "Discover", "Saved" };
    }

    @Override
    protected int getSubMenuHorizontalPaddingInDp()
    {
        return 64;
    }

    @Override
    protected PQFActivity.ViewControllerType getType()
    {
        return PQFActivity.ViewControllerType.TOPICS;
    }

    @Override
    public Padding needsPadding()
    {
        return Padding.NONE;
    }

    @Override
    protected Object getState()
    {
        // No view state is kept, and setState discards what it receives, so nothing is restored
        // for this screen.
        return null;
    }

    @Override
    protected void setState(Object state)
    {
    }

    @Override
    protected boolean hasFilterLayout()
    {
        return false;
    }

    @Override
    protected boolean hasCategoryFilter()
    {
        return false;
    }

    @Override
    protected int getTitle()
    {
        return R.string.title_topics;
    }

    @Override
    protected PQFActivity.LoadingState getLoading()
    {
        // The container view reports whether it is still loading, and that is shown as background
        // loading rather than as a blocking load.
        if (((TopicsContainerView) mRootView).isLoading())
            return PQFActivity.LoadingState.LOADING_IN_BACKGROUND;
        else
            return PQFActivity.LoadingState.LOADED;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater)
    {
        // With a null parent and no attaching, the root view's layout_ attributes from the XML are
        // not applied by the inflater.
        mRootView = inflater.inflate(R.layout.fragment_topics, null, false);
        return mRootView;
    }

    @Override
    protected void onResetView()
    {
        super.onResetView();
        ((TopicsContainerView) mRootView).resetScaleAndZoom();
    }

    @Override
    public void fetchData()
    {
        ((TopicsContainerView) mRootView).fetchData(this);
    }

    @Override
    protected MenuItemInfo[] getMenuItems()
    {
        // Only the icon and the last argument change between the two cases: a close icon while
        // selecting, the select icon otherwise.
        if (mInSelectionMode)
            return new MenuItemInfo[] { new MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1f) };
        else
            return new MenuItemInfo[] { new MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f) };
    }

    @Override
    protected void selectionMode()
    {
        // mInSelectionMode is read after the base call, so the checks below see the mode as the
        // base class left it.
        super.selectionMode();

        // Clears every bubble checkbox on entering the mode, so the checks stay in step with the
        // emptied mSelected below.
        if (mInSelectionMode && ((TopicsContainerView) mRootView).mBubbles != null)
        {
            for (TopicBubbleView  b : ((TopicsContainerView) mRootView).mBubbles)
                b.mIcon.setChecked(false);
        }

        mSelected.clear();

        if (((TopicsContainerView)mRootView).mBubbles != null)
        {
            // Checkboxes are visible only in selection mode and hidden without collapsing the
            // layout otherwise.
            for (final TopicBubbleView b : ((TopicsContainerView)mRootView).mBubbles)
                b.mIcon.setVisibility(mInSelectionMode ? View.VISIBLE : View.INVISIBLE);
        }

        // All four topic buttons are shown dimmed, whatever the mode. An alpha below 1 serves as
        // the disabled mark that the click handlers test and selectionChanged lifts.
        getActivity().findViewById(R.id.topics_share_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.topics_edit_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.topics_save_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.topics_delete_button).setVisibility(View.VISIBLE);

        getActivity().findViewById(R.id.topics_share_button).setAlpha(0.5f);
        getActivity().findViewById(R.id.topics_edit_button).setAlpha(0.5f);
        getActivity().findViewById(R.id.topics_save_button).setAlpha(0.5f);
        getActivity().findViewById(R.id.topics_delete_button).setAlpha(0.5f);

        // The feed screen's selection icons are hidden so only the topic buttons remain.
        getActivity().findViewById(R.id.merge_icon).setVisibility(View.GONE);
        getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.GONE);
        getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.GONE);
        getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.GONE);
        getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.GONE);

        // Each call sets new listeners, replacing those from any earlier call.
        getActivity().findViewById(R.id.topics_save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A half-alpha button counts as disabled, so the tap is dropped.
                if (v.getAlpha() < 1)
                    return;

                saveTopic();
            }
        });
        getActivity().findViewById(R.id.topics_delete_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getAlpha() < 1)
                    return;

                deleteTopic();
            }
        });
        getActivity().findViewById(R.id.topics_edit_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getAlpha() < 1)
                    return;

                editTopic();
            }
        });
        getActivity().findViewById(R.id.topics_share_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getAlpha() < 1)
                    return;

                // This reads the first selected value without checking. The share button only
                // reaches full alpha in selectionChanged, or in its cache listener, when exactly
                // one topic is selected.
                Topic t = (Topic) mSelected.entrySet().iterator().next().getValue();
                ShareActivity.startActivity(getActivity(), t.mDisplayName, t.mQueryFilter.toString(), t.mDentCount, null);
            }
        });
    }

    void saveTopic()
    {
        // The selection is copied now because every dialog button calls selectionMode first, which
        // clears mSelected before the requests are built.
        final Topic[] topics = mSelected.values().toArray(new Topic[0]);

        Dialog d = new Dialog(getContext(), R.layout.topics_select_save, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This runs for every dialog button, cancel included, before the id is checked.
                selectionMode();

                if (v.getId() != R.id.ok_click)
                    return;

                // Select "Saved" first before others

                final int count[] = { topics.length };
                // count is a shared countdown that both callbacks decrement. fetchData runs only
                // when the last reply arrives, success or failure. With 3 topics it goes 3→2→1→0
                // and reloads once. With no topics, no request is sent and nothing reloads.
                for (Topic t : topics)
                {
                    final String uuid = t.mUuid;
                    final String type = t.mTopicType;
                    final String filter = t.mQueryFilter.toString();
                    final String title = t.mDisplayName;
                    // "-" is sent in place of a missing image digest.
                    final String digest = t.mImageDigest == null ? "-" : t.mImageDigest;
                    // Strips "Saved" and "Discover" and puts "Saved" at the front: [Discover,
                    // Music] becomes [Saved, Music]. ArrayList.remove drops only the first
                    // occurrence of a duplicate.
                    final ArrayList<String> categories = new ArrayList<>(t.mCategoryNames);
                    categories.remove("Saved");
                    categories.remove("Discover");
                    categories.add(0, "Saved");
                    final String catString = TextUtils.join(",", categories);

                    // The event is tracked once per topic, not once per confirmation.
                    Mixpanel.trackShare(getContext(), "topics", "save topic");

                    new UpdateTopicRequest(new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            Log.d("SAVE_TOPIC", "success");
                            count[0]--;
                            if (count[0] == 0)
                                fetchData();
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.d("SAVE_TOPIC", "failure");
                            count[0]--;
                            if (count[0] == 0)
                                fetchData();
                        }
                    }, uuid, type, filter, title, digest, catString).addToQueue();
                }
            }
        });

        TextView tv = (TextView) d.findViewById(R.id.text_info_1);
        // The count is pluralised: 1 gives "Save 1 topic?", 3 gives "Save 3 topics?".
        tv.setText(String.format("Save %d topic%s?", mSelected.size(), mSelected.size() > 1 ? "s" : ""));

        d.show();
    }

    void editTopic()
    {
        // Edit handles a single topic; the edit button reaches full alpha only when mSelected has
        // exactly one entry.
        final Topic t = (Topic) mSelected.entrySet().iterator().next().getValue();

        Dialog d = new Dialog(getContext(), R.layout.topics_select_edit, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectionMode();

                // Any button other than cancel goes on to the update, whereas save and delete
                // require ok_click.
                if (v.getId() == R.id.cancel_click)
                    return;

                // The dialog comes from the clicked view's tag, and the edited name and chosen
                // image digest are read from it.
                Dialog d = (Dialog) v.getTag();

                final String uuid = t.mUuid;
                final String type = t.mTopicType;
                final String filter = t.mQueryFilter.toString();
                final String title = ((EditText) d.findViewById(R.id.topic_name)).getText().toString();
                final String digest = ((ImageChooser) d.findViewById(R.id.chooser_view)).getDigest();
                final ArrayList<String> categories = new ArrayList<>(t.mCategoryNames);

                // "Discover" is dropped only when other categories remain. [Discover, Music]
                // becomes [Music], while [Discover] alone keeps it.
                if (categories.size() > 1)
                    categories.remove("Discover");

                Mixpanel.trackShare(getContext(), "topics", "edit topic");

                new UpdateTopicRequest(new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("UPDATE_TOPIC", "success");
                        // Only success reloads; a failure is logged and the list stays as it was.
                        fetchData();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("UPDATE_TOPIC", "failure");
                    }
                }, uuid, type, filter, title, digest, TextUtils.join(",", categories)).addToQueue();
            }
        });

        final ImageChooser ic = (ImageChooser) d.findViewById(R.id.chooser_view);
        final Spinner s = (Spinner) d.findViewById(R.id.progress);

        // The chooser's filter is the topic's own query with the music and media categories,
        // passed as a string to bindToTopic.
        PQFFilter imageFilter = new PQFFilter();
        imageFilter.push(t.mQueryFilter.toString());

        ArrayList<ZynappStyle.Category> categories = new ArrayList<ZynappStyle.Category>();
        categories.add(ZynappStyle.Category.music);
        categories.add(ZynappStyle.Category.media);

        imageFilter.setCategories(categories);

        EditText editText = (EditText) d.findViewById(R.id.topic_name);
        editText.setText(t.mDisplayName);

        // The chooser gets the topic's current digest and URL along with the filter.
        ic.bindToTopic(s, imageFilter.toString(), t.mImageDigest, t.mImageUrl, t.mTopicType, 0);

        d.show();
    }

    void deleteTopic()
    {
        // Copied before the dialog for the same reason as in saveTopic: selectionMode clears
        // mSelected when any button is pressed.
        final Topic[] topics = mSelected.values().toArray(new Topic[0]);

        Dialog d = new Dialog(getContext(), R.layout.topics_select_delete, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectionMode();

                if (v.getId() != R.id.ok_click)
                    return;

                // Same countdown as in saveTopic: each reply decrements it, and the data is
                // fetched again when it reaches zero.
                final int count[] = { topics.length };

                // Unlike save, deletion is tracked once per confirmation, not per topic.
                Mixpanel.trackShare(getContext(), "topics", "delete topic");
                for (Topic t : topics)
                {
                    new RemoveTopicRequest(new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            Log.d("REMOVE_TOPIC", "success");
                            count[0]--;
                            if (count[0] == 0)
                                fetchData();
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.d("REMOVE_TOPIC", "failure");
                            count[0]--;
                            if (count[0] == 0)
                                fetchData();
                        }
                    }, t.mUuid).addToQueue();
                }
            }
        });

        TextView tv = (TextView) d.findViewById(R.id.text_info_1);
        tv.setText(String.format("Delete %d topic%s?", mSelected.size(), mSelected.size() > 1 ? "s" : ""));
        tv = (TextView) d.findViewById(R.id.text_info_2);
        // Uses the same singular or plural rule as the first line.
        tv.setText(String.format("Are you sure you want to permananly delete %d topic%s?", mSelected.size(), mSelected.size() > 1 ? "s" : ""));

        d.show();
    }

    @Override
    public void selectionChanged()
    {
        // Edit is enabled only for exactly one selection; save and delete are enabled for one or
        // more.
        super.selectionChanged();

        ((PQFActivity) getContext()).findViewById(R.id.topics_edit_button).setAlpha(mSelected.size() == 1 ? 1f : 0.5f);
        // Under the "Saved" submenu the save button is not updated, so it keeps the 0.5 alpha set
        // by selectionMode.
        if (! getSubmenuString().equals("Saved"))
            ((PQFActivity) getContext()).findViewById(R.id.topics_save_button).setAlpha(mSelected.size() > 0 ? 1f : 0.5f);
        ((PQFActivity) getContext()).findViewById(R.id.topics_delete_button).setAlpha(mSelected.size() > 0 ? 1f : 0.5f);

        // The title reads "Select" when nothing is chosen, otherwise for example "2 topics
        // selected".
        if (mSelected.size() == 0)
            ((PQFActivity) getContext()).mTitle.setText("Select");
        else
            ((PQFActivity) getContext()).mTitle.setText(String.format("%d topic%s selected", mSelected.size(), mSelected.size() > 1 ? "s" : ""));

        if (mSelected.size() == 1)
        {
            final Topic t = (Topic) mSelected.entrySet().iterator().next().getValue();
            // Share needs a non-empty feed for the one selected topic, which this cache provides.
            final FeedCache fc = mFeedCaches.get(t);
            if (fc == null)
            {
                // A new cache leaves share dim until GOT_DENTS arrives. The listener checks again
                // that this same topic is still the only selection, because the selection may have
                // changed by then.
                FeedCache newCache = new FeedCache(null, t.mQueryFilter.toString(), true, new FeedCache.Listener()
                {
                    @Override
                    public void onCacheUpdated(FeedCache cache, FeedCache.Event event)
                    {
                        if (event != FeedCache.Event.GOT_DENTS)
                            return;

                        if (mInSelectionMode && mSelected.size() == 1 && mSelected.entrySet().iterator().next().getValue() == t)
                            ((PQFActivity) getContext()).findViewById(R.id.topics_share_button).setAlpha(1f);
                    }
                });

                mFeedCaches.put(t, newCache);
            } else
            {
                ((PQFActivity) getContext()).findViewById(R.id.topics_share_button).setAlpha(fc.getArrayList().size() > 0 ? 1f : 0.5f);
                fc.refresh();
            }
        } else
            ((PQFActivity) getContext()).findViewById(R.id.topics_share_button).setAlpha(0.5f);
    }

    @Override
    protected void onSubMenuChanged()
    {
        // Switching submenu while selecting calls selectionMode first, which clears the selection
        // before the container changes lists.
        if (mInSelectionMode)
            selectionMode();
        ((TopicsContainerView) mRootView).onSubMenuChanged();
    }

    Filter getSelectedFilter()
    {
        // mSelected must not be empty, or iterator().next() throws NoSuchElementException. The
        // image comes from whichever value a HashMap iterates first, and that order is not
        // defined.
        mContentImageDigest = mSelected.values().iterator().next().mImageDigest;
        mContentImageUrl = mSelected.values().iterator().next().mImageUrl;

        mContentDescription = "";
        ArrayList<Filter> components = new ArrayList<Filter>();
        for (Topic t : mSelected.values())
        {
            // Names are joined with a trailing space, so topics A and B give "A B ".
            mContentDescription += t.mDisplayName + " ";
            components.add(new Filter(t.mQueryFilter));
        }

        // The result matches content from any selected topic, as an OR of their query filters.
        return new Filter(Filter.Operator.or, components.toArray(new Filter[0]));
    }

    String mContentImageDigest;
    String mContentImageUrl;
    String mContentDescription;

    @Override
    public String getContentDisplayValue()
    {
        // This stays null until getSelectedFilter has run.
        return mContentDescription;
    }

    @Override
    public String getContentProperty(String propertyName)
    {
        return null;
    }

    @Override
    public void getContentBitmap(final Response.Listener<Bitmap> listener)
    {
        // Uses the digest and URL stored by getSelectedFilter and crops the bitmap to a circle at
        // size 512. The immediate flag is ignored.
        OS.i().getBitmap(mContentImageDigest, mContentImageUrl, new Presley.Listener<Bitmap>()
        {
            @Override
            public void onResponse(Bitmap response, boolean immediate)
            {
                listener.onResponse(response);
            }
        }, new OS.BitmapProcess()
        {
            @Override
            public Bitmap process(Bitmap res)
            {
                return ImageUtils.getCircularBitmap(res, 512);
            }
        }, OS.BitmapType.WheelViewBitmap, true);
    }
};
