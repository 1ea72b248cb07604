/*
 * Lets the user rotate the target image and choose no filter, a red filter or a green filter. It
 * shows the filtered preview and a colour marker for the chosen filter. Views are looked up and
 * listeners attached in onResume, and onPause drops the preview bitmap, so the preview reloads
 * each time the page returns. Each change refreshes the group's cache and also updates views owned
 * by the activity (imageView3, filterView3 and the radioColor group) so they match this page.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;

public class SetupFragment1 extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    ImageView imageView, filterView1;
    View layout;
    Context context;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        layout = inflater.inflate(R.layout.setup1, container, false);
        context = container.getContext();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        AbstractObject object = GlobalObjects.targetObject;
        imageView = (ImageView)layout.findViewById(R.id.imageView1);
        imageView.setImageBitmap(object.getModelFilterImage());

        ImageButton leftButton = (ImageButton)layout.findViewById(R.id.rotateleft);
        leftButton.setOnClickListener(this);

        ImageButton rightButton = (ImageButton)layout.findViewById(R.id.rotateright);
        rightButton.setOnClickListener(this);

        filterView1 = (ImageView)layout.findViewById(R.id.filterView1);

        RadioGroup filterGroup = (RadioGroup)layout.findViewById(R.id.radioFilter);
        // The stored filter type picks the checked button and the marker colour: no filter is
        // blue, red is red, green is green. Any other type checks the red button.
        switch (object.getFilterType()){
            case NO_FILTER:
                filterGroup.check(R.id.filter01);
                filterView1.setBackgroundColor(Color.BLUE);
                break;
            case RED_FILTER:
                filterGroup.check(R.id.filter02);
                filterView1.setBackgroundColor(Color.RED);
                break;
            case GREEN_FILTER:
                filterGroup.check(R.id.filter03);
                filterView1.setBackgroundColor(Color.GREEN);
                break;
            default:
                filterGroup.check(R.id.filter02);
        }

        // The listener is attached only after the initial check, so restoring the saved state does
        // not call onCheckedChanged and rebuild the image.
        filterGroup.setOnCheckedChangeListener(this);


    }

    @Override
    public void onClick(View view) {
        AbstractObject image = GlobalObjects.targetObject;
        switch (view.getId()){
            case R.id.rotateleft:
                Log.d("","rotate-left");
                // The group's cache is refreshed before the rotation, and the preview is read
                // again afterwards so it shows the turned image.
                GlobalObjects.targetGroup.refreshCache();
                GlobalObjects.targetObject.rotateLeft();
                imageView.setImageBitmap(image.getModelFilterImage());
                break;

            case R.id.rotateright:
                Log.d("","rotate-right");
                GlobalObjects.targetGroup.refreshCache();
                GlobalObjects.targetObject.rotateRight();
                imageView.setImageBitmap(image.getModelFilterImage());
                break;
        }
        // Runs after either button and copies the new image into the activity's imageView3.
        ImageView imageView3 = (ImageView)getActivity().findViewById(R.id.imageView3);
        imageView3.setImageBitmap(image.getModelFilterImage());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the preview bitmap while the page is hidden; onResume sets it again.
        imageView.setImageBitmap(null);
    }

    //フィルタ変更等で画像を変更する場合にToolbarの画像も更新するメソッド
    private void updateImage(){
        GlobalObjects.targetGroup.refreshCache();
        AbstractObject object = GlobalObjects.targetObject;
        object.clearCache(false);
        imageView.setImageBitmap(object.getModelFilterImage());
        ImageView imageView3 = (ImageView)getActivity().findViewById(R.id.imageView3);
        imageView3.setImageBitmap(object.getModelFilterImage());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        AbstractObject object = GlobalObjects.targetObject;
        ImageView filterView3 =  (ImageView)getActivity().findViewById(R.id.filterView3);
        RadioGroup colorGroup = (RadioGroup)getActivity().findViewById(R.id.radioColor);
        switch (checkedId){
            // No filter disables the radioColor group; red and green enable it.
            case R.id.filter01://noFilter
                object.setFilterType(GlobalObjects.FILTER_TYPE.NO_FILTER);
                filterView1.setBackgroundColor(Color.BLUE);
                filterView3.setBackgroundColor(Color.BLUE);
                colorGroup.setEnabled(false);
                break;
            case R.id.filter02://red
                object.setFilterType(GlobalObjects.FILTER_TYPE.RED_FILTER);
                filterView1.setBackgroundColor(Color.RED);
                if (filterView3 != null) filterView3.setBackgroundColor(Color.RED);
                colorGroup.setEnabled(true);
                break;
            case R.id.filter03://green
                object.setFilterType(GlobalObjects.FILTER_TYPE.GREEN_FILTER);
                filterView1.setBackgroundColor(Color.GREEN);
                if (filterView3 != null) filterView3.setBackgroundColor(Color.GREEN);
                colorGroup.setEnabled(true);
                break;
        }
        //画像の変更があった可能性があるのでCacheを更新する必要がある

        updateImage();
    }
}
