/*
 * Robolectric checks of the home page's suit grid and photo-source permissions, the My Creation
 * list, the full-image page and the bundled fonts. Each check reaches the home page through
 * AppFlow with both permissions granted, then drives it by real touches dispatched through the
 * window, by clicks, or by calling result callbacks directly. The local idle only advances the
 * paused main looper's clock, so posted work and delays run in a controlled order. Static state on
 * HomePage and MyCreationPage is read directly to check selection and listing.
 */
package com.mitero.policesuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.page.FullViewPage;
import com.mitero.policesuit.page.HomePage;
import com.mitero.policesuit.page.MyCreationPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreationJobsTest {
    /**
     * The order matters: requested arrays are compared as lists, and one result is delivered with
     * the two swapped.
     */
    private static final String[] BOTH = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static void idle(long ms) {
        // Unlike AppFlow's own idle, this one runs only the main looper and leaves the AsyncTask
        // executor alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app's creations folder with the given images, saved oldest first. */
    private static File saved(String... names) throws Exception {
        // The creations folder is the app name under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.copy(AppFlow.makePhoto(40, 30).toPath(), f.toPath());
            // Modified times of 1000, 2000, 3000 ms make each later name newer, so saved("a.jpg",
            // "d.jpg", "b.png") lists newest first as b, d, a.
            f.setLastModified(1000L * (i + 1));
        }
        return dir;
    }

    /** Scrolls the list to the cell and taps it where the activity laid it out. */
    private static void tap(RecyclerView list, int pos) {
        // A position out of view has no bound holder and findViewHolderForAdapterPosition would
        // return null, hence the scroll and idle first.
        list.scrollToPosition(pos);
        idle(100);
        AppFlow.tap(list.findViewHolderForAdapterPosition(pos).itemView);
    }

    private static void click(View v) {
        v.performClick();
        idle(100);
    }

    private static void yes() {
        // Presses the positive button of the dialog shown last.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    // J6: suits in a 2-column grid; a tap keeps the suit's index and offers close/gallery/camera;
    // without permission the request is made and its result retries, asks again or opens settings.
    @Test
    public void suitTapAsksForPhotoSourceAndPermission() {
        HomePage home = AppFlow.launchHome();
        RecyclerView grid = home.findViewById(R.id.rcList);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The grid must show one cell per file in the suit data folder.
        int suits = new File(ImageUtils.dataDirectory, "suit").list().length;
        assertEquals(suits, grid.getAdapter().getItemCount());

        // Taps the last cell, so the stored index can be checked at the far end of the range.
        tap(grid, suits - 1);
        assertEquals(suits - 1, ImageUtils.selectedSuitIndex);
        Dialog pick = ShadowDialog.getLatestDialog();
        click(pick.findViewById(R.id.imgClose));
        assertFalse(pick.isShowing());
        tap(grid, 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera));
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent carries an output location.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // With both permissions denied, the gallery button starts a permission request instead of
        // the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BOTH);
        tap(grid, 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(BOTH), Arrays.asList(asked.requestedPermissions));

        // Grant results of 0 mean granted, so the pending gallery pick goes ahead with the same
        // request code 101.
        home.onRequestPermissionsResult(101, BOTH, new int[]{0, 0});
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(101, gallery.requestCode);

        // Storage is denied with a rationale allowed, which gives the retry dialog; retry then
        // asks again for the denied permission only.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(BOTH[0], true);
        home.onRequestPermissionsResult(101, BOTH, new int[]{-1, 0});
        TextView retry = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("RE-TRY", retry.getText().toString());
        click(retry);
        asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(BOTH[0]), Arrays.asList(asked.requestedPermissions));
        assertEquals(101, asked.requestCode);

        // Here the camera, first in the array, is denied with no rationale set, so the settings
        // page for this package opens instead.
        home.onRequestPermissionsResult(102, new String[]{BOTH[1], BOTH[0]}, new int[]{-1, 0});
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + home.getPackageName()), settings.getData());

        // a capture that returns to the home recreated meanwhile still goes on to the crop
        Robolectric.setupContentProvider(HomeJobsTest.MediaRows.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        ActivityController<HomePage> again = Robolectric.buildActivity(HomePage.class, home.getIntent()).setup();
        tap(again.get().findViewById(R.id.rcList), 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera));
        // The request code is kept because the result is delivered to the recreated activity, not
        // the one that started the capture.
        int camera = shadowOf(again.get()).getNextStartedActivityForResult().requestCode;
        again.recreate();
        shadowOf(again.get()).callOnActivityResult(camera, Activity.RESULT_OK, null);
        assertTrue(shadowOf(again.get()).getNextStartedActivity().getBooleanExtra("is_camera", false));
    }

    // J12: jpg/png listed newest first; tap opens the full view; select mode, all / none, delete
    // of the selected after "Yes"; back and a page change leave select mode; "not found" at last.
    @Test
    public void myCreationsListSelectAndDelete() throws Exception {
        File dir = saved("a.jpg", "d.jpg", "b.png");
        // The text file must not appear; only jpg and png are listed.
        new File(dir, "c.txt").createNewFile();
        HomePage home = AppFlow.launchHome();
        HomePage.viewPager.setCurrentItem(1, false);
        idle(100);
        RecyclerView list = home.findViewById(R.id.rcMyCreation);
        View empty = home.findViewById(R.id.txtNotFound);
        assertEquals(Arrays.asList(dir + "/b.png", dir + "/d.jpg", dir + "/a.jpg"), MyCreationPage.imagePaths);
        assertEquals(View.GONE, empty.getVisibility());
        ImageView thumbnail = (ImageView) ((ViewGroup) list.findViewHolderForAdapterPosition(1).itemView).getChildAt(0);
        // The thumbnail loads off the main thread, so this polls for up to 100 rounds of 50 ms
        // real sleep plus looper time.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(thumbnail.getHeight() > 0);
        assertNotNull(thumbnail.getDrawable());
        // Position 1 is d.jpg, and outside select mode a tap opens it in the full view.
        tap(list, 1);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(FullViewPage.class.getName(), view.getComponent().getClassName());
        assertEquals(dir + "/d.jpg", view.getStringExtra("path"));

        click(HomePage.selectIcon);
        assertEquals(View.VISIBLE, HomePage.deleteIcon.getVisibility());
        click(HomePage.deleteIcon);
        // Delete with nothing selected only shows a toast.
        assertEquals("Image not selected", ShadowToast.getTextOfLatestToast());
        // Select all works as a toggle: the first press marks all three, the second clears them.
        click(HomePage.selectAllIcon);
        assertEquals(Arrays.asList(true, true, true), MyCreationPage.selectedFlags);
        click(HomePage.selectAllIcon);
        assertEquals(Arrays.asList(false, false, false), MyCreationPage.selectedFlags);
        // In select mode taps mark cells instead of opening them; positions 0 and 2 are b.png and
        // a.jpg.
        tap(list, 0);
        tap(list, 2);
        click(HomePage.deleteIcon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One task only, so the state between reading the folder and the list being told can be
        // checked.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the reload has read the folder, and the list still binds what it shows until it is told
        assertEquals(3, list.getAdapter().getItemCount());
        idle(100);
        assertEquals(Arrays.asList(dir + "/d.jpg"), MyCreationPage.imagePaths);
        // d.jpg and c.txt remain in the folder.
        assertEquals(2, dir.list().length);

        // Back leaves select mode and brings the select icon back.
        home.onBackPressed();
        assertFalse(MyCreationPage.selectionMode);
        assertEquals(View.VISIBLE, HomePage.selectIcon.getVisibility());
        click(HomePage.selectIcon);
        // A smooth page change, hence the longer idle; leaving the tab also ends select mode.
        HomePage.viewPager.setCurrentItem(0);
        idle(1000);
        assertFalse(MyCreationPage.selectionMode);
        assertEquals(View.GONE, HomePage.deleteIcon.getVisibility());
        HomePage.viewPager.setCurrentItem(1, false);
        click(HomePage.selectIcon);
        click(HomePage.selectAllIcon);
        click(HomePage.deleteIcon);
        yes();
        // Once all images are deleted, the not-found text shows.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    // J13: the full view shows the saved image, shares it through a chooser, goes back to the
    // "My Creation" tab after its delay, and deletes file and media row after confirmation.
    @Test
    public void fullViewShowsSharesReturnsAndDeletes() throws Exception {
        File photo = new File(saved("PIC-1.png"), "PIC-1.png");
        HomePage home = AppFlow.launchHome();
        // The provider lets the media-row delete further down be recorded.
        Robolectric.setupContentProvider(HomeJobsTest.MediaRows.class, MediaStore.AUTHORITY);
        HomePage.viewPager.setCurrentItem(1, false);
        tap(home.findViewById(R.id.rcMyCreation), 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        // the home behind back on its first tab, as after a save from the editor
        HomePage.viewPager.setCurrentItem(0, false);
        FullViewPage full = Robolectric.buildActivity(FullViewPage.class, open).setup().get();
        idle(100);
        ImageView picture = full.findViewById(R.id.imgView);
        // 40 is the width of the photo saved by saved().
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);

        click(full.findViewById(R.id.imgSr));
        Intent chooser = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared item is a content URI with a read grant, and its bytes must match the file.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = full.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }

        assertEquals(0, HomePage.viewPager.getCurrentItem());
        // The page does not finish at once; only after the delay has passed does it switch home to
        // tab 1 and finish.
        click(full.findViewById(R.id.imgPrv));
        assertFalse(full.isFinishing());
        idle(1500);
        assertEquals(1, HomePage.viewPager.getCurrentItem());
        assertTrue(full.isFinishing());

        // A fresh instance, since the previous one is already finishing.
        full = Robolectric.buildActivity(FullViewPage.class, open).setup().get();
        click(full.findViewById(R.id.imgDel));
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(photo.exists());
        yes();
        assertFalse(photo.exists());
        assertTrue(full.isFinishing());
        // The media row is deleted from the external files table, selected by the file's canonical
        // path.
        ShadowContentResolver.DeleteStatement row = shadowOf(full.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Files.getContentUri("external"), row.getUri());
        assertEquals(photo.getCanonicalPath(), row.getSelectionArgs()[0]);
    }

    // J14: the toolbar title and the "not found" text are drawn with the bundled fonts.
    @Test
    public void customTextViewsUseBundledFonts() {
        HomePage home = AppFlow.launchHome();
        assertDrawnWith("app_font.ttf", (TextView) ((ViewGroup) HomePage.selectAllIcon.getParent()).getChildAt(0));
        assertDrawnWith("app_font_2.ttf", home.findViewById(R.id.txtNotFound));
    }

    /**
     * Measures the same string with the expected font and with the default; the width must match
     * the first within 0.01 and differ from the second, which shows the view is not just using the
     * default typeface.
     */
    private static void assertDrawnWith(String font, TextView text) {
        String s = "Police Suit 123";
        Paint paint = new Paint(text.getPaint());
        paint.setTypeface(Typeface.createFromAsset(text.getContext().getAssets(), font));
        assertEquals(paint.measureText(s), text.getPaint().measureText(s), 0.01f);
        paint.setTypeface(Typeface.DEFAULT);
        assertNotEquals(paint.measureText(s), text.getPaint().measureText(s), 0.01f);
    }
}
