/*
 * Checks that the setup tab's buttons write their choices into the first page's .properties file.
 * The test opens the shared two-page fixture and builds a thumbnail so that rotating can be seen
 * to delete it. It then taps the rotation and filter buttons on the pager's first page. Next it
 * moves the pager to its second page and taps colour adjustment and the red and green threshold
 * buttons, reading each saved value back through TwoImagePages.saved.
 */
package jp.zalroto.kawamura.imemsheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

/**
 * The setup tab's two pages on the first page of a two-page image group.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupViewTest {

    @Test
    public void rotationFilterColourAndThresholdsAreSaved() throws Exception {
        MainViewActivity main = TwoImagePages.open();
        String path = TwoImagePages.files[0].getPath();
        // The thumbnail path is the image path with its last four characters replaced by ".thm".
        File thumbnail = new File(path.substring(0, path.length() - 4) + ".thm");
        // Called for its side effect: it writes the thumbnail file that the next assertion
        // expects.
        GlobalObjects.targetObject.getThumbnailImage();
        assertTrue(thumbnail.exists());
        TwoImagePages.tapTab(main, 2);

        // page 1: each turn saves the angle and deletes the thumbnail; the filter choice is saved
        main.findViewById(R.id.rotateright).performClick();
        assertEquals("90", TwoImagePages.saved(0, "KEY_ROTATE_ANGLE"));
        assertFalse(thumbnail.exists());
        // Rebuilds the thumbnail so that the next turns can be seen to delete it again.
        GlobalObjects.targetObject.getThumbnailImage();
        main.findViewById(R.id.rotateleft).performClick();
        main.findViewById(R.id.rotateleft).performClick();
        // Each turn adds or subtracts 90, so one right turn and two left turns give 90 - 90 - 90 =
        // -90.
        assertEquals("-90", TwoImagePages.saved(0, "KEY_ROTATE_ANGLE"));
        assertFalse(thumbnail.exists());
        main.findViewById(R.id.filter03).performClick();
        // The filter is saved as the enum's ordinal, written as text.
        assertEquals(String.valueOf(GlobalObjects.FILTER_TYPE.GREEN_FILTER.ordinal()),
                TwoImagePages.saved(0, "KEY_FILTER_TYPE"));
        main.findViewById(R.id.filter02).performClick();
        assertEquals(String.valueOf(GlobalObjects.FILTER_TYPE.RED_FILTER.ordinal()),
                TwoImagePages.saved(0, "KEY_FILTER_TYPE"));

        // page 2: colour adjustment (rebuilt on a thread behind a dialog), red and green thresholds
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Moving to the pager's second page changes the toolbar title.
        assertEquals(main.getString(R.string.view3message), toolbar.getTitle());
        main.findViewById(R.id.Color05).performClick();
        // The loop pumps the main looper every 10 ms until the dialog closes, giving up after 1000
        // rounds, about 10 seconds.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("2", TwoImagePages.saved(0, "KEY_COLOR_ADJUSTMENT"));
        main.findViewById(R.id.red03).performClick();
        assertEquals("140", TwoImagePages.saved(0, "KEY_THRESHOLD_RED"));
        main.findViewById(R.id.green02).performClick();
        assertEquals("60", TwoImagePages.saved(0, "KEY_THRESHOLD_GREEN"));
    }
}
