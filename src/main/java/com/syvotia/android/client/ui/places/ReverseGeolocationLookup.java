/*
 * Turns a latitude/longitude box into a short place name and passes it to a callback. If a
 * predefined continent rectangle lies wholly inside the box, that continent's name is returned at
 * once. Otherwise the box becomes a Region (center, zoom level and language), and the Region is
 * looked up in a shared LRU cache. On a cache miss, a reverse-geocoding GET for the center is
 * queued. The reply's address fields are searched in a fixed priority order, and a name that is
 * found is cached and reported.
 */
package com.syvotia.android.client.ui.places;

import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.ui.PQFActivity;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * This class translates a bounding rectangle into a human readable
 * location name
 */
public class ReverseGeolocationLookup {
    /**
     * Cache key for a box: the box is reduced to its midpoint, a zoom level taken from its
     * diagonal length, and the language.
     */
    private static class Region {
        LatLng mCenter;
        int mZoomFactor;
        String mLanguage;

        Region(double lat_south, double long_west, double lat_north, double long_east, String language) {
            // Length in kilometres of the diagonal from the south-west corner to the north-east
            // corner.
            double distance = distanceFromPt1toPt2(lat_south, long_west, lat_north, long_east);
            {
                int index = 0;
                mZoomFactor = 18;
                // Scans the thresholds from largest to smallest, and the first one the distance
                // exceeds picks the zoom. For example, 30 km is not above 2000, 1000 or 50 but is
                // above 5, so the zoom is 10. Any non-negative distance exceeds the final -1.0,
                // which gives 13, so 18 is kept only if no comparison succeeds.
                while (index < zoomDistances.length) {
                    if (distance > zoomDistances[index]) {
                        mZoomFactor = zoomFactors[index];
                        break;
                    }
                    index += 1;
                }
            }
            // Plain average of the corner latitudes and of the corner longitudes.
            mCenter = new LatLng((lat_south + lat_north)*0.5,(long_west + long_east)*0.5);
            mLanguage = language;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Region)) {
                return false;
            }

            boolean result = true;
            Region other = (Region)o;
            if (!other.mCenter.equals(mCenter)) result = false;
            if (other.mZoomFactor != mZoomFactor) result = false;
            if (other.mLanguage != mLanguage) result = false;

