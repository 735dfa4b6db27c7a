/*
 * Gathers the fixed values the platform matches against: integer credential type codes, short
 * event type codes, response and account event strings, MIME content type strings, a relevance
 * ceiling, a three-value validation enum and several PEM certificate texts. Nothing here holds
 * state or runs logic; callers read the fields directly. The int, short and String fields are
 * constant variables, so the compiler copies their values into every class that reads them, and a
 * changed value takes effect there only after those classes are recompiled. Credential codes run
 * from -3 to 17, with negative codes for account-internal steps, and event codes run from 1 to 7.
 */
package com.syvotia.didicommons;

/**
 * Class for definitions and constants used throughout the platform
 */

public class DarcyConstants {
  /*
   * Constants for credential types
   *
   */
  /**
   * Used when creating SyvoTia accounts. Indicates that the account has no connection to an external credential
   */
  public static final int CREDENTIAL_TYPE_MLD_BASIC = -1;
  /**
   * Used when a user has forgotten his or her password. Indicates that the password should be reset
   */
  public static final int CREDENTIAL_TYPE_MLD_RESET_PASSWORD = -2;
  /**
   * Challenge step for SyvoTia accounts
   */
  public static final int CREDENTIAL_TYPE_MLD_CHALLENGE = -3;
  /**
   * Remove credential
   */
  public static final int CREDENTIAL_TYPE_REMOVE_CREDENTIAL = 0;
  /**
   * Google OAuth
   */
  public static final int CREDENTIAL_TYPE_GOOGLE_OAUTH = 2;
  /**
   * Dropbox OAuth
   */
  public static final int CREDENTIAL_TYPE_DROPBOX_OAUTH = 3;
  /**
   * JavaMail
   */
  public static final int CREDENTIAL_TYPE_JAVAMAIL = 4;
  /**
   * iCloud
   */
  public static final int CREDENTIAL_TYPE_ICLOUD = 5;
  /**
   * Evernote
   */
  public static final int CREDENTIAL_TYPE_EVERNOTE = 6;
  /**
   * Apple push notification
   */
  public static final int CREDENTIAL_TYPE_APNS = 7;
  /**
   * Firebase push notifications
   */
  public static final int CREDENTIAL_TYPE_FIREBASE_MSG = 8;
  /**
   * iCloud tokens
   */
  public static final int CREDENTIAL_TYPE_ICLOUD_TOKEN = 9;
  /**
   * Twitter OAuth
   */
  public static final int CREDENTIAL_TYPE_TWITTER_OAUTH = 10;
  /**
   * Microsoft Azure OAuth
   */
  public static final int CREDENTIAL_TYPE_AZURE_OAUTH = 11;
  /**
   * Spotify
   */
  public static final int CREDENTIAL_TYPE_SPOTIFY_OAUTH = 12;
  /**
   * App Store subscription
   */
  public static final int CREDENTIAL_TYPE_SUBSCRIPTION_APPSTORE = 13;
  /**
   * Play Store subscription
   */
  public static final int CREDENTIAL_TYPE_SUBSCRIPTION_PLAYSTORE = 14;
  /**
   * Facebook OAuth
   */
  public static final int CREDENTIAL_TYPE_FACEBOOK_OAUTH = 15;
  /**
   * Instagram OAuth
   */
  public static final int CREDENTIAL_TYPE_INSTAGRAM_OAUTH = 16;
  /**
   * Used to indicate that a specific active provider should be set
   */
  public static final int CREDENTIAL_TYPE_ACTIVE_PROVIDER = 17;


  /**
   * Event type for notifications about inactivity
   */
  public static final short EVENT_INACTIVITY_NOTIFICATION = 1;
  /**
   * Event type for notifications about attachments
   */
  public static final short EVENT_ATTACHED_NOTIFICATION = 2;
  /**
   * Event type for notifications about account passwords that have been reset
   */
  public static final short EVENT_PASSWORD_RESET_NOTIFICATION = 3;
  /**
   * Event type for notifications about an unauthorized provider
   */
  public static final short EVENT_PROVIDER_UNAUTHORIZED_NOTIFICATION = 4;
  /**
   * Event type for notifications about a disabled provider
   */
  public static final short EVENT_PROVIDER_DISABLED_NOTIFICATION = 5;
  /**
   * Generic notifications
   */
  public static final short EVENT_GENERIC_NOTIFICATION = 6;
  /**
   * Event type for when a user's tags have been modified
   */
  public static final short EVENT_ZTAGS_MODIFIED = 7;

