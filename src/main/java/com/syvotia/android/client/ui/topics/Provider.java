/*
 * Holds image providers parsed from server JSON. fromJsonArray keeps only entries that carry an
 * image digest and sorts them by dentCount, largest first. isProviderListAboutTheSame treats two
 * lists as equal when they have the same length and their first four ids match.
 */
package com.syvotia.android.client.ui.topics;

import com.syvotia.android.client.DarcyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Provider
{
    String id;
    String digest;
    String url;
    String displayLabel;

    int dentCount;

    static Provider[] fromJsonArray(JSONArray providers) {

        ArrayList<Provider> plist = new ArrayList<Provider>();

        for (int i = 0; i < providers.length(); i++)
        {
            JSONObject p = providers.optJSONObject(i);

            if (DarcyUtils.optString(p, "imageDigest") != null)
                plist.add(new Provider(p));
        }

        Provider [] p = plist.toArray(new Provider[0]);

        Arrays.sort(p, new Comparator<Provider>() {
            @Override
            public int compare(Provider provider, Provider t1) {
                // Subtracting in reverse order sorts descending. For example, counts 3 and 9 put
                // the 9 first.
                return t1.dentCount - provider.dentCount;
            }
        });

        return p;
    }

    static boolean isProviderListAboutTheSame(Provider[] p1, Provider[] p2) {

        if (p1.length != p2.length)
            return false;

        // Only indices 0 to 3 are compared. Lists of length 6 differing only at index 5 count as
        // the same.
        for (int i = 0; i < p1.length && i < 4; i++)
            if (!p1[i].id.equals(p2[i].id))
                return false;

        return true;
    }

    Provider(JSONObject provider) {

        id = DarcyUtils.optString(provider, "id");
        digest = DarcyUtils.optString(provider, "imageDigest");
        url = DarcyUtils.optString(provider, "imageURL");
        displayLabel = DarcyUtils.optString(provider, "displayLabel");
        dentCount = provider.optInt("dentCount");
    }
}
