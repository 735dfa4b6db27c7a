package com.syvotia.android.client.ui.feed;

/**
 * Stands for a collapsed group of songs in the feed. It carries the data of the group's first song
 * and shows as a SpotifyGroupHolder (view type 6).
 */
public class SpotifyGroupEntry extends DentEntry {
    private Group mGroup;

    SpotifyGroupEntry(DentEntry song, Group group) {
        update(song);
        mGroup = group;
    }

    public Group getGroup() {
        return mGroup;
    }

    @Override
    public int getViewHolderType() {
        return 6;
    }
}
