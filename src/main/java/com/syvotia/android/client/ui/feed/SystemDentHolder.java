/*
 * Shows a system entry's HTML in a WebView: the bytes stored under the entry's digest and url are
 * decoded as UTF-8 and loaded as a page. A sequence number drops responses from earlier bindings.
 * setSubViewType hides the full-text layout in list mode.
 */
package com.syvotia.android.client.ui.feed;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;

public class SystemDentHolder extends DentHolder {

    private WebView htmlContent;
    private TextView textContent;
    private int mSystemDentRequestSequenceNumber = 0;
    private RelativeLayout fullTextLayout;

    public SystemDentHolder(ViewGroup itemView) {
        super(itemView);

        this.htmlContent = (WebView) itemView.findViewById(R.id.html_text_content);
        this.fullTextLayout = (RelativeLayout) itemView.findViewById(R.id.full_text_layout);
        htmlContent.getSettings().setMixedContentMode(0);
        textContent = (TextView) itemView.findViewById(R.id.plain_text_content);
    }

    @Override
    public void setDentPreviewData() {

        // Both views start hidden so a recycled card shows no previous content until the new HTML
        // loads.
        textContent.setVisibility(View.INVISIBLE);
        htmlContent.setVisibility(View.INVISIBLE);

        final String digest = mDentEntry.getDigest();
        final String url = mDentEntry.getUrl();
        final int sequenceNumber = ++mSystemDentRequestSequenceNumber;

        OS.i().getData(digest, url,
                new Presley.Listener<OS.Data>() {
                    @Override
                    public void onResponse(OS.Data response, boolean isImmediate) {
                        // Stale responses and responses with no bytes leave the WebView hidden.
                        if (sequenceNumber != mSystemDentRequestSequenceNumber || response.getBytes() == null)
                            return;

                        // Base and history URLs are empty; the bytes are decoded as UTF-8,
                        // matching the declared encoding.
                        htmlContent.loadDataWithBaseURL("", new String(response.getBytes(), StandardCharsets.UTF_8), "text/html", "UTF-8", "");
                        htmlContent.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    @Override
    void setSubViewType(FeedAdapter.SubviewType type, DentEntry entry, int position) {
        super.setSubViewType(type, entry, position);
        this.fullTextLayout.setVisibility(type == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE);
    }
}
