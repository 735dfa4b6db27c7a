/*
 * Adapts RecyclerView scroll events to a one-method callback: every onScrolled passes its
 * horizontal and vertical deltas to the callback given at construction, then to the base listener.
 */
package com.syvotia.android.client;

import androidx.recyclerview.widget.RecyclerView;

public class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    private LoaderCallback mLoaderCallback;

    public InfiniteScrollListener(LoaderCallback loaderCallback){
        mLoaderCallback = loaderCallback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        mLoaderCallback.onScrolled(dx, dy);
        super.onScrolled(recyclerView, dx, dy);
    }

    public interface LoaderCallback {
        void onScrolled(int scrolledX, int scrolledY);
    }

}
