package com.mitero.policesuit.sticker;

/**
 * Handed to StickerView.StickerChangeListener after a change; holds the sticker changed.
 */
public class StickerEvent {
    final BitmapSticker sticker;

    StickerEvent(BitmapSticker sticker) {
        this.sticker = sticker;
    }
}
