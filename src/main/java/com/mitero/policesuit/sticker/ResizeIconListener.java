package com.mitero.policesuit.sticker;

import android.view.MotionEvent;

/**
 * Scales and turns the selected sticker about its centre as the finger moves the icon.
 */
public class ResizeIconListener implements RotateIconListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        stickerView.handleResize(event);
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
    }
}
