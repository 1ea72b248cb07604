/*
 * Shows a live camera preview on a SurfaceView and takes one JPEG when the shutter is pressed. The
 * surface callbacks own the Camera: surfaceCreated opens it and applies the picture size chosen in
 * settings, surfaceChanged starts the preview, and surfaceDestroyed stops and releases it.
 * onPictureTaken decodes the bytes on a worker thread, saves and analyses the image while a 0 to
 * 100 progress dialog is shown, hands the result to TopViewActivity.selectNewImage and finishes
 * with RESULT_OK. On any exception it shows an error message and finishes without calling
 * setResult.
 */
package jp.zalroto.kawamura.imemsheet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;

/**
 * Camera2 のない端末 (API 21 未満) 用の撮影画面。
 * 撮影した画像を保存・解析して選択状態にし、RESULT_OK で終了する (TopViewActivity がメイン ビューを開く)。
 */
public class CameraViewActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Opened in surfaceCreated and set back to null in surfaceDestroyed; the shutter uses it
     * between those two calls.
     */
    private Camera camera;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObjects.setCurrentActivity(this);
        setContentView(R.layout.camera_view);

        SurfaceView preview = (SurfaceView) findViewById(R.id.cameraPreview);
        // The camera is opened only once the surface exists, through the callbacks below.
        preview.getHolder().addCallback(this);

        // シャッター
        findViewById(R.id.shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second press from starting another capture; it is
                // not enabled again because the screen finishes after the picture in both
                // outcomes.
                v.setEnabled(false);
                // Only the JPEG callback is given; the shutter and raw callbacks are null, so
                // onPictureTaken receives compressed JPEG bytes.
                camera.takePicture(null, null, CameraViewActivity.this);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();

        // 撮影サイズは設定画面で選んだもの
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizeList = params.getSupportedPictureSizes();
        // The saved preference is an index into the list of sizes this camera reports, not a width
        // or height; 0 picks the first size in that list.
        Camera.Size size = sizeList.get(GlobalObjects.getPreferenceCameraSize());
        params.setPictureSize(size.width, size.height);
        camera.setParameters(params);

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("CameraViewActivity", "プレビューを表示できません。:" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is stopped before release, and the field is nulled to show that no camera is
        // held.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * 撮影した JPEG を保存して解析する。解析はスレッドで行い、ダイアログで進捗を出す。
     */
    @Override
    public void onPictureTaken(final byte[] data, Camera c) {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.analyze));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.setProgress(0);
        pd.show();

        // Decoding, saving and analysis run off the UI thread, and pd is passed to
        // createVividImage so the analysis can report its progress.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Bitmap org = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // 画像を保存して解析
                    File newFile = GlobalObjects.saveImage(org);
                    ImageObject newObject = new ImageObject(newFile);
                    newObject.createVividImage(pd);

                    TopViewActivity.selectNewImage(newObject);

                    pd.dismiss();
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    // The dialog is dismissed on failure too, because it was made not cancelable
                    // and the user could not close it.
                    pd.dismiss();

                    // エラーを出して終了
                    GlobalObjects.errorMessage("ファイルの取り込みに失敗しました。" + e.getMessage());
                    finish();
                }
            }
        };
        t.start();
    }
}
