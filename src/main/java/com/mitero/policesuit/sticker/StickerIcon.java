package com.mitero.policesuit.sticker;

import android.graphics.drawable.Drawable;

/**
 * A handle drawn at one corner of the selected sticker: position 0 top-left, 1 top-right,
 * 2 bottom-left, 3 bottom-right. A touch on it goes to its icon event.
 */
public class StickerIcon {
    final Drawable drawable;
    final int position;
    RotateIconListener iconEvent;

    public StickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setIconEvent(RotateIconListener iconEvent) {
        this.iconEvent = iconEvent;
    }
}
