package com.mitero.policesuit.sticker;

import android.view.MotionEvent;

/**
 * Removes the selected sticker when the touch on its icon ends.
 */
public class DeleteIconListener implements RotateIconListener {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.removeSelected();
    }
}
