package com.mitero.policesuit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Transparent overlay on the crop layout: a finger draws a freehand outline, which is closed on
 * release and becomes the crop selection in CropState. The magnifier shows the area under the finger.
 */
public class CropDrawView extends View {
    // Outline paint; CropPage makes it transparent before it captures the layout.
    public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int ZOOM_RADIUS = 50, ZOOM_SCALE = 2;
    private Path path = new Path();
    private ImageView zoom;
    private RelativeLayout main;
    private Bitmap snapshot, zoomBitmap;

    // width and height are the overlay's layout size (-1, -1: fill the layout)
    public CropDrawView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.RED);
    }

    // The image view over the photo; it lies in main, so the magnifier's capture of main covers it.
    public void setIb(ImageView ib) {
    }

    public void setZoom(ImageView zoom) {
        this.zoom = zoom;
    }

    // The layout holding the photo; the magnifier is cut from a capture of it.
    public void setMain(RelativeLayout main) {
        this.main = main;
    }

    public void clear() {
        path = new Path();
        CropState.maskPaths.clear();
        CropState.left = CropState.top = CropState.right = CropState.bottom = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new outline replaces the old one.
                clear();
                path.moveTo(x, y);
                snapshot = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
                main.draw(new Canvas(snapshot));
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.close();
                CropState.maskPaths.add(new Pair<>(path, paint));
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                CropState.left = (int) bounds.left;
                CropState.top = (int) bounds.top;
                CropState.right = (int) Math.ceil(bounds.right);
                CropState.bottom = (int) Math.ceil(bounds.bottom);
                zoom.setVisibility(View.INVISIBLE);
                invalidate();
                return true;
        }
        showZoom(x, y);
        invalidate();
        return true;
    }

    // Draws the photo and outline around (x, y) enlarged into the magnifier.
    private void showZoom(float x, float y) {
        if (zoomBitmap == null) {
            zoomBitmap = Bitmap.createBitmap(2 * ZOOM_RADIUS * ZOOM_SCALE, 2 * ZOOM_RADIUS * ZOOM_SCALE, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(zoomBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(ZOOM_SCALE, ZOOM_SCALE);
        canvas.translate(ZOOM_RADIUS - x, ZOOM_RADIUS - y);
        canvas.drawBitmap(snapshot, 0, 0, null);
        canvas.drawPath(path, paint);
        zoom.setImageBitmap(zoomBitmap);
        zoom.setVisibility(View.VISIBLE);
    }
}
