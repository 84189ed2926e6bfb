/*
 * Runs a photo editor screen that lays a suit frame image over a user photo, with a chosen
 * background image or color, bitmap stickers and text stickers, and saves the composed result as a
 * PNG. The photo arrives through the static capturedBitmap and lives in an EditCanvasView inside
 * bgContainer. Crop and eraser screens exchange bitmaps through their own static fields and report
 * back through onActivityResult, which swaps the new bitmap into the canvas. The bottom option
 * panels are toggled from onClickEditor, which first calls onBackPressed to close any other open
 * panel, and onBackPressed closes them one at a time before offering to leave. Selected positions
 * in the suit and background lists are kept as strings in each RecyclerView's tag, and each text
 * sticker's chosen font index is kept in textFontMaps at the sticker's id.
 */
package com.mitero.policesuit.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.policesuit.R;
import com.mitero.policesuit.pack.CustomHorizontalSlideColorPicker;
import com.mitero.policesuit.pack.EditCanvasView;
import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.pack.ThemeHelper;
import com.mitero.policesuit.sticker.BitmapSticker;
import com.mitero.policesuit.sticker.DeleteIconListener;
import com.mitero.policesuit.sticker.ResizeIconListener;
import com.mitero.policesuit.sticker.RotateIconListener;
import com.mitero.policesuit.sticker.StickerEvent;
import com.mitero.policesuit.sticker.StickerIcon;
import com.mitero.policesuit.sticker.StickerView;
import com.mitero.policesuit.touch.ForwardingTouchListener;
import com.mitero.policesuit.txt_sticker.TextStickerView;
import com.google.android.cameraview.CameraView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EditorPage extends AppCompatActivity {
    ImageView undoButton, redoButton, applyButton, lockFrameButton;
    ImageView frameSelectButton, bgButton, bgColorButton, stickerButton, addTextButton;
    LinearLayout topLayout, bottomLayout, cameraLayout;
    LinearLayout frameLayout, backgroundLayout, backgroundColorLayout, eraseLayout, stickerLayout, addTextLayout;
    EditCanvasView editView;
    RecyclerView frameRecycler;
    BackgroundAdapter backgroundAdapter;
    RecyclerView backgroundRecycler, stickerRecycler, fontRecycler;
    SeekBar eraseSizeBar, eraseOffsetBar;
    /**
     * screenWidth and screenHeight are filled from the display metrics in onCreate and used for
     * frame sizing, photo scaling and centering new text. bgColor holds the int parsed from the
     * background color picker, and a background image tap resets it to 0.
     */
    int screenWidth, screenHeight, bgColor = 0;
    /**
     * The text sticker that the text color picker, the font list and the edit dialog act on; it is
     * replaced on each new text sticker and on each sticker selection, and is null until one of
     * those happens.
     */
    TextStickerView textSticker;
    TextView headerText;
    FrameLayout editorContainer, bgContainer;
    StickerView stickerView;
    CustomHorizontalSlideColorPicker bgColorPicker, textColorPicker;
    CameraView cameraView;
    private InterstitialAd interstitialAd;
    ImageView backgroundView, frameView;
    List<StickerIcon> stickerIcons;
    /**
     * Static photo shared with other screens: onCreate builds the canvas from it, and capture,
     * crop and eraser results overwrite it before it is pushed into editView.
     */
    public static Bitmap capturedBitmap;
    /**
     * Set to true just before the crop screen is opened from the crop button and back to false
     * when a gallery pick returns; this class does not read it.
     */
    public static boolean pendingCrop;
    /**
     * Absolute or directory-relative file paths listed from subfolders of
     * ImageUtils.dataDirectory; each adapter's positions are indexes into one of these lists, so
     * the lists must not change after the adapters are set.
     */
    private ArrayList<String> suitPaths, backgroundPaths, stickerPaths, fontPaths;
    /**
     * One map per text sticker, at the index equal to that sticker's id; the "font" entry is an
     * index into fontPaths, and the "color" entry is stored as 0 and not read in this class.
     */
    ArrayList<HashMap<String, Integer>> textFontMaps;
    FontAdapter fontAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_editor);

        // Deletes the photo file whose path SuitSelectPage recorded, if it still exists; from here
        // on the editor works only from capturedBitmap in memory.
        if (SuitSelectPage.capturedPhotoPath != null) {
            File f = new File(SuitSelectPage.capturedPhotoPath);
            if (f.exists()) {
                f.delete();
            }
        }

        headerText = findViewById(R.id.txtHead);
        applyButton = findViewById(R.id.imgApply);
        undoButton = findViewById(R.id.imgUd);
        redoButton = findViewById(R.id.imgRd);
        topLayout = findViewById(R.id.llTop);
        editorContainer = findViewById(R.id.flEditor);
        stickerView = findViewById(R.id.myStickerView);
        cameraView = findViewById(R.id.cameraView);
        bgContainer = findViewById(R.id.imgBg1);
        backgroundView = findViewById(R.id.imgBg2);
        frameView = findViewById(R.id.imgFrame);
        lockFrameButton = findViewById(R.id.imgLockFrame);
        bottomLayout = findViewById(R.id.llBottom);
        frameSelectButton = findViewById(R.id.imgFrameSelect);
        bgButton = findViewById(R.id.imgBg);
        bgColorButton = findViewById(R.id.imgBgColor);
        stickerButton = findViewById(R.id.imgSticker);
        addTextButton = findViewById(R.id.imgAddText);
        cameraLayout = findViewById(R.id.llCamera);
        frameLayout = findViewById(R.id.llFrame);
        frameRecycler = findViewById(R.id.rcFrame);
        backgroundLayout = findViewById(R.id.llBackground);
        backgroundRecycler = findViewById(R.id.rcBackground);
        backgroundColorLayout = findViewById(R.id.llBackgroundColor);
        bgColorPicker = findViewById(R.id.backgroundColor);
        eraseLayout = findViewById(R.id.llErase);
        eraseSizeBar = findViewById(R.id.sbErSize);
        eraseOffsetBar = findViewById(R.id.sbErOffset);
        stickerLayout = findViewById(R.id.llSticker);
        stickerRecycler = findViewById(R.id.rcSticker);
        addTextLayout = findViewById(R.id.llAddText);
        fontRecycler = findViewById(R.id.rcAddTextFont);
        textColorPicker = findViewById(R.id.textColor);

        // Full display size in pixels; width sizes the suit frame and the text centering, height
        // sets the scale for captured photos.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // suit frame keeps a 720:700 ratio, capped at half the screen height
        int suitWidth = 720;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        int suitHeight = 700;
        int maxHeight = screenHeight / 2;
        int fitHeight = screenWidth * suitHeight / suitWidth;

        // The frame height is the smaller of half the screen height and the width scaled by
        // 700/720. For example, on a 1080x2340 screen: maxHeight = 1170 and
        // fitHeight = 1080 * 700 / 720 = 1050, so the frame is 1080x1050.
        int height = maxHeight > fitHeight ? fitHeight : maxHeight;

        // Gravity BOTTOM with CENTER_HORIZONTAL pins the suit frame to the bottom edge of its
        // parent at full screen width and the computed height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, height);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        frameView.setLayoutParams(layoutParams);

        // Clearing bgContainer first leaves the new EditCanvasView as its only child; init runs
        // after addView, the same order used when a captured photo replaces the canvas.
        bgContainer.removeAllViews();
        editView = new EditCanvasView(this, capturedBitmap, bgContainer);
        bgContainer.addView(editView);
        editView.init();

        // Both bars share one listener factory; the listener tells them apart by comparing the
        // SeekBar instance, so each bar needs its own listener only by convenience.
        eraseSizeBar.setOnSeekBarChangeListener(createEraseSeekListener());
        eraseOffsetBar.setOnSeekBarChangeListener(createEraseSeekListener());
        // Touching the suit frame or the camera preview drops the selection of every text and
        // bitmap sticker; the listener returns false so the touch still reaches the view's normal
        // handling.
        frameView.setOnTouchListener(createSuitTouchListener());
        cameraView.setOnTouchListener(createSuitTouchListener());
        cameraView.addCallback(createCaptureCallback());
        // The preview starts hidden and is shown only while camera mode is open through the camera
        // button.
        cameraView.setVisibility(View.GONE);

        headerText.setText("Editor");
        topLayout.setBackground(ThemeHelper.createBackgroundDrawable());

        // The picker reports the color as a decimal string, parsed here to an int. Picking a color
        // removes any background image and sets the background list tag to "-1", a value no
        // adapter position can equal, so no thumbnail stays highlighted; backgroundAdapter is
        // created later in setupBackgroundList, before the user can move the picker.
        bgColorPicker.setOnColorChangedListener(new CustomHorizontalSlideColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                bgColor = Integer.parseInt(color);
                backgroundView.setBackgroundColor(bgColor);
                backgroundView.setImageBitmap(null);
                backgroundRecycler.setTag("-1");
                backgroundRecycler.scrollToPosition(0);
                backgroundAdapter.notifyDataSetChanged();
            }
        });
        // The suit list must be set up here because it immediately decodes the selected suit into
        // frameView; the font list must exist before any text sticker is added, since new stickers
        // use fontPaths index 0.
        setupSuitList();
        setupStickerAndFontPanels();
        setupBackgroundList();
    }

    /**
     * Receives the encoded picture after cameraView.takePicture and hands the bytes to
     * processCapturedBytes, which does the heavy decoding off the UI thread.
     */
    private CameraView.Callback createCaptureCallback() {
        return new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                super.onPictureTaken(cameraView, data);
                // Requests a garbage collection before a large photo is decoded, to free memory
                // from earlier bitmaps if the runtime honors it.
                System.gc();
                processCapturedBytes(data);
            }
        };
    }

    /**
     * Turns raw camera bytes into a canvas photo with an AsyncTask: onPreExecute shows a blocking
     * progress dialog and reads the editor size on the UI thread, doInBackground decodes, scales,
     * mirrors, rotates and crops the image, and onPostExecute installs it and opens the crop
     * screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void processCapturedBytes(final byte[] bytes) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog;
            int frameWidth, frameHeight;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(EditorPage.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The target crop size is read here, before the background step, so the work
                // thread only uses plain ints and the photo ends up the same size as the editor
                // area.
                frameWidth = editorContainer.getWidth();
                frameHeight = editorContainer.getHeight();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Scales the decoded photo by height to the screen height before mirroring, so
                    // later transforms work on a smaller bitmap than the full camera output.
                    Bitmap scaled = ImageUtils.scaleToHeight(original, screenHeight);
                    Bitmap mirrored = mirrorForFrontCamera(scaled);
                    // Rotation is chosen from the scaled bitmap's shape; mirroring does not change
                    // width or height, so the result matches the mirrored bitmap. For a back
                    // camera photo scaled to 1500x2340, width is less than height, so it is turned
                    // 90 degrees to 2340x1500.
                    Bitmap rotated = rotateBitmap(mirrored, getRotationDegrees(scaled, cameraView.getFacing() == 1));
                    // Height is passed before width to cropToSize, so the crop target matches the
                    // editor container read in onPreExecute.
                    return ImageUtils.cropToSize(rotated, frameHeight, frameWidth);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The progress dialog is dismissed first on both the success and the failure path,
                // so the screen does not stay blocked.
                progressDialog.dismiss();
                Log.i("_test", "helllo OnPostExecution");
                if (bitmap != null) {
                    // The new photo replaces the static bitmap and a fresh canvas view is built
                    // from it, using the same remove, add, init order as onCreate.
                    capturedBitmap = bitmap;
                    bgContainer.removeAllViews();
                    editView = new EditCanvasView(EditorPage.this, capturedBitmap, bgContainer);
                    bgContainer.addView(editView);
                    editView.init();
                    // While camera mode is open, onBackPressed takes its first branch, hiding the
                    // preview and the camera bar and bringing back the bottom bar and apply
                    // button.
                    onBackPressed();
                    // After a 500 ms delay the canvas result is passed to CropPage through its
                    // static field and the crop screen is opened with request code 101, whose
                    // result onActivityResult copies back into capturedBitmap and the canvas.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CropPage.bitmap = editView.resultBitmap;
                            startActivityForResult(new Intent(EditorPage.this, CropPage.class), 101);
                        }
                    }, 500);
                } else {
                    Toast.makeText(EditorPage.this, "Try again", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Returns 90 or 0. For the front camera a wider-than-tall image gets 90, such as 2340x1500;
     * for the back camera a taller-than-wide image gets 90, such as 1500x2340; a square image gets
     * 0 for both.
     */
    private static int getRotationDegrees(Bitmap input, boolean frontCamera) {
        if (frontCamera) {
            if (input.getWidth() > input.getHeight()) {
                return 90;
            }
        } else {
            if (input.getWidth() < input.getHeight()) {
                return 90;
            }
        }
        return 0;
    }

    /**
     * Lists every file under dataDirectory/bg in plain string order, so "bg10" sorts before "bg2". A
     * missing folder gives an empty list.
     */
    private void setupBackgroundList() {
        backgroundPaths = new ArrayList<>();
        File dir = new File(ImageUtils.dataDirectory + "/bg");
        if (dir.exists()) {
            for (String name : dir.list()) {
                File file = new File(dir.getPath() + "/" + name);
                backgroundPaths.add(file.getPath());
            }
        }
        Collections.sort(backgroundPaths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        // Thumbnails scroll horizontally; the adapter reads backgroundPaths and
        // backgroundRecycler's tag each time a row is bound.
        backgroundRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        backgroundAdapter = new BackgroundAdapter();
        backgroundRecycler.setAdapter(backgroundAdapter);
    }

    /**
     * Lists the suits under dataDirectory/suit in string order. ImageUtils.selectedSuitIndex must be a valid
     * index into that list, since the chosen suit is decoded straight away.
     */
    private void setupSuitList() {
        suitPaths = new ArrayList<>();
        File dir = new File(ImageUtils.dataDirectory + "/suit");
        if (dir.exists()) {
            for (String name : dir.list()) {
                File file = new File(dir.getPath() + "/" + name);
                suitPaths.add(file.getPath());
            }
        }
        Collections.sort(suitPaths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });

        // selectedSuitIndex is an index into the sorted list, so it must have been chosen against
        // the same sort order; an empty suit folder makes get throw.
        Bitmap bitmap = BitmapFactory.decodeFile(suitPaths.get(ImageUtils.selectedSuitIndex));
        frameView.setImageBitmap(bitmap);
        // The tag holds the selected position as a string; SuitAdapter parses it to decide which
        // thumbnail gets the highlighted border and to ignore taps on the current suit.
        frameRecycler.setTag(ImageUtils.selectedSuitIndex + "");
        frameRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameRecycler.setAdapter(new SuitAdapter());
        frameRecycler.scrollToPosition(ImageUtils.selectedSuitIndex);
    }

    /**
     * Returns a new bitmap flipped left to right about its center when the camera faces front; for
     * the back camera the matrix stays identity and the pixels are unchanged.
     */
    private Bitmap mirrorForFrontCamera(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // front camera (facing 1) delivers a mirrored image
        if (cameraView.getFacing() == 1) {
            // A scale of -1 on x about the horizontal center, width / 2, flips the image in place
            // rather than moving it out of the bitmap bounds.
            matrix.postScale(-1, 1, width / 2f, height / 2f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Builds the sticker thumbnail list, the on-sticker control icons, the font list and the text
     * color listener, all of which stay bound for the life of the screen.
     */
    private void setupStickerAndFontPanels() {
        stickerPaths = new ArrayList<>();
        File dir = new File(ImageUtils.dataDirectory + "/stickers");
        if (dir.exists()) {
            for (String name : dir.list()) {
                File file = new File(dir.getPath() + "/" + name);
                stickerPaths.add(file.getPath());
            }
        }
        Collections.sort(stickerPaths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        // The sticker list is sorted like the other asset lists, unlike the font list below.
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter());

        // Each StickerIcon pairs a drawable with an int passed to its constructor and an event
        // handler; the delete and resize icons use ready-made listeners, the rotate icon a custom
        // one.
        StickerIcon deleteIcon = new StickerIcon(getDrawable(R.drawable.ic_st_close), 0);
        deleteIcon.setIconEvent(new DeleteIconListener());
        StickerIcon rotateIcon = new StickerIcon(getDrawable(R.drawable.ic_st_rotate), 1);
        // Only move events rotate the sticker; down and up are handled with no action, so rotation
        // follows the finger while it is dragged.
        rotateIcon.setIconEvent(new RotateIconListener() {
            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {
                stickerView.handleRotate(event);
            }

            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {
            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {
            }
        });
        StickerIcon resizeIcon = new StickerIcon(getDrawable(R.drawable.ic_st_resize), 3);
        resizeIcon.setIconEvent(new ResizeIconListener());
        // The same list is set again after each sticker change and each sticker add, so every
        // sticker shows the delete, resize and rotate controls.
        stickerIcons = Arrays.asList(deleteIcon, resizeIcon, rotateIcon);
        stickerView.setIcons(stickerIcons);
        // Any sticker change clears the text sticker selection, then refreshes the sticker layer
        // and puts the icons back, so text and bitmap stickers are not both selected.
        stickerView.setOnStickerChangeListener(new StickerView.StickerChangeListener() {
            @Override
            public void onStickerChanged(StickerEvent stickerEvent) {
                clearStickerSelection();
                stickerView.refresh();
                stickerView.setIcons(stickerIcons);
            }
        });

        // Font paths are not sorted; File.list gives no guaranteed order, and the list is only
        // reversed, so which font lands at index 0, the default for new text, depends on the file
        // system listing.
        textFontMaps = new ArrayList<>();
        fontPaths = new ArrayList<>();
        File fontDir = new File(ImageUtils.dataDirectory + "/font");
        if (fontDir.exists()) {
            for (String name : fontDir.list()) {
                File file = new File(fontDir.getPath() + "/" + name);
                fontPaths.add(file.getAbsolutePath());
            }
        }
        Collections.reverse(fontPaths);
        fontRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontRecycler.setAdapter(fontAdapter);

        // Color changes go to whichever text sticker is current in textSticker, so the picker must
        // only be reachable while a text sticker is selected.
        textColorPicker.setOnColorChangedListener(new CustomHorizontalSlideColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                textSticker.setColorText(Integer.parseInt(color));
            }
        });
    }

    /**
     * Listener attached to each text sticker: selecting one makes it the current sticker and opens
     * the text panel with its font and color, deselecting closes the panel, and a double tap opens
     * the edit dialog for it.
     */
    private TextStickerView.TextStickerListener createTextStickerListener() {
        return new TextStickerView.TextStickerListener() {
            @Override
            public void onSelect(TextStickerView textStickerView) {
                // onBackPressed closes only the first open panel in its own order; the toggles in
                // onClickEditor close other panels before opening one, so one call is enough here.
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE || backgroundColorLayout.getVisibility() == View.VISIBLE ||
                        eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                textSticker = textStickerView;
                // Selection is cleared before the text panel is shown, because
                // clearStickerSelection also hides addTextLayout; in the other order the panel
                // would vanish straight after opening.
                clearStickerSelection();
                stickerView.clearSelection();
                fontAdapter.notifyDataSetChanged();
                // The sticker's id indexes textFontMaps, and its "font" entry is the position to
                // scroll to; the adapter refresh just before redraws the highlight for this
                // sticker's font.
                fontRecycler.scrollToPosition(textFontMaps.get(textSticker.getId()).get("font"));
                textColorPicker.setColor(textSticker.getColorText());
                addTextLayout.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_suit_opt9_presed);
            }

            @Override
            public void onDeselect(TextStickerView textStickerView) {
                clearStickerSelection();
            }

            @Override
            public void onDoubleTap(TextStickerView textStickerView) {
                showEditTextDialog();
            }
        };
    }

    /**
     * Shared listener for the two eraser bars, distinguished by instance and skipped while
     * editView is null; every change triggers a redraw of the canvas.
     */
    private SeekBar.OnSeekBarChangeListener createEraseSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == eraseSizeBar && editView != null) {
                    // Size values of 25 or less are ignored, so the brush keeps its last size. A
                    // progress of 40 sets a 40 px stroke and an erase radius of 20.
                    if (progress > 25) {
                        editView.strokePaint.setStrokeWidth(progress);
                        editView.eraseRadius = progress / 2.0F;
                    }
                    editView.invalidate();
                } else if (seekBar == eraseOffsetBar && editView != null) {
                    // The offset doubles the bar value, so a progress of 30 places the erase point
                    // 60 px away.
                    editView.eraseOffset = progress * 2;
                    editView.invalidate();
                }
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
     * Shows a dialog for a new text sticker; a non-empty entry creates the sticker, sizes and
     * centers it, records its font map and opens the text panel, and either button closes the
     * keyboard and the dialog.
     */
    private void showAddTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_text);
        TextView title = dialog.findViewById(R.id.txtTitleText);
        ImageView close = dialog.findViewById(R.id.imgCloseTextSticker);
        final EditText editText = dialog.findViewById(R.id.edtSticker);
        ImageView add = dialog.findViewById(R.id.imgAdd);
        title.setText("Add Text");
        add.setImageResource(R.drawable.img_add);
        editText.setError(null);
        editText.setText("");
        editText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgAdd:
                        // An empty entry shows an error and returns before dismiss, so the dialog
                        // stays open for another try.
                        if (TextUtils.isEmpty(editText.getText())) {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        } else {
                            textSticker = new TextStickerView(EditorPage.this, createTextStickerListener());
                            textSticker.setstring(editText.getText().toString());
                            // The default font is index 0 of fontPaths, so at least one font file
                            // must exist for text to be added.
                            textSticker.setTypeface(Typeface.createFromFile(fontPaths.get(0)));
                            textSticker.setColorText(Color.parseColor("#000080"));
                            // The id is the current number of font maps, taken before this
                            // sticker's map is added below, so id and map index match; with two
                            // stickers already added the new one gets id 2 and its map lands at
                            // index 2.
                            textSticker.setId(textFontMaps.size());
                            editorContainer.addView(textSticker);

                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textSticker.getLayoutParams();
                            // Centers the sticker horizontally: with a 1080 px screen and a 400 px
                            // wide sticker the left margin is (1080 - 400) / 2 = 340.
                            params.leftMargin = (screenWidth - params.width) / 2;
                            HashMap<String, Integer> fontMap = new HashMap<>();
                            fontMap.put("font", 0);
                            fontMap.put("color", 0);
                            textFontMaps.add(fontMap);
                            // The picker is set to the same default color given to the sticker
                            // just above, so the panel reflects the new sticker.
                            textColorPicker.setColor(Color.parseColor("#000080"));
                            fontAdapter.notifyDataSetChanged();
                            fontRecycler.scrollToPosition(0);
                            addTextLayout.setVisibility(View.VISIBLE);
                            addTextButton.setImageResource(R.drawable.img_suit_opt9_presed);
                            View focusView = getCurrentFocus();
                            if (focusView != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                            }
                        }
                        dialog.dismiss();
                        break;
                    case R.id.imgCloseTextSticker:
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        close.setOnClickListener(listener);
        add.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Returns a listener that drops every sticker selection on touch and returns false, so the
     * touched view still handles the event, such as a frame being adjusted once unlocked.
     */
    private View.OnTouchListener createSuitTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                clearStickerSelection();
                stickerView.clearSelection();
                return false;
            }
        };
    }

    /**
     * Reuses the add-text dialog layout to edit textSticker: the field is prefilled with the
     * sticker's text and the cursor put at its end, and a non-empty entry replaces the sticker's
     * text.
     */
    private void showEditTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_text);
        TextView title = dialog.findViewById(R.id.txtTitleText);
        ImageView close = dialog.findViewById(R.id.imgCloseTextSticker);
        final EditText editText = dialog.findViewById(R.id.edtSticker);
        ImageView add = dialog.findViewById(R.id.imgAdd);
        title.setText("Edit Text");
        add.setImageResource(R.drawable.img_edit);
        editText.setError(null);
        // textSticker must be set before this dialog opens; it is shown from the sticker's own
        // double-tap callback.
        editText.setText(textSticker.textView.getText().toString());
        editText.setSelection(textSticker.textView.getText().toString().length());
        editText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgAdd:
                        // As in the add dialog, empty input keeps the dialog open with an error
                        // instead of blanking the sticker.
                        if (TextUtils.isEmpty(editText.getText())) {
                            editText.setError("Please enter text");
                            editText.requestFocus();
                            return;
                        } else {
                            textSticker.setstring(editText.getText().toString());
                            editText.setText("");
                            View focusView = getCurrentFocus();
                            if (focusView != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                            }
                        }
                        dialog.dismiss();
                        break;
                    case R.id.imgCloseTextSticker:
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        close.setOnClickListener(listener);
        add.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Drops the selection of each text sticker in the editor area, hides the keyboard, closes the
     * text panel and resets its button. A sticker left with empty text gets the placeholder
     * "Double Tap To Edit Text", which removeEmptyTextStickers later matches to drop it before
     * saving.
     */
    public void clearStickerSelection() {
        for (int i = 0; i < editorContainer.getChildCount(); i++) {
            if (editorContainer.getChildAt(i) instanceof TextStickerView) {
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                // The child is looked up again by its id; ids come from the textFontMaps size at
                // creation.
                TextStickerView view = findViewById(editorContainer.getChildAt(i).getId());
                view.hideControls();
                if (view.textView.getText().toString().isEmpty()) {
                    view.setstring("Double Tap To Edit Text");
                }
            }
        }
        addTextLayout.setVisibility(View.GONE);
        addTextButton.setImageResource(R.drawable.img_suit_opt9_unpresed);
    }

    /**
     * Requests an interstitial ad using the ad unit id from resources; on success the ad is kept
     * in interstitialAd and on failure the field is cleared. It is called from each onResume, so a
     * new ad is requested each time the screen returns.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Shows the loaded ad if there is one and does nothing otherwise. The field is cleared once
     * the ad has been shown, so one loaded ad is shown once, and the next onResume loads another.
     */
    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }
            });
        }
    }

    /**
     * Lists sticker image files as thumbnails; tapping one decodes a reduced copy and adds it to
     * stickerView as a bitmap sticker with the shared control icons.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        class StickerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container, borderLayout;
            ImageView imageView;

            StickerViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);

                // Sizes are in dp converted by screen density: at density 3.0 the icon is 120 px
                // square with 15 px padding.
                int iconSize = (int) (ImageUtils.getDensity(EditorPage.this) * 40);
                int padding = (int) (ImageUtils.getDensity(EditorPage.this) * 5);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
                imageView.setLayoutParams(params);
                borderLayout.setPadding(padding, padding, padding, padding);
            }
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, null));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, final int position) {
            // Glide loads the thumbnail from a file URI built from the stored path, off the UI
            // thread.
            Glide.with(EditorPage.this).load(Uri.parse("file://" + stickerPaths.get(position))).into(holder.imageView);
            holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The sticker file is decoded with sampling against a 150x150 target,
                        // keeping full-size images out of memory; any failure is logged and no
                        // sticker is added.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(new File(stickerPaths.get(position)), 150, 150);
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        stickerView.addSticker(new BitmapSticker(drawable));
                        stickerView.refresh();
                        stickerView.setIcons(stickerIcons);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lists background images with a highlight on the selected one; the selection lives in
     * backgroundRecycler's tag as a string position, and position 0 stands for no background
     * image.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {
        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container, borderLayout;
            ImageView imageView;

            BackgroundViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);

                // Thumbnails are 50 by 60 dp with 2 dp padding, so at density 2.0 that is 100 by
                // 120 px with 4 px padding.
                int width = (int) (ImageUtils.getDensity(EditorPage.this) * 50);
                int height = (int) (ImageUtils.getDensity(EditorPage.this) * 60);
                int padding = (int) (ImageUtils.getDensity(EditorPage.this) * 2);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                imageView.setLayoutParams(params);
                borderLayout.setPadding(padding, padding, padding, padding);
            }
        }

        @Override
        public int getItemCount() {
            return backgroundPaths.size();
        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, null));
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder holder, final int position) {
            // Each bind decodes the full background file for its thumbnail; the same file is
            // decoded again when it is chosen.
            Bitmap bitmap = BitmapFactory.decodeFile(backgroundPaths.get(position));
            holder.imageView.setImageBitmap(bitmap);

            // The tag must hold an int string for parseInt; the color picker sets "-1", which
            // matches no position and so highlights nothing.
            if (Integer.parseInt(backgroundRecycler.getTag().toString()) == position) {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_1);
            } else {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the selected position does nothing. Otherwise the picker is reset
                    // to white and bgColor to 0 so the image is not tinted, position 0 clears the
                    // image and any other position shows the decoded file, and the tag is set, so
                    // tapping position 3 stores "3" and redraws the list to move the highlight.
                    if (Integer.parseInt(backgroundRecycler.getTag().toString()) != position) {
                        bgColorPicker.setColor(Color.WHITE);
                        bgColor = 0;
                        backgroundView.setBackgroundColor(bgColor);
                        if (position == 0) {
                            backgroundView.setImageBitmap(null);
                        } else {
                            backgroundView.setImageBitmap(BitmapFactory.decodeFile(backgroundPaths.get(position)));
                        }
                        backgroundRecycler.setTag(position + "");
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Lists fonts, each row's label drawn in its own typeface; the highlight and taps use the map
     * for textSticker's id, so textSticker must be set whenever the list is bound.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        class FontViewHolder extends RecyclerView.ViewHolder {
            TextView fontLabel;
            LinearLayout container;

            FontViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.llMain);
                fontLabel = view.findViewById(R.id.txtFont);
            }
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(EditorPage.this).inflate(R.layout.item_select_add_text_font, null));
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, final int position) {
            holder.fontLabel.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
            // The map is captured for the click handler, so a tap updates the sticker that was
            // current when this row was bound.
            final HashMap<String, Integer> fontMap = textFontMaps.get(textSticker.getId());
            if (fontMap.get("font") == position) {
                holder.container.setBackgroundResource(R.drawable.rect_1);
            } else {
                holder.container.setBackgroundResource(0);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a new font applies it to the sticker and stores its index in the
                    // map, then rebinds the list to move the highlight; the set call stores the
                    // same map object back at the sticker's index.
                    if (fontMap.get("font") != position) {
                        textSticker.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                        fontMap.put("font", position);
                        textFontMaps.set(textSticker.getId(), fontMap);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Lists suit frame images and tracks the selected one in frameRecycler's tag; tapping another
     * suit decodes it into frameView and moves the highlight.
     */
    private class SuitAdapter extends RecyclerView.Adapter<SuitAdapter.SuitViewHolder> {
        class SuitViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container, borderLayout;
            ImageView imageView;

            SuitViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.llMain);
                borderLayout = view.findViewById(R.id.llBorder);
                imageView = view.findViewById(R.id.imgFrame);

                // Thumbnails are 85 dp square scaled by density, while the border padding is a
                // fixed 10 px on every side regardless of density.
                int size = (int) (ImageUtils.getDensity(EditorPage.this) * 85);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                imageView.setLayoutParams(params);
                borderLayout.setPadding(10, 10, 10, 10);
            }
        }

        @Override
        public int getItemCount() {
            return suitPaths.size();
        }

        @Override
        public SuitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SuitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, null));
        }

        @Override
        public void onBindViewHolder(SuitViewHolder holder, final int position) {
            Glide.with(EditorPage.this).load(Uri.parse("file://" + suitPaths.get(position))).into(holder.imageView);

            if (Integer.parseInt(frameRecycler.getTag().toString()) == position) {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_1);
            } else {
                holder.borderLayout.setBackgroundResource(R.drawable.rect_5);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the selected suit are ignored; otherwise the full suit image
                    // replaces the frame and the new position is stored as a string in the tag
                    // before the list is redrawn.
                    if (Integer.parseInt(frameRecycler.getTag().toString()) != position) {
                        Bitmap bitmap = BitmapFactory.decodeFile(suitPaths.get(position));
                        frameView.setImageBitmap(bitmap);
                        frameRecycler.setTag(position + "");
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Removes each text sticker still showing the placeholder text so it does not appear in the
     * saved image. After a removal it calls itself to rescan from the first child, because
     * removing a view shifts the later children down one index.
     */
    public void removeEmptyTextStickers() {
        for (int i = 0; i < editorContainer.getChildCount(); i++) {
            if (editorContainer.getChildAt(i) instanceof TextStickerView) {
                TextStickerView view = findViewById(editorContainer.getChildAt(i).getId());
                if (view.textView.getText().toString().equals("Double Tap To Edit Text")) {
                    editorContainer.removeView(view);
                    removeEmptyTextStickers();
                }
            }
        }
    }

    /**
     * Rotates about the origin; createBitmap with the matrix sizes the output to the rotated
     * bounds, so a 1500x2340 bitmap turned 90 degrees comes back 2340x1500.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Only RESULT_OK results act. Codes 101 and 102 read the new photo from CropPage or EraserPage
     * statics and push it into the canvas; code 103 is a gallery pick, which resolves the picked
     * URI to a file path and opens the crop screen with it, so that result arrives later as 101.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    capturedBitmap = CropPage.bitmap;
                    break;
                case 102:
                    capturedBitmap = EraserPage.bitmap;
                    break;
                case 103:
                    pendingCrop = false;
                    Uri uri = intent.getData();
                    Intent cropIntent = new Intent(this, CropPage.class);
                    cropIntent.putExtra("photo", ImageUtils.getRealPathFromUri(this, uri));
                    startActivityForResult(cropIntent, 101);
                    // Returns here so the canvas is not updated with the old bitmap while the crop
                    // screen is still to run.
                    return;
                default:
                    return;
            }
            // Reached only for 101 and 102, so the canvas shows the photo that the crop or eraser
            // screen returned.
            editView.setBitmap(capturedBitmap);
        }
    }

    /**
     * Closes the first visible layer in this order: camera mode, frame list, background list,
     * background color, erase panel, sticker list, text panel; with nothing open it asks before
     * leaving, and only "Yes" calls the default back handling that ends the screen.
     */
    @Override
    public void onBackPressed() {
        if (cameraLayout.getVisibility() == View.VISIBLE) {
            cameraView.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
            headerText.setText("Editor");
        } else if (frameLayout.getVisibility() == View.VISIBLE) {
            frameSelectButton.setImageResource(R.drawable.img_suit_opt1_unpresed);
            frameLayout.setVisibility(View.GONE);
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            bgButton.setImageResource(R.drawable.img_suit_opt4_unpresed);
            backgroundLayout.setVisibility(View.GONE);
        } else if (backgroundColorLayout.getVisibility() == View.VISIBLE) {
            bgColorButton.setImageResource(R.drawable.img_suit_opt5_unpresed);
            backgroundColorLayout.setVisibility(View.GONE);
        } else if (eraseLayout.getVisibility() == View.VISIBLE) {
            // Leaving the erase panel hides undo and redo and restores the apply and lock buttons
            // and the title.
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            lockFrameButton.setVisibility(View.VISIBLE);
            headerText.setText("Editor");
            eraseLayout.setVisibility(View.GONE);
        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            stickerButton.setImageResource(R.drawable.img_suit_opt8_unpresed);
            stickerLayout.setVisibility(View.GONE);
        } else if (addTextLayout.getVisibility() == View.VISIBLE) {
            // Closing the text panel also drops every text sticker's selection, which fills blank
            // stickers with the placeholder text.
            clearStickerSelection();
            addTextLayout.setVisibility(View.GONE);
            addTextButton.setImageResource(R.drawable.img_suit_opt9_unpresed);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to exit the editor screen without saving image?");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditorPage.super.onBackPressed();
                }
            });
            builder.show();
        }
    }

    /**
     * Saves the composed image: onPreExecute removes placeholder text stickers, hides all sticker
     * controls and captures editorContainer into a bitmap on the UI thread, doInBackground writes
     * it as a PNG, and onPostExecute opens the full view screen with the saved path.
     */
    @SuppressLint("StaticFieldLeak")
    public void onClickApply(View view) {
        if (view.getId() == applyButton.getId()) {
            new AsyncTask<Void, Void, File>() {
                ProgressDialog progressDialog;
                Bitmap bitmap;

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(EditorPage.this);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Placeholders are removed and selections cleared before the capture, so the
                    // saved image holds no placeholder text or sticker handles.
                    removeEmptyTextStickers();
                    clearStickerSelection();
                    stickerView.clearSelection();
                    bitmap = ImageUtils.captureView(editorContainer);
                }

                @Override
                protected File doInBackground(Void... params) {
                    // Images are stored in a folder named after the app under the external storage
                    // root; mkdir creates only that one folder.
                    File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
                    if (!baseDir.exists()) {
                        baseDir.mkdir();
                    }
                    // Names use the current time in milliseconds, so each save gets a new file
                    // such as "PIC-<millis>.png".
                    String fileName = "PIC-" + System.currentTimeMillis() + ".png";
                    File imageFile = new File(baseDir, fileName);
                    try {
                        imageFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        try {
                            // PNG is lossless, so the quality value of 50 has no effect; the
                            // stream is closed in finally even if compress or flush throws.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps; an IOException anywhere in the write returns null and a "Try
                        // again" toast.
                        MediaScannerConnection.scanFile(EditorPage.this, new String[]{imageFile.getAbsolutePath()}, new String[]{"image/*"}, null);
                        return imageFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(final File savedFile) {
                    progressDialog.dismiss();
                    if (savedFile != null) {
                        final ProgressDialog adDialog = new ProgressDialog(EditorPage.this);
                        adDialog.setMessage("Showing ads...");
                        adDialog.setCancelable(false);
                        adDialog.show();
                        // After a 1.5 second "Showing ads" dialog the full view screen is started
                        // with the saved path and an isFromEditor flag, the interstitial is shown
                        // if loaded, and this screen finishes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adDialog.dismiss();
                                Intent intent = new Intent(EditorPage.this, FullViewPage.class);
                                intent.putExtra("path", savedFile.getPath());
                                intent.putExtra("isFromEditor", true);
                                startActivity(intent);
                                showInterstitialAd();
                                finish();
                            }
                        }, 1500);
                    } else {
                        Toast.makeText(EditorPage.this, "Try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Click handler for the editor buttons. Except for the add-text button, each click first drops
     * all sticker selections. Panel buttons act as toggles: they close another open panel through
     * onBackPressed, close their own panel if it is already open, and otherwise open it and show
     * the pressed icon.
     */
    public void onClickEditor(View view) {
        if (view.getId() != R.id.imgAddText) {
            clearStickerSelection();
            stickerView.clearSelection();
        }
        switch (view.getId()) {
            // Switching between erase and repair recomputes the inverse of the canvas transform
            // only when the canvas is transformed.
            case R.id.btnEr:
                editView.setEraseMode();
                // keep the inverse of the current transform in sync for touch mapping
                if (editView.isTransformed()) {
                    editView.transformMatrix.invert(editView.inverseMatrix);
                }
                break;
            case R.id.btnRepair:
                editView.setRepairMode();
                if (editView.isTransformed()) {
                    editView.transformMatrix.invert(editView.inverseMatrix);
                }
                break;
            case R.id.imgAddText:
                // The add-text button checks other panels here, then treats its own panel
                // separately: if the text panel is open the click closes it, otherwise it opens
                // the add-text dialog.
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                }
                showAddTextDialog();
                break;
            case R.id.imgBg:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundColorLayout.getVisibility() == View.VISIBLE ||
                        eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                }
                bgButton.setImageResource(R.drawable.img_suit_opt4_presed);
                backgroundLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgBgColor:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (backgroundColorLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                }
                bgColorButton.setImageResource(R.drawable.img_suit_opt5_presed);
                backgroundColorLayout.setVisibility(View.VISIBLE);
                break;
            // Camera mode shows the live preview and the camera bar and hides the bottom bar and
            // apply button; a second click on the same button closes it.
            case R.id.imgCamera:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (cameraLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                } else {
                    cameraView.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.GONE);
                    stickerView.clearSelection();
                    headerText.setText("Capture Photo");
                    break;
                }
            case R.id.imgCapture:
                // Capture result arrives in onPictureTaken from createCaptureCallback, which then
                // runs processCapturedBytes.
                cameraView.takePicture();
                break;
            case R.id.imgCrop:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                // The current canvas result is handed to CropPage before the 1.5 second delay; the
                // crop screen then starts with code 101 and the interstitial is shown over it if
                // loaded.
                CropPage.bitmap = editView.resultBitmap;
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Showing ads...");
                dialog.setCancelable(false);
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        pendingCrop = true;
                        startActivityForResult(new Intent(EditorPage.this, CropPage.class), 101);
                        showInterstitialAd();
                    }
                }, 1500);
                break;
            case R.id.imgErase:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                // With the erase panel closed the button opens EraserPage on the canvas result
                // with code 102, whose result replaces the photo; with the panel open it closes
                // the panel instead.
                if (eraseLayout.getVisibility() != View.VISIBLE) {
                    EraserPage.bitmap = editView.resultBitmap;
                    startActivityForResult(new Intent(this, EraserPage.class), 102);
                    break;
                } else {
                    onBackPressed();
                    break;
                }
            case R.id.imgFlip:
                // toggle between front (1) and back (0) camera
                cameraView.setFacing(cameraView.getFacing() != 1 ? 1 : 0);
                break;
            case R.id.imgFrameSelect:
                if (backgroundLayout.getVisibility() == View.VISIBLE || backgroundColorLayout.getVisibility() == View.VISIBLE ||
                        eraseLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (frameLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                }
                frameSelectButton.setImageResource(R.drawable.img_suit_opt1_presed);
                frameLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgGallery:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                // Opens an image picker; the picked image comes back as code 103 and goes through
                // the crop screen before reaching the canvas.
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 103);
                break;
            case R.id.imgLockFrame:
                String msg;
                // The lock button's tag is "0" when locked and "1" when unlocked and must be set
                // before the first click. Unlocking wraps the selection-clearing listener in a
                // ForwardingTouchListener on the frame, and locking puts the plain listener back.
                if (lockFrameButton.getTag().toString().equals("0")) {
                    lockFrameButton.setImageResource(R.drawable.img_unlock);
                    lockFrameButton.setTag("1");
                    frameView.setOnTouchListener(new ForwardingTouchListener(createSuitTouchListener()));
                    msg = "Suit unlock, now you can adjust suit";
                } else {
                    lockFrameButton.setImageResource(R.drawable.img_lock);
                    lockFrameButton.setTag("0");
                    frameView.setOnTouchListener(createSuitTouchListener());
                    msg = "Suit lock";
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                break;
            // The back arrow follows the same steps as the system back button.
            case R.id.imgPrv:
                onBackPressed();
                break;
            case R.id.imgRd:
                // Redo and undo are passed to the canvas, which keeps its own history.
                editView.redo();
                break;
            case R.id.imgSticker:
                if (frameLayout.getVisibility() == View.VISIBLE || backgroundLayout.getVisibility() == View.VISIBLE ||
                        backgroundColorLayout.getVisibility() == View.VISIBLE || eraseLayout.getVisibility() == View.VISIBLE || addTextLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    break;
                }
                stickerButton.setImageResource(R.drawable.img_suit_opt8_presed);
                stickerLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgUd:
                editView.undo();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is stopped whenever the screen pauses, even when the preview is hidden.
        cameraView.stop();
    }

    @Override
    protected void onResume() {
        // A new interstitial is requested on each resume, before the camera restarts for the
        // preview.
        loadInterstitialAd();
        super.onResume();
        cameraView.start();
    }
}
