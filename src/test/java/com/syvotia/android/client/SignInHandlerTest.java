package com.syvotia.android.client;

import static com.syvotia.android.client.DarcyAccounts.idleUntil;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SignInHandlerTest {

    /** With nothing listening, the callback gets onIOException (the app's "sign in exception" path), not onResponse. */
    @Test
    public void unreachableServerGoesToOnIOException() throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        new SignInHandler("https://127.0.0.1:1/Darcy/signin/", new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker worker, String response, int code) {
                got.set("response " + code);
            }

            @Override
            public void onIOException(IOException e) {
                got.set(e);
            }
        }).execute("a1b2c3d4e5f60718", "android", "2.0.2", "200002");
        assertTrue(idleUntil(() -> got.get() != null, 20));
        assertTrue(String.valueOf(got.get()), got.get() instanceof IOException);
    }
}