  /**
   * Result codes are plain camelCase strings, and matching is exact and case-sensitive, so "OK" or
   * "Ok" never equals RESPONSE_OK. Compare with equals rather than ==, because a string built at
   * run time, for instance one parsed from a request, is a different object even when its text is
   * "ok".
   */
  public static final String RESPONSE_OK = "ok";
  public static final String RESPONSE_RESEND_AUTH_CODE = "resendAuthCode";
  public static final String RESPONSE_INVALID_CREDENTIALS = "invalidCredentials";
  public static final String RESPONSE_INVALID_HOST_OR_STORE = "invalidHostOrStore";
  public static final String RESPONSE_TEMPORARY_FAILURE = "temporaryFailure";

  /**
   * Account event names are all lowercase with no separators, unlike the camelCase response codes
   * above, so a value such as "providerFailure" does not equal ACCOUNT_EVENT_PROVIDER_FAILURE.
   */
  public static final String ACCOUNT_EVENT_PROVIDER_FAILURE = "providerfailure";
  public static final String ACCOUNT_EVENT_MOBILEUPLOAD_FAILURE = "mobileuploadfailure";
  public static final String ACCOUNT_EVENT_VISITED = "visited";
  public static final String ACCOUNT_EVENT_ONBOARDED = "onboarded";
  public static final String ACCOUNT_EVENT_TOPIC_INTERACTION = "topicinteraction";

  /**
   * Content types are MIME type strings. Several subtypes carry an "x." prefix, as in
   * "text/x.twitter", "application/x.call-log", "application/x.sms" and the CONTENT_TYPE_SPOTIFY
   * value, so they must be matched literally, prefix included.
   */
  public static final String CONTENT_TYPE_TWITTER="text/x.twitter";
  /**
   * The "+xml" suffix marks this as an XML-based type, the same structured-suffix convention that
   * "+json" follows in the jCard and calendar types below.
   */
  public static final String CONTENT_TYPE_GPX="application/gpx+xml";
  public static final String CONTENT_TYPE_IMAGE_GIF="image/gif";
  public static final String CONTENT_TYPE_IMAGE_PNG="image/png";
  /**
   * Spelled "image/jpeg", so a check against this constant does not match a value written as
   * "image/jpg".
   */
  public static final String CONTENT_TYPE_IMAGE_JPEG ="image/jpeg";
  /**
   * Contact data has two separate constants, a JSON form with "+json" and the plain text form on
   * the next line. A check against only one of them misses contacts stored under the other string.
   */
  public static final String CONTENT_TYPE_CONTACT_JCARD ="application/vcard+json";
  public static final String CONTENT_TYPE_CONTACT_VCARD = "text/vcard";
  /**
   * Uses the "+json" suffix, so calendar data under this type is JSON, not the plain text calendar
   * format.
   */
  public static final String CONTENT_TYPE_CALENDAR ="application/calendar+json";
  /**
   * This is the generic binary MIME type and names no particular document format; PDF content has
   * its own value in CONTENT_TYPE_PDF.
   */
  public static final String CONTENT_TYPE_DOCUMENT="application/octet-stream";
  /**
   * Declared as Object, so it is not a constant variable and is read at run time rather than
   * copied into callers. String.equals accepts it as an argument, and calling equals on it
   * dispatches to String.equals on the stored value, so both comparisons still work on the text.
   */
  public static final Object CONTENT_TYPE_PDF="application/pdf";
  /**
   * "message/rfc822" is the standard MIME type for a complete email message, with headers and body
   * together.
   */
  public static final String CONTENT_TYPE_MAIL="message/rfc822";
  public static final String CONTENT_TYPE_CALL_LOG="application/x.call-log";
  public static final String CONTENT_TYPE_SMS="application/x.sms";
  /**
   * Also declared as Object, so the same run-time reading and equals behaviour applies as for
   * CONTENT_TYPE_PDF.
   */
  public static final Object CONTENT_TYPE_SPOTIFY="application/x.listening.vnd.spotify.play-history-object";

