/*
 * Pages through a filtered feed in blocks of 32 entries, fetching each block once with FeedRequest
 * and keeping it in a sparse array keyed by the block's first offset. getDentEntry answers at once
 * from a loaded block, queues the caller on a block still loading, or starts a new block; when the
 * response arrives, every queued caller is answered. A block shorter than 32 fixes mMaximumOffset,
 * after which offsets past the end are answered with null immediately. getValidatedEntry steps
 * through offsets until the listener accepts an entry.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;

public class DentEnumerator {
    /**
     * Keyed by offset & ~31, the first offset of each 32-entry block; a block stays here while
     * loading and after it loads.
     */
    SparseArray<Chunk> mChunks;

    class DentCallback {
        int mOffset;
        Listener mListener;

        DentCallback(int offset, Listener<DentEntry> listener) {
            mOffset = offset;
            mListener = listener;
        }
    }

    /**
     * mDentsArray stays null while the request is in flight, which is how getDentEntry tells a
     * loading block from a loaded one.
     */
    class Chunk {
        FeedRequest mRequest;
        DentEntry[] mDentsArray;
        ArrayList<DentCallback> mDentCallbacks = new ArrayList<>();

        Chunk(int offset, Listener<DentEntry> listener) {
            mDentCallbacks.add(new DentCallback(offset, listener));

            // Clears the low five bits; e.g. offset 70 gives block 64, and the entry sits at index
            // 6.
            final int chunkOffset = offset & ~31;

            // Registering before the request starts means later callers for this block find it and
            // queue instead of starting a second request.
            mChunks.put(chunkOffset, this);
            mRequest = new FeedRequest(new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray jsonArray) {
                    // A short block marks the feed's end, e.g. block 64 returning 10 items sets
                    // the maximum to 74.
                    if (jsonArray.length() < mChunkSize) {
                        mMaximumOffset = chunkOffset + jsonArray.length();
                    }
                    final DentEntry dentsArray[] = new DentEntry[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dentsArray[i] = new DentEntry(jsonArray.optJSONObject(i));
                        dentsArray[i].setOffset(chunkOffset + i);
                    }

                    mDentsArray = dentsArray;
                    mRequest = null;
                    // Callers are answered from the most recently queued down, with immediate
                    // false because the answer is deferred.
                    while (mDentCallbacks.size() > 0) {
                        DentCallback dentCallback = mDentCallbacks.get(mDentCallbacks.size() - 1);

                        int offs = dentCallback.mOffset - chunkOffset;
                        // If this happens, it is certain as we are at the limit and we know the real value
                        if (offs < dentsArray.length) {
                            DentEntry dentEntry = dentsArray[offs];
                            dentCallback.mListener.onResponse(dentEntry, false);
                        } else {
                            dentCallback.mListener.onResponse(null, false);
                        }
                        mDentCallbacks.remove(dentCallback);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("DENTENUMERATOR", "volley error");
                    // Dropping the block lets a later getDentEntry retry it; every waiting caller
                    // is answered with null.
                    mChunks.remove(chunkOffset);
                    mRequest = null;
                    while (mDentCallbacks.size() > 0) {
                        mDentCallbacks.remove(mDentCallbacks.size() - 1).mListener.onResponse(null, false);
                    }
                }
            }, mFilter, chunkOffset, mChunkSize);
            mRequest.addToQueue();
        }
    };

    /**
     * Must stay 32 to match the ~31 mask used for block offsets.
     */
    final int mChunkSize = 32;
    /**
     * -1 means the end of the feed is not yet known.
     */
    int mMaximumOffset = -1;
    String mFilter;

    public interface Listener<T> {
        // Returns true if validated or null.  If false, then immediate=false and listener will be called again.
        // Can call onResponse without checking with onValidate
        boolean onValidate(T t);
        void onResponse(T t, boolean immediate);
    }

    public DentEnumerator(String filter) {
        mChunks = new SparseArray<>();
        mFilter = filter;
    }

    public void getDentEntry(final int offset, final Listener<DentEntry> listener) {
        // Negative offsets and offsets at or past a known end are answered with null at once,
        // without a request.
        if (offset < 0 || (mMaximumOffset != -1 && offset >= mMaximumOffset)) {
            listener.onResponse(null, true);
            return;
        }

        final int chunkOffset = offset & ~31;
        Chunk chunk = mChunks.get(chunkOffset);

        if (chunk == null) {
            chunk = new Chunk(offset, listener);
            mChunks.put(chunkOffset, chunk);
        } else if (chunk.mDentsArray != null) {
            int offs = offset - chunkOffset;
            // If this happens, it is certain as we are at the limit and we know the real value
            if (offs >= chunk.mDentsArray.length) {
                listener.onResponse(null, true);
            } else {
                DentEntry dentEntry = chunk.mDentsArray[offs];
                listener.onResponse(dentEntry, true);
            }
        } else {
            chunk.mDentCallbacks.add(new DentCallback(offset, listener));
        }
    }

    // possibly recurse until we find a dent matching our criteria
    public void getValidatedEntry(final int offset, final int dir, final Listener<DentEntry> listener) {
        // The inner listener accepts everything; rejection is decided by the caller's onValidate.
        // A rejected entry moves on to offset + dir. A null entry, from the end of the range or a
        // failed request, ends the walk and is passed on as is.
        getDentEntry(offset, new Listener<DentEntry>() {
            @Override
            public boolean onValidate(final DentEntry t) {
                return true;
            }
            @Override
            public void onResponse(final DentEntry t, boolean trusted) {
                if (t != null) {
                    if (!listener.onValidate(t)) {
                        getValidatedEntry(offset + dir, dir, listener);
                        return;
                    }
                }
                listener.onResponse(t, trusted);
            }
        });
    }
}
