/*
 * Reports a named client event to the server by encoding the name and optional JSON parameters as
 * path segments under reportevent/<session>. The static send methods build and queue one event,
 * the short form with listeners that do nothing. changeTopicState updates topics locally and then
 * reports the change as a topicinteraction event.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.ui.topics.Topic;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportEvent extends PendingPresleyStringRequest{
    private String mName;
    private JSONObject mParams;

    public ReportEvent(Response.Listener<String> listener, Response.ErrorListener error, String name, JSONObject params){
        // The argument array is null because getUri builds the path from the name and params
        // instead.
        super(listener, error, null);
        this.mName = name;
        this.mParams = params;
    }

    public static void changeTopicState(List<Topic> topics, Topic.State newState,
                                        Response.Listener<String> topicUpdatedListener,
                                        Response.ErrorListener errorListener) {
        if (topics.size() == 0) {
            return;
        }
        JSONObject params = new JSONObject();
        JSONArray uuids = new JSONArray();
        for (Topic topic : topics) {
            // Local state changes before the request is sent and is not rolled back if the request
            // fails.
            topic.setState(newState);
            uuids.put(topic.getUuid());
        }
        try {
            params.put("uuids", uuids);
            // The state sent is the enum constant's name minus its first six characters; a name
            // shorter than six characters throws StringIndexOutOfBoundsException, which is not
            // caught here.
            String temp = newState.name().substring(6);
            params.put("state", temp);
        } catch (JSONException ignore) {
        }
        ReportEvent.send("topicinteraction", params, topicUpdatedListener, errorListener);
    }

    public String getUri(String session) {
        if (mParams == null){
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("reportevent").appendPath(session)
                    .appendPath(mName).build().toString();
        } else {
            // The whole params JSON becomes one path segment, percent-encoded by appendPath, so
            // quotes and braces arrive escaped.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("reportevent").appendPath(session)
                    .appendPath(mName).appendPath(mParams.toString()).build().toString();
        }
    }

    public static void send(String name, JSONObject params){
        new ReportEvent(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {   }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {    }
        }, name, params).addToQueue();
    }

    public static void send(String name, JSONObject params, Response.Listener<String> responseListener,
                            Response.ErrorListener errorListener){
        new ReportEvent(responseListener, errorListener, name, params).addToQueue();
    }
}
