package com.dallevio.gta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;

/**
 * Geometry and image helpers shared by the screens.
 */
public final class Util {

    private Util() {
    }

    /**
     * Distance along the earth's surface (WGS84 ellipsoid), rounded to whole metres.
     */
    public static int distanceBetweenInMeter(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return Math.round(results[0]);
    }

    /**
     * A tinted copy of the drawable; mutate() keeps the tint off every other user of the same
     * resource. Null when the resource cannot be loaded.
     */
    public static Drawable changeDrawableColor(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    /**
     * Decodes image bytes. Null bytes or bytes that are not an image throw, so no caller goes on
     * with a null bitmap.
     */
    public static Bitmap toBitmap(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("no image bytes");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return bitmap;
    }

    /**
     * Scales the bitmap down so its longer side is at most maxSide, keeping the aspect ratio. A
     * bitmap already small enough is returned as it is; it is never enlarged.
     */
    public static Bitmap resizeByMaximum(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSide || maxSide <= 0) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * JPEG bytes of the bitmap at the given quality (0-100).
     */
    public static byte[] toBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
