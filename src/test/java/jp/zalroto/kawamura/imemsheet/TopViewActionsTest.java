/*
 * Exercises the top screen's actions on an activity that launchTop builds fresh for each test,
 * after clearing the static group caches and the tag singleton. The test plays the device apps.
 * Picker and Documents serve files that picked writes to the cache dir, and camera shots are
 * written through the capture intent's output URI. Each action taps a row through click and
 * answers the started intent with receiveResult. finishWork then waits for the app's worker
 * threads and drains the main looper before the files dir and GlobalObjects are checked. Row
 * positions follow the top list's fixed order: 1 is import from device, 3 is the camera and 8 is
 * the first tag row.
 */
package jp.zalroto.kawamura.imemsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.GlobalPreferenceActivity;
import jp.zalroto.kawamura.imemsheet.global.HelpActivity;
import jp.zalroto.kawamura.imemsheet.global.RewardActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.LocalImages;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;

/**
 * Top screen actions: import images (quota, reward), photo, tag colour and delete, and the menu.
 * The device's picker and camera answer startActivityForResult as a phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class TopViewActionsTest {

    /**
     * Kept so the photo test can recreate the activity.
     */
    private ActivityController<TopViewActivity> controller;
    /**
     * Reassigned after recreate; every helper reads this field, so they always address the current
     * instance.
     */
    private TopViewActivity top;

    @Before
    public void launchTop() {
        // the group caches and the tag singleton outlive earlier tests' files dirs
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        // Granted before the activity is built, for reading picked files, the camera and external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(TopViewActivity.class).setup();
        top = controller.get();
    }

    @Test
    public void importImagesUpToTheQuotaAndOneMoreByReward() throws Exception {
        // Registers Picker under "picker", the authority of every URI that picked returns.
        Robolectric.setupContentProvider(Picker.class, "picker");
        // One portrait (120x160) and one landscape (160x120) PNG, both filled with one solid
        // colour.
        Uri a = picked("a.png", png(120, 160)), b = picked("b.png", png(160, 120));
        // Bytes that do not decode as any image format.
        Uri note = picked("note.txt", "not an image".getBytes());

        // one image: PNG, .properties and .viv stored, the main view opened on it
        assertEquals(MainViewActivity.class.getName(), pick(new Intent().setData(a)).getComponent().getClassName());
        File[] stored = storedImages();
        assertEquals(1, stored.length);
        // Drops the 4-character ".png" suffix, so a stored "123.png" gives the stem "123" for the
        // sibling files.
        String stem = stored[0].getPath().substring(0, stored[0].getPath().length() - 4);
        assertTrue(new File(stem + ".properties").exists());
        assertTrue(new File(stem + ".viv").exists());
        // An ImageObject built from the stored PNG must equal the target set by the import.
        assertEquals(new ImageObject(stored[0]), GlobalObjects.targetObject);
        // the setup tab draws the target's filtered page with its checks
        assertNotNull(GlobalObjects.targetObject.getModelFilterImage());

        // a document's provider gives no file path: the image is imported all the same
        Robolectric.setupContentProvider(Documents.class, "documents");
        // Documents returns a null DATA value, so no file path is available and the image must be
        // read through the provider's stream.
        Intent opened = pick(new Intent().setData(Uri.parse("content://documents/a.png")));
        assertEquals(MainViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, storedImages().length);

        // several (ClipData): each stored and counted by the list
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        pick(several);
        // 2 earlier imports plus the 2 clip items.
        assertEquals(4, storedImages().length);
        // Row 5 is "All images", whose bracketed count follows the stored files.
        assertTrue(rowText(5).endsWith("[4]"));

        // not an image: an error and nothing stored
        pick(new Intent().setData(note));
        // The failure message appears in the latest alert dialog.
        assertEquals("ファイルの取り込みに失敗しました。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected text file adds nothing, so the count stays at 4.
        assertEquals(4, storedImages().length);

        // at 10 files the row opens the reward screen
        for (int i = 4; i < 10; i++) {
            Thread.sleep(5);
            GlobalObjects.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        // Files saved directly bypass the list, so it is refreshed before the counts are read.
        GlobalObjects.getAllFiles().refreshList();
        // With 10 files, row 1 starts RewardActivity instead of the picker.
        assertEquals(RewardActivity.class.getName(), click(1).getComponent().getClassName());

        // a reward lets one more file in and is used up
        GlobalObjects.increaseReward();
        // Row 1's bracketed number shows the one reward now available.
        assertTrue(rowText(1).endsWith("[1]"));
        pick(new Intent().setData(b));
        // The reward lets the 11th file in.
        assertEquals(11, storedImages().length);
        // The import spends the reward, bringing the count back to 0.
        assertEquals(0, GlobalObjects.getRewardCount());
        // With no reward left, row 1 goes to the reward screen again.
        assertEquals(RewardActivity.class.getName(), click(1).getComponent().getClassName());
    }

    @Test
    public void photoIsScaledStoredAndOpened() throws Exception {
        // the device camera writes a 3000x4000 JPEG where the FileProvider URI points
        Intent capture = click(3);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes through the content resolver as the camera app would, so the bytes land wherever
        // the output URI maps.
        OutputStream out = top.getContentResolver().openOutputStream(output);
        out.write(jpeg(3000, 4000));
        out.close();
        // The output URI maps to GlobalObjects.getExternalFile, which exists once written.
        assertTrue(GlobalObjects.getExternalFile().exists());
        // Null data, as a camera that was given EXTRA_OUTPUT returns, so the app must read the
        // photo from the file.
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);
        finishWork();

        File[] stored = storedImages();
        assertEquals(1, stored.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored[0].getPath(), bounds);
        // 3000x4000 scaled by 0.512 gives 1536x2048, so the longer side becomes 2048 and the
        // aspect ratio is kept.
        assertEquals(1536, bounds.outWidth);
        assertEquals(2048, bounds.outHeight);
        // The capture file is removed once it has been imported.
        assertFalse(GlobalObjects.getExternalFile().exists());
        assertEquals(new ImageObject(stored[0]), GlobalObjects.targetObject);
        assertEquals(MainViewActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        // recreated while the camera app runs, the screen reads the photo from the file
        capture = click(3);
        out = top.getContentResolver().openOutputStream(output);
        out.write(jpeg(800, 600));
        out.close();
        // recreate destroys and rebuilds the activity, so the result below reaches an instance
        // that never started the capture.
        controller.recreate();
        top = controller.get();
        shadowOf(top).receiveResult(capture, Activity.RESULT_OK, null);
        finishWork();
        // The 800x600 shot is stored beside the first photo.
        assertEquals(2, storedImages().length);

        // a capture that cannot be read shows an error
        shadowOf(top).receiveResult(click(3), Activity.RESULT_OK, null);
        finishWork();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("ファイルの取り込みに失敗しました。"));
        // The failed capture stores nothing.
        assertEquals(2, storedImages().length);

        // below API 21: CameraViewActivity shoots at the chosen size and hands the shot back
        PreferenceManager.getDefaultSharedPreferences(top).edit().putString("cameraResolution", "2").commit();
        CameraViewActivity camera = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        // Robolectric creates no real surface, so the holder's callbacks are fired by hand to
        // start the preview.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) camera.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads back the picture size the activity set on the opened camera.
        assertEquals(800, Camera.open().getParameters().getPictureSize().width);
        // Hands the shot to the activity directly, as the camera's picture callback would.
        camera.onPictureTaken(jpeg(800, 600), null);
        finishWork();
        assertEquals(3, storedImages().length);
        // The activity returns RESULT_OK and finishes after storing the shot.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        assertFalse(new ImageObject(stored[0]).equals(GlobalObjects.targetObject));
    }

    @Test
    public void tagColourIsSavedAndTagDeletedAfterConfirmation() {
        // Creates the tag "math"; the list then has 9 rows, the 8 fixed ones plus this tag at
        // position 8.
        TagMaster.getInstance().getTagItem("math");
        // The adapter does not see the new tag until it is told to re-read.
        top.adapter.notifyDataSetChanged();

        // colour picker: the fifth colour, saved
        row(8).findViewById(R.id.picker).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 4 is the fifth colour of the picker dialog.
        shadowOf(dialog).clickOnItem(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the singleton makes getInstance reload, so the assertion reads the saved
        // colour, not the in-memory one.
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        assertEquals(Color.rgb(0x7f, 0x7f, 0xff), TagMaster.getInstance().get(0).color);

        // trash: cancel keeps the tag, yes deletes it
        row(8).findViewById(R.id.trashView).performClick();
        // The negative button cancels the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 8 fixed rows plus the tag.
        assertEquals(9, rows().getAdapter().getCount());
        row(8).findViewById(R.id.trashView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One row fewer once the tag is deleted.
        assertEquals(8, rows().getAdapter().getCount());
        // Reloads again, so the count shows that the delete was saved.
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        assertEquals(0, TagMaster.getInstance().size());
    }

    @Test
    public void menuOpensSettingsAndHelp() {
        ShadowActivity shadow = shadowOf(top);
        // clickMenuItem runs the activity's options-item handling for that id.
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(GlobalPreferenceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's picker: serves the files of the cache dir as content://picker/NAME. */
    public static class Picker extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode is ignored; the file is always opened read-only.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Built on the app's projection with one value per row, so addRow throws unless
            // exactly one column was asked for, and a null projection fails here.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The single column gets the file's absolute path.
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type, so the import cannot depend on the type the provider reports.
            return null;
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

    /** A document provider: the same files, with no file path in the DATA column. */
    public static class Documents extends Picker {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The one requested column holds null in place of a path.
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    /**
     * The name becomes both the cache-dir file name and the URI's last segment, which Picker.file
     * resolves back to that file.
     */
    private Uri picked(String name, byte[] content) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(top.getCacheDir(), name));
        out.write(content);
        out.close();
        return Uri.parse("content://picker/" + name);
    }

    /** Taps "import from device" and answers the picker with the given result. */
    private Intent pick(Intent result) throws Exception {
        // Row 1 is "Import from device"; it must start a GET_CONTENT picker, not the reward
        // screen.
        Intent request = click(1);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, result);
        finishWork();
        // Null if the import started no activity, as after the failed text import.
        return shadowOf(top).getNextStartedActivity();
    }

    private static byte[] png(int w, int h) {
        return compress(w, h, Bitmap.CompressFormat.PNG);
    }

    private static byte[] jpeg(int w, int h) {
        return compress(w, h, Bitmap.CompressFormat.JPEG);
    }

    private static byte[] compress(int w, int h, Bitmap.CompressFormat format) {
        // RGB_565 with one solid colour keeps the encoded data small.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.rgb(0xf0, 0x40, 0x40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 affects only JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** Waits for the app's worker threads, then runs what they posted. */
    private static void finishWork() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("jp.zalroto.kawamura.imemsheet.")) {
                // Up to 120 s per thread; only threads whose class is declared in the app's
                // package are waited for.
                t.join(120000);
            }
        }
        // Runs the callbacks the worker threads posted, such as dialogs and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] storedImages() {
        // Counts only PNGs, so the .properties and .viv files beside each image are left out.
        return top.getFilesDir().listFiles(LocalImages.getFileExtensionFilter(".png"));
    }

    private ListView rows() {
        return (ListView) top.findViewById(R.id.mainListView);
    }

    private android.view.View row(int position) {
        // A null convertView makes the adapter build a fresh row, so the text reflects the
        // adapter's current data.
        return rows().getAdapter().getView(position, null, rows());
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.textView)).getText().toString();
    }

    private Intent click(int position) {
        // Passes the row view with the position as both position and id, as a real tap would.
        rows().performItemClick(row(position), position, position);
        // Null when the tap started nothing.
        return shadowOf(top).getNextStartedActivity();
    }
}
