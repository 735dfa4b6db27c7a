/*
 * Calls the Spotify Web API through the shared request queue, using an access token fetched with
 * GetAccessTokenRequest. getAccessToken and getMe each cache their result in a static field and
 * merge concurrent callers onto one in-flight request. Every public call goes through getUserId,
 * so the token exists before any SpotifyRequest is sent, and each request reads the token into its
 * Authorization header. Results reach listeners as plain values, and failures are reported to the
 * same listener as null rather than through an error callback.
 */
package com.syvotia.android.client.spotify;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.syvotia.android.client.DiamondStringRequest;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.ui.moments.ThingRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyWebApi {
    static final String mSpotifyUrl = "https://api.spotify.com";
    /**
     * Each attempt has a 10,000 ms timeout, with the library's default retry count and backoff
     * multiplier; every SpotifyRequest here shares this policy.
     */
    static final DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    /**
     * Set only by a successful token request below, after which getAccessToken answers from it
     * directly.
     */
    static String mAccessToken;
    static GetAccessTokenRequest mAccessTokenRequest;
    static ArrayList<Response.Listener<String>> mAccessTokenListeners = new ArrayList<>();
    /**
     * Coalesces callers. The first caller to find no token starts the request, later callers queue
     * while it is in flight, and all are answered in arrival order when it finishes. On error,
     * each is handed the current mAccessToken, which is null if no token was ever fetched. The
     * request field is cleared, so the next call starts a new request.
     */
    static void getAccessToken(Response.Listener<String> listener) {
        if (mAccessToken != null) {
            listener.onResponse(mAccessToken);
        } else if (mAccessTokenRequest == null) {
            mAccessTokenListeners.add(listener);
            mAccessTokenRequest = new GetAccessTokenRequest(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The request field and the token are both updated before listeners run, so a
                    // listener that calls getAccessToken again is answered at once from the stored
                    // token.
                    mAccessTokenRequest = null;
                    mAccessToken = response;
                    while (mAccessTokenListeners.size() > 0) {
                        mAccessTokenListeners.get(0).onResponse(mAccessToken);
                        mAccessTokenListeners.remove(0);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mAccessTokenRequest = null;
                    while (mAccessTokenListeners.size() > 0) {
                        mAccessTokenListeners.get(0).onResponse(mAccessToken);
                        mAccessTokenListeners.remove(0);
                    }
                }
            });
            mAccessTokenRequest.addToQueue();
        } else {
            mAccessTokenListeners.add(listener);
        }
    }

    /**
     * The current user's profile, cached like the token. getMe answers with null if the fetch
     * fails before any profile was loaded.
     */
    static JSONObject mMe;
    static ArrayList<Response.Listener<JSONObject>> mMeListeners = new ArrayList<>();
    static SpotifyRequest mMeRequest;
    /**
     * Uses the same coalescing as getAccessToken, but the profile request is built only after a
     * token is available, so its Authorization header is filled.
     */
    static void getMe(Response.Listener<JSONObject> listener) {
        if (mMe != null) {
            listener.onResponse(mMe);
        } else if (mMeRequest == null) {
            mMeListeners.add(listener);
            getAccessToken(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mMeRequest = new SpotifyRequest<org.json.JSONObject>(Request.Method.GET, mSpotifyUrl + "/v1/me", null, "text/plain", new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mMeRequest = null;
                            mMe = response;
                            while (mMeListeners.size() > 0) {
                                mMeListeners.get(0).onResponse(mMe);
                                mMeListeners.remove(0);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            while (mMeListeners.size() > 0) {
                                mMeRequest = null;
                                mMeListeners.get(0).onResponse(mMe);
                                mMeListeners.remove(0);
                            }
                        }
                    });

                    mMeRequest.setRetryPolicy(mRetryPolicy);
                    PresleyQueue.getInstance().addToRequestQueue(mMeRequest);
                }
            });
        } else {
            mMeListeners.add(listener);
        }
    }

    /**
     * Strips the "spotify:user:" prefix from the profile's uri field, so "spotify:user:abc" gives
     * "abc". Passes null when getMe could not load a profile.
     */
    static void getUserId(final Response.Listener<String> listener) {
        getMe(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response == null ? null : response.optString("uri").substring("spotify:user:".length()));
            }
        });
    }

    /**
     * Sends the jpeg string as the PUT body with content type image/jpeg. The listener gets the
     * parsed JSON reply, or null on any error, including a reply body that is not a JSON object.
     */
    public static void uploadCustomPlaylistCoverImage(final String playlistId, final String jpeg, final Response.Listener<JSONObject> listener) {
        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId) {
                String url = String.format("%s/v1/users/%s/playlists/%s/images", mSpotifyUrl, userId, playlistId);
                SpotifyRequest uploadCoverRequest = new SpotifyRequest<org.json.JSONObject>(Request.Method.PUT, url, jpeg, "image/jpeg", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse(null);
                    }
                });

                uploadCoverRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(uploadCoverRequest);
            }
        });
    }

    /**
     * Waits on getUserId so the token and profile are loaded first, although the URL does not use
     * the id. The URI is sent as context_uri, and the outcome is only logged.
     */
    public static void playTrack(final String trackUri) {
        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId) {
                String url = String.format("%s/v1/me/player/play", mSpotifyUrl);
                JSONObject bodyJson = new JSONObject();
                try {
                    bodyJson.put("context_uri", trackUri);
                } catch (JSONException ignored) {
                }
                SpotifyRequest playRequest = new SpotifyRequest<org.json.JSONObject>(Request.Method.PUT, url, bodyJson.toString(), "application/json", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SPOTIFY_WEB", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("SPOTIFY_WEB", "error");
                    }
                });

                playRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(playRequest);
            }
        });
    }

    /**
     * replace selects PUT, otherwise POST, on the playlist's tracks endpoint. The body is built
     * once from uris before any network call, for example {"uris":["spotify:track:1"]}. The
     * listener gets snapshot_id from the reply, an empty string if that field is absent, or null
     * on error.
     */
    public static void addTracksToPlaylist(final String playlistId, final String[] uris, final boolean replace, final Response.Listener<String> listener) {
        final JSONObject parameter = new JSONObject();
        JSONArray uriArray = new JSONArray();
        for (String uri : uris) {
            uriArray.put(uri);
        }
        try {
            parameter.put("uris", uriArray);
        } catch (JSONException ignored) {
        }

        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId) {
                String url = String.format("%s/v1/users/%s/playlists/%s/tracks", mSpotifyUrl, userId, playlistId);
                SpotifyRequest addToPlaylistRequest = new SpotifyRequest<org.json.JSONObject>(replace ? Request.Method.PUT : Request.Method.POST, url, parameter.toString(), "application/json", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response.optString("snapshot_id"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse(null);
                    }
                });

                addToPlaylistRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(addToPlaylistRequest);
            }
        });
    }

    /**
     * Posts name, public, collaborative and description to the user's playlists endpoint. It
     * reports the new playlist's id, an empty string if the reply lacks one, or null on error;
     * playViaPlaylist stores whatever string arrives.
     */
    public static void createPlaylist(final String name, final boolean isPublic, final boolean collaborative, final String description, final Response.Listener<String> listener) {
        final JSONObject parameter = new JSONObject();
        try {
            parameter.put("name", name);
            parameter.put("public", isPublic);
            parameter.put("collaborative", collaborative);
            parameter.put("description", description);
        } catch (JSONException ignored) {
        }

        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId) {
                SpotifyRequest createPlaylistRequest = new SpotifyRequest<org.json.JSONObject>(Request.Method.POST, String.format("%s/v1/users/%s/playlists", mSpotifyUrl, userId), parameter.toString(), "application/json", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SPOTIFYXXXX", response.toString());
                        listener.onResponse(response.optString("id"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse(null);
                    }
                });

                createPlaylistRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(createPlaylistRequest);
            }
        });
    }

    /**
     * Fetches the token as a string. The URL is the getDarcyUrl base with the segments
     * accesstoken, the session id and 12 appended, for example <base>/accesstoken/<sessionId>/12.
     */
    public static class GetAccessTokenRequest extends DiamondStringRequest {
        public GetAccessTokenRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        public String getUri(String sessionId) {
            return Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("accesstoken")
                    .appendPath(sessionId)
                    .appendPath(String.valueOf(12))
                    .build().toString();
        }
    }

    /**
     * Carries a caller-chosen content type and parses every reply body as one JSON object; the
     * type parameter only types the success listener.
     */
    public static class SpotifyRequest<T> extends ThingRequest {
        private String CONTENT_TYPE;

        SpotifyRequest(int method, String url, String requestBody, String contentType, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
            CONTENT_TYPE = contentType;
        }

        @Override
        public String getBodyContentType() {
            // For example, application/json becomes "application/json; charset=utf-8".
            return String.format("%s; charset=%s", CONTENT_TYPE, "utf-8");
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response headers, defaulting to utf-8. An
                // empty body, or one that is not a JSON object, fails here and reaches the error
                // listener as a ParseError.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>(super.getHeaders());
            // The token is read when headers are built, not when the request is created, so it
            // reflects the value stored at send time.
            headers.put("Authorization", String.format("Bearer %s", mAccessToken));
            return headers;
        }
    }
}
