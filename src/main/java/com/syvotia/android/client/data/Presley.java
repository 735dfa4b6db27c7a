/*
 * Manages sign-in to the server and the sending of Volley requests that need a session. Callers
 * pass requests to addRequest, which sends them at once when signed in and otherwise parks them in
 * a static waiting list and starts sign-in. handleEvents drives the state machine: it sends the
 * SigninRequest once the state is SIGNING_IN and more than a second has passed, and it flushes the
 * waiting list once the state is SIGNED_IN. Sign-in callbacks and request error parsing share the
 * static status, token, headers and list, so a 404 "invalid session" puts the failed request back
 * in line for the next sign-in.
 */
package com.syvotia.android.client.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.places.PlaceCluster;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presley {

    /**
     * Next sequence number; each PresleyRequest constructor takes the current value and increments
     * it.
     */
    static int mSequence;

    public static String getPrefix() {
        return AccountCommon.getDarcyUrl();
    }

    /**
     * Requests held until sign-in completes, filled by addRequest and parseNetworkError and
     * drained in insertion order by handleEvents.
     */
    private static ArrayList<PresleyRequest> mWaitingForSignin = new ArrayList<PresleyRequest>();

    /**
     * Starts SIGNED_OUT, so the first addRequest reaches the default case:
     * sessionIsInvalid(mSessionToken) matches the token, resets the state and signIn moves it to
     * SIGNING_IN.
     */
    private static SignInStatus mSignedIn = SignInStatus.SIGNED_OUT;
    /**
     * One shared map returned by getHeaders of every request, including the sign-in request; the
     * constructor adds the version header.
     */
    private static Map<String, String> mHeaders = new HashMap<String, String>();
    /**
     * Overwritten by the sign-in response even when it is rejected, so later sessionIsInvalid
     * checks compare against that value.
     */
    private static String mSessionToken = "INVALID_SESSION";
    /**
     * Starts at 0, so the first sign-in is sent on the first handleEvents call; later attempts
     * wait more than 1000 ms after the previous send.
     */
    private static long mSignInRequestTimeInMillis;

    /**
     * Reads the user data key from the first account of the fixed type; returns null when no such
     * account exists, and Java string concatenation then puts "null" in the sign-in URL.
     */
    private String getSigninToken() {
        Account[] accounts = mAccountManager.getAccountsByType("com.syvotia.android.client.production.v2");
        if (accounts == null || accounts.length == 0)
            return null;

        String temp =  mAccountManager.getUserData(accounts[0], "mldid");
        return temp;
    }

    /**
     * Only moves SIGNED_OUT or SIGNIN_FAILURE to SIGNING_IN; no network call happens here, as
     * handleEvents sends the request later.
     */
    public static void signIn() {
        switch (mSignedIn) {
            case SIGNING_IN:
            case SIGNING_IN_REQUEST_SENT:
            case SIGNED_IN:
                return;
            default:
                mSignedIn = SignInStatus.SIGNING_IN;
                break;
        }
    }

    /**
     * Ignored while a sign-in is in progress, and ignored when the failing request carried an
     * older token than the current one; otherwise forces the state back through SIGNED_OUT to
     * SIGNING_IN.
     */
    public static void sessionIsInvalid(String session) {
        switch (mSignedIn) {
            case SIGNING_IN:
            case SIGNING_IN_REQUEST_SENT:
                return;
            default:
                break;
        }
        if (!session.equals(mSessionToken)) {
            // already got a new session ?
            return;
        }

        mSignedIn = SignInStatus.SIGNED_OUT;
        signIn();
    }

    public static String getSessionToken() {
        return mSessionToken;
    }

    public static synchronized void handleEvents() {
        // Makes sure the constructor ran, since SigninRequest reads Presley.mInstance to build its
        // URL.
        getInstance();
        if (mSignedIn == SignInStatus.SIGNING_IN) {
            // Throttles sign-in to at most one request per second, for example after
            // onErrorResponse calls signIn again.
            if (System.currentTimeMillis() > mSignInRequestTimeInMillis + 1000) {
                mSignedIn = SignInStatus.SIGNING_IN_REQUEST_SENT;
                final Request<JSONArray> requestTokenRequest = new SigninRequest();
                PresleyQueue.getInstance().getRequestQueue().add(requestTokenRequest);
                mSignInRequestTimeInMillis = System.currentTimeMillis();
            }
        }

        if (mSignedIn == SignInStatus.SIGNED_IN) {
            if (mWaitingForSignin.size() > 0) {
                Iterator<PresleyRequest> ir =  mWaitingForSignin.iterator();
                while (ir.hasNext()) {
                    // addRequest takes the same class lock, which is reentrant, and with the state
                    // SIGNED_IN each request goes straight to the queue; ir.remove keeps it from
                    // being sent twice.
                    Presley.addRequest(ir.next());
                    ir.remove();
                }
            }
        }
    }

    /**
     * Runs once, through getInstance; the listener decrements mRequestsOutstanding for every
     * request that finishes on the shared queue, not only for Presley requests.
     */
    private Presley() {
        PresleyQueue.getInstance().getRequestQueue().addRequestFinishedListener( new RequestQueue.RequestFinishedListener<Object>() {
        @Override
        public void onRequestFinished(Request<Object> request) {
            mRequestsOutstanding--;
        }
      });
        mHeaders.put("X-Presley-Version", "13");
    }

    public static Presley mInstance;
    int  mRequestsOutstanding;
    /**
     * Field initializers run before the constructor body, so this needs ZynappActivity's instance
     * to exist before the first getInstance call.
     */
    AccountManager mAccountManager = AccountManager.get(ZynappActivity.getInstance().getApplication());

    enum SignInStatus {
        SIGNED_OUT,
        SIGNING_IN,
        SIGNING_IN_REQUEST_SENT,
        SIGNED_IN,
        SIGNIN_FAILURE };

    /**
     * Lazy creation without its own lock; handleEvents calls it while holding the class lock.
     */
    public static Presley getInstance() {
        if (mInstance != null)
            return mInstance;

        mInstance = new Presley();
        return mInstance;
    }

    private static class SigninRequest extends JsonArrayRequest {


        public Map<String, String> getHeaders()  {
            return mHeaders;
        }

        SigninRequest() {
            // URL is prefix, "/signin/", the account token, the client name and fixed version
            // segments.
            super
               (Presley.getPrefix() + "/signin/" +
                        Presley.mInstance.getSigninToken() + "/" +
                        Zynapp.getClientName() +
                        "/2.0.2/200002" ,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // The session token is the second array element; a missing element
                                // throws and is caught below as a failure.
                                mSessionToken = response.get(1).toString();
                                // Only a token of exactly 36 characters counts as a success; any
                                // other length leaves SIGNIN_FAILURE without a retry until
                                // addRequest or sessionIsInvalid calls signIn.
                                if (mSessionToken.length() == 36) {
                                    mSignedIn = SignInStatus.SIGNED_IN;
                                } else {
                                    mSignedIn = SignInStatus.SIGNIN_FAILURE;
                                }
                            } catch (Exception e) {
                                mSignedIn = SignInStatus.SIGNIN_FAILURE;
                            }
                            if (mSignedIn == SignInStatus.SIGNED_IN) {
                                Log.d("DIDI", "sign in success");
                            } else {
                                Log.d("DIDI", "sign in fail");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mSignedIn = SignInStatus.SIGNIN_FAILURE;
                            Log.d("DIDI", String.format("sign in fail %s", error.getMessage() ));
                            // Moves the state back to SIGNING_IN, so handleEvents retries after
                            // the one-second wait.
                            Presley.signIn();
                        }
                    });
        }


    }

    public static synchronized void addRequest(PresleyRequest r) {
        if (r == null)
            return;

        switch (mSignedIn) {
            case SIGNED_IN:
                // Records when the request entered the queue.
                r.mTimeWhenAddedToQueue = System.currentTimeMillis();
                PresleyQueue.getInstance().addToRequestQueue(r);
                break;
            case SIGNING_IN:
            case SIGNING_IN_REQUEST_SENT:
                mWaitingForSignin.add(r);
                break;
            // SIGNED_OUT or SIGNIN_FAILURE: the request waits and sessionIsInvalid gets the
            // current token, so its equality check passes and sign-in starts.
            default:
                 mWaitingForSignin.add(r);
                 sessionIsInvalid(mSessionToken);
                 break;
        }
        return;
    }

    public static abstract class PresleyRequest<T> extends Request<T> {
        private final Listener<T> listener;
        public long     mTimeWhenAddedToQueue;
        public PresleyRequest(Listener<T> listener, Response.ErrorListener errorListener) {
            // Method 0 is Volley's GET; the URL is passed as null here.
            super(0, null, errorListener);
            this.listener = listener;
            mSequenceNumber = mSequence++;
        }

        int mSequenceNumber;

        public Map<String, String> getHeaders()  {
                return mHeaders;
        }
        @Override
        protected void deliverResponse(T response) {
           // Normal delivery always reports immediate as false, since the response arrives later.
           listener.onResponse(response, false);
        }

        @Override
        public void deliverError(VolleyError error){
            // After an invalid-session 404 the request has been re-queued, so the error is not
            // passed on to the caller's error listener.
            if (!mRetried)
                super.deliverError(error);
        }

        boolean mRetried;
        String  mSession;

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // Reset on every error, so only the invalid-session case below suppresses delivery.
            mRetried = false;
            if (volleyError.networkResponse != null &&
                404 == volleyError.networkResponse.statusCode) {

                // Body decoded with the platform default charset and compared case-insensitively
                // with "invalid session".
                String s = new String(volleyError.networkResponse.data);
                if  (s.equalsIgnoreCase("invalid session")) {
                    // Holds the class lock so the status change and the list append do not
                    // interleave with addRequest or handleEvents.
                    synchronized (Presley.class) {
                        sessionIsInvalid(mSession);
                        mSession = null;
                        mRetried = true;
                        mWaitingForSignin.add(this);
                    }
                }
            }
            // The parsed error is still returned; deliverError decides whether the caller sees it.
            return super.parseNetworkError(volleyError);
        }

    }

    /**
     * The immediate flag lets a listener tell network delivery, always false in deliverResponse,
     * from other delivery paths.
     */
    static public interface Listener<T> {
        public void onResponse(T response, boolean immediate);
    }

    static abstract class PresleyJsonObjectRequest extends PresleyRequest {
        PresleyJsonObjectRequest(Listener<JSONObject>listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String s = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONObject object = new JSONObject(s);
                return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    } // class PresleyJsonObjectRequest

    static abstract class PresleyJsonArrayRequest extends PresleyRequest {
        PresleyJsonArrayRequest(Listener<JSONArray>listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                String s = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONArray object = new JSONArray(s);
                return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    } // class PresleyJsonArrayRequest

    static abstract class PresleyPlacesRequest extends PresleyRequest {
        PresleyPlacesRequest(Listener<PlaceCluster>listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<PlaceCluster> parseNetworkResponse(NetworkResponse response) {
            // Parsing of the raw bytes is left to PlaceCluster, and no ParseError path exists
            // here.
            PlaceCluster cluster = new PlaceCluster(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(cluster, HttpHeaderParser.parseCacheHeaders(response));
        }
    } // class PresleyPlacesRequest

    static abstract class PresleyStringRequest extends PresleyRequest {
        PresleyStringRequest(Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String s = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    } // class PresleyStringRequest

    static abstract class ObjectRequest extends PresleyRequest {
        /**
         * Stored for subclasses; the response parsing does not use it.
         */
        String mDigest;

        ObjectRequest(String digest,  Listener<byte[]> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
            mDigest = digest;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

            // Raw body bytes with no decoding.
            return Response.success(response.data,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

    }

}
