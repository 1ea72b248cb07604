package jp.zalroto.kawamura.imemsheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.WebViewActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.CheckObject;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;
import jp.zalroto.kawamura.imemsheet.imageview.StudyImageView;

/**
 * The study tab on a two-page image group.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyViewTest {
    private long clock = SystemClock.uptimeMillis();

    @Test
    public void filterLineLoupePagesChecksAndMenu() throws Exception {
        MainViewActivity main = TwoImagePages.open();
        StudyImageView study = (StudyImageView) main.findViewById(R.id.studyView);
        View loupe = main.findViewById(R.id.clipView);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        GroupInterface group = GlobalObjects.targetGroup;
        assertEquals(0, group.getCurrentIndex());
        TwoImagePages.settle(study);

        // a drag puts the filter line inside the red block: red above the line, hidden below it
        drag(study, -150);
        int line = GlobalObjects.getFilterPosition();
        // the page fills the screen's width
        float redX = TwoImagePages.RED.centerX() * study.getWidth() / 600f;
        Bitmap shot = TwoImagePages.settle(study);
        assertTrue(isRed(shot.getPixel((int) redX, line - 10)));
        assertFalse(isRed(shot.getPixel((int) redX, line + 10)));
        // white paper stays light below the line: the margin left of the block is flat white
        assertTrue(Color.green(shot.getPixel(10, line + 10)) > 200);

        // a long press shows the loupe, which shows the unfiltered page under the finger
        PointF below = new PointF(redX, line + 30);
        long pressed = SystemClock.uptimeMillis();
        touch(study, pressed, pressed, MotionEvent.ACTION_DOWN, below);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, loupe.getVisibility());
        Bitmap lens = Bitmap.createBitmap(loupe.getWidth(), loupe.getHeight(), Bitmap.Config.ARGB_8888);
        loupe.draw(new Canvas(lens));
        assertTrue(isRed(lens.getPixel((int) below.x, (int) below.y)));
        touch(study, pressed, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, below);
        assertEquals(View.INVISIBLE, loupe.getVisibility());

        // dragging past the page end turns to page 2, dragging back past the top returns
        drag(study, -600);
        waitForPage(study, 1);
        assertEquals(1, group.getCurrentIndex());
        drag(study, 300);
        waitForPage(study, 0);
        assertEquals(0, group.getCurrentIndex());

        // a double tap adds a (yellow) check, saved in .properties; a tap on it and the red choice
        // change its type; a second check stays yellow
        PointF a = new PointF(study.getWidth() / 2 - 60, line + 30);
        PointF b = new PointF(study.getWidth() / 2 + 60, line - 50);
        doubleTap(study, a);
        TwoImagePages.settle(study);
        assertTrue(TwoImagePages.saved(0, "KEY_CHECKBOX").contains("<type>0</type>"));
        tap(study, a);
        View types = main.findViewById(R.id.checkgroup);
        assertEquals(View.VISIBLE, types.getVisibility());
        main.findViewById(R.id.check01).performClick();
        TwoImagePages.settle(study);
        assertTrue(TwoImagePages.saved(0, "KEY_CHECKBOX").contains("<type>1</type>"));
        tap(study, a); // ends check editing
        doubleTap(study, b);
        TwoImagePages.settle(study);
        ArrayList<CheckObject> checks = group.getCheckObjectsAtPage(0);
        assertEquals(2, checks.size());
        float s = GlobalObjects.getScaleRatio();
        // b lies above a, so the page's y-sorted list holds b (yellow) first
        assertEquals(1, checks.get(1).type);
        float atYellow = -checks.get(0).checkPosition.y * s;
        float atRed = -checks.get(1).checkPosition.y * s;

        // next check visits both in turn; with yellow switched off in the menu only the red one
        Set<Float> visited = new HashSet<Float>();
        for (int i = 0; i < 2; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.nextCheck, 0);
            visited.add(GlobalObjects.dragFactor.y);
        }
        assertEquals(2, visited.size());
        assertTrue(visited.contains(atRed) && visited.contains(atYellow));
        toolbar.getMenu().performIdentifierAction(R.id.targetYellow, 0);
        assertFalse(GlobalObjects.getTargetValues()[0]);
        assertFalse(toolbar.getMenu().findItem(R.id.targetYellow).isChecked());
        for (int i = 0; i < 2; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.nextCheck, 0);
            assertEquals(atRed, GlobalObjects.dragFactor.y, 0.01);
        }

        // the seekbar, shown from the menu, moves the filter line and saves the percentage; it
        // hides itself when released
        SeekBar bar = (SeekBar) main.findViewById(R.id.mySeekBar);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        toolbar.getMenu().performIdentifierAction(R.id.filterLine, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(40);
        assertEquals(61, GlobalObjects.getFilterPercentage());
        assertEquals(GlobalObjects.getDisplaySize().y * 61 / 100, GlobalObjects.getFilterPosition());
        long down = clock += 1000;
        touch(bar, down, down, MotionEvent.ACTION_DOWN, new PointF(5, 5));
        touch(bar, down, down + 50, MotionEvent.ACTION_UP, new PointF(5, 5));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // the red check sits on the filter line now; its delete icon removes it and closes the menu
        TwoImagePages.settle(study);
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.isOverflowMenuShowing());
        tap(study, new PointF(a.x, GlobalObjects.getFilterPosition()));
        ViewGroup layout = (ViewGroup) study.getParent();
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        TwoImagePages.settle(study);
        assertFalse(toolbar.isOverflowMenuShowing());
        String saved = TwoImagePages.saved(0, "KEY_CHECKBOX");
        assertEquals(1, saved.split("<type>").length - 1);
        assertTrue(saved.contains("<type>0</type>"));

        // help opens the study help page
        toolbar.getMenu().performIdentifierAction(R.id.help, 0);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.helpStudy), help.getStringExtra(WebViewActivity.PARAMETER_URL));
    }

    @Test
    public void tabBarAndPastTheLastImage() throws Exception {
        MainViewActivity main = TwoImagePages.open();
        StudyImageView study = (StudyImageView) main.findViewById(R.id.studyView);
        // the four tab buttons sit in a row below the study view
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        int[] first = new int[2], last = new int[2], view = new int[2];
        tabs.getChildTabViewAt(0).getLocationInWindow(first);
        tabs.getChildTabViewAt(3).getLocationInWindow(last);
        study.getLocationInWindow(view);
        assertEquals(first[1], last[1]);
        assertTrue(last[0] > first[0]);
        assertTrue(first[1] >= view[1] + study.getHeight());
        TwoImagePages.settle(study);

        // on the last page, a drag past its end keeps it the target; a double tap below it adds
        // nothing
        drag(study, -700);
        waitForPage(study, 1);
        assertEquals(1, GlobalObjects.targetGroup.getCurrentIndex());
        drag(study, -600);
        TwoImagePages.settle(study);
        assertEquals(GlobalObjects.getAllFiles().get(1), GlobalObjects.targetObject);

        // a fast swipe flings the page on; a touch stops it where it is
        long down = clock += 1000;
        PointF p = new PointF(study.getWidth() / 2, study.getHeight() / 2);
        touch(study, down, down, MotionEvent.ACTION_DOWN, p);
        for (int i = 1; i <= 3; i++) {
            touch(study, down, down + 10 * i, MotionEvent.ACTION_MOVE, new PointF(p.x, p.y - 40 * i));
        }
        touch(study, down, down + 30, MotionEvent.ACTION_UP, new PointF(p.x, p.y - 120));
        float lifted = GlobalObjects.dragFactor.y;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(GlobalObjects.dragFactor.y < lifted);
        down = clock += 1000;
        touch(study, down, down, MotionEvent.ACTION_DOWN, p);
        float stopped = GlobalObjects.dragFactor.y;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(stopped, GlobalObjects.dragFactor.y, 0);
        touch(study, down, down + 50, MotionEvent.ACTION_UP, p);
        doubleTap(study, new PointF(study.getWidth() / 2, study.getHeight() - 20));
        assertEquals(0, GlobalObjects.targetGroup.getCheckObjectsAtPage(1).size());

        // the setup and property tabs open on it
        TwoImagePages.tapTab(main, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rotateright).getVisibility());
        TwoImagePages.tapTab(main, 3);
        assertEquals("page 2", ((EditText) main.findViewById(R.id.nameField)).getText().toString());
    }

    private void doubleTap(View view, PointF p) {
        tap(view, p);
        long down = clock + 150;
        touch(view, down, down, MotionEvent.ACTION_DOWN, p);
        touch(view, down, down + 50, MotionEvent.ACTION_UP, p);
    }

    /** One vertical drag of dy screen pixels, slow enough to end without a fling. */
    private void drag(View view, float dy) {
        long down = clock += 1000;
        PointF p = new PointF(view.getWidth() / 2, view.getHeight() / 2);
        touch(view, down, down, MotionEvent.ACTION_DOWN, p);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, down + 20 * i, MotionEvent.ACTION_MOVE, new PointF(p.x, p.y + dy * i / 10));
        }
        // the finger rests before it lifts, so no fling follows
        touch(view, down, down + 800, MotionEvent.ACTION_MOVE, new PointF(p.x, p.y + dy));
        touch(view, down, down + 850, MotionEvent.ACTION_UP, new PointF(p.x, p.y + dy));
    }

    /** Waits for a page turn's work (a thread that ends by closing its dialog), then draws. */
    private static void waitForPage(View view, int page) throws Exception {
        for (int i = 0; i < 500 && (GlobalObjects.targetGroup.getCurrentIndex() != page
                || ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TwoImagePages.settle(view);
    }

    private void tap(View view, PointF p) {
        long down = clock += 1000;
        touch(view, down, down, MotionEvent.ACTION_DOWN, p);
        touch(view, down, down + 50, MotionEvent.ACTION_UP, p);
    }

    private static void touch(View view, long down, long at, int action, PointF p) {
        MotionEvent event = MotionEvent.obtain(down, at, action, p.x, p.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean isRed(int c) {
        return Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80;
    }
}
