package com.mitero.policesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.page.HomePage;
import com.mitero.policesuit.page.PrivacyPolicyPage;
import com.mitero.policesuit.page.StartPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final long DAY = 86400000L;

    /** The confirmed exit outlives the activity; the next test starts a fresh process. */
    @After
    public void freshProcess() {
        HomePage.exitConfirmed = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the more menu and returns the activity it started, if any. */
    private static Intent pickMore(HomePage home, String title) {
        home.findViewById(R.id.imgMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().equals(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps a button of the dialog shown last; fails if that dialog lacks it. */
    private static void tapDialog(int id) {
        View button = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    private static HomePage backOnNewHome() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.onBackPressed();
        return home;
    }

    // J3: two tabs, the banner stand-in in its container, toolbar icons following the page.
    // Its own sandbox starts the app's statics as a new process does: with storage denied,
    // My Creation and its Select and Select All run on an empty list.
    @Test
    @Config(instrumentedPackages = "com.mitero.policesuit.page")
    public void homeShowsTabsBannerAndPageIcons() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        HomePage denied = AppFlow.openHome();
        assertEquals(103, shadowOf(denied).getLastRequestedPermission().requestCode);
        shadowOf(denied.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        denied.onRequestPermissionsResult(103, new String[]{storage}, new int[]{-1});
        ShadowDialog.getLatestDialog().cancel();
        HomePage.viewPager.setCurrentItem(1);
        idle();
        HomePage.selectIcon.performClick();
        HomePage.selectAllIcon.performClick();
        idle();
        assertEquals(0, ((ViewGroup) denied.findViewById(R.id.rcMyCreation)).getChildCount());

        HomePage home = AppFlow.launchHome();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Select Suit", tabs.getTabAt(0).getText());
        assertEquals("My Creation", tabs.getTabAt(1).getText());
        assertTrue(((ViewGroup) home.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);

        View more = home.findViewById(R.id.imgMore);
        View select = home.findViewById(R.id.select_img);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, select.getVisibility());
        HomePage.viewPager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(View.VISIBLE, select.getVisibility());
        HomePage.viewPager.setCurrentItem(0);
        idle();
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, select.getVisibility());
    }

    // J4: Share sends the store link, Rate Us opens it from its dialog, Privacy Policy shows the
    // bundled page and its back icon closes it.
    @Test
    public void moreMenuSharesRatesAndShowsPrivacyPolicy() throws Exception {
        HomePage home = AppFlow.launchHome();
        String store = "http://play.google.com/store/apps/details?id=" + home.getPackageName();
        Intent share = pickMore(home, "Share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        pickMore(home, "Rate Us");
        tapDialog(R.id.imgRate);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(store), rate.getData());

        PrivacyPolicyPage policy = Robolectric.buildActivity(PrivacyPolicyPage.class, pickMore(home, "Privacy Policy")).setup().get();
        WebView web = policy.findViewById(R.id.webPrivacyPolicy);
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = policy.getAssets().open("privacypolicy.html")) {
            assertTrue(new String(page.readAllBytes()).contains("<title>Privacy Policy</title>"));
        }
        policy.findViewById(R.id.imgPrv).performClick();
        assertTrue(policy.isFinishing());
    }

    // J5 and its rules: the first back asks for a rating, later ones ask to exit unless the day
    // count is 15..30; the third "never" sets the rated flag; exit No stays, Yes closes and marks
    // the exit, after which the splash goes straight to HomePage.
    @Test
    public void backOnHomeAsksForRatingOrExit() {
        HomePage home = AppFlow.launchHome();
        home.onBackPressed();
        tapDialog(R.id.imgNvr);
        assertEquals(1, ImageUtils.getNeverCount());
        home.onBackPressed();
        tapDialog(R.id.e_NoBtn);
        backOnNewHome();
        tapDialog(R.id.e_NoBtn);
        assertFalse(home.isFinishing());

        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
                .putLong("first_launch", System.currentTimeMillis() - 20 * DAY).commit();
        backOnNewHome();
        tapDialog(R.id.imgNvr);
        assertFalse(ImageUtils.isRated());
        backOnNewHome();
        tapDialog(R.id.imgNvr);
        assertTrue(ImageUtils.isRated());

        HomePage last = backOnNewHome();
        tapDialog(R.id.e_YesBtn);
        assertTrue(last.isFinishing());
        assertTrue(HomePage.exitConfirmed);
        StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
        assertEquals(HomePage.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    /** Stand-in for the device's media store: one table of rows with their _data path. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("media", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("media", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Uri -> path: file:// gives its path, content:// the media row's _data column.
    @Test
    public void realPathFromFileAndContentUris() {
        Application app = RuntimeEnvironment.getApplication();
        File photo = AppFlow.makePhoto(10, 10);
        assertEquals(photo.getPath(), ImageUtils.getRealPathFromUri(app, Uri.fromFile(photo)));

        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        assertEquals(photo.getPath(), ImageUtils.getRealPathFromUri(app, row));
    }
}
