/*
 * Declares the contract for a user account: identity values such as names, UUIDs and a numeric id;
 * sign-in and session setup; a string preference store; and a feature bitmask. It also registers
 * and unregisters JDBC statements under a string, and exposes plan-name constants.
 */
package com.syvotia.didicommons;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingException;

public interface Account {

	String PREMIUM = "premium";
	String LEGACY = "legacy";
	String FREE = "free";

	/**
	 * Feature bit flags, combined in the value returned by getFeatures().
	 */
	public static final long FEATURE_MALTE_VISIBLE = 0b1L;
	/**
	 * Each flag takes its own bit, so test with (getFeatures() & FLAG) != 0; a features value of 3
	 * has both flags set.
	 */
	public static final long FEATURE_ENCRYPTED_DIGESTS = 0b10L;

	public boolean isRegistered();

	public long getFeatures();

	public String getUserName();

	public String getProfileName();

	public UUID getUUID();

	public UUID getDeviceUUID();

	public Long getId();

	public void signIn() throws SQLException, NamingException;

	public String initSession();

	public void scheduleProviders() throws SQLException;

	public void registerQuery(String string, Statement statement) throws SQLException;

	public void unregisterQuery(Statement statement);

	public String checkForInvalidCredentials() throws SQLException, NamingException;

	public void setPreference(String key, String value);

	public String getPreference(String key);

	public Map<String, String> getPreferences();

	public boolean getIsMixpanelEnabled();

}
