/*
 * Gathers static helpers: flags and counters in a private preferences file, runtime permission and
 * settings requests, a Uri-to-path lookup, and bitmap scaling, rotating, cropping, capturing and
 * sampled decoding. The preferences and the data folder are static fields that only the
 * constructor sets, so a constructor call must come before any preference method. Later
 * constructor calls set them again to the same values.
 */
package com.mitero.policesuit.pack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * App preferences (flags and counters), permission and Uri helpers, and bitmap helpers. The
 * constructor must run once per process before the static preference methods are used.
 */
public class ImageUtils {
    public static File dataDirectory;
    public static int selectedSuitIndex;
    private static SharedPreferences prefs;

    public ImageUtils(Context context) {
        // Every static preference accessor reads this shared field, so filling it here serves the
        // whole process.
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        dataDirectory = new File(context.getFilesDir(), "data");
        // The first launch time is the start of the day count.
        if (!prefs.contains("first_launch")) {
            prefs.edit().putLong("first_launch", System.currentTimeMillis()).apply();
        }
    }

    public static boolean isDataReady() {
        return prefs.getBoolean("data_ready", false);
    }

    public static void markDataReady() {
        prefs.edit().putBoolean("data_ready", true).apply();
    }

    public static boolean isReminderEnabled() {
        return prefs.getBoolean("reminder", false);
    }

    public static void setReminderEnabled(boolean enabled) {
        prefs.edit().putBoolean("reminder", enabled).apply();
    }

    public static boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public static void setRatedFlag(boolean rated) {
        prefs.edit().putBoolean("rated", rated).apply();
    }

    public static boolean isPromptShown() {
        return prefs.getBoolean("prompt_shown", false);
    }

    public static void setPromptShown(boolean shown) {
        prefs.edit().putBoolean("prompt_shown", shown).apply();
    }

    /** How many times "never" was tapped in the rate dialog. */
    public static int getNeverCount() {
        return prefs.getInt("never_count", 0);
    }

    public static void setNeverCount(int count) {
        prefs.edit().putInt("never_count", count).apply();
    }

    /** Whole days since the first launch. */
    public static int getDayCount() {
        // Integer division drops the partial day: 3.5 days after the first launch, 302,400,000 ms
        // / 86,400,000 gives 3.
        return (int) ((System.currentTimeMillis() - prefs.getLong("first_launch", 0)) / 86400000L);
    }

    /** True when all are granted; otherwise asks the activity (the context) for them and returns false. */
    public static boolean checkPermissions(Context context, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // The first missing permission triggers one request for the whole array, and the
                // result arrives later in the activity's permission callback with this request
                // code. context must be an Activity, or the cast fails.
                ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /** file:// gives its path, content:// its _data column. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file is looked up through the content resolver's data column; an
        // empty result gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    /** Scales to fit inside width x height, keeping the ratio. */
    public static Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        // Worked example: 400 x 300 into 200 x 200 takes scale min(0.5, 0.667) = 0.5 and gives 200
        // x 150. Each side is kept at least 1.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // Multiplies before dividing, in integers: 400 x 300 scaled to height 150 gives 400 * 150
        // / 300 = 200 wide.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * height / bitmap.getHeight()), height, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales to cover width x height, then cuts that size out of the centre. */
    public static Bitmap cropToSize(Bitmap bitmap, int height, int width) {
        // Takes height before width. Worked example: 400 x 300 to height 100 and width 200 scales
        // by max(0.5, 0.333) = 0.5 to 200 x 150, then cuts rows 25 to 124 across the full width.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale),
                (int) Math.ceil(bitmap.getHeight() * scale), true);
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
    }

    public static Bitmap captureView(View view) {
        // The view must already have a non-zero size, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least width x height. */
    public static Bitmap decodeSampledBitmap(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the image size; no pixels are decoded on this pass.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // Worked example: a 4000 x 3000 file asked for 1000 x 700 doubles to 2 (2000 x 1500), then
        // to 4 (1000 x 750), and stops before 8 because 500 is under 1000.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's own status bar dimension and returns 0 when it is not found.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
