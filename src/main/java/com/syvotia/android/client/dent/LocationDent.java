package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Describes one point, or a start and end pair, as a GPX document. It ignores cursors and deet
 * mappings.
 */
public class LocationDent extends AbstractDentJsonFormatter {
    public Location location;
    public Location endLocation;
    private String locationId;
    private boolean savedLocation=false;

    public static class Gpx {
        public String creator;
        public String version;
        public Location start;
        public Location end;
    }
    public LocationDent(Context ctx, String pkg, Location location) {
        super(ctx, pkg);
        this.location = location;
        // Locale.US keeps the decimal point. Latitude 12.5, longitude -3.25 and time 1000 give
        // "12.500000000--3.250000000-1000".
        locationId = String.format(Locale.US, "%.9f-%.9f-%d", location.getLatitude(), location.getLongitude(), location.getTime());
    }

    /**
     * gpx.start must be non-null; parseGpx returns null when there is none. The empty pkg does not
     * reach toJson, which writes a fixed provider.
     */
    public LocationDent(Context ctx, Gpx gpx) {
        super(ctx, "");
        this.location = gpx.start;
        this.endLocation = gpx.end;
        locationId = String.format(Locale.US, "%.9f-%.9f-%d", location.getLatitude(), location.getLongitude(), location.getTime());
    }

    @Override
    public String getId() {
        return locationId;
    }

    @Override
    public String getMimeType() {
        return "application/gpx+xml";
    }

