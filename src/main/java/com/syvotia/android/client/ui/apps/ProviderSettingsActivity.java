/*
 * Runs one activity through account, PIN, onboarding and connected-apps screens, and setState
 * rebuilds the whole layout for the State it is given under the static Mode. Static helpers run
 * the account server calls. Create, login and password reset first request /signin/, read a
 * session id from the JSON array that comes back, then call a second endpoint and report the
 * result in toasts. Detach and delete go through queued DiamondStringRequest subclasses. Mode,
 * previous mode and start state are static, so startActivity has to set them before the new
 * activity's onCreate reads mStartState. Continue and back presses walk the State sequence for the
 * current mode, and the watchdog override switches between login, logout and privacy screens as
 * the account appears or disappears.
 */
package com.syvotia.android.client.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.AdvertisingTaskReportRegistered;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.DiamondRequestHandler;
import com.syvotia.android.client.DiamondStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.providerauthenticators.AbstractAuthenticationHandler;
import com.syvotia.android.client.providerauthenticators.AzureOAuthHandler;
import com.syvotia.android.client.providerauthenticators.DropBoxOAuthHandler;
import com.syvotia.android.client.providerauthenticators.EmailAuthenticationHandler;
import com.syvotia.android.client.providerauthenticators.EvernoteOAuthHandler;
import com.syvotia.android.client.providerauthenticators.FacebookOAuthHandler;
import com.syvotia.android.client.providerauthenticators.GoogleOAuthHandler;
import com.syvotia.android.client.providerauthenticators.IcloudOnboardingDialog;
import com.syvotia.android.client.providerauthenticators.InstagramAuthenticationHandler;
import com.syvotia.android.client.providerauthenticators.SpotifyAuthHandler;
import com.syvotia.android.client.providerauthenticators.TwitterAuthenticationHandler;
import com.syvotia.android.client.ui.BadgePermission;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PasswordToggleButton;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.account.PinScreen;
import com.syvotia.android.client.ui.onboarding.AccountView;
import com.syvotia.android.client.ui.onboarding.LoadingPagerView;
import com.syvotia.android.client.ui.onboarding.NavigationBarView;
import com.syvotia.android.client.ui.onboarding.OnboardingView;
import com.syvotia.android.client.ui.onboarding.OurPartners;
import com.syvotia.android.client.ui.onboarding.TermsAndConditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each call to setState replaces the activity's content view. As an HTTP callback, the activity
 * refreshes the provider list adapter on every response.
 */
public class ProviderSettingsActivity extends ZynappActivity implements AbstractSimpleHttpWorker.HttpCallback {
    /**
     * onActivityResult handles this request code itself by having mAdapter restore SMS. Every
     * other request code goes to AbstractAuthenticationHandler, so no authentication handler may
     * use this value.
     */
    public static final int SMS_RESTORE_REQUEST = 323;
    /**
     * Decides which continue and back rules apply and which start state startActivity picks. HELP
     * and FULL_FREE_ONBOARDING share the stored-step resume logic. ACCOUNT_ACTIVITY and PIN_LOCKED
     * have no continue behaviour in onContinuePressed.
     */
    public enum Mode {
        PARTIAL_ONBOARDING,
        FULL_FREE_ONBOARDING,
        APPS_VIEW,
        ACCOUNT_ACTIVITY,
        PIN_LOCKED,
        HELP
    }

    /**
     * Declaration order matters, because watchdog compares ordinals. INTRO_SCREEN is 0, the three
     * login screens are 1 to 3, ACCOUNT_LOGOUT is 4 and everything after it is 5 or more.
     * Inserting or reordering constants changes which screens count as needing an account.
     */
    public enum State {
        INTRO_SCREEN, ACCOUNT_CREATE, ACCOUNT_LOGIN, ACCOUNT_FORGOTPASSWORD, ACCOUNT_LOGOUT,
        ACCOUNT_PIN_CHANGE, PIN_LOCKED, PRIVACY_COMPLETE, APPS1, APPS2, APPS3, APPS_VIEW, LOADING
    }

    /**
     * Public and static, so all instances and the static account helpers read the same value. It
     * starts as HELP until setMode or startActivity changes it.
     */
    public static Mode mMode = Mode.HELP;
    /**
     * Adapter of the provider list on screen right now. elvSetup replaces it each time an apps
     * screen is built, and it stays null until the first one is built.
     */
    ProviderAdapter mAdapter;
    /**
     * Mode that was current before the most recent setMode call. Building PIN_LOCKED hands it to
     * the unlock screen.
     */
    private static Mode mOldMode;
    /**
     * The screen currently built. Only setState writes it, after it has copied the old value into
     * mOldState.
     */
    State mState;
    /**
     * Static, so startActivity can set it before the activity exists. onCreate builds this state
     * first, and onResume rebuilds it each time it equals PIN_LOCKED.
     */
    private static State mStartState;
    /**
     * State before the latest setState call. The PIN unlock screen receives it together with
     * mOldMode.
     */
    State mOldState;
    /**
     * Created only when INTRO_SCREEN is built. The back handlers read its video frame only while
     * mState is INTRO_SCREEN, so it is set whenever they touch it.
     */
    OnboardingView mOnboardingView;
    /**
     * A new PinScreen is created each time PIN_LOCKED or ACCOUNT_PIN_CHANGE is built, and the
     * previous one is dropped.
     */
    PinScreen mPinScreen;

    // Server addresses cycled through by tapping the server icon
    static int mServerStringIndex;
    /**
     * Each tap on the server icon in setupAccountScreen copies the entry at mServerStringIndex
     * into the server field. That index starts at 0 as a static int default.
     */
    static String[] mServerStrings = {"https://dev.backend.example:8443/Darcy",
            "https://accept.backend.example:8443/Darcy", "https://prod.backend.example:8443/Darcy",
            "https://stable.backend.example:8443/Darcy", "https://203.0.113.10:8080/Darcy"};

    public static boolean isValidEmailAddress(String email){

        // String.split drops trailing empty strings. "a@" yields one part and "a@@b.c" yields
        // three, so both fail the count check.
        String parts[] = email.split("@");

        if (parts.length != 2) {
            return false;
        }

        // Rejects an empty local part, as in "@b.c", where split yields "" and "b.c".
        if (parts[0].length() <= 0) {
            return false;
        }
        String domainparts[] = parts[1].split("\\.");

        if (domainparts.length < 2) {
            return false;
        }

        if (domainparts[0].length() <= 0) {
            return false;
        }

        if (domainparts[1].length() <= 0) {
            return false;
        }

        return true;

    }

    /**
     * Counts UTF-16 chars, so "abcde" fails and "abcdef" passes. A null argument throws
     * NullPointerException.
     */
    public static boolean isValidPassword(String passwordString) {
        return passwordString.length() >= 6;
    }

