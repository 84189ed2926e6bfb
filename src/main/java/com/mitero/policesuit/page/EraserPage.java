/*
 * Lets the user erase or restore parts of an image before it is used. The image arrives through
 * the static bitmap field and is drawn by an EditCanvasView inside flEraser. The toolbar switches
 * that view between erase, repair and zoom, and runs undo, redo and reset through its stacks. The
 * erase and repair buttons keep their pressed state in their view tags, and onBackPressed reads
 * those tags to leave a mode before it leaves the page. Applying stores the view's resultBitmap in
 * a static field, here or in CropPage.bitmap, sets RESULT_OK and finishes.
 */
package com.mitero.policesuit.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.policesuit.R;
import com.mitero.policesuit.pack.EditCanvasView;
import com.mitero.policesuit.pack.ThemeHelper;

import java.io.File;

public class EraserPage extends AppCompatActivity {


    /**
     * Input image, read in onCreate and again on reset; apply overwrites it with the result unless
     * the page came from crop.
     */
    public static Bitmap bitmap;
    FrameLayout flEraser;

    ImageView imgApply;
    ImageView imgEr;
    ImageView imgPreview;
    ImageView imgReset;
    ImageView imgRpr;
    ImageView imgRd;
    ImageView imgUd;
    ImageView imgZoom;
    LinearLayout llEraseSize;
    LinearLayout llTop;
    SeekBar sbEraserSize;
    SeekBar sbEraserOffset;
    EditCanvasView eraserView;

