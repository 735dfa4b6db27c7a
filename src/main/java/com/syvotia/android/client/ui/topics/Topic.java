/*
 * Parses topics from server JSON and loads each topic's image providers. The constructor reads
 * state, categories, images and counts, and fromJSONArray drops entries without a uuid and
 * duplicates by uuid. getProviders first serves providers from memory or DiskCache. It then queues
 * a server query through RateLimit, and the response replaces and caches the list only when it
 * differs.
 */
package com.syvotia.android.client.ui.topics;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.data.DiskCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic {

    static public enum State
    {
        state_new,
        state_displayed,
        state_explored;
    }

    String mUuid;
    boolean mFrozen;
    String mDisplayName;
    HashSet<String> mCategoryNames = new HashSet<String>();
    String mTopicType;
    JSONObject mQueryFilter;
    String mImageDigest;
    String mImageUrl;
    int mDentCount;
    State mState;

    Provider[] mProviders = new Provider[0];

    Integer mHashCode;

    Topic(JSONObject topicJson) {

        // The JSON "state" must be new, displayed or explored. Any other value, including a
        // missing one, makes valueOf throw IllegalArgumentException.
        mState = State.valueOf("state_" + topicJson.optString("state"));

        mUuid = topicJson.optString("uuid");
        mFrozen = topicJson.optBoolean("frozen");
        mDisplayName = topicJson.optString("displayName");

        try {
            // A missing categoryNames array makes cn null. The NullPointerException is caught, and
            // the topic then falls back to "Discover".
            JSONArray cn = topicJson.optJSONArray("categoryNames");
            for (int i = 0; i < cn.length(); i++)
                mCategoryNames.add(cn.optString(i));
        }
        catch (NullPointerException e) { }

        if (mCategoryNames.isEmpty())
            mCategoryNames.add("Discover");

        mTopicType = topicJson.optString("topicType", "");
        mQueryFilter = topicJson.optJSONObject("queryFilter");

        JSONArray im = topicJson.optJSONArray("images");
        if (im != null && im.length() > 0)
        {
            JSONObject [] imageAarray = new JSONObject[im.length()];

            for (int i = 0; i < im.length(); i++)
                imageAarray[i] = im.optJSONObject(i);

            // Images are sorted by digest in descending string order, so the highest digest
            // supplies the image.
            Arrays.sort(imageAarray, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObject, JSONObject jsonObject2) {
                    String opA = jsonObject.optString("digest");
                    String opB = jsonObject2.optString("digest");
                    return (opB.compareTo(opA));
                }
            });

            mImageDigest = imageAarray[0].optString("digest");
            // An empty digest is stored as null, and then no URL is taken either.
            mImageDigest = mImageDigest.length() == 0 ? null : mImageDigest;
            mImageUrl = mImageDigest != null ? imageAarray[0].optString("url") : null;

            // remove urls
            for (int i = 0; i < im.length(); i++)
                imageAarray[i].remove("url");
        }

        mDentCount = topicJson.optInt("dentCount");

        // mHashCode is taken from the JSON text, so two topics share it only if their JSON text
        // matches once image URLs are removed.
        mHashCode = topicJson.toString().hashCode();
    }

    public void setState(State state) {
        mState = state;
    }

    public String getUuid() { return mUuid; }


    @Override
    public boolean equals(Object o) {

        if (o == this)
            return true;

        if (!(o instanceof Topic))
            return false;

        // Topics are equal by uuid alone. fromJSONArray relies on this to skip duplicates through
        // contains.
        return mUuid.equals(((Topic)o).mUuid);
    }

    static Topic[] fromJSONArray(JSONArray topicsJson) {

        ArrayList<Topic> topics = new ArrayList<Topic>();

        for (int i = 0; i < topicsJson.length(); i++)
        {
            String uuid = DarcyUtils.optString(topicsJson.optJSONObject(i), "uuid");
            Topic t = new Topic(topicsJson.optJSONObject(i));
            // A Topic is constructed even for entries that are then skipped for a missing or empty
            // uuid.
            if (uuid != null && !uuid.isEmpty() && !topics.contains(t))
                topics.add(t);
        }

        return topics.toArray(new Topic[0]);
    }

    private static class QueryProvidersRequest
            extends PendingJsonArrayRequest
    {
        public QueryProvidersRequest(
                Response.Listener<JSONArray> json,
                Response.ErrorListener error,
                String filterText)
        {
            super(json, error, new String[] { filterText });
        }

        @Override
        public String getUri(String session) {
            // The request URI is the Darcy base URL plus the segments queryproviders, the session
            // and presleyArguments[0]. appendPath encodes each segment.
            String temp  =  Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("queryproviders")
                    .appendPath(session)
                    .appendPath(presleyArguments[0]).build().toString();
            return temp;
        }
    }

    void getProviders(final TopicBubbleView view)
    {
        // The cache key depends only on the query filter, so topics with the same filter share
        // cached providers.
        final String key = DiskCache.makeKey("qp:" + mQueryFilter.toString());

        // The view is told to render as soon as providers exist in memory or in the cache, before
        // the server answers.
        if (mProviders.length == 0)
        {
            JSONArray cachedResponse = DiskCache.getJSONArray(key);

            if (cachedResponse != null)
            {
                mProviders = Provider.fromJsonArray(cachedResponse);
                view.gotProviders();
            }
        }
        else
        {
            view.gotProviders();
        }

        // Query the server, rate limited.
        RateLimit.post(new Runnable() {
            @Override
            public void run() {
        new QueryProvidersRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Provider [] providers = Provider.fromJsonArray(response);

                        // prevent unnecessary reloads.
                        if (mProviders.length != 0 && Provider.isProviderListAboutTheSame(providers, mProviders))
                            return;

                        mProviders = Provider.fromJsonArray(response);

                        view.gotProviders();

                        DiskCache.storeString(key, response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("ERROR", "ERROR");
                    }
                }, Topic.this.mQueryFilter.toString()).addToQueue();
            }}, 100);
    }
}
