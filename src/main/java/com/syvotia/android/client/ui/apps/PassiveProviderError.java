/*
 * Polls the providers endpoint at most once a minute and shows the given badge when any provider
 * is reported as failed, hiding it otherwise; the same result is kept in mFailed.
 */
package com.syvotia.android.client.ui.apps;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassiveProviderError {

    public static long mTimeLastPolled = 0L;
    public static boolean mFailed;

    public static void pollForErrors(View badge) {
        // poll at most once every minute
        long now = System.currentTimeMillis();
        // With the last poll at 0, a call at 30000 returns here and a call at 60000 goes ahead.
        if (now < mTimeLastPolled + 60000) {
            return;
        }
        // The time is recorded before the request goes out, so a poll that ends in error still
        // holds off the next one for a full minute.
        mTimeLastPolled = now;
        GetProvidersRequest getProvidersRequest = new GetProvidersRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                boolean failed = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject provider = (JSONObject) jsonArray.opt(i);
                    // optBoolean yields false for a missing key, so only an explicit true marks a
                    // failure, and the first one found ends the scan.
                    if (provider.optBoolean("failed")) {
                        failed = true;
                        break;
                    }
                }
                mFailed = failed;
                badge.setVisibility(failed ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, which leaves mFailed and the badge as they were.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        getProvidersRequest.addToQueue();
    }
}
