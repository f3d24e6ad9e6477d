/*
 * Makes the bitmaps the media screens draw: drawable resources drawn at a fixed size, scaled or
 * mirrored copies, blurs through b_2, image files decoded at a reduced sample size, and PNG files
 * written from a bitmap. Every method is static and keeps no state, so the calls can come in any
 * order.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.enrique.stackblur.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import logging.ErrorLogger;

/**
 * Bitmaps for the effect bands, the blurred previews and the images picked for no-crop.
 */
public class BitmapUtils {

    /** Draws the drawable resource onto a new bitmap of the given size. */
    public static Bitmap decodeResource(Context context, int resId, int height, int width) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // Both sides are raised to at least 1 because Bitmap.createBitmap rejects a zero size. The
        // arguments arrive height before width, the reverse of createBitmap's order.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole canvas, so its own aspect ratio is not kept.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap vectorDrawableToBitmap(Context context, int resId, int height, int width) {
        // Vector drawables take the same path, since any Drawable can be drawn onto a canvas.
        return decodeResource(context, resId, height, width);
    }

    /** A copy scaled by sx, sy about px, py: -1 on one axis mirrors it. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float sx, float sy, float px, float py) {
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, px, py);
        // Filtering smooths the copy when the scale is not 1. For example, sx -1 with sy 1 gives a
        // mirrored copy of the same size.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap blur(b_2 stackBlur, Bitmap bitmap, int radius) {
        return stackBlur.blur(bitmap, radius);
    }

    /**
     * Decodes an image file no larger than needed to fill width x height, halving it while both
     * sides stay at least that large.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(uri.getPath(), options);
        int sampleSize = 1;
        // Example: a 4000 x 3000 file with a 1000 x 750 target. Size 1 checks 2000 x 1500 and
        // passes, so it becomes 2. Size 2 checks 1000 x 750 and passes, so it becomes 4. Size 4
        // checks 500, which is under 1000, so 4 is used and the result is about 1000 x 750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(uri.getPath(), options);
    }

    public static void saveAsPng(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored. A failure to open or write is
            // only logged, and the caller gets no signal of it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
    }
}
