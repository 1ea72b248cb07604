package jp.zalroto.kawamura.imemsheet.view;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * Two imported pages (600 x 800, black text and a red block), stored and analysed as
 * TopViewActivity.readOneImage does, the first one opened in the main view from the file list
 * (FileListViewActivity.openObject: the list's own object is the target).
 */
public final class TwoImagePages {
    /** the red block, in the page's own pixels */
    static final Rect RED = new Rect(100, 100, 500, 700);

    static File[] files = new File[2];

    static MainViewActivity open() throws Exception {
        return open(0);
    }

    /** The same, with the list's picture at index opened instead. */
    public static MainViewActivity open(int index) throws Exception {
        // the group caches and the tag singleton outlive earlier tests' files dirs
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        Robolectric.buildActivity(TopViewActivity.class).setup();

        for (int i = 0; i < 2; i++) {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTextSize(60);
            canvas.drawText("Page " + (i + 1), 100, 80, paint);
            paint.setColor(Color.RED);
            canvas.drawRect(RED, paint);
            files[i] = GlobalObjects.saveImage(page);
            ImageObject image = new ImageObject(files[i]);
            image.createVividImage(null);
            // imports made in one minute share a name; the list sorts by name
            image.changeName("page " + (i + 1));
            Thread.sleep(5); // saveImage names files by the millisecond
        }
        GlobalObjects.getAllFiles().refreshList();
        ImageObject image = (ImageObject) GlobalObjects.getAllFiles().get(index);
        GlobalObjects.targetGroup = new ImageGroup(GlobalObjects.getAllFiles());
        GlobalObjects.targetGroup.selectObject(image);
        GlobalObjects.targetObject = image;
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Draws the view as the phone would until the group's page cache is built, then once more. */
    static Bitmap settle(View view) throws Exception {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 1000 && !GlobalObjects.targetGroup.hasCache(); i++) {
            view.draw(new Canvas(shot));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(shot));
        return shot;
    }

    /** Taps a tab button of the main view's tab bar. */
    public static void tapTab(MainViewActivity main, int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A value of the page's .properties file. */
    public static String saved(int page, String key) throws Exception {
        String path = files[page].getPath();
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(path.substring(0, path.length() - 4) + ".properties");
        properties.load(in);
        in.close();
        return properties.getProperty(key, "");
    }
}
