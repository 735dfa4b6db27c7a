/*
 * Holds one time bucket read from JSON: start and stop seconds, an entry count, image digests and
 * artist names. createGroups builds the array, getGroup finds the bucket containing a time, and
 * getFilter turns all buckets into a filter that excludes music entries falling in any of them.
 * Equality and hashing use only the start time.
 */
package com.syvotia.android.client.ui.feed;

import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group {

    private long mStartTime;
    private long mStopTime;
    private int mCount;
    private String[] mImageDigests;
    private String[] mArtists;

    Group(JSONObject jsonObject) {

        // optLong and optInt yield 0 when a key is missing.
        mStartTime = jsonObject.optLong("start");
        mStopTime = jsonObject.optLong("stop");
        mCount = jsonObject.optInt("count");

        JSONArray imageArray = jsonObject.optJSONArray("imageDigests");
        mImageDigests = new String[imageArray.length()];
        for (int i = 0;i < mImageDigests.length;i++) {
            mImageDigests[i] = imageArray.optString(i);
        }

        JSONArray artistArray = jsonObject.optJSONArray("artists");
        mArtists = new String[artistArray.length()];
        for (int i = 0;i < mArtists.length;i++) {
            mArtists[i] = artistArray.optString(i);
        }
    }

    public boolean equals(Object o) {

        if (super.equals(o)) {
            return true;
        }

        if (!(o instanceof Group)) return false;
        // Two groups with the same start are equal even if their stops differ, so they collapse
        // into one entry in a HashSet such as mGroupsExpanded.
        return mStartTime == ((Group)o).mStartTime;
    }

    @Override
    public int hashCode() {
        // The truncating cast still gives equal starts equal hashes, which keeps hashCode
        // consistent with equals.
        return (int)mStartTime;
    }

    String[] getImageDigest() {
        return mImageDigests;
    }

    String[] getArtists() {
        return mArtists;
    }

    int getCount() {
        return mCount;
    }

    long getStartTime() {
        return mStartTime;
    }

    public Filter getPeriod(boolean includeFirstInGroup) {
        // Example: start 100, stop 200 and includeFirstInGroup false passes 101 and 200.
        Filter period = new Filter(mStartTime+(!includeFirstInGroup ? 1 : 0), mStopTime);
        return period;
    }

    static Group[] createGroups(JSONArray array) {

        Group[] groups = new Group[array.length()];

        for (int i = 0;i < array.length();i++) {
            groups[i] = new Group(array.optJSONObject(i));
        }

        return groups;
    }

    protected static Group getGroup(Group[] groups, long seconds) {
        for (Group g : groups) {
            // Both ends are inclusive, and the first match in array order wins if ranges overlap;
            // null means no bucket contains the time.
            if (seconds >= g.mStartTime && seconds <= g.mStopTime) {
                return g;
            }
        }
        return null;
    }

    public static Filter getFilter(Group[] groups, boolean includeFirstInGroup) {

        ArrayList<Filter> filters = new ArrayList<>();

        for (Group group : groups) {
            filters.add(group.getPeriod(includeFirstInGroup));
        }

        Filter prevTags = new Filter(Filter.Operator.or, filters.toArray(new Filter[filters.size()]));
        // The result is NOT(AND(OR of every bucket period, music)).
        return new Filter(Filter.Operator.not, new Filter[] {
                new Filter(Filter.Operator.and, new Filter[] {
                        prevTags,
                        new Filter(ZynappStyle.Category.music)
                })
        });
    }

    public String getIdForFilter() {
        // Start 100 and stop 200 give "100+200".
        return String.format("%d+%d", (long)mStartTime, (long)mStopTime);
    }
}
