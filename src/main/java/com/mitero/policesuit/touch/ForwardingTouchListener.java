package com.mitero.policesuit.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands each touch to the wrapped listener, then lets one finger move the touched view and two
 * fingers scale it. Points are taken in the parent's coordinates, so moving the view under the
 * finger does not disturb the drag.
 */
public class ForwardingTouchListener implements View.OnTouchListener {
    private final View.OnTouchListener listener;
    private float lastX, lastY, lastSpacing;

    public ForwardingTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        listener.onTouch(view, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setLast(view, event, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(view, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // carry on dragging with a finger that stays down
                setLast(view, event, event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // the point is taken before the move, so it stays this move's end in the parent
                    float[] p = inParent(view, event, 0);
                    view.setTranslationX(view.getTranslationX() + p[0] - lastX);
                    view.setTranslationY(view.getTranslationY() + p[1] - lastY);
                    lastX = p[0];
                    lastY = p[1];
                } else {
                    float spacing = spacing(view, event);
                    if (lastSpacing > 0) {
                        view.setScaleX(view.getScaleX() * spacing / lastSpacing);
                        view.setScaleY(view.getScaleY() * spacing / lastSpacing);
                    }
                    lastSpacing = spacing;
                }
                break;
        }
        return true;
    }

    private void setLast(View view, MotionEvent event, int index) {
        float[] p = inParent(view, event, index);
        lastX = p[0];
        lastY = p[1];
    }

    private static float[] inParent(View view, MotionEvent event, int index) {
        float[] p = {event.getX(index), event.getY(index)};
        view.getMatrix().mapPoints(p);
        return p;
    }

    private static float spacing(View view, MotionEvent event) {
        float[] a = inParent(view, event, 0), b = inParent(view, event, 1);
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
}
