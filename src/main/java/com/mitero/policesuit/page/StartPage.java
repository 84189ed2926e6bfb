/*
 * Splash page that runs a progress bar from 0 to 100 in 30 ms steps while DataUnzipTask extracts
 * data.zip into ImageUtils.dataDirectory if the data is not ready yet. HomePage opens only when
 * both progressDone and dataReady are true: whichever finishes second opens it, the unzip callback
 * or the progress runnable. The page also preloads an interstitial, shown after a 1.5 s dialog on
 * the way out, and schedules a daily reminder alarm. When HomePage.exitConfirmed is set, it skips
 * the bar and opens HomePage at once.
 */
package com.mitero.policesuit.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.mitero.policesuit.R;
import com.mitero.policesuit.pack.DataUnzipTask;
import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.pack.Remainder;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StartPage extends Activity {
    ProgressBar progressBar;
    /**
     * dataReady and progressDone are the two conditions that must both hold before HomePage opens.
     */
    boolean dataReady = false;
    private Handler handler;
    private Runnable progressRunnable;
    boolean progressDone = false;
    private InterstitialAd interstitialAd;
    private int progress = 0;

    /**
     * Example: at 10:30 today's 09:00 has already passed, so the first alarm is set for 09:00
     * tomorrow and repeats every day after that.
     */
    private void scheduleDailyReminder() {
        new ImageUtils(this);
        Calendar calendar = Calendar.getInstance();
        ImageUtils.setReminderEnabled(true);
        // The next 09:00:00: tomorrow's once today's has passed, as AlarmManager fires a
        // repeating alarm set in the past right away.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Intent intent = new Intent(this,Remainder.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every launch, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is granted; the list never holds more than
     * that one permission.
     */
    boolean hasStoragePermission(int requestCode) {
        int storageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissionReqList = new ArrayList<>();
        if (storageCheck != PackageManager.PERMISSION_GRANTED) {
            permissionReqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionReqList.isEmpty()) {
            return false;
        }
        return true;
    }
    /**
     * The result arrives asynchronously, so interstitialAd is null until onAdLoaded runs, and it
     * is set back to null on failure.
     */
    void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_id), adRequest,
                new InterstitialAdLoadCallback() {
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
     * Does nothing when no ad has loaded; dismissing the ad clears the field.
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
    /**
     * Back on the splash page ends the whole process with status 1.
     */
    public void onBackPressed() {
        System.exit(1);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.page_start);
        loadInterstitial();
        // ImageUtils is constructed with this context before its static data flag and directory
        // are read.
        new ImageUtils(this);
        progressBar = findViewById(R.id.progress);
        if (!ImageUtils.isDataReady()) {
            new DataUnzipTask(this, "data.zip", ImageUtils.dataDirectory, new DataUnzipTask.DataUnzipListener() {
                @Override
                public void onComplete() {
                    dataReady = true;
                    ImageUtils.markDataReady();
                    if (progressDone) {
                        startActivity(new Intent(StartPage.this, HomePage.class));
                        finish();
                    }
                }
            }).execute();
        } else {
            dataReady = true;
        }
        // exitConfirmed is static, so it stays set for as long as the process lives after the user
        // confirms exit on HomePage.
        if (HomePage.exitConfirmed) {
            startActivity(new Intent(this, HomePage.class));
            finish();
        } else {
            this.handler = new Handler();
            // Advances the progress bar every 30 ms and opens the home page once data is ready
            this.progressRunnable = new Runnable() {
                public void run() {
                    // The runnable posts itself again before it checks progress, until this run
                    // sets the bar to 100.
                    if (progress < 100) {
                        StartPage.this.handler.postDelayed(StartPage.this.progressRunnable, 30);
                    }
                    // Trace: the run that starts with progress at 99 posts another run, draws 99
                    // and raises progress to 100, which sets progressDone after 100 delays of 30
                    // ms, about 3 s. The run that follows draws 100 and does not post again.
                    progressBar.setProgress(progress++);
                    if (progress == 100) {
                        progressDone = true;
                        // If the data is not ready yet, nothing more happens here, and the unzip
                        // callback opens HomePage later.
                        if (dataReady) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // On M and later, the ad dialog and interstitial are used only
                                // when storage permission is granted; without it HomePage opens at
                                // once. The return skips the block below, which runs only before
                                // M.
                                if (StartPage.this.hasStoragePermission(3)) {
                                    final ProgressDialog adDialog = new ProgressDialog(StartPage.this);
                                    adDialog.setMessage("Showing ads...");
                                    adDialog.setCancelable(false);
                                    adDialog.show();
                                    (new Handler()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adDialog.dismiss();
                                            startActivity(new Intent(StartPage.this, HomePage.class));
                                            finish();
                                            showInterstitial();
                                        }
                                    }, 1500);
                                } else {
                                    startActivity(new Intent(StartPage.this, HomePage.class));
                                    finish();
                                }
                                return;
                            }
                            final ProgressDialog adDialog = new ProgressDialog(StartPage.this);
                            adDialog.setMessage("Showing ads...");
                            adDialog.setCancelable(false);
                            adDialog.show();
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adDialog.dismiss();
                                    startActivity(new Intent(StartPage.this, HomePage.class));
                                    finish();
                                    showInterstitial();
                                }
                            }, 1500);
                        }
                    }
                }
            };
            this.progressRunnable.run();
        }
        // Runs on every launch, including the exitConfirmed path.
        scheduleDailyReminder();
    }
}
