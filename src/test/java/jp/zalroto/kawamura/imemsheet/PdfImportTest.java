/*
 * Drives one PDF import end to end under Robolectric. PickerProvider, registered under the
 * test.picker authority, serves a 12-page PDF written by SamplePdf. The test taps the top list's
 * third row and feeds the picker result back as a content URI. It then waits for the app's worker
 * threads and checks the stored copy and the global target. Next it opens the main view and counts
 * dark pixels in its drawn study view. Last, it checks that a page picked in the PDF tab is kept
 * when the file is reopened from the top list.
 */
package jp.zalroto.kawamura.imemsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;

/**
 * Importing a PDF from the top screen's row 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfImportTest {

    /** The device's document picker: serves the test PDF and its file name. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Static because Robolectric.setupContentProvider creates the provider instance itself, so
         * the test hands over the file through the class before registering it.
         */
        static File pdf;
        /**
         * Never reset, so it stays true if any openFile call of this run happened on the main
         * thread.
         */
        static boolean readOnMainThread;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The |= keeps an earlier true, so one main-thread read among several is still caught.
            readOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // Ignores both the URI and the mode, so any path under the authority, such as
            // document/42, opens the same file read-only.
            return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the requested projection and always answers with one DISPLAY_NAME row; the
            // asserted name "Lecture notes" is this value without ".pdf".
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"Lecture notes.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Same MIME type the picker request is asserted to ask for.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void pickedPdfIsStoredUnderNewKeyNamedAndOpenedOnPageOne() throws Exception {
        // The group caches and the tag singleton are static, so they are cleared to keep state
        // from earlier tests out of the counts asserted below.
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Writes the 12-page sample; its byte length is later compared with the stored copy.
        PickerProvider.pdf = SamplePdf.write(File.createTempFile("picked", ".pdf"));
        // The authority must match the one in the result URI, or the app's resolver finds no
        // provider.
        Robolectric.setupContentProvider(PickerProvider.class, "test.picker");
        TopViewActivity top = Robolectric.buildActivity(TopViewActivity.class).setup().get();

        ListView list = (ListView) top.findViewById(R.id.mainListView);
        // Position 2 is the "Import PDF" row in the top list's fixed row order.
        shadowOf(list).performItemClick(2);
        ShadowActivity.IntentForResult picker = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        // The provider ignores the path, so the id 42 has no effect on what is read.
        shadowOf(top).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.picker/document/42")));
        // Waits up to 60 s on each live thread whose class is declared in the app's package; plain
        // Thread instances or threads of other classes are not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("jp.zalroto.kawamura.imemsheet.")) t.join(60000);
        }
        // Runs what the worker threads posted to the main looper, such as closing the dialog and
        // starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();

        // a copy under a new key, named after the picked file, on page 1, made off the main
        // thread so that the dialog is drawn meanwhile
        assertFalse(PickerProvider.readOnMainThread);
        File[] stored = top.getFilesDir().listFiles(
                (dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, stored.length);
        // The file name is digits plus ".pdf", not the picked display name.
        assertTrue(stored[0].getName().matches("\\d+\\.pdf"));
        // Equal lengths show the whole source was copied.
        assertEquals(PickerProvider.pdf.length(), stored[0].length());
        PDFObject pdf = (PDFObject) GlobalObjects.targetObject;
        // The imported PDF is the target object and the target group at once.
        assertSame(pdf, GlobalObjects.targetGroup);
        assertEquals("Lecture notes", pdf.getName());
        // 12 pages, the default count of SamplePdf.write.
        assertEquals(12, pdf.getSize());
        // Index 0 is page one.
        assertEquals(0, pdf.getCurrentIndex());
        assertEquals(1, GlobalObjects.getAllPDFs().getSize());

        // the main view opens and its study tab draws the rendered page (its black bar)
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent so the main view receives whatever extras the top screen
        // put in it.
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View study = main.findViewById(R.id.studyView);
        // Sized to the laid-out view; a zero width or height would make createBitmap throw, so
        // this also checks that layout happened.
        Bitmap shown = Bitmap.createBitmap(study.getWidth(), study.getHeight(), Bitmap.Config.ARGB_8888);
        study.draw(new Canvas(shown));
        // the first draw has the page pair built on worker threads, then draws again
        for (int i = 0; i < 200 && !pdf.hasCache(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        study.draw(new Canvas(shown));
        int dark = 0;
        // Samples every 4th pixel in both directions; a pixel counts as dark when r+g+b is below
        // 128, so the black bar (sum 0) counts and the red bar (255+0+0=255) does not.
        for (int y = 0; y < shown.getHeight(); y += 4) {
            for (int x = 0; x < shown.getWidth(); x += 4) {
                int p = shown.getPixel(x, y);
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 128) dark++;
            }
        }
        assertTrue("rendered page not drawn", dark > 100);

        // read to page 3 (the PDF tab's third thumbnail), it reopens there from the All PDFs list
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment container's first child is the fragment's root, whose first child is the
        // thumbnail grid.
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_fragment)).getChildAt(0);
        ((GridView) page.getChildAt(0)).performItemClick(null, 2, 2);
        main.finish();
        // Position 6 is the "All PDFs" row.
        shadowOf(list).performItemClick(6);
        FileListViewActivity files = Robolectric.buildActivity(FileListViewActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        // Position 0 is the only stored PDF.
        shadowOf((ListView) files.findViewById(R.id.fileListView)).performItemClick(0);
        // Index 2 is page 3, the thumbnail clicked before the main view was finished.
        assertEquals(2, GlobalObjects.targetGroup.getCurrentIndex());
    }
}
