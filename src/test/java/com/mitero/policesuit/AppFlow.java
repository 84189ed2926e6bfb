package com.mitero.policesuit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mitero.policesuit.crop.CropDrawView;
import com.mitero.policesuit.page.CropPage;
import com.mitero.policesuit.page.EditorPage;
import com.mitero.policesuit.page.EraserPage;
import com.mitero.policesuit.page.HomePage;
import com.mitero.policesuit.page.StartPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Drives the app's own flow for the tests: splash, home, suit, gallery pick, crop, eraser, editor. */
public class AppFlow {

    /** Runs AsyncTasks in place and the main looper for the given time. */
    private static void idle(long ms) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the activity the given one started last, from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(200);
        return activity;
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(200);
    }

    public static HomePage launchHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return openHome();
    }

    /** Splash to home with the permissions as they stand. */
    public static HomePage openHome() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
        idle(5000);
        return next(start, HomePage.class);
    }

    public static File makePhoto(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + w + "x" + h + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    public static CropPage openCropFromGallery(HomePage home, File photo) {
        RecyclerView list = home.findViewById(R.id.rcList);
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle(200);
        return next(home, CropPage.class);
    }

    /** A finger down and up on the middle of the view, through its window, as the activity laid it out. */
    public static void tap(View view) {
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0, 0);
        idle(100);
    }

    /** A finger put down at (x, y) of the view, moved by (dx, dy) in the given number of small moves, and lifted, all through its window. */
    public static void drag(View view, float x, float y, float dx, float dy, int moves) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        View window = view.getRootView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + 16 * i, MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 16 * moves + 16, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    public static void drawOutline(CropPage crop, float l, float t, float r, float b) {
        ViewGroup layout = crop.findViewById(R.id.rlHome);
        View view = layout.getChildAt(layout.getChildCount() - 1);
        if (!(view instanceof CropDrawView)) throw new IllegalStateException("no crop overlay");
        // A diamond touching the four sides of the box, so its corners lie outside the outline
        float cx = (l + r) / 2, cy = (t + b) / 2;
        float[][] points = {{cx, t}, {r, cy}, {cx, b}, {l, cy}, {cx, t}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, points[i][0], points[i][1], 0));
        }
    }

    /** Outlines the box (10,10)-(110,90), applies, and returns the started EraserPage. */
    public static EraserPage cropToEraser(CropPage crop) {
        drawOutline(crop, 10, 10, 110, 90);
        crop.findViewById(R.id.imgApply).performClick();
        idle(200);
        return next(crop, EraserPage.class);
    }

    public static EditorPage openEditor() {
        HomePage home = launchHome();
        CropPage crop = openCropFromGallery(home, makePhoto(400, 300));
        EraserPage eraser = cropToEraser(crop);
        eraser.findViewById(R.id.imgApply).performClick();
        returnResult(eraser, crop);
        returnResult(crop, home);
        return next(home, EditorPage.class);
    }
}
