/*
 * Renders a bitmap into a new ARGB image with a solid border around it, scaling the bitmap to fill
 * the area inside the border.
 */
package com.syrarel.leitea.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {

    /**
     * 画一张 width x height 的图：外圈是 outline 像素宽、颜色为 color 的边框，
     * 边框内是缩放后的 bitmap（bitmap 为 null 时只画边框）
     */
    public static Bitmap getOutlineBitmap(int width, int height, int outline, int color, Bitmap bitmap) {
        // Non-positive sizes fall back to the source bitmap's own size. If there is no bitmap
        // either, the method returns null.
        if ((width <= 0 || height <= 0) && bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        if (outline > 0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // The whole canvas is filled with the border colour first. The scaled image, or a
            // white fill, then covers the centre and leaves a frame outline pixels wide. For
            // example, 100x80 with outline 4 gives an inner rect from (4,4) to (96,76).
            canvas.drawRect(0, 0, width, height, paint);
        }

        Rect inner = new Rect(outline, outline, width - outline, height - outline);
        if (bitmap != null && !bitmap.isRecycled() && inner.width() > 0 && inner.height() > 0) {
            canvas.drawBitmap(bitmap, null, inner, paint);
        } else if (outline > 0 && inner.width() > 0 && inner.height() > 0) {
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(inner, paint);
        }

        return result;
    }
}
