package com.syvotia.android.client.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Issues session tokens for the account by signing in again with the stored account id.
 */
public class DarcyAuthenticator extends AbstractAccountAuthenticator {

	private Context mContext;

	public DarcyAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	public static final String SESSION_TOKEN = "session_token";

	public static final String ACCOUNT_ID = "mldid";

	public static final String USER_ACCOUNT = "userAccount";

	public static final String MLD_ACCOUNT_TYPE = "mldaccounttype";

	public static void invalidateSession(Context c, String sessionToken) {
		DarcyAuthenticator.invalidateSession(AccountCommon.getAccountManager(c), sessionToken);
	}
	/**
	 * Clears a cached token so the next getAuthToken request signs in again.
	 */
	public static void invalidateSession(AccountManager accountManager, String sessionToken) {
		accountManager.invalidateAuthToken("com.syvotia.android.client.production.v2",
				sessionToken);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Log.d("DarcyAuthenticator", "editProperties " + accountType);
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Log.d("DarcyAuthenticator", "addAccount " + accountType + " " + authTokenType);
		return null;			
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		Log.d("DarcyAuthenticator", "confirmCredentials " + account);
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Log.d("DarcyAuthenticator", "getAuthToken account " + account.name + " token type: " + authTokenType);
		// Only the session token type is served, and every other type yields null. IO failures
		// surface as NetworkErrorException. Malformed URL or JSON yields null.
		if (SESSION_TOKEN.equalsIgnoreCase(authTokenType)) {
			try {
				return refreshSessionToken(account);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				throw new NetworkErrorException(e);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		} else {
			return null;
		}
	}
	/**
	 * 
	 * @param account
	 * @return null if failed
	 * @throws JSONException
	 * @throws IOException
	 */
	public Bundle refreshSessionToken(Account account) throws JSONException, IOException {
		String mldUUID = AccountCommon.getAccountManager(mContext)
				.getUserData(account,
						ACCOUNT_ID);
		// The URL is built from the account's stored id and the client name, followed by fixed
		// version segments.
		URL url = new URL(AccountCommon.getDarcyUrl(mContext) + "/signin/" + mldUUID + "/" + Zynapp.getClientName() + "/2.0.2/200002");
		SignInHandler helper = new SignInHandler(url, null);
		String response =  helper.getUserOk(0);
		int responseCode = helper.getResponseCode();
		// Success needs a status below 400 and a JSON array whose first element is "ok". The token
		// is the second element.
		if (responseCode < 400) {
			JSONArray jsonArray = new JSONArray(response);
			if ("ok".equals(jsonArray.get(0))) {
				String userToken = jsonArray.getString(1);
				Log.d("ONBO", "got new token");
				return authTokenSuccess(account, userToken);

			}

		} else {
			String errorString = "signin failed " + responseCode + " " + response;
			Log.e("DarcyAuthenticator", errorString);
			// The server no longer knows this account.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && "no such account".equals(response)) {
				// finish account removal
				AccountCommon.removeAccount(mContext, AccountCommon.getAccount(mContext), null, null, false);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				Log.i("DarcyAuthenticator", "backend not deployed");
			} else {
				Log.e("DarcyAuthenticator", "backend error");
			}

		}
		return null;
	}

	/**
	 * AccountManager hands this bundle's name, type and token back to the requester.
	 */
	public Bundle authTokenSuccess(Account account, String sessionToken) {
		final Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME,
				account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
				account.type);
		bundle.putString(AccountManager.KEY_AUTHTOKEN,
				sessionToken);
		Log.d("DarcyAuthenticator", "authTokenSuccess");
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Token labels, credential updates and feature queries are not supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		throw new UnsupportedOperationException();
	}

}
