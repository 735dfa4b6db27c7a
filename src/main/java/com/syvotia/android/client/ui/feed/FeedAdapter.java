/*
 * Turns a list of feed entries into the rows a RecyclerView shows, and tracks which of them the
 * user has selected. setDents rebuilds the row list. It drops entries whose digest or perceptual
 * hash repeats one already added, inserts a date header row at each day change, and collapses
 * songs of one group into a single group row unless the cache has groups expanded. Bound holders
 * are kept in a set so that refreshes, selection-mode switches and song changes reach the rows on
 * screen. Selection is stored as single entries plus whole days, and counts and filters are
 * computed over the cache's full entry list. The cache and view controller must be set before rows
 * are built or bound.
 */
package com.syvotia.android.client.ui.feed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

    public class FeedAdapter extends RecyclerView.Adapter<FeedHolder> implements SpotifyRemoteSdk.NotifySongChanged {

        /**
         * Supplies groups, the expanded flag, result details and the full entry list; it is read
         * while rows are built and while selection is counted.
         */
        private FeedCache mCache;
        private FeedViewController mFeedViewController;

        FeedCache getCache() {
            return mCache;
        }

        void setFeedViewController(FeedViewController feedViewController) {
            mFeedViewController = feedViewController;
        }

        public FeedViewController getFeedViewController() {
            return mFeedViewController;
        }

        /**
         * Rows in display order: result rows, date headers, group rows and feed entries, so
         * positions here do not match positions in the source data.
         */
        private ArrayList<DentEntry> mDents = new ArrayList<>();
        /**
         * Digests already shown, used to drop exact duplicates within one setDents call.
         */
        private HashSet<String> mDentHash = new HashSet<>();
        /**
         * Groups that already have a collapsed row, so each group appears only once.
         */
        private HashSet<Group> mGroupSet = new HashSet<>();
        /**
         * Perceptual hashes already shown; each new hash is compared bit by bit against every
         * entry here.
         */
        private ArrayList<String> mPerceptualHashes = new ArrayList<>();
        private SubviewType mSubviewType = SubviewType.SIMPLE;
        /**
         * Day-rounded seconds of the last header added; reset to 0 by clearDents, so the first
         * entry normally gets a header.
         */
        private long mHeaderSeconds;


        protected  void setCache(FeedCache cache) {
            mCache = cache;
        }

        protected SwipeDownView mRecyclerView;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
            // The cast requires the adapter to be attached to a SwipeDownView; the adapter also
            // registers itself for song-change callbacks here.
            mRecyclerView = (SwipeDownView) recyclerView;
            SpotifyRemoteSdk.setSongChangedCallback(this);
        }

        public DentEntry getItem(int position)
        {
            return mDents.get(position);
        }

        @Override
        public int getItemCount()
        {
            return mDents.size();
        }

        /**
         * Resets every piece of dedupe and header state; without this, a rebuild would skip
         * entries as duplicates of the previous list.
         */
        public void clearDents() {
            mGroupSet.clear();
            mDents.clear();
            mDentHash.clear();
            mPerceptualHashes.clear();
            mHeaderSeconds = 0;
        }

        private void addDent(DentEntry e) {
            long sec = DateHeaderEntry.getSecondsRoundedToDay(e.getSeconds());
            // Insert a date header whenever a new day starts
            if(sec != mHeaderSeconds) {
                // Example: entries dated on the 3rd, the 3rd and the 4th give a header, two
                // entries, a header and one entry. This assumes the input is ordered by time,
                // because returning to an earlier day adds another header.
                DateHeaderEntry d = new DateHeaderEntry(sec);
                mDents.add(d);
            }
            mHeaderSeconds = sec;
            mDents.add(e);
        }

        public void setDents(ArrayList<DentEntry> data)
        {
            clearDents();

            // An empty list returns here, right after notifyDataSetChanged.
            if(data.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            // Result rows go straight into mDents without addDent, so they get no date header and
            // do not change mHeaderSeconds.
            if(BuildConfig.RESULTS_VIEW) {
                if (mCache.getTags().mDeets.size() > 0) {
                    mDents.add(new TagResultEntry());
                }

                if (mCache.getPeople().mDeets.size() > 0) {
                    mDents.add(new PeopleResultEntry());
                }
            }

            for(int i = 0; i < data.size(); i++) {
                DentEntry e = data.get(i);
                    // Type 4 is the song view type, the same number onCreateViewHolder maps to
                    // SpotifyHolder; every other type goes only through content dedupe.
                    if(e.getViewHolderType() != 4) {
                        addDentifContentUnique(e, i);
                        continue;
                    }
                    // Collapse songs of the same group into a single entry
                    Group g = Group.getGroup(mCache.getGroups(), e.getSeconds());
                    if(g != null && mCache.mGroupsExpanded == false) {
                        // Only the first song of a collapsed group makes a row, whose offset is
                        // that song's index in data; later songs of the group are skipped and
                        // never pass through digest dedupe.
                        if(!mGroupSet.contains(g)) {
                            SpotifyGroupEntry sde = new SpotifyGroupEntry(e, g);
                            sde.setOffset(i);
                            addDent(sde);
                            mGroupSet.add(g);
                        }
                    } else
                        addDentifContentUnique(e, i);
            }

            notifyDataSetChanged();
        }

        /**
         * Maps a base64 character to its 6-bit value: 'A'-'Z' to 0-25, 'a'-'z' to 26-51 and
         * '0'-'9' to 52-61; both '+' and '-' give 62, so the standard and URL-safe alphabets map
         * alike.
         */
        private static int base64charToInt(int _c) {
            if (_c >= 'A' && _c <= 'Z')
                return (_c - ('A' - 0));
            else if (_c >= 'a' && _c <= 'z')
                return (_c - ('a' - 26));
            else if (_c >= '0' && _c <= '9')
                return (_c - ('0' - 52));
            else if (_c == '+' || _c == '-')
                return 62;
            else
                return 63; // Best guess: if(_c == '/' || _c == '_')
        }


        // Number of differing bits between the 6-bit values of two base64 characters
        private static int distanceBetweenBase64chars(int _c1, int _c2)
        {
            // Example: 'A' (0) and 'D' (3) XOR to binary 000011, a distance of 2; 'A' against '/'
            // (63) gives the maximum of 6.
            int xor = base64charToInt(_c1) ^ base64charToInt(_c2);
            return ((xor >> 0) & 1) + ((xor >> 1) & 1) + ((xor >> 2) & 1) + ((xor >> 3) & 1) + ((xor >> 4) & 1) + ((xor >> 5) & 1);
        }

        private static boolean isHashSimilar(String hashString1, String hashString2, int maxDifference)
        {
            int difference = 0;
            // Only hashString1's length is walked, so hashString2 must be at least as long or
            // charAt throws; the loop returns early once the running bit difference passes
            // maxDifference.
            for (int i = 0; i < hashString1.length(); i++) {
                difference = difference +  distanceBetweenBase64chars(hashString1.charAt(i), hashString2.charAt(i));
                if (difference > maxDifference)
                    return false;
            }
            return true;
        }

        private boolean isHashSimilar(String newHash, int maxDiff) {
            // An entry with no perceptual hash is never treated as similar, so it is never dropped
            // by this check.
            if(newHash == null) return false;
            for(String s : mPerceptualHashes) {
                if(isHashSimilar(s, newHash, maxDiff))
                    return true;
            }
            return false;
        }

        private void addDentifContentUnique(DentEntry e, int offset)
        {
            // Both checks run before either hash is recorded; recording first would make an entry
            // match itself and be dropped.
            String hash = e.getDigest();
            String pHash = e.getPerceptualHash();
            // Don't add dents that are identical, but ensure zero length digests are added.
            if(hash != null && hash.isEmpty() == false) {
                if (mDentHash.contains(hash)) {
                    return;
                }
            }

            // Skip entries whose perceptual hash is close to one already added
            if(isHashSimilar(pHash, 4))
                return;


            if(hash != null && hash.isEmpty() == false)
                mDentHash.add(hash);
            if(pHash != null)
                mPerceptualHashes.add(pHash);
            // The offset stores the entry's index in the source list, which differs from its row
            // position once headers and skipped entries are counted.
            e.setOffset(offset);
            addDent(e);
        }

        public void setSubviewType(String type) {
            // valueOf throws IllegalArgumentException for a name that is not exactly one of the
            // SubviewType constants.
            mSubviewType = SubviewType.valueOf(type);
        }

        public SubviewType getSubviewType() {
            return mSubviewType;
        }

        @Override
        public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            FeedHolder holder;

            // Keys must match the numbers returned by getViewHolderType; any type not listed here,
            // such as 2, falls through to a text holder.
            switch (viewType) {
                case 1:
                    holder = new ImageHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_image, null));
                    break;
                case 3:
                    holder = new HtmlHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_html, null));
                    break;
                case 4:
                    holder = new SpotifyHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_spotify, null));
                    break;
                case 6:
                    holder = new SpotifyGroupHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_spotify_group, null));
                    break;
                case 5:
                    holder = new LocationHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_html, null));
                    break;
                case 7:
                    DateHeaderHolder dateHeaderHolder = new DateHeaderHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_date, null));
                    return dateHeaderHolder;
                case 8:
                    holder = new SystemDentHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_html, null));
                    break;
                case 9:
                    holder = new ContactHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_text, null));
                    break;
                case 10:
                    holder = new SmsHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_text, null));
                    break;
                case 18:
                    holder = new GridHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_grid_view, null));
                    break;
                case 16: {
                    TagHolder tagHolder = new TagHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_tag_result, null));
                    return tagHolder;
                }
                case 17: {
                    PeopleHolder peopleHolder = new PeopleHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_people_result, null));
                    return peopleHolder;
                }
                default:
                    holder = new TextHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feed_text, null));
                    break;
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Each row's own entry decides its holder, so headers, group rows and result rows need
            // view types that differ from plain entries.
            return getItem(position).getViewHolderType();
        }


        @Override
        public void onBindViewHolder(FeedHolder holder, int position)
        {
            holder.onBind(this, position);
            // Needs mFeedViewController to be set before the first bind, because its selection
            // flag is read for every row.
            holder.setSelectionMode(mFeedViewController.mInSelectionMode);
            // Rows are tracked from bind until recycle so that later broadcasts only touch holders
            // that are still live.
            mHolders.add(holder);
        }
        HashSet<FeedHolder> mHolders = new HashSet<>();

        @Override
        public void onViewRecycled(FeedHolder holder)
        {
            mHolders.remove(holder);
            holder.onViewRecycled();
        }

        protected void refresh() {
            for(FeedHolder holder : mHolders) {
                holder.refresh();
            }
        }

        @Override
        public long getItemId(int position)
        {
            DentEntry dent = getItem(position);
            // A null entry maps to -1; a position outside the list throws from getItem before this
            // check runs.
            return (dent == null) ? -1 : dent.getId();
        }

        @Override
        public void songChanged(String url) {
            // Only holders that are SpotifyHolder instances update their play and pause button;
            // other rows ignore the change.
            for(FeedHolder holder : mHolders) {
                if(holder instanceof SpotifyHolder) {
                    SpotifyHolder spotifyHolder = (SpotifyHolder) holder;
                    spotifyHolder.updatePlayPauseButton();
                }
            }
        }

        public enum SubviewType {SIMPLE, LIST, GRID, DETAILED}



        /**
         * Selection uses two sets: mDateSelected holds the seconds at which each selected day
         * starts, and mSelected holds single entries. Inside a selected day an entry in mSelected
         * counts as excluded; outside any selected day it counts as chosen.
         */
        private HashSet<DentEntry> mSelected = new HashSet<>();
        private HashSet<Long> mDateSelected = new HashSet<>();

        public Filter getSelectedFilter() {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<Filter> filters = new ArrayList<>();
            // Walks the cache's full list rather than the display rows, so entries hidden by
            // dedupe or grouping are still found.
            for (DentEntry dent : mCache.getArrayList()) {
                if(!isSelected(dent))
                    continue;
                    if(dent.getViewHolderType() == 4) {
                        Group group = Group.getGroup(mCache.getGroups(), dent.getSeconds());
                        if (group != null && mCache.mGroupsExpanded == false) {
                            // A song in a collapsed group becomes a filter for the group's period
                            // restricted to music, not a filter on its own id.
                            Filter f = new Filter(Filter.Operator.and, group.getPeriod(true), new Filter(ZynappStyle.Category.music));
                            filters.add(f);
                            continue;
                        }
                    }
                ids.add(dent.getDentId());
            }
            if(ids.size() > 0) {
                Filter singleFilter = new Filter(ids.toArray(new Long[0]));
                filters.add(singleFilter);
            }

            // All parts are ORed together: one id filter holding every single selection, plus one
            // period filter for each selected song in a collapsed group. With nothing selected,
            // the array is empty.
            Filter regionFilter = new Filter(Filter.Operator.or, filters.toArray(new Filter[0]));
            return regionFilter;
        }

        void setSelectionMode(boolean b) {

            // Both sets are cleared whichever way the mode changes, so leaving or entering
            // selection mode always starts with nothing selected.
            mSelected.clear();
            mDateSelected.clear();
            for(FeedHolder holder : mHolders) {
                holder.setSelectionMode(b);
                holder.setSelectedState();
            }
        }

        public void addTagToAllSelected(String key, String value, String text) {

            for (FeedHolder holder : mHolders) {
                if(!(holder instanceof DentHolder)) continue;
                DentHolder dentHolder = (DentHolder) holder;
                // Checks mSelected directly rather than isSelected, and only rows that are
                // currently bound get the tag.
                if(!mSelected.contains(dentHolder.mDentEntry)) continue;

                dentHolder.addTag(key, value, text);
            }

        }


        public HashSet<DentEntry> getSelected() {
            // Returns the live set itself, so changes made by a caller change the selection.
            return mSelected;
        }

        public HashSet<Long> getDateSelected() {
            return mDateSelected;
        }

        public enum Selected { NONE, SOME, ALL }

        public Selected isDaySelected(DateHeaderEntry day) {
            Selected somePart = Selected.NONE;
            for(DentEntry dent : mSelected) {
                // Any single entry toggled inside the day makes the result SOME, whether or not
                // the day itself is in mDateSelected.
                if(day.contains(dent.mSeconds)) {
                    somePart = Selected.SOME;
                    break;
                }
            }
            if(mDateSelected.contains(day.mSeconds) && somePart == Selected.NONE)
                return Selected.ALL;

            return somePart;
        }

        /**
         * Change the state of a day
         * @param day
         * @return true if now selected
         */
        public boolean changeStateSelectedDay(DateHeaderEntry day) {
            // Cycle for one day: unselected becomes fully selected and returns true; selected with
            // exclusions has them cleared and stays selected, returning true; fully selected
            // becomes unselected and returns false. The loop clears the day's single toggles in
            // every case.
            boolean anyFound = false;
            for(Iterator<DentEntry> i = mSelected.iterator(); i.hasNext(); ) {
                DentEntry dent = i.next();
                if(day.contains(dent.mSeconds)) {
                    i.remove();
                    anyFound = true;
                }
            }
            if(mDateSelected.contains(day.mSeconds)) {
                if(anyFound)
                    return true;
                mDateSelected.remove(day.mSeconds);
                return false;
            }
            mDateSelected.add(day.mSeconds);
            return true;
        }

        public boolean isSelected(DentEntry dent) {
            long sec = dent.mSeconds;
            for(Long date : mDateSelected) {
                // Within a selected day, individually selected dents act as deselected
                if(sec >= date && sec < DateHeaderEntry.getSecondsRoundedToDay(date + 90000L)) {
                    if(mSelected.contains(dent)) return false;
                    else
                        return true;
                }
            }

            if(mSelected.contains(dent)) return true;
            return false;

        }

        /**
         * A selected song in a collapsed group counts as the group's full size, added once.
         * Example: two selected songs from a five-song group plus one selected text entry give 5 +
         * 1 = 6.
         */
        public int getSelectedCount() {
            int count = 0;
            HashSet<Group> countedGroups = new HashSet<>();
            for (DentEntry dent : mCache.getArrayList()) {
                if (!isSelected(dent))
                    continue;
                    if(dent.getViewHolderType() == 4) {
                        Group group = Group.getGroup(mCache.getGroups(), dent.getSeconds());
                        if (group != null && mCache.mGroupsExpanded == false) {
                            if (countedGroups.add(group))
                                count += group.getCount();
                            continue;
                        }
                    }
                count++;
            }
            return count;
        }



        /**
         * Counts only type 4 entries, using the same rule of one full count per collapsed group;
         * entries of other types add nothing.
         */
        public int getSelectedSongCount() {
            int count = 0;
            HashSet<Group> countedGroups = new HashSet<>();
            for (DentEntry dent : mCache.getArrayList()) {
                if (!isSelected(dent))
                    continue;
                    if(dent.getViewHolderType() == 4) {
                        Group group = Group.getGroup(mCache.getGroups(), dent.getSeconds());
                        if (group != null && mCache.mGroupsExpanded == false) {
                            if (countedGroups.add(group))
                                count += group.getCount();
                            continue;
                        } else
                            count++;
                    }
            }
            return count;

        }

        public DentEntry getFirstInSelection() {
            // Returns the earliest match in cache order, or null when nothing is selected.
            for (DentEntry dent : mCache.getArrayList()) {
                if (isSelected(dent))
                    return dent;
            }
            return null;
        }
    }