  /**
   * Set just under Double.MAX_VALUE (about 1.797E308), so it stays finite and compares normally.
   * Arithmetic on it overflows easily, though: 1E308 * 2 and 1E308 + 1E308 both give Infinity,
   * which then compares greater than RELEVANCE_MAX itself.
   */
  public static final double RELEVANCE_MAX = 1E308;

  /**
   * Outcome of a subscription validation. ordinal() follows declaration order, so OK is 0,
   * UNREGISTERED 1 and COLLISION 2; reordering or inserting constants changes any ordinal that is
   * stored or compared. name() and valueOf depend only on the exact constant names.
   */
  public enum Validation {
    /**
     * Validation succeeded
     */
    OK,
    /**
     * The subscription is not registered
     */
    UNREGISTERED,
    /**
     * A subscription collision
     */
    COLLISION
  }

  /**
   * PEM text of one certificate: a header line ending in "\n", then the base64 body joined with no
   * line breaks, then "\n" and a footer with no trailing newline. Because every part is a literal,
   * the + chain is folded at compile time into one String constant, so nothing is concatenated at
   * run time. The body is encoded bytes, so changing any character changes or breaks the
   * certificate.
   */
  public static final String ROOT_CA =
    "-----BEGIN CERTIFICATE-----\n" +
      "MIIHyTCCBbGgAwIBAgIBATANBgkqhkiG9w0BAQUFADB9MQswCQYDVQQGEwJJTDEW" +
      "MBQGA1UEChMNU3RhcnRDb20gTHRkLjErMCkGA1UECxMiU2VjdXJlIERpZ2l0YWwg" +
      "Q2VydGlmaWNhdGUgU2lnbmluZzEpMCcGA1UEAxMgU3RhcnRDb20gQ2VydGlmaWNh" +
      "dGlvbiBBdXRob3JpdHkwHhcNMDYwOTE3MTk0NjM2WhcNMzYwOTE3MTk0NjM2WjB9" +
      "MQswCQYDVQQGEwJJTDEWMBQGA1UEChMNU3RhcnRDb20gTHRkLjErMCkGA1UECxMi" +
      "U2VjdXJlIERpZ2l0YWwgQ2VydGlmaWNhdGUgU2lnbmluZzEpMCcGA1UEAxMgU3Rh" +
      "cnRDb20gQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwggIiMA0GCSqGSIb3DQEBAQUA" +
      "A4ICDwAwggIKAoICAQDBiNsJvGxGfHiflXu1M5DycmLWwTYgIiRezul38kMKogZk" +
      "pMyONvg45iPwbm2xPN1yo4UcodM9tDMr0y+v/uqwQVlntsQGfQqedIXWeUyAN3rf" +
      "OQVSWff0G0ZDpNKFhdLDcfN1YjS6LIp/Ho/u7TTQEceWzVI9ujPW3U3eCztKS5/C" +
      "Ji/6tRYccjV3yjxd5srhJosaNnZcAdt0FCX+7bWgiA/deMotHweXMAEtcnn6RtYT" +
      "Kqi5pquDSR3l8u/d5AGOGAqPY1MWhWKpDhk6zLVmpsJrdAfkK+F2PrRt2PZE4XNi" +
      "HzvEvqBTViVsUQn3qqvKv3b9bZvzndu/PWa8DFaqr5hIlTpL36dYUNk4dalb6kMM" +
      "Av+Z6+hsTXBbKWWc3apdzK8BMewM69KN6Oqce+Zu9ydmDBpI125C4z/eIT574Q1w" +
      "+2OqqGwaVLRcJXrJosmLFqa7LH4XXgVNWG4SHQHuEhANxjJ/GP/89PrNbpHoNkm+" +
      "Gkhpi8KWTRoSsmkXwQqQ1vp5Iki/untp+HDH+no32NgN0nZPV/+Qt+OR0t3vwmC3" +
      "Zzrd/qqc8NSLf3Iizsafl7b4r4qgEKjZ+xjGtrVcUjyJthkqcwEKDwOzEmDyei+B" +
      "26Nu/yYwl/WL3YlXtq09s68rxbd2AvCl1iuahhQqcvbjM4xdCUsT37uMdBNSSwID" +
      "AQABo4ICUjCCAk4wDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAa4wHQYDVR0OBBYE" +
      "FE4L7xqkQFulF2mHMMo0aEPQQa7yMGQGA1UdHwRdMFswLKAqoCiGJmh0dHA6Ly9j" +
      "ZXJ0LnN0YXJ0Y29tLm9yZy9zZnNjYS1jcmwuY3JsMCugKaAnhiVodHRwOi8vY3Js" +
      "LnN0YXJ0Y29tLm9yZy9zZnNjYS1jcmwuY3JsMIIBXQYDVR0gBIIBVDCCAVAwggFM" +
      "BgsrBgEEAYG1NwEBATCCATswLwYIKwYBBQUHAgEWI2h0dHA6Ly9jZXJ0LnN0YXJ0" +
      "Y29tLm9yZy9wb2xpY3kucGRmMDUGCCsGAQUFBwIBFilodHRwOi8vY2VydC5zdGFy" +
      "dGNvbS5vcmcvaW50ZXJtZWRpYXRlLnBkZjCB0AYIKwYBBQUHAgIwgcMwJxYgU3Rh" +
      "cnQgQ29tbWVyY2lhbCAoU3RhcnRDb20pIEx0ZC4wAwIBARqBl0xpbWl0ZWQgTGlh" +
      "YmlsaXR5LCByZWFkIHRoZSBzZWN0aW9uICpMZWdhbCBMaW1pdGF0aW9ucyogb2Yg" +
      "dGhlIFN0YXJ0Q29tIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IFBvbGljeSBhdmFp" +
      "bGFibGUgYXQgaHR0cDovL2NlcnQuc3RhcnRjb20ub3JnL3BvbGljeS5wZGYwEQYJ" +
      "YIZIAYb4QgEBBAQDAgAHMDgGCWCGSAGG+EIBDQQrFilTdGFydENvbSBGcmVlIFNT" +
      "TCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTANBgkqhkiG9w0BAQUFAAOCAgEAFmyZ" +
      "9GYMNPXQhV59CuzaEE44HF7fpiUFS5Eyweg78T3dRAlbB0mKKctmArexmvclmAk8" +
      "jhvh3TaHK0u7aNM5Zj2gJsfyOZEdUauCe37Vzlrk4gNXcGmXCPleWKYK34wGmkUW" +
      "FjgKXlf2Ysd6AgXmvB618p70qSmD+LIU424oh0TDkBreOKk8rENNZEXO3SipXPJz" +
      "ewT4F+irsfMuXGRuczE6Eri8sxHkfY+BUZo7jYn0TZNmezwD7dOaHZrzZVD1oNB1" +
      "ny+v8OqCQ5j4aZyJecRDjkZy42Q2Eq/3JR44iZB3fsNrarnDy0RLrHiQi+fHLB5L" +
      "EUTINFInzQpdn4XBidUaePKVEFMy3YCEZnXZtWgo+2EuvoSoOMCZEoalHmdkrQYu" +
      "L6lwhceWD3yJZfWOQ1QOq92lgDmUYMA0yZZwLKMS9R9Ie70cfmu3nZD0Ijuu+Pwq" +
      "yvqCUqDvr0tVk+vBtfAii6w0TiYiBKGHLHVKt+V9E9e4DGTANtLJL4YSjCMJwRuC" +
      "O3NJo2pXh5Tl1njFmUNj403gdy3hZZlyaQQaRwnmDwFWJPsfvw55qVguucQJAX6V" +
      "um0ABj6y6koQOdjQK/W/7HW/lwLFCRsI3FU34oH7N4RDYiDK51ZLZer+bMEkkySh" +
      "NOsF/5oirpt9P/FlUQqmMGqz9IgcgA38corog14=\n" +
      "-----END CERTIFICATE-----";