    // Set when the eraser was opened from the crop page; the result then goes back to CropPage.bitmap
    public static boolean cameFromCrop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_eraser);
        this.imgPreview = findViewById(R.id.imgPrv);
        this.imgReset = findViewById(R.id.imgReset);
        this.imgApply = findViewById(R.id.imgApply);
        this.llTop = findViewById(R.id.llTop);
        this.flEraser = findViewById(R.id.flEraser);
        this.imgEr = findViewById(R.id.imgEr);
        this.imgRpr = findViewById(R.id.imgRpr);
        this.imgUd = findViewById(R.id.imgUd);
        this.imgRd = findViewById(R.id.imgRd);
        this.imgZoom = findViewById(R.id.imgZoom);
        this.llEraseSize = findViewById(R.id.llEraseSize);
        this.sbEraserSize = findViewById(R.id.sbEraserSize);
        this.sbEraserOffset = findViewById(R.id.sbEraserOffset);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The frame is emptied before the view is added, so it holds only this canvas.
        this.eraserView = new EditCanvasView(this, bitmap, this.flEraser);
        this.flEraser.removeAllViews();
        this.flEraser.addView(this.eraserView);
        this.eraserView.refresh();

        llTop.setBackground(ThemeHelper.createBackgroundDrawable());


        // One listener type serves both seek bars and tells them apart by identity.
        this.sbEraserSize.setOnSeekBarChangeListener(createSeekBarListener());
        this.sbEraserOffset.setOnSeekBarChangeListener(createSeekBarListener());

        // Every click handler calls getTag().toString() on imgEr and imgRpr, so both views need a
        // tag before the first click.
        this.imgPreview.setOnClickListener(createButtonClickListener());
        this.imgReset.setOnClickListener(createButtonClickListener());
        this.imgApply.setOnClickListener(createButtonClickListener());
        this.imgEr.setOnClickListener(createButtonClickListener());
        this.imgRpr.setOnClickListener(createButtonClickListener());
        this.imgUd.setOnClickListener(createButtonClickListener());
        this.imgRd.setOnClickListener(createButtonClickListener());
        this.imgZoom.setOnClickListener(createButtonClickListener());

    }

    private View.OnClickListener createButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == imgPreview) {
                    onBackPressed();
                } else if (view == imgReset) {
                    // An active mode is left first, through onBackPressed. Reset then happens only
                    // when there is history: a new canvas built from the original static bitmap
                    // drops every edit and both stacks.
                    if (imgEr.getTag().toString().equals("1") || imgRpr.getTag().toString().equals("1")) {
                        onBackPressed();
                    }
                    imgZoom.setImageResource(R.drawable.zoom_opt1_presed);

                    if (!eraserView.undoStack.isEmpty() || !eraserView.redoStack.isEmpty()) {
                        eraserView = new EditCanvasView(EraserPage.this, bitmap, flEraser);
                        flEraser.removeAllViews();
                        flEraser.addView(eraserView);
                    } else {
                        Toast.makeText(EraserPage.this, "Nothing to reset", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (view == imgApply) {
                    // The captured photo file is deleted on apply as well as on back.
                    if (SuitSelectPage.capturedPhotoPath != null) {
                        File f = new File(SuitSelectPage.capturedPhotoPath);
                        if (f.exists()) f.delete();
                    }
                    // Where the result goes depends on the caller: CropPage reads CropPage.bitmap
                    // after request 303, and other callers read this page's bitmap.
                    if (cameFromCrop) {
                        cameFromCrop = false;
                        CropPage.bitmap = eraserView.resultBitmap;
                    } else {
                        bitmap = eraserView.resultBitmap;
                    }
                    EraserPage.this.setResult(RESULT_OK);
                    finish();
                    return;
                } else if (view == imgEr) {
                    // The zoom icon shows unpressed while a mode is active.
                    imgZoom.setImageResource(R.drawable.zoom_opt1_unpresed);

                    // An active repair mode is left first, so only one mode is on at a time.
                    if (imgRpr.getTag().toString().equals("1")) {
                        onBackPressed();
                    }
                    // Tapping erase while it is already on turns it off and marks zoom pressed
                    // again.
                    if (imgEr.getTag().toString().equals("1")) {
                        imgZoom.setImageResource(R.drawable.zoom_opt1_presed);
                        onBackPressed();
                        return;
                    }
                    imgEr.setTag("1");
                    imgEr.setImageResource(R.drawable.erase_opt1_presed);
                    eraserView.setEraseMode();
                    llEraseSize.setVisibility(View.VISIBLE);
                    // When the view reports a transform, inverseMatrix is recomputed from
                    // transformMatrix. Both paths return, so the refresh at the end is not
                    // reached.
                    if (eraserView.isTransformed()) {
                        eraserView.transformMatrix.invert(eraserView.inverseMatrix);
                        return;
                    }
                    return;
                } else if (view == imgRpr) {
                    // Mirrors the erase branch, with repair in its place.
                    imgZoom.setImageResource(R.drawable.zoom_opt1_unpresed);
                    if (imgEr.getTag().toString().equals("1")) {
                        onBackPressed();
                    }
                    if (imgRpr.getTag().toString().equals("1")) {
                        imgZoom.setImageResource(R.drawable.zoom_opt1_presed);
                        onBackPressed();
                        return;
                    }
                    imgRpr.setTag("1");
                    imgRpr.setImageResource(R.drawable.img_erase_opt2_presed);
                    eraserView.setRepairMode();
                    llEraseSize.setVisibility(View.VISIBLE);
                    if (eraserView.isTransformed()) {
                        eraserView.transformMatrix.invert(eraserView.inverseMatrix);
                        return;
                    }
                    return;
                } else if (view == imgUd) {
                    // Undo and redo also leave any active mode first, and show a toast when their
                    // stack is empty.
                    if (imgEr.getTag().toString().equals("1") || imgRpr.getTag().toString().equals("1")) {
                        onBackPressed();
                    }
                    if (!eraserView.undoStack.isEmpty()) {
                        eraserView.undo();
                    } else {
                        Toast.makeText(EraserPage.this, "Nothing to undo", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else if (view == imgRd) {
                    if (imgEr.getTag().toString().equals("1") || imgRpr.getTag().toString().equals("1")) {
                        onBackPressed();
                    }
                    if (!eraserView.redoStack.isEmpty()) {
                        eraserView.redo();
                    } else {
                        Toast.makeText(EraserPage.this, "Nothing to redo", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else if (view == imgZoom) {
                    llEraseSize.setVisibility(View.GONE);
                    imgZoom.setImageResource(R.drawable.zoom_opt1_presed);
                    // The tags become the Integer 0, whose toString is "0", so the "1" checks read
                    // both modes as off.
                    imgEr.setTag(0);
                    imgEr.setImageResource(R.drawable.img_erase_erase_unpresed);
                    imgRpr.setTag(0);
                    imgRpr.setImageResource(R.drawable.img_erase_repair_unpresed);
                } else {
                    return;
                }

                // Only the reset and zoom branches get here; every other branch returns earlier.
                eraserView.refresh();
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == sbEraserSize) {
                    if (eraserView == null) {
                        return;
                    }
                    // Values of 25 or less are ignored and the last size is kept; progress 40 sets
                    // a stroke width of 40 and a radius of 20.
                    if (progress > 25) {
                        eraserView.strokePaint.setStrokeWidth(progress);
                        eraserView.eraseRadius = progress / 2.0f;
                    }
                } else if (seekBar == sbEraserOffset) {
                    if (eraserView == null) {
                        return;
                    }
                    // The offset is twice the progress, so 30 gives 60.
                    eraserView.eraseOffset = progress * 2;
                } else {
                    return;
                }
                eraserView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }


    /**
     * A first press leaves the active mode, erase before repair, refreshing the view and hiding
     * the size panel; the page closes only when neither mode is on.
     */
    @Override
    public void onBackPressed() {
        if (imgEr.getTag().toString().equals("1")) {
            eraserView.refresh();
            imgEr.setTag("0");
            imgEr.setImageResource(R.drawable.img_erase_erase_unpresed);
            llEraseSize.setVisibility(View.GONE);
        } else if (imgRpr.getTag().toString().equals("1")) {
            eraserView.refresh();
            imgRpr.setTag("0");
            imgRpr.setImageResource(R.drawable.img_erase_repair_unpresed);
            llEraseSize.setVisibility(View.GONE);
        } else {
            cameFromCrop = false; // cancelled — reset flag
            super.onBackPressed();
        }
    }
}
