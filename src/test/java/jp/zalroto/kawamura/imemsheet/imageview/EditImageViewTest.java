/*
 * Drives the main view's edit tab with synthetic touch events and checks what it writes to the
 * page's .properties file. The first test draws bold black text on a white 800 x 600 page and
 * finds the text's black pixels in the binarised image. It then swipes to add a marker, checks
 * that the study tab hides the text, widens the marker with the vertical handle and deletes it,
 * then adds, retypes and deletes a check. The second test checks that gestures on the blank below
 * the last page save nothing. The helpers share the clock field, map page coordinates to the
 * screen, and redraw views until the page cache exists.
 */
package jp.zalroto.kawamura.imemsheet.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.SamplePdf;
import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageUtility;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;
import jp.zalroto.kawamura.imemsheet.view.TwoImagePages;

/**
 * The edit tab on an image holding one line of black text.
 */
@RunWith(RobolectricTestRunner.class)
public class EditImageViewTest {
    /**
     * Start time of the next gesture. Each gesture advances it by 1000 ms, so separate gestures
     * are never read as a double tap. doubleTap times its second tap from this value.
     */
    private long clock = SystemClock.uptimeMillis();

    @Test
    public void swipeMarksTextAndMarkersAndChecksAreEdited() throws Exception {
        // Clears groups and tags cached by earlier tests before the top screen rebuilds them.
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        Robolectric.buildActivity(TopViewActivity.class).setup();

        // the image is stored and analysed as TopViewActivity.readOneImage does
        Bitmap page = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(50);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("THE LITTLE HEN", 100, 300, paint);
        File file = GlobalObjects.saveImage(page);
        ImageObject image = new ImageObject(file);
        image.createVividImage(null);
        GlobalObjects.getAllFiles().refreshList();
        GlobalObjects.targetGroup = new ImageGroup(GlobalObjects.getAllFiles());
        GlobalObjects.targetGroup.selectObject(image);
        GlobalObjects.targetObject = image;
        // the text's black pixels in the binarised page (the page scales to the user image's size)
        Bitmap binarised = image.getBitmap();
        // Page positions scale from the 800 px drawn page to the binarised bitmap's width. For
        // example, a 1200 px wide bitmap gives a scale of 1.5.
        float scale = binarised.getWidth() / 800f;
        Rect drawn = new Rect();
        paint.getTextBounds("THE LITTLE HEN", 0, 14, drawn);
        drawn.offset(100, 300);
        // After scaling, the measured glyph box grows by 8 px on each side, so strokes just
        // outside it are still searched.
        Rect near = new Rect((int) (drawn.left * scale) - 8, (int) (drawn.top * scale) - 8,
                (int) (drawn.right * scale) + 8, (int) (drawn.bottom * scale) + 8);
        Rect text = blackBounds(binarised, near);
        // A height over 20 px shows the text came through binarisation as black.
        assertTrue(text.height() > 20);

        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(1).performClick();
        EditImageView edit = editView(main);
        ViewGroup layout = (ViewGroup) edit.getParent();
        // The three controls are the last three children of the edit view's parent, in the order
        // vertical handle, horizontal handle, delete. Reordering them breaks these lookups.
        int n = layout.getChildCount();
        View vertical = layout.getChildAt(n - 3);
        View horizontal = layout.getChildAt(n - 2);
        View delete = layout.getChildAt(n - 1);

        // a swipe across the line adds a marker fitted to the text, saved in .properties
        PointF from = screen(text.left - 20, text.centerY());
        PointF to = screen(text.right + 20, text.centerY());
        // Timestamps to the second are taken before and after the swipe, so the id check passes
        // even if the second changes during the swipe.
        SimpleDateFormat toTheSecond = new SimpleDateFormat("yyyyMMddHHmmss");
        String before = toTheSecond.format(new Date());
        swipe(edit, from, to);
        settle(edit);
        Rect marker = savedMarker(file);
        assertTrue(marker + " covers " + text, marker.contains(text));
        // its id is the time it was added, seconds included, so two markers differ
        String id = saved(file, "KEY_MARKER").split("_")[0];
        assertTrue(id, id.startsWith(before) || id.startsWith(toTheSecond.format(new Date())));
        // Less than twice the text height means the marker fits the line rather than spreading
        // over the page.
        assertTrue(marker.height() < 2 * text.height());

        // the study tab hides the text under the solid marker colour
        tabs.getChildTabViewAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle(main.findViewById(R.id.studyView));
        // The concatenated image holds the current page PREV_HEIGHT down, so the text rectangle is
        // shifted by that amount before sampling.
        Bitmap filtered = GlobalObjects.targetGroup.getFilterConcatImage();
        Rect inConcat = new Rect(text);
        inConcat.offset(0, ImageUtility.PREV_HEIGHT);
        // No dark pixel left in the text's area means the marker covers all of it.
        assertEquals(0, blackBounds(filtered, inConcat).width());
        int hidden = filtered.getPixel(inConcat.centerX(), inConcat.centerY());
        assertEquals(143, Color.green(hidden), 4);
        tabs.getChildTabViewAt(1).performClick();
        // Switching tabs gives a new edit view, so it and its controls are looked up again at the
        // same child positions.
        edit = editView(main);
        layout = (ViewGroup) edit.getParent();
        vertical = layout.getChildAt(n - 3);
        horizontal = layout.getChildAt(n - 2);
        delete = layout.getChildAt(n - 1);

        // a tap shows the three controls; the vertical handle dragged 40 px widens the saved marker
        PointF centre = screen(text.centerX(), text.centerY());
        tap(edit, centre);
        assertEquals(View.VISIBLE, vertical.getVisibility());
        assertEquals(View.VISIBLE, horizontal.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The drag goes straight to the vertical handle in its own coordinates. x runs from 5 to
        // 45, a 40 px move.
        long down = clock += 1000;
        touch(vertical, down, down, MotionEvent.ACTION_DOWN, new PointF(5, 5));
        touch(vertical, down, down + 50, MotionEvent.ACTION_MOVE, new PointF(25, 5));
        touch(vertical, down, down + 100, MotionEvent.ACTION_MOVE, new PointF(45, 5));
        touch(vertical, down, down + 150, MotionEvent.ACTION_UP, new PointF(45, 5));
        settle(edit);
        Rect widened = savedMarker(file);
        // 40 screen px is 40 / scaleFactor page px, so at scaleFactor 2 the right edge moves 20.
        // The tolerance of 2 absorbs the integer truncation.
        assertEquals(marker.right + 40 / GlobalObjects.scaleFactor, widened.right, 2);
        // The bottom stays the same, so the vertical handle moved only the right edge.
        assertEquals(marker.bottom, widened.bottom);
        assertEquals(View.INVISIBLE, vertical.getVisibility());

        // the delete button removes it, from the file too: a tap there selects nothing any more
        tap(edit, centre);
        delete.performClick();
        settle(edit);
        // saved returns an empty string for a missing key as well as an empty value, so both count
        // as no marker.
        assertEquals("", saved(file, "KEY_MARKER"));
        // Tapping the same spot after the delete shows no controls, which proves nothing is there
        // to select.
        tap(edit, centre);
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // checks: a double tap adds one, a tap picks its type, the delete button removes it
        PointF spot = screen(text.centerX(), text.bottom + 150);
        doubleTap(edit, spot);
        settle(edit);
        // A new check is saved with type 0.
        assertTrue(saved(file, "KEY_CHECKBOX").contains("<type>0</type>"));
        tap(edit, spot);
        View types = layout.findViewById(R.id.checkgroup);
        assertEquals(View.VISIBLE, types.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // check03 sets the type to 2, as the saved XML then shows.
        layout.findViewById(R.id.check03).performClick();
        settle(edit);
        assertTrue(saved(file, "KEY_CHECKBOX").contains("<type>2</type>"));
        tap(edit, spot);
        delete.performClick();
        settle(edit);
        // No CheckObject element is left in the saved list.
        assertFalse(saved(file, "KEY_CHECKBOX").contains("CheckObject"));
    }

    /**
     * Swipes and double taps below the last page must leave markers and checks unchanged and must
     * not close the activity. This is tested first for an image group's second picture, then for
     * the second page of a two-page PDF.
     */
    @Test
    public void swipeAndDoubleTapBelowTheLastPageAddNothing() throws Exception {
        // the second of two pictures, opened from the file list
        MainViewActivity main = TwoImagePages.open(1);
        // Read before the gestures, so the later assertion compares against what was already
        // saved.
        String checks = TwoImagePages.saved(1, "KEY_CHECKBOX");
        TwoImagePages.tapTab(main, 1);
        EditImageView edit = editView(main);
        swipeAndDoubleTapBelowThePage(edit);
        assertEquals("", TwoImagePages.saved(1, "KEY_MARKER"));
        assertEquals(checks, TwoImagePages.saved(1, "KEY_CHECKBOX"));
        assertFalse(main.isFinishing());
        // a swipe across the last page's text still marks it
        swipe(edit, screen(100, 60), screen(300, 60));
        settle(edit);
        assertTrue(TwoImagePages.saved(1, "KEY_MARKER").length() > 0);

        // the second page of a two-page PDF, turned to in the PDF tab
        File file = SamplePdf.write(new File(main.getFilesDir(), GlobalObjects.easyUniquekey() + ".pdf"), 2);
        PDFObject pdf = new PDFObject(file);
        GlobalObjects.targetGroup = pdf;
        pdf.selectObject(0);
        GlobalObjects.targetObject = pdf;
        main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        TwoImagePages.tapTab(main, 4);
        ViewGroup pages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_fragment)).getChildAt(0);
        ((GridView) pages.getChildAt(0)).performItemClick(null, 1, 1);
        assertEquals(1, pdf.getCurrentIndex());
        // Both values are read before the gestures so they can be compared afterwards. A missing
        // key reads as an empty string.
        String markers = saved(file, "KEY_MARKER");
        checks = saved(file, "KEY_CHECKBOX");
        TwoImagePages.tapTab(main, 1);
        edit = editView(main);
        swipeAndDoubleTapBelowThePage(edit);
        assertEquals(markers, saved(file, "KEY_MARKER"));
        assertEquals(checks, saved(file, "KEY_CHECKBOX"));
        assertFalse(main.isFinishing());
    }