    /**
     * deleteAccount2 calls this right after it queues the delete request. It therefore runs before
     * the server answers, whether or not the deletion later succeeds.
     */
    public static interface OnConfirmListener {
        public void onConfirmed();
    }
    /**
     * First dialog of the delete flow. It shows the stored email, asks for the password and hands
     * the password to deleteAccount2 for a second confirmation. The forgotten-password link
     * instead closes the dialog and opens changePassword. The email shown is the saved "email"
     * preference, or the account's "mail" user data when no preference is stored.
     */
    public static void deleteAccount(final Context context, final LayoutInflater inflater, final OnConfirmListener confirmListener) {
        final View deleteView = inflater.inflate(R.layout.delete_account_2, null);
        final EditText password_field = deleteView.findViewById(R.id.password);
        final TextView textCancel = deleteView.findViewById(R.id.text_cancel);
        final TextView textSubmit = deleteView.findViewById(R.id.text_submit);

        ((TextView) deleteView.findViewById(R.id.email_address)).setText(mPrefs.getString("email", AccountCommon.getUserData("mail")));
        // set up a Dialog view
        final AlertDialog deleteDialog =new AlertDialog.Builder(context).setView(deleteView).create();

        // The password show/hide toggle is wired only when the layout has both the toggle and the
        // password field.
        final PasswordToggleButton toggle_show = deleteView.findViewById(R.id.password_show_toggle);
        if (toggle_show != null && password_field != null)
            toggle_show.setPasswordField(password_field);


        // Gives press feedback by dimming the label to 20% on down and restoring it on up or
        // cancel. Returning false leaves the event unconsumed, so the click listener below still
        // fires.
        deleteView.findViewById(R.id.cancel_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textCancel.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textCancel.setAlpha(1.0f);
                }
                return false;
            }
        });
        // Cancelling only closes the dialog; nothing is sent.
        deleteView.findViewById(R.id.cancel_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
            }
        });
        deleteView.findViewById(R.id.submit_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textSubmit.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textSubmit.setAlpha(1.0f);
                }
                return false;
            }
        });
        // Submitting needs a non-empty password. A blank entry shows a toast and leaves this
        // dialog open.
        deleteView.findViewById(R.id.submit_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = password_field.getText().toString();
                if (password.length() == 0) {
                    Toast.makeText(ZynappActivity.getInstance(), "password cannot be blank!", Toast.LENGTH_LONG).show();
                    return;
                }

                // This dialog closes before the confirmation opens, so only one of the two is on
                // screen. The password is passed along with no check beyond being non-empty.
                deleteDialog.cancel();
                deleteAccount2(context, inflater, password, confirmListener);
            }
        });
        // Sends the user to changePassword, whose OK button starts a reset-password request for
        // the stored email.
        deleteView.findViewById(R.id.text_have_you_forgotten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
                ProviderSettingsActivity.changePassword(
                        context,
                        inflater);
            }
        });
        deleteDialog.show();
    }
    /**
     * Confirmation dialog of the delete flow. "Yes" queues a DeleteAccountRequest carrying the
     * password, with accountDeletedListener as the success handler and an error listener that
     * reports the failure. "No" only closes the dialog.
     */
    public static void deleteAccount2(final Context context, final LayoutInflater inflater, final String password, final OnConfirmListener confirmListener) {
        final View deleteView = inflater.inflate(R.layout.delete_account_3, null);
        final TextView textCancel = deleteView.findViewById(R.id.text_no);
        final TextView textSubmit = deleteView.findViewById(R.id.text_yes);

        // set up a Dialog view
        final AlertDialog deleteDialog =new AlertDialog.Builder(context).setView(deleteView).create();
        // Same press feedback as the password dialog. The label dims on down and restores on up or
        // cancel, and false lets the click still fire.
        deleteView.findViewById(R.id.no_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textCancel.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textCancel.setAlpha(1.0f);
                }
                return false;
            }
        });
        deleteView.findViewById(R.id.no_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
            }
        });
        deleteView.findViewById(R.id.yes_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textSubmit.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textSubmit.setAlpha(1.0f);
                }
                return false;
            }
        });
        // On "yes" the dialog closes, a wait toast appears and the request is queued. The outcome
        // arrives later through the Volley listeners.
        deleteView.findViewById(R.id.yes_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
                Toast.makeText(ZynappActivity.getInstance(), "please wait, while your account is being deleted", Toast.LENGTH_LONG).show();
                new ProviderSettingsActivity.DeleteAccountRequest(accountDeletedListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An AuthFailureError gets the wrong-password message. Every other
                        // VolleyError gets the generic deletion message.
                        if (error instanceof AuthFailureError) {
                            Toast.makeText(ZynappActivity.getInstance(), "you entered the wrong password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ZynappActivity.getInstance(), "there was a problem deleting your account", Toast.LENGTH_LONG).show();
                        }
                    }
                }, password).addToQueue();
                // confirmListener is optional; setupAccountLogoutScreen passes null.
                if (confirmListener != null)
                    confirmListener.onConfirmed();
            }
        });

        deleteDialog.show();
    }

    /**
     * Confirm dialog whose OK button requests a password reset by email for the stored address on
     * the current server. It collects no new password itself.
     */
    static void changePassword(final Context context, final LayoutInflater inflater) {
        final View deleteView = inflater.inflate(R.layout.change_password, null);
        final TextView textCancel = deleteView.findViewById(R.id.text_cancel);
        final TextView textSubmit = deleteView.findViewById(R.id.text_ok);

        // set up a Dialog view
        final AlertDialog deleteDialog =new AlertDialog.Builder(context).setView(deleteView).create();
        deleteView.findViewById(R.id.cancel_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textCancel.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textCancel.setAlpha(1.0f);
                }
                return false;
            }
        });
        deleteView.findViewById(R.id.cancel_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
            }
        });
        deleteView.findViewById(R.id.ok_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textSubmit.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textSubmit.setAlpha(1.0f);
                }
                return false;
            }
        });
        deleteView.findViewById(R.id.ok_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
                // Uses the account's current server URL and the same email fallback as
                // deleteAccount, the saved "email" preference first and the account's "mail" data
                // second.
                resetPassword(AccountCommon.getDarcyUrl(), mPrefs.getString("email", AccountCommon.getUserData("mail")));
            }
        });
        deleteDialog.show();

    }
    /**
     * Creates an account in two chained requests. /signin/ returns a session id, and
     * /upgradeaccount/{session}/{encoded username}/ is then called with the URL-safe Base64
     * password, the encoded username and the tracking-consent flag. On 200 the returned body is
     * stored as the account UUID together with the partners checkbox value. On 403 a toast reports
     * that the account exists.
     */
    public static void createAccount(final AccountView accountView, final String darcyUrl, final String username, final String password, final boolean mixpanel) {
        // Called with the device's Android id, the client name and two fixed values. The second
        // request starts only from inside this callback, so it always follows a finished signin.
        new SignInHandler(darcyUrl + "/signin/", new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                // Any status other than 200 ends the flow here, and the server's message is shown
                // in the toast.
                if (code != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), String.format("signin error code:%d msg:%s", code, response), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {

                    // The signin body is parsed as a JSON array whose element at index 1 is the
                    // session id. The following URL is built from that session id.
                    JSONArray darcyResponse = new JSONArray(httpWorker.getResult());
                    String sessionId = darcyResponse.getString(1);

                    new SignInHandler(darcyUrl + "/upgradeaccount/" + sessionId + "/" + URLEncoder.encode(username, "UTF-8") + "/", new AbstractSimpleHttpWorker.HttpCallback() {
                        @Override
                        public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                            switch (code) {
                                // 403 from the upgrade call means the name is already registered.
                                // Nothing is stored.
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                    Toast.makeText(ProviderSettingsActivity.getInstance(), "account already exists!", Toast.LENGTH_SHORT).show();
                                    return;

                                case HttpURLConnection.HTTP_OK:
                                    String accountUUID = httpWorker.getResult();
                                    // The response body is the account UUID. The partners checkbox
                                    // state from the form is stored with the account.
                                    AccountCommon.storeZynappAccount(ProviderSettingsActivity.getInstance(), true, darcyUrl, username, accountUUID, "userAccount", accountView.mPartnersCheckBox.isChecked());
                                    // The advertising registration report is sent only while the
                                    // mode is FULL_FREE_ONBOARDING.
                                    if (mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING || mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING) {
                                        new AdvertisingTaskReportRegistered().execute();
                                    }
                                    return;

                                default:
                                	Toast.makeText(ProviderSettingsActivity.getInstance(), String.format("oops! there was an error (code:%d msg:%s)", code, response), Toast.LENGTH_SHORT).show();
                                    return;
                            }
                        }

                        @Override
                        public void onIOException(IOException e) {
                            Toast.makeText(ProviderSettingsActivity.getInstance(), String.format("upgrade account exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
                        }
                    }).execute("" + Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + "/" + URLEncoder.encode(username, "UTF-8") + "/" + (mixpanel ? "true" : "false"));
                } catch (JSONException | UnsupportedEncodingException e) {
                }
            }
            @Override
            public void onIOException(IOException e) {
                Toast.makeText(PQFActivity.getInstance(), String.format("sign in exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
            }
        }).execute(DarcyUtils.getAndroidId(getInstance()), Zynapp.getClientName(), "2.0.2", Integer.toString(200002));
    }


    /**
     * Attaches this device to an existing account. /signin/ gives the session id, then
     * /attachaccount/{session}/{encoded username}/ is called with the Base64 password and the
     * device's unique token. On 200 the returned UUID is stored and the activity finishes. On 403
     * the user is told the name or password is wrong.
     */
    public static void loginToAccount(final String darcyUrl, final String username, final String password) {
        new SignInHandler(darcyUrl + "/signin/", new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                if (code != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(PQFActivity.getInstance(), String.format("signin error code:%d msg:%s", code, response), Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("ONBO", "signin response received");
                try {

                    JSONArray darcyResponse = new JSONArray(httpWorker.getResult());
                    String sessionId = darcyResponse.getString(1);
                    // Same URL scheme as createAccount, with attachaccount as the path. The
                    // argument joins the Base64 password and Message.getUniqueTokenForDevice with
                    // '/'.
                    new SignInHandler(darcyUrl + "/attachaccount/" + sessionId + "/" + URLEncoder.encode(username, "UTF-8") + "/", new AbstractSimpleHttpWorker.HttpCallback() {
                        @Override
                        public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                            switch (code) {
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                    Toast.makeText(PQFActivity.getInstance(), "oops!, wrong account name or password!", Toast.LENGTH_SHORT).show();
                                    return;

                                case HttpURLConnection.HTTP_OK:
                                    String accountUUID = httpWorker.getResult();
                                    // Stores the account with both flags false, unlike
                                    // createAccount, which passes true and the partners choice.
                                    AccountCommon.storeZynappAccount(PQFActivity.getInstance(), false, darcyUrl, username, accountUUID, "userAccount", false);

                                    // Finishing is what leaves the login screen after a successful
                                    // attach. No setState is called here.
                                    getInstance().finish();
                                    return;

                                default:
                                    Toast.makeText(PQFActivity.getInstance(), String.format("attach account error code:%d msg:%s", code, response), Toast.LENGTH_SHORT).show();
                                    return;
                            }
                        }

                        @Override
                        public void onIOException(IOException e) {
                            Toast.makeText(PQFActivity.getInstance(), String.format("attach account exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
                        }
                    }).execute(Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + "/" + Message.getUniqueTokenForDevice(ProviderSettingsActivity.getInstance()));
                } catch (JSONException | UnsupportedEncodingException e) {
                }
            }
            @Override
            public void onIOException(IOException e) {
                Toast.makeText(PQFActivity.getInstance(), String.format("sign in exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
            }
        }).execute(DarcyUtils.getAndroidId(PQFActivity.getInstance()), Zynapp.getClientName(), "2.0.2", Integer.toString(200002));
    }

    /**
     * Requests a password reset email. /signin/ supplies the session id and
     * /resetpassword/{session}/ is then called with the URL-encoded username. Only a 200 response
     * brings the thank-you toast.
     */
    public static void resetPassword(final String darcyUrl, final String username) {
        new SignInHandler(darcyUrl + "/signin/", new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                if (code != HttpURLConnection.HTTP_OK) {
                    Toast.makeText(PQFActivity.getInstance(), String.format("signin error code:%d msg:%s", code, response), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {

                    JSONArray darcyResponse = new JSONArray(httpWorker.getResult());
                    String sessionId = darcyResponse.getString(1);

                    // This step uses DiamondRequestHandler, unlike the SignInHandler used by the
                    // other second steps. The username goes in as the execute argument, not in the
                    // URL.
                    new DiamondRequestHandler(darcyUrl + "/resetpassword/" + sessionId + "/", new AbstractSimpleHttpWorker.HttpCallback() {
                        @Override
                        public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                            if (code != HttpURLConnection.HTTP_OK) {
                                Toast.makeText(PQFActivity.getInstance(), String.format("reset password error code:%d msg:%s", code, response), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Toast.makeText(PQFActivity.getInstance(), "thanks! we'll send you an email!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onIOException(IOException e) {
                            Toast.makeText(PQFActivity.getInstance(), String.format("reset password exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
                        }
                    }).execute(URLEncoder.encode(username, "UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                }
            }
            @Override
            public void onIOException(IOException e) {
                Toast.makeText(PQFActivity.getInstance(), String.format("sign in exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
            }
        }).execute(DarcyUtils.getAndroidId(PQFActivity.getInstance()), Zynapp.getClientName(), "2.0.2", Integer.toString(200002));
    }

    /**
     * Keeps the screen in line with whether an account exists. During FULL_FREE_ONBOARDING a
     * login-type screen moves to PRIVACY_COMPLETE once getAccount returns one, for any of the
     * three free or premium states checked. The logout screen falls back to login when the account
     * is gone. Outside onboarding the ordinal ranges of State decide.
     */
    @Override
    protected void watchdog() {
        super.watchdog();

        if (mMode == Mode.FULL_FREE_ONBOARDING || mMode == Mode.FULL_FREE_ONBOARDING) {

            switch (mState) {
                case ACCOUNT_LOGIN:
                case ACCOUNT_CREATE:
                case ACCOUNT_FORGOTPASSWORD:
                    // Each of the three branches needs a non-null account and sets the same mode
                    // and state. A free/premium state outside these three leaves the screen as it
                    // is.
                    if (PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.LEGACY && AccountCommon.getAccount() != null) {
                        setMode(Mode.FULL_FREE_ONBOARDING);
                        setState(State.PRIVACY_COMPLETE);
                    } else if (PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.FREE && AccountCommon.getAccount() != null) {
                        setMode(Mode.FULL_FREE_ONBOARDING);
                        setState(State.PRIVACY_COMPLETE);
                    } else if (PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.PREMIUM && AccountCommon.getAccount() != null) {
                        setMode(Mode.FULL_FREE_ONBOARDING);
                        setState(State.PRIVACY_COMPLETE);
                    }

                    break;
                // Switches to login only once the account has been removed, for example after a
                // detach succeeds.
                case ACCOUNT_LOGOUT:
                    if (AccountCommon.getAccount() == null) {
                        setState(State.ACCOUNT_LOGIN);
                    }
                    break;
            }
        }
        else {  // ! onboarding
            // ACCOUNT_LOGOUT and every later State, ordinal 4 and up, need an account, so
            // APPS_VIEW at ordinal 11 returns to login when the account disappears. Ordinals 1 to
            // 3 are the login screens, which the else branch turns into logout once an account
            // exists.
            if (mState.ordinal() >= State.ACCOUNT_LOGOUT.ordinal() && AccountCommon.getAccount() == null) {
                setState(State.ACCOUNT_LOGIN);
            } else if (mState.ordinal() > State.INTRO_SCREEN.ordinal() && mState.ordinal() < State.ACCOUNT_LOGOUT.ordinal() && AccountCommon.getAccount() != null) {
                // Logged in while a login screen is showing: switch to the logout screen
                setState(State.ACCOUNT_LOGOUT);
            }

        }
    }

    /**
     * Callback for HTTP workers given this activity. Each response, whatever its code, refreshes
     * the passive provider accounts, so mAdapter must already be set by elvSetup.
     */
    @Override
    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
        mAdapter.updatePassiveProviderAccounts();
    }

    /**
     * I/O failures on those requests are dropped without a refresh or a message.
     */
    @Override
    public void onIOException(IOException e) {
    }

    /**
     * Compares this app's package with the system's default SMS package. When no default is set,
     * getDefaultSmsPackage returns null and the result is false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * The view is inflated with a null parent, so the root's layout_* attributes are ignored. It
     * is also scaled horizontally by 1%, for example 400px wide draws as 404px.
     */
    private View getViewFromLayoutResource(int layoutResource) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutResource, null);
        v.setScaleX(1.01f);
        return v;
    }

    /**
     * Fills the logged-in screen with the account name, email and server URL. It wires four
     * actions: logout by detaching the device, PIN enable or disable, lock now, change PIN and
     * account deletion. It must run after setContentView(account_logout), because it looks up
     * views in that layout.
     */
    void setupAccountLogoutScreen() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String account_name = AccountCommon.getUserData("name");
        ((TextView) findViewById(R.id.user_name)).setText(account_name);
        ((TextView) findViewById(R.id.user_mail)).setText(mPrefs.getString("email", AccountCommon.getUserData("mail")));
        ((TextView) findViewById(R.id.user_server_address)).setText(AccountCommon.getDarcyUrl());

        // The logout confirmation queues a DetachDeviceRequest. On success accountDetachedListener
        // removes the local account, and the watchdog then shows the login screen.
        View detach_existing_account = findViewById(R.id.detach_existing_account_layout);
        detach_existing_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View deleteView = inflater.inflate(R.layout.logout, null);
                final TextView textCancel = deleteView.findViewById(R.id.text_no);
                final TextView textDelete = deleteView.findViewById(R.id.text_yes);

                // set up a Dialog view
                final AlertDialog deleteDialog =new AlertDialog.Builder(ProviderSettingsActivity.this).setView(deleteView).create();
                deleteView.findViewById(R.id.no_click).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            textCancel.setAlpha(0.2f);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            textCancel.setAlpha(1.0f);
                        }
                        return false;
                    }
                });
                deleteView.findViewById(R.id.no_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                });
                deleteView.findViewById(R.id.yes_click).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            textDelete.setAlpha(0.2f);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            textDelete.setAlpha(1.0f);
                        }
                        return false;
                    }
                });
                deleteView.findViewById(R.id.yes_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                        // A 403 failure shows the server's message through accountUpgradeFailed;
                        // other failures show nothing.
                        new DetachDeviceRequest(accountDetachedListener, accountUpgradeFailed).addToQueue();
                    }
                });
                deleteDialog.show();
            }
        });
        SwitchCompat pin_toggle = findViewById(R.id.pin_code_toggle);

        // Handed the switch view, so PinScreen can keep it in step with the PIN setting.
        PinScreen.pollPinEnabled(this, pin_toggle);

        final View pin_elv = findViewById(R.id.pin_elv);
        View lock = findViewById(R.id.pin_lock_layout);
        View change = findViewById(R.id.pin_change_layout);

        // Reads the "pinEnabled" user data. Boolean.parseBoolean gives false for null or any text
        // other than "true", so an account without that entry counts as PIN off.
        final boolean pinEnabled = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(this), "pinEnabled"));

        // The PIN options are shown only when PIN is on. Otherwise their visibility comes from the
        // layout.
        if (pinEnabled)
            pin_elv.setVisibility(View.VISIBLE);

        // The listener is removed before setChecked and attached again after. Setting the initial
        // value would otherwise fire it and jump into the PIN change screen or disable the PIN.
        pin_toggle.setOnCheckedChangeListener(null);
        pin_toggle.setChecked(pinEnabled);
        pin_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on stores true in PinScreen.mToggle and opens
                // ACCOUNT_PIN_CHANGE. Turning it off hides the options, records the change for
                // tracking and disables the PIN immediately.
                PinScreen.mToggle = isChecked;
                if (isChecked) {
                    pin_elv.setVisibility(View.VISIBLE);
                    setState(ProviderSettingsActivity.State.ACCOUNT_PIN_CHANGE);
                } else {
                    pin_elv.setVisibility(View.GONE);
                    Mixpanel.trackAccountPincode(ProviderSettingsActivity.this, false);
                    PinScreen.disablePin(ProviderSettingsActivity.this);
                }
            }
        });

        // Locks the app now, provided PinScreen finds the PIN enabled.
        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinScreen.lockIfEnabled(ProviderSettingsActivity.this);
            }
        });

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores false, while the switch path stores true, so PinScreen.mToggle tells the
                // two ways into ACCOUNT_PIN_CHANGE apart.
                PinScreen.mToggle = false;
                setState(ProviderSettingsActivity.State.ACCOUNT_PIN_CHANGE);
            }
        });

        // First step of account deletion. Its delete button opens deleteAccount's password dialog
        // with no confirm listener.
        View detach_existing_account0 = findViewById(R.id.detach_existing_account_layout0);
        detach_existing_account0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View deleteView = inflater.inflate(R.layout.delete_account_1, null);
                final TextView textCancel = deleteView.findViewById(R.id.text_cancel);
                final TextView textDelete = deleteView.findViewById(R.id.text_delete);

                // set up a Dialog view
                final AlertDialog deleteDialog =new AlertDialog.Builder(ProviderSettingsActivity.this).setView(deleteView).create();
                deleteView.findViewById(R.id.cancel_click).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            textCancel.setAlpha(0.2f);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            textCancel.setAlpha(1.0f);
                        }
                        return false;
                    }
                });
                deleteView.findViewById(R.id.cancel_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                });
                deleteView.findViewById(R.id.delete_click).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            textDelete.setAlpha(0.2f);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            textDelete.setAlpha(1.0f);
                        }
                        return false;
                    }
                });
                deleteView.findViewById(R.id.delete_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                        ProviderSettingsActivity.deleteAccount(ProviderSettingsActivity.this, inflater, null);
                    }
                });
                deleteDialog.show();
            }
        });
    }

    /**
     * Request for /detachaccount/{session}, with the session id supplied through getUri. Sending
     * it is done by DiamondStringRequest.addToQueue.
     */
    public static class DetachDeviceRequest extends DiamondStringRequest {
        public DetachDeviceRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }
        @Override
        public String getUri(String sessionId) {
            return Uri.parse(getDarcyUrl())
                    .buildUpon()
                    .appendPath("detachaccount")
                    .appendPath(sessionId)
                    .build().toString();
        }
    }

    /**
     * Shows the server's response body as a toast, but only for a 403 with a network response.
     * Timeouts and connection errors have no networkResponse, and other status codes show nothing.
     */
    public static Response.ErrorListener accountUpgradeFailed = new  Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError.networkResponse != null) {
                if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    try {
                        // The body is decoded as UTF-8, and a 403 body of "no" appears in the
                        // toast as "no".
                        String body = new String(volleyError
                                .networkResponse.data,"UTF-8");
                        Toast.makeText(ZynappActivity.getInstance(), body, Toast.LENGTH_SHORT).show();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Runs when a detach succeeds. It removes the current local account and passes false as the
     * last argument, while accountDeletedListener passes true.
     */
    public static Response.Listener<String> accountDetachedListener = new  Response.Listener<String>() {
        @Override
        public void onResponse(String ok) {
            // When no account is present, for example if it was already removed, nothing is done.
            if (AccountCommon.getAccount() == null)
                return;

            AccountCommon.removeAccount(ProviderSettingsActivity.getInstance(), AccountCommon.getAccount(), null,
                null, false);

        }
    };

    /**
     * Runs when the server confirms the deletion. It removes the local account like
     * accountDetachedListener, with true as the last argument.
     */
    private static Response.Listener<String> accountDeletedListener = new  Response.Listener<String>() {
        @Override
        public void onResponse(String ok) {

            if (AccountCommon.getAccount() == null)
                return;

            AccountCommon.removeAccount(ProviderSettingsActivity.getInstance(), AccountCommon.getAccount(), null,
                    null, true);

        }
    };


    /**
     * Request for /deleteaccount/{session}/{presleyArguments[0]}. The constructor passes the
     * password to the parent class as URL-safe, unwrapped Base64.
     */
    static class DeleteAccountRequest extends DiamondStringRequest {
        public DeleteAccountRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String password) {
            // URL-safe Base64 without line breaks can sit in a single path segment. A password
            // "ab" becomes "YWI=".
            super(listener, errorListener, Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
        }
        @Override
        public String getUri(String sessionId) {
            // Path order is deleteaccount, the session id, then presleyArguments[0], each appended
            // with appendPath.
            return Uri.parse(getDarcyUrl())
                    .buildUpon()
                    .appendPath("deleteaccount")
                    .appendPath(sessionId)
                    .appendPath(presleyArguments[0])
                    .build().toString();
        }
    }

    /**
     * Wires the shared account_login layout for the create, login and reset buttons and the server
     * icon. Every action checks its inputs, then runs handshake validate, then handshake
     * acknowledge, then the account call. Each step starts from the previous one's response
     * callback, and the base URL is read from the server field at click time.
     */
    void setupAccountScreen() {
        final AccountView accountView = findViewById(R.id.accountview);
        // Create account checks, in order, that the email has a valid shape, that a password was
        // typed, that it has at least six characters and that the terms box is ticked. It stops at
        // the first check that fails.
        accountView.mCreateAccount1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidEmailAddress(accountView.mEditText_mailAddress.getText().toString())) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "Please provide a valid email address!", Toast.LENGTH_SHORT).show();
                    return;

                }
                if (accountView.mEditText_password.getText().toString().length() == 0) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "Please enter a valid password!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isValidPassword(accountView.mEditText_password.getText().toString())) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "password should be at least six characters!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!accountView.mPrivacyPolicyAndTermsAndConditionsCheckBox.isChecked()) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "please confirm you have accepted the Terms and Conditions!", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String darcyUrl = accountView.mEditText_server.getText().toString();

                new SignInHandler(darcyUrl + "/handshake/validate/", new AbstractSimpleHttpWorker.HttpCallback() {
                    @Override
                    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                        // The acknowledge step starts only after validate has answered.
                        // createAccount reads the email, password and tracking checkbox at that
                        // moment, not when the button was pressed.
                        new SignInHandler(darcyUrl + "/handshake/acknowledge/", new AbstractSimpleHttpWorker.HttpCallback() {
                            @Override
                            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                                createAccount(accountView, darcyUrl, accountView.mEditText_mailAddress.getText().toString(), accountView.mEditText_password.getText().toString(), accountView.mMixPanel.isChecked());
                            }

                            @Override
                            public void onIOException(IOException e) {
                                showHandshakeFailure(e);
                            }
                        }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
                    }

                    @Override
                    public void onIOException(IOException e) {
                        showHandshakeFailure(e);
                    }
                }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));


            }
        });

        // Login only needs non-empty fields, with no shape or length rules, so an address like
        // "bob" is passed to the server.
        accountView.mLogin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountView.mEditText_mailAddress.getText().toString().length() == 0) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "please supply a valid email account!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (accountView.mEditText_password.getText().toString().length() == 0) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "please enter a valid password!", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String darcyUrl = accountView.mEditText_server.getText().toString();
                new SignInHandler(darcyUrl + "/handshake/validate/", new AbstractSimpleHttpWorker.HttpCallback() {
                    @Override
                    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                        new SignInHandler(darcyUrl + "/handshake/acknowledge/", new AbstractSimpleHttpWorker.HttpCallback() {
                            @Override
                            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                                loginToAccount(darcyUrl, accountView.mEditText_mailAddress.getText().toString(), accountView.mEditText_password.getText().toString());
                            }

                            @Override
                            public void onIOException(IOException e) {
                                showHandshakeFailure(e);
                            }
                        }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
                    }

                    @Override
                    public void onIOException(IOException e) {
                        showHandshakeFailure(e);
                    }
                }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
            }
        });


        // Reset needs a valid email shape only; the password field is hidden on this screen.
        accountView.mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidEmailAddress(accountView.mEditText_mailAddress.getText().toString())) {
                    Toast.makeText(ProviderSettingsActivity.getInstance(), "Please provide a valid email address!", Toast.LENGTH_SHORT).show();
                    return;

                }

                final String darcyUrl = accountView.mEditText_server.getText().toString();
                new SignInHandler(darcyUrl + "/handshake/validate/", new AbstractSimpleHttpWorker.HttpCallback() {
                    @Override
                    public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                        new SignInHandler(darcyUrl + "/handshake/acknowledge/", new AbstractSimpleHttpWorker.HttpCallback() {
                            @Override
                            public void onResponse(AbstractSimpleHttpWorker httpWorker, String response, int code) {
                                resetPassword(darcyUrl, accountView.mEditText_mailAddress.getText().toString());
                            }

                            @Override
                            public void onIOException(IOException e) {
                                showHandshakeFailure(e);
                            }
                        }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
                    }

                    @Override
                    public void onIOException(IOException e) {
                        showHandshakeFailure(e);
                    }
                }).execute(DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
            }
        });

        // Each tap fills the field with the current entry and then moves the index. With five
        // entries the taps show indexes 0,1,2,3,4,0, because (4 + 1) % 5 is 0.
        View serverIcon = accountView.findViewById(R.id.server_icon);
        serverIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountView.mEditText_server.setText(mServerStrings[mServerStringIndex]);
                mServerStringIndex = (mServerStringIndex + 1) % mServerStrings.length;
            }
        });
    }

    /**
     * Records the provider as initiated, then starts the matching authentication handler for the
     * provider code. The handler object is not kept by this method, so its work starts from its
     * constructor. An unknown code creates no handler, although the tracking call has already gone
     * out.
     */
    public void addAccount(String provider, String providerFriendlyName, int stringResId) {
        // The tracking context is "onboarding" while the mode is FULL_FREE_ONBOARDING and "apps"
        // in any other mode.
        Mixpanel.trackProvider(this, providerFriendlyName, this.mMode == Mode.FULL_FREE_ONBOARDING || this.mMode == Mode.FULL_FREE_ONBOARDING ? "onboarding" : "apps", provider, "initiated");
        // Several provider codes share one handler class, and the code itself is passed on so the
        // handler knows which service to connect.
        switch(provider) {
            case "MSMAIL":
            case "MSDRIVE":
            case "MSCAL":
            case "MSCONT":
                new AzureOAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;

            case "GMAIL":
            case "GCAL":
            case "GCONT":
            case "GDRIVE":
            case "GPHOTO":
            case "GPHOTOO":
                new GoogleOAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;

            case "FBPHOTO":
                new FacebookOAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "INSTAPHO":
                new InstagramAuthenticationHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "TWITTER":
                new TwitterAuthenticationHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "SPOTIFY":
                new SpotifyAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "DROPBOX":
                new DropBoxOAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "EMAIL":
                new EmailAuthenticationHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "EVERNOTE":
                new EvernoteOAuthHandler(this, provider, providerFriendlyName, stringResId);
                break;
            case "IOS9CALL":
            case "IOS9SMS":
                new IcloudOnboardingDialog(this, provider, providerFriendlyName, stringResId);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the adapter in mAdapter and hooks the list's clicks. Group clicks on premium-star
     * groups open the premium screen. Child clicks are handled by the group item, with the adapter
     * and this activity as arguments.
     */
    void elvSetup(ExpandableListView elv, final ProviderAdapter adapter) {
        mAdapter = adapter;
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A premium-star group starts PremiumActivity and finishes the activity hosting
                // the list, so the onboarding or apps screen is left.
                if (adapter.getGroup(groupPosition).mShowPremiumStar) {
                    PremiumActivity.startActivity(v.getContext());
                    ((Activity) v.getContext()).finish();
                }
                // Returning false lets the list carry on with its own expand or collapse handling.
                return false;
            }

        });
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group's answer goes straight back to the list, and true means the click was
                // consumed.
                boolean swiped = adapter.getGroup(groupPosition).onChildClick(parent, v, groupPosition, childPosition, id, adapter, ProviderSettingsActivity.this);
                return swiped;
            }
        });
    }

    /**
     * SYSTEM_UI_FLAG_IMMERSIVE hides both bars until the user swipes from an edge, and that swipe
     * clears the flags. The LAYOUT_* flags let content sit behind the bars, so the layout keeps
     * its size when they appear or hide.
     */
    private void hideSystemUI() {

        // Enables immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }
    /**
     * Records the outgoing mode in mOldMode before replacing it. Both fields are static, so the
     * change also affects the static helpers and any later instance.
     */
    public static void setMode(Mode newMode) {

        mOldMode = mMode;
        mMode = newMode;

    }
    /**
     * Maps a state to the mode it belongs to, and null to HELP. Every State constant has a case,
     * so the final return is reached only if a constant is added without one.
     */
    public static Mode getMode(State state) {
        if (state == null)
            return Mode.HELP;

        switch (state) {
            case ACCOUNT_LOGIN:
            case ACCOUNT_CREATE:
            case ACCOUNT_FORGOTPASSWORD:
            case ACCOUNT_LOGOUT:
            case ACCOUNT_PIN_CHANGE:
                return Mode.ACCOUNT_ACTIVITY;

            case PIN_LOCKED:
                return Mode.PIN_LOCKED;

            case INTRO_SCREEN:
            case PRIVACY_COMPLETE:
            case APPS1:
            case APPS2:
            case APPS3:
            case LOADING:
                return Mode.FULL_FREE_ONBOARDING;

            case APPS_VIEW:
                return Mode.APPS_VIEW;

        }

        return null;
    }
    /**
     * Switches to a new screen. It hides the soft keyboard, saves the old state, stores the
     * onboarding step for resuming, then sets the layout and re-attaches listeners for the new
     * state. setContentView replaces the whole view tree, so each case has to wire its views
     * again. An unlisted State keeps the old layout while mState changes.
     */
    public void setState(State state) {
        // Hide the keyboard if it's up
	    View currentFocus = getCurrentFocus();

        // The keyboard is hidden through the focused view's window token. With nothing focused
        // there is no keyboard to close.
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        0);
            }
        }
        // Saved before overwriting, so PIN_LOCKED can return to the previous screen through
        // mOldState.
        mOldState = mState;
        mState = state;

        // Remember the onboarding step in the account's user data
        switch (mState) {
            // These five steps are saved as the State name in the account's "onboarding" user
            // data, and startActivity restores it with State.valueOf. Renaming one of these
            // constants makes saved values fail to parse, and startActivity then falls back to
            // PRIVACY_COMPLETE.
            case PRIVACY_COMPLETE:
            case APPS1:
            case APPS2:
            case APPS3:
            case LOADING:
                AccountCommon.setUserData(this, "onboarding", mState.name());
                break;
        }

        // The three account screens share account_login and differ only in which panels are
        // visible and which links are wired.
        switch (state) {
            case ACCOUNT_CREATE:
                if (mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "create account");
                }
                // The "account1_3" link moves to login, and setupAccountScreen then wires the form
                // buttons for this new view tree.
                setContentView(R.layout.account_login);
                findViewById(R.id.account1_3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setState(ProviderSettingsActivity.State.ACCOUNT_LOGIN);
                    }
                });
                setupAccountScreen();
                break;
            case ACCOUNT_LOGIN:
                if (mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "login");
                }
                // Login hides the create panel (account1), shows account2 and adds links back to
                // create and to forgot password.
                setContentView(R.layout.account_login);
                findViewById(R.id.account_info).setBackgroundColor(0xFF53BAB5);
                findViewById(R.id.account1).setVisibility(View.GONE);
                findViewById(R.id.account2).setVisibility(View.VISIBLE);
                findViewById(R.id.account2_2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setState(ProviderSettingsActivity.State.ACCOUNT_CREATE);
                    }
                });
                findViewById(R.id.haveyouforgotten).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setState(ProviderSettingsActivity.State.ACCOUNT_FORGOTPASSWORD);
                    }
                });
                setupAccountScreen();
                break;

            case PIN_LOCKED:
                setContentView(R.layout.pin_dial);
                // The unlock screen receives the mode and state that were current before this
                // change.
                mPinScreen = new PinScreen();
                mPinScreen.setupUnlockScreen(this, mOldMode, mOldState);
                break;

            case ACCOUNT_FORGOTPASSWORD:
                // Forgot-password hides the password row and both account panels and shows only
                // the reset panel. setupAccountScreen still wires all buttons, but only reset is
                // visible.
                setContentView(R.layout.account_login);
                findViewById(R.id.account_info).setBackgroundColor(0xFF53BAB5);
                findViewById(R.id.password_layout).setVisibility(View.GONE);
                findViewById(R.id.account1).setVisibility(View.GONE);
                findViewById(R.id.account2).setVisibility(View.GONE);
                findViewById(R.id.resetpassword).setVisibility(View.VISIBLE);
                setupAccountScreen();
                break;
            case ACCOUNT_LOGOUT:
                // setupAccountLogoutScreen looks views up in this layout, so it has to come after
                // setContentView.
                setContentView(R.layout.account_logout);
                setupAccountLogoutScreen();
                break;
            case ACCOUNT_PIN_CHANGE:
                setContentView(R.layout.pin_dial);
                mPinScreen = new PinScreen();
                mPinScreen.setupChangePinScreen(this);
                break;
            case INTRO_SCREEN:
                Mixpanel.trackOnboarding(this, "welcome");
                // The onboarding view is built in code, not from a layout resource. Its continue
                // button runs onContinuePressed, which decides the next step from the mode.
                mOnboardingView = new OnboardingView(this, null);
                mOnboardingView.mContinue.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onContinuePressed();
                    }
                });
                setContentView(mOnboardingView);
                // The intro video plays at once only when Mixpanel.getUserGroup returns 1; in
                // other cases the view opens with no video playing.
                if (Mixpanel.getUserGroup(this) == 1) {
                    mOnboardingView.showVideo();
                }
                break;
            case APPS1 : {
                if (mMode == Mode.FULL_FREE_ONBOARDING || mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "images");
                }
                setContentView(R.layout.apps);
                NavigationBarView navigationBarView = findViewById(R.id.navigationbar);
                // Pages 3/5 to 5/5 of the onboarding bar are the three apps steps, images, music
                // and location, each built on the shared apps layout.
                navigationBarView.setPageNumber("3/5");
                ExpandableListView elv = findViewById(R.id.passive_provider_list);
                elv.setGroupIndicator(null);

                // A new adapter per screen, and elvSetup makes it mAdapter. The APPS2 continue
                // check therefore counts only accounts linked on the music screen.
                ProviderAdapter adapter = new ProviderAdapter();
                adapter.populateForOnboardingScreen1Images(new View[] { getViewFromLayoutResource(R.layout.apps_group1) }, this);
                elv.setAdapter(adapter);
                elvSetup(elv, adapter);
                break;
            }
            case APPS2 : {
                if (mMode == Mode.FULL_FREE_ONBOARDING || mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "music");
                }
                setContentView(R.layout.apps);
                NavigationBarView navigationBarView = findViewById(R.id.navigationbar);
                navigationBarView.setPageNumber("4/5");
                ExpandableListView elv = findViewById(R.id.passive_provider_list);
                elv.setGroupIndicator(null);
                ProviderAdapter adapter = new ProviderAdapter();
                adapter.populateForOnboardingScreen2Music(new View[] { getViewFromLayoutResource(R.layout.apps_group2) }, this);
                elv.setAdapter(adapter);
                elvSetup(elv, adapter);
                break;
            }
            case APPS3 : {
                if (mMode == Mode.FULL_FREE_ONBOARDING || mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "location");
                }
                setContentView(R.layout.apps);
                NavigationBarView navigationBarView = findViewById(R.id.navigationbar);
                navigationBarView.setPageNumber("5/5");
                ExpandableListView elv = findViewById(R.id.passive_provider_list);
                elv.setGroupIndicator(null);

                ProviderAdapter adapter = new ProviderAdapter();
                adapter.populateForOnboardingScreen3Locations(new View[] { getViewFromLayoutResource(R.layout.apps_group3) }, this);
                elv.setAdapter(adapter);
                elvSetup(elv, adapter);
                break;
            }
            case PRIVACY_COMPLETE:
                if (mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(this, "privacy");
                }
                // Continue goes through onContinuePressed, so it leads to APPS1 in the onboarding
                // modes and to LOADING in HELP.
                setContentView(R.layout.privacy);
                findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onContinuePressed();
                    }
                });
                findViewById(R.id.learn_more).setOnClickListener(v -> OnboardingView.showPrivacyDetails(ProviderSettingsActivity.this));
                break;

            case APPS_VIEW: {
                setContentView(R.layout.apps);

                {
                    BadgePermission badgePermissions = findViewById(R.id.perm_banner);
                    // The permission banner at the top of the apps list is set up with the
                    // "banner" key.
                    badgePermissions.init("banner");
                }

                ExpandableListView elv = findViewById(R.id.passive_provider_list);
                elv.setGroupIndicator(null);

                ProviderAdapter adapter = new ProviderAdapter();
                // The flag passed is whether the mode is FULL_FREE_ONBOARDING, so a full provider
                // list opened from the apps view passes false.
                adapter.populateForAppView(this, mMode == Mode.FULL_FREE_ONBOARDING);
                elv.setAdapter(adapter);
                elvSetup(elv, adapter);
                break;
            }
            case LOADING:
                // Loading screen with a back arrow, two finish buttons and a continue button that
                // starts the pager.
                setContentView(R.layout.activity_loading);
                if (mMode == Mode.FULL_FREE_ONBOARDING) {
                    Mixpanel.trackOnboarding(ProviderSettingsActivity.getInstance(), "loadingscreen1");
                }

                // The back arrow goes through onBackPressed, so it follows the same per-mode rules
                // as the system back key.
                findViewById(R.id.onboarding_progress_back).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                findViewById(R.id.start_exploring_1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clearing both keys makes a later onboarding start at INTRO_SCREEN,
                        // because startActivity finds no saved step. The two start-exploring
                        // buttons behave the same way.
                        AccountCommon.setUserData(v.getContext(), "onboardingLoadingProgress", null);
                        AccountCommon.setUserData(v.getContext(), "onboarding", null);
                        if (mMode == Mode.FULL_FREE_ONBOARDING) {
                            Mixpanel.trackView(v.getContext(), "timeline", null);
                            ReportEvent.send("onboarded", null);
                            Mixpanel.trackOnboarding(ProviderSettingsActivity.this, "loadingscreensdone");
                        }
                        finish();
                    }
                });
                findViewById(R.id.start_exploring_2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AccountCommon.setUserData(v.getContext(), "onboardingLoadingProgress", null);
                        AccountCommon.setUserData(v.getContext(), "onboarding", null);
                        if (mMode == Mode.FULL_FREE_ONBOARDING) {
                            Mixpanel.trackView(v.getContext(), "timeline", null);
                            ReportEvent.send("onboarded", null);
                            Mixpanel.trackOnboarding(ProviderSettingsActivity.this, "loadingscreensdone");
                        }
                        finish();
                    }
                });
                findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Continue hides the loading content and starts the pager inside the same
                        // layout, with no change of state.
                        findViewById(R.id.loading_content).setVisibility(View.GONE);

                        LoadingPagerView loadingPagerView = findViewById(R.id.loadingpagerview);
                        loadingPagerView.pagerStart();
                        if (mMode == Mode.FULL_FREE_ONBOARDING) {
                            Mixpanel.trackOnboarding(ProviderSettingsActivity.getInstance(), "loadingscreen3");
                        }
                    }
                });

                break;
        }
    }

    /**
     * Tells the user that a handshake request failed, so an account step never ends silently.
     */
    private static void showHandshakeFailure(IOException e) {
        Toast.makeText(ProviderSettingsActivity.getInstance(), String.format("handshake exception :%s", e.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the static mode, picks mStartState for it and launches the activity, whose onCreate
     * builds that state. Because both are static, a second call before the first activity is
     * created overwrites what the first call set.
     */
    public static void startActivity(Context context, Mode mode) {
        ProviderSettingsActivity.setMode(mode);
        // setMode has already run, so this switch sees the new mode.
        switch(mMode) {
            case APPS_VIEW:
                ProviderSettingsActivity.mStartState = State.APPS_VIEW;
                break;
            case ACCOUNT_ACTIVITY:
                // The account screen opens at logout when an account exists and at login when none
                // does.
                ProviderSettingsActivity.mStartState = AccountCommon.getAccount() == null ? ProviderSettingsActivity.State.ACCOUNT_LOGIN : ProviderSettingsActivity.State.ACCOUNT_LOGOUT;
                break;
            case PIN_LOCKED:
                ProviderSettingsActivity.mStartState = State.PIN_LOCKED;
                break;
            case PARTIAL_ONBOARDING:
                // Partial onboarding always begins at the privacy step, whatever onboarding step
                // is saved.
                ProviderSettingsActivity.mStartState = ProviderSettingsActivity.State.PRIVACY_COMPLETE;
                break;
            case HELP:
            case FULL_FREE_ONBOARDING:
                // Resume onboarding at the last stored step
                String lastOnboardedScreen = AccountCommon.getUserData(context, "onboarding");
                // With no saved step, onboarding starts from the intro. The LOADING finish buttons
                // clear the step, so a later start also begins here.
                if (lastOnboardedScreen == null) {
                    ProviderSettingsActivity.mStartState = ProviderSettingsActivity.State.INTRO_SCREEN;
                } else {
                    try {
                        // valueOf throws IllegalArgumentException for any name that is not a
                        // current constant, for example a value saved before a constant was
                        // renamed.
                        ProviderSettingsActivity.mStartState = State.valueOf(lastOnboardedScreen);
                    } catch (IllegalArgumentException e) {
                        // Unknown stored step: fall back to an earlier step
                        ProviderSettingsActivity.mStartState = ProviderSettingsActivity.State.PRIVACY_COMPLETE;
                        // Saving the fallback replaces the bad value, so the next start does not
                        // fail again. The failure is also written to logcat and to the provider
                        // log.
                        AccountCommon.setUserData(context, "onboarding", ProviderSettingsActivity.State.PRIVACY_COMPLETE.name());
                        Log.e("mStartState", "Tried to start ProviderSettingsActivity with a non-existent state: " + lastOnboardedScreen, e);
                        // try-with-resources closes the log stream after the single write.
                        // FileNotFoundException means the stream could not be created, and it is
                        // only logged.
                        try (PrintStream zynLogger = DarcyUtils.getLogStream(context)) {
                            DarcyUtils.writeToProviderLog(zynLogger, "Tried to start ProviderSettingsActivity with a non-existent state: " + lastOnboardedScreen);
                        } catch (FileNotFoundException e2 ) {
                            Log.e("LocationSyncerService", "Unable to create logStream: e=", e2);
                        }
                    }
                }
                break;
        }
        Intent intent = new Intent(context, ProviderSettingsActivity.class);
        context.startActivity(intent);
    }
    /**
     * Replaces the activity's intent and passes the new one to the authentication handlers, which
     * may need data that arrives with it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        AbstractAuthenticationHandler.sendNewIntent(intent);
    }

    /**
     * Only SMS_RESTORE_REQUEST is handled here, and only once a provider list has set mAdapter.
     * All other results go to AbstractAuthenticationHandler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case SMS_RESTORE_REQUEST:
                // Passes whether this app is now the default SMS app, as isDefaultSmsApp reports
                // after the activity returns.
                if (mAdapter != null)
                    mAdapter.restoreSms(ProviderSettingsActivity.isDefaultSmsApp(ZynappActivity.getInstance()));
                break;
            default:
                AbstractAuthenticationHandler.sendActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Builds the first screen from mStartState, using INTRO_SCREEN when the activity was launched
     * without startActivity having set one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SOFT_INPUT_ADJUST_PAN pans the window to keep the focused field visible, without
        // resizing the layout under the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setState(mStartState != null ? mStartState : State.INTRO_SCREEN);
        Log.e("BLAH", "onCreate!");
    }
    /**
     * On every resume it calls AbstractAuthenticationHandler.sendCredentials, then rebuilds the
     * unlock screen if the activity was started in PIN_LOCKED.
     */
    @Override
    public void onResume() {
        super.onResume();
        AbstractAuthenticationHandler.sendCredentials();
        Log.e("BLAH", "onresume!");

        // mStartState changes only in startActivity, so after a PIN_LOCKED start every resume
        // builds the lock screen again until another startActivity call.
        if (mStartState == State.PIN_LOCKED) {
            setState(mStartState);
        }
    }
    /**
     * Onboarding forward order: INTRO_SCREEN, ACCOUNT_CREATE, then PRIVACY_COMPLETE, APPS1, APPS2,
     * APPS3 and LOADING. Forgot-password also leads to privacy. States not listed here ignore
     * continue.
     */
    public void onContinuePressedFree() {
        switch (mState) {
            case INTRO_SCREEN:
                setState(State.ACCOUNT_CREATE);
                break;
            case ACCOUNT_FORGOTPASSWORD:
                setState(State.PRIVACY_COMPLETE);
                break;
            case PRIVACY_COMPLETE:
                setState(State.APPS1);
                break;
            case APPS1:
                setState(State.APPS2);
                break;
            case APPS2:
                setState(State.APPS3);
                break;
            case APPS3:
                setState(State.LOADING);
                break;
            // From the apps view, continue goes directly to LOADING.
            case APPS_VIEW:
                setState(State.LOADING);
                break;
        }
    }
    /**
     * The help tour has three steps: intro, privacy, loading. Continue on the last one leaves the
     * activity through the default back behaviour.
     */
    private void onContinuePressedHelp() {
        switch (mState) {
            case INTRO_SCREEN:
                setState(State.PRIVACY_COMPLETE);
                break;
            case PRIVACY_COMPLETE:
                setState(State.LOADING);
                break;
            case LOADING:
                // super.onBackPressed skips this class's own back handling, so the activity is
                // left without going through onBackPressedHelp.
                super.onBackPressed();
                break;
        }
    }
    /**
     * Chooses the continue rules by mode. Both onboarding modes use the free sequence, with a
     * check at the music step. APPS_VIEW ignores continue, and ACCOUNT_ACTIVITY and PIN_LOCKED
     * have no case.
     */
    public void onContinuePressed() {
        switch (mMode) {
            case FULL_FREE_ONBOARDING:
            case PARTIAL_ONBOARDING:
                if (mState == State.APPS2) {
                    // Leaving APPS2 needs at least one linked account on that screen's adapter, or
                    // the "image" preference set to true. Otherwise a dialog tells the user to
                    // connect something first.
                    if (mAdapter.mPassiveAccountCount != 0 || ZynappActivity.getPrefs().getBoolean("image", false)) {
                        onContinuePressedFree();
                    } else {
                        final View you_must_view = ((LayoutInflater) ProviderSettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.you_must_connect, null);
                        final AlertDialog you_must_dialog = new AlertDialog.Builder(ProviderSettingsActivity.this).setView(you_must_view).create();
                        // A long press on OK closes the dialog and moves on anyway, so the
                        // requirement can be skipped. A normal tap only closes it.
                        you_must_view.findViewById(R.id.ok_button).setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                you_must_dialog.hide();
                                onContinuePressedFree();
                                return false;
                            }
                        });
                        you_must_view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                you_must_dialog.hide();
                            }
                        });
                        you_must_dialog.show();
                    }
                }
                else {
                    onContinuePressedFree();
                }
                break;
            case APPS_VIEW:
                break;
            case HELP:
                onContinuePressedHelp();
                break;
        }
    }
    /**
     * Back in the help tour steps backward from loading to privacy to intro, and leaves the
     * activity from intro. Other states ignore back.
     */
    private void onBackPressedHelp() {
        switch (mState) {
            case INTRO_SCREEN:
                super.onBackPressed();
                break;
            case PRIVACY_COMPLETE:
                setState(State.INTRO_SCREEN);
                break;
            case LOADING:
                setState(State.PRIVACY_COMPLETE);
                break;
        }
    }
    /**
     * Back first closes the intro video if it is showing, whatever the mode, and otherwise applies
     * the current mode's rules. In ACCOUNT_ACTIVITY the activity is left only while an account
     * exists, so without one back stays on the login screens.
     */
    @Override
    public void onBackPressed() {
        // The video check comes before the mode switch, so closing the video uses up that back
        // press and the screen does not change.
        if (mState == State.INTRO_SCREEN && mOnboardingView.mVideoFrameLayout.getVisibility() == View.VISIBLE) {
            mOnboardingView.hideVideo();
            Mixpanel.trackOnboarding(this, "skip movie");
        } else {
            switch (mMode) {
                case FULL_FREE_ONBOARDING:
                case PARTIAL_ONBOARDING:
                    onBackPressedFree();
                    break;
                case HELP:
                    onBackPressedHelp();
                    break;
                case APPS_VIEW:
                    super.onBackPressed();
                    break;
                case ACCOUNT_ACTIVITY:
                    // After switching from forgot password to login, control still reaches the
                    // account check below. With an account present the activity is then left as
                    // well.
                    if (mState == State.ACCOUNT_FORGOTPASSWORD) {
                        setState(State.ACCOUNT_LOGIN);
                    } else if (mState == State.ACCOUNT_CREATE) {
                        AccountView av = findViewById(R.id.accountview);
                        // While the terms panel is open, back closes it and sets the checkbox from
                        // the recorded choice. break then leaves the mode switch, so the activity
                        // stays open.
                        if (av.mPrivacyPolicyAndTermsAndConditionsView.getVisibility() == View.VISIBLE) {
                            // The user is viewing the terms and conditions, and we need to restore the privacy and checkbox
                            // to what the last user state was.
                            switch(av.mPrivacyPolicyAndTermsAndConditionsView.getAgreement()) {
                                // AGREE ticks the checkbox and DECLINE clears it. Any other
                                // agreement value leaves the checkbox as it was.
                                case AGREE:
                                case DECLINE:
                                    av.mPrivacyPolicyAndTermsAndConditionsCheckBox.setChecked(av.mPrivacyPolicyAndTermsAndConditionsView.getAgreement() == TermsAndConditions.State.AGREE);
                                    break;
                            }
                            av.mPrivacyPolicyAndTermsAndConditionsView.setVisibility(View.GONE);
                            break;
                        }
                    } else if (mState == State.ACCOUNT_PIN_CHANGE) {
                        setState(State.ACCOUNT_LOGOUT);
                        break;
                    }
                    // When no account exists, the back press is used up here and the activity
                    // stays on screen.
                    if (AccountCommon.getAccount() != null)
                        super.onBackPressed();
                    break;
            }
        }
    }
    /**
     * Onboarding back order runs through LOADING, APPS3, APPS2, APPS1 and PRIVACY_COMPLETE, with
     * the account and PIN screens mapped as listed. Of the State constants, only PIN_LOCKED
     * reaches the default and leaves the activity.
     */
    public void onBackPressedFree() {
        switch (mState) {
            case ACCOUNT_LOGIN:
                setState(State.ACCOUNT_CREATE);
                break;
            case ACCOUNT_CREATE:
                // An open terms panel is hidden and the navigation bar shown again, and the
                // checkbox is set back from the recorded agreement. The account screen itself
                // stays.
                if (((AccountView) findViewById(R.id.accountview)).mPrivacyPolicyAndTermsAndConditionsView.getVisibility() == View.VISIBLE) {
                    // The user is viewing the terms and conditions, and we need to restore the privacy and checkbox
                    // to what the last user state was.
                    ((AccountView) findViewById(R.id.accountview)).mPrivacyPolicyAndTermsAndConditionsView.setVisibility(View.INVISIBLE);
                    ((AccountView) findViewById(R.id.accountview)).mNavigationBar.setVisibility(View.VISIBLE);
                    AccountView av = findViewById(R.id.accountview);
                    switch(av.mPrivacyPolicyAndTermsAndConditionsView.getAgreement()) {
                        case AGREE:
                        case DECLINE:
                            av.mPrivacyPolicyAndTermsAndConditionsCheckBox.setChecked(av.mPrivacyPolicyAndTermsAndConditionsView.getAgreement() == TermsAndConditions.State.AGREE);
                            break;
                    }
                    break;
                }
                // The partners panel is handled the same way as the terms panel: hide it, show the
                // navigation bar and set the partners checkbox from the recorded AGREE or DECLINE.
                if (((AccountView) findViewById(R.id.accountview)).mPartnersView.getVisibility() == View.VISIBLE) {
                    // The user is viewing the partners page, and we need to restore the partners checkbox
                    // to what the last user state was.
                    ((AccountView) findViewById(R.id.accountview)).mPartnersView.setVisibility(View.INVISIBLE);
                    ((AccountView) findViewById(R.id.accountview)).mNavigationBar.setVisibility(View.VISIBLE);
                    AccountView av = findViewById(R.id.accountview);
                    switch(av.mPartnersView.getAgreement()) {
                        case AGREE:
                        case DECLINE:
                            av.mPartnersCheckBox.setChecked(av.mPartnersView.getAgreement() == OurPartners.State.AGREE);
                            break;
                    }
                    break;
                }
                // With neither panel open, back from account creation returns to the intro screen.
                setState(State.INTRO_SCREEN);
                break;
            case ACCOUNT_FORGOTPASSWORD:
                setState(State.ACCOUNT_LOGIN);
                break;
            // On the intro screen, back only closes a showing video. Otherwise it does nothing, so
            // onboarding cannot be left from here with back.
            case INTRO_SCREEN:
                if (mState == State.INTRO_SCREEN && mOnboardingView.mVideoFrameLayout.getVisibility() == View.VISIBLE) {
                    mOnboardingView.hideVideo();
                    break;
                }
                break;
            // Back from privacy goes to the logout screen, not to account creation.
            case PRIVACY_COMPLETE:
                setState(State.ACCOUNT_LOGOUT);
                break;
            case ACCOUNT_PIN_CHANGE:
                setState(State.ACCOUNT_LOGOUT);
                break;
            // The logout screen, apps view and APPS1 all go back to privacy.
            case ACCOUNT_LOGOUT:
            case APPS_VIEW:
            case APPS1:
                setState(State.PRIVACY_COMPLETE);
                break;
            case APPS2:
                setState(State.APPS1);
                break;
            case APPS3:
                setState(State.APPS2);
                break;
            case LOADING:
                setState(State.APPS3);
                break;
            // Only PIN_LOCKED, the one State without its own case, reaches this and leaves the
            // activity.
            default:
                super.onBackPressed();
                break;
        }
    }
}
