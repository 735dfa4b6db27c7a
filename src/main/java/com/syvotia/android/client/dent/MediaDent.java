package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats audio rows but sends them with an image content type.
 */
public class MediaDent extends AbstractDentJsonFormatter {

	public MediaDent(Context ctx, String pkg) {
		super(ctx, pkg);
	}

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
	public JSONObject toJson(Context ctx, Cursor cursor) throws JSONException {
		JSONObject jo = super.toJson(ctx, cursor);
		// This value is fixed rather than read from the row; the row's MIME type goes into
		// actualContentType instead.
		jo.put("contentType", "image/jpeg");
		JSONArray deets = jo.getJSONArray("deets");
		// The date is the time of formatting, not a value from the row. These deets skip the base
		// filter for null and empty values.
		deets.put(createDeet("1", "date", System.currentTimeMillis()/1000));
		deets.put(createDeet("1", "tag", "music"));
		// String.format writes a null column as "null", giving e.g. "artist:null".
		deets.put(createDeet("1", "tag", String.format("artist:%s",getCursorColumnValue(cursor, MediaStore.Audio.AudioColumns.ARTIST))));
		deets.put(createDeet("1", "tag", String.format("title:%s",getCursorColumnValue(cursor, MediaStore.Audio.AudioColumns.TITLE))));
		deets.put(createDeet("1", "tag", String.format("album:%s",getCursorColumnValue(cursor, MediaStore.Audio.AudioColumns.ALBUM))));
		deets.put(createDeet("1", "actualContentType", getCursorColumnValue(cursor, MediaStore.Audio.AudioColumns.MIME_TYPE)));
		return jo;
	}

    @Override
	protected Set<Mapping> getDeetMapping() {
		// The mapped deets come in no fixed order, but always before those added in toJson.
		Set<Mapping> set = new HashSet<>();
		set.add(createDefaultMapping("album", MediaStore.Audio.AudioColumns.DISPLAY_NAME, "1"));
		set.add(createDefaultMapping("summary", MediaStore.Audio.AudioColumns.DISPLAY_NAME, "1"));
		// Reads plain "latitude" and "longitude" columns. A null latitude drops the deet, and the
		// value is JSON text.
		set.add(new Mapping() {

			@Override
			public Object mapValue(Object originalValue, Cursor cursor) {
				String value = null;
				if (originalValue != null) {
					try {
						value = new JSONObject()
								.put("latitude", originalValue)
                                .put("longitude", getCursorColumnValue(cursor, "longitude")).toString();
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
				return value;
			}

			@Override
			public String getType() {
				return "1";
			}

			@Override
			public String getKey() {
				return "location";
			}

			@Override
			public String getColumnName() {
				return "latitude";
			}
		});
		return set;
	}

    @Override
	protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) {
		String data = (String) getCursorColumnValue(cursor, MediaStore.Images.ImageColumns.DATA);
		Log.d("ImageDent", "image file :"
				+ data
		);
		return data;
	}

}
