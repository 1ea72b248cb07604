/*
 * Opens a 12-page sample PDF in the main view and drives the PDF tab's thumbnail grid, outline
 * list and bookmark list, checking page indexes, tab switches and saved bookmarks. The main field
 * holds the current activity, and open() replaces it each time after making the PDF the target and
 * selecting its last page. pdfPage and showPdfTab switch to the PDF tab, wait for thumbnails when
 * the grid shows, and return the tab's first child for the test to cast. Menu actions run through
 * the toolbar, and the bookmark drag uses raw touch events.
 */
package jp.zalroto.kawamura.imemsheet.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.SamplePdf;
import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * The PDF tab's thumbnails, outline and bookmarks, on a 12-page PDF with an outline.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfControlViewTest {

    /**
     * The activity under test. It is reassigned by open(), and every helper reads it.
     */
    private MainViewActivity main;

    @Test
    public void thumbnailsOutlineAndBookmarksWork() throws Exception {
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        TopViewActivity top = Robolectric.buildActivity(TopViewActivity.class).setup().get();
        File file = SamplePdf.write(new File(top.getFilesDir(), GlobalObjects.easyUniquekey() + ".pdf"));
        PDFObject pdf = open(file);

        // thumbnails: 12 cells; cell 12 needs the add-on, cell 5 opens page 5 in the study tab
        GridView grid = (GridView) ((ViewGroup) pdfPage()).getChildAt(0);
        assertEquals(12, grid.getAdapter().getCount());
        // Position 11 is the twelfth page. It shows the add-on dialog and leaves the index at 0.
        grid.performItemClick(null, 11, 11);
        assertEquals(main.getString(R.string.needUnlimitPdfAddon),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, pdf.getCurrentIndex());
        // Position 4 opens the fifth page in the study tab. Indexes start at 0, while page labels
        // start at 1.
        grid.performItemClick(null, 4, 4);
        assertEquals(MainViewActivity.TAB_STUDY, main.tabHost.getCurrentTabTag());
        assertEquals(4, pdf.getCurrentIndex());

        // bookmark page 5; the outline lists 3 entries with pages and indents, one opens page 6
        showPdfTab(R.id.bookmark);
        // Bookmarks the current page, index 4, which is listed as Page.5.
        clickMenu(R.id.action_add);
        ListView outline = (ListView) showPdfTab(R.id.list);
        assertEquals(3, outline.getCount());
        String[] titles = {"Chapter 1", "Section 1.1", "Section 1.2"};
        String[] pages = {"1", "3", "6"};
        // Indents are in dp and are compared after conversion to pixels. Both sections sit one
        // level deeper than the chapter.
        int[] indents = {20, 40, 40};
        for (int i = 0; i < 3; i++) {
            View row = outline.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.titleLabel));
            assertEquals(pages[i], text(row, R.id.pagelabel));
            assertEquals(GlobalObjects.getPixelFromDP(indents[i]),
                    row.findViewById(R.id.paddingSpace).getLayoutParams().width);
        }
        // Row 2 is the entry labelled page 6, so the index becomes 5.
        outline.getChildAt(2).performClick();
        assertEquals(5, pdf.getCurrentIndex());

        // bookmark page 6 too; tapping the page 5 bookmark opens it
        ListView bookmarks = (ListView) showPdfTab(R.id.bookmark);
        // The current index is now 5, so the new bookmark is Page.6, listed after Page.5.
        clickMenu(R.id.action_add);
        idle();
        assertEquals("Page.5", text(bookmarks.getChildAt(0), R.id.title));
        assertEquals("Page.6", text(bookmarks.getChildAt(1), R.id.title));
        bookmarks.getChildAt(0).performClick();
        assertEquals(MainViewActivity.TAB_STUDY, main.tabHost.getCurrentTabTag());
        assertEquals(4, pdf.getCurrentIndex());

        // edit mode: drag Page.6 onto the first row, then delete Page.5 (now second)
        bookmarks = (ListView) showPdfTab(R.id.bookmark);
        clickMenu(R.id.action_edit);
        idle();
        // The edit item's title changes while edit mode is on.
        assertEquals("完了", toolbar().getMenu().findItem(R.id.action_edit).getTitle().toString());
        View icon = bookmarks.getChildAt(1).findViewById(R.id.drag_icon);
        // Both points are relative to the list, because touch dispatches to the list itself.
        int[] from = centerIn(bookmarks, icon);
        int[] to = centerIn(bookmarks, bookmarks.getChildAt(0));
        touch(bookmarks, MotionEvent.ACTION_DOWN, from);
        touch(bookmarks, MotionEvent.ACTION_MOVE, to);
        touch(bookmarks, MotionEvent.ACTION_UP, to);
        idle();
        assertEquals("Page.6", text(bookmarks.getChildAt(0), R.id.title));
        // After the drag, Page.5 is the second row, so its delete button is the one clicked.
        bookmarks.getChildAt(1).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(1, bookmarks.getCount());

        // reopened, the PDF keeps the bookmark and its last page
        main.finish();
        PDFObject reopened = open(file);
        // The last page shown was index 4, from the bookmark tap, and reopening restores it.
        assertEquals(4, reopened.pdfLastpage);
        // The PDF tab now shows the bookmark page, so its first child is cast to the bookmark
        // list.
        bookmarks = (ListView) pdfPage();
        assertEquals(1, bookmarks.getCount());
        assertEquals("Page.6", text(bookmarks.getChildAt(0), R.id.title));
    }

    /** Opens the PDF in the main view as the top screen and the file list do. */
    private PDFObject open(File file) {
        PDFObject pdf = new PDFObject(file);
        GlobalObjects.targetGroup = pdf;
        // Resumes at the page saved by an earlier visit.
        pdf.selectObject(pdf.pdfLastpage);
        GlobalObjects.targetObject = pdf;
        main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        return pdf;
    }

    /** Shows the PDF tab and returns the view of its current page (thumbnails once drawn). */
    private View pdfPage() throws InterruptedException {
        TwoImagePages.tapTab(main, 4);
        View page = ((ViewGroup) main.findViewById(R.id.main_fragment)).getChildAt(0);
        // Waits only when the page's first child is the thumbnail grid.
        if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof GridView)
            awaitThumbnails((GridView) ((ViewGroup) page).getChildAt(0));
        return page;
    }

    private View showPdfTab(int radio) throws InterruptedException {
        pdfPage();
        ((RadioGroup) main.findViewById(R.id.tab)).check(radio);
        idle();
        return ((ViewGroup) main.findViewById(R.id.main_fragment)).getChildAt(0);
    }

    private Toolbar toolbar() {
        // The PDF control fragment is found under the bookmark tab's tag.
        PdfControlView control = (PdfControlView) main.getSupportFragmentManager()
                .findFragmentByTag(MainViewActivity.TAB_BOOKMARK);
        return (Toolbar) control.getView().findViewById(R.id.toolbar);
    }

    private void clickMenu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int[] centerIn(View list, View view) {
        int[] a = new int[2];
        int[] b = new int[2];
        list.getLocationInWindow(a);
        view.getLocationInWindow(b);
        // Subtracting the list's window location gives the view's centre relative to the list. For
        // example, a list at y 200 and a row at y 320 with height 80 give y 160.
        return new int[] {b[0] - a[0] + view.getWidth() / 2, b[1] - a[1] + view.getHeight() / 2};
    }

    private static void touch(View list, int action, int[] at) {
        // Each event uses the current time as both its down time and its event time.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    /** Thumbnails render on worker threads and are handed to the main thread. */
    private static void awaitThumbnails(GridView grid) throws InterruptedException {
        // Allows up to 200 rounds with 50 ms sleeps before failing.
        for (int i = 0; i < 200; i++) {
            idle();
            // Done only when cells exist and none of them still shows its progress bar.
            boolean done = grid.getChildCount() > 0;
            for (int c = 0; c < grid.getChildCount(); c++) {
                done &= grid.getChildAt(c).findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
            }
            if (done) return;
            Thread.sleep(50);
        }
        throw new AssertionError("thumbnails not shown");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
