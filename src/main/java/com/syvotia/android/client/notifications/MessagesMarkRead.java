/*
 * Marks one message as read by requesting a session-scoped URL that ends in the message id; the
 * pending string-request base class sends it.
 */
package com.syvotia.android.client.notifications;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

public class MessagesMarkRead extends PendingPresleyStringRequest {

    String mMessageId;

    MessagesMarkRead(Response.Listener<String> listener, Response.ErrorListener error, String messageId) {
        super(listener, error, null);
        // A comma follows the id, so id "42" becomes the last path segment "42,".
        mMessageId = messageId + ",";
    }

    @Override
    public String getUri(String session) {
        // Path order is messages, session, markread, then the id.
        String uri = Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("messages")
                .appendPath(session)
                .appendPath("markread")
                .appendPath(mMessageId)
                .build().toString();
        return uri;
    }
}
