package com.mitero.policesuit.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * An image placed on the StickerView; its matrix moves, scales and turns it.
 */
public class BitmapSticker {
    final Drawable drawable;
    final Matrix matrix = new Matrix();

    public BitmapSticker(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restore();
    }

    /** Corners on the view in icon order (top-left, top-right, bottom-left, bottom-right), then the centre. */
    float[] points() {
        float w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        float[] pts = {0, 0, w, 0, 0, h, w, h, w / 2, h / 2};
        matrix.mapPoints(pts);
        return pts;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new RectF(drawable.getBounds()).contains(p[0], p[1]);
    }
}
