package jp.zalroto.kawamura.imemsheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * The property tab renames the file and adds, ticks and unticks its tags.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyViewTest {

    @Test
    public void renameAndTagsAreSavedAndListed() throws Exception {
        MainViewActivity main = TwoImagePages.open();
        TwoImagePages.tapTab(main, 3);

        // rename: saved, and the file list shows the new name
        type(main, R.id.nameField, "Biology").onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Biology", TwoImagePages.saved(0, "KEY_FILE_NAME"));
        assertEquals("Biology", GlobalObjects.getAllFiles().get(0).getName());

        // a new tag, added with the Add button, goes to TagMaster and the file; its tag group
        // (the top screen's tag row) counts the file
        type(main, R.id.newTagField, "cells");
        main.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

        // Add with an empty field that has no focus only hides the keyboard; a name with a
        // comma is one new tag
        main.findViewById(R.id.button).performClick();
        assertEquals(1, master.size());
        type(main, R.id.newTagField, "a,b");
        main.findViewById(R.id.button).performClick();
        assertEquals(2, master.size());
        assertTrue(master.hasTag("a,b"));
    }

    /** Focuses a field, as a tap does, and types into it. */
    private static EditText type(MainViewActivity main, int id, String text) {
        EditText field = (EditText) main.findViewById(id);
        field.requestFocus();
        field.setText(text);
        return field;
    }

    /** The one tag row, as the list lays it out. */
    private static CheckBox row(ListView tags) {
        tags.measure(0, 0);
        tags.layout(0, 0, 320, 400);
        return (CheckBox) tags.getChildAt(0).findViewById(R.id.tagCheckBox);
    }
}
