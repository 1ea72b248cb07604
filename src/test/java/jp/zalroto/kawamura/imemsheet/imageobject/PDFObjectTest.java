/*
 * Writes a sample PDF, adds a checkbox on the page at index 2, and checks that a new PDFObject
 * built from the same file reads that check back. The statics are cleared and the top screen is
 * set up first, so the files directory and globals are fresh.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.zalroto.kawamura.imemsheet.SamplePdf;
import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

@RunWith(RobolectricTestRunner.class)
public class PDFObjectTest {

    /** The saved checks come back as XStream's <map> and <list>, which loading must allow. */
    @Test
    public void checkAddedOnPageIsThereAfterReopening() throws Exception {
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        TopViewActivity top = Robolectric.buildActivity(TopViewActivity.class).setup().get();
        File file = SamplePdf.write(new File(top.getFilesDir(), GlobalObjects.easyUniquekey() + ".pdf"));
        PDFObject pdf = new PDFObject(file);
        GlobalObjects.targetGroup = pdf;
        // The check is added after selecting index 2, and the reopened PDF is queried at that same
        // index.
        pdf.selectObject(2);
        pdf.addCheckbox(new PointF(100, 100));

        // A new object rereads the file's saved data, so the check counts only if addCheckbox
        // wrote it out.
        PDFObject reopened = new PDFObject(file);
        assertEquals(1, reopened.getCheckObjectsAtPage(2).size());
    }
}
