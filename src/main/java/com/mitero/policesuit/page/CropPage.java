/*
 * Lets the user trace a crop outline over an image and cuts that shape out. The image comes from
 * the static bitmap when no "photo" extra is given, or is decoded off the UI thread from that
 * path, rotated by EXIF and scaled. Once laid out, the image fills homeLayout and a CropDrawView
 * is added on top of it. The crop relies on CropState's shared static bounds and mask paths, which
 * are reset here and read when applying. Applying renders the container, keeps only the pixels
 * inside the mask paths, cuts out the bounds and hands the result on through static bitmap fields,
 * to EraserPage or back to the editor.
 */
package com.mitero.policesuit.page;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.policesuit.R;
import com.mitero.policesuit.crop.CropDrawView;
import com.mitero.policesuit.crop.CropState;
import com.mitero.policesuit.pack.ImageOrientation;
import com.mitero.policesuit.pack.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class CropPage extends AppCompatActivity {
    /**
     * Read by setupCanvas when no "photo" extra is given, so it must be non-null then; loading,
     * rotation and a finished crop each replace it.
     */
    public static Bitmap bitmap;
    Drawable bitmapDrawable;
    ImageView bitImage;
    CropDrawView cropView;
    ImageView homeImage;
    RelativeLayout homeLayout;
    ImageView imgApply;
    ImageView imgPreview;
    ImageView imgSpin;
    ImageView magnifyingImage;
    /**
     * imageWidth and imageHeight are the size of the fitted bitmap, and captureView uses them as
     * the capture size; scrHeight excludes the status bar.
     */
    int scrHeight, scrWidth, imageWidth, imageHeight, viewWidth, viewHeight;
    int displayHeight, displayWidth;
    /**
     * Each setupCanvas and rotation multiplies this factor into matrix again, so after two calls
     * the matrix holds 0.8 × 0.8 = 0.64.
     */
    private float scale = 0.8f;
    private Matrix matrix = new Matrix();

    /**
     * Picks where a finished crop goes: true sends it to EraserPage with request 101, false lets
     * the editor or request 303 take it.
     */
    boolean fromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_crop);
        viewHeight = 0;
        viewWidth = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The status bar height is taken off so the fitted image fits the space left below it.
        scrHeight = metrics.heightPixels - ImageUtils.getStatusBarHeight(this);
        scrWidth = metrics.widthPixels;


        homeLayout = findViewById(R.id.rlHome);
        imgPreview = findViewById(R.id.imgPrv);
        imgSpin = findViewById(R.id.imgSpin);
        imgApply = findViewById(R.id.imgApply);
        homeImage = findViewById(R.id.imgHome);
        magnifyingImage = findViewById(R.id.imgZoomDraw);

        imgPreview.setOnClickListener(onClickListener());
        imgSpin.setOnClickListener(onClickListener());
        imgApply.setOnClickListener(onClickListener());


        // With no path the image must already be in the static bitmap; with a path it is loaded
        // first, and setupCanvas runs once loading ends.
        if (getIntent().getStringExtra("photo") == null) {
            setupCanvas();
        } else {
            loadPhotoAsync();
        }

        // A failed read falls back to false, which routes the crop away from request 101.
        try {
            fromMain = getIntent().getBooleanExtra("isMain", false);
        } catch (Exception e) {
            fromMain = false;
        }
        getIntent().getBooleanExtra("is_camera", false);
    }

    private void setupCanvas() {
        // Fits the current bitmap into the screen box; this also runs again when the eraser
        // returns without a result.
        bitmap = ImageUtils.fitBitmap(bitmap, scrWidth, scrHeight);

        homeImage.setImageBitmap(bitmap);

        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

        // The container is sized exactly to the image, so captureView's imageWidth × imageHeight
        // bitmap covers it and crop bounds line up with image pixels.
        homeLayout.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        matrix.postScale(scale, scale);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Clears bounds left over from an earlier crop, so apply cannot pass its width check
        // before a new outline is drawn.
        CropState.right = 0;
        CropState.left = 0;
        CropState.bottom = 0;
        CropState.top = 0;

        new RestartHandler(this);

        // The 100 ms delay gives the layout pass time to run, so homeImage reports its real size
        // when initCropView reads it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onLayoutReady();
            }
        }, 100);
    }

    private View.OnClickListener onClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imgPreview) {
                    onBackPressed();
                } else if (v == imgSpin) {
                    rotateImage();
                } else if (v == imgApply) {
                    // The crop must be more than 5 px wide; for example left 10 and right 15 give
                    // 5 and show the toast.
                    if (CropState.right - CropState.left > 5) {
                        applyCrop();
                    } else {
                        Toast.makeText(CropPage.this, "Please crop image first", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        };
    }

    /**
     * The capture happens on the UI thread in onPreExecute, masking runs in the background, and
     * the cut and routing run back on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void applyCrop() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog pd;
            private Bitmap bitmapResult;
            private Bitmap capturedView;
            Matrix matrix = new Matrix();

            @Override
            protected Void doInBackground(Void... voids) {
                // Starts as a fully transparent bitmap the same size and config as the capture.
                this.bitmapResult = Bitmap.createBitmap(capturedView.getWidth(), capturedView.getHeight(), capturedView.getConfig());
                Canvas canvas = new Canvas(this.bitmapResult);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The mask paths are filled with an opaque paint first; SRC_IN below then keeps
                // capture pixels only where a path was drawn and leaves the rest transparent.
                for (Pair<Path, Paint> pair : CropState.maskPaths) {
                    canvas.drawPath(pair.first, paint);
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(capturedView, 0.0f, 0.0f, paint);
                // A scale of 1 keeps the matrix at identity, so createBitmap below copies the
                // region without resizing it.
                this.matrix.postScale(1.0f, 1.0f);
                // The bounds are clamped to the result so createBitmap gets a region inside it;
                // for example right 1100 on a 1080 px wide result becomes 1080.
                if (CropState.left < 0) {
                    CropState.left = 0;
                }
                if (CropState.top < 0) {
                    CropState.top = 0;
                }
                if (CropState.bottom > this.bitmapResult.getHeight()) {
                    CropState.bottom = this.bitmapResult.getHeight();
                }
                if (CropState.right > this.bitmapResult.getWidth()) {
                    CropState.right = this.bitmapResult.getWidth();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Checked again after clamping: left 1078 with right 1100 clamps to 1078 and 1080,
                // a width of 2, which is rejected.
                if (CropState.right - CropState.left > 5) {
                    // Cuts the rectangle starting at left, top with width right − left and height
                    // bottom − top out of the masked result.
                    this.bitmapResult = Bitmap.createBitmap(this.bitmapResult, CropState.left, CropState.top, CropState.right - CropState.left, CropState.bottom - CropState.top, this.matrix, true);
                    CropState.previewBitmap = this.bitmapResult;
                    CropState.croppedBitmap = this.bitmapResult;
                    // Removing the crop layer takes the outline view off the container before the
                    // page moves on.
                    CropPage.this.homeLayout.removeView(CropPage.this.cropView);

                    bitmap = CropState.croppedBitmap;

                    // A crop from the main flow goes to the eraser as 101; a pending editor
                    // request returns RESULT_OK at once with the image in CropState and the static
                    // bitmap; otherwise the eraser opens as 303 and writes its result back into
                    // CropPage.bitmap.
                    if (CropPage.this.fromMain) {
                        EraserPage.bitmap = bitmap;
                        Intent intent = new Intent(CropPage.this, EraserPage.class);
                        CropPage.this.startActivityForResult(intent, 101);
                    } else if (EditorPage.pendingCrop) {
                        // The editor waits for the cropped image
                        EditorPage.pendingCrop = false;
                        CropPage.this.setResult(RESULT_OK);
                        CropPage.this.finish();
                    } else {
                        EraserPage.cameFromCrop = true;
                        EraserPage.bitmap = bitmap;
                        Intent intent = new Intent(CropPage.this, EraserPage.class);
                        CropPage.this.startActivityForResult(intent, 303);
                    }
                } else {
                    // No crop drawn
                    Toast.makeText(CropPage.this, "Please crop image first", Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed in both branches, including when the crop is rejected.
                this.pd.dismiss();
            }

            @Override
            protected void onPreExecute() {
                this.pd = new ProgressDialog(CropPage.this);
                this.pd.setMessage("Please wait");
                this.pd.setCancelable(false);
                this.pd.show();
                // Makes the crop outline transparent before the capture below, so the outline does
                // not end up in the result.
                CropDrawView.paint.setColor(Color.TRANSPARENT);
                CropPage.this.cropView.invalidate();
                // Captures the container as it appears on screen, using the current imageWidth and
                // imageHeight. Views are drawn here, on the UI thread.
                this.capturedView = captureView(CropPage.this.homeLayout);
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Decoding happens off the UI thread; on any failure the task returns null, the dialog closes
     * and nothing is shown.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadPhotoAsync() {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog pd = null;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // The file is decoded, turned upright from its EXIF data, then scaled to the
                    // screen height.
                    Bitmap image = BitmapFactory.decodeFile(CropPage.this.getIntent().getStringExtra("photo"));
                    return ImageUtils.scaleToHeight(
                            ImageOrientation.rotateByExif(new File(CropPage.this.getIntent().getStringExtra("photo")), image),
                            CropPage.this.scrHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmapResult) {
                super.onPostExecute(bitmapResult);
                if (this.pd != null) {
                    this.pd.dismiss();
                }
                if (bitmapResult != null) {
                    // setupCanvas then fits this bitmap once more and builds the crop layer over
                    // it.
                    bitmap = ImageUtils.fitBitmap(bitmapResult, scrWidth, scrHeight);
                    setupCanvas();
                }
            }

            @Override
            protected void onPreExecute() {
                // No dialog is made once the page is finishing, which is why onPostExecute checks
                // pd for null.
                if (!CropPage.this.isFinishing()) {
                    this.pd = new ProgressDialog(CropPage.this);
                    this.pd.setMessage("Please wait");
                    this.pd.setCancelable(false);
                    this.pd.show();
                }
            }
        }.execute();
    }

    /**
     * The outline is cleared before the task runs and the bounds are reset on both sides of the
     * rotation, so an outline from the old orientation cannot be applied.
     */
    @SuppressLint("StaticFieldLeak")
    private void rotateImage() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CropState.right = 0;
                CropState.left = 0;
                CropState.bottom = 0;
                CropState.top = 0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Rotates by 90 degrees, then refits, because the swapped width and height may no
                // longer fit the screen box.
                Bitmap rotated = ImageUtils.rotateBitmap(bitmap, 90f);
                Bitmap fitted = ImageUtils.fitBitmap(rotated, scrWidth, scrHeight);

                bitmap = fitted;
                homeImage.setImageBitmap(bitmap);

                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();

                // The container is resized to the rotated image so later captures match its new
                // size.
                homeLayout.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
                matrix.postScale(scale, scale);


                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Holds the full display size, which unlike scrHeight includes the status bar.
                displayHeight = metrics.heightPixels;
                displayWidth = metrics.widthPixels;

                CropState.right = 0;
                CropState.left = 0;
                CropState.bottom = 0;
                CropState.top = 0;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                cropView.clear();
            }
        }.execute();
    }

    /**
     * Disables imgBit, then builds the crop layer over the laid-out image.
     */
    public void onLayoutReady() {
        findViewById(R.id.imgBit).setEnabled(false);
        initCropView();
    }

    /**
     * Uses imageWidth and imageHeight rather than the view's own size, so the container must
     * already be sized to the image, as setupCanvas and rotation do.
     */
    public Bitmap captureView(View view) {
        Bitmap capture = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(capture));
        return capture;
    }

    /**
     * Keeps the view size in the image's aspect ratio: for a 600 × 900 capture in a 1080 px tall
     * view, viewWidth becomes 1080 × 600 / 900 = 720, and scaledValue gets the same 720.
     */
    public void initCropView() {
        int scaledHeight;
        int scaledWidth;
        int divisor;
        this.viewHeight = this.homeImage.getHeight();
        this.viewWidth = this.homeImage.getWidth();
        this.bitmapDrawable = new BitmapDrawable(captureView(this.homeLayout));
        // Portrait images scale their width from the view height; landscape and square images
        // scale their height from the view width.
        if (this.bitmapDrawable.getIntrinsicHeight() > this.bitmapDrawable.getIntrinsicWidth()) {
            this.viewWidth = (this.viewHeight * this.bitmapDrawable.getIntrinsicWidth()) / this.bitmapDrawable.getIntrinsicHeight();
            scaledHeight = this.viewHeight;
            scaledWidth = this.bitmapDrawable.getIntrinsicWidth();
            divisor = this.bitmapDrawable.getIntrinsicHeight();
        } else {
            this.viewHeight = (this.viewWidth * this.bitmapDrawable.getIntrinsicHeight()) / this.bitmapDrawable.getIntrinsicWidth();
            scaledHeight = this.viewWidth;
            scaledWidth = this.bitmapDrawable.getIntrinsicHeight();
            divisor = this.bitmapDrawable.getIntrinsicWidth();
        }
        int scaledValue = (scaledHeight * scaledWidth) / divisor;
        this.homeImage.setScaleType(ImageView.ScaleType.MATRIX);
        this.homeLayout = findViewById(R.id.rlHome);
        this.bitImage = findViewById(R.id.imgBit);
        // The new crop layer fills the container and is given imgBit, the magnifying image and the
        // container.
        this.cropView = new CropDrawView(getApplicationContext(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.cropView.setIb(this.bitImage);
        this.cropView.setZoom(this.magnifyingImage);
        this.cropView.setMain(this.homeLayout);
        this.homeLayout.removeView(this.cropView);
        this.homeLayout.addView(this.cropView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the eraser applied, so this screen passes the OK result back and
        // closes. Otherwise the image is reloaded for another try.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                return;
            } else if (getIntent().getStringExtra("photo") == null) {
                setupCanvas();
            } else {
                loadPhotoAsync();
            }
        }else if (requestCode == 303) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                return;
            } else if (getIntent().getStringExtra("photo") == null) {
                setupCanvas();
            } else {
                loadPhotoAsync();
            }
        }
    }

    /**
     * On a message whose what is 3, starts a fresh CropPage and finishes this one.
     */
    private class RestartHandler extends Handler {
        RestartHandler(CropPage page) {
            new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                CropPage.this.startActivity(new Intent(CropPage.this.getApplicationContext(), CropPage.class));
                CropPage.this.finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Delete the captured photo before leaving
        if (SuitSelectPage.capturedPhotoPath != null) {
            // Only the file is removed; SuitSelectPage.capturedPhotoPath keeps its value, so later
            // checks find no file there.
            File f = new File(SuitSelectPage.capturedPhotoPath);
            if (f.exists()) f.delete();
        }
        super.onBackPressed();
    }

}
