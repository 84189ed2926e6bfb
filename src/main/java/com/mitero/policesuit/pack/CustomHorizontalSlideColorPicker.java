/*
 * Draws a horizontal strip that blends eight colour stops, from white through the hues to black,
 * and keeps one selected colour with a ring over it. A touch turns the finger's x into a colour by
 * mixing the two nearest stops and passes it to the listener. setColor goes the other way and
 * searches the strip for the closest column. The marker depends on the view width, so it is
 * recomputed whenever the size changes.
 */
package com.mitero.policesuit.pack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal strip of colours (white, the hues, black). Touching or sliding picks the colour
 * under the finger and reports it as a decimal string; a ring marks the current colour.
 */
public class CustomHorizontalSlideColorPicker extends View {

    public interface ColorChangeListener {
        void onColorChanged(String color);
    }

    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    private int color = Color.WHITE;
    private float markerX;

    public CustomHorizontalSlideColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.DKGRAY);
        // Three density-independent pixels, converted to screen pixels for the ring's stroke.
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the marker to the point of the strip nearest to this colour. */
    public void setColor(int color) {
        this.color = color;
        markerX = nearestX(color);
        invalidate();
    }

    /** The strip's colour at x, mixed linearly between the two nearest stops. */
    private int colorAt(float x) {
        // Worked example: at width 701, x = 350 gives f = 350 / 700 * 7 = 3.5, so i = 3 (green)
        // and t = 0.5, and mixing green with cyan gives rgb(0, 255, 128). x is clamped to the
        // strip, and i is capped at 6 so that the last column mixes magenta and black at t = 1.
        float f = Math.max(0, Math.min(1, x / Math.max(1, getWidth() - 1))) * (COLORS.length - 1);
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private int nearestX(int color) {
        int best = 0, bestDistance = Integer.MAX_VALUE;
        // Tries every column and keeps the first one with the smallest squared RGB distance;
        // before layout the width is 0 and the result is 0, which onSizeChanged later corrects.
        for (int x = 0; x < getWidth(); x++) {
            int c = colorAt(x);
            int dr = Color.red(c) - Color.red(color), dg = Color.green(c) - Color.green(color), db = Color.blue(c) - Color.blue(color);
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = x;
            }
        }
        return best;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stops are spread evenly from 0 to w - 1, the same spacing colorAt assumes, so the drawn
        // colour matches the reported one.
        stripPaint.setShader(new LinearGradient(0, 0, w - 1, 0, COLORS, null, Shader.TileMode.CLAMP));
        markerX = nearestX(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        canvas.drawRect(0, h / 4, getWidth(), h * 3 / 4, stripPaint);
        canvas.drawCircle(markerX, h / 2, h / 2 - markerPaint.getStrokeWidth(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            color = colorAt(event.getX());
            markerX = Math.max(0, Math.min(getWidth() - 1, event.getX()));
            // The colour is sent as a signed decimal int, so white arrives as -1.
            listener.onColorChanged(String.valueOf(color));
            invalidate();
        }
        return true;
    }
}
