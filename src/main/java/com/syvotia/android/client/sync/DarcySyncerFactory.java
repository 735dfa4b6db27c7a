package com.syvotia.android.client.sync;

/**
 * Builds a syncer; the adapter uses it for the calendar entry.
 */
public interface DarcySyncerFactory {
    public DarcySyncer newInstance();
}
