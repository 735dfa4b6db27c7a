/*
 * Renders a dent's body by one of two paths chosen in setDentPreviewData, which first hides both
 * content views. System dents fetch raw bytes from OS and show them as HTML. Other dents fetch
 * JSON whose Base64 "content" is routed by "contentType" either to the WebView, after hidden
 * headers are stripped, or to the TextView, after Subject and Date lines are dropped. Each path
 * bumps the shared counter before requesting, so a callback whose captured number is no longer
 * current returns without drawing. setSubViewType hides the full-text area in LIST mode.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Shows a dent's body as HTML in a WebView or as plain text. One sequence counter, shared by both
 * loaders, lets each drop replies to requests superseded after the holder is rebound.
 */
public class HtmlHolder extends DentHolder {
    private WebView htmlContent;
    private int mRequestSequenceNumber = 0;
    private RelativeLayout fullTextLayout;
    private TextView textContent;

    public HtmlHolder(ViewGroup itemView) {
        super(itemView);
        htmlContent = (WebView) itemView.findViewById(R.id.html_text_content);
        fullTextLayout = (RelativeLayout) itemView.findViewById(R.id.full_text_layout);
        // Lets HTML loaded with an empty base URL still fetch resources over plain HTTP as well as
        // HTTPS.
        htmlContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        textContent = (TextView) itemView.findViewById(R.id.plain_text_content);
    }

    void setDentPreviewDataSystemDent() {
        // Incremented before the request; the callback only draws if no newer request of either
        // loader has started since.
        final int sequenceNumber = ++mRequestSequenceNumber;
        OS.i().getData(mDentEntry.getDigest(), mDentEntry.getUrl(), new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(OS.Data response, boolean immediate) {
                // With null bytes the WebView stays invisible, as setDentPreviewData left it.
                if (sequenceNumber != mRequestSequenceNumber || response.getBytes() == null)
                    return;

                // The bytes are decoded as UTF-8, and the base and history URLs are empty strings.
                htmlContent.loadDataWithBaseURL("", new String(response.getBytes(), StandardCharsets.UTF_8), "text/html", "UTF-8", "");
                htmlContent.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Requires both x-zynapp-headers tags, with the start tag before the end tag; if either is
     * missing, indexOf returns -1 and the substring calls throw.
     */
    private void loadWebView(String html) {
        String zynappHeaderStartTag = "<x-zynapp-headers>";
        String zynappHeaderEndTag = "</x-zynapp-headers>";

        // Extract the headers tag and the body.
        String headers = html.substring(html.indexOf(zynappHeaderStartTag)+zynappHeaderStartTag.length(), html.indexOf(zynappHeaderEndTag));     // The headers without the container tag.

        // Filter out the visible headers but leave the hidden ones.
        String filteredHeaders = zynappHeaderStartTag;

        // Each pass keeps the span from the first "<div>" through the first "</div>" (6
        // characters) and then cuts past that "</div>". For example, "<div><b>From:</b>
        // a</div><div><b>Date:</b> b</div>" keeps From, skips Date and then stops, because no
        // "<div>" is left. Text between divs is dropped.
        for (; headers.indexOf("<div>") != -1; headers = headers.substring(headers.indexOf("</div>")+6)) {
            String header = headers.substring(headers.indexOf("<div>"), headers.indexOf("</div>")+6);

            if (header.contains("<b>Subject:</b>") || header.contains("<b>Date:</b>")) {
                // Subject and Date headers are hidden.
                continue;
            }

            // Visible header, so keep.
            filteredHeaders += header;
        }

        // Close off the headers.
        filteredHeaders += zynappHeaderEndTag;

        // Anything before the original start tag is discarded; everything after the end tag is
        // kept unchanged.
        html = filteredHeaders + html.substring(html.indexOf(zynappHeaderEndTag)+zynappHeaderEndTag.length());
        htmlContent.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        htmlContent.setVisibility(View.VISIBLE);
    }

    /**
     * Reads CRLF-terminated header lines up to and including the first blank line, then appends
     * the rest untouched. For example, "Subject: x\r\nFrom: y\r\n\r\nHi" gives "From:
     * y\r\n\r\nHi". If no CRLF remains, indexOf + 2 is 1, so the text is copied one character per
     * pass until it is empty.
     */
    private void loadTextView(String body) {
        // Drop the Subject and Date header lines.

        String content = "";
        String line;
        while (body.length() != 0) {
            line = body.substring(0, body.indexOf("\r\n") + 2);
            if (!line.startsWith("Subject:") && !line.startsWith("Date:")) {
                content += line;
            }
            body = body.substring(body.indexOf("\r\n") + 2);
            // The blank separator line has already been kept above, since it starts with neither
            // prefix.
            if (line.equals("\r\n"))
                break;
        }

        content += body;

        textContent.setText(content);
        textContent.setVisibility(View.VISIBLE);
    }

    private void setDentPreviewDataTextOrHtml()
    {
        // Both views are cleared so the previous dent's content is not shown while this request is
        // pending.
        final int sequenceNumber = ++mRequestSequenceNumber;
        textContent.setText("");
        htmlContent.loadUrl("about:blank");

        mDentEntry.getRemoteContent(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject dend) {
                if (sequenceNumber != mRequestSequenceNumber)
                     return;

                // Flag 0 is Base64.DEFAULT, and the decoded bytes are read as UTF-8.
                String content = new String(Base64.decode(DarcyUtils.optString(dend, "content"), 0), StandardCharsets.UTF_8);
                String contentType = DarcyUtils.optString(dend, "contentType");

                // Only the exact string "text/html" selects the WebView; any other value,
                // including one with a charset parameter, is shown as plain text.
                switch (contentType) {
                    case "text/html":
                        loadWebView(content);
                        break;

                    default:
                        loadTextView(content);
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so both views stay cleared and invisible.
                Log.d("DIDI", error.toString());
            }
        });
    }

    @Override
    public void setDentPreviewData() {
        // Both views start hidden so that each loader shows only the view it filled.
        textContent.setVisibility(View.INVISIBLE);
        htmlContent.setVisibility(View.INVISIBLE);
        if (mDentEntry.isZynappSystemDent())
            setDentPreviewDataSystemDent();
        else
            setDentPreviewDataTextOrHtml();
    }

    @Override
    void setSubViewType(FeedAdapter.SubviewType subViewType, DentEntry dentEntry, int pos) {
        super.setSubViewType(subViewType, dentEntry, pos);
        fullTextLayout.setVisibility(subViewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE);
    }
}
