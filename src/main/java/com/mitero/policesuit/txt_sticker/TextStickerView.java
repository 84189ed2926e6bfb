/*
 * Wraps a centred TextView in a FrameLayout whose white stroked background doubles as the
 * selection frame: a background present means selected. Each touch event goes first to a
 * GestureDetector, which turns a single tap into select or deselect and a double tap into an edit
 * request, and then drives a drag by setting the translation. Because the selection lives only in
 * whether the background is set, hideControls both hides the frame and deselects. The frame is set
 * in the constructor, so a new sticker starts selected.
 */
package com.mitero.policesuit.txt_sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A text box the finger drags around its parent. A tap selects it (its frame shows) or, when
 * selected, deselects it; a double tap asks for an edit. Its width is fixed at 200dp.
 */
public class TextStickerView extends FrameLayout {

    public interface TextStickerListener {
        void onSelect(TextStickerView textStickerView);

        void onDeselect(TextStickerView textStickerView);

        void onDoubleTap(TextStickerView textStickerView);
    }

    /**
     * Public, so callers can style the text directly without going through the setters below.
     */
    public TextView textView;
    private final TextStickerListener listener;
    private final GestureDetector gestureDetector;
    /**
     * One drawable, reused each time the frame is shown again.
     */
    private final GradientDrawable frame = new GradientDrawable();
    /**
     * Holds only what setColorText stored; it stays 0 until that is called.
     */
    private int colorText;
    // finger position in the parent and the view's translation when the touch began
    private float downX, downY, startX, startY;

    public TextStickerView(Context context, TextStickerListener listener) {
        super(context);
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new FrameLayout.LayoutParams((int) (200 * density), LayoutParams.WRAP_CONTENT));
        frame.setStroke((int) (2 * density), Color.WHITE);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // The float overload of setTextSize uses scaled pixels, so this is 24sp.
        textView.setTextSize(24);
        int pad = (int) (8 * density);
        textView.setPadding(pad, pad, pad, pad);
        addView(textView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackground(frame);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A background present means the sticker is selected, so a tap on it deselects.
                if (getBackground() != null) {
                    hideControls();
                    listener.onDeselect(TextStickerView.this);
                } else {
                    // the listener may hide every sticker's frame first, so this one shows it after
                    listener.onSelect(TextStickerView.this);
                    setBackground(frame);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap(TextStickerView.this);
                return true;
            }
        });
    }

    public void setstring(String text) {
        textView.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setColorText(int color) {
        colorText = color;
        textView.setTextColor(color);
    }

    public int getColorText() {
        return colorText;
    }

    public void hideControls() {
        setBackground(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Event coordinates are relative to this view, which moves under the finger; adding the
        // view's position turns them into parent coordinates that stay fixed while it moves.
        float x = getX() + event.getX(), y = getY() + event.getY();
        // Down saves the finger and the starting translation; moves then set the translation from
        // that start plus the total finger offset, e.g. 30px right gives startX + 30.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            startX = getTranslationX();
            startY = getTranslationY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setTranslationX(startX + x - downX);
            setTranslationY(startY + y - downY);
        }
        // Every event is consumed, so the parent never sees this sticker's touches.
        return true;
    }
}
