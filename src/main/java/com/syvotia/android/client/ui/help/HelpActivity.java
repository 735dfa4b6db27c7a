/*
 * Hosts the help screen: setup inflates the layout and wires buttons that open intro screens,
 * reset tooltips, show the terms, privacy and licence panels, reset onboarding and play tutorial
 * videos in an embedded VideoPlayer. Between onStart and onStop the activity also listens to the
 * accelerometer, smooths the readings and turns the device's tilt into a quarter-turn rotation
 * passed to the player's scaleVideo. Pause, resume and back presses go to the player first, and
 * back then closes any open panel before leaving the screen.
 */
package com.syvotia.android.client.ui.help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.onboarding.TermsAndConditions;

import java.io.UnsupportedEncodingException;

public class HelpActivity extends ZynappActivity implements SensorEventListener {

    /**
     * Assigned in setup, which onCreate runs before any lifecycle callback that uses it, so
     * onPause, onResume and onBackPressed call it directly.
     */
    VideoPlayer mVideoPlayer;
    private TermsAndConditions mTandcView;
    private TermsAndConditions mPrivacyView;
    private TermsAndConditions mLicencerightsView;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setup();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so tilt readings only arrive while the
        // activity is started; the game-rate delay gives frequent samples for a responsive
        // rotation.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoPlayer.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    /**
     * Back is consumed by the first thing it can close, in this order: a playing video, then the
     * terms, privacy and licence panels. Only when none is open does the activity finish, with a
     * slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (mVideoPlayer.onBackPressed())
            return;
        if (mTandcView.getVisibility() == View.VISIBLE) {
            mTandcView.setVisibility(View.GONE);
            return;
        }
        if (mPrivacyView.getVisibility() == View.VISIBLE) {
            mPrivacyView.setVisibility(View.GONE);
            return;
        }
        if (mLicencerightsView.getVisibility() == View.VISIBLE) {
            mLicencerightsView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        overridePendingTransition(-1, R.anim.center_to_left);
    }

    /**
     * Low-pass filtered accelerometer axes. mZ starts at 10, above the 7.5 cut-off in
     * onSensorChanged, so no rotation is computed until the readings show the phone tilted away
     * from lying flat.
     */
    float mX, mY;
    float mZ = 10;

    /**
     * Last quarter-turn in degrees (0, 90, 180 or 270) passed to the player; a new value is only
     * sent when it differs.
     */
    int rotation = 0;

