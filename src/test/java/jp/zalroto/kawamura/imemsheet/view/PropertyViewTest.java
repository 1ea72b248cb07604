package jp.zalroto.kawamura.imemsheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * Job 12: the property tab renames the file and adds, ticks and unticks its tags.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyViewTest {

    @Test
    public void renameAndTagsAreSavedAndListed() throws Exception {
        MainViewActivity main = TwoImagePages.open();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainViewActivity.TAB_PROPERTY);
        shadowOf(Looper.getMainLooper()).idle();

        // rename: saved, and the file list shows the new name
        type(main, R.id.nameField, "Biology");
        assertEquals("Biology", TwoImagePages.saved(0, "KEY_FILE_NAME"));
        assertEquals("Biology", GlobalObjects.getAllFiles().get(0).getName());

        // a new tag goes to TagMaster and the file; its tag group lists the file
        type(main, R.id.newTagField, "cells");
        TagMaster master = TagMaster.getInstance();
        assertTrue(master.hasTag("cells"));
        assertEquals("cells", TwoImagePages.saved(0, "KEY_TAGS"));
        ListView tags = (ListView) main.findViewById(R.id.tagList);
        CheckBox row = row(tags);
        assertTrue(row.isChecked());
        assertEquals(1, master.getTagGroup("cells").getSize());

        // untick and tick again: saved, and the tag group follows
        row.performClick();
        assertEquals("", TwoImagePages.saved(0, "KEY_TAGS"));
        assertEquals(0, master.getTagGroup("cells").getSize());
        row.performClick();
        assertEquals("cells", TwoImagePages.saved(0, "KEY_TAGS"));
        assertEquals(1, master.getTagGroup("cells").getSize());
    }

    /** Types into a field and presses the keyboard's done key. */
    private static void type(MainViewActivity main, int id, String text) {
        EditText field = (EditText) main.findViewById(id);
        field.requestFocus();
        shadowOf(main).setCurrentFocus(field); // Robolectric's activity keeps its own focus record
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one tag row, as the list lays it out. */
    private static CheckBox row(ListView tags) {
        tags.measure(0, 0);
        tags.layout(0, 0, 320, 400);
        return (CheckBox) tags.getChildAt(0).findViewById(R.id.tagCheckBox);
    }
}
