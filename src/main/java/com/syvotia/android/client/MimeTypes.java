package com.syvotia.android.client;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * Returns the MIME type for a file name extension (without the dot, any case), or null when
     * the extension is unknown.
     */
    public static String lookupMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
