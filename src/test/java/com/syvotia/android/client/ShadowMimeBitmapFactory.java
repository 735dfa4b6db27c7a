package com.syvotia.android.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;

/**
 * Host fix: Robolectric's decodeByteArray leaves options.outMimeType unset, which Android always fills
 * for a decodable image (the app reads it); decoding the same bytes as a stream fills it.
 */
@Implements(BitmapFactory.class)
public class ShadowMimeBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data, offset, length), null, opts);
    }
}
