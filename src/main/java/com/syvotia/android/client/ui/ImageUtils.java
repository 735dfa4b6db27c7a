/*
 * Stateless static helpers for bitmaps: loading from assets or raw resources, circular crops and
 * strokes, view snapshots, centre-square crops, a scale-down factor, EXIF orientation lookup and
 * correction, dp-to-pixel conversion and overlaying. Most return a new bitmap, but
 * addCircularStroke draws into the one passed in and getRotatedBitmap recycles its input when it
 * rotates. Failed reads give null or 0 rather than throwing.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * Returns null if the asset cannot be opened or its data cannot be decoded.
	 */
	public static Bitmap getBitmapFromAsset(Context context, final String filePath) {
	    final AssetManager assetManager = context.getAssets();
	 
	    Bitmap bitmap = null;
	    try {
	        final InputStream istr = assetManager.open(filePath);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (final IOException e) {
	    }
	 
	    return bitmap;
	}

    public static Bitmap getBitmapFromResource(int resourceId) {
        Bitmap bitmap = null;
        try {
            // Reads through ZynappActivity's instance, so that activity must exist.
            InputStream istr = ZynappActivity.getInstance().getResources().openRawResource(resourceId);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

	/**
	 * The output has the input's size; the circle's radius comes from the width alone, and SRC_IN
	 * keeps the bitmap's pixels only where the circle was drawn.
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.BLACK);
	    canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,
	            bitmap.getWidth()/2, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, 0, 0, paint);

	    return output;
	}

	/**
	 * Output is length × length with radius length/2 − 1; the scale matches the shorter side to
	 * the width, e.g. 200×100 into 50 gives 0.5, drawn from the top-left corner.
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap, int length) {
		Bitmap output = Bitmap.createBitmap(length, length, Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.BLACK);
	    canvas.drawCircle(output.getWidth()/2, output.getHeight()/2,
				output.getWidth() / 2 - 1, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		float scale;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			scale = (float)canvas.getWidth() / (float)bitmap.getWidth();
		} else {
			scale = (float)canvas.getWidth() / (float)bitmap.getHeight();
		}

		Matrix m = new Matrix();
		m.setScale(scale, scale);

	    canvas.drawBitmap(bitmap, m, paint);

	    return output;
	}
	/**
	 * Scales by the shorter side so the image covers the circle and centres it on the longer axis:
	 * 200×100 into 50 gives scale 0.5 and an x shift of −25. The drawable draws with whatever
	 * bounds it already has.
	 */
	public static Bitmap drawableToCircularBitmap(Drawable img, float targetBitmapWidth) {
		Bitmap clippedBitmap = Bitmap.createBitmap((int) targetBitmapWidth, (int) targetBitmapWidth, Bitmap.Config.ARGB_8888);
		Canvas clippedCanvas = new Canvas(clippedBitmap);

		Path path = new Path();
		path.addCircle(0.5f * targetBitmapWidth, 0.5f * targetBitmapWidth, 0.5f * targetBitmapWidth, Path.Direction.CCW);
		clippedCanvas.clipPath(path);

		Matrix m = new Matrix();
		float scale;
		if (img.getIntrinsicWidth() > img.getIntrinsicHeight()) {
			scale = targetBitmapWidth / (float) img.getIntrinsicHeight();
			m.setScale(scale, scale);
			m.postTranslate((targetBitmapWidth - (float) img.getIntrinsicWidth() * scale) * 0.5f, 0);
		} else {
			scale = targetBitmapWidth / (float) img.getIntrinsicWidth();
			m.setScale(scale, scale);
			m.postTranslate(0, (targetBitmapWidth - (float) img.getIntrinsicHeight() * scale) * 0.5f);
		}

		clippedCanvas.setMatrix(m);

		img.draw(clippedCanvas);

		return clippedBitmap;
	}

	public static int getStrokeColor(int color) {
		float maxR = 1f;
		float minR = 0.2f;

		// Each channel is mapped from 0..255 into 51..255: 0 → 51, 128 → 153, 255 → 255; the input
		// alpha is dropped and the result is opaque.
		float r = ((color >>> 16) & 0xFF) / 255f;
		float g = ((color >>>  8) & 0xFF) / 255f;
		float b = ((color >>>  0) & 0xFF) / 255f;
		r = (r * (maxR - minR) + minR) * 255;
		g = (g * (maxR - minR) + minR) * 255;
		b = (b * (maxR - minR) + minR) * 255;

		return (0xFF << 24) + ((int)r << 16) + ((int)g << 8) + ((int)b << 0);
	}

	/**
	 * Draws in place, so bmp must be mutable. The radius is width/2 − stroke/2, so the stroke's
	 * outer edge touches the bitmap edge; alpha is applied after the color and replaces its alpha.
	 */
	public static Bitmap addCircularStroke(Bitmap bmp, float width, int color, int alpha) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color != 0 ? color : 0);
		final Canvas canvas = new Canvas(bmp);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setAlpha(alpha);
		canvas.drawCircle(bmp.getWidth() * 0.5f, bmp.getHeight() * 0.5f, bmp.getWidth() * 0.5f - 0.5f * width, paint);

		return bmp;
	}

    public static Bitmap getBitmapFromView(View v) {
        // Create the screenshot, to use the view, you need to enable the cache
        v.setDrawingCacheEnabled(true);
        // Get the bitmap of the view, with cache's help
        v.buildDrawingCache(true);
        // Copies the cache so the result stays usable after the cache is disabled.
        Bitmap fullScreen = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        return fullScreen;
    }

    public static Bitmap getSquareBitmapFromBitmap(Bitmap fullScreen, int width) {
        Bitmap bitmap433x433 = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas433x433 = new Canvas(bitmap433x433);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Matrix m = new Matrix();
        m.setScale(1, 1);
        // setTranslate replaces the whole matrix, so this is a 1:1 centre crop: 1080×1920 to 433
        // shifts by −323.5 and −743.5.
        m.setTranslate(-(fullScreen.getWidth() - width) * 0.5f, -(fullScreen.getHeight() - width) * 0.5f);
        canvas433x433.drawBitmap(fullScreen, m, paint);

        return  bitmap433x433;
    }

	public static float calculateBitmapScaleDown(float actualWidth, float actualHeight, float requiredWidth, float requiredHeight) {
		float xScale = requiredWidth / actualWidth;
		float yScale = requiredHeight / actualHeight;
		// Takes the larger ratio so both sides stay at least the required size, and caps it at 1
		// so images are never enlarged: 4000×3000 to 1000×1000 gives 0.333.
		float scale = (xScale > yScale) ? xScale : yScale;
		return  ((scale > 1) ? 1 : scale);
	}

	public static int getImageOrientation(byte[] buffer) {
		int orientation = 0;
		// Any failure, including a missing EXIF directory or orientation tag, leaves 0.
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(buffer));
			ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception e) {
		}

		return orientation;
	}

	public static int getImageOrientation(InputStream is) {
		int orientation = 0;
		try {
			// Reads from the stream, so it is no longer at its start afterwards.
			Metadata metadata = ImageMetadataReader.readMetadata(is);
			ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception e) {
		}

		return orientation;
	}

	// orientation is the EXIF orientation value (1..8)
	public static Bitmap getRotatedBitmap(Bitmap bmp, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case 1:
				// Orientation 1 and unknown values return the same object, unchanged.
				return bmp;
			case 2:
				matrix.setScale(-1, 1);
				break;
			case 3:
				matrix.setRotate(180);
				break;
			case 4:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case 5:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case 6:
				matrix.setRotate(90);
				break;
			case 7:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case 8:
				matrix.setRotate(-90);
				break;
			default:
				return bmp;
		}
		try {
			// On success the input is recycled, so callers must switch to the returned bitmap; on
			// OutOfMemoryError the original comes back unrotated.
			Bitmap bmRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			bmp.recycle();
			return bmRotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bmp;
		}
	}

	public static float pxFromDp(final float dp) {
		// Uses system display metrics, not a context: 4 dp at density 2.0 is 8 px.
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public static RoundedBitmapDrawable getRoundedBitmapDrawable(Context context, byte[] imageData) {
		RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(context.getResources(), BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
		rbd.setCircular(true);

		return rbd;
	}

	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		Matrix m1 = new Matrix();
		Matrix m2 = new Matrix();
		Paint p = new Paint();
		p.setAntiAlias(true);

		// bmp1 is stretched to bmp2's size as the background; bmp2 is drawn on top at 1:1 since m2
		// stays identity.
		m1.setScale((float)bmp2.getWidth() / (float)bmp1.getWidth(), (float)bmp2.getHeight() / (float)bmp1.getHeight());

		Bitmap bmOverlay = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), bmp2.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, m1, p);
		canvas.drawBitmap(bmp2, m2, p);

		return bmOverlay;
	}
}
