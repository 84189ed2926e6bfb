/*
 * A TextView that, when inflated from layout XML through its only constructor, loads the
 * app_font.ttf asset and sets it as its typeface.
 */
package com.mitero.policesuit.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class CustomApp_fontTextView extends TextView {

    public CustomApp_fontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "app_font.ttf");
        setTypeface(tf);
    }
}
