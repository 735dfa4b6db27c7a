package com.syvotia.android.client.sync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

/**
 * What the Android system does for the sync tests and Robolectric doesn't: finds the app's sync
 * adapter and authenticator services by their intent filter and XML meta-data, binds them and calls
 * them through their binders; plus fake device content providers.
 */
final class SyncSystem {
    static final String TYPE = "com.syvotia.android.client.production.v2";
    private static IAccountAuthenticator authenticator;

    private SyncSystem() {}

    /** The service the manifest declares for the action whose meta-data XML names this account type. */
    static IBinder bind(String action, String metaData) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (ResolveInfo ri : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(ri.serviceInfo.metaData.getInt(metaData));
            while (xml.next() != XmlResourceParser.START_TAG) { }
            if (TYPE.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
                return Robolectric.buildService(c, intent).create().get().onBind(intent);
            }
        }
        throw new AssertionError("no service for " + action + " and account type " + TYPE);
    }

    /** As the SyncManager: binds the sync adapter service, starts a sync and waits for its result. */
    static SyncResult sync(Account account) throws Exception {
        // Services are created on the main thread; the calls then come on other threads, as binder calls do.
        authenticator = IAccountAuthenticator.Stub.asInterface(bind(AccountManager.ACTION_AUTHENTICATOR_INTENT, AccountManager.AUTHENTICATOR_META_DATA_NAME));
        CompletableFuture<SyncResult> done = new CompletableFuture<>();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        synchronized (SyncSystem.class) { // the adapter takes calls from the system only; its thread waits for the uid's reset
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter", "android.content.SyncAdapter"))
                    .startSync(new ISyncContext.Stub() {
                        @Override public void sendHeartbeat() { }
                        @Override public void onFinished(SyncResult result) { done.complete(result); }
                    }, TYPE, account, new Bundle());
            ShadowBinder.setCallingUid(Process.myUid());
        }
        return done.get(60, TimeUnit.SECONDS);
    }

    /** AccountManager as the system runs it: a token not cached comes from the account type's authenticator service. */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        @Implementation
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            String token = peekAuthToken(account, authTokenType);
            if (token != null) return token;
            try {
                Bundle[] result = {null};
                synchronized (SyncSystem.class) { }
                authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                            @Override public void onResult(Bundle b) { result[0] = b; }
                            @Override public void onRequestContinued() { }
                            @Override public void onError(int code, String message) { }
                        }, account, authTokenType, new Bundle());
                token = result[0] == null ? null : result[0].getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (token != null) setAuthToken(account, authTokenType, token);
            return token;
        }
    }

    /** A device content provider: rows in memory; selection "col = ?" or "col IN (?, ?)"; files by last path segment. */
    public static class FakeProvider extends ContentProvider {
        final List<Map<String, Object>> rows = new ArrayList<>();
        final Map<String, String> files = new HashMap<>();

        static FakeProvider at(String authority) {
            return Robolectric.buildContentProvider(FakeProvider.class).create(authority).get();
        }

        FakeProvider add(Object... keyValues) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
            rows.add(row);
            return this;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                if (selection != null && !Arrays.asList(args).contains(String.valueOf(row.get(selection.split(" ")[0])))) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String text = files.get(uri.getLastPathSegment());
            if (text == null) throw new FileNotFoundException(uri.toString());
            try {
                File f = File.createTempFile("provider", ".txt");
                Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
