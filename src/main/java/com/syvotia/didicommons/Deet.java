/*
 * Defines shared constants for deets: byte codes for deet types and categories, the string keys
 * that name a deet's fields, scheme names, and a length limit. It holds only constants, so every
 * class that implements or references it reads the same names and codes.
 */
package com.syvotia.didicommons;

public interface Deet {

	// Deet types.

	public static final byte DEET_TYPE_PERSON = 1;
	/**
	 * Alias that resolves to the person type, so both names equal byte 1, and changing
	 * DEET_TYPE_PERSON changes this one too.
	 */
	public static final byte MALTE_DEET_TYPE = DEET_TYPE_PERSON;
	public static final byte DEET_TYPE_EVENT = 2;

	// Deet categories.
	
	public static final byte DEET_CATEGORY_TRIVIAL = 1;
	/**
	 * Category codes run 1 through 5 without gaps, so a new category needs a byte value not
	 * already used here.
	 */
	public static final byte DEET_CATEGORY_AUTOMATIC = 2;
	public static final byte DEET_CATEGORY_MANUAL = 3;
	public static final byte DEET_CATEGORY_REMOVED = 4;
	public static final byte DEET_CATEGORY_DISAPPEARING = 5;

	/**
	 * A String "1", a different Java type from the byte type codes above even though it spells the
	 * same digit.
	 */
	public static final String NO_DEET_TYPE = "1";

	public static final String TYPE = "deetType";
	public static final String VALUE = "value";

	@Deprecated
	public static final String KEY_ID = "id";

	public static final String KEY = "key";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_FROM = "from";
	public static final String KEY_FACE = "face";

	public static final String KEY_PHONE = "phone";
	public static final String KEY_MENTIONED = "mentioned";
	public static final String KEY_TAGGED = "tagged";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_LOCATION_ORIGIN = "locationOrigin";

	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_GENRE = "genre";
	public static final String KEY_PLAYLIST = "playlist";

	public static final String MALTE_DEET_NAME = "malteuuid";
	public static final String KEY_PERSON = "person";
	public static final String KEY_TAG = "tag";
	public static final String KEY_TAG_UUID = "tagUuid";
	public static final String KEY_PREDEFINED_TAG = "tagmalte";

	public static final String KEY_IDENTIFIER = "identifier";

	public static final String KEY_FOLDER_NAME = "folderName";
	public static final String KEY_ATTENDEE = "attendee";

	public static final String KEY_EMAIL = "email";

	/**
	 * A fixed string in UUID form; it is a String, not a java.util.UUID, so compare it as text.
	 */
	public static final String VALUE_WHOISTHIS = "53892996-dfdc-4b9c-a018-f8860278d9c0";

	public static final String KEY_INBOUND = "inbound";
	public static final String KEY_DATE = "date";
	public static final String KEY_DATE_RECEIVED = "dateReceived";
	public static final String KEY_DATE_ORIGIN = "dateOrigin";
	public static final String KEY_DATE_REAL = "dateReal";
	public static final String KEY_DATE_UPDATED = "dateUpdated";
	public static final String KEY_PEER = "peer";
	public static final String KEY_CONTENT_ID = "contentId";

	public static final String KEY_NAME = "name";

	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_ASPECT_RATIO = "aspectRatio";

	public static final String KEY_DURATION = "duration";

	public static final String KEY_NOT_STREAM = "notStream";

	/**
	 * Scheme names are held without a trailing colon.
	 */
	public static final String SCHEME_MAILTO = "mailto";
	public static final String SCHEME_FACEBOOK = "x-facebook";
	public static final String SCHEME_INSTAGRAM = "x-instagram";
	public static final String KEY_STREAM = "stream";

	public static final String KEY_FILE_NAME = "fileName";
	public static final String KEY_ACTUAL_CONTENT_TYPE = "actualContentType";

	/**
	 * A bare int bound of 126 whose unit is not stated here, and nothing in this interface
	 * enforces it.
	 */
	public static final int DEET_LENGTH_MAX = 126;

}
