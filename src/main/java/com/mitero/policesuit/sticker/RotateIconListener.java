package com.mitero.policesuit.sticker;

import android.view.MotionEvent;

/**
 * What a sticker icon does with the touch that starts on it. StickerView hands it the down, move
 * and up events of that touch.
 */
public interface RotateIconListener {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
