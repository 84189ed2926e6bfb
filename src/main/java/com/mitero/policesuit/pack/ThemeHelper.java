package com.mitero.policesuit.pack;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ThemeHelper {
    /** Background of the top bars: a dark blue vertical gradient. */
    public static Drawable createBackgroundDrawable() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1A237E, 0xFF283593});
    }
}