    @Override
    protected Set<Mapping> getDeetMapping() {
        return null;
    }

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) {
        return null;
    }

    private String getDate(Location location) {
        if (location == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(location.getTime()));
    }

    private static String getVersionCodeName() {
        for (Field f : Build.VERSION_CODES.class.getFields()) {
            try {
                if (f.getInt(null) == Build.VERSION.SDK_INT)
                    return f.getName();
            } catch (Exception e) {
                // not an int constant
            }
        }
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public void setEndLocation(Location endLocation) {
        // The copy keeps later changes to the caller's Location from leaking in. An end with the
        // start's timestamp is restamped to now so a duration can be emitted.
        this.endLocation = new Location(endLocation);
        if (endLocation.getTime()==location.getTime()) {
            this.endLocation.setTime(System.currentTimeMillis());
        }
    }

    public boolean isSavedLocation() {
        return savedLocation;
    }

    public void setSavedLocation(boolean savedLocation) {
        this.savedLocation = savedLocation;
    }

    @Override
    public JSONObject toJson(Context ctx, Cursor cursor) throws JSONException {

        // The provider is a fixed string, so every LocationDent reports the same provider whatever
        // pkg was given.
        JSONObject jo = new JSONObject()
                .put("content", gpxRepresentationBase64())
                .put("contentType", getMimeType())
                .put("originator", originator)
                .put("provider", "5ef01e5f-4079-58ce-a704-81b4765a1e39")
                .put("id", locationId);



        // Here location is a nested object, and date is a decimal string of whole seconds.
        JSONArray jArr = new JSONArray()
                .put(new JSONObject()
                        .put("deetType", "1")
                        .put("key", "id")
                        .put("value", locationId))
                .put(new JSONObject()
                        .put("deetType", "1")
                        .put("key", "location")
                        .put("value", new JSONObject()
                                .put("latitude", this.location.getLatitude())
                                .put("longitude", this.location.getLongitude())
                        )
                )
                .put(new JSONObject()
                        .put("deetType", "1")
                        .put("key", "date")
                        .put("value", String.format(Locale.US,"%d", this.location.getTime() / 1000))
                );
        // Only a strictly later end adds a duration; 90500 ms becomes "90".
        if(this.endLocation != null && getMillisecondDuration() > 0) {
            // we have a duration
            jArr.put(new JSONObject()
                    .put("deetType", "1")
                    .put("key", "duration")
                    .put("value", String.format(Locale.US,"%d", getMillisecondDuration() / 1000))
            );
        }
        jo.put("deets", jArr);
        return jo;
    }

    /**
     * This is negative when the end predates the start. toJson and getGpx then treat it as no
     * duration.
     */
    private long getMillisecondDuration() {
        if(this.endLocation == null)
            return 0;
        else
            return this.endLocation.getTime() - this.location.getTime();
    }

    /**
     * The second wpt appears under the same condition as the duration deet, so parseGpx yields an
     * end only when one was emitted.
     */
    public String getGpx() {
        StringBuilder sb = new StringBuilder()
                .append(String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
                                "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"%s\" version=\"%s\" " +
                                "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                "    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"
                                        + "    <wpt lat=\"%.9f\" lon=\"%.9f\">"
                                        + "        <time>%s</time>"
                                        + "    </wpt>"
                                ,
                        Build.MANUFACTURER + ":" + Build.MODEL,
                        Build.VERSION.RELEASE + ":" + getVersionCodeName(),
                        location.getLatitude(),
                        location.getLongitude(),
                        getDate(location))
                )
                .append(((this.endLocation != null) && (getMillisecondDuration() > 0))
                                ?
                                String.format(Locale.US,
                                        "    <wpt lat=\"%.9f\" lon=\"%.9f\">"
                                                + "        <time>%s</time>"
                                                + "    </wpt>"
                                        ,
                                        endLocation.getLatitude(),
                                        endLocation.getLongitude(),
                                        getDate(endLocation)
                                )
                                : ""
                );
        sb.append("</gpx>");

        return sb.toString();
    }

    private String gpxRepresentationBase64() {
        return Base64.encodeToString(getGpx().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Created once and reused by every call.
     */
    private static XmlPullParser x=null;
    /**
     * The first wpt becomes start, and any later wpt overwrites end. Time text goes to end once an
     * end exists, so each time must follow its wpt. Any exception returns null, including one from
     * a wpt missing lat or lon. A document with no wpt also returns null.
     */
    public static Gpx parseGpx(String xml) {
        Gpx gpx = new Gpx();
        try {
            if (x==null) {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                x = factory.newPullParser();
            }
            x.setInput(new StringReader(xml));
            int evt = x.getEventType();
            boolean inTime=false;
            while (evt!=XmlPullParser.END_DOCUMENT) {
                if (evt == XmlPullParser.START_TAG && x.getName().equals("gpx")) {
                    gpx.creator = x.getAttributeValue(null, "creator");
                    gpx.version = x.getAttributeValue(null, "version");
                }
                if (evt == XmlPullParser.START_TAG && x.getName().equals("wpt")) {
                    double lat = Double.valueOf(x.getAttributeValue(null, "lat"));
                    double lon = Double.valueOf(x.getAttributeValue(null, "lon"));
                    if (gpx.start==null) {
                        gpx.start = new Location("");
                        gpx.start.setLatitude(lat);
                        gpx.start.setLongitude(lon);
                    } else {
                        gpx.end = new Location("");
                        gpx.end.setLatitude(lat);
                        gpx.end.setLongitude(lon);
                    }
                }
                if (evt == XmlPullParser.START_TAG && x.getName().equals("time")) {
                    inTime=true;
                }
                // Any end tag closes the time element.
                if (evt == XmlPullParser.END_TAG && inTime) {
                    inTime=false;
                }
                if (evt == XmlPullParser.TEXT && inTime) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    if (gpx.end!=null) {
                        gpx.end.setTime(sdf.parse(x.getText()).getTime());
                    } else {
                        gpx.start.setTime(sdf.parse(x.getText()).getTime());
                    }
                }
                evt = x.next();
            }

        } catch (Exception e) {
            return null;
        }
        return gpx.start==null?null:gpx;
    }

    @Override
    public String toString() {
        return "LocationDent{" +
                "originator='" + originator + '\'' +
                ", locationId='" + locationId + '\'' +
                ", location=" + location +
                ", endLocation=" + endLocation +
                ", getDate(location)=" + getDate(location) +
                ", getDate(endLocation)=" + getDate(endLocation) +
                ", location.getTime()/1000=" + (location.getTime() / 1000) +
                ", getMillisecondDuration()=" + getMillisecondDuration() +
                '}';
    }


    
}