  /**
   * Same PEM layout and compile-time folding as ROOT_CA. Each certificate constant is independent
   * text, so replacing or removing this one leaves the others untouched.
   */
  public static final String SUB_CLASS1_SERVER_CA =
    "-----BEGIN CERTIFICATE-----\n" +
      "MIIF2TCCA8GgAwIBAgIHFxU9nqs/vzANBgkqhkiG9w0BAQsFADB9MQswCQYDVQQG" +
      "EwJJTDEWMBQGA1UEChMNU3RhcnRDb20gTHRkLjErMCkGA1UECxMiU2VjdXJlIERp" +
      "Z2l0YWwgQ2VydGlmaWNhdGUgU2lnbmluZzEpMCcGA1UEAxMgU3RhcnRDb20gQ2Vy" +
      "dGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMDcxMDE0MjA1NDE3WhcNMjIxMDE0MjA1" +
      "NDE3WjCBjDELMAkGA1UEBhMCSUwxFjAUBgNVBAoTDVN0YXJ0Q29tIEx0ZC4xKzAp" +
      "BgNVBAsTIlNlY3VyZSBEaWdpdGFsIENlcnRpZmljYXRlIFNpZ25pbmcxODA2BgNV" +
      "BAMTL1N0YXJ0Q29tIENsYXNzIDEgUHJpbWFyeSBJbnRlcm1lZGlhdGUgU2VydmVy" +
      "IENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtonGrO8JUngHrJJj" +
      "0PREGBiEgFYfka7hh/oyULTTRwbw5gdfcA4Q9x3AzhA2NIVaD5Ksg8asWFI/ujjo" +
      "/OenJOJApgh2wJJuniptTT9uYSAK21ne0n1jsz5G/vohURjXzTCm7QduO3CHtPn6" +
      "6+6CPAVvkvek3AowHpNz/gfK11+AnSJYUq4G2ouHI2mw5CrY6oPSvfNx23BaKA+v" +
      "WjhwRRI/ME3NO68X5Q/LoKldSKqxYVDLNM08XMML6BDAjJvwAwNi/rJsPnIO7hxD" +
      "KslIDlc5xDEhyBDBLIf+VJVSH1I8MRKbf+fAoKVZ1eKPPvDVqOHXcDGpxLPPr21T" +
      "Lwb0pwIDAQABo4IBTDCCAUgwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8E" +
      "BAMCAQYwHQYDVR0OBBYEFOtCNNCYsKuf9BtrCPfMZC7vDixFMB8GA1UdIwQYMBaA" +
      "FE4L7xqkQFulF2mHMMo0aEPQQa7yMGkGCCsGAQUFBwEBBF0wWzAnBggrBgEFBQcw" +
      "AYYbaHR0cDovL29jc3Auc3RhcnRzc2wuY29tL2NhMDAGCCsGAQUFBzAChiRodHRw" +
      "Oi8vYWlhLnN0YXJ0c3NsLmNvbS9jZXJ0cy9jYS5jcnQwMgYDVR0fBCswKTAnoCWg" +
      "I4YhaHR0cDovL2NybC5zdGFydHNzbC5jb20vc2ZzY2EuY3JsMEMGA1UdIAQ8MDow" +
      "OAYEVR0gADAwMC4GCCsGAQUFBwIBFiJodHRwOi8vd3d3LnN0YXJ0c3NsLmNvbS9w" +
      "b2xpY3kucGRmMA0GCSqGSIb3DQEBCwUAA4ICAQCBnsOw7dxamNbdJb/ydkh4Qb6E" +
      "qgEU+G9hCCIGXwhWRZMYczNJMrpVvyLq5mNOmrFPC7bJrqYV+vEOYHNXrzthLyOG" +
      "FFOVQe2cxbmQecFOvbkWVlYAIaTG42sHKVi+RFsG2jRNZcFhHnsFnLPMyE6148lZ" +
      "wVdZGsxZvpeHReNUpW0jh7uq90sShFzHs4f7wJ5XmiHOL7fZbnFV6uE/OoFnBWif" +
      "CRnd9+RE3uCospESPCRPdbG+Q4GQ+MBS1moXDTRB6DcNoHvqC6eU3r8/Fn/DeA9w" +
      "9JHPXUfrAhZYKyOQUIqcfE5bvssaY+oODVxji6BMk8VSVHsJ4FSC1/7Pkt/UPoQp" +
      "FVh38wIJnvEUeNVmVl3HHFYTd50irdKYPBC63qi2V/YYI6bJKmbrjfP9Vhyt9uNr" +
      "y3Kh4W22ktDuCCvWC7n/gqerdq+VlTRfNt7D/mB0irnaKjEVNCXBXm9V/978J+Ez" +
      "8aplGZccQ9jnc9kiPtUp5dj45E3V8vKqzp9srSSI5Xapdg+ZcPY+6HNuVB+MadRp" +
      "ZW2One/Qnzg9B4GnVX7MOETImdoP4kXpostFuxoY/5LxCU1LJAIENV4txvT50lX2" +
      "GBXCkxllRLWOgdyll11ift/4IO1aCOGDijGIfh498YisM1LGxytmGcxvbJERVri+" +
      "gGpWAZ5J6dvtf0s+bA==\n" +
      "-----END CERTIFICATE-----";

