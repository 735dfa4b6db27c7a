package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats MediaStore image rows.
 */
public class ImageDent extends AbstractDentJsonFormatter {

	public ImageDent(Context ctx, String pkg) {
		super(ctx, pkg);
	}

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
	public JSONObject toJson(Context ctx, Cursor cursor) throws JSONException {
		// The base sets contentType to "image/jpeg"; this replaces it with the row's own
		// MIME_TYPE.
		JSONObject jo = super.toJson(ctx, cursor);
		jo.put("contentType", getCursorColumnValue(cursor, MediaStore.Images.ImageColumns.MIME_TYPE));
		Log.d("DARCY",jo.toString());
		return jo;
	}

    @Override
	protected Set<Mapping> getDeetMapping() {
		// This is a HashSet, so deet order in the output is not fixed.
		Set<Mapping> set = new HashSet<>();
		// DATE_TAKEN is in milliseconds; the deet carries whole seconds.
		set.add(longMillisToSecondsMapping("date", MediaStore.Images.ImageColumns.DATE_TAKEN, "1"));
		set.add(createDefaultMapping("album", MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "1"));
		set.add(createDefaultMapping("summary", MediaStore.Images.ImageColumns.DESCRIPTION, "1"));
		// Location is keyed on LATITUDE, and longitude is read from the same row. The value is
		// JSON text, not a nested object. A null latitude drops the deet.
		set.add(new Mapping() {

			@Override
			public Object mapValue(Object originalValue, Cursor cursor) {
				String value = null;
				if (originalValue != null) {
					try {
						value = new JSONObject()
								.put("latitude", originalValue)
								.put("longitude",
										getCursorColumnValue(cursor, MediaStore.Images.ImageColumns.LONGITUDE)).toString();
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
				return MediaStore.Images.ImageColumns.LATITUDE;
			}
		});
		return set;
	}

    @Override
    protected String createDentContent(Context ctx, Cursor cursor, JSONObject jo) throws JSONException {
		String data = (String) getCursorColumnValue(cursor, MediaStore.Images.ImageColumns.DATA);
		Log.d("ImageDent", "image file :"
				+ data
		);
		return data;
	}

}
