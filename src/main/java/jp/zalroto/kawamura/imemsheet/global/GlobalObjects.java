/*
 * Holds app-wide static state and helpers that every screen shares, all reached through the
 * activity last passed to setCurrentActivity, so that call must come first. Most settings are read
 * and written in the default SharedPreferences, and globalInit seeds them on the first launch,
 * when no UUID is stored yet. The paid and ad flags store an MD5 of that per-install UUID plus a
 * fixed salt, and are checked by recomputing the digest. Other helpers cover dialogs, display and
 * density sizes, screen rotation, the shared image and PDF lists, and pixel colour tests for the
 * grid filter.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.FileListGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObjectComparator;
import jp.zalroto.kawamura.imemsheet.imageobject.LocalImages;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

public class GlobalObjects {
    public static final String XSTREAM_NULL_STRING = "<null/>";
    public static final int imageSize = 1024;

    public static final boolean use565 = true; //true:RGB_565(2byte), false:ARGB_8888(4byte)
    public static final int backgroundColor = Color.rgb(0xc0,0xc0,0xc0);

    /**
     * Not read or written anywhere in this class; cameraChoice opens camera 0 directly.
     */
    private static int cameraId = 0;

    /**
     * Nearly every method dereferences this, so calling any of them before setCurrentActivity
     * throws a NullPointerException.
     */
    private static Activity currentActivity; //このクラスを使う時にはApplicationを作るべし
    public static void setCurrentActivity(Activity o){
        currentActivity = o;
    }
    public static Activity getCurrentActivity(){
        return currentActivity;
    }
    /**
     * Each private get/set helper below opens this same store; the setters use commit, which
     * writes before returning, so a read right after a set sees the new value.
     */
    public static SharedPreferences getDefaultPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(currentActivity);
    }
    private static int getPrefInt(String key, int defval){
        SharedPreferences pref = getDefaultPreferences();
        return pref.getInt(key, defval);
    }
    private static void setPrefInt(String key, int value){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(key, value);
        ed.commit();
    }
    private static String getPrefString(String key, String defval){
        SharedPreferences pref = getDefaultPreferences();
        return pref.getString(key, defval);
    }
    private static void setPrefString(String key, String value){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, value);
        ed.commit();
    }
    private static boolean getPrefBool(String key, boolean defval){
        SharedPreferences pref = getDefaultPreferences();
        return pref.getBoolean(key, defval);
    }
    private static void setPrefBool(String key, boolean value){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    /**
     * Seeds defaults only when no UUID is stored, so later launches keep what the user chose. The
     * tier uses the large-heap size in MB: 512 or more stores resolution "0" and a 3,000,000-pixel
     * camera target, 256 to 511 stores "1" and 2,000,000, and anything lower stores "2" and
     * 1,000,000. The UUID it writes here is what angou mixes into every purchase hash.
     */
    public static void globalInit() {
        int total = getMemorySize();
        Log.d("LeargeHeap", "total[MB] = " + total);
        SharedPreferences pref = getDefaultPreferences();
        if(pref.getString(PREF_UUID, null) == null){
            SharedPreferences.Editor ed = pref.edit();
            String uuid = UUID.randomUUID().toString();
            ed.putString(PREF_UUID, uuid);
            ed.putInt(PREF_FILELIST_SORT_ORDER, 0); //デフォルトはファイル名昇順
            int pixels;
            if(total >= 512){
                ed.putString(PREF_IMAGE_RESOLUTION, "0"); //High
                pixels = 3000000;
            }else if(total >= 256){
                ed.putString(PREF_IMAGE_RESOLUTION, "1"); //Medium
                pixels = 2000000;
            }else{
                ed.putString(PREF_IMAGE_RESOLUTION, "2"); //Low
                pixels = 1000000;
            }

            //フィルター
            ed.putString(PREF_FILTER_POSITION, "0"); //Top

            //キャプチャのサイズをセット
            if(!supportCamera2()){ //caemra1の場合のみ
                String cameraResolution = cameraChoice(pixels);
                ed.putString(PREF_CAMERA_RESOLUTION, cameraResolution);
            }

            ed.putBoolean(PREF_HIDE_STATUSBAR, true); //デフォルトは消す
            ed.putBoolean(PREF_ROTATE_LOCK, false);
            ed.commit();
        }

        //GoogleANalytics
        Activity activity = getCurrentActivity();
        activity.getApplication();
        // The cast needs the application class to be MyApplication; fetching the tracker here
        // creates it early.
        MyApplication application = (MyApplication)getCurrentActivity().getApplication();
        application.getTracker();
        // Runs only when isDebug returns true, clearing the stored unlimited-file hash so the
        // purchase path can be tested again.
        if(isDebug()){
            SharedPreferences.Editor ed = pref.edit();
            ed.remove(PREF_UNLIMIT_FILE);
            ed.commit();
        }
    }
    /**
     * Walks the supported sizes from the last index down and returns the first index whose area
     * exceeds the target. For sizes [4000x3000, 1920x1080, 640x480] and 2,000,000 pixels, index 2
     * gives 307,200 (too small) and index 1 gives 2,073,600, so it returns "1". If no size is
     * larger, it returns "0". The camera is released on both exits, so it can be opened again
     * elsewhere.
     */
    private static String cameraChoice(int pixels){
        Camera myCamera = Camera.open(0);
        Camera.Parameters params = myCamera.getParameters();
        List<Camera.Size> sizeList = params.getSupportedPictureSizes();
        String ret;
        int i = sizeList.size()-1;
        while(i >= 0){
            Camera.Size s = sizeList.get(i);
            if(s.width * s.height > pixels){
                myCamera.release();
                ret = String.valueOf(i);
                return ret;
            }
            i--;
        }
        myCamera.release();
        ret = "0";
        return ret;
    }

    /**
     * Returns ActivityManager.getLargeMemoryClass, the heap limit in megabytes for apps that
     * request a large heap.
     */
    public static int getMemorySize(){
        //ヒープサイズ取得
        ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLargeMemoryClass();
    }
    /**
     * Always the same temp.jpg in the external storage root, so each caller overwrites the
     * previous file.
     */
    public static File getExternalFile(){
        File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir.getAbsolutePath() + File.separator + "temp.jpg");
        return file;
    }
    /**
     * The name embeds the time down to the millisecond, so two saves within the same millisecond
     * map to the same file in the app's private files directory.
     */
    public static File getSaveFile(Context context){
        SimpleDateFormat sdf = new SimpleDateFormat("'image-'yyyyMMddHHmmssSSS'.png'");
        String key = sdf.format(new Date());
        File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + key);
        return file;
    }
    /**
     * Writes the bitmap as PNG, where the quality argument has no effect because the format is
     * lossless. On an IOException it returns null, so callers must check for null before using the
     * file.
     */
    public static File saveImage(Bitmap bitmap) {
        File savefile;
        try {
            savefile = getSaveFile(getCurrentActivity());
            FileOutputStream os = new FileOutputStream(savefile);//saveFileは保存用のFile型変数
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            savefile = null;
        }
        return savefile;
    }
    /**
     * Same timestamp pattern as getSaveFile without the prefix or suffix; keys are distinct only
     * when calls fall in different milliseconds.
     */
    public static String easyUniquekey(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String key = sdf.format(new Date());
        return key;
    }

    public static Point getDisplaySize(){
        Point point = new Point();
        currentActivity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }
    /**
     * Matrix.getValues fills the nine values row by row, so each log line is one row of the 3x3
     * matrix.
     */
    public static void logMatrix(Matrix matrix, String str){
        float[] elements = new float[9];
        matrix.getValues(elements);
        Log.d("",String.format("%s:[%.2f %.2f %.2f]",str, elements[0], elements[1], elements[2]));
        Log.d("",String.format("%s:[%.2f %.2f %.2f]",str, elements[3], elements[4], elements[5]));
        Log.d("",String.format("%s:[%.2f %.2f %.2f]",str, elements[6], elements[7], elements[8]));
    }
    private static class Message implements Runnable{
        //MEMO:いまいち意味がない
        @Override
        public void run(){
            this.builder.create().show();
        }
        AlertDialog.Builder builder;
    }
    public static void errorMessage(int resourceId){
        String str = currentActivity.getString(resourceId);
        errorMessage(str, currentActivity);
    }
    public static void errorMessage(String string){
        errorMessage(string, currentActivity);
    }
    /**
     * The dialog is shown only on the UI thread; on any other thread the message is dropped and
     * just the current activity is logged.
     */
    public static void errorMessage(String string, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(string);
        if(isUIThread()) {
            builder.create().show();
        }else{
            Log.d("Thread.", currentActivity.toString());
        }
    }
    /**
     * Like errorMessage, off the UI thread nothing is shown, but here nothing is logged either.
     */
    public static void infoMessage(String string, Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Info");
        dialog.setMessage(string);
        if(isUIThread()) {
            dialog.create().show();
        }
    }
    public static void infoMessage(String string) {
        infoMessage(string, currentActivity);
    }
    public static void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view no keyboard is up.
        View focus = currentActivity.getCurrentFocus();
        if (focus != null)
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Euclidean distance; for (0,0) and (3,4) it returns 5.0.
     */
    public static double getDistance(double x1, double y1, double x2, double y2){
        double dist = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        return dist;
    }

    /**
     * Shared view state for the sheet screen: initGlobalOffset sets scaleFactor, dragFactor and
     * buttonsTop, and setupGlobalOffset sets initialOffset.
     */
    public static float scaleFactor = 1.0F;
    public static PointF dragFactor = new PointF(1.0F, 1.0F);
    public static Point initialOffset;
    public static float buttonsTop;

    /**
     * Casting truncates toward zero, so (2.9, -2.9) becomes (2, -2).
     */
    public static Point castFrom(PointF src){
        return new Point((int)src.x, (int)src.y);
    }

    //Publicな静的変数
    public static FileListGroup filelistGroup;
    /**
     * targetGroup must hold a group with a concatenated image before initGlobalOffset or
     * setupGlobalOffset is called.
     */
    public static AbstractObject targetObject;
    public static GroupInterface targetGroup;

    //広告削除
    public static final String PREF_REMOVE_AD = "removeAd";
    public static final String PREF_UNLIMIT_FILE = "unlimitFile";
    public static final String PREF_UNLIMIT_PDF = "unlimitPDF";
    public static final String PREF_CHECK_TARGET = "CHECK_TARGET";
    private static final String SALT_REMOVEAD = "removead";
    private static final String SALT_UNLIMITED = "unlimit";
    private static final String SALT_UNLIMIT_PDF = "unlimitPDF";
    /**
     * An empty or missing value means off. Otherwise the stored text must equal md5(UUID +
     * "removead"), so a value copied from another install, or written under an older UUID, reads
     * as false.
     */
    public static boolean isRemoveAD(){
        String prefValue = getPrefString(PREF_REMOVE_AD, "");
        if(prefValue.equals("")){
            return false;
        }
        String hash = angou(SALT_REMOVEAD);
        return hash.equals(prefValue);
    }
    /**
     * Turning the flag off stores an empty string instead of removing the key, which every getter
     * treats as false.
     */
    public static void setRemoveAd(boolean remove){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        SharedPreferences.Editor ed = pref.edit();
        if(remove){
            String hash = angou(SALT_REMOVEAD);
            ed.putString(PREF_REMOVE_AD, hash);
        }else{
            ed.putString(PREF_REMOVE_AD, "");
        }
        ed.commit();
    }

    /**
     * Same hash check as isRemoveAD, using the unlimited-file key and salt.
     */
    public static boolean isUnlimited(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        String prefValue = pref.getString(PREF_UNLIMIT_FILE, "");
        if(prefValue.equals("")){
            return false;
        }
        String hash = angou(SALT_UNLIMITED);
        return hash.equals(prefValue);
    }
    /**
     * globalInit removes this key when isDebug is true, which returns the flag to false.
     */
    public static void setUnlimit(boolean unlimit){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        SharedPreferences.Editor ed = pref.edit();
        if(unlimit){
            String hash = angou(SALT_UNLIMITED);
            ed.putString(PREF_UNLIMIT_FILE, hash);
        }else{
            ed.putString(PREF_UNLIMIT_FILE, "");
        }
        ed.commit();
    }

    /**
     * Same hash check as isRemoveAD, using the PDF key and salt.
     */
    public static boolean isUnlimitPDF(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        String prefValue = pref.getString(PREF_UNLIMIT_PDF, "");
        if(prefValue.equals("")){
            return false;
        }
        String hash = angou(SALT_UNLIMIT_PDF);
        return hash.equals(prefValue);
    }
    public static void setUnlimitPDF(boolean unlimit){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        SharedPreferences.Editor ed = pref.edit();
        if(unlimit){
            String hash = angou(SALT_UNLIMIT_PDF);
            ed.putString(PREF_UNLIMIT_PDF, hash);
        }else{
            ed.putString(PREF_UNLIMIT_PDF, "");
        }
        ed.commit();
    }

    public enum RESTRICT_MODE{
        DIRECTION_FOUR, DIRECTION_TWO
    }
    public static RESTRICT_MODE restrict_mode;

    public enum FILTER_TYPE{
        NO_FILTER, RED_FILTER, GREEN_FILTER
    }

    public static final int MARKER_MINIMUM_WIDTH = 10;

    public static final String KEY_REWARD_COUNT = "KEY_REWARD_COUNT"; //広告・レジューム広告を見た数
    public static final int UNLIMIT_NUMBER = 10; //課金しなくてもBL単位で入れられるファイルの数
    /**
     * The checks run in order: the debugReward flag forces false before anything else, then a
     * purchase or any reward credit allows the file, and otherwise the combined image and PDF
     * count must stay below UNLIMIT_NUMBER. With 6 images and 4 PDFs the total is 10, which is not
     * below 10, so it returns false.
     */
    public static boolean canIncreaseFile(){
        if(getPrefBool("debugReward", false)){
            return false;
        }
        if(isUnlimited()){
            return true;
        }else if(getRewardCount() > 0){
            return true;
        }else if(getAllFiles().getSize() + getAllPDFs().getSize() < UNLIMIT_NUMBER){
            return true;
        }else{
            return false;
        }
    }
    public static int getRewardCount(){
        return getPrefInt(KEY_REWARD_COUNT, 0);
    }
    public static void increaseReward(){
        int prefCount = getPrefInt(KEY_REWARD_COUNT, 0);
        prefCount++;
        setPrefInt(KEY_REWARD_COUNT, prefCount);
    }
    /**
     * Clamps at zero, so calling it with no credits left keeps the count at 0.
     */
    public static void decreaseReward(){
        int prefCount = getPrefInt(KEY_REWARD_COUNT, 0);
        prefCount--;
        if(prefCount < 0) prefCount = 0;
        setPrefInt(KEY_REWARD_COUNT, prefCount);
    }

    public static boolean isHideStatusBar(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        return pref.getBoolean(PREF_HIDE_STATUSBAR, false);
    }
    /**
     * Fixed to false, so the debug-only branches in globalInit and getVersionCode do not run.
     */
    public static boolean isDebug(){
        return false; //releaseビルド時に情報をピュアにする
    }
    /**
     * Returns versionName, not the numeric code, with a "D-" prefix in debug; if the package
     * lookup fails it returns an empty string.
     */
    public static String getVersionCode(){
        PackageManager pm = currentActivity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(currentActivity.getPackageName(), 0);
            if(GlobalObjects.isDebug()){
                return "D-" + pi.versionName;
            }else{
                return pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
            return "";
        }
    }

    public static final String PREF_FILELIST_SORT_ORDER = "filelistSortOrder";
    public static final String PREF_UUID = "UUID";
    public static final String PREF_IMAGE_RESOLUTION = "imageResolution";
    public static final String PREF_FILTER_POSITION = "filterPosition"; //相対値
    public static final String PREF_FILTER_PERCENT = "filterPercent"; //フィルター位置をパーセントで覚える
    public static final String PREF_CAMERA_RESOLUTION = "cameraResolution";
    public static final String PREF_HIDE_STATUSBAR = "hideStatusBar";
    public static final String PREF_ROTATE_LOCK = "rotateLock";
    /**
     * Converts the stored percentage into a y pixel on the current display; for a 1920-pixel-high
     * screen at 33 percent, 1920 * 33 / 100 gives 633 after integer division.
     */
    public static int getFilterPosition(){
        int percent = getFilterPercentage();
        Point p = getDisplaySize();
        return p.y * percent / 100;
    }
    /**
     * A stored 0 counts as unset and falls back to the older top/other position setting: "0" gives
     * 33 percent and any other value gives 56. A percentage of 0 saved through setFilterPercentage
     * is therefore read back as one of those two defaults.
     */
    public static int getFilterPercentage(){
        int percent = getPrefInt(PREF_FILTER_PERCENT, 0);
        if(percent == 0){ //未設定だった
            String position = getPrefString(PREF_FILTER_POSITION, "0");
            if(position.equals("0")){
                percent = 33;
            }else{
                percent = 56;
            }
        }
        return percent;
    }
    public static void setFilterPercentage(int percent){
        setPrefInt(PREF_FILTER_PERCENT, percent);
    }

    /**
     * Falls back to "1" (medium) when unset, though globalInit normally writes a tier on the first
     * launch.
     */
    public static String getDepthType(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        String ret = pref.getString(PREF_IMAGE_RESOLUTION, "1");
        return ret;
    }
    /**
     * Any value other than "0" or "1", including the "2" that globalInit writes for low memory,
     * yields 0.75.
     */
    public static float getScaleRatio(){
        String depthType = getDepthType();
        if(depthType.equals("0")){ //大
            return 1.5F;
        }else if(depthType.equals("1")){ //1024を基準
            return 1.0F; //中央
        }else{
            return 0.75F;//小
        }
    }

    public static float getScaledDensity(){
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.scaledDensity;
    }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at a scaled density of 2.625
     * gives 7.875 + 0.5 = 8.375, which becomes 8.
     */
    public static int getPixelFromDP(float dp){
        float d = getScaledDensity();
        int pixel = (int)(dp * d + 0.5F);
        return pixel;
    }

    private static LocalImages allFiles;
    /**
     * Created on the first call and reused afterwards; canIncreaseFile and refreshAllList both go
     * through this accessor.
     */
    public static LocalImages getAllFiles(){
        if(allFiles == null){
            allFiles = new LocalImages();
        }
        return allFiles;
    }
    private static PDFGroup allPDFs;
    public static PDFGroup getAllPDFs(){
        if(allPDFs == null){
            allPDFs = new PDFGroup();
        }
        return allPDFs;
    }

    /**
     * Reloads the image list, then the PDF list, then every tag in the TagMaster singleton.
     */
    public static void refreshAllList(){
        LocalImages all = getAllFiles();
        all.refreshList();
        PDFGroup pdf = getAllPDFs();
        pdf.refreshList();
        TagMaster tagMaster = TagMaster.getInstance();
        tagMaster.refreshAll();
    }

    /**
     * The 1.5 assigned first is always replaced by the width fit below. Dividing the display width
     * by the concatenated image width makes the image fill the screen: 1080 / 1024 gives about
     * 1.055. Drag is reset to zero and movement is restricted to four directions.
     */
    static public void initGlobalOffset(){
        scaleFactor = 1.5F;
        dragFactor.set(0, 0);
        GlobalObjects.restrict_mode = GlobalObjects.RESTRICT_MODE.DIRECTION_FOUR;

        Point displaySize = getDisplaySize();
        //拡大率(scale factor): 画面幅に合わせる
        float imageWidth = targetGroup.getUserConcatImage().getWidth();
        scaleFactor = displaySize.x / imageWidth;

        buttonsTop = getPixelFromDP(3);
    }
    /**
     * Centres the unscaled image horizontally, so a 1024-wide image on a 1080-wide display gets
     * (1080 - 1024) / 2 = 28. An image wider than the display gives a negative offset. The top
     * offset is always -150.
     */
    static public void setupGlobalOffset(){
        Bitmap image = targetGroup.getUserConcatImage();
        Point displaySize = getDisplaySize();
        int paddingHolizontal = (displaySize.x - image.getWidth()) / 2;
        int paddingTop = -150;
        initialOffset = new Point(paddingHolizontal, paddingTop);
    }

    /**
     ファイルの並び順の取得・セット
     0 name-asc
     1 name-dsc
     2 date-asc
     3 date-dsc
     */
    public static ImageObjectComparator.SortOrder getPreferenceSortOrder(){
        SharedPreferences pref = getDefaultPreferences();
        int value = pref.getInt(GlobalObjects.PREF_FILELIST_SORT_ORDER, 0);
        ImageObjectComparator.SortOrder order = ImageObjectComparator.SortOrder.NAME_ASC;
        switch(value){
            case 0: order = ImageObjectComparator.SortOrder.NAME_ASC; break;
            case 1: order = ImageObjectComparator.SortOrder.NAME_DSC; break;
            case 2: order = ImageObjectComparator.SortOrder.DATE_ASC; break;
            case 3: order = ImageObjectComparator.SortOrder.DATE_DSC; break;
        }
        return order;
    }
    /**
     * The inverse of getPreferenceSortOrder, so a saved order reads back unchanged.
     */
    public static void setPreferenceSortOrder(ImageObjectComparator.SortOrder order){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        switch(order){
            case NAME_ASC: ed.putInt(GlobalObjects.PREF_FILELIST_SORT_ORDER, 0); break;
            case NAME_DSC: ed.putInt(GlobalObjects.PREF_FILELIST_SORT_ORDER, 1); break;
            case DATE_ASC: ed.putInt(GlobalObjects.PREF_FILELIST_SORT_ORDER, 2); break;
            case DATE_DSC: ed.putInt(GlobalObjects.PREF_FILELIST_SORT_ORDER, 3); break;
        }
        ed.commit();
    }

    //-camera 解像度
    public static int getPreferenceCameraSize(){
        SharedPreferences pref = getDefaultPreferences();
        String resolution = pref.getString(GlobalObjects.PREF_CAMERA_RESOLUTION, "0");
        int ret = Integer.parseInt(resolution);
        return ret;
    }

    /**
     * Reads the stored top/other choice as an int; it is also the fallback that
     * getFilterPercentage uses.
     */
    public static int getPreferenceFilterPosition(){
        SharedPreferences pref = getDefaultPreferences();
        String position = pref.getString(GlobalObjects.PREF_FILTER_POSITION, "0");
        int ret = Integer.parseInt(position);
        return ret;
    }
    public static void setPreferenceFilterPosition(int filterPosition){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(GlobalObjects.PREF_FILTER_POSITION, String.valueOf(filterPosition));
        ed.commit();
    }

    /**
     * Hashes the string's bytes in the platform default charset and appends each byte masked with
     * 0xFF as hex, so negative bytes print as 80 to ff instead of with a sign. If MD5 is
     * unavailable it returns an empty string.
     */
    public static String md5(String string){
        String ret;
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(string.getBytes());
            byte[] bytes = msgDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                hexString.append(Integer.toHexString(bytes[i] & 0xFF));
            }
            ret = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }
    /**
     * Mixes the install UUID with a salt, so each flag key gets its own digest and the digests
     * differ between installs. With no UUID stored, only the salt is hashed.
     */
    private static String angou(String salt){
        SharedPreferences pref = getDefaultPreferences();
        String uuid = pref.getString(PREF_UUID, "");
        String angou = md5(uuid + salt);
        return angou;
    }

    /**
     * Picks a shorter format for newer times: within the last 24 hours it shows only hour and
     * minute, within the last 365 days month/day, and anything older just the year followed by 年.
     */
    public static String createDate(long moditime){
        Date date = new Date(moditime);
        SimpleDateFormat sdf;

        long currentTime = System.currentTimeMillis();
        if(moditime > currentTime - 86400000L){ //一日前
            sdf = new SimpleDateFormat("HH:mm");
        }else if(moditime > currentTime - 365L * 86400000L){
            sdf = new SimpleDateFormat("MM/dd");
        }else{
            sdf = new SimpleDateFormat("yyyy年");
        }
        return sdf.format(date);
    }

    /**
     * Compares the calling thread with the thread of the activity's main looper, which the dialog
     * helpers use to decide whether they may show anything.
     */
    public static boolean isUIThread() {
        return Thread.currentThread().equals(currentActivity.getMainLooper().getThread());
    }
    public static int getSDKVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }
    /**
     * PDF support and Camera2 share the API 21 threshold; runtime permissions start at API 23.
     */
    public static boolean supportPDF(){
        if(getSDKVersion() >= 21){
            return true;
        }else{
            return false;
        }
    }
    public static boolean supportCamera2(){
        if(getSDKVersion() >= 21){
            return true;
        }else{
            return false;
        }
    }
    public static boolean supportPermission(){
        if(getSDKVersion() >= 23){
            return true;
        }else{
            return false;
        }
    }

    public static File getCacheDirectory(){
        return currentActivity.getCacheDir();
    }
    /**
     * Deletes depth-first so that each directory is empty by the time its own delete runs, since
     * File.delete fails on a directory that still has entries. A path that does not exist is
     * ignored.
     */
    public static void deleteAll(File dir) { // dirのファイルを再帰的にすべて削除する
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } // 以降再帰的に中身を削除
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteAll(files[i]);
                }
                dir.delete();
            }
        }
    }

    /**
     * Returns the inverse of the lock preference, so with the default lock of false this returns
     * true.
     */
    public static boolean prefRotate(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        boolean ret = pref.getBoolean(PREF_ROTATE_LOCK, false);
        return !ret;
    }

    public static final String PREF_OPEN_LASTPAGE = "openLastPage";
    /**
     * Defaults to true when the user never changed the setting.
     */
    public static boolean prefOpenLastPage(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        boolean ret = pref.getBoolean(PREF_OPEN_LASTPAGE, true);
        return ret;
    }

    public static final String KEY_LAST_PDFTAB = "KEY_LASTPDF_TAB";
    public static int getLastPdfTab(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        int ret = pref.getInt(KEY_LAST_PDFTAB, 0);
        return ret;
    }
    public static void setLastPdfTab(int index){
        SharedPreferences pref = getDefaultPreferences();
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(KEY_LAST_PDFTAB, index);
        ed.commit();
    }

    //回転ロック
    public static void lockScreenRotation(){
        WindowManager windowManager = (WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_90:
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }
    public static void unlockScreenRotation(){
        currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static String getLocalizedString(int stringId){
        return currentActivity.getString(stringId);
    }

    /**
     * True only when red beats both green and blue by more than the threshold; for r=200, g=100,
     * b=90 and threshold 50, both 150 and 140 are below 200.
     */
    public static boolean isRed(int r, int g, int b, int threshold){
        //赤色格子のとき
        if(b + threshold < r && g + threshold < r){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Green must beat red by more than the threshold and beat blue minus 30 by more than the
     * threshold, and at least one of those gaps must exceed 40 minus the threshold. For r=80,
     * g=150, b=140 and threshold 20: 100 < 150, 130 < 150, and g - r = 70 > 20, so it returns
     * true.
     */
    public static boolean isGreen(int r, int g, int b, int threshold){
        //緑色格子のとき
        if(r + threshold < g && b - 30 + threshold < g && (g - r > 40 - threshold || g - b > 40 - threshold )){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Compares the display width in pixels with 724 dp converted to pixels; at a scaled density of
     * 2.0 the cutoff is 1448 pixels.
     */
    public static boolean isTablet(Context context) {
        Point p = getDisplaySize();
        int baseSize = 724;
        int tabletSize = getPixelFromDP(baseSize);
        if(tabletSize <= p.x){
            return true;
        }else{
            return false;
        }
    }

    //default CHECK_TARGET 1,1,1
    public static boolean[] getTargetValues(){
        // Stored as three comma-separated booleans in the order yellow, red, blue. Boolean.valueOf
        // returns true only for "true", ignoring case, so any other text reads as false.
        String value = getPrefString(PREF_CHECK_TARGET, "true,true,true");
        String[] array = value.split(",");
        boolean[] retvalues = new boolean[3];
        for(int i = 0; i < 3; i++){
            retvalues[i] = Boolean.valueOf(array[i]);
        }
        return retvalues;
    }
    /**
     * Rewrites all three flags at once, so each single-colour setter below first reads the current
     * values and passes the other two back unchanged.
     */
    private static void setTargetValues(boolean yellow, boolean red, boolean blue){
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(yellow));
        sb.append(",");
        sb.append(String.valueOf(red));
        sb.append(",");
        sb.append(String.valueOf(blue));
        setPrefString(PREF_CHECK_TARGET, sb.toString());
        Log.d("setTarget", sb.toString());
    }
    public static void setTargetRed(boolean red){
        boolean[] v = getTargetValues();
        setTargetValues(v[0], red, v[2]);
    }
    public static void setTargetBlue(boolean blue){
        boolean[] v = getTargetValues();
        setTargetValues(v[0], v[1], blue);
    }
    public static void setTargetYellow(boolean yellow){
        boolean[] v = getTargetValues();
        setTargetValues(yellow, v[1], v[2]);
    }

}
