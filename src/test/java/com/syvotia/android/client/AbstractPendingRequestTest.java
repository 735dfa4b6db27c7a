package com.syvotia.android.client;

import static com.syvotia.android.client.DarcyAccounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.query.QueryCountRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
public class AbstractPendingRequestTest {

    /** A request answered 404 "invalid session" signs in again and is queued again; its listener gets the real reply. */
    @Test
    public void invalidSessionSignsInAgainAndDeliversTheResult() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            DarcyAccounts.serverAccount("me@example.com", "secret1");
            DarcyAccounts.launchSignedIn("me@example.com", "secret1");
            assertTrue(idleUntil(() -> darcy.accountId(Presley.getSessionToken()) != null, 20));
            String oldSession = Presley.getSessionToken();

            darcy.invalidateSessions();
            AtomicReference<Object> result = new AtomicReference<>();
            new QueryCountRequest(result::set, result::set, new String[]{"{\"operation\":\"and\",\"conjuncts\":[]}"}).addToQueue();
            assertTrue(idleUntil(() -> result.get() != null, 20));

            assertEquals("0", result.get());
            assertNotEquals(oldSession, Presley.getSessionToken());
        } finally {
            darcy.stop();
        }
    }
}
