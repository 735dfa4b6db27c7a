/*
 * Caches for place queries are shared across the process in an LRU map keyed by account and query.
 * The static register finds or creates the cache for a key, adds the listener once and immediately
 * notifies it with REGISTERED_LISTENER. onCacheUpdated fans each event out to every registered
 * listener. refresh returns early while a response is awaited.
 */
package com.syvotia.android.client.ui.places;

import android.util.LruCache;

import com.syvotia.android.client.filter.Filter;

import java.util.ArrayList;

public class PlacesCache {
    private Filter                  mFilter;

    /**
     * The map holds 32 caches; adding one more evicts the least recently used cache along with its
     * listeners.
     */
    private static LruCache<String, PlacesCache> mCache = new LruCache<String, PlacesCache>(32);
    public static void register(String account, String query, Listener listener)
    {
        // For example, account "acct1" and query "cafe" give the key "acct1:cafe".
        PlacesCache                 cache = mCache.get(account + ":" + query);
        if (cache == null)
        {
            // The constructor already adds the listener, so the contains check below stops it from
            // being added twice.
            cache = new PlacesCache(account, query, listener);
            mCache.put(account + ":" + query, cache);
        }
        if (!cache.mListeners.contains(listener))
            cache.mListeners.add(listener);
        // The listener is notified even if it was already registered.
        listener.onCacheUpdated(cache, Event.REGISTERED_LISTENER);

    }

    public static void unregister(PlacesCache widget, Listener listener)
    {
        widget.unregister(listener);
    }
    public void register(Listener listener)
    {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregister(Listener listener)
    {
        mListeners.remove(listener);
    }

    PlacesCache(String account, String filter, Listener listener)
    {
        mListeners.add(listener);
        // Only the query reaches the Filter, and the account is not kept.
        mFilter = new Filter(filter);
    }

    void onCacheUpdated(Event event)
    {
        // Listeners must not register or unregister inside this callback, because the loop
        // iterates the live list.
        for (Listener listener : mListeners)
            listener.onCacheUpdated(this, event);
    }

    public interface Listener
    {
        public void onCacheUpdated(PlacesCache cache, Event event);
    }

    public enum Event
    {
        REGISTERED_LISTENER,
        GOT_PLACES
    }

    public void refresh()
    {
        if (isWaitingResponse())
            return;
    }

    private int                     mOutstandingRequests;
    boolean isWaitingResponse()
    {
        return mOutstandingRequests > 0;
    }

    private ArrayList<Listener>     mListeners = new ArrayList<>();


}
