/*
 * Static style lookups shared by the UI: four typefaces loaded lazily and cached, category bitmaps
 * chosen by size, and a string-keyed colour table. The font getters load through
 * ZynappActivity.getInstance() on first use, so that activity instance must exist by then; later
 * calls return the cached Typeface. The colour table is built on the first Colors call and reused.
 */
package com.syvotia.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.syvotia.android.client.R;

import java.util.HashMap;

public class ZynappStyle {
    public enum Category {media, event, document, message, contact, music}

    public static final int[] mColorsArray = new int[]
            {0xFF993B9B, 0xFFEA5B1D, 0xFF54BBB6, 0xFFD53668, 0xFF7CB93C, 0xFF9C2F60,};

    /**
     * Stays null until Init builds it; the null check is what marks the table as built.
     */
    private static HashMap<String, Integer> mColors = null;

    private static Typeface mBlack;
    private static Typeface mBold;
    private static Typeface mExtraBold;
    private static Typeface mLight;
    private static Typeface mLightItalic;
    private static Typeface mItalic;
    private static Typeface mRegular;
    private static Typeface mSemiBold;
    private static Typeface mSemiBoldItalic;

    /**
     * The null check caches the loaded font; each of the four getters follows this pattern with
     * its own field.
     */
    public static Typeface FontRegular() {
        if (mRegular == null) {
            mRegular = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_regular);
        }

        return mRegular;
    }

    public static Typeface FontBold() {
        if (mBold == null) {
            mBold = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_bold);
        }

        return mBold;
    }

    public static Typeface FontLight() {
        if (mLight == null) {
            mLight = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_light);
        }

        return mLight;
    }

    public static Typeface FontSemiBold() {
        if (mSemiBold == null) {
            mSemiBold = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_semibold);
        }

        return mSemiBold;
    }

    /**
     * Builds the table only while it is still null. Keys are case-sensitive, and several keys
     * share a colour.
     */
    private static void Init() {
        if (mColors != null) {
            return;
        }

        mColors = new HashMap<String, Integer>();
        mColors.put("music", 0xFF9C2F60);
        mColors.put("media", 0xFF993B9B);
        mColors.put("image", 0xFF993B9B);
        mColors.put("event", 0xFFEA5B1D);
        mColors.put("document", 0xFF54BBB6);
        mColors.put("message", 0xFFD53668);
        mColors.put("contact", 0xFF7CB93C);
        mColors.put("commonContact", 0xFF7CB93C);
        mColors.put("tag", 0xFF347591);
        mColors.put("holiday", 0xFFF4BA38);
        mColors.put("location", 0xFFF4BA38);
        mColors.put("providertype", 0xFF962C97);
        mColors.put("timeline", 0xFF147562);
        mColors.put("places", 0xFFF4BA38);
        mColors.put("zynappBlue", 0xFF36314C);
        mColors.put("user", 0xFFD53668);
    }

    /**
     * large selects the cluster_*_large drawable, otherwise the category_filter_* one; media falls
     * to the default branch, and contact uses the people drawable.
     */
    public static Bitmap getCategoryBitmap(Category category, boolean large) {
        switch (category) {
            case event:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_event_large : R.drawable.category_filter_event);
            case document:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_document_large : R.drawable.category_filter_document);
            case message:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_message_large : R.drawable.category_filter_message);
            case contact:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_people_large : R.drawable.category_filter_contact);
            case music:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_music_large : R.drawable.category_filter_music);
            default:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_media_large : R.drawable.category_filter_media);
        }
    }

    /**
     * Unknown or differently cased keys, e.g. "Image", and null fall back to the same value stored
     * under zynappBlue.
     */
    public static int Colors(String category) {
        Init();

        if (mColors.containsKey(category)) {
            // get cannot return null here because containsKey passed and no null value is stored,
            // so unboxing succeeds.
            return mColors.get(category);
        }

        return 0xFF36314C;
    }
}
