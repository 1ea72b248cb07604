/*
 * Runs the start screen: a list whose fixed rows start picture import from the gallery, PDF import
 * or camera capture, open the all-files and all-PDF lists, and, from row 8 on, open the file list
 * of a tag. Each import request goes out through startActivityForResult and comes back in
 * onActivityResult. There a ProgressDialog is kept in pd, and the chosen items are read on a
 * background thread, which posts progress texts, errors and the final dismiss through mHandler to
 * the main thread. Imported items are saved and selected through GlobalObjects, and a single
 * import then opens MainViewActivity. Unless ads are removed, a banner from one of two ad
 * libraries is added below the list and follows the activity's lifecycle.
 */
package jp.zalroto.kawamura.imemsheet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.GlobalPreferenceActivity;
import jp.zalroto.kawamura.imemsheet.global.HelpActivity;
import jp.zalroto.kawamura.imemsheet.global.RewardActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagItem;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

public class TopViewActivity extends android.support.v7.app.AppCompatActivity implements ActionBar.OnNavigationListener {
    private static final String ADFURIKUN_ID = "YOUR_ADFURIKUN_APP_KEY";
    private static final String ADFURIKUN_TABLET = "YOUR_ADFURIKUN_TABLET_APP_KEY";
    private static final String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Request codes told apart in onActivityResult, so each must stay distinct.
     */
    private static final int REQUEST_GALLERY = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_PDF = 102;
    private static final int REQUEST_DEVICE_CAMERA = 103;

    ListView lv;
    TopPageListAdapter adapter;
    AdView admobView;
    AdfurikunLayout adfurikunView;

    /**
     * Created with the activity on the main thread, so runnables posted to it from the import
     * threads run where pd and the adapter may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by each import: replaced by onActivityResult or the InitTask constructor, then read
     * by that import's worker thread and posted runnables.
     */
    private ProgressDialog pd;
    /**
     * Output URI handed to the device camera app; set in onItemClick just before the capture
     * request and read back in onActivityResult and InitTask.
     */
    private Uri cameraOutputUri;

    private SharedPreferences sp;

    /**
     * Holds whichever banner was built, so onResume can take it off the screen once ads have been
     * removed.
     */
    LinearLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // デバッグ モードのみ、ディレクトリの情報を表示
        if (GlobalObjects.isDebug()) {
            // Logs the name of each file in the app's private files directory.
            File d = this.getFilesDir();
            File[] all = d.listFiles();

            for (int i = 0; i < all.length; i++) {
                Log.d("test", all[i].getName());
            }
        }

        // 初期化処理
        GlobalObjects.setCurrentActivity(this);
        // The current activity is registered before init, and the import threads later build their
        // intents from getCurrentActivity.
        GlobalObjects.globalInit();

        setContentView(R.layout.main_list);

        lv = (ListView) findViewById(R.id.mainListView);
        adapter = new TopPageListAdapter(this);
        lv.setAdapter(adapter);
        // The listener gets this activity twice: as the Context for permission checks and as the
        // Activity that requests them.
        TopViewActivity.MainListener ml = new TopViewActivity.MainListener(this, this);
        lv.setOnItemClickListener(ml);

