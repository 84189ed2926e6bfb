/*
 * Shows one saved image full screen, read from the file path in the "path" intent extra, with an
 * anchored banner ad and a preloaded interstitial. onCreate decodes the file into the image view
 * and starts both ad loads; the interstitial field is filled later by the load callback and read
 * by showInterstitial. onClick handles back, delete and share by view id. Going back waits 1.5 s
 * behind a progress dialog, moves the home pager to its second tab, closes this page and then
 * shows the interstitial if one has loaded.
 */
package com.mitero.policesuit.page;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.mitero.policesuit.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;

public class FullViewPage extends  AppCompatActivity {
    ImageView photoView;
    private FrameLayout adContainer;
    private AdView bannerAd;
    String photoPath;
    private InterstitialAd interstitialAd;
    /**
     * Converts the screen width from pixels to dp for the adaptive size, truncating: 1080 px at
     * density 2.75 gives 392 dp.
     */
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
        // The size has to be set on the AdView before loadAd is called.
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }
    void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous, so interstitialAd stays null until onAdLoaded runs; a failed
        // load also leaves it null, and showInterstitial then does nothing.
        InterstitialAd.load(this,
                getString(R.string.full_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Nothing is shown when no ad has loaded; dismissing the ad clears the field, so the same ad
     * is not shown twice.
     */
    void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }
                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
        }
    }
    @Override
    public void onBackPressed() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Showing ads...");
        progress.setCancelable(false);
        progress.show();
        // The 1500 ms delay keeps the non-cancelable dialog up before leaving, and the Handler
        // posts to the thread that created it.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          progress.dismiss();
                                          // Index 1 is the My Creation tab, which
                                          // HomePage.setupViewPager adds second; viewPager is the
                                          // static field HomePage sets in its onCreate.
                                          HomePage.viewPager.setCurrentItem(1);
                                          // Calling the superclass directly runs the default back
                                          // behavior and skips this override, which would
                                          // otherwise start another delay.
                                          FullViewPage.super.onBackPressed();
                                          showInterstitial();
                                      }
        }, 1500);
    }
    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPrv:
                onBackPressed();
                break;
            case R.id.imgDel:
                AlertDialog.Builder delConfirmAlert = new AlertDialog.Builder(this);
                delConfirmAlert.setMessage("Are you sure want to remove?");
                delConfirmAlert.setNegativeButton("No", null);
                delConfirmAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only after "Yes". When the file is missing, deleted stays false and
                        // the toast reads "Not deleted".
                        File file = new File(photoPath);
                        boolean deleted = false;
                        if (file.exists()) {
                            deleted = file.delete();
                            // Also drop the file's entry from the media store
                            ContentResolver resolver = getApplicationContext().getContentResolver();
                            // The canonical path resolves links in the path; if it cannot be read,
                            // the absolute path is used in its place.
                            String canonicalPath;
                            try {
                                canonicalPath = file.getCanonicalPath();
                            } catch (IOException e) {
                                canonicalPath = file.getAbsolutePath();
                            }
                            Uri uri = MediaStore.Files.getContentUri("external");
                            // Removes media-store rows whose DATA column equals the path. A second
                            // pass with the absolute path runs only when the first matched no rows
                            // and the two paths differ.
                            int result = resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
                            if (result == 0) {
                                String absolutePath = file.getAbsolutePath();
                                if (!absolutePath.equals(canonicalPath)) {
                                    resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                                }
                            }
                        }
                        Toast.makeText(getApplicationContext(), deleted ? "Deleted" : "Not deleted", Toast.LENGTH_SHORT).show();
                        // Closes the page at once, with no ad delay, whether or not the delete
                        // worked.
                        FullViewPage.super.onBackPressed();
                    }
                });
                delConfirmAlert.show();
                break;
            case R.id.imgSr:
                Intent shareApp = new Intent(Intent.ACTION_SEND);
                shareApp.putExtra(Intent.EXTRA_TEXT,
                        "I created photo using this app\n[http://play.google.com/store/apps/details?id="+ getPackageName() + "]");
                shareApp.setType("image/*");
                // A content URI with a read grant, so the receiver can open the file
                shareApp.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(photoPath)));
                shareApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareApp, "Share via"));
                break;
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner view is added to its container before loading, and the image path is read
        // only after both ad loads have started.
        setContentView(R.layout.page_full_view);
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_id));
        adContainer.addView(bannerAd);
        loadBanner();
        loadInterstitial();
        photoView = findViewById(R.id.imgView);
        photoPath = getIntent().getStringExtra("path");
        // decodeFile returns null for a missing or unreadable file, which leaves the image view
        // empty.
        photoView.setImageBitmap(BitmapFactory.decodeFile(photoPath));


    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down.
        bannerAd.destroy();
        super.onDestroy();
    }

}