  /**
   * Same layout as the constants above. The dashed header and footer lines must stay exactly as
   * written, with five dashes on each side, since they are what mark where the encoded body begins
   * and ends.
   */
  public static final String DST_ROOT_CA =
    "-----BEGIN CERTIFICATE-----\n" +
      "MIIDSjCCAjKgAwIBAgIQRK+wgNajJ7qJMDmGLvhAazANBgkqhkiG9w0BAQUFADA/" +
      "MSQwIgYDVQQKExtEaWdpdGFsIFNpZ25hdHVyZSBUcnVzdCBDby4xFzAVBgNVBAMT" +
      "DkRTVCBSb290IENBIFgzMB4XDTAwMDkzMDIxMTIxOVoXDTIxMDkzMDE0MDExNVow" +
      "PzEkMCIGA1UEChMbRGlnaXRhbCBTaWduYXR1cmUgVHJ1c3QgQ28uMRcwFQYDVQQD" +
      "Ew5EU1QgUm9vdCBDQSBYMzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB" +
      "AN+v6ZdQCINXtMxiZfaQguzH0yxrMMpb7NnDfcdAwRgUi+DoM3ZJKuM/IUmTrE4O" +
      "rz5Iy2Xu/NMhD2XSKtkyj4zl93ewEnu1lcCJo6m67XMuegwGMoOifooUMM0RoOEq" +
      "OLl5CjH9UL2AZd+3UWODyOKIYepLYYHsUmu5ouJLGiifSKOeDNoJjj4XLh7dIN9b" +
      "xiqKqy69cK3FCxolkHRyxXtqqzTWMIn/5WgTe1QLyNau7Fqckh49ZLOMxt+/yUFw" +
      "7BZy1SbsOFU5Q9D8/RhcQPGX69Wam40dutolucbY38EVAjqr2m7xPi71XAicPNaD" +
      "aeQQmxkqtilX4+U9m5/wAl0CAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNV" +
      "HQ8BAf8EBAMCAQYwHQYDVR0OBBYEFMSnsaR7LHH62+FLkHX/xBVghYkQMA0GCSqG" +
      "SIb3DQEBBQUAA4IBAQCjGiybFwBcqR7uKGY3Or+Dxz9LwwmglSBd49lZRNI+DT69" +
      "ikugdB/OEIKcdBodfpga3csTS7MgROSR6cz8faXbauX+5v3gTt23ADq1cEmv8uXr" +
      "AvHRAosZy5Q6XkjEGB5YGV8eAlrwDPGxrancWYaLbumR9YbK+rlmM6pZW87ipxZz" +
      "R8srzJmwN0jP41ZL9c8PDHIyh8bwRLtTcm1D9SZImlJnt1ir/md2cXjbDaJWFBM5" +
      "JDGFoqgCWjBH4d1QB7wCCZAA62RjYJsWvIjJEubSfZGL+T0yjWW06XyxV3bqxbYo" +
      "Ob8VZRzI9neWagqNdwvYkQsEjgfbKbYK7p2CNTUQ\n" +
      "-----END CERTIFICATE-----";

