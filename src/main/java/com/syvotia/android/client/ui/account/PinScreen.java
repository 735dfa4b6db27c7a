/*
 * Drives the PIN pad in the provider settings activity for two flows: setting a new PIN (enter it,
 * then re-enter it to confirm) and unlocking with the current PIN. Entered digits reach setPin,
 * and a full entry triggers onConfirm. Depending on the state, onConfirm advances the change flow,
 * sends a PinChangeRequest or sends an AuthenticateRequest, and the request callbacks then update
 * the screen. Static methods share the isLocked flag and the account user data keys pinEnabled,
 * pinLocked, pinFailures and lastActivity. They use these to decide when to lock, to ask the
 * server whether a PIN is set, and to reset the lock on unlock or detach.
 */
package com.syvotia.android.client.ui.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AuthenticateChallengeRequest;
import com.syvotia.android.client.AuthenticateRequest;
import com.syvotia.android.client.PinChangeRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class PinScreen implements AuthenticateRequest.AuthenticateCallback, PinChangeRequest.PinChangeCallback {
    /**
     * Set by each constructor call, so getInstance returns the most recently built screen;
     * setPinLocal uses it to unlock from static code.
     */
    private static PinScreen mInstance;

    public static PinScreen getInstance() {
        return mInstance;
    }

    enum State {
        CHANGE_START, CHANGE_REENTER, UNLOCK, UNDEFINED
    }

    /**
     * Selects what onConfirm and onFailure do with a full entry. It stays UNDEFINED until a setup
     * method runs, and neither switch has a case for UNDEFINED.
     */
    State mState = State.UNDEFINED;

    private static final int NUMBER_OF_DIGITS = 6;

    private TextView mTryAgainText;
    private TextView mChangeText;
    private TextView mReenterText;
    private TextView mDidntMatchText;
    private ProviderSettingsActivity mContext;

    private TextView mCurrentText;

    /**
     * Digits entered so far; setPin rejects anything longer than NUMBER_OF_DIGITS, so this never
     * exceeds six characters.
     */
    private String mPin = "";
    /**
     * First entry of a new PIN, kept while the user types it a second time.
     */
    private String mNewPin = null;
    private PinDial mDial;

    private TextView mSpinnerText;
    private LinearLayout mSpinner;

    private PinEllipses mEllipses;

    /**
     * Where unlock sends the activity after a correct PIN; if either this or mReturnState is null,
     * the activity finishes instead.
     */
    private ProviderSettingsActivity.Mode mReturnMode;
    private ProviderSettingsActivity.State mReturnState;

    public PinScreen() {
        mInstance = this;
    }

    /**
     * Must run before the other instance methods, since they use the views and activity stored
     * here. It also hides every prompt, so each setup method can then show only its own.
     */
    public void init(ProviderSettingsActivity context) {
        mContext = context;
        mTryAgainText = context.findViewById(R.id.pin_try_again);
        mChangeText = context.findViewById(R.id.pin_create_new);
        mReenterText = context.findViewById(R.id.pin_reenter_new);
        mDidntMatchText = context.findViewById(R.id.pin_didnt_match);
        mSpinnerText = context.findViewById(R.id.pin_spinner_text);
        mSpinner = context.findViewById(R.id.spinner);
        mEllipses = context.findViewById(R.id.pin_ellipses);
        mDial = context.findViewById(R.id.pin_dial);
        mDial.mPin = this;
        hideAllTexts(context);
    }

    public void hideAllTexts(final Activity context){
        context.findViewById(R.id.pin_try_again).setVisibility(View.GONE);
        context.findViewById(R.id.pin_forgot).setVisibility(View.GONE);
        mTryAgainText.setVisibility(View.GONE);
        mChangeText.setVisibility(View.GONE);
        mReenterText.setVisibility(View.GONE);
        mDidntMatchText.setVisibility(View.GONE);
        mSpinnerText.setVisibility(View.GONE);
        context.findViewById(R.id.pin_cancel).setVisibility(View.GONE);
    }

    /**
     * Starts the change flow at CHANGE_START. onFailure also calls this to restart after the two
     * entries differ.
     */
    public void setupChangePinScreen(final ProviderSettingsActivity context) {
        init(context);
        mState = State.CHANGE_START;
        setText(mChangeText);

        View cancel = context.findViewById(R.id.pin_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onBackPressed();
            }
        });
    }

    /**
     * Starts the unlock flow and records where to return on success. The forgot link opens the
     * cancelable version of the logout dialog.
     */
    public void setupUnlockScreen(final ProviderSettingsActivity context, ProviderSettingsActivity.Mode returnMode, ProviderSettingsActivity.State returnState) {
        init(context);

        mReturnMode = returnMode;
        mReturnState = returnState;

        mState = State.UNLOCK;

        View forgot = context.findViewById(R.id.pin_forgot);
        forgot.setVisibility(View.VISIBLE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLogoutDialog(mContext, false).show();
            }
        });
    }

    /**
     * Swaps the dial and the current prompt for the spinner while a request is pending, and swaps
     * them back afterwards; the two visibilities are always opposite.
     */
    void showSpinner(boolean spin) {
        int visibility = spin ? View.VISIBLE : View.GONE;
        int opposite = spin ? View.GONE : View.VISIBLE;

        mSpinnerText.setVisibility(visibility);
        mSpinner.setVisibility(visibility);

        mDial.setVisibility(opposite);
        if(mCurrentText != null) mCurrentText.setVisibility(opposite);
    }

    /**
     * Keeps a single prompt visible by hiding the previous one before tracking the new one.
     */
    void setText(TextView text) {
        if(mCurrentText != null) mCurrentText.setVisibility(View.GONE);

        text.setVisibility(View.VISIBLE);
        mCurrentText = text;
    }

    /**
     * Failed unlock count at which the forced logout dialog appears.
     */
    private static final int FAILURES_ALLOWED = 5;

    //This is the logout dialog that comes up when pin request fails five times, AND the optional "forgot pin" logout dialog
    private AlertDialog createLogoutDialog(Context context, boolean forced){
        // forced selects the layout and makes the dialog non-cancelable, with no No button wired;
        // otherwise No dismisses it. In both cases Yes detaches the device and clears the lock and
        // the failure count.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View detachView;
        if(forced){
            detachView = inflater.inflate(R.layout.pin_logout_forced, null);
        }else{
            detachView = inflater.inflate(R.layout.pin_logout_forgot, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(detachView);
        final AlertDialog detachDialog = builder.create();

        if(forced){
            detachDialog.setCancelable(false);
        }else{
            final TextView textCancel = detachView.findViewById(R.id.text_no);
            detachView.findViewById(R.id.no_click).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dims the label while it is pressed and restores it on release or cancel,
                    // giving touch feedback.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        textCancel.setAlpha(0.2f);
                    }
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        textCancel.setAlpha(1f);
                    }
                    return false; // false so onClick is still handled
                }
            });

            detachView.findViewById(R.id.no_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detachDialog.cancel();
                }
            });
        }

        final TextView textDetach = detachView.findViewById(R.id.text_yes);
        detachView.findViewById(R.id.yes_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textDetach.setAlpha(0.2f);
                }
                else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textDetach.setAlpha(1f);
                }
                return false; // false so onClick is still handled
            }
        });
        detachView.findViewById(R.id.yes_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes closes the dialog, queues the detach request and resets the in-memory lock
                // flag before the account data is updated.
                detachDialog.cancel();

                new ProviderSettingsActivity.DetachDeviceRequest(ProviderSettingsActivity.accountDetachedListener, ProviderSettingsActivity.accountUpgradeFailed).addToQueue();

                isLocked = false;

                // Writes only when an account exists, because the lock data is stored as user data
                // on the account.
                if(AccountCommon.getAccount() != null) {
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinLocked", "false");
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "0");
                }
            }
        });

        return detachDialog;
    }

    /**
     * Shakes the dot row sideways through 0, -25, +50, -25, +25 and 0 px over 300 ms at constant
     * speed, played once.
     */
    void animateEllipses() {
        int magnitude = 25;
        ObjectAnimator animator = ObjectAnimator.ofFloat(mEllipses, "translationX",
                new float[]{0, -magnitude, magnitude * 2, -magnitude, magnitude, 0});
        animator.setRepeatCount(0);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * A value longer than six digits is ignored, but the dots are still redrawn. Once six digits
     * are held, onConfirm runs. For example, the sixth key passes a six-character string, which
     * fills every dot and triggers a confirm.
     */
    void setPin(String pin) {
        if(pin.length() <= NUMBER_OF_DIGITS) {
            mPin = pin;
        }
        mEllipses.setCount(mPin.length());

        if(mPin.length() >= NUMBER_OF_DIGITS) {
            onConfirm();
        }
    }

    String getPin() {
        return mPin;
    }

    private void emptyPin() {
        setPin("");
    }

    /**
     * Each branch clears the entry so the next six digits start from empty. emptyPin goes back
     * through setPin with an empty string, which redraws the dots and does not confirm again
     * because length 0 is below six.
     */
    private void onConfirm() {
        switch(mState) {
            case CHANGE_START:
                // The first entry is stored and the re-enter prompt is shown.
                mState = State.CHANGE_REENTER;
                mNewPin = mPin;
                setText(mReenterText);
                emptyPin();
                break;
            case CHANGE_REENTER:
                if(mNewPin == null || mNewPin.isEmpty()) {
                    Log.e("PinError", "CHANGE_REENTER: New pin is null or empty! value=" + mNewPin);
                }

                // If both entries match, the change is sent to the server; otherwise the mismatch
                // path in onFailure restarts the flow.
                if(mNewPin.equals(mPin)) {
                    changePin(mPin);
                } else{
                    onFailure();
                }
                emptyPin();
                break;
            case UNLOCK:
                attemptUnlock(mPin);
                emptyPin();
                break;
        }
    }

    /**
     * Only CHANGE_REENTER changes the screen: it shows the mismatch text, shakes the dots and
     * restarts at CHANGE_START. The other states only log.
     */
    private void onFailure() {
        switch(mState) {
            case CHANGE_START:
                Log.e("PinError", "CHANGE_START: onFailure!");
                break;
            case CHANGE_REENTER:
                setText(mDidntMatchText);
                animateEllipses();
                setupChangePinScreen(mContext);
                break;
            case UNLOCK:
                Log.e("PinError", "CHANGE_START: onFailure!");
                break;
        }
    }

    /**
     * Clears the lock both in memory and on the account, then restores the mode and state that
     * were active before locking. If either was not recorded, or either is PIN_LOCKED, the
     * activity finishes instead so it does not return to the lock screen.
     */
    private void unlock() {
        isLocked = false;

        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinLocked", "false");
        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "0");

        if((mReturnMode == null || mReturnState == null) ||
            mReturnMode == ProviderSettingsActivity.Mode.PIN_LOCKED || mReturnState == ProviderSettingsActivity.State.PIN_LOCKED) {
            mContext.finish();
        } else{
            ProviderSettingsActivity.setMode(mReturnMode);
            mContext.setState(mReturnState);
        }
    }

    /**
     * Reads the stored failure count (missing counts as 0), adds one and saves the result;
     * reaching five shows the forced logout dialog. Example: a stored "4" becomes 5, the dialog
     * appears, and "5" is written back.
     */
    private void failUnlock() {
        setText(mTryAgainText);
        animateEllipses();

        String result = AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(mContext), "pinFailures");
        int failures = 0;
        if(result != null) {
            failures = Integer.parseInt(result);
        }

        failures++;

        if(failures >= FAILURES_ALLOWED) {
            createLogoutDialog(mContext, true).show();
        }

        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "" + failures);
    }

    /**
     * Sends a PIN change with no new PIN. On success it turns the PIN off locally; on failure it
     * only logs.
     */
    public static void disablePin(final Context context) {
        new PinChangeRequest(new PinChangeRequest.PinChangeCallback() {
            @Override
            public void onPinChangeResponse(PinChangeRequest request, String response) {
                setPinLocal(context, false);
            }

            @Override
            public void onPinChangeFailure(PinChangeRequest request, String failure) {
                Log.e("PinError", "Failed to disable pin! failure=" + failure);
            }
        }, null, context).execute();
    }

    /**
     * Mirrors the server's PIN setting locally and updates the registered switch, if any. When
     * disabling, it also unlocks the live screen and clears the lock and failure data, so nothing
     * stays locked without a PIN.
     */
    private static void setPinLocal(Context context, boolean enable) {
        if(mCheckbox != null) {
            mCheckbox.setChecked(enable);
        }

        if(enable) {
            if(AccountCommon.getAccount() != null) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinEnabled", "true");
            }
        } else {
            if(isLocked) {
                PinScreen instance = PinScreen.getInstance();
                if(instance != null) {
                    instance.unlock();
                }
            }

            if(AccountCommon.getAccount() != null) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinEnabled", "false");
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinLocked", "false");
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinFailures", "0");
            }
        }
    }

    public static final int POLL_ENABLED_FREQUENCY = 15 * 60;
    /**
     * Shared by the poll and the idle check; pollPinEnabled queues a new challenge only when this
     * is null or no longer requesting.
     */
    private static AuthenticateChallengeRequest mRequest;
    private static SwitchCompat mCheckbox;
    /**
     * When true, a successful PIN change is reported to Mixpanel.
     */
    public static boolean mToggle = false;
    /**
     * Records the switch for setPinLocal and asks the server for a challenge. A non-empty response
     * means a PIN is set, and that result is mirrored locally. Skipped when there is no account or
     * a request is still pending.
     */
    public static void pollPinEnabled(final Context context, final SwitchCompat checkbox) {
        mCheckbox = checkbox;
        if(AccountCommon.getAccount() != null) {
            if(mRequest == null || !mRequest.mIsRequesting) {
                Response.Listener<String> onChallenge = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (AccountCommon.getAccount() != null) {
                            boolean enabled = !(response == null || response.isEmpty());
                            setPinLocal(context, enabled);
                        }
                    }
                };

                Response.ErrorListener onChallengeFailure = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PinError", "Failed to poll pin state: error=" + error);
                    }
                };

                mRequest = new AuthenticateChallengeRequest(onChallenge, onChallengeFailure).addToQueue();
            }
        }
    }

    /**
     * Seconds of inactivity after which the PIN is required again: 5 * 60 = 300.
     */
    private static final int IDLE_TIME_ALLOWED = 5 * 60;
    /**
     * True while the app treats itself as locked. It prevents locking twice and tells setPinLocal
     * whether disabling the PIN must also unlock the screen.
     */
    public static boolean isLocked = false;

    /**
     * A missing pinEnabled value parses as false, so no lock happens. When the PIN is enabled, the
     * lock is marked in memory and on the account, and the activity opens in PIN_LOCKED mode.
     */
    public static void lockIfEnabled(Context context){
        boolean pinEnabled = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinEnabled"));
        if(pinEnabled){
            if(AccountCommon.getAccount() != null) {
                isLocked = true;
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinLocked", "true");
                ProviderSettingsActivity.startActivity(context, ProviderSettingsActivity.Mode.PIN_LOCKED);
            }
        }
    }

    /**
     * Locks when the PIN is enabled and either the account is already marked locked or more than
     * 300 s have passed since lastActivity, then checks with the server whether a PIN still
     * exists. Example: lastActivity 1000 and now 1400 gives a delta of 400, which is over 300, so
     * it locks; now 1200 gives 200, so nothing happens.
     */
    public static void asyncLockIfLockedOrIdle(final Context context){
        if(AccountCommon.getAccount() != null) {
            if (!isLocked) {
                boolean pinLocked;
                boolean pinEnabled = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinEnabled"));
                pinLocked = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinLocked"));

                long timeUTC = System.currentTimeMillis() / 1000L;
                String timeStr = AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "lastActivity");

                // A first run stores the current time, which makes the delta 0, so idle time alone
                // cannot lock on that run.
                if(timeStr == null) {//We haven't done it yet
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + timeUTC);
                    timeStr = "" + timeUTC;
                }

                long lastActivity = Long.parseLong(timeStr);

                long delta = timeUTC - lastActivity;

                if (pinEnabled && (pinLocked || (delta > IDLE_TIME_ALLOWED))) {

                    final long currentTime = timeUTC;
                    // Resets the idle clock to now, so the next check measures time from this
                    // lock.
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + timeUTC);
                    if (AccountCommon.getAccount() != null) {
                        // Marks the PIN enabled first, so lockIfEnabled reads pinEnabled as true
                        // and locks.
                        setPinLocal(context, true);
                        if(!isLocked) {
                            lockIfEnabled(context);
                        }
                    }

                    Response.Listener<String> onChallenge = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // An empty reply turns the PIN off, which also unlocks if the screen
                            // is locked.
                            boolean enabled = !(response == null || response.isEmpty());
                            setPinLocal(context, enabled);
                        }
                    };

                    Response.ErrorListener onChallengeFailure = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Writes back the time captured when this check started.
                            AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + currentTime);
                            Log.e("PinError", "Failed to check pin state: error=" + error);
                        }
                    };

                    mRequest = new AuthenticateChallengeRequest(onChallenge, onChallengeFailure).addToQueue();
                }
            }
        }
    }

    /**
     * The spinner stays visible until onPinChangeResponse or onPinChangeFailure hides it.
     */
    private void changePin(String newPin) {
        new PinChangeRequest(this, newPin, mContext).execute();
        showSpinner(true);
    }

    /**
     * The result arrives in onAuthenticateResponse or onAuthenticateError.
     */
    private void attemptUnlock(String pin) {
        new AuthenticateRequest(this, pin).addToQueue();
        showSpinner(true);
    }

    /**
     * On success the PIN is marked enabled locally and the activity moves to the ACCOUNT_LOGOUT
     * state.
     */
    @Override
    public void onPinChangeResponse(PinChangeRequest request, String response) {
        showSpinner(false);
        setPinLocal(mContext, true);
        if(mToggle){
            Mixpanel.trackAccountPincode(mContext, true);
        }
        mContext.setState(ProviderSettingsActivity.State.ACCOUNT_LOGOUT);
    }

    @Override
    public void onPinChangeFailure(PinChangeRequest request, String failure) {
        Log.e("PinError","Failed to change pin: request=" + request + ", response=" + failure);
        showSpinner(false);
    }

    /**
     * Only the exact string "true" unlocks; any other reply counts as a failed attempt.
     */
    @Override
    public void onAuthenticateResponse(AuthenticateRequest request, String response) {
        showSpinner(false);
        boolean success = "true".equals(response);
        if(success) {
            unlock();
        } else{
            failUnlock();
        }
    }

    @Override
    public void onAuthenticateError(AuthenticateRequest request, VolleyError error) {
        Log.e("PinError", "Failed to authenticate pin: request=" + request + ", error=" + error);
        showSpinner(false);
        failUnlock(); //Fail count increases whether its a network error or not
    }
}
