/*
 * Robolectric checks of CropPage, reached through AppFlow from the home screen with a generated
 * 400×300 photo. Each test draws an outline or taps the apply, rotate or back button, then idles
 * the main looper so posted work runs. It then inspects the static bitmaps CropPage.bitmap and
 * EraserPage.bitmap, CropState.maskPaths, the toasts and the started activity.
 * SuitSelectPage.capturedPhotoPath is static state that one test sets and clears again.
 */
package com.mitero.policesuit.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitero.policesuit.AppFlow;
import com.mitero.policesuit.R;
import com.mitero.policesuit.page.CropPage;
import com.mitero.policesuit.page.EraserPage;
import com.mitero.policesuit.page.SuitSelectPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropJobsTest {

    private static CropPage open(File photo) {
        return AppFlow.openCropFromGallery(AppFlow.launchHome(), photo);
    }

    private static void apply(CropPage crop) {
        crop.findViewById(R.id.imgApply).performClick();
        // Idling lets the toast or activity start that the click posted take place before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isPhotoRed(int pixel) {
        // A cleared pixel has alpha 0 and fails this check, so it tells the kept photo area apart
        // from the transparent area outside the outline.
        return Color.alpha(pixel) == 255 && Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }

    // J7: a gallery photo outlined (magnifier hidden until the finger draws, then under it) and
    // applied comes out cropped to the outline's bounds, transparent outside it, and EraserPage gets it.
    @Test
    public void outlinedPartIsCutOutForTheEraser() {
        CropPage crop = open(AppFlow.makePhoto(400, 300));
        ViewGroup layout = crop.findViewById(R.id.rlHome);
        ImageView zoom = crop.findViewById(R.id.imgZoomDraw);
        assertEquals(View.INVISIBLE, zoom.getVisibility());
        // The last child of rlHome is the topmost view, so it receives the touch; obtain() takes
        // downTime, eventTime, action, x, y and metaState, making this a finger-down at (60, 50).
        layout.getChildAt(layout.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 50, 0));
        assertEquals(View.VISIBLE, zoom.getVisibility());
        Bitmap zoomed = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
        assertTrue(isPhotoRed(zoomed.getPixel(zoomed.getWidth() / 4, zoomed.getHeight() / 4)));

        EraserPage eraser = AppFlow.cropToEraser(crop);
        assertEquals(View.INVISIBLE, zoom.getVisibility());
        Bitmap out = EraserPage.bitmap;
        assertEquals(100, out.getWidth());
        assertEquals(80, out.getHeight());
        // Pixels (3,3) and (96,76) lie near opposite corners of the 100×80 result and are
        // transparent, while the centre (50,40) keeps the photo, so the outline's inside and
        // outside are told apart within its bounding box.
        assertEquals(0, Color.alpha(out.getPixel(3, 3)));
        assertEquals(0, Color.alpha(out.getPixel(96, 76)));
        assertTrue(isPhotoRed(out.getPixel(50, 40)));
        assertFalse(eraser.isFinishing());

        // the eraser backs out while the crop is already closing: the photo reloads without a dialog
        crop.finish();
        shadowOf(crop).receiveResult(eraser.getIntent(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applyNeedsAnOutlineWiderThanFivePixels() {
        CropPage crop = open(AppFlow.makePhoto(400, 300));
        apply(crop);
        assertEquals("Please crop image first", ShadowToast.getTextOfLatestToast());
        // The outline spans 25 − 20 = 5 px across, which is not wider than five, so the second
        // apply is refused as well: a second toast and no activity.
        AppFlow.drawOutline(crop, 20, 20, 25, 100);
        apply(crop);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(crop).getNextStartedActivity());
    }

    @Test
    public void boundsOutsideThePictureAreClamped() {
        CropPage crop = open(AppFlow.makePhoto(400, 300));
        // The outline starts at x −40, which is clamped to 0, so the crop is 60 − 0 = 60 wide and
        // 90 − 10 = 80 high.
        AppFlow.drawOutline(crop, -40, 10, 60, 90);
        apply(crop);
        assertEquals(60, CropPage.bitmap.getWidth());
        assertEquals(80, CropPage.bitmap.getHeight());
    }

    @Test
    public void rotateTurnsThePhotoAndDropsTheOutline() {
        CropPage crop = open(AppFlow.makePhoto(400, 300));
        Bitmap before = CropPage.bitmap;
        AppFlow.drawOutline(crop, 10, 10, 110, 90);
        crop.findViewById(R.id.imgSpin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before.getWidth() > before.getHeight());
        // Rotating turns the 400×300 landscape photo into portrait, and clearing maskPaths drops
        // the earlier outline, so the apply below asks for a crop again.
        assertTrue(CropPage.bitmap.getHeight() > CropPage.bitmap.getWidth());
        assertTrue(CropState.maskPaths.isEmpty());
        apply(crop);
        assertEquals("Please crop image first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDeletesTheCapturedPhoto() {
        File photo = AppFlow.makePhoto(400, 300);
        CropPage crop = open(photo);
        // Back deletes the photo only when its path is registered here; the finally block resets
        // the static so later tests do not see it.
        SuitSelectPage.capturedPhotoPath = photo.getPath();
        try {
            crop.findViewById(R.id.imgPrv).performClick();
        } finally {
            SuitSelectPage.capturedPhotoPath = null;
        }
        assertFalse(photo.exists());
        assertTrue(crop.isFinishing());
    }
}