  /**
   * A separate constant from DST_ROOT_CA, so code that reads these fields can pick either one or
   * both. Editing one does not affect the other.
   */
  public static final String LETS_ENCRYPT_CA =
    "-----BEGIN CERTIFICATE-----\n" +
      "MIIEkjCCA3qgAwIBAgIQCgFBQgAAAVOFc2oLheynCDANBgkqhkiG9w0BAQsFADA/" +
      "MSQwIgYDVQQKExtEaWdpdGFsIFNpZ25hdHVyZSBUcnVzdCBDby4xFzAVBgNVBAMT" +
      "DkRTVCBSb290IENBIFgzMB4XDTE2MDMxNzE2NDA0NloXDTIxMDMxNzE2NDA0Nlow" +
      "SjELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUxldCdzIEVuY3J5cHQxIzAhBgNVBAMT" +
      "GkxldCdzIEVuY3J5cHQgQXV0aG9yaXR5IFgzMIIBIjANBgkqhkiG9w0BAQEFAAOC" +
      "AQ8AMIIBCgKCAQEAnNMM8FrlLke3cl03g7NoYzDq1zUmGSXhvb418XCSL7e4S0EF" +
      "q6meNQhY7LEqxGiHC6PjdeTm86dicbp5gWAf15Gan/PQeGdxyGkOlZHP/uaZ6WA8" +
      "SMx+yk13EiSdRxta67nsHjcAHJyse6cF6s5K671B5TaYucv9bTyWaN8jKkKQDIZ0" +
      "Z8h/pZq4UmEUEz9l6YKHy9v6Dlb2honzhT+Xhq+w3Brvaw2VFn3EK6BlspkENnWA" +
      "a6xK8xuQSXgvopZPKiAlKQTGdMDQMc2PMTiVFrqoM7hD8bEfwzB/onkxEz0tNvjj" +
      "/PIzark5McWvxI0NHWQWM6r6hCm21AvA2H3DkwIDAQABo4IBfTCCAXkwEgYDVR0T" +
      "AQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAYYwfwYIKwYBBQUHAQEEczBxMDIG" +
      "CCsGAQUFBzABhiZodHRwOi8vaXNyZy50cnVzdGlkLm9jc3AuaWRlbnRydXN0LmNv" +
      "bTA7BggrBgEFBQcwAoYvaHR0cDovL2FwcHMuaWRlbnRydXN0LmNvbS9yb290cy9k" +
      "c3Ryb290Y2F4My5wN2MwHwYDVR0jBBgwFoAUxKexpHsscfrb4UuQdf/EFWCFiRAw" +
      "VAYDVR0gBE0wSzAIBgZngQwBAgEwPwYLKwYBBAGC3xMBAQEwMDAuBggrBgEFBQcC" +
      "ARYiaHR0cDovL2Nwcy5yb290LXgxLmxldHNlbmNyeXB0Lm9yZzA8BgNVHR8ENTAz" +
      "MDGgL6AthitodHRwOi8vY3JsLmlkZW50cnVzdC5jb20vRFNUUk9PVENBWDNDUkwu" +
      "Y3JsMB0GA1UdDgQWBBSoSmpjBH3duubRObemRWXv86jsoTANBgkqhkiG9w0BAQsF" +
      "AAOCAQEA3TPXEfNjWDjdGBX7CVW+dla5cEilaUcne8IkCJLxWh9KEik3JHRRHGJo" +
      "uM2VcGfl96S8TihRzZvoroed6ti6WqEBmtzw3Wodatg+VyOeph4EYpr/1wXKtx8/" +
      "wApIvJSwtmVi4MFU5aMqrSDE6ea73Mj2tcMyo5jMd6jmeWUHK8so/joWUoHOUgwu" +
      "X4Po1QYz+3dszkDqMp4fklxBwXRsW10KXzPMTZ+sOPAveyxindmjkW8lGy+QsRlG" +
      "PfZ+G6Z6h7mjem0Y+iWlkYcV4PIWL1iwBi8saCbGS5jN2p8M+X+Q7UNKEkROb3N6" +
      "KOqkqm57TH2H3eDJAkSnh6/DNFu0Qg==\n" +
      "-----END CERTIFICATE-----";

