/*
 * Shows the target's original image. Whenever a threshold button is chosen, the vivid image is
 * rebuilt on a worker thread behind a progress dialog. The dialog is passed to createVividImage.
 * After the rebuilt image is placed in the view, the dialog is dismissed on the UI thread through
 * a Handler. onPause and onResume drop and restore the bitmap.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;

public class SetupFragment2 extends Fragment implements RadioGroup.OnCheckedChangeListener{
    Context context;
    ImageView imageView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        View layout = inflater.inflate(R.layout.setup2, container, false);
        context = container.getContext();

        AbstractObject object = GlobalObjects.targetObject;

        imageView = (ImageView)layout.findViewById(R.id.imageView2);
        imageView.setImageBitmap(object.getModelOriginalImage());

        RadioGroup thresholdGroup = (RadioGroup)layout.findViewById(R.id.radioThreshold);
        thresholdGroup.setOnCheckedChangeListener(this);

        return layout;
    }

    //閾値を変更する度にCacheも含めて更新する
    private void updateImage(){
        AbstractObject object = GlobalObjects.targetObject;
        GlobalObjects.targetGroup.refreshCache();
        // Both the group cache and the object cache are cleared before the rebuild starts.
        object.clearCache(false);
        //処理中（プログレスダイアログ）を出す
        ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        // Not cancelable, so the user cannot leave the dialog while the worker rebuilds the image.
        // Its progress range is 0 to 100.
        pd.setCancelable(false);
        pd.show();
        // The Handler is created on the UI thread, where this listener runs, so the posted
        // Runnable updates the view and dialog there.
        Threadtask task = new Threadtask(new Handler(), pd);
        task.start();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        updateImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause released the bitmap.
        imageView.setImageBitmap(GlobalObjects.targetObject.getModelOriginalImage());
    }

    @Override
    public void onPause() {
        super.onPause();
        imageView.setImageBitmap(null);
    }

    private class Threadtask extends Thread{
        Handler handler;
        ProgressDialog pd;
        ImageObject imageObject;
        public Threadtask(Handler handler, ProgressDialog pd){
            this.handler = handler;
            this.pd = pd;
            // The target must be an ImageObject, or this cast throws on the UI thread before the
            // worker starts.
            imageObject = (ImageObject)GlobalObjects.targetObject;
        }
        @Override
        public void run() {
            // Runs on the worker thread; the dialog is dismissed only after this call returns.
            imageObject.createVividImage(pd);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(imageObject.getModelOriginalImage());
                    pd.dismiss();
                }
            });
        }
    }

}
