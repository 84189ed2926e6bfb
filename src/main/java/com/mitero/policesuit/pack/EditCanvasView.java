package com.mitero.policesuit.pack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Stack;

/**
 * Shows a bitmap fitted in its parent. Zoom mode (the default) drags it with one finger and zooms
 * it with two through transformMatrix; erase mode clears pixels under a round brush and repair
 * mode paints the original pixels back. Strokes are kept in bitmap pixels for undo/redo.
 */
public class EditCanvasView extends View {
    private static final int ZOOM = 0, ERASE = 1, REPAIR = 2;

    /** Maps bitmap pixels onto the view; inverseMatrix maps touch points back onto the bitmap. */
    public Matrix transformMatrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();
    /** Brush; its width is the brush size in screen pixels, eraseRadius is half of it. */
    public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float eraseRadius = 25;
    /** The brush is drawn this many pixels above the finger. */
    public int eraseOffset = 0;
    /** The edited bitmap; the bitmap given to the view is kept untouched for repair and replay. */
    public Bitmap resultBitmap;
    public Stack<Pair<Path, Paint>> undoStack = new Stack<>();
    public Stack<Pair<Path, Paint>> redoStack = new Stack<>();

    private final ViewGroup parent;
    private Bitmap original;
    private int mode = ZOOM;
    private Path path;
    private Paint pathPaint;
    private float lastX, lastY, lastDist, touchX = -1, touchY = -1, strokeX, strokeY;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EditCanvasView(Context context, Bitmap bitmap, ViewGroup parent) {
        super(context);
        this.parent = parent;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(eraseRadius * 2);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(3);
        setBitmap(bitmap);
    }

    /** Replaces the image, drops the stroke history and fits the new image. */
    public void setBitmap(Bitmap bitmap) {
        original = bitmap;
        resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        undoStack.clear();
        redoStack.clear();
        init();
    }

    /** Fits the bitmap, centred, inside the parent; does nothing until the parent has a size. */
    public void init() {
        if (parent.getWidth() == 0 || parent.getHeight() == 0) {
            return;
        }
        transformMatrix.setRectToRect(new RectF(0, 0, original.getWidth(), original.getHeight()),
                new RectF(0, 0, parent.getWidth(), parent.getHeight()), Matrix.ScaleToFit.CENTER);
        transformMatrix.invert(inverseMatrix);
        invalidate();
    }

    public boolean isTransformed() {
        return !transformMatrix.isIdentity();
    }

    public void setEraseMode() {
        mode = ERASE;
    }

    public void setRepairMode() {
        mode = REPAIR;
    }

    /** Leaves erase/repair and returns to zoom mode. */
    public void refresh() {
        mode = ZOOM;
        touchX = -1;
        invalidate();
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        redoStack.push(undoStack.pop());
        redraw();
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        undoStack.push(redoStack.pop());
        redraw();
    }

    // Rebuilds the result from the original by replaying the strokes left on the undo stack.
    private void redraw() {
        resultBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(original, 0, 0, null);
        for (Pair<Path, Paint> stroke : undoStack) {
            canvas.drawPath(stroke.first, stroke.second);
        }
        invalidate();
    }

    // Only the first fit places the image; a later size change (a panel opening) keeps the user's move and zoom.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isTransformed()) {
            init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(resultBitmap, transformMatrix, bitmapPaint);
        if (mode != ZOOM && touchX >= 0) {
            canvas.drawCircle(touchX, touchY - eraseOffset, eraseRadius, cursorPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == ZOOM) {
            zoom(event);
            return true;
        }
        // The brush point, moved up by the offset, in bitmap pixels.
        float[] p = {event.getX(), event.getY() - eraseOffset};
        inverseMatrix.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(p[0], p[1]);
                path.lineTo(p[0], p[1]);
                strokeX = p[0];
                strokeY = p[1];
                pathPaint = new Paint(strokePaint);
                pathPaint.setStrokeWidth(eraseRadius * 2 / transformMatrix.mapRadius(1));
                if (mode == ERASE) {
                    pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    pathPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (path == null) {
                    return true;
                }
                path.lineTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (path == null) {
                    return true;
                }
                undoStack.push(new Pair<>(path, pathPaint));
                redoStack.clear();
                path = null;
                touchX = -1;
                invalidate();
                return true;
            default:
                return true;
        }
        // Only the piece added since the last point is drawn; the whole path is kept for undo/redo.
        Path piece = new Path();
        piece.moveTo(strokeX, strokeY);
        piece.lineTo(p[0], p[1]);
        new Canvas(resultBitmap).drawPath(piece, pathPaint);
        strokeX = p[0];
        strokeY = p[1];
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    // One finger drags the image, two fingers zoom it about their midpoint.
    private void zoom(MotionEvent event) {
        int n = event.getPointerCount();
        float x = event.getX(0), y = event.getY(0), dist = 0;
        if (n > 1) {
            x = (x + event.getX(1)) / 2;
            y = (y + event.getY(1)) / 2;
            dist = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            transformMatrix.postTranslate(x - lastX, y - lastY);
            if (n > 1 && lastDist > 0 && dist > 0) {
                transformMatrix.postScale(dist / lastDist, dist / lastDist, x, y);
            }
            transformMatrix.invert(inverseMatrix);
            invalidate();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The remaining finger takes over the drag without a jump.
            int keep = event.getActionIndex() == 0 ? 1 : 0;
            x = event.getX(keep);
            y = event.getY(keep);
            dist = 0;
        }
        lastX = x;
        lastY = y;
        lastDist = dist;
    }
}
