/*
 * Runs one long Robolectric scenario from the top screen. It creates two images and a three-page
 * PDF in the app's files dir, then opens the file list through top rows 5, 6 and 8. It checks
 * names, dates, sorting, opening, the property tab, and a confirmed delete together with its
 * sidecar files. The helpers read rows through the adapter's getView, fire the list's click and
 * long-click listeners directly, and build each next activity from the intent that the activity
 * shadow recorded. GlobalObjects state carries over from step to step, so the order of the steps
 * matters.
 */
package jp.zalroto.kawamura.imemsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;

/**
 * The file list, reached from the top screen's rows 5, 6 and a tag row.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListViewActivityTest {

    @Test
    public void topRowsOpenListThatSortsOpensAndDeletes() throws Exception {
        // the group caches and the tag singleton outlive earlier tests' files dirs
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        // setup() takes the top screen through create, start and resume before any file exists; it
        // is paused and resumed near the end to show the deletion.
        ActivityController<TopViewActivity> topController =
                Robolectric.buildActivity(TopViewActivity.class).setup();
        TopViewActivity top = topController.get();

        // two images (renamed a, b; b tagged) and a 3-page PDF last read on page 3
        importImage("a");
        File b = importImage("b");
        new ImageObject(b).addTag("work");
        TagMaster.getInstance().getTagItem("work");
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 3; i++) {
            doc.addPage(new PDPage(PDRectangle.A6));
        }
        File pdfFile = new File(top.getFilesDir(), GlobalObjects.easyUniquekey() + ".pdf");
        doc.save(pdfFile);
        doc.close();
        PDFObject pdf = new PDFObject(pdfFile);
        GlobalObjects.targetGroup = pdf;
        // Index 2 is the third page; the PDF step below expects the list to open the PDF there.
        pdf.selectObject(2);
        // The lists are rebuilt after the files are made, so the top rows count them.
        GlobalObjects.refreshAllList();

        // all images: 2 rows with names and dates; name descending survives reopening
        FileListViewActivity list = openList(top, 5);
        // Before any sort is chosen, a comes first.
        assertEquals(2, rows(list).getCount());
        assertEquals("a", rowText(list, 0, R.id.textView));
        AbstractObject first = GlobalObjects.filelistGroup.get(0);
        assertEquals(GlobalObjects.createDate(first.getLastModify()), rowText(list, 0, R.id.dateView));
        // clickMenuItem goes through onOptionsItemSelected, so this runs sort().
        shadowOf(list).clickMenuItem(R.id.sortNameDsc);
        assertEquals("b", rowText(list, 0, R.id.textView));
        list.finish();
        // The activity is new, yet b stays first and the descending item stays checked, because
        // the group keeps the order.
        list = openList(top, 5);
        assertEquals("b", rowText(list, 0, R.id.textView));
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.sortNameDsc).isChecked());

        // a tap opens the main view on that image
        Intent main = click(list, 1);
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("a", GlobalObjects.targetObject.getName());
        // In descending order a is the second row, and the ImageGroup built from the list selects
        // it at index 1.
        assertEquals(1, GlobalObjects.targetGroup.getCurrentIndex());

        // all PDFs: the PDF opens on its last page
        list = openList(top, 6);
        assertEquals(1, rows(list).getCount());
        click(list, 0);
        // Opening a PDF makes it both target object and target group, and index 2 shows it opened
        // on the page selected earlier.
        assertSame(GlobalObjects.targetObject, GlobalObjects.targetGroup);
        assertEquals(2, GlobalObjects.targetGroup.getCurrentIndex());

        // tag row: only the tagged image; long press > properties opens the property tab
        list = openList(top, 8);
        assertEquals(1, rows(list).getCount());
        assertEquals("b", rowText(list, 0, R.id.textView));
        longPress(list, 0);
        // Item 0 of the long-press dialog is the property entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        main = shadowOf(list).getNextStartedActivity();
        assertEquals(MainViewActivity.TAB_PROPERTY, main.getStringExtra(MainViewActivity.OPENTAB));
        // Building MainViewActivity from the captured intent checks that the extra really selects
        // the property tab.
        MainViewActivity mainView = Robolectric.buildActivity(MainViewActivity.class, main).setup().get();
        TabHost tabHost = (TabHost) mainView.findViewById(android.R.id.tabhost);
        assertEquals(MainViewActivity.TAB_PROPERTY, tabHost.getCurrentTabTag());

        // long press > delete, confirmed: the file and its sidecars go, counts drop
        String stem = b.getPath().substring(0, b.getPath().length() - 4);
        // The stem drops the four-character extension; the .thm and .viv files are checked to
        // exist first, so their absence afterwards shows that the delete removed them.
        assertTrue(new File(stem + ".thm").exists());
        assertTrue(new File(stem + ".viv").exists());
        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The positive button runs object.delete and the adapter refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets posted work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(list).getCount());
        assertFalse(b.exists());
        assertFalse(new File(stem + ".properties").exists());
        assertFalse(new File(stem + ".thm").exists());
        assertFalse(new File(stem + ".viv").exists());
        // The top screen is paused and resumed before its rows are read; the bracketed counts then
        // show 1 image and 0 tagged files.
        topController.pause().resume();
        assertTrue(rowText(top, 5, R.id.textView).endsWith("[1]"));
        assertTrue(rowText(top, 8, R.id.textView).endsWith("[0]"));
    }

    private static File importImage(String name) {
        // saveImage names files by the millisecond
        SystemClock.sleep(5);
        // A blank 40 by 30 bitmap is enough, since only files, names and dates are checked.
        File file = GlobalObjects.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ImageObject image = new ImageObject(file);
        image.createVividImage(null); // analysed, as an import does
        image.changeName(name);
        return file;
    }

    private static FileListViewActivity openList(TopViewActivity top, int row) {
        Intent intent = click(top, row);
        // The list reads GlobalObjects.filelistGroup, which the top row click fills, so the intent
        // only names the activity to build.
        return Robolectric.buildActivity(FileListViewActivity.class, intent).setup().get();
    }

    private static ListView rows(Activity activity) {
        // One helper serves both screens by choosing the list id from the activity type.
        int id = activity instanceof TopViewActivity ? R.id.mainListView : R.id.fileListView;
        return (ListView) activity.findViewById(id);
    }

    private static Intent click(Activity activity, int position) {
        ListView lv = rows(activity);
        // performItemClick with a freshly built row runs the list's item click listener as a tap
        // would; the activity it starts is then read from the shadow.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void longPress(Activity activity, int position) {
        // The long-click listener is called directly with a fresh row, so the dialog it builds is
        // the one getLatestAlertDialog returns.
        ListView lv = rows(activity);
        lv.getOnItemLongClickListener().onItemLongClick(
                lv, lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static String rowText(Activity activity, int position, int textId) {
        ListView lv = rows(activity);
        // The text comes from a newly built row, so it reflects the group's current order without
        // laying out the list.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(textId)).getText().toString();
    }
}