        // The banner is only built while ads are not removed; if they are removed later, onResume
        // drops the container.
        if (GlobalObjects.isRemoveAD() == false) {
            adContainer = new LinearLayout(this);
            adContainer.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.Material_Blue_200)
            );

            Locale locale = Locale.getDefault();
            // random is 0, 1 or 2, so on a Japan locale the Adfurikun banner is picked about one
            // time in three; every other case and every other locale gets AdMob.
            int random = (int) (Math.random() * 3);
            if (locale.equals(Locale.JAPAN) && random == 1) {
                adfurikunView = new AdfurikunLayout(this);
                adContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                int height;
                // Tablets get a 90 dp slot and the tablet key, phones a 100 dp slot and the phone
                // key; the width wraps the ad.
                if (GlobalObjects.isTablet(this)) {
                    height = GlobalObjects.getPixelFromDP(90);
                    adfurikunView.setAdfurikunAppKey(ADFURIKUN_TABLET);
                } else {
                    height = GlobalObjects.getPixelFromDP(100);
                    adfurikunView.setAdfurikunAppKey(ADFURIKUN_ID);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height
                );
                adContainer.addView(adfurikunView, params);

                // 広告表示スタート
                adfurikunView.startRotateAd();
            } else {
                admobView = new AdView(this);
                admobView.setAdUnitId(ADMOB_ID);

                // Tablets get the leaderboard size, phones the large banner.
                if (GlobalObjects.isTablet(this)) {
                    admobView.setAdSize(AdSize.LEADERBOARD);
                } else {
                    admobView.setAdSize(AdSize.LARGE_BANNER);
                }
                adContainer.addView(admobView);
                adContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                AdRequest adRequest = new AdRequest.Builder().build();
                admobView.loadAd(adRequest);
            }

            // The container is appended as the last child of the main layout, below the list.
            LinearLayout rootView = (LinearLayout) findViewById(R.id.mainView);
            rootView.addView(adContainer);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees this screen's visible time.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the Adfurikun banner gets lifecycle calls; the field stays null when AdMob was
        // chosen or ads are removed.
        if (adfurikunView != null) {
            adfurikunView.onDestroy();
        }

        Log.d("MainListView", "OnDestroy");
    }

    /**
     * ポーズ時に広告のポーズ
     */
    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause, and resumed after the superclass
        // resume below.
        if (adfurikunView != null) {
            adfurikunView.onPause();
        }
        super.onPause();
    }

    /**
     * リジューム時に広告のリジューム
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adfurikunView != null) {
            adfurikunView.onResume();
        }

        Log.d("TopViewActivity", "onResume");

        // Takes the banner away when ads were removed while this activity was alive, such as
        // through the reward screen.
        if (GlobalObjects.isRemoveAD() && adContainer != null) {
            LinearLayout rootView = (LinearLayout) findViewById(R.id.mainView);
            rootView.removeView(adContainer);
        }

        // Makes this activity the current one again after another screen and redraws the list so
        // changed files and tags show up.
        GlobalObjects.setCurrentActivity(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Navigation items are not handled.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // true marks settings and help as handled; any other item falls back to the superclass.
        boolean result = true;
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, GlobalPreferenceActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Runs on a worker thread: decodes the picked image, saves it, records its EXIF rotation on
     * the new object, builds the vivid image with pd and selects it as the target. messageSuffix,
     * such as " [2/5]", is appended to the analysis message. Throws with the add-on message when
     * no file may be added, and an IOException when the data does not decode.
     */
    private void readOneImage(Uri uri, String messageSuffix) throws Exception {
        if (GlobalObjects.canIncreaseFile()) {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap org = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream returns null rather than throwing on data it cannot decode, so the null
            // check turns that into an IOException for the caller.
            if (org == null) throw new IOException("ファイルの取り込みに失敗しました。");

            // The orientation is read after saving and is only recorded on the object through
            // setRotate.
            File newFile = GlobalObjects.saveImage(org);
            ImageObject newObject = new ImageObject(newFile);

            // 画像解析メッセージを設定
            String message = getString(R.string.analyze) + " " + messageSuffix;
            // The dialog is reset to 0 before the analysis step that gets pd below.
            setProgressMessageAndReset(message);

            // 写真の向きを修正
            try {
                // コンテント プロバイダからデータを取得
                String[] columns = new String[]{MediaStore.Images.Media.DATA};
                // The DATA column gives a file path that ExifInterface can open; the decoded
                // Bitmap carries no orientation.
                Cursor c = getContentResolver().query(uri, columns, null, null, null);
                // A document's provider may give no cursor or no file path: the orientation
                // then stays as it is.
                String path = c != null && c.moveToFirst() ? c.getString(0) : null;
                if (c != null) c.close();
                if (path == null) throw new IOException("no file path");

                ExifInterface exifInterface = new ExifInterface(path);

                int orientation = exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );

                // Only the three rotations map to degrees; normal, flipped or transposed values
                // leave the object's rotation unset.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        newObject.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        newObject.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        newObject.setRotate(270);
                        break;
                    default:
                        Log.d("camera", "分類されず");
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.d("MainListViewActivity", "写真の向き調整ができませんでした。:" + e.getMessage());
            } catch (IOException ioe) {
                Log.d("MainListViewActivity", "写真の向き調整ができませんでした。:" + ioe.getMessage());
            }

            // Gets pd, the dialog reset above.
            newObject.createVividImage(pd);

            selectNewImage(newObject);
        } else {
            String s = getString(R.string.needAddonMessage);
            throw new Exception(s);
        }
    }

    /**
     * Rebuilds the image list and makes the new image the target group's selected page and the
     * target object: the group's own copy of it, which has loaded its checks. Uses up one reward.
     */
    static void selectNewImage(ImageObject newObject) {
        // 全ファイル リストを再構築
        GlobalObjects.getAllFiles().refreshList();
        // グループ作成
        GlobalObjects.targetGroup = new ImageGroup(GlobalObjects.getAllFiles());
        // 画像を選択状態にして、その後の処理へ受け渡し
        GlobalObjects.targetGroup.selectObject(newObject);
        GlobalObjects.targetGroup.setFirstObject();
        // Called once per imported image, so a multiple selection uses one reward per item.
        GlobalObjects.decreaseReward();
    }

    /**
     * Copies the PDF behind uri byte for byte into the app's files directory under a fresh unique
     * name plus .pdf, wraps it in a PDFObject, renames it to the source's base name when one is
     * found and uses up one reward. Throws with the add-on message when no more files may be
     * added; I/O failures pass through to the caller.
     */
    private PDFObject readOnePdf(Uri uri) throws Exception {
        PDFObject pdf = null;

        if (GlobalObjects.canIncreaseFile()) {
            InputStream in = getContentResolver().openInputStream(uri);

            // 固有のIDを生成
            String filename = GlobalObjects.easyUniquekey() + ".pdf";

            String filePath = getFilesDir().getAbsoluteFile() + File.separator + filename;

            // 指定したファイルにデータを書き込み
            OutputStream output = new FileOutputStream(filePath);

            // Copies in 4096-byte chunks; read returns how many bytes it filled, so only n are
            // written each round and -1 ends the loop. A 10000-byte file is written as 4096, 4096
            // and 1808 bytes.
            final int DEFAULT_BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;

            while (-1 != (n = in.read(buffer))) {
                output.write(buffer, 0, n);
            }

            in.close();
            output.close();

            // The PDF is wrapped only after both streams are closed, so the file is complete.
            pdf = new PDFObject(new File(filePath));
            // When no .pdf name is found, the generated name stays.
            String originalName = getOriginalName(uri);
            if (originalName != null) {
                pdf.changeName(originalName);
            }

            // The reward is used up here, as a PDF does not go through selectNewImage.
            GlobalObjects.decreaseReward();
        } else {
            String s = getString(R.string.needAddonMessage);
            throw new Exception(s);
        }

        return pdf;
    }

    /**
     * Returns the source name without its .pdf ending, or null when neither the URI's last segment
     * nor the provider's display name ends in .pdf, in any letter case. A last segment of
     * "Report.PDF" gives "Report".
     */
    private String getOriginalName(Uri uri) {
        // ファイル名のみの文字列(path)を取得
        String path = uri.getLastPathSegment();

        // 拡張子を見て、PDFなら変更後を取得
        String originalName = null;
        if (path.toLowerCase().endsWith(".pdf")) {
            // PDFなら拡張子を除去
            originalName = path.substring(0, path.length() - 4);
        } else {
            // プロバイダ経由で取得
            // A null projection returns all columns, so DISPLAY_NAME is available to read.
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst())
                    originalName = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                c.close();
            }

            // A display name without .pdf is discarded rather than kept whole.
            if (originalName != null && originalName.toLowerCase().endsWith(".pdf")) {
                originalName = originalName.substring(0, originalName.length() - 4);
            } else {
                // みつからなかったので、null
                originalName = null;
            }
        }

        return originalName;
    }

    /**
     * Callable from any thread: the dialog change is posted to the main thread, and message is
     * final so the runnable can capture it.
     */
    private void setProgressMessageAndReset(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(message);
                pd.setProgress(0);
            }
        });
    }

    /**
     * The import threads call this so the error dialog is shown from the main thread.
     */
    private void errorMessage(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GlobalObjects.errorMessage(message);
            }
        });
    }

    /**
     * Handles the four request codes; any result other than RESULT_OK does nothing. Gallery and
     * PDF results carry one item in getData, or several in getClipData when the picker allowed
     * multiple selection.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (REQUEST_GALLERY == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            // 画像ファイルの情報、メタ情報を生成して保存する。容量制限数も更新。
            // [!] バックグラウンドで処理

            // 進捗表示等の準備
            pd = new ProgressDialog(this);
            // A horizontal 0 to 100 bar that cannot be cancelled, shown before the worker starts
            // so it is on screen while images are decoded.
            pd.setMessage(getString(R.string.getFile));
            pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(100);
            pd.setCancelable(false);
            pd.setProgress(0);
            pd.show();

            // Without ClipData a single item was picked, and its URI is in getData.
            if (data.getClipData() == null) {
                // On success the viewer opens from the worker thread; any failure is posted as an
                // error and no viewer opens.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Uri uri = data.getData();
                            readOneImage(uri, "");

                            // メイン ビューアクティビティを表示
                            Intent intent = new Intent(
                                    GlobalObjects.getCurrentActivity(), MainViewActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            errorMessage(e.getMessage());
                        }

                        // Posted after success and after a caught failure alike, so the dialog
                        // closes and the list shows the new file.
                        mHandler.post(new Runnable() {
                            public void run() {
                                // ダイアログが終わったらリスト

                                pd.dismiss();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                t.start();
            } else {
                // Several items are read one after another on a single thread.
                final ClipData clipData = data.getClipData();

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        int i;
                        for (i = 0; i < clipData.getItemCount(); i++) {
                            // [!] ダイアログの内容を変更
                            String message = getString(R.string.getFile);
                            // For the second of five items the suffix is " [2/5]", shown here and
                            // after the analysis text.
                            String countSuffix = " [" + String.valueOf(i + 1) + "/" +
                                    String.valueOf(clipData.getItemCount()) + "]";
                            setProgressMessageAndReset(message + countSuffix);

                            try {
                                ClipData.Item item = clipData.getItemAt(i);

                                Uri uri = item.getUri();
                                readOneImage(uri, countSuffix);
                            } catch (IOException e) {
                                e.printStackTrace();
                                errorMessage(e.getMessage());
                            } catch (Exception ee) {
                                errorMessage(ee.getMessage());
                                break;
                            }
                        }

                        // No viewer is opened after a multiple import; the list is refreshed
                        // instead.
                        mHandler.post(new Runnable() {
                            public void run() {
                                // ダイアログが終わったらリスト
                                pd.dismiss();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                t.start();
            }
        } else if (REQUEST_PDF == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            // アクセスダイアログは準備できた時点で表示しておく
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.analyze));
            // Spinner style, as the copy reports no progress.
            pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();

            // 一つだけ
            if (data.getClipData() == null) {
                // The copy runs on a thread, as for several PDFs, so the dialog is drawn.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Uri uri = data.getData();
                            PDFObject newPdf = readOnePdf(uri);

                            // Rebuilt so the list holds the new file before it is searched.
                            GlobalObjects.getAllPDFs().refreshList();
                            // The list's own copy (the equal one) is opened, so the file list
                            // shares its data.
                            PDFObject pdf = newPdf;
                            // If no entry equals the new object, the new object itself is used.
                            for (int i = 0; i < GlobalObjects.getAllPDFs().getSize(); i++)
                                if (newPdf.equals(GlobalObjects.getAllPDFs().get(i)))
                                    pdf = (PDFObject) GlobalObjects.getAllPDFs().get(i);
                            GlobalObjects.targetGroup = pdf;
                            // Index 0 is selected before the PDF becomes the target object.
                            pdf.selectObject(0);
                            GlobalObjects.targetObject = pdf;

                            // メイン ビューアクティビティを表示
                            Intent intent = new Intent(
                                    GlobalObjects.getCurrentActivity(), MainViewActivity.class);
                            startActivity(intent);
                        } catch (IOException e) {
                            errorMessage(e.getMessage());
                        } catch (Exception ee) {
                            errorMessage(ee.getMessage());
                        }

                        // ダイアログを強引に閉じる
                        mHandler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                t.start();
            }
            // 複数の場合
            else {
                final ClipData clipData = data.getClipData();

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        int i;
                        for (i = 0; i < clipData.getItemCount(); i++) {
                            // [!] ダイアログの内容を変更
                            String message = getString(R.string.getFile);
                            // Unlike the image loop, this suffix has no leading space, e.g.
                            // "[1/3]".
                            String countSuffix = "[" + String.valueOf(i + 1) + "/" +
                                    String.valueOf(clipData.getItemCount()) + "]";
                            setProgressMessageAndReset(message + countSuffix);

                            try {
                                ClipData.Item item = clipData.getItemAt(i);

                                Uri uri = item.getUri();
                                readOnePdf(uri);
                            } catch (IOException e) {
                                errorMessage(e.getMessage());
                                break;
                            } catch (Exception ee) {
                                errorMessage(ee.getMessage());
                                break;
                            }
                        }

                        mHandler.post(new Runnable() {
                            public void run() {
                                // ダイアログが終わったらリスト
                                pd.dismiss();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                t.start();
            }
        } else if (REQUEST_CAMERA == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            // Nothing is read here for the in-app camera; the viewer is opened directly.
            Intent intent = new Intent(this, MainViewActivity.class);
            startActivity(intent);
        } else if (REQUEST_DEVICE_CAMERA == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            /*
             * 写真が撮れたので外部ファイルを読み取り
             */
            File f;
            // Without the URI, the file comes from getExternalFile, which onItemClick also used to
            // build the URI.
            if (cameraOutputUri == null) {
                f = GlobalObjects.getExternalFile();
            } else {
                // With a URI, f is not read, as InitTask opens the URI itself.
                f = new File(cameraOutputUri.getPath());
            }

            // The constructor shows the dialog on the main thread; run then works on the new
            // thread.
            InitTask it = new InitTask(f, this);
            // start fails only if the thread was already started; the catch just logs.
            try {
                it.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 端末カメラで撮影した画像を取り込むスレッド。
     */
    private class InitTask extends Thread {
        /**
         * Read only when cameraOutputUri is null.
         */
        private final File file;

        /**
         * Builds and shows a new pd, so it must be constructed on the main thread.
         */
        InitTask(File f, TopViewActivity parent) {
            file = f;
            pd = new ProgressDialog(parent);
            pd.setMessage(getString(R.string.analyze));
            pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(100);
            pd.setCancelable(false);
            pd.setProgress(0);
            pd.show();
        }

        @Override
        public void run() {
            try {
                // The image is read back through the content URI given to the camera app, or,
                // when the activity was recreated meanwhile and lost it, from the file.
                InputStream in = cameraOutputUri != null
                        ? getContentResolver().openInputStream(cameraOutputUri) : new FileInputStream(file);

                // The bitmap is decoded whole; if decoding gives null, getWidth throws and the
                // catch below takes over.
                Bitmap org = BitmapFactory.decodeStream(in);
                in.close();
                int w = org.getWidth();
                int h = org.getHeight();
                Log.d("TopViewActivity", w + ":" + h);

                // 巨大すぎるイメージを縮小
                if (w > h && w > 2048) {
                    int toW = 2048;
                    int toH = h * 2048 / w;
                    org = Bitmap.createScaledBitmap(org, toW, toH, true);
                } else if (w < h && h > 2048) {
                    int toW = w * 2048 / h;
                    int toH = 2048;
                    org = Bitmap.createScaledBitmap(org, toW, toH, true);
                }

                // 外部ファイルを削除
                File f = GlobalObjects.getExternalFile();
                f.delete();

                // 画像を保存して解析
                File newFile = GlobalObjects.saveImage(org);
                ImageObject newObject = new ImageObject(newFile);
                newObject.createVividImage(pd);

                selectNewImage(newObject);

                pd.dismiss();

                // メイン ビューアクティビティを表示
                Intent intent = new Intent(
                        GlobalObjects.getCurrentActivity(), MainViewActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                // Closes the dialog on failure too, before the error is shown.
                pd.dismiss();

                // エラーを出して終了 (posted to the main thread)
                errorMessage("ファイルの取り込みに失敗しました。" + e.getMessage());
            }
        }
    }

    /**
     * リスト項目をクリックしたときのイベントハンドラ
     */
    class MainListener implements AdapterView.OnItemClickListener {
        Context context;
        Activity activity;

        public MainListener(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        /**
         * Rows are handled by fixed position: 1 gallery images, 2 PDFs, 3 camera, 5 all files, 6
         * all PDFs, 8 and later tags; rows 0, 4 and 7 do nothing. The M target covers
         * checkSelfPermission and requestPermissions, which run only when supportPermission is
         * true.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 写真取り込みの場合はファイル一覧のダイアログを表示
            if (position == 1) {
                // パーミッションのチェック
                if (GlobalObjects.supportPermission() &&
                        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_DENIED) {
                    // This tap ends with the request; the picker opens on a later tap once access
                    // is granted.
                    activity.requestPermissions(new String[]
                                    {Manifest.permission.READ_EXTERNAL_STORAGE},
                            0); // アクセス不許可のダイアログを表示させる

                } else {
                    // メイン ビューアクティビティを表示できるか
                    if (GlobalObjects.canIncreaseFile()) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // With several picks the result comes back as ClipData, which
                        // onActivityResult reads item by item.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(intent, REQUEST_GALLERY);
                    } else {
                        // リワードページを表示
                        Intent intent = new Intent(parent.getContext(), RewardActivity.class);
                        startActivity(intent);
                    }
                }
            }
            // PDF取り込みの場合
            else if (position == 2) {
                // パーミッションのチェック
                if (GlobalObjects.supportPermission() &&
                        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                } else {
                    // PDF サポートをチェック
                    if (GlobalObjects.supportPDF() == false) {
                        GlobalObjects.errorMessage(R.string.notSupportPDF);
                    } else {
                        // メイン ビューアクティビティを表示できるか
                        if (GlobalObjects.canIncreaseFile()) {
                            Intent intent = new Intent();
                            intent.setType("application/pdf");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, REQUEST_PDF);
                        } else {
                            // リワードページを表示
                            Intent intent = new Intent(parent.getContext(), RewardActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
            // 端末内のカメラで撮影
            else if (position == 3) {
                // パーミッションのチェック
                if (GlobalObjects.supportPermission()) {
                    // Both camera and storage writing are needed; if either is denied, both are
                    // requested and the tap ends.
                    int cameraPermission =
                            context.checkSelfPermission(Manifest.permission.CAMERA);
                    int storagePermission =
                            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (cameraPermission == PackageManager.PERMISSION_DENIED ||
                            storagePermission == PackageManager.PERMISSION_DENIED) {
                        activity.requestPermissions(new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                        return;
                    }
                }

                if (GlobalObjects.canIncreaseFile()) {
                    // Camera2 サポートの有無で立ち上げを分ける
                    if (GlobalObjects.supportCamera2() == false) {
                        // まずカメラアクティビティを立ち上げ
                        Intent intent = new Intent(parent.getContext(), CameraViewActivity.class);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    } else {
                        /*
                         * デバイスカメラアプリのアクティブ化
                         * Outputを設定してファイル取得にする
                         */
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        File cameraFile = GlobalObjects.getExternalFile();
                        // The authority is the package name plus ".provider" and must match the
                        // declared FileProvider; the URI is kept for the result.
                        cameraOutputUri = FileProvider.getUriForFile(
                                TopViewActivity.this, // コンテキスト
                                TopViewActivity.this.getApplicationContext().getPackageName() + ".provider", // authority
                                cameraFile // 共有するファイル
                        );

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                        startActivityForResult(intent, REQUEST_DEVICE_CAMERA);
                    }
                } else {
                    Intent intent = new Intent(parent.getContext(), RewardActivity.class);
                    startActivity(intent);
                }
            }
            // 全ファイル表示の場合
            else if (position == 5) {
                Intent intent = new Intent(parent.getContext(), FileListViewActivity.class);
                // The group to list is handed over through GlobalObjects.filelistGroup, not
                // through the intent.
                GlobalObjects.filelistGroup = GlobalObjects.getAllFiles();
                startActivity(intent);
            }
            // 全PDFファイル表示の場合
            else if (position == 6) {
                // PDFサポートのチェック
                if (GlobalObjects.supportPDF() == false) {
                    GlobalObjects.errorMessage(R.string.notSupportPDF);
                } else {
                    Intent intent = new Intent(parent.getContext(), FileListViewActivity.class);
                    GlobalObjects.filelistGroup = GlobalObjects.getAllPDFs();
                    startActivity(intent);
                }
            }
            // タグ項目の場合はファイル一覧を表示
            else if (position >= 8) {
                Intent intent = new Intent(parent.getContext(), FileListViewActivity.class);

                // Rows from 8 on are TagItems from the adapter, and the tag's name picks its group
                // in TagMaster.
                TagItem item = (TagItem) parent.getItemAtPosition(position);
                GlobalObjects.filelistGroup = TagMaster.getInstance().getTagGroup(item.name);
                startActivity(intent);
            }
        }
    }
}
