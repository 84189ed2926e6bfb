/*
 * Robolectric tests for the eraser screen and for the editor buttons that send its photo canvas to
 * crop, erase, gallery and camera and take the result back. Pages are chained by hand: next builds
 * an activity from the intent the previous page started, and back delivers the child's result code
 * and intent to the parent. Pixel checks read the canvas's result bitmap through its inverse
 * matrix, so they test the image under a screen point rather than the screen itself. The tests
 * also check which static field, EraserPage.bitmap or CropPage.bitmap, holds the result.
 */
package com.mitero.policesuit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.cameraview.CameraView;
import com.mitero.policesuit.pack.EditCanvasView;
import com.mitero.policesuit.page.CropPage;
import com.mitero.policesuit.page.EditorPage;
import com.mitero.policesuit.page.EraserPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J8 (eraser page) and J10 (the editor's crop, erase, gallery and camera buttons). */
@RunWith(RobolectricTestRunner.class)
public class EraserJobsTest {

    @Test
    public void eraserZoomsErasesRepairsUndoesAndHandsBack() {
        EraserPage eraser = openEraser();
        EditCanvasView canvas = canvas(eraser, R.id.flEraser);
        // Screen centre of the canvas; the strokes and pixel reads below are placed relative to
        // it.
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // Zoom mode: one finger drags the image, two fingers moving apart zoom it
        float[] origin = {0, 0};
        // The image origin on screen and the current scale, the mapped length of a radius of 1,
        // before any gesture.
        canvas.transformMatrix.mapPoints(origin);
        float scale = canvas.transformMatrix.mapRadius(1);
        // One finger moving by 30,20 in zoom mode pans the image by the same amount.
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(canvas, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        float[] moved = {0, 0};
        canvas.transformMatrix.mapPoints(moved);
        assertEquals(origin[0] + 30, moved[0], 0.5f);
        assertEquals(origin[1] + 20, moved[1], 0.5f);
        // Pinch around the centre: the fingers start 50 apart and end 100 apart, so the scale
        // doubles.
        touch(canvas, MotionEvent.ACTION_DOWN, cx - 25, cy);
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 25, cy, cx + 25, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, cx - 50, cy, cx + 50, cy);
        assertEquals(scale * 2, canvas.transformMatrix.mapRadius(1), 0.01f);
        // The untouched image is opaque at the centre.
        assertEquals(255, alphaAt(canvas, cx, cy));

        // Erase with the brush 40 px above the finger, then repair the same spot; picking Erase
        // shows the sliders and shrinks the canvas, which keeps the zoom
        eraser.findViewById(R.id.imgEr).performClick();
        idle(100);
        assertEquals(scale * 2, canvas.transformMatrix.mapRadius(1), 0.01f);
        ((SeekBar) eraser.findViewById(R.id.sbEraserOffset)).setProgress(20);
        // The stroke is made 40 px below the point it must change, to match offset progress 20.
        stroke(canvas, cx, cy + 40);
        assertEquals(0, alphaAt(canvas, cx, cy));
        eraser.findViewById(R.id.imgRpr).performClick();
        stroke(canvas, cx, cy + 40);
        // Repair restores the original pixel, so alpha is back to 255.
        assertEquals(255, alphaAt(canvas, cx, cy));

        // Undo takes back the repair, then the erase; redo brings the erase back first
        eraser.findViewById(R.id.imgUd).performClick();
        assertEquals(0, alphaAt(canvas, cx, cy));
        eraser.findViewById(R.id.imgUd).performClick();
        assertEquals(255, alphaAt(canvas, cx, cy));
        eraser.findViewById(R.id.imgRd).performClick();
        assertEquals(0, alphaAt(canvas, cx, cy));
        // A new stroke clears the redo history
        eraser.findViewById(R.id.imgEr).performClick();
        stroke(canvas, cx, cy);
        // A fresh stroke after a redo empties redoStack.
        assertTrue(canvas.redoStack.isEmpty());

        // Opened from the home flow (not from crop): the result goes back through EraserPage.bitmap
        eraser.findViewById(R.id.imgApply).performClick();
        // The same object, as assertSame checks: the page hands over the canvas's own result
        // bitmap.
        assertSame(canvas.resultBitmap, EraserPage.bitmap);
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void eraserRefusesEmptyHistoryAndSmallBrushes() {
        EraserPage eraser = openEraser();
        // Each button with empty history shows its toast.
        eraser.findViewById(R.id.imgUd).performClick();
        assertTrue(ShadowToast.showedToast("Nothing to undo"));
        eraser.findViewById(R.id.imgRd).performClick();
        assertTrue(ShadowToast.showedToast("Nothing to redo"));
        eraser.findViewById(R.id.imgReset).performClick();
        assertTrue(ShadowToast.showedToast("Nothing to reset"));

        EditCanvasView canvas = canvas(eraser, R.id.flEraser);
        SeekBar size = eraser.findViewById(R.id.sbEraserSize);
        // Setting 60 and then 25 leaves the brush at 60: 25 is refused, so the stroke width stays
        // 60 and the erase radius stays at half of it, 30.
        size.setProgress(60);
        size.setProgress(25);
        assertEquals(60, canvas.strokePaint.getStrokeWidth(), 0);
        assertEquals(30, canvas.eraseRadius, 0);

        // After a stroke, reset rebuilds the canvas from the untouched input
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        eraser.findViewById(R.id.imgEr).performClick();
        stroke(canvas, cx, cy);
        // Reset puts a new canvas view in the container, so the old reference must not be reused;
        // the new canvas has empty history and an opaque centre again.
        eraser.findViewById(R.id.imgReset).performClick();
        idle(100);
        EditCanvasView fresh = canvas(eraser, R.id.flEraser);
        assertNotEquals(canvas, fresh);
        assertTrue(fresh.undoStack.isEmpty());
        assertEquals(255, alphaAt(fresh, cx, cy));
    }

    @Test
    public void editorButtonsBringNewImagesIntoTheCanvas() {
        EditorPage editor = AppFlow.openEditor();
        EditCanvasView canvas = canvas(editor, R.id.imgBg1);
        // Width before the crop, to show that the crop replaced the bitmap.
        int oldWidth = canvas.resultBitmap.getWidth();

        // Crop: the canvas image goes to CropPage, which returns straight to the editor
        editor.onClickEditor(editor.findViewById(R.id.imgCrop));
        // A long idle so the work started by the crop button finishes before its intent is read.
        idle(1500);
        CropPage crop = next(editor, CropPage.class);
        // Outlines a 40 by 40 box; applying it changes the canvas width.
        AppFlow.drawOutline(crop, 20, 20, 60, 60);
        crop.findViewById(R.id.imgApply).performClick();
        idle(200);
        back(crop, editor);
        assertNotEquals(oldWidth, canvas.resultBitmap.getWidth());
        assertTrue(canvas.resultBitmap.sameAs(CropPage.bitmap));

        // Erase: the canvas image goes to EraserPage, the erased result comes back
        editor.onClickEditor(editor.findViewById(R.id.imgErase));
        EraserPage eraser = next(editor, EraserPage.class);
        EditCanvasView erased = canvas(eraser, R.id.flEraser);
        eraser.findViewById(R.id.imgEr).performClick();
        stroke(erased, erased.getWidth() / 2f, erased.getHeight() / 2f);
        eraser.findViewById(R.id.imgApply).performClick();
        back(eraser, editor);
        assertTrue(canvas.resultBitmap.sameAs(erased.resultBitmap));
        // The erased centre is now transparent in the editor's canvas too.
        assertEquals(0, alphaAt(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f));

        // Gallery: the pick goes through crop and erase, the result back through CropPage.bitmap
        editor.onClickEditor(editor.findViewById(R.id.imgGallery));
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The pick returns a file Uri of a new 300 by 400 photo, which the editor passes on to
        // crop.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AppFlow.makePhoto(300, 400))));
        idle(200);
        cropAndErase(editor);
        assertTrue(canvas(editor, R.id.imgBg1).resultBitmap.sameAs(CropPage.bitmap));

        // Camera: the panel opens, a capture closes it and goes through crop and erase
        editor.onClickEditor(editor.findViewById(R.id.imgCamera));
        idle(100);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llCamera).getVisibility());
        editor.onClickEditor(editor.findViewById(R.id.imgFlip));
        // After the flip, the camera's facing is 1.
        assertEquals(1, ((CameraView) editor.findViewById(R.id.cameraView)).getFacing());
        editor.onClickEditor(editor.findViewById(R.id.imgCapture));
        // The capture and its picture callback run during the idle; the panel closes and an intent
        // for CropPage is queued.
        idle(600);
        assertEquals(View.GONE, editor.findViewById(R.id.llCamera).getVisibility());
        cropAndErase(editor);
        assertTrue(canvas(editor, R.id.imgBg1).resultBitmap.sameAs(CropPage.bitmap));
    }

    // Crops and erases the image the editor sent to CropPage; the eraser hands back via CropPage.bitmap
    private static void cropAndErase(EditorPage editor) {
        CropPage crop = next(editor, CropPage.class);
        EraserPage eraser = AppFlow.cropToEraser(crop);
        // Set while the eraser was reached through crop, and cleared by apply.
        assertTrue(EraserPage.cameFromCrop);
        eraser.findViewById(R.id.imgApply).performClick();
        assertFalse(EraserPage.cameFromCrop);
        // Reached from crop, apply puts the canvas's own bitmap into CropPage.bitmap.
        assertSame(canvas(eraser, R.id.flEraser).resultBitmap, CropPage.bitmap);
        // Results go back one page at a time: eraser to crop, then crop to editor.
        back(eraser, crop);
        back(crop, editor);
    }

    private static EraserPage openEraser() {
        // A 400 by 300 photo goes from home through a gallery pick and crop to the eraser.
        return AppFlow.cropToEraser(AppFlow.openCropFromGallery(AppFlow.launchHome(), AppFlow.makePhoto(400, 300)));
    }

    private static void idle(long ms) {
        // Makes AsyncTask work run inline, then advances the paused main looper by ms.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // setup() runs the lifecycle through resume and makes the activity visible before the test
        // touches its views.
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        idle(200);
        return activity;
    }

    private static void back(Activity child, Activity parent) {
        // The child's own intent serves as the request; the result code and data are those the
        // child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(200);
    }

    private static EditCanvasView canvas(Activity page, int container) {
        // The canvas is the first child of the given container.
        return (EditCanvasView) ((ViewGroup) page.findViewById(container)).getChildAt(0);
    }

    private static int alphaAt(EditCanvasView canvas, float x, float y) {
        float[] p = {x, y};
        // Maps the screen point back to bitmap pixels; for example, after a 2x zoom, screen points
        // 10 px apart are 5 pixels apart in the bitmap. The int cast truncates.
        canvas.inverseMatrix.mapPoints(p);
        return Color.alpha(canvas.resultBitmap.getPixel((int) p[0], (int) p[1]));
    }

    private static void stroke(View view, float x, float y) {
        // A short horizontal stroke, 20 px long and centred on (x, y), made with two moves.
        touch(view, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 10, y);
        touch(view, MotionEvent.ACTION_UP, x + 10, y);
    }

    // A touch event with one pointer per (x, y) pair
    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event has time 0; the remaining arguments are zero state and flags with precision
        // 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