    void setup() {

        setContentView(R.layout.fragment_help_new);

        findViewById(R.id.show_intro_screens).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProviderSettingsActivity.startActivity(HelpActivity.this,  ProviderSettingsActivity.Mode.HELP);
            }
        });

        findViewById(R.id.activate_tooltips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming resets every tooltip through PQFActivity.resetTooltips, and choosing
                // No just closes the dialog.
                new AlertDialog.Builder(HelpActivity.this)
                        .setMessage("Activate all tooltips?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PQFActivity.resetTooltips();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });


        // The buttons below only ever make these three panels visible; onBackPressed is the only
        // place that hides them again.
        mTandcView = (TermsAndConditions) findViewById(R.id.tandcwebview);
        mPrivacyView = (TermsAndConditions) findViewById(R.id.privacywebview);
        mLicencerightsView = (TermsAndConditions) findViewById(R.id.licencerightswebview);

        findViewById(R.id.termsandconditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTandcView.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.privacypolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrivacyView.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.licenserights).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLicencerightsView.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.resetonboarding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every default shared preference, not only onboarding keys, before partial
                // onboarding restarts.
                PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().clear().apply();
                ProviderSettingsActivity.startActivity(HelpActivity.this, ProviderSettingsActivity.Mode.PARTIAL_ONBOARDING);
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Returning true consumes the long press, so the click listener above does not also run
        // when the finger lifts.
        findViewById(R.id.resetonboarding).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
                // The index passed to onClick follows this array: 0 Quick, 1 Reset & Quick, 2
                // Logout, 3 Delete.
                builder.setTitle("Reset Onboarding").setItems(new String[]{"Quick", "Reset & Quick (default)", "Logout", "Delete"},
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Onboarding
                                ProviderSettingsActivity.startActivity(HelpActivity.this, ProviderSettingsActivity.Mode.PARTIAL_ONBOARDING);
                                break;
                            case 1:
                                // Reset and quick onboarding
                                PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().clear().apply();
                                ProviderSettingsActivity.startActivity(HelpActivity.this, ProviderSettingsActivity.Mode.PARTIAL_ONBOARDING);
                                break;
                            // Logout queues a Volley detach request and, without waiting for its
                            // answer, clears preferences and starts full onboarding. The success
                            // callback later removes the stored account if one still exists.
                            case 2: {
                                // Reset full onboarding
                                // Detach device
                                new ProviderSettingsActivity.DetachDeviceRequest(
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                if (AccountCommon.getAccount() == null) {
                                                    return;
                                                }
                                                AccountCommon.removeAccount(ProviderSettingsActivity.getInstance(), AccountCommon.getAccount(), null, null, false);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Only a 403 reply is reported, by showing the
                                                // response body decoded as UTF-8 in a short toast;
                                                // other failures show nothing.
                                                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                                    try {
                                                        String content = new String(error.networkResponse.data, "UTF-8");
                                                        Toast.makeText(ZynappActivity.getInstance(), content, Toast.LENGTH_SHORT).show();
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).addToQueue();

                                // Clear onboarding preferences
                                PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().clear()
                                        .apply();
                                // Start onboarding
                                ProviderSettingsActivity.startActivity(
                                        HelpActivity.this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
                                break;
                            }
                            // Delete hands the confirmation flow to
                            // ProviderSettingsActivity.deleteAccount. Preferences are cleared and
                            // full onboarding starts only when the listener's onConfirmed is
                            // called.
                            case 3: {
                                // Delete account
                                ProviderSettingsActivity.OnConfirmListener listener = new ProviderSettingsActivity.OnConfirmListener() {
                                    @Override
                                    public void onConfirmed() {
                                        PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().clear().apply();
                                        ProviderSettingsActivity.startActivity(HelpActivity.this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
                                    }
                                };
                                ProviderSettingsActivity.deleteAccount(HelpActivity.this, inflater, listener);
                            }
                            break;
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });

        // The reset onboarding row is only made visible here, in builds where the config flag is
        // set.
        if (BuildConfig.RESET_ONBOARDING_BUTTON) {
            findViewById(R.id.resetonboardinglayout).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.expand_video_buttons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XOR with GONE toggles the visibility: VISIBLE is 0 and GONE is 8, so 0 ^ 8 = 8
                // and 8 ^ 8 = 0.
                findViewById(R.id.video_buttons_layout).setVisibility(
                        findViewById(R.id.video_buttons_layout).getVisibility() ^ View.GONE);
                // Flips the arrow between 0 and -90 degrees: -90 - 0 = -90, and -90 - (-90) = 0.
                findViewById(R.id.expand_video_arrow).setRotation(-90 - findViewById(R.id.expand_video_arrow).getRotation());
            }
        });

        mVideoPlayer = (VideoPlayer) findViewById(R.id.video_player);

        // Each video button logs an analytics view with its title and then streams the matching
        // clip; the five handlers differ only in title and address.
        findViewById(R.id.video_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackView(view.getContext(), "Video", "Introduction video");
                mVideoPlayer.play("https://media.videohost.example/video/WaysToUseTheApp1.mp4");
            }
        });

        findViewById(R.id.video_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackView(view.getContext(), "Video", "Find a photo");
                mVideoPlayer.play("https://media.videohost.example/video/WaysToUseTheApp2.mp4");
            }
        });

        findViewById(R.id.video_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackView(view.getContext(), "Video", "Re-experience");
                mVideoPlayer.play("https://media.videohost.example/video/WaysToUseTheApp3.mp4");
            }
        });

        findViewById(R.id.video_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackView(view.getContext(), "Video", "Music");
                mVideoPlayer.play("https://media.videohost.example/video/WaysToUseTheApp4.mp4");
            }
        });

        findViewById(R.id.video_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mixpanel.trackView(view.getContext(), "Video", "Contact");
                mVideoPlayer.play("https://media.videohost.example/video/WaysToUseTheApp5.mp4");
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // tilt phone to rotate the video

        int newRotation = rotation;

        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        // A weight of 0.5 means each new sample and the running value count half each, so one
        // reading of az = 0 starting from mZ = 10 gives mZ = 5.
        final float newScale = 0.5f;

        mX = mX * newScale + ax * (1 - newScale);
        mY = mY * newScale + ay * (1 - newScale);
        mZ = mZ * newScale + az * (1 - newScale);

        // A large filtered z means the screen faces mostly up or down, where x and y give no
        // reliable direction, so the current rotation is kept.
        if (mZ > 7.5) return;

        // Converts the tilt to degrees and rounds to the nearest quarter turn. Upright (x 0, y
        // 9.8) gives atan2 = pi, then 0 degrees, +45 = 45, and /90 floors to 0, so the result is
        // 0. On its side (x 9.8, y 0) gives pi/2, then 90, +45 = 135, and /90 floors to 1, so the
        // result is 90.
        double angle = Math.atan2(mX, -mY);
        angle = Math.PI - angle;
        angle *= 360;
        angle /= (Math.PI * 2);
        angle += 45;
        angle %= 360;
        angle /= 90.0f;
        angle = (int) angle;
        angle *= 90;

        newRotation = (int) angle;
        // Rescaling only on a change avoids re-applying the player's transforms on every sensor
        // event.
        if (newRotation != rotation)
            mVideoPlayer.scaleVideo(newRotation);
        rotation = newRotation;
    }
}