    /** Pans to the blank below the current (last) page, swipes across it, double-taps on it and pans back. */
    private void swipeAndDoubleTapBelowThePage(EditImageView edit) throws Exception {
        // y lies 150 page px past the current page's height, in the blank area below it.
        float y = GlobalObjects.targetGroup.getCurrentHeight() + 150;
        // dy is the pan that brings y to 60 px above the view's bottom edge: the target minus y's
        // current screen position.
        float dy = edit.getHeight() - 60 - screen(0, y).y;
        pan(edit, dy);
        settle(edit);
        // screen() is called after the pan because it reads the drag offset that the pan changed.
        PointF below = screen(100, y);
        swipe(edit, below, new PointF(below.x + 150, below.y));
        settle(edit);
        doubleTap(edit, below);
        // Pans by the same distance back up.
        pan(edit, -dy);
        settle(edit);
    }

    /** A two-finger pan of dy screen pixels. */
    private void pan(View view, float dy) {
        long down = clock += 1000;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // The two fingers are 100 px apart horizontally, at the view's vertical middle.
            at[i].x = 100 + 100 * i;
            at[i].y = view.getHeight() / 2;
        }
        touch(view, down, down, MotionEvent.ACTION_DOWN, new PointF(at[0].x, at[0].y));
        // The four events are: second finger down, two moves, second finger up. Pointer index 1 is
        // packed into the action's pointer-index bits.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        for (int step = 0; step < 4; step++) {
            // Only the two moves shift the fingers, each by dy / 2, so the total shift is dy.
            if (step == 1 || step == 2) {
                at[0].y += dy / 2;
                at[1].y += dy / 2;
            }
            MotionEvent event = MotionEvent.obtain(down, down + 50 * (step + 1), actions[step], 2, fingers,
                    at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The first finger lifts last, with a plain ACTION_UP at its moved position.
        touch(view, down, down + 250, MotionEvent.ACTION_UP, new PointF(at[0].x, at[0].y));
    }

