/*
 * Callbacks fired when a search starts and finishes, each with its filters.
 */
package com.syvotia.android.client.ui;

import java.util.Collection;

import org.json.JSONObject;

public interface SearchListener {
    void onExecuteSearch(Collection<JSONObject> filters);
    void onSearchFinished(Collection<JSONObject> filters);
}
