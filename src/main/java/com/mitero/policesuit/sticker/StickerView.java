/*
 * Keeps an ordered list of bitmap stickers, draws them in list order, and lets a touch pick the
 * selected one, drag it, or hand the gesture to one of its corner icons. The down event saves the
 * finger, the sticker's matrix and its centre, and every later move rebuilds the matrix from that
 * saved copy instead of adding to the current one. An icon's event receives this view, so it can
 * reach handleRotate, handleResize or removeSelected, which all rely on that saved state. The
 * listener is called with no null check on add, selection, gesture end and removal, so it must be
 * set before any of these happen.
 */
package com.mitero.policesuit.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws bitmap stickers. A touch selects the top sticker under the finger and drags it; the
 * selected one shows a border and its icons at the corners, and a touch on an icon goes to the
 * icon's event. A touch on no sticker deselects and is left to the views below.
 */
public class StickerView extends View {

    public interface StickerChangeListener {
        void onStickerChanged(StickerEvent stickerEvent);
    }

    /**
     * Drawing order: the last element is drawn on top, which is why the down search walks the list
     * from its end.
     */
    private final List<BitmapSticker> stickers = new ArrayList<>();
    /**
     * Each icon's position is a corner number; position * 2 and position * 2 + 1 index the x and y
     * of that corner in points().
     */
    private List<StickerIcon> icons = new ArrayList<>();
    /**
     * Null when nothing is selected; only this sticker gets the border and the icons in onDraw.
     */
    private BitmapSticker selected;
    /**
     * Set on down when the finger lands on an icon, so that move and up go to that icon's event
     * instead of dragging the sticker.
     */
    private StickerIcon touchedIcon;
    private StickerChangeListener listener;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Icons are drawn 2 * iconRadius wide and hit within 1.5 * iconRadius: at density 2 that is
     * 24px radius, a 48px icon and a 36px touch circle.
     */
    private final float iconRadius;
    // state at the start of the touch: finger, sticker matrix and sticker centre
    private float downX, downY;
    private final Matrix downMatrix = new Matrix();
    private float centreX, centreY;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconRadius = 12 * getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2);
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public void setOnStickerChangeListener(StickerChangeListener listener) {
        this.listener = listener;
    }

    /** Adds the sticker in the middle of the view and selects it. */
    public void addSticker(BitmapSticker sticker) {
        float[] pts = sticker.points();
        // Indices 8 and 9 of points() hold the centre, so this moves the centre to the view's
        // middle; before layout the width and height are 0 and the sticker is centred on (0, 0).
        sticker.matrix.postTranslate(getWidth() / 2f - pts[8], getHeight() / 2f - pts[9]);
        stickers.add(sticker);
        selected = sticker;
        changed();
    }

    public void clearSelection() {
        selected = null;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** Turns the selected sticker about its centre by the angle the finger has swept since the touch began. */
    public void handleRotate(MotionEvent event) {
        transformSelected(event, false);
    }

    void handleResize(MotionEvent event) {
        transformSelected(event, true);
    }

    /**
     * With no selection, remove(null) leaves the list as it is and the listener gets an event
     * carrying null.
     */
    void removeSelected() {
        stickers.remove(selected);
        BitmapSticker removed = selected;
        selected = null;
        listener.onStickerChanged(new StickerEvent(removed));
        invalidate();
    }

    /**
     * Rebuilds the matrix from downMatrix each time: an optional scale by the ratio of finger
     * distances from the centre, then a rotation by the change in angle. Example: down at (cx +
     * 100, cy), now at (cx, cy + 200) gives a scale of 2 and atan2(200, 0) - atan2(0, 100) = 90
     * degrees.
     */
    private void transformSelected(MotionEvent event, boolean scale) {
        if (selected == null) {
            return;
        }
        float dx0 = downX - centreX, dy0 = downY - centreY;
        float dx = event.getX() - centreX, dy = event.getY() - centreY;
        selected.matrix.set(downMatrix);
        // A touch that began exactly on the centre has distance 0, so the scale is skipped rather
        // than dividing by zero.
        if (scale && Math.hypot(dx0, dy0) > 0) {
            float f = (float) (Math.hypot(dx, dy) / Math.hypot(dx0, dy0));
            selected.matrix.postScale(f, f, centreX, centreY);
        }
        float degrees = (float) Math.toDegrees(Math.atan2(dy, dx) - Math.atan2(dy0, dx0));
        selected.matrix.postRotate(degrees, centreX, centreY);
        invalidate();
    }

    private void changed() {
        listener.onStickerChanged(new StickerEvent(selected));
        invalidate();
    }

    private StickerIcon iconAt(float x, float y) {
        if (selected == null) {
            return null;
        }
        float[] pts = selected.points();
        for (StickerIcon icon : icons) {
            // Compares against a circle 1.5 times the drawn radius, so the touch area is larger
            // than the icon; the first icon in list order wins where circles overlap.
            if (Math.hypot(x - pts[icon.position * 2], y - pts[icon.position * 2 + 1]) <= iconRadius * 1.5) {
                return icon;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Icons are tested before stickers, so an icon overhanging another sticker still
                // takes the touch.
                touchedIcon = iconAt(x, y);
                if (touchedIcon == null) {
                    selected = null;
                    // The loop stops at the first hit, and going from the end makes that the
                    // topmost sticker under the finger.
                    for (int i = stickers.size() - 1; i >= 0 && selected == null; i--) {
                        if (stickers.get(i).contains(x, y)) {
                            selected = stickers.get(i);
                        }
                    }
                    if (selected == null) {
                        invalidate();
                        // Returning false on down means this view gets no further events of the
                        // gesture, and the touch goes to the views below.
                        return false;
                    }
                }
                downX = x;
                downY = y;
                // The saved matrix and centre are what transformSelected and the drag start from
                // on every move.
                downMatrix.set(selected.matrix);
                float[] pts = selected.points();
                centreX = pts[8];
                centreY = pts[9];
                if (touchedIcon != null) {
                    touchedIcon.iconEvent.onActionDown(this, event);
                } else {
                    // Only a plain selection tells the listener here; an icon gesture tells it on
                    // up instead.
                    changed();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchedIcon != null) {
                    touchedIcon.iconEvent.onActionMove(this, event);
                } else if (selected != null) {
                    // The drag is the total offset from the down point applied to the saved
                    // matrix, so repeated moves never add up rounding error.
                    selected.matrix.set(downMatrix);
                    selected.matrix.postTranslate(x - downX, y - downY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null) {
                    StickerIcon icon = touchedIcon;
                    touchedIcon = null;
                    icon.iconEvent.onActionUp(this, event);
                }
                // Every gesture that ends with a sticker still selected reports it; after
                // removeSelected the selection is null, so a removal reports only once.
                if (selected != null) {
                    changed();
                }
                return true;
        }
        // Other actions, such as cancel, are consumed without changing anything.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (BitmapSticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (selected == null) {
            return;
        }
        float[] p = selected.points();
        // drawLines takes separate point pairs, so each corner appears twice; the outline runs
        // corners 0, 1, 3, 2 and back to 0.
        canvas.drawLines(new float[]{p[0], p[1], p[2], p[3], p[2], p[3], p[6], p[7],
                p[6], p[7], p[4], p[5], p[4], p[5], p[0], p[1]}, borderPaint);
        for (StickerIcon icon : icons) {
            // The icon is centred on its corner, with coordinates truncated to whole pixels for
            // the bounds.
            int cx = (int) p[icon.position * 2], cy = (int) p[icon.position * 2 + 1], r = (int) iconRadius;
            icon.drawable.setBounds(cx - r, cy - r, cx + r, cy + r);
            icon.drawable.draw(canvas);
        }
    }
}
