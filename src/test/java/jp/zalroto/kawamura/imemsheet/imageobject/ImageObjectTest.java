package jp.zalroto.kawamura.imemsheet.imageobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

@RunWith(RobolectricTestRunner.class)
public class ImageObjectTest {

    /** XStream reads the saved check list's {@code <list>} as java.util.List, which loading must allow. */
    @Test
    public void imageWithSavedChecksLoads() throws Exception {
        // the group caches and the tag singleton outlive earlier tests' files dirs
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        Robolectric.buildActivity(TopViewActivity.class).setup();
        File file = GlobalObjects.saveImage(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        new ImageObject(file); // writes a new file's defaults
        ImageObject image = new ImageObject(file);
        image.addCheckObjectInPage(new PointF(10, 20), image.checkObjects);
        image.checkObjects.get(0).type = 2;
        image.saveProperties();

        ArrayList<CheckObject> loaded = new ImageObject(file).checkObjects;
        assertEquals(1, loaded.size());
        assertEquals(20, loaded.get(0).checkPosition.y, 0);
        assertEquals(2, loaded.get(0).type);
    }

    /** Green writing is brightened in the vivid image and keeps its own red and blue. */
    @Test
    public void greenWritingKeepsItsHueInTheVividImage() {
        Robolectric.buildActivity(TopViewActivity.class).setup();
        Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.rgb(40, 200, 110));
        ImageObject image = new ImageObject(GlobalObjects.saveImage(page));

        int p = image.getModelOriginalImage().getPixel(30, 40);
        assertTrue(Color.green(p) > 240);
        assertTrue(Color.red(p) < 60);
        assertTrue(Color.blue(p) > 80);
    }
}
