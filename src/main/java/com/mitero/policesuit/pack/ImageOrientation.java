package com.mitero.policesuit.pack;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageOrientation {
    /** Turns the bitmap decoded from the file upright by the file's EXIF orientation. */
    public static Bitmap rotateByExif(File file, Bitmap bitmap) throws IOException {
        int degrees = new ExifInterface(file.getPath()).getRotationDegrees();
        return degrees == 0 ? bitmap : ImageUtils.rotateBitmap(bitmap, degrees);
    }
}
