// Stand-in for the CameraView library (a device camera): a plain View whose takePicture() hands its callbacks a JPEG
// of a plain frame of the view's size.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends View {
    private final List<Callback> callbacks = new ArrayList<>();
    private int facing = 0;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Opens no camera, unlike the library's start(), which opens the device camera; stop()
     * likewise releases nothing.
     */
    public void start() {
    }

    public void stop() {
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void takePicture() {
        Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.eraseColor(facing == 1 ? Color.rgb(200, 160, 120) : Color.rgb(120, 160, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, jpeg.toByteArray());
        }
    }

    public abstract static class Callback {
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
