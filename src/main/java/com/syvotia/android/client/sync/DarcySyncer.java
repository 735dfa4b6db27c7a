package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.io.PrintStream;

/**
 * One data source. shouldSync is checked before each sync call.
 */
public interface DarcySyncer {
    void sync(Context context, String sinceTime, Account account, PrintStream logStream) throws IOException;

    boolean shouldSync(Context context);
}
