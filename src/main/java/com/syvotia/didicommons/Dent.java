/*
 * Describes a stored content item: media-type constants, field-name strings, and accessors for its
 * identity, encryption key, IV, digest and body. The body can be read as a stream, a byte array or
 * Base64 text, and each item returns its owning Account.
 */
package com.syvotia.didicommons;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.UUID;

public interface Dent {
	/** Generic contentType for binary data. */
	public static final String BINARY = "application/octet-stream";
	public static final String EVERNOTE = "application/xhtml+xml";
	public static final String CONTACT = "application/vcard+json";
	public static final String CALENDAR = "application/calendar+json";
	/**
	 * An x. subtype marks an unregistered media type.
	 */
	public static final String CALL_LOG = "application/x.call-log";
	public static final String SMS = "application/x.sms";
	public static final String MAIL = "message/rfc822";
	public static final String GPX = "application/gpx+xml";
	public static final String TWITTER = "text/x.twitter";
	public static final String PDF = "application/pdf";
	public static final String SPOTIFY = "application/x.listening.vnd.spotify.play-history-object";
	public static final String ID = "id";
	public static final String CONTENT_TYPE = "contentType";
	public static final String DENT_CONTENT = "content";
	public static final String DENT_ORIGINATOR = "originator";
	public static final String DENT_PROVIDER = "provider";
	public static final String UUID = "uuid";

	/** Deets holder. See Deet. */
	public static final String DEETS = "deets";

	public String getId();

	public String getName();

	public UUID getUuid();

	public String getMimeType();

	public String getContentType();

	public byte[] getKey();

	public byte[] getIV();

	public byte[] getDigest();

	/**
	 * All three body readers declare IOException and SQLException, so callers must handle both
	 * whichever form they choose.
	 */
	public InputStream getContent() throws IOException, SQLException;

	public byte[] getContentBytes() throws IOException, SQLException;

	public String getContentAsBase64() throws IOException, SQLException;

	public Long getDarcyId();

	public Account getAccount();

	public String toJstring(boolean proj);

}
