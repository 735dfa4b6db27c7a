package com.syvotia.android.client.sync.api19;

import com.syvotia.android.client.sync.DarcySyncer;
import com.syvotia.android.client.sync.DarcySyncerFactory;

/**
 * Makes the calendar syncer for DarcySyncAdapter.
 */
public class CalendarSyncerFactoryImpl implements DarcySyncerFactory {

    @Override
    public DarcySyncer newInstance() {
        return new CalendarSyncer();
    }
}
