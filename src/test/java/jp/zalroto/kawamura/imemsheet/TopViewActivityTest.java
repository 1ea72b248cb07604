/*
 * Checks the top list and the ad banner on an activity built after the static caches are cleared.
 * One saved image carries the tag "work", and a second tag, "empty", has no images. Together they
 * must give ten rows in a fixed order, with counts in brackets. The activity is then rebuilt with
 * the remove-ad flag set, and its root layout must have lost the banner child.
 */
package jp.zalroto.kawamura.imemsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagItem;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * The top list's rows and counts, and the ad banner unless the remove-ad add-on is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class TopViewActivityTest {

    @Test
    public void listShowsRowsCountsTagsAndAd() {
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        TopViewActivity top = Robolectric.buildActivity(TopViewActivity.class).setup().get();
        // the ad banner follows the list
        LinearLayout root = (LinearLayout) top.findViewById(R.id.mainView);
        // Two children: the list and the banner after it.
        assertEquals(2, root.getChildCount());

        // saveImage returns the stored file, which ImageObject wraps so the tag can be added.
        ImageObject image = new ImageObject(
                GlobalObjects.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        image.addTag("work");
        TagMaster.getInstance().addTag("work");
        TagMaster.getInstance().addTag("empty");
        // The groups are refreshed so the counts include the image saved above.
        GlobalObjects.refreshAllList();

        ListView list = (ListView) top.findViewById(R.id.mainListView);
        ListAdapter adapter = list.getAdapter();
        String[] rows = {"Import", "Import from device", "Import PDF", "Import from camera", "Files",
                "All images [1]", "All PDFs [0]", "Tags", "empty [0]", "work [1]"};
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.textView);
            assertEquals(rows[i], text.getText().toString());
        }
        // The "Tags" header row has no item behind it.
        assertNull(adapter.getItem(7));
        // The tag rows list "empty" before "work", though "work" was added first.
        assertEquals("work", ((TagItem) adapter.getItem(9)).name);

        // no banner once the remove-ad add-on is bought (set here by the test alone)
        GlobalObjects.setRemoveAd(true);
        // The banner is decided when the activity is built, so a new instance is needed to see the
        // flag.
        top = Robolectric.buildActivity(TopViewActivity.class).setup().get();
        root = (LinearLayout) top.findViewById(R.id.mainView);
        // Only the list is left in the root layout.
        assertEquals(1, root.getChildCount());
        assertNotNull(root.findViewById(R.id.mainListView));
    }
}
