package com.syvotia.android.client;

/**
 * Build switches. Debug-only switches are off; every feature switch is on.
 */
public final class BuildConfig {
    /** Debug notification output. */
    public static final boolean NOTIFICATION_DEBUG = false;
    /** A second install beside the production app: no Play services check, Firebase token or billing. */
    public static final boolean PARALLEL_INSTALL = false;
    /** Restoring SMS and call log from the server. */
    public static final boolean RESTORE_ENABLED = true;
    /** Value of the X-Zynapp-DefaultProfile header; null sends none. */
    public static final String X_ZYNAPP_DEFAULT_PROFILE = null;
    /** A help screen button that resets the onboarding (debug). */
    public static final boolean RESET_ONBOARDING_BUTTON = false;
    /** The feed's grid view. */
    public static final boolean GRID_VIEW = true;
    /** The people and tag result views in the feed. */
    public static final boolean RESULTS_VIEW = true;
}
