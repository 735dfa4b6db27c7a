package com.syvotia.android.client.dent;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;

import com.fasterxml.uuid.impl.NameBasedGenerator;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.didicommons.Account;
import com.syvotia.didicommons.Dent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the upload JSON for one cursor row. Only toJson and the helpers work; the other Dent
 * accessors throw when called.
 */
public abstract class AbstractDentJsonFormatter implements Dent {
	/**
	 * Maps one cursor column to one deet. mapValue gets the column's value plus the cursor on the
	 * same row, so it can read more columns. Returning null, JSONObject.NULL or an empty string
	 * drops the deet.
	 */
	public static interface Mapping {

		Object mapValue(Object originalValue, Cursor cursor);

		String getType();

		String getKey();

		String getColumnName();

	}

    protected String originator;
    protected UUID provider;

    private String mimeType;

    private Set<Mapping> deetMappings;

    public AbstractDentJsonFormatter(Context ctx, String pkg) {
		this(ctx, Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID), pkg);
	}

	/**
	 * getMimeType and getDeetMapping run here, before subclass fields are initialized, so
	 * overrides must not read subclass instance fields.
	 */
	public AbstractDentJsonFormatter(Context ctx, String originator, String pkg) {
		super();
		try {
			this.originator = originator;
			// A name-based UUID from the DNS namespace and SHA-1, so the same pkg always gives the
			// same provider id.
			this.provider = new NameBasedGenerator(
					NameBasedGenerator.NAMESPACE_DNS, MessageDigest.getInstance("SHA-1"), null).generate(pkg);
			this.mimeType = getMimeType();

			deetMappings = getDeetMapping();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An empty cursor gives an empty object. A cursor still before its first row is moved to the
	 * first; otherwise the current row is used.
	 */
	public JSONObject toJson(Context ctx, Cursor cursor) throws JSONException {
		JSONObject jo = new JSONObject();
		if (cursor.getCount() < 1)
			return jo;
		if (cursor.getPosition() < 0) {
			cursor.moveToFirst();
		}
		// contentType is the field set at construction or by setMimeType, not a fresh getMimeType
		// call. If encoding fails, content is null and put leaves the key out.
		jo.put("id", getId(cursor))
				.put("content", getDentContentAsBase64(ctx, cursor)).put("contentType", mimeType)
				.put("originator", originator).put("provider", this.provider.toString());

		JSONArray deets = new JSONArray();
		for (Mapping m : deetMappings) {
			JSONObject deet = createDeet(cursor, m);
			if (deet != null)
				deets.put(deet);
		}
		jo.put("deets", deets);
		return jo;
	}

	public String getOriginator() {
		return originator;
	}

	public String getProvider() {
		return provider.toString();
	}

	private Object getId(Cursor cursor) {
		return getCursorColumnValue(cursor, "_id");
	}

    @Override
    public Account getAccount() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public byte[] getContentBytes() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public String getName() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public InputStream getContent() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public byte[] getKey() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public byte[] getIV() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public String getContentType() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public Long getDarcyId() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public String getContentAsBase64() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public byte[] getDigest() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public UUID getUuid() {
        throw new RuntimeException("not implemented");
    }

	/**
	 * Lets subclasses append deets that come from no mapping. A null value leaves "value" out of
	 * the object.
	 */
	protected JSONObject createDeet(String type, String key, Object value) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("deetType", type);
		jo.put("key", key);
		jo.put("value", value);
		return jo;
	}

	protected abstract Set<Mapping> getDeetMapping();

	/**
	 * JSONObject.NULL.equals is true for both null and NULL, so either one drops the deet.
	 */
	private JSONObject createDeet(Cursor c, Mapping m) throws JSONException {
		Object value = m.mapValue(getCursorColumnValue(c, m.getColumnName()), c);
		if (!JSONObject.NULL.equals(value) && !isEmptyString(c, m, value))
			return createDeet(m.getType(), m.getKey(), value);
		else
			return null;
	}

    /**
     * Subclasses may override this to widen what counts as empty; the mapping and cursor are
     * passed for that.
     */
    protected boolean isEmptyString(Cursor c, Mapping m, Object value) {
		return (value instanceof String) && ((String) value).isEmpty();
	}

    protected Object getCursorColumnValue(Cursor cursor, String columnName) {
		return DarcyUtils.getCursorColumnValue(cursor, columnName);
	}

	protected Mapping createDefaultMapping(final String key, final String columnName, final String type) {
		return new Mapping() {

			@Override
			public String getType() {
				return type;
			}

			@Override
			public String getKey() {
				return key;
			}

			@Override
			public String getColumnName() {
				return columnName;
			}

			@Override
			public Object mapValue(Object value, Cursor cursor) {
				return value;
			}
		};
	}
	protected Mapping longMillisToSecondsMapping(String key, String columnName, String type) {
        return  longMillisToSecondsMapping(key, columnName, type, true);
    }

    /**
     * When zeroAllowed is false, a stored 0 maps to null, which drops the deet.
     */
    protected Mapping longMillisToSecondsMapping(final String key, final String columnName, final String type, final boolean zeroAllowed) {
		return new Mapping() {

			@Override
			public String getType() {
				return type;
			}

			@Override
			public String getKey() {
				return key;
			}

			@Override
			public String getColumnName() {
				return columnName;
			}

			@Override
			public Object mapValue(Object value, Cursor cursor) {
		        Long l = (Long) value;
                if(!zeroAllowed && l==0) {
                    return null;
                }
                return millisToSeconds(l);
			}
		};
	}

    protected abstract String createDentContent(Context ctx, Cursor cursor, JSONObject derp) throws JSONException;

	protected String getDentContentAsBase64(Context ctx, Cursor cursor)	throws JSONException {
		try {
			// Base64.DEFAULT breaks the output into lines of 76 characters.
			return Base64.encodeToString(createDentContent(ctx, cursor, new JSONObject())
					.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Integer division truncates, so 1999 ms gives 1 s.
	 */
	protected static Long millisToSeconds(Long l) {
		if (l == null || JSONObject.NULL.equals(l)) {
			return null;
		}
		return l / 1000;
	}

	/**
	 * Strips hyphens, spaces, parentheses and dots, so "(01) 23-45.6" gives "tel:0123456".
	 */
	protected static String normalizePhoneNo(String phoneNo) {
		return "tel:" + phoneNo.replaceAll("[- ().]", "");
	}

    @Override
    public String toJstring(boolean includeContent) {
        throw  new RuntimeException("not implemented");
    }

    @Override
    public abstract String getMimeType();

    /**
     * This only changes toJson output; getMimeType still returns the subclass's fixed value.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    @Override
    public String getId() {
		throw new RuntimeException("not implemented");
	}

}