            return result;
        }

        @Override
        public int hashCode() {
            // Only the center and the zoom feed the hash, so regions that differ only in language
            // fall into the same bucket.
            return Objects.hash(mCenter, mZoomFactor);
        }
    }
    public static final String LOCATION_BASE_URL = "https://nominatim.geocoder.example/reverse";
    /**
     * Parallel arrays read by index in the Region constructor. They must stay the same length, and
     * the distances must stay in descending order so that the first threshold exceeded is the
     * largest.
     */
    static double[] zoomDistances = {2000.0, 1000.0, 50.0, 5.0, 2.0, 1.0, 0.5, 0.1, -1.0};
    static int[] zoomFactors = {1, 3, 5, 10, 12,13,13,13,13};
    static String LOCATIONIQ_KEY = "YOUR_LOCATIONIQ_KEY";

    /**
     * Shared by every lookup request: 10000 ms timeout, one retry, backoff multiplier 1.
     */
    static DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(
            10000,
            1,
            1f);

    /**
     * Holds up to 1000 names, because LruCache counts each entry as 1 by default. It is static, so
     * every lookup in the process shares it.
     */
    static LruCache<Region, String> mRegionNameCache = new LruCache<Region, String>(1000);

    static class Continent {
        LatLngBounds mBounds;
        String mNameEn;
        String mNameSv;

        /**
         * Any language other than "en" gets the Swedish name.
         */
        String name(String language) {
            if (language.equals("en")) return mNameEn;
            else return mNameSv;
        }
        /**
         * Corners are the center plus or minus half the span. For Europe, latitude 54.8329 ±
         * 14.44805 gives 40.38485 to 69.28095.
         */
        Continent(double latitude_center, double longitude_center, double latitude_span, double longitude_span, String en, String sv) {
            LatLng southWest = new LatLng(latitude_center - latitude_span * 0.5,
                    longitude_center - longitude_span * 0.5);

            LatLng northEast = new LatLng(latitude_center + latitude_span * 0.5,
                    longitude_center + longitude_span * 0.5);

            mNameEn = en;
            mNameSv = sv;
            mBounds = new LatLngBounds(southWest, northEast);
        }
    };

    /**
     * Order matters, because get returns the first entry that fits. EMEA is listed first and is
     * widest, so a box that holds all of it reports EMEA even if Africa or Europe also fit.
     * Narrower entries are reported only when no earlier entry fits.
     */
    static Continent[] mContinents = {
        new Continent(29.1683, 25.1045, 99.0414, 79.4454, "EMEA", "EMEA"),
        new Continent(0.771787, 14.6583,  61.8157, 40.8653, "Africa", "Afrika"),
        new Continent(47.2418, 89.3181, 74.756, 69.6213, "Asia", "Asien"),
        new Continent(18.7329, -86.7888, 122.859, 101.927, "America", "Amerika"),
        new Continent(-18.1152, 130.157,53.8833, 36.8589, "Oceania", "Oceanien"),
        new Continent(43.0546, -102.096, 56.8892, 49.3931, "North America", "Nordamerika"),
        new Continent(-25.6168, -59.086, 61.9635, 44.9505, "South America", "Sydamerika"),
        new Continent(54.8329, 12.2442, 28.8961, 31.2119, "Europe", "Europa"),
        new Continent(57.969, 16.693, 18.0204, 21.2113, "Northern Europe", "Nordeuropa"),
        new Continent(63.3309, 17.2322, 14.2677, 19.8199, "Scandinavia", "Skandinavien"),
        new Continent(26.3313, 43.671, 25.854, 18.2381, "Middle East", "Mellanöstern")};

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6372.8 km. For example,
     * two equator points one degree of longitude apart give c ≈ 0.017453 and a distance of about
     * 111.2 km.
     */
    static double distanceFromPt1toPt2(double lat1_degree, double long1_degree, double lat2_degree, double long2_degree) {
        double lat1 = (lat1_degree * Math.PI)/180;
        double long1 = (long1_degree * Math.PI)/180;
        double lat2  = (lat2_degree * Math.PI)/180;
        double long2 = (long2_degree * Math.PI)/180;

        double deltaLat  = lat2 - lat1;
        double deltaLong = long2 - long1;
        double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                Math.sin(deltaLong/2) * Math.sin(deltaLong/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double R = 6372.8; //radius of earth
        double distance = R * c;
        return distance;
    }

    /**
     * True when both corners of region1 fall within region2. Building region2 throws
     * IllegalArgumentException if its south latitude exceeds its north latitude.
     */
    static boolean isRegion1TotallyInsideRegion2(LatLngBounds region1, LatLng latLng2_southWest, LatLng latLng2_northEast) {
        LatLngBounds region2 = new LatLngBounds(latLng2_southWest, latLng2_northEast);
        return region2.contains(region1.southwest) && region2.contains(region1.northeast);
    }

    /**
     * The continent's bounds are tested as lying inside the caller's box. The result is therefore
     * a continent wholly visible in the box, not the continent that contains the box. Returns null
     * when no entry fits.
     */
    static Continent get(double south, double west, double north, double east) {
        for(Continent continent: mContinents) {
            if (isRegion1TotallyInsideRegion2(continent.mBounds, new LatLng(south, west), new LatLng(north, east))) {
                return continent;
            }
        }
        return null;
    }


    /**
     * Returns null for null or empty input. Input with at most two comma-separated parts is kept
     * whole; otherwise only the first two parts are kept. For example, "A, B, C" gives "A, B", and
     * the second part keeps its leading space.
     */
    private static String formatResult(String displayName) {
        String result = null;
        if ((displayName != null) && (!displayName.equals(""))) {
            String[] arr = displayName.split(",");
            if (arr.length <= 2) {
                result = displayName;
            } else {
                result = arr[0] + "," + arr[1];
            }
        }
        return result;
    }

    /**
     * The filter holds a bounding rectangle with the keys
     * "minLatitude", "minLongitude", "latitudeSpan" and "longitudeSpan".
     * @param inAreaFilter - filter with bounding rectangle
     * @param userResponse - callback that will be notified with result
     */
    public static void getLocationNameFromInAreaFilter(JSONObject inAreaFilter, Response.Listener<String> userResponse){
        // optDouble yields NaN for an absent key. North and east are the minimum values plus the
        // spans.
        double south = inAreaFilter.optDouble("minLatitude");
        double west = inAreaFilter.optDouble("minLongitude");
        double north = south + inAreaFilter.optDouble("latitudeSpan");
        double east = west + inAreaFilter.optDouble("longitudeSpan");
        // Only exceptions thrown before the request is queued, such as a box whose south is above
        // its north, end up here and report "". Network failures arrive later through the error
        // listener as "...".
        try {
            getLocationName(userResponse, south, west, north, east);
        } catch (Exception e) {
            userResponse.onResponse("");
        }
    }

    /**
     * Tries the address keys in a fixed order, and the first non-null value wins. It then falls
     * back to the shortened display_name, and returns null if nothing is found.
     */
    static String pickLocationName(final JSONObject response) {
        JSONObject address = response.optJSONObject("address");
        String locationName = DarcyUtils.optString(address, "town");
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "city");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "county");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "state_district");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "city_district");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "state");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "address29");
        }
        if(locationName == null) {
            locationName = DarcyUtils.optString(address, "country");
        }
        if(locationName == null) {
            locationName = formatResult(DarcyUtils.optString(response, "display_name"));
        }
        return locationName;
    }

    /**
     * The callback gets a continent name, a cached name, a fetched name, or "..." on a network
     * error or when a fetched response yields no name.
     */
    static void getLocationName(
            Response.Listener<String> userResponse,
            double lat_south,
            double long_west,
            double lat_north,
            double long_east) {
        // Read from the default shared preferences, with "en" if unset. It decides the continent
        // name, part of the cache key and the accept-language parameter.
        String language = PreferenceManager.getDefaultSharedPreferences(PQFActivity.getInstance()).getString("language","en");
        final Continent continent = get(lat_south, long_west, lat_north, long_east);
        // A continent match is answered synchronously, without the cache or the network.
        if (continent != null) {
            userResponse.onResponse(continent.name(language));
            return;
        }

        final Region region = new Region(lat_south, long_west, lat_north, long_east, language);

        // A cache hit is also answered synchronously, before this method returns.
        String locationName = mRegionNameCache.get(region);
        if (locationName != null) {
            userResponse.onResponse(locationName);
            return;
        }

        // Locale.ENGLISH keeps '.' as the decimal separator in %f whatever the device locale is;
        // %f writes six decimals.
        String URL = String.format(Locale.ENGLISH, "%s?format=json&lat=%f&lon=%f&zoom=%d&accept-language=%s", LOCATION_BASE_URL,
                region.mCenter.latitude,
                region.mCenter.longitude,
                region.mZoomFactor,
                language);

        // Nothing tracks requests in flight, so two lookups for the same region made before the
        // first reply each send a request.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                URL,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                            String locationName = pickLocationName(response);
                            // Nothing is cached when no name can be picked, and "..." is reported.
                            if (locationName == null) {
                                userResponse.onResponse("...");
                                return;
                            } else {
                                mRegionNameCache.put(region, locationName);
                                userResponse.onResponse(locationName);
                            }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DIDI", "Error: " + error.getMessage());
                userResponse.onResponse("...");
            }
        });

        // Set before the request is queued so that the 10 s timeout and single retry apply.
        jsonObjReq.setRetryPolicy(mRetryPolicy);
// Adding request to request queue
        PresleyQueue.getInstance().addToRequestQueue(jsonObjReq);
    }


}
