/*
 * Loads and caches per-category item counts grouped into time slots for a timeline at four zoom
 * levels, with one lazily created TimelineData per period. getBlock maps a time to the calendar
 * block that holds it (a day, month, year or decade) and returns the Block cached under that
 * block's start. It queues a QueryTimeClusterRequest when the block has no data yet, when its
 * filter differs from the static mFilter, or when its request has waited over 15 seconds. The
 * response fills a flat Cluster array indexed by slot times category count plus category ordinal.
 * Cluster methods then sum neighbouring slots of one category to merge them at a coarser
 * granularity. All date arithmetic goes through one shared static Calendar, which each helper
 * reseeds before use.
 */
package com.syvotia.android.client.data;

import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.timeline.TimelineV3View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineData {
    public TimelineV3View.Period mPeriod;
    /**
     * Length of one slot. It is exact for DAY (an hour) and MONTH (a day) but an average for YEAR
     * and DECADE, so values derived from it there differ slightly from the calendar-exact slot
     * times.
     */
    private long mSlotDurationMillis;
    /**
     * Shared by every instance and every period; each helper calls setTimeInMillis first, so no
     * method depends on a value left by another.
     */
    private static Calendar cal = Calendar.getInstance();
    /**
     * Counted up when a Block is constructed or getBlock refetches a cached block, and down on
     * each response or error, clamped at zero.
     */
    private static int mOutstandingRequests = 0;
    /**
     * Indexed by Period ordinal and filled on demand by getInstance; reset replaces the whole
     * array.
     */
    private static TimelineData[] mInstance = new TimelineData[TimelineV3View.Period.values().length];
    /**
     * Default filter is an "and" with no conjuncts. getBlock compares a cached block's filter with
     * this static value and refetches the block when they differ.
     */
    public static String mFilter = "{\"operation\":\"and\",\"conjuncts\":[]}";

    public static boolean isLoading() {
        return mOutstandingRequests > 0;
    }

    private TimelineData(TimelineV3View.Period period) {
        mPeriod = period;
        switch(mPeriod) {
            case DAY:
                mSlotDurationMillis = DateUtils.HOUR_IN_MILLIS;
                break;
            case MONTH:
                mSlotDurationMillis = DateUtils.DAY_IN_MILLIS;
                break;
            case YEAR:
                // average month length (a twelfth of a Gregorian year)
                mSlotDurationMillis = 2629746000L;
                break;
            case DECADE:
                // average Gregorian year length
                mSlotDurationMillis = 31556952000L;
                break;
        }
    }

    /**
     * Captures the block's start and filter when constructed, so later changes to the block do not
     * alter a request already queued. The block serves as both the response and the error
     * listener.
     */
    class QueryTimeClusterRequest extends Presley.PresleyJsonObjectRequest {
        long mStartTimeMillis;
        String mFilter;

        QueryTimeClusterRequest(Block block) {
            super(block, block);
            mStartTimeMillis = block.mBlockStartTimeMillis;
            // Links the block to its in-flight request; getBlock tests this field to decide
            // whether a fetch is pending.
            block.mRequest = this;
            mFilter = block.mFilter;
        }

        @Override
        public String getUrl() {
            // The session token is read on the first getUrl call and then reused for this request.
            if (mSession == null) {
                mSession = Presley.getSessionToken();
            }
            // Builds prefix/querytimeclusters/session/startSeconds/period/filter/timezoneId. For
            // example, a block starting at 1700000000000 ms sends 1700000000 and MONTH becomes
            // "month"; appendPath encodes the JSON filter as one path segment.
            return Uri.parse(Presley.getPrefix()).buildUpon()
                    .appendPath("querytimeclusters")
                    .appendPath(mSession)
                    .appendPath(Long.toString(mStartTimeMillis/1000))
                    .appendPath(TimelineData.this.mPeriod.toString().toLowerCase())
                    .appendPath(mFilter)
                    .appendPath(TimeZone.getDefault().getID())
                    .build()
                    .toString();
        }
    }

    /**
     * Holds one calendar block's clusters; mClusters stays null until the first successful
     * response.
     */
    public class Block implements Presley.Listener<JSONObject>, Response.ErrorListener{
        public class Cluster {
            public int mSlot;
            public long mStartTimeMillis;
            public ZynappStyle.Category mCategory;
            public int mCount;
            String mContentType;
            String mImageDigest;
            String mImageURL;
            TimelineV3View.Period mPeriod;
            public int mGranularity;

            private int mCachedCount;
            public long mCachedDisplayTime;

            public float vx,vy;
            public float x,y;
            public float r;
            public long mTouch;

            /**
             * Example at width 1080 with a count of e: sqrt(log e) is 1, giving (20 + 15) * 1.5 =
             * 52.5, under the cap of 80, then times 1.4 = 73.5 if getImages last found images.
             * mDigests is null until getImages has run, which gives the 1.1 factor.
             */
            public float getTargetRadius(float width) {
                float radius = (20 + 15f * (float)Math.sqrt(Math.log(getCount(mGranularity)))) * 1.5f * width / 1080f;
                float cap = 80f * width / 1080f;
                if (radius > cap) {
                    radius = cap;
                }
                if (mDigests != null && mDigests.length > 0) {
                    radius *= 1.4f;
                } else {
                    radius *= 1.1f;
                }
                return radius;
            }
            public long getBlockStartTime() {
                return Block.this.mBlockStartTimeMillis;
            }
            public TimelineV3View.Period getPeriod() {
                return TimelineData.this.mPeriod;
            }
            /**
             * Midpoint of the merged span: for MONTH with granularity 3 it is start plus 1.5 days.
             */
            public long getDisplayTimeMillis() {
                return mStartTimeMillis + mGranularity * TimelineData.this.mSlotDurationMillis / 2;
            }
            /**
             * Shared cache key for getCount and getDisplayTimeAccurateMillis. It starts at 0, so a
             * call with granularity 0 returns the initial cached values without computing.
             */
            public int mGranularityForCachedValues = 0;
            /**
             * Count-weighted mean of slot midpoints over the next granularity slots of this
             * category. Example for DAY: count 1 at 10:00 and count 3 at 11:00 give (1 * 10:30 + 3
             * * 11:30) / 4 = 11:15. With a total of zero the previous cached time is kept.
             */
            public long getDisplayTimeAccurateMillis(int granularity) {
                if (granularity == mGranularityForCachedValues) {
                    return mCachedDisplayTime;
                }

                int count = 0;
                long time = 0;
                for (int i=0; i<granularity; i++) {
                    int j = mSlot+i;
                    j*= ZynappStyle.Category.values().length;
                    j+= mCategory.ordinal();
                    // The flat index is slot * categories + ordinal; the loop stops once slots run
                    // past the end of the block.
                    if (j>=mClusters.length) {
                        break;
                    }
                    time += mClusters[j].mCount * (mClusters[j].mStartTimeMillis + TimelineData.this.mSlotDurationMillis/2);
                    count += mClusters[j].mCount;
                }
                mCachedCount = count;
                if (count > 0) {
                    mCachedDisplayTime = time / count;
                }
                mGranularityForCachedValues = granularity;
                return mCachedDisplayTime;
            }
            /**
             * Uses the average slot length, so for YEAR and DECADE it is not exactly on a calendar
             * boundary; getFilterEndTimeMillis gives the exact one.
             */
            public long getEndTimeMillis() {
                return mStartTimeMillis + mGranularity * TimelineData.this.mSlotDurationMillis;
            }
            /**
             * Clamps the end slot to the block's slot count. Example for YEAR: slot 10 with
             * granularity 3 gives 13, clamped to 12, which is January 1 of the next year.
             */
            public long getFilterEndTimeMillis() {
                int j = mSlot + mGranularity;
                if (j > mClusters.length / ZynappStyle.Category.values().length) {
                    j = mClusters.length / ZynappStyle.Category.values().length;
                }
                return TimelineData.this.getBlockSlotTime(mBlockStartTimeMillis, j);
            }

            /**
             * Pairs an image digest with its URL.
             */
            public class OS {
                public String mDigest;
                public String mURL;
                OS(String digest, String url) {
                    mDigest = digest;
                    mURL = url;
                }
            }
            OS mDigests[];
            int mGranularityForCachedImageValues;

            /**
             * Collects the non-null image digests of the merged slots and caches them per
             * granularity in mDigests. The cache key starts at 0, so getImages(0) returns the
             * still-null mDigests.
             */
            public OS[] getImages(int granularity) {
                if (granularity == mGranularityForCachedImageValues) {
                    return mDigests;
                }
                mGranularityForCachedImageValues = granularity;
                ArrayList<OS> digests = new ArrayList<OS>();
                for (int i=0; i<granularity; i++) {
                    int j = mSlot+i;
                    j*= ZynappStyle.Category.values().length;
                    j+= mCategory.ordinal();
                    if (j>=mClusters.length) {
                        break;
                    }
                    if (mClusters[j].mImageDigest != null) {
                        digests.add(new OS(mClusters[j].mImageDigest, mClusters[j].mImageURL));
                    }
                }
                mDigests = digests.toArray(new OS[digests.size()]);
                return mDigests;
            }

            /**
             * Runs the same loop as getDisplayTimeAccurateMillis and stores the same weighted
             * mean, up to integer rounding, by adding half a slot after dividing. Either method
             * therefore fills the shared cache for the other.
             */
            public int getCount(int granularity) {
                if (granularity == mGranularityForCachedValues) {
                    return mCachedCount;
                }

                int count = 0;
                long time = 0;
                for (int i=0; i<granularity; i++) {
                    int j = mSlot+i;
                    j*= ZynappStyle.Category.values().length;
                    j+= mCategory.ordinal();
                    if (j>=mClusters.length) {
                        break;
                    }
                    time += mClusters[j].mStartTimeMillis * mClusters[j].mCount;
                    count += mClusters[j].mCount;
                }
                mCachedCount = count;
                if (count != 0) {
                    mCachedDisplayTime = time / count + TimelineData.this.mSlotDurationMillis/2;
                }
                mGranularityForCachedValues = granularity;
                return count;
            }

            /**
             * Identity equality; hashCode derives from the start time, so objects that are equal
             * always hash alike.
             */
            @Override
            public boolean equals(Object other) {
                return other == this;
            }

            @Override
            public int hashCode() {
                return (int) mStartTimeMillis;
            }
        }

        QueryTimeClusterRequest mRequest;
        public Cluster[] mClusters = null;
        String mFilter;
        public long mBlockStartTimeMillis;
        public long mEndTimeMillis;

        /**
         * Fields are set before the request is built, because the QueryTimeClusterRequest
         * constructor reads the start time and filter. The block is cached before the fetch
         * completes, so repeated getBlock calls reuse it instead of issuing duplicates.
         */
        Block(String filter, long startTimeMillis, long endTimeMillis) {
            this.mFilter = filter;
            this.mBlockStartTimeMillis = startTimeMillis;
            this.mEndTimeMillis = endTimeMillis;
            mBlocks.put(mBlockStartTimeMillis, this);
            mRequest = new QueryTimeClusterRequest(this);
            Presley.addRequest(mRequest);
            mOutstandingRequests++;
        }

        /**
         * Decodes a flat index: slot is i / categories and category is i % categories. The slot
         * start comes from the calendar, and the count is zero.
         */
        Cluster newCluster(int i) {
            Cluster cluster = new Cluster();
            cluster.mPeriod = TimelineData.this.mPeriod;
            cluster.mSlot = i / ZynappStyle.Category.values().length;
            cluster.mStartTimeMillis = getBlockSlotTime(mBlockStartTimeMillis, cluster.mSlot);
            cluster.mCategory =  ZynappStyle.Category.values()[i % ZynappStyle.Category.values().length];
            cluster.mContentType = null;
            cluster.mCount = 0;
            cluster.mImageDigest = null;
            cluster.mGranularity = 1;
            return cluster;
        }

        /**
         * Clearing mRequest lets the next getBlock call refetch, because mClusters is still null
         * or unchanged.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mOutstandingRequests > 0) {
                mOutstandingRequests--;
            }
            mRequest = null;
        }

        /**
         * Array size per period: DAY has 24 slots, MONTH the days in that month (29 for February
         * 2024), YEAR 12 and DECADE 10, each multiplied by the category count.
         */
        @Override
        public void onResponse(JSONObject response, boolean immediate) {
            if (mOutstandingRequests > 0) {
                mOutstandingRequests--;
            }
            JSONArray json_clusters;
            try {
                json_clusters = response.optJSONArray("dentClusters");

                Cluster[] clusters;
                switch (mPeriod) {
                    case MONTH :
                        // Positions the shared Calendar at this block so getActualMaximum returns
                        // this month's length.
                        cal.setTimeInMillis(mBlockStartTimeMillis);
                        clusters = new Cluster[cal.getActualMaximum(Calendar.DAY_OF_MONTH) * ZynappStyle.Category.values().length];
                        break;
                    case YEAR :
                        clusters = new Cluster[12 * ZynappStyle.Category.values().length];
                        break;
                    case DECADE :
                        clusters = new Cluster[10 * ZynappStyle.Category.values().length];
                        break;
                    default :
                        clusters = new Cluster[24 * ZynappStyle.Category.values().length];
                        break;
                }
                for (int i = 0; i < json_clusters.length(); i++) {
                    JSONObject json_cluster = json_clusters.getJSONObject(i);
                    Cluster cluster = new Cluster();
                    cluster.mGranularity = 1;
                    cluster.mPeriod = mPeriod;
                    cluster.mSlot = json_cluster.optInt("slot");
                    // Reduces the server's slot number to 0 to 9 within the decade.
                    if (mPeriod == TimelineV3View.Period.DECADE) {
                        cluster.mSlot = cluster.mSlot % 10;
                    }
                    // Converts server seconds to milliseconds. A mismatch with the
                    // calendar-derived time is only logged, and the server value is kept.
                    cluster.mStartTimeMillis = json_cluster.optLong("time")*1000;
                    long calculatedStartTime = getBlockSlotTime(mBlockStartTimeMillis, cluster.mSlot);
                    if (cluster.mStartTimeMillis != calculatedStartTime) {
                        Log.e("DIDI", "error in cluster start time");
                    }
                    String category = DarcyUtils.optString(json_cluster, "category");
                    // A cluster with an unknown category name is skipped.
                    try {
                        cluster.mCategory = ZynappStyle.Category.valueOf(category);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    cluster.mContentType = DarcyUtils.optString(json_cluster, "contentType");
                    cluster.mCount = json_cluster.optInt("count");
                    cluster.mImageDigest = DarcyUtils.optString(json_cluster, "imageDigest");
                    cluster.mImageURL = DarcyUtils.optString(json_cluster, "imageURL");
                    // If the server sends the same slot and category twice, the later entry
                    // overwrites the earlier one.
                    clusters[cluster.mSlot* ZynappStyle.Category.values().length + cluster.mCategory.ordinal()] = cluster;
                }
                // fill slots the server returned nothing for with empty clusters
                for (int i=0; i<clusters.length; i++) {
                    if (clusters[i] == null) {
                        clusters[i] = newCluster(i);
                    }
                }
                // Assigned only after parsing finishes; on a JSONException the block keeps its
                // previous clusters.
                mClusters = clusters;
            }  catch (JSONException e) {
                e.printStackTrace();
            }
            // Cleared after both success and parse failure, so getBlock can queue another fetch.
            mRequest = null;
        }
    }

    /**
     * Holds up to 128 blocks per period; an evicted block is rebuilt and refetched on its next
     * request.
     */
    LruCache<Long, Block> mBlocks = new LruCache<Long, Block>(128);

    /**
     * A new block uses the filter argument, while a refetch of a cached block uses the static
     * mFilter.
     */
    public Block getBlock(String filter, long UnixTimeMillis) {
        long blockStart = getBlockStartTime(UnixTimeMillis);
        long blockEnd = getBlockEndTime(UnixTimeMillis);
        Block result = mBlocks.get(blockStart);
        if (result == null) {
            result = new Block(filter, blockStart, blockEnd);
        } else {
            // Refetches only when no request is pending and there is either no data yet or a
            // changed filter.
            if (result.mRequest == null && (result.mClusters == null || !result.mFilter.equals(mFilter))) {
                result.mFilter = mFilter;
                result.mRequest = new QueryTimeClusterRequest(result);
                Presley.addRequest(result.mRequest);
                mOutstandingRequests++;
            }
        }

        // restart requests that have been queued for too long
        if (result.mRequest!=null && System.currentTimeMillis() > result.mRequest.mTimeWhenAddedToQueue + 15*1000) {
            result.mRequest.cancel();
            result.mRequest = new QueryTimeClusterRequest(result);
            Presley.addRequest(result.mRequest);
        }
        return result;
    }


    /**
     * Truncates to the block's first local midnight. Examples: for MONTH, March 17 at 14:30
     * becomes March 1 at 00:00; for DECADE, 2027 becomes January 1, 2020.
     */
    long getBlockStartTime(long UnixTimeMillis) {
        cal.setTimeInMillis(UnixTimeMillis);
        switch (mPeriod) {
            case MONTH :
                cal.set(Calendar.DATE,1);
                break;
            case YEAR :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                break;
            case DECADE :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR)/10)*10);
                break;
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Accepts any time inside the block and returns the start of slot number slot. Examples: DAY
     * slot 5 is 05:00; YEAR slot 3 is April 1; DECADE slot 7 in the 2020s is January 1, 2027.
     */
    long getBlockSlotTime(long UnixTimeMillis, int slot) {
        cal.setTimeInMillis(UnixTimeMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (mPeriod) {
            case DAY :
                // Adding hours from midnight makes slot indices count elapsed hours.
                cal.add(Calendar.HOUR,slot);
                break;
            case MONTH :
                cal.set(Calendar.DATE,1);
                cal.add(Calendar.DATE,slot);
                break;
            case YEAR :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                cal.add(Calendar.MONTH,slot);
                break;
            case DECADE :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR)/10)*10);
                cal.add(Calendar.YEAR,slot);
                break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Returns the start of the next block, an exclusive end. For DAY it adds a day and then
     * truncates to midnight.
     */
    long getBlockEndTime(long UnixTimeMillis) {
        cal.setTimeInMillis(UnixTimeMillis);
        switch (mPeriod) {
            case DAY :
                cal.add(Calendar.DATE,1);
                break;
            case MONTH :
                cal.set(Calendar.DATE,1);
                cal.add(Calendar.MONTH,1);
                break;
            case YEAR :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                cal.add(Calendar.YEAR,1);
                break;
            case DECADE :
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE,1);
                cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR)/10)*10);
                cal.add(Calendar.YEAR,10);
                break;
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Drops every period's instance and its block cache; the next getInstance call builds a new,
     * empty one.
     */
    public static void reset() {
        mInstance = new TimelineData[TimelineV3View.Period.values().length];
    }
    /**
     * Creates the instance for a period on first use and returns the same one until reset.
     */
    public static TimelineData getInstance(TimelineV3View.Period period) {
        if (mInstance[period.ordinal()] == null) {
            mInstance[period.ordinal()] = new TimelineData(period);
        }
        return mInstance[period.ordinal()];
    }
}
