/*
 * Hosts the two-tab pager (suit selection and My Creation), a banner ad, an overflow menu, and the
 * rate and exit dialogs. The pager and the toolbar icons are static fields that other pages use;
 * FullViewPage moves the pager, and the selection-mode state in MyCreationPage is reset here when
 * the pager scrolls and on back press. Permission results for request codes 101 to 103 open the
 * gallery picker, start the camera or refresh My Creation. Activity results chain the image pages
 * with static bitmaps: pick and capture results open CropPage, and later results hand bitmaps on
 * to EraserPage and EditorPage.
 */
package com.mitero.policesuit.page;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitero.policesuit.R;
import com.mitero.policesuit.pack.ImageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomePage  extends  AppCompatActivity {

    /**
     * Static so FullViewPage can switch tabs; it is set in onCreate.
     */
    public static ViewPager viewPager;
    public Dialog exitDialog;
    /**
     * Selection-mode icons: the select icon shows outside selection mode, and the delete and
     * select-all icons show inside it. onBackPressed uses the delete icon's visibility to tell
     * whether selection mode is on.
     */
    public static ImageView selectIcon;
    public static ImageView deleteIcon;
    public static ImageView selectAllIcon;

    /**
     * Static and set when the user confirms exit. StartPage reads it and, while it is true, opens
     * this page at once without its progress bar.
     */
    public static boolean exitConfirmed = false;
    ImageView imgmore;
    TabLayout tabLayout;
    /**
     * The media-store entry the camera writes into. It is created when the capture starts and read
     * when the 102 result arrives.
     */
    Uri cameraUri;
    MyCreationPage myCreationFragment;
    /**
     * Set by either rate dialog; after that, back press goes straight to the exit dialog for the
     * rest of this activity's life.
     */
    boolean rateDialogShown = false;
    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * Holds only the last grant result of the most recent permission callback.
     */
    boolean permissionGranted;


    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }
    private void showMoreMenu() {
        PopupMenu popup = new PopupMenu(HomePage.this, imgmore);
        popup.getMenu().add("Share");
        popup.getMenu().add("Rate Us");
        popup.getMenu().add("Privacy Policy");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Items are told apart by their titles, so each title here must match the string
                // passed to add above.
                if (item.getTitle().equals("Share")) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                } else if (item.getTitle().equals("Rate Us")) {
                    showManualRateDialog();
                } else if (item.getTitle().equals("Privacy Policy")) {
                    startActivity(new Intent(HomePage.this, PrivacyPolicyPage.class));
                }
                return false;
            }
        });
        popup.show();
    }
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            // Any state other than idle (dragging or settling) ends selection mode. selectedFlags
            // is rebuilt with one false per image path so the two lists stay the same length; with
            // no images it is left as it is.
            public void onPageScrollStateChanged(int state) {
                // Leave selection mode as soon as the pager starts to move
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    if (MyCreationPage.imagePaths.size() > 0) {
                        MyCreationPage.selectedFlags.clear();
                        MyCreationPage.selectedFlags = new ArrayList<>();
                        for (int z = 0; z < MyCreationPage.imagePaths.size(); z++) {
                            MyCreationPage.selectedFlags.add(false);
                        }
                    }
                    MyCreationPage.selectionMode = false;
                    // The recycler may not have an adapter yet, so it is refreshed only when one
                    // is set.
                    if (MyCreationPage.recyclerView.getAdapter() != null) {
                        MyCreationPage.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    selectIcon.setVisibility(View.VISIBLE);
                    deleteIcon.setVisibility(View.GONE);
                    selectAllIcon.setVisibility(View.GONE);
                }
            }
            public void onPageSelected(int position) {
                // Page 0 shows only the more menu; any other page shows only the select icon.
                if (position == 0) {
                    selectIcon.setVisibility(View.GONE);
                    deleteIcon.setVisibility(View.GONE);
                    selectAllIcon.setVisibility(View.GONE);
                    imgmore.setVisibility(View.VISIBLE);
                } else {
                    imgmore.setVisibility(View.GONE);
                    // The delete and select-all icons are not changed here; the scroll handler has
                    // already hidden them.
                    selectIcon.setVisibility(View.VISIBLE);
                }
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        };
    }
    /**
     * The order of addFragment sets the tab indexes, 0 for Select Suit and 1 for My Creation;
     * onPageSelected and FullViewPage's setCurrentItem(1) rely on it. The My Creation fragment is
     * kept for the 103 permission path.
     */
    private void setupViewPager() {
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        SuitSelectPage suitSelectFragment = new SuitSelectPage();
        myCreationFragment = new MyCreationPage();
        adapter.addFragment(suitSelectFragment, "Select Suit");
        adapter.addFragment(myCreationFragment, "My Creation");
        viewPager.setAdapter(adapter);
    }
    /**
     * Keeps fragments and titles in two parallel lists, so index i gives both. getItem returns the
     * same instance on every call.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        TabsAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
    /**
     * Automatic rate prompt opened from back press. Each "never" press raises the stored count,
     * and the third press (count 2 becomes 3) marks the app as rated. A rated app never gets the
     * automatic prompt again, and the rate button marks it as rated at once.
     */
    public void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_rate);
        rateDialogShown = true;
        dialog.findViewById(R.id.imgNvr).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                int neverCount = ImageUtils.getNeverCount() + 1;
                ImageUtils.setNeverCount(neverCount);
                if (neverCount == 3) {
                    ImageUtils.setRatedFlag(true);
                }
            }
        });
        dialog.findViewById(R.id.imgRate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageUtils.setRatedFlag(true);
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())
                ));
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 0.8 darkens most of the screen behind the dialog.
        lp.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }
    /**
     * Cannot be canceled, so only its buttons close it. The transparent window background lets the
     * layout's own shape show through.
     */
    public void showExitDialog() { exitDialog = new Dialog(HomePage.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); exitDialog.setCancelable(false); exitDialog.setContentView( R.layout.exitlayout);
        exitDialog.findViewById(R.id.e_NoBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.findViewById(R.id.e_YesBtn).setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                exitDialog.dismiss();
                exitConfirmed = true;
                // The default back behavior is called directly; calling this class's override
                // would open the dialog again.
                HomePage.super.onBackPressed();
            }
        });
        WindowManager.LayoutParams lp = exitDialog.getWindow().getAttributes(); lp.dimAmount = 0.8f; exitDialog.getWindow().setAttributes(lp);
        exitDialog.show();
    }
    /**
     * Opened from the overflow menu. It sets rateDialogShown but leaves the stored rated flag
     * unchanged.
     */
    public void showManualRateDialog() { final Dialog dialog = new Dialog(this); dialog.setContentView(R.layout.mannualdialog_rate); rateDialogShown = true;
        dialog.findViewById(R.id.imgRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePage.this.startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + HomePage.this.getPackageName())));
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); lp.dimAmount = 0.8f; dialog.getWindow().setAttributes(lp); dialog.show();
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);
        // A canceled capture drops its empty media-store entry; other canceled or failed results
        // are ignored.
        if (resultCode == RESULT_OK) { Intent cropIntent;
            switch (requestCode) {
                // The picked image's content URI is turned into a file path for CropPage, which is
                // started under request code 104.
                case 101: cropIntent = new Intent(this, CropPage.class); cropIntent.putExtra("photo", ImageUtils.getRealPathFromUri(this, data.getData())); cropIntent.putExtra("isMain", true); startActivityForResult(cropIntent, 104); return;
                // The camera result reads the URI saved in cameraUri when the capture was started,
                // not the returned intent, which can be empty.
                case 102: cropIntent = new Intent(this, CropPage.class); cropIntent.putExtra("photo", ImageUtils.getRealPathFromUri(this, cameraUri)); cropIntent.putExtra("isMain", true); startActivityForResult(cropIntent, 104); return;
                // Bitmaps move between pages through static fields: CropPage's result becomes
                // EraserPage's input.
                case 103: EraserPage.bitmap = CropPage.bitmap; startActivityForResult(new Intent(this, EraserPage.class), 104); return;
                // A 104 result hands EraserPage's static bitmap to the editor, which is started
                // without expecting a result.
                case 104: EditorPage.capturedBitmap = EraserPage.bitmap; startActivity(new Intent(this, EditorPage.class)); return;
                default: return;
            } } else if (requestCode == 102 && cameraUri != null) { getContentResolver().delete(cameraUri, null, null); }
    }
    /**
     * While the delete icon shows, back only leaves selection mode, reset as in the page-scroll
     * handler. Otherwise it opens the rate or exit dialog.
     */
    public void onBackPressed() { if (deleteIcon.getVisibility() == View.VISIBLE) { if (MyCreationPage.imagePaths.size() > 0) { MyCreationPage.selectedFlags.clear(); MyCreationPage.selectedFlags = new ArrayList<>(); for (int z = 0; z < MyCreationPage.imagePaths.size(); z++) { MyCreationPage.selectedFlags.add(false); } }
    MyCreationPage.selectionMode = false; if (MyCreationPage.recyclerView.getAdapter() != null) {
        MyCreationPage.recyclerView.getAdapter().notifyDataSetChanged(); }
        selectIcon.setVisibility(View.VISIBLE);deleteIcon.setVisibility(View.GONE);
        selectAllIcon.setVisibility(View.GONE); }
    else { if (!rateDialogShown && !ImageUtils.isRated()) { int dayCount = ImageUtils.getDayCount();
        // The rate dialog opens when the day count is from 15 to 30 or when isPromptShown() is
        // false; otherwise the exit dialog opens.
        boolean isPromptShown = ImageUtils.isPromptShown(); if ((dayCount >= 15 && dayCount <= 30) || !isPromptShown) { ImageUtils.setPromptShown(true);
        // setPromptShown(true) runs first, so the !isPromptShown case fires only once. For
        // example, day count 20 opens the rate prompt, and day count 31 after the prompt has been
        // shown opens the exit dialog.
        showRateDialog();
    }
    else { showExitDialog(); }
    }
     else { showExitDialog(); }
    }
    }

    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        setContentView(R.layout.page_home);
        // A capture may return to a recreated page, so the entry it writes into is kept in the state
        if (savedInstanceState != null) { cameraUri = savedInstanceState.getParcelable("cameraUri"); }
        // The banner is added to its container before it loads.
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_id));
        adContainer.addView(bannerAd);
        loadBanner();
        // dataDirectory is static; ImageUtils sets it too, so code that runs before this activity has it.
        ImageUtils.dataDirectory = new File(getFilesDir(), "data");
        imgmore = findViewById(R.id.imgMore);
        // The icons must be found before the page-change listener is set, because the listener
        // changes their visibility.
        selectIcon = findViewById(R.id.select_img);
        deleteIcon = findViewById(R.id.img_delsel);
        selectAllIcon = findViewById(R.id.imgSelAll);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        setupViewPager();
        // Linked after the adapter is set, since the tabs take their titles from it.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(createPageChangeListener());
        imgmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

    }

    /**
     * Saves the capture's entry so that a 102 result delivered to a recreated page can still find
     * it.
     */
    protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putParcelable("cameraUri", cameraUri); }

    /**
     * Example: grantResults [DENIED, GRANTED] sets permissionCheck to 1 with the first name and
     * leaves permissionGranted true; the denial wins because permissionCheck is tested first. When
     * grantResults is empty, permissionCheck stays 0 and permissionGranted keeps its earlier
     * value.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); switch (requestCode) { case 101: case 102: case 103: int permissionCheck = 0; String permissionDenied = "";
        // permissionGranted keeps only the last result, while any denial records the denied
        // name and sets permissionCheck.
        for (int permissionNum = 0; permissionNum < grantResults.length; permissionNum++) { permissionGranted = grantResults[permissionNum] == PackageManager.PERMISSION_GRANTED; if (grantResults[permissionNum] == PackageManager.PERMISSION_DENIED) { permissionCheck = 1; permissionDenied = permissions[permissionNum]; } }
        // When no rationale should be shown, the system will not ask again, so the app's settings
        // page opens; otherwise a dialog explains the need and offers a retry.
        if (permissionCheck == 1) { if (!shouldShowRequestPermissionRationale(permissionDenied)) {
            ImageUtils.openAppSettings(this); }
    else { String message = requestCode == 102 ? "Without this permission the app is unable to open camera"
            : "Without this permission the app is unable to access photo"; 
        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("Permission Denied");
        builder.setCancelable(true);
        builder.setMessage(message);
         // The retry asks for the camera on 102 and for storage on the other codes, under the same
         // request code. On a grant, 101 opens the gallery picker. 102 first inserts an empty
         // media-store image titled temp.jpg and passes its URI as the camera's output, keeping it
         // in cameraUri. 103 calls the My Creation fragment's onResume to reload it.
         builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); if (requestCode == 102) { ImageUtils.requestPermission(HomePage.this, Manifest.permission.CAMERA, 102); } else { ImageUtils.requestPermission(HomePage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode); } } }); builder.show(); } } else if (permissionGranted) { Intent intent; switch (requestCode) { case 101: intent = new Intent(Intent.ACTION_PICK); intent.setType("image/*"); startActivityForResult(intent, 101); return; case 102: intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.TITLE, "temp.jpg"); cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);startActivityForResult(intent, 102); return; case 103: myCreationFragment.onResume(); return; default: return; } } return; default: return; } }
}
