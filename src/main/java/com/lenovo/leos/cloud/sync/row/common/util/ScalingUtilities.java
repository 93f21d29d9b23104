package com.lenovo.leos.cloud.sync.row.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/**
 * Decodes images scaled to a target box.
 */
public final class ScalingUtilities {

    /** How an image is put into the box. */
    public enum ScalingLogic {
        /** The whole image fits inside the box, keeping its aspect ratio. */
        FIT
    }

    private ScalingUtilities() {
    }

    /**
     * An app icon scaled to fit Devices.iconWidth x Devices.iconHeight; null if it cannot be
     * decoded.
     */
    public static Bitmap createIconScaledBitmap(InputStream in, ScalingLogic logic) {
        Bitmap src = BitmapFactory.decodeStream(in);
        if (src == null) {
            return null;
        }
        float scale = fitScale(src, Devices.iconWidth, Devices.iconHeight);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
    }

    /**
     * A width x height thumbnail with the image fitted and centred in it; null if it cannot be
     * decoded.
     */
    public static Bitmap createSquareScaledThumbnail(byte[] image, ScalingLogic logic, int width,
            int height) {
        Bitmap src = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (src == null) {
            return null;
        }
        float scale = fitScale(src, width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(thumbnail).drawBitmap(scaled, (width - scaled.getWidth()) / 2f,
                (height - scaled.getHeight()) / 2f, null);
        return thumbnail;
    }

    private static float fitScale(Bitmap src, int width, int height) {
        return Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
    }
}
