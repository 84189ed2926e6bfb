/*
 * Robolectric tests that drive EditorPage with real clicks, dialogs and synthetic touch events,
 * then check the photo canvas matrix, the sticker view's drawn pixels, text sticker state, the
 * background and suit views, and the saved PNG. Each test starts from a fresh editor reached
 * through AppFlow. The helpers send clicks through onClickEditor and then idle the main looper
 * with AsyncTask work forced to run inline, so panels and background jobs settle before any
 * assertion. A shared event clock only moves forward, so successive taps are 60 ms apart.
 */
package com.mitero.policesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitero.policesuit.pack.EditCanvasView;
import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.page.EditorPage;
import com.mitero.policesuit.page.FullViewPage;
import com.mitero.policesuit.page.MyCreationPage;
import com.mitero.policesuit.sticker.StickerView;
import com.mitero.policesuit.txt_sticker.TextStickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

/** J9 (compose) and J11 (save) in EditorPage, opened through the app's own flow. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * Text that text stickers show before they are edited; a sticker holding exactly this string
     * must be dropped from flEditor on apply.
     */
    static final String PLACEHOLDER = "Double Tap To Edit Text";
    EditorPage editor;
    /**
     * Event clock in ms shared by touch and fingers; each event adds 60, so on first use tap()
     * sends down at 1060 and up at 1120.
     */
    long time = 1000;

    @Before
    public void setUp() {
        // A fresh editor per test, opened through the app's screens, so the canvas already holds a
        // photo and the suit view a bitmap.
        editor = AppFlow.openEditor();
    }

    @Test
    public void j9_composesPhotoSuitBackgroundAndStickers() {
        // a finger on the picture, away from any sticker, moves the photo canvas under the suit
        EditCanvasView photo = (EditCanvasView) ((ViewGroup) v(R.id.imgBg1)).getChildAt(0);
        // The image origin is mapped through the canvas matrix before and after a 30,20 drag that
        // starts at (5,5) on the editor frame; the mapped corner must move by that delta, within
        // half a pixel.
        float[] corner = {0, 0}, movedCorner = {0, 0};
        photo.transformMatrix.mapPoints(corner);
        drag(v(R.id.flEditor), 5, 5, 35, 25);
        photo.transformMatrix.mapPoints(movedCorner);
        assertEquals(corner[0] + 30, movedCorner[0], 0.5);
        assertEquals(corner[1] + 20, movedCorner[1], 0.5);
        // it keeps that move while a panel opens (the canvas shrinks) and closes
        Matrix placed = new Matrix(photo.transformMatrix);
        // Opening the sticker panel resizes the canvas; comparing the whole matrix, not just one
        // point, shows that neither translation nor scale was reset.
        click(R.id.imgSticker);
        assertEquals(placed, photo.transformMatrix);
        click(R.id.imgSticker);
        assertEquals(placed, photo.transformMatrix);

        // bitmap sticker: added in the middle, dragged, resized by its corner (3), deleted by its corner (0)
        click(R.id.imgSticker);
        // Item 0 of the sticker list adds one bitmap sticker at the centre of the sticker view.
        tapItem(R.id.rcSticker, 0);
        View stickers = v(R.id.myStickerView);
        // cx, cy is where the sticker centre ends up after the first drag below: the view centre
        // plus the 40,20 move.
        float cx = stickers.getWidth() / 2f + 40, cy = stickers.getHeight() / 2f + 20;
        Rect added = drawn(stickers);
        drag(stickers, cx - 40, cy - 20, cx, cy);
        Rect moved = drawn(stickers);
        assertEquals(added.left + 40, moved.left);
        assertEquals(added.top + 20, moved.top);
        // A press with no movement selects the sticker; the resize handle is then grabbed 50,50
        // from its centre and pulled to 100,100, doubling that distance and so the size.
        drag(stickers, cx, cy, cx, cy);
        drag(stickers, cx + 50, cy + 50, cx + 100, cy + 100);
        Rect resized = drawn(stickers);
        // The width ratio must be 2 within 0.1; for example, 80 px wide before gives about 160
        // after.
        assertEquals(2.0, resized.width() / (double) moved.width(), 0.1);
        // scaled about the sticker's centre, so the drawn box's offset from it doubles
        assertEquals(2 * (moved.exactCenterX() - cx), resized.exactCenterX() - cx, 2);
        drag(stickers, cx, cy, cx, cy);
        // After re-selecting, the delete handle now sits 100 px up and left of the centre because
        // the sticker doubled; drawn() then finds no opaque pixel and returns an empty Rect.
        drag(stickers, cx - 100, cy - 100, cx - 100, cy - 100);
        assertTrue(drawn(stickers).isEmpty());

        // text sticker: empty text refused, added, edited on double tap, font and colour changed
        Dialog dialog = addText("");
        EditText field = dialog.findViewById(R.id.edtSticker);
        assertEquals("Please enter text", field.getError().toString());
        field.setText("Hello");
        dialog.findViewById(R.id.imgAdd).performClick();
        // New text stickers are appended to flEditor, so its last child is the one just added.
        TextStickerView text = lastText();
        assertEquals("Hello", text.textView.getText().toString());
        // Two taps 120 ms apart on the event clock open the edit dialog, prefilled with the
        // current text; idle lets it show before it is looked up.
        tap(text);
        tap(text);
        idle(100);
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.edtSticker);
        assertEquals("Hello", edit.getText().toString());
        edit.setText("World");
        ShadowDialog.getLatestDialog().findViewById(R.id.imgAdd).performClick();
        assertEquals("World", text.textView.getText().toString());
        // A single tap selects the sticker, so the font list and colour strip below act on it.
        tap(text);
        idle(100);
        // Measured in the current typeface; picking font 1 must change this width, which shows the
        // typeface really switched.
        float width = text.textView.getPaint().measureText("World");
        tapItem(R.id.rcAddTextFont, 1);
        assertTrue(width != text.textView.getPaint().measureText("World"));
        // A press at the left end of the colour strip picks white.
        touch(v(R.id.textColor), MotionEvent.ACTION_DOWN, 0, 5);
        assertEquals(Color.WHITE, text.textView.getCurrentTextColor());

        // background image, then colour from the right end of the strip (black)
        ImageView background = v(R.id.imgBg2);
        // Item 1 of the background list puts an image into imgBg2.
        click(R.id.imgBg);
        tapItem(R.id.rcBackground, 1);
        assertTrue(((BitmapDrawable) background.getDrawable()).getBitmap() != null);
        click(R.id.imgBgColor);
        View picker = v(R.id.backgroundColor);
        // A press on the strip's last pixel column; the chosen colour replaces the image, so the
        // drawable's bitmap becomes null.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 1, 5);
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());
        assertNull(((BitmapDrawable) background.getDrawable()).getBitmap());

        // another suit, then unlocked and moved by a finger
        ImageView suit = v(R.id.imgFrame);
        // Kept so that sameAs can compare the old suit's pixels with those of the suit picked
        // next.
        Bitmap before = ((BitmapDrawable) suit.getDrawable()).getBitmap();
        click(R.id.imgFrameSelect);
        tapItem(R.id.rcFrame, 1);
        assertFalse(before.sameAs(((BitmapDrawable) suit.getDrawable()).getBitmap()));
        // Unlocking lets touches on the suit move it; the 200,100 drag must show up in its
        // translation within 1.5 px.
        click(R.id.imgLockFrame);
        drag(suit, 10, 10, 210, 110);
        assertEquals(200, suit.getTranslationX(), 1.5);
        assertEquals(100, suit.getTranslationY(), 1.5);
        // Pinch: the first finger goes down at x=10 and the second at x=30, 20 apart; the move
        // puts them at 0 and 40, 40 apart, so the scale goes from 1 to 2.
        fingers(suit, MotionEvent.ACTION_DOWN, 10);
        fingers(suit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 30);
        fingers(suit, MotionEvent.ACTION_MOVE, 0, 40);
        assertEquals(2, suit.getScaleX(), 0.01);
    }

    @Test
    public void j11_savesPictureWithStickersAndOpensFullView() {
        // One bitmap sticker and one text sticker are added before apply, so both must appear in
        // the saved file.
        click(R.id.imgSticker);
        tapItem(R.id.rcSticker, 0);
        addText("Keep");
        // Apply saves on a background task; idle(2000) runs it inline through the executor
        // override and lets FullViewPage be started.
        editor.onClickApply(v(R.id.imgApply));
        idle(2000);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(FullViewPage.class.getName(), intent.getComponent().getClassName());
        File saved = new File(intent.getStringExtra("path"));
        // The picture is saved in a folder named after the app on external storage, with a
        // PIC-<digits>.png name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.app_name)), saved.getParentFile());
        assertTrue(saved.getName().matches("PIC-\\d+\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // the sticker's middle pixel, at the middle of the sticker view
        View stickers = v(R.id.myStickerView);
        // The saved picture shares the sticker view's coordinates, so the asset's pixel must
        // appear unchanged at the view's centre, where a new sticker is placed.
        int star = BitmapFactory.decodeFile(ImageUtils.dataDirectory + "/stickers/sticker_1.png").getPixel(50, 50);
        assertEquals(star, picture.getPixel(stickers.getWidth() / 2, stickers.getHeight() / 2));
        // the text's navy pixels inside the text sticker
        TextStickerView text = lastText();
        // Scans every pixel inside the text sticker's bounds; one exact navy match is enough.
        boolean navy = false;
        for (int x = text.getLeft(); x < text.getRight(); x++) {
            for (int y = text.getTop(); y < text.getBottom(); y++) {
                navy |= picture.getPixel(x, y) == Color.parseColor("#000080");
            }
        }
        assertTrue(navy);
        // Going home reloads the creations list, and the new file must come first.
        AppFlow.launchHome();
        idle(500);
        assertEquals(saved.getPath(), MyCreationPage.imagePaths.get(0));
    }

    @Test
    public void panelsOpenOneAtATimeAndBackClosesThemBeforeAskingToLeave() {
        // buttons[i] opens panels[i]; after each click that panel alone is visible and the other
        // three are gone.
        int[] buttons = {R.id.imgSticker, R.id.imgBg, R.id.imgBgColor, R.id.imgFrameSelect};
        int[] panels = {R.id.llSticker, R.id.llBackground, R.id.llBackgroundColor, R.id.llFrame};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            for (int j = 0; j < panels.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, v(panels[j]).getVisibility());
            }
        }
        // Remembered so the test can show that the first back press raises no new dialog.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        // With a panel open, back only closes it.
        click(R.id.imgPrv);
        assertEquals(View.GONE, v(R.id.llFrame).getVisibility());
        assertSame(earlier, ShadowAlertDialog.getLatestAlertDialog());
        // With no panel open, back asks to leave; Yes finishes the editor.
        click(R.id.imgPrv);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit the editor screen without saving image?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void placeholderTextStickersAreLeftOutOfTheSavedPicture() {
        // Two placeholder stickers and one real one; apply removes the placeholder stickers from
        // flEditor at once, before the save task has run, so the count is checked before idling.
        addText(PLACEHOLDER);
        addText(PLACEHOLDER);
        addText("Keep");
        editor.onClickApply(v(R.id.imgApply));
        ViewGroup container = v(R.id.flEditor);
        int texts = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextStickerView) {
                texts++;
                assertEquals("Keep", ((TextStickerView) container.getChildAt(i)).textView.getText().toString());
            }
        }
        assertEquals(1, texts);
        // Lets the pending save finish inside this test.
        idle(2000);
    }

    @Test
    public void fontListFollowsTheSelectedTextSticker() {
        // Font 1 is set on sticker A; adding B selects it with font 0 highlighted, and tapping A
        // brings highlight 1 back.
        addText("A");
        TextStickerView first = lastText();
        tapItem(R.id.rcAddTextFont, 1);
        assertEquals(1, highlightedFont());
        addText("B");
        assertEquals(0, highlightedFont());
        tap(first);
        idle(100);
        assertEquals(1, highlightedFont());
    }

    <T extends View> T v(int id) {
        // The generic return lets callers assign to any View subtype without a cast; a wrong type
        // throws ClassCastException at the assignment.
        return editor.findViewById(id);
    }

    static void idle(long ms) {
        // Makes AsyncTask work run on the calling thread, then advances the paused main looper by
        // ms, running every task due by then.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        // Uses the page's shared click handler rather than performClick, then idles so posted work
        // runs.
        editor.onClickEditor(v(id));
        idle(100);
    }

    void tapItem(int listId, int position) {
        RecyclerView list = v(listId);
        // Works only for positions the RecyclerView has laid out; an unbound position gives null
        // and throws NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    /** Opens the add-text dialog (closing the text panel first if open) and adds the text. */
    Dialog addText(String s) {
        if (v(R.id.llAddText).getVisibility() == View.VISIBLE) {
            click(R.id.imgAddText);
        }
        click(R.id.imgAddText);
        // Returns the latest dialog shown, which j9 reuses after its empty-text error.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSticker)).setText(s);
        dialog.findViewById(R.id.imgAdd).performClick();
        idle(100);
        return dialog;
    }

    TextStickerView lastText() {
        ViewGroup container = v(R.id.flEditor);
        // Assumes the last child of flEditor is a text sticker; any other view makes the cast
        // fail.
        return (TextStickerView) container.getChildAt(container.getChildCount() - 1);
    }

    int highlightedFont() {
        RecyclerView list = v(R.id.rcAddTextFont);
        // Stays -1 when no item has a background; the inner assertion fails if two items have one,
        // so the result is the single highlighted position.
        int found = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.findViewHolderForAdapterPosition(i).itemView.getBackground() != null) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    void touch(View view, int action, float x, float y) {
        // Advanced before each event, so timestamps strictly increase across all helpers.
        time += 60;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** One event of fingers lying along y = 10 at the given x. */
    void fingers(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so pointer index 1 in ACTION_POINTER_DOWN names the
            // second x.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        time += 60;
        // Down and event time are equal; meta and button state are 0, precision is 1, and device,
        // edge flags, source and flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void tap(View view) {
        // Down and up at the same point (20,10), 60 ms apart on the event clock.
        touch(view, MotionEvent.ACTION_DOWN, 20, 10);
        touch(view, MotionEvent.ACTION_UP, 20, 10);
    }

    /** A finger moved from (x0, y0) to (x1, y1) of the view in many small moves, through the window. */
    void drag(View view, float x0, float y0, float x1, float y1) {
        // AppFlow.drag takes the offset rather than the end point, and 20 steps.
        AppFlow.drag(view, x0, y0, x1 - x0, y1 - y0, 20);
        idle(100);
    }

    /** Box of the view's drawn pixels, the selection frame left out. */
    static Rect drawn(View view) {
        ((StickerView) view).clearSelection();
        int w = view.getWidth(), h = view.getHeight();
        // Drawn into an ARGB_8888 bitmap, so untouched areas keep alpha 0.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Rect box = new Rect();
        // Each pixel with nonzero alpha grows the box; for example, i = 3*w + 7 is pixel (7,3) and
        // adds [7,3,8,4]. If no pixel has alpha, the Rect stays empty.
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) > 0) {
                box.union(i % w, i / w, i % w + 1, i / w + 1);
            }
        }
        return box;
    }
}