    private void swipe(View view, PointF from, PointF to) {
        long down = clock += 1000;
        touch(view, down, down, MotionEvent.ACTION_DOWN, from);
        // The middle move keeps from.y, so the path is straight only when from and to share y, as
        // they do at every call here.
        touch(view, down, down + 50, MotionEvent.ACTION_MOVE, new PointF((from.x + to.x) / 2, from.y));
        touch(view, down, down + 100, MotionEvent.ACTION_MOVE, to);
        touch(view, down, down + 150, MotionEvent.ACTION_UP, to);
    }

    private static EditImageView editView(MainViewActivity main) throws Exception {
        // Runs the queued tab switch before looking up the edit view.
        shadowOf(Looper.getMainLooper()).idle();
        EditImageView edit = (EditImageView) main.findViewById(R.id.editView);
        settle(edit);
        return edit;
    }

    /** Draws the view until the group's page cache is built, then once more. */
    private static void settle(View view) throws Exception {
        // Each pass draws, runs queued main-thread work, and stops once the cache exists. It
        // allows up to 1000 passes with 10 ms sleeps, and returns without failing if the cache
        // never appears.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 1000; i++) {
            view.draw(new Canvas(shot));
            shadowOf(Looper.getMainLooper()).idle();
            if (GlobalObjects.targetGroup.hasCache()) {
                break;
            }
            Thread.sleep(10);
        }
        // A final draw uses the finished cache.
        view.draw(new Canvas(shot));
    }

    /** A page point on the edit screen: the page sits PREV_HEIGHT down in the concatenated image. */
    private static PointF screen(float x, float y) {
        Point d = GlobalObjects.getDisplaySize();
        float s = GlobalObjects.scaleFactor;
        float cx = x + GlobalObjects.initialOffset.x + GlobalObjects.dragFactor.x;
        float cy = y + ImageUtility.PREV_HEIGHT + GlobalObjects.initialOffset.y + GlobalObjects.dragFactor.y;
        // Scales about the display centre. For example, a display width of 1080, s = 2 and cx =
        // 640 give (640 - 540) * 2 + 540 = 740.
        return new PointF((cx - d.x / 2) * s + d.x / 2, (cy - d.y / 2) * s + d.y / 2);
    }

    private void tap(View view, PointF p) {
        long down = clock += 1000;
        touch(view, down, down, MotionEvent.ACTION_DOWN, p);
        touch(view, down, down + 50, MotionEvent.ACTION_UP, p);
    }

    private void doubleTap(View view, PointF p) {
        tap(view, p);
        // The second tap goes down 150 ms after the first, well inside Android's default 300 ms
        // double-tap timeout.
        touch(view, clock + 150, clock + 150, MotionEvent.ACTION_DOWN, p);
        touch(view, clock + 150, clock + 200, MotionEvent.ACTION_UP, p);
    }

    private static void touch(View view, long down, long at, int action, PointF p) {
        MotionEvent event = MotionEvent.obtain(down, at, action, p.x, p.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Bounds of the dark pixels in area (the binarised page's black ones). */
    private static Rect blackBounds(Bitmap b, Rect area) {
        int[] pixels = new int[area.width() * area.height()];
        // getPixels reads the area row by row with stride area.width(), so index i is at x = left
        // + i % width, y = top + i / width. The area must lie inside the bitmap or getPixels
        // throws.
        b.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        Rect bounds = new Rect();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // A pixel counts as dark when its red, green and blue add up to less than 150 out of
            // 765.
            if (Color.red(c) + Color.green(c) + Color.blue(c) < 150) {
                int x = area.left + i % area.width();
                int y = area.top + i / area.width();
                // A union with an empty Rect takes the other rectangle, so the first dark pixel
                // sets the bounds. With no dark pixels the result stays empty, with width 0.
                bounds.union(new Rect(x, y, x + 1, y + 1));
            }
        }
        return bounds;
    }

    /** A value of the image's or PDF's .properties file. */
    private static String saved(File image, String key) throws Exception {
        String path = image.getPath();
        Properties properties = new Properties();
        // The properties path is the file's path with its last four characters, a dot and
        // three-letter extension such as .pdf, replaced.
        FileInputStream in = new FileInputStream(path.substring(0, path.length() - 4) + ".properties");
        properties.load(in);
        in.close();
        return properties.getProperty(key, "");
    }

    /** The one saved marker, in page pixels. */
    private static Rect savedMarker(File image) throws Exception {
        // Field 0 is the id. Fields 1 to 4 are left, top, right and bottom, multiplied by
        // getScaleRatio and truncated to int.
        String[] f = saved(image, "KEY_MARKER").split("_");
        float s = GlobalObjects.getScaleRatio();
        return new Rect((int) (Integer.parseInt(f[1]) * s), (int) (Integer.parseInt(f[2]) * s),
                (int) (Integer.parseInt(f[3]) * s), (int) (Integer.parseInt(f[4]) * s));
    }
}