  /**
   * Same PEM layout as the others. Nothing in this class reads any of the certificate strings;
   * what they are loaded into, and when, is decided wherever they are used.
   */
  public static final String ZYNAPP_CA =
    "-----BEGIN CERTIFICATE-----\n" +
      "MIIDYDCCAkgCCQD2j/+nRMsyHDANBgkqhkiG9w0BAQsFADByMQswCQYDVQQGEwJT" +
      "RTERMA8GA1UEBwwIS2FybHN0YWQxEjAQBgNVBAoMCVp5bmFwcCBBQjEWMBQGA1UE" +
      "AwwNY2EuenluYXBwLmNvbTEkMCIGCSqGSIb3DQEJARYVaG9zdG1hc3RlckB6eW5h" +
      "cHAuY29tMB4XDTE4MDMyNTA3NTczMloXDTE5MDMyNTA3NTczMlowcjELMAkGA1UE" +
      "BhMCU0UxETAPBgNVBAcMCEthcmxzdGFkMRIwEAYDVQQKDAlaeW5hcHAgQUIxFjAU" +
      "BgNVBAMMDWNhLnp5bmFwcC5jb20xJDAiBgkqhkiG9w0BCQEWFWhvc3RtYXN0ZXJA" +
      "enluYXBwLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMyxShik" +
      "UqgQsS9xSl2vDkJtuO2809HcJx6LE7RnWBm+m9jwQl+oIr7YDws+67miMigEMy7Z" +
      "z/sBv5BVrgd8ucqGoHRUGGlwFWhta5smYFeXp517/Mmi4he9QWhGsKTDVOhZUoh7" +
      "15Ahq4tms5i0m8NOfEQrQWd/iL5F87MH8wOW4Bsp94Eicy8fy69CWLiRpIooV/0P" +
      "6POThQcNUYpbLJ5hOP9PNGVIz7TgK2iGDuoWTHEDGpudLXap5wsPiZRrAqEByVd0" +
      "+tNO4hgbMM+jH69sEKoCK8hscmA0ajYlb0eYizuN7PmVIGmJ0ilsT6DlNKOGWu7E" +
      "sBgCdpFp03rVQgUCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAOcdnh5hu4HhuxQm1" +
      "Lw4ryrnmgZs+7H0ZZFH5s37B2GMEruiHJVsTiOTfN4GoDn9Xwl5TsLFVhKh78foH" +
      "S61drwfsXxdsVtP1iPFvgjWZjHa7jsuwp8dINUIQdDuhro5spbBCNnsoGM/7HG26" +
      "xDOd69ITPt8umnCtu83fLNu2B98yd2NCnIiXNg6K9prr5hhCWxOnJeUBPdmuRDDz" +
      "W184pj9WmTALVWFPhVJx/1An+RBmMZ450MpBM9l62F1ZqYfe5garALSHrN5UlWIF" +
      "Lq+5TiyGwa1vZGhijlfRflbimQbRkbpXktKKajTTR6Q5HMxvzRqbA3Q9HeXnMsW5" +
      "VRBC7g==\n" +
      "-----END CERTIFICATE-----";
}
