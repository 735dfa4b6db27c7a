package com.syvotia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DarcyUtilsTest {

    /** optString gives null, not "" or "null", for a missing key and for JSON null (e.g. Darcy's mixpanelId). */
    @Test
    public void optStringIsNullForMissingKeyAndJsonNull() throws Exception {
        JSONObject o = new JSONObject("{\"deviceUuid\":\"d\",\"mixpanelId\":null}");
        assertNull(DarcyUtils.optString(o, "mixpanelId"));
        assertNull(DarcyUtils.optString(o, "absent"));
        assertEquals("d", DarcyUtils.optString(o, "deviceUuid"));
    }
}
