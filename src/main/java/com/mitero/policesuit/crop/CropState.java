package com.mitero.policesuit.crop;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The crop selection CropDrawView fills and CropPage reads.
 */
public class CropState {
    // Bounding box of the outline in the crop layout's pixels; a zero width means nothing cropped.
    public static int left, top, right, bottom;
    public static Bitmap previewBitmap, croppedBitmap;
    // Closed outlines (first) with the paint they were drawn in (second).
    public static ArrayList<Pair<Path, Paint>> maskPaths = new ArrayList<>();
}
