/*
 * Token input field whose tokens are JSON objects, each shown by its "displayValue". Typing queues
 * a server autocompletion request whose results replace the dropdown adapter's contents. The
 * adapter keeps only items whose displayValue starts with the typed text, and SearchTokenView
 * draws its rows. setupSearchTokenAutoCompleteView must run before typing reaches the threshold,
 * since filtering casts getAdapter() to the ArrayAdapter it installs. Adding a token triggers the
 * editor's done action, which hands every current token to the SearchListener.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AutocompletionRequest;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTokenAutoCompleteTextView extends TokenCompleteTextView<JSONObject> {

    /**
     * Holds a label and a value as final fields; tokens in this view are JSONObjects, not
     * instances of this class.
     */
    public class SearchToken {
        public final String displayName;
        public final String value;
        public SearchToken(String displayName, String value) {
            this.displayName = displayName;
            this.value = value;
        }
    }

    public SearchTokenAutoCompleteTextView(Context context) {
        super(context);
        setup();
    }

    public SearchTokenAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SearchTokenAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Shared by all three constructors: the same token can't be added twice, and filtering starts
     * once three characters are typed.
     */
    private void setup() {
        allowDuplicates(false);
        setThreshold(3);
    }

    @Override
    protected View getViewForObject(JSONObject object) {
        // The inflated layout's root must be a TextView for this cast; it is inflated without a
        // parent, so no container supplies layout params.
        TextView searchTokenView = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tokenized_textview, null);
        searchTokenView.setText(DarcyUtils.optString(object, "displayValue"));
        return searchTokenView;
    }

    @Override
    protected JSONObject defaultObject(String completionText) {
        JSONObject tk = null;
        try {
            tk = new JSONObject().putOpt("displayValue", completionText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tk;
    }

    /**
     * Runs on edits of the current token text between start and end. The request is answered
     * asynchronously, so super.performFiltering filters the adapter as it stands now and the new
     * results arrive afterwards; errors are ignored and leave the old suggestions in place.
     */
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        String filterText = text.subSequence(start, end).toString();
        AutocompletionRequest request = new AutocompletionRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayAdapter<JSONObject> adapter = (ArrayAdapter<JSONObject>) getAdapter();
                // Clearing first means each response fully replaces the previous suggestions
                // rather than adding to them.
                adapter.clear();
                for (int i = 0; i < response.length(); i++) {
                    adapter.add(response.optJSONObject(i));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
            }
        }, new String[]{filterText});
        request.addToQueue();

        super.performFiltering(text, start, end, keyCode);
    }

    public void setupSearchTokenAutoCompleteView(final SearchListener callback) {
        // Starts with an empty list; performFiltering fills it from server responses.
        setAdapter(new FilteredArrayAdapter<JSONObject>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<JSONObject>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as SearchTokenView; a new one is created only when no
                // row is handed back.
                if (convertView == null) {
                    convertView = new SearchTokenView(getContext());
                }
                JSONObject item = getItem(position);
                ((SearchTokenView) convertView).setSearchToken(item, false, false);
                return convertView;
            }

            @Override
            protected boolean keepObject(JSONObject obj, String mask) {
                // Case-sensitive prefix match: with mask "ro", "Rock" is dropped and "rock band"
                // is kept.
                return DarcyUtils.optString(obj, "displayValue").startsWith(mask);
            }
        });

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on any editor action, whatever the actionId, and consumes it by returning
                // true.
                callback.onSearchFinished(((SearchTokenAutoCompleteTextView) v).getObjects());
                return true;
            }
        });

        setTokenListener(new TokenCompleteTextView.TokenListener<JSONObject>() {
            @Override
            public void onTokenAdded(JSONObject token) {
                // Each added token immediately reports the whole token list through the editor
                // action listener above.
                onEditorAction(EditorInfo.IME_ACTION_DONE);
            }

            @Override
            public void onTokenRemoved(JSONObject token) {

            }
        });
    }
}
