/*
 * Wraps one feed item's JSON object and serves its fields through getters that read a key on first
 * call and keep the value in a field, so later calls skip the JSON. The three URL getters also
 * delete their key from the JSON once cached, which is why the constructor calls them straight
 * away. A view-holder type is worked out once from the category and content types. Sorting puts
 * newer items first. Search-token edits change the JSON array in place and clear the cached
 * content hash, while update takes over another entry's data and cached fields.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Base64;

import com.android.volley.Response;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.MimeTypes;
import com.syvotia.android.client.PendingJsonObjectRequest;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DentEntry implements Comparable<DentEntry> {
    /**
     * mData is the source JSON for every lazy getter; each cached field below stays null until its
     * getter first runs.
     */
    private JSONObject mData, mLocation, mRemoteContent;
    protected Long mSeconds;
    private String mDigest, mCategory, mImageDigest, mImageUrl, mTitle,
            mProviderOriginDigest, mProviderOriginUrl, mProviderTypeName,
            mContentUrl, mMimeType, mContent, mContentType, mDentContentType, mPerceptualHash;
    private Long mDentId;
    private JSONArray mArtists, mSearchTokens, mSubCategories, mSubDents;
    private Boolean mOutbound;
    private Float mAspectRatio;
    private byte[] mImage;

    private FeedCache mCache;

    private int mRefreshSequence;

    /**
     * -1 marks the view-holder type as not yet worked out; getViewHolderType sets it once and
     * never recomputes it.
     */
    private int mDentType = -1;

    /**
     * Absolute position in the enumerated feed, set by DentEnumerator as block start plus index,
     * e.g. 64 + 6 = 70.
     */
    private int mOffset;

    /**
     * Null means getDentHash must recompute; addTag and removeSearchToken reset it after changing
     * the tokens.
     */
    private Integer mHashCode;

    /**
     * Because the URL keys are removed here before any hash is taken, the text that getDentHash
     * hashes never contains contentURL, imageURL or providerTypeImageURL for entries built this
     * way.
     */
    DentEntry(JSONObject jsonObject) {
        mData = jsonObject;
        mDigest = DarcyUtils.optString(mData, "digest");
        // these have side-effects of updating the json object that need to happen at some point
        getUrl();
        getImageUrl();
        getProviderOriginUrl();
        getSeconds();
    }

    /**
     * Leaves mData null, so the lazy getters have nothing to read until update copies another
     * entry's data in.
     */
    DentEntry() {
    }

    FeedCache getCache() {
        return mCache;
    }

    private boolean mCreatedFromDisk;
    /**
     * Records the owning cache and whether this entry was loaded from disk rather than from a
     * network response.
     */
    protected void setCache(FeedCache cache, boolean createdFromDisk) {
        mCache = cache;
        mCreatedFromDisk = createdFromDisk;
    }

    protected boolean isCreatedFromDisk() {
        return mCreatedFromDisk;
    }

    protected int getRefreshSequence() {
        return mRefreshSequence;
    }

    protected void setRefreshSequence(int sequenceNumber) {
        mRefreshSequence = sequenceNumber;
    }

    @Override
    public boolean equals (final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        // Equality depends only on the dent id, so two entries with the same id but different
        // contents count as equal.
        return getDentId() == ((DentEntry) obj).getDentId();
    }

    @Override
    public int hashCode() {
        // Narrowing the id to int keeps hashCode consistent with equals, since equal ids always
        // give equal hashes.
        return (int) getDentId();
    }

    /**
     * Reads mSeconds directly, so getSeconds must already have run, which the JSON constructor
     * ensures. Larger seconds sort first; e.g. this at 100 and other at 200 gives signum(100) = 1,
     * placing this after. Equal seconds fall back to the larger dent id first.
     */
    public int compareTo(DentEntry other) {
        if (mSeconds.equals(other.mSeconds)) {
            return Long.compare(other.getDentId(), getDentId());
        } else {
            return Long.signum(other.mSeconds - mSeconds);
        }
    }

    /**
     * The category and dent content type are checked before the content-type switch, so a contact,
     * SMS or call-log item gets 9, 10 or 11 even when its contentType is an image type.
     */
    public int getViewHolderType() {
        if (mDentType != -1) {
            return mDentType;
        }

        String contentType = getContentType();
        String dentContentType = getDentContentType();

        if (getCategory().equals("contact")) {
            mDentType = 9;
            return mDentType;
        } else if (dentContentType != null && dentContentType.equals("application/x.sms")) {
            mDentType = 10;
            return mDentType;
        } else if (dentContentType != null && dentContentType.equals("application/x.call-log")) {
            mDentType = 11;
            return mDentType;
        }

        // Unmatched content types fall to the default branch, where the system-note test runs
        // before the message/rfc822 test, so a system note gets 8 even if it is also rfc822.
        switch(contentType) {
            case "image/jpeg":
            case "image/png":
            case "image/gif":
                mDentType = 1;
                break;
            case "application/x.listening.vnd.spotify.play-history-object":
                mDentType = 4;
                break;
            case "application/gpx+xml":
                mDentType = 5;
                break;
            default:
                if (isZynappSystemDent()) {
                    mDentType = 8;
                } else if (dentContentType != null && dentContentType.equals("message/rfc822")) {
                    mDentType = 3;
                } else {
                    mDentType = 0;
                }
        }

        return mDentType;
    }

    /**
     * Shares the other entry's data and cached values by reference. It leaves this entry's cache,
     * disk flag, refresh sequence, offset and cached view-holder type unchanged, so a list
     * position keeps its identity and layout.
     */
    public void update(DentEntry dentEntry) {
        this.mData = dentEntry.mData;
        this.mCategory = dentEntry.mCategory;
        this.mImageDigest = dentEntry.mImageDigest;
        this.mImageUrl = dentEntry.mImageUrl;

        this.mTitle = dentEntry.mTitle;
        this.mProviderOriginDigest = dentEntry.mProviderOriginDigest;

        this.mProviderOriginUrl = dentEntry.mProviderOriginUrl;
        this.mProviderTypeName = dentEntry.mProviderTypeName;

        this.mDentId = dentEntry.mDentId;
        this.mDigest = dentEntry.mDigest;

        this.mContentUrl = dentEntry.mContentUrl;
        this.mAspectRatio = dentEntry.mAspectRatio;
        this.mMimeType = dentEntry.mMimeType;
        this.mHashCode = dentEntry.mHashCode;
        this.mSeconds = dentEntry.mSeconds;
        this.mArtists = dentEntry.mArtists;
        this.mSearchTokens = dentEntry.mSearchTokens;
        this.mOutbound = dentEntry.mOutbound;

        this.mSubCategories = dentEntry.mSubCategories;

        this.mContent = dentEntry.mContent;
        this.mContentType = dentEntry.mContentType;
        this.mDentContentType = dentEntry.mDentContentType;
        this.mImage = dentEntry.mImage;
        this.mLocation = dentEntry.mLocation;

        this.mSubDents = dentEntry.mSubDents;

        this.mPerceptualHash = dentEntry.mPerceptualHash;
        this.mRemoteContent = dentEntry.mRemoteContent;
    }

    /**
     * Hashes the full JSON text, so any change to mData made through the token methods shows up
     * once mHashCode has been cleared.
     */
    public int getDentHash() {
        if (mHashCode == null) {
            mHashCode = mData.toString().hashCode();
        }
        return mHashCode;
    }

    public String getCategory() {
        if (mCategory == null) {
            mCategory = DarcyUtils.optString(mData, "category");
        }
        return mCategory;
    }

    public String getImageDigest() {
        if (mImageDigest == null) {
            mImageDigest = DarcyUtils.optString(mData, "imageDigest");
        }
        return mImageDigest;
    }

    /**
     * After the first call the cached field is the only copy, because the key has been deleted
     * from mData; an entry copied with update relies on update carrying mImageUrl over.
     */
    public String getImageUrl() {
        if (mImageUrl == null) {
            mImageUrl = DarcyUtils.optString(mData, "imageURL");
            mData.remove("imageURL");
        }
        return mImageUrl;
    }

    public String getDigest() {
        return mDigest;
    }

    public String getUrl() {
        if (mContentUrl == null) {
            mContentUrl = DarcyUtils.optString(mData, "contentURL");
            mData.remove("contentURL");
        }
        return mContentUrl;
    }

    public String getTitle() {
        if (mTitle == null) {
            mTitle = DarcyUtils.optString(mData, "title");
        }
        return mTitle;
    }

    String guessedMimeType() {
        if (getTitle() == null)
            return null;
        int lastDot = getTitle().lastIndexOf('.');
        if (lastDot == -1) {
            return "*/*";
        }
        String ext = getTitle().substring(lastDot + 1);

        String mimeType = null;
        if (ext != null) {
            mimeType = MimeTypes.lookupMimeType(ext);
        }
        return mimeType;
    }

    /**
     * Only falls back to the title-based guess when the stored type is the generic
     * application/octet-stream and the guess is non-null; the guess is computed twice on that
     * path.
     */
    public String getMimeTypeOrGuess() {
        return (getMimeType().equals("application/octet-stream") && guessedMimeType() != null) ?
                guessedMimeType() : getMimeType();
    }

    public String getMimeType() {
        if (mMimeType != null) {
            return mMimeType;
        }

        // Prefers actualContentType and uses dentContentType only when the former is absent, so
        // this can differ from getDentContentType.
        mMimeType = DarcyUtils.optString(mData, "actualContentType") == null ?
                DarcyUtils.optString(mData, "dentContentType") :
                DarcyUtils.optString(mData, "actualContentType");

        return mMimeType;
    }

    String getProviderOriginDigest() {
        if (mProviderOriginDigest == null) {
            mProviderOriginDigest = DarcyUtils.optString(mData, "providerTypeImageDigest");
        }
        return mProviderOriginDigest;
    }

    // The URL fields are removed from the JSON once read; the constructor reads them up front.
    String getProviderOriginUrl() {
        if (mProviderOriginUrl == null) {
            mProviderOriginUrl = DarcyUtils.optString(mData, "providerTypeImageURL");
            mData.remove("providerTypeImageURL");
        }
        return mProviderOriginUrl;
    }

    String getProviderTypeName() {
        if (mProviderTypeName == null) {
            mProviderTypeName = DarcyUtils.optString(mData, "providerTypeName");
        }
        return mProviderTypeName;
    }

    public long getDentId() {
        if (mDentId == null) {
            // optLong yields 0 when dentId is missing or not numeric, so such entries all share id
            // 0 for equals and hashCode.
            mDentId = mData.optLong("dentId");
        }
        return mDentId;
    }

    public String getDentIdAsString() {
        // Decimal text of the id, used to build the "<id>/raw" path in getRemoteContent.
        return String.format("%d", getDentId());
    }

    public long getSeconds() {
        if (mSeconds == null) {
            mSeconds = mData.optLong("date");
        }
        return mSeconds;
    }

    public int getOffset() {
        return mOffset;
    }

    void setOffset(int offset) {
        mOffset = offset;
    }

    public float getAspectRatio() {
        if (mAspectRatio == null) {
            // Falls back to 1.0 when aspectRatio is missing or cannot be read as a number.
            mAspectRatio = (float) mData.optDouble("aspectRatio", 1.0);
        }
        return mAspectRatio;
    }

    /**
     * Any type other than the Spotify play-history type answers null at once. Otherwise the stored
     * bytes are fetched by digest and URL and parsed as JSON; a fetch result that fails to parse,
     * or any other exception, also answers null, and the trusted flag is ignored.
     */
    public void getSpotifyData(final Response.Listener<JSONObject> listener) {
        if (!getMimeType().equals("application/x.listening.vnd.spotify.play-history-object")) {
            listener.onResponse(null);
            return;
        }

        OS.i().getData(getDigest(), getUrl(), new Presley.Listener<OS.Data>() {
            public void onResponse(OS.Data data, boolean trusted) {
                try {
                    listener.onResponse(new JSONObject(new String(data.getBytes())));
                } catch (Exception e) {
                    listener.onResponse(null);
                }
            }
        });
    }

    public JSONArray getArtists() {
        if (mArtists == null) {
            mArtists = mData.optJSONArray("artists");
        }
        return mArtists;
    }

    public JSONArray getSearchTokens() {
        if (mSearchTokens == null) {
            mSearchTokens = mData.optJSONArray("searchTokens");
        }
        return mSearchTokens;
    }

    /**
     * Scans from the end for a token whose name and value both match, removes the first match
     * found and clears the cached hash so getDentHash reflects the change.
     */
    public JSONObject removeSearchToken(String tokenName, String tokenValue) {
        int i;
        JSONObject st = null;
        for (i = getSearchTokens().length() - 1; i >= 0; i--) {
            st = getSearchTokens().optJSONObject(i);
            if (st.optString("name").equals(tokenName) &&
                st.optString("value").equals(tokenValue)) {
                break;
            }
        }
        if (i >= 0) {
            getSearchTokens().remove(i);
            mHashCode = null;
        }
        return st;
    }

    /**
     * A token counts as a duplicate when name and value match, whatever its displayValue;
     * duplicates are refused with false. The hash is cleared before put because the token is
     * appended to the array inside mData.
     */
    public boolean addTag(String tokenName, String tokenValue, String displayValue) {
        for (int i = getSearchTokens().length() - 1; i >= 0; i--) {
            final JSONObject st = getSearchTokens().optJSONObject(i);
            if (st.optString("name").equals(tokenName) &&
                st.optString("value").equals(tokenValue)) {
                return false;
            }
        }

        try {
            mHashCode = null;
            getSearchTokens().put(
                    new JSONObject()
                        .put("name", tokenName)
                        .put("value", tokenValue)
                        .put("displayValue", displayValue));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getOutbound() {
        if (mOutbound == null) {
            mOutbound = mData.optBoolean("outbound");
        }
        return mOutbound;
    }

    public boolean isZynappSystemDent() {
        // Reads through getProviderTypeName(), so the field is filled on first use.
        return getProviderTypeName() == null && getCategory().equals("note");
    }

    public JSONArray getSubCategories() {
        if (mSubCategories == null) {
            mSubCategories = mData.optJSONArray("subCategories");
        }
        return mSubCategories;
    }

    /**
     * Content is stored as Base64 and decoded to UTF-8 once; when the key is absent the field
     * stays null and the JSON is checked again on each call.
     */
    public String getContent() {
        if (mContent == null && DarcyUtils.optString(mData, "content") != null) {
            mContent = new String(Base64.decode(DarcyUtils.optString(mData, "content"), Base64.DEFAULT), StandardCharsets.UTF_8);
        }

        return mContent;
    }

    /**
     * Strips a leading "tel:" and then allows only digits, spaces and the characters ()+-. in the
     * rest; e.g. "tel:+1 (555) 010" gives "+1 (555) 010", while any letter gives null. An empty
     * string passes unchanged.
     */
    private String validateTelephoneNumber(String s) {
        // remove tel: prefix from phone numbers
        if (s.startsWith("tel:")) {
            s = s.substring(4);
        }

        final String validPhoneNumberCharacters =
                "()+-. 0123456789";

        for (int i = 0; i < s.length(); i++) {
            if (validPhoneNumberCharacters.indexOf(s.charAt(i)) == -1) {
                return null;
            }
        }
        return s;
    }

    /**
     * Type 9 treats each content line as a candidate number. Types 10 and 11 take the number after
     * a "To: " or "From: " title prefix. Every other type, and any case with no valid number,
     * returns null rather than an empty list.
     */
    List<String> getTelephoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();

        switch (getViewHolderType()) {
            case 9:
                // Called for its side effect of filling mContent, which the next lines read
                // directly.
                getContent();
                if (mContent == null)
                    return null;

                for (final String s2 : mContent.split("\n")) {
                    String number = validateTelephoneNumber(s2);
                    if (number != null) {
                        numbers.add(number);
                    }
                }
                break;
            case 10:
            case 11:
                String title = getTitle();
                if (title.startsWith("To: ")) {
                    String number = validateTelephoneNumber(title.substring(4));
                    if (number != null) {
                        numbers.add(number);
                    }
                } else if (title.startsWith("From: ")) {
                    String number = validateTelephoneNumber(title.substring(6));
                    if (number != null) {
                        numbers.add(number);
                    }
                }
                break;
        }
        return numbers.size() > 0 ? numbers : null;
    }

    String getContentType() {
        if (mContentType == null) {
            mContentType = DarcyUtils.optString(mData, "contentType");
        }
        return mContentType;
    }

    String getDentContentType() {
        if (mDentContentType == null) {
            mDentContentType = DarcyUtils.optString(mData, "dentContentType");
        }
        return mDentContentType;
    }

    public byte[] getImage() {
        if (mImage == null && DarcyUtils.optString(mData, "image") != null) {
            // Decoded once from Base64 and cached; null when the image key is absent.
            mImage = Base64.decode(DarcyUtils.optString(mData, "image"), Base64.DEFAULT);
        }
        return mImage;
    }

    public boolean isNullLocation() {
        // org.json's isNull is true both when the key is missing and when it holds JSON null.
        return mData.isNull("location");
    }

    public JSONObject getLocation() {
        if (mLocation == null) {
            mLocation = mData.optJSONObject("location");
        }
        return mLocation;
    }

    public JSONArray getSubDents() {
        if (mSubDents == null) {
            mSubDents = mData.optJSONArray("subdents");
        }
        return mSubDents;
    }

    public String getPerceptualHash() {
        if (mPerceptualHash == null) {
            mPerceptualHash = DarcyUtils.optString(mData, "perceptualHash");
        }
        return mPerceptualHash;
    }

    /**
     * Builds one inDentIds search filter listing this id and then every sub-dent id. E.g. category
     * "photo", title "a.jpg", id 7 and subdents [8, 9] give ids [7, 8, 9] and displayName "photo -
     * a.jpg". A JSONException yields null.
     */
    public JSONObject[] getInDentIdFilter() {
        try {
            final String dentName = getCategory() + (getTitle() == null ? "" : " - " + getTitle());
            final JSONObject searchToken = new JSONObject();
            searchToken.put("operation", "inDentIds");
            final JSONArray dentIds = new JSONArray();
            dentIds.put(getDentId());
            JSONArray subDents = getSubDents();
            for (int j = 0; j < subDents.length(); j++) {
                dentIds.put(subDents.get(j));
            }
            searchToken.put("ids", dentIds);
            searchToken.put("displayName", dentName);
            return new JSONObject[]{searchToken};
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Answers from mRemoteContent when it is set. Otherwise it queues a request whose arguments
     * contain "<id>/raw" and hands the response straight to the listener without storing it here.
     */
    public void getRemoteContent(final Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        if (mRemoteContent != null) {
            listener.onResponse(mRemoteContent);
            return;
        }

        final PendingJsonObjectRequest pendingJsonObjectRequest = new PendingJsonObjectRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                }, errorListener,
                new String[]{"when", getDentIdAsString() + "/raw", "0", "1", "time"});

        pendingJsonObjectRequest.addToQueue();
    }
    long getId() {
        return getDentId();
    }
}
