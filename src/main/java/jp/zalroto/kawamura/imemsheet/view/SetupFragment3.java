/*
 * Shows the current target object's filtered preview and lets the user tune it with three radio
 * groups: a five-step color adjustment, a red threshold and a green threshold. onResume reads the
 * shared GlobalObjects.targetObject, shows its preview and filter swatch, and checks the buttons
 * that match its stored values. Threshold changes are written straight to the object, and the
 * preview is rebuilt at once through updateImage. Color changes run on a VividTask thread behind a
 * progress dialog, which posts updateImage back through a Handler. onCreateView must run before
 * onResume, because onResume finds its views in the stored layout.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;

public class SetupFragment3 extends Fragment implements RadioGroup.OnCheckedChangeListener{
	
	ImageView imageView;
	Context context;
	ImageView filterView;
	View layout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.setup3, container,false);
		
		// Kept for the ProgressDialog built in the color listener; container must be non-null here
		// or this throws.
		context = container.getContext();
		return layout;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		final AbstractObject object = GlobalObjects.targetObject;
		
		imageView = (ImageView) layout.findViewById(R.id.imageView3);
		imageView.setImageBitmap(object.getModelFilterImage());
		
		filterView = (ImageView) layout.findViewById(R.id.filterView3);
		// The swatch shows which filter is active; any other filter type leaves the background as
		// it was.
		switch (object.getFilterType()) {
			case NO_FILTER:
				filterView.setBackgroundColor(Color.BLUE);
				break;
			case RED_FILTER:
				filterView.setBackgroundColor(Color.RED);
				break;
			case GREEN_FILTER:
				filterView.setBackgroundColor(Color.GREEN);
				break;
			default:
				break;
		}
		
		final RadioGroup colorGroup = (RadioGroup) layout.findViewById(R.id.radioColor);
		final TextView colorLabel = (TextView)layout.findViewById(R.id.colorlabel);
		// Color adjustment is not offered for a PDFObject, so its five buttons and label are
		// greyed out. The group's own enabled state is set again from the filter type further
		// down, which overrides the value set here.
		if(object instanceof PDFObject){
			colorGroup.setEnabled(false);
			((RadioButton)layout.findViewById(R.id.Color01)).setEnabled(false);
			((RadioButton)layout.findViewById(R.id.Color02)).setEnabled(false);
			((RadioButton)layout.findViewById(R.id.Color03)).setEnabled(false);
			((RadioButton)layout.findViewById(R.id.Color04)).setEnabled(false);
			((RadioButton)layout.findViewById(R.id.Color05)).setEnabled(false);
			colorLabel.setEnabled(false);
		}else{
			colorGroup.setEnabled(true);
			((RadioButton)layout.findViewById(R.id.Color01)).setEnabled(true);
			((RadioButton)layout.findViewById(R.id.Color02)).setEnabled(true);
			((RadioButton)layout.findViewById(R.id.Color03)).setEnabled(true);
			((RadioButton)layout.findViewById(R.id.Color04)).setEnabled(true);
			((RadioButton)layout.findViewById(R.id.Color05)).setEnabled(true);
			colorLabel.setEnabled(true);
		}
		if(!(object instanceof PDFObject)){
			// color adjustment levels range from -2 to 2
			switch(object.getColorAdjustment()){
			// Maps level to button in ascending order, so -1 checks Color02; a level outside -2..2
			// leaves no button checked.
			case -2:
				colorGroup.check(R.id.Color01);
				break;
			case -1:
				colorGroup.check(R.id.Color02);
				break;
			case 0:
				colorGroup.check(R.id.Color03);
				break;
			case 1:
				colorGroup.check(R.id.Color04);
				break;
			case 2:
				colorGroup.check(R.id.Color05);
				break;
			default:
				break;
			}
		}
		colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The cast relies on the target being an ImageObject, since the group only gets
				// here with the buttons enabled.
				ImageObject object = (ImageObject)GlobalObjects.targetObject;
				
				// A new dialog is built for each change but shown only when work actually starts;
				// it cannot be cancelled, so the user waits for the thread to finish.
				final ProgressDialog pd = new ProgressDialog(context);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setMax(100);
				pd.setCancelable(false);
				pd.setProgress(0);
				
				switch(checkedId){
				case R.id.Color01:
					// Skips the work when the object is already at this level. On a later onResume
					// the listener from the earlier pass is still attached when the stored level
					// is re-checked, and this return keeps that from starting a task.
					if(object.getColorAdjustment() == -2){
						return;
					}
					pd.show();
					// The Handler is created here on the UI thread, so the Runnable that VividTask
					// posts runs updateImage and dismiss on that thread.
					new VividTask(object,pd,-2,new Handler()).start();
					break;
				case R.id.Color02:
					if(object.getColorAdjustment() == -1){
						return;
					}
					pd.show();
					new VividTask(object,pd,-1,new Handler()).start();
					break;
				case R.id.Color03:
					if(object.getColorAdjustment() == 0){
						return;
					}
					pd.show();
					new VividTask(object,pd,0,new Handler()).start();
					break;
				case R.id.Color04:
					if(object.getColorAdjustment() == 1){
						return;
					}
					pd.show();
					new VividTask(object,pd,1,new Handler()).start();
					break;
				case R.id.Color05:
					if(object.getColorAdjustment() == 2){
						return;
					}
					pd.show();
					new VividTask(object,pd,2,new Handler()).start();
					break;
				default:
					break;
				}
			}
		});
		// With no filter active the color group itself is disabled, whatever the PDF check above
		// set.
		if(object.getFilterType() == GlobalObjects.FILTER_TYPE.NO_FILTER){
			colorGroup.setEnabled(false);
		}else{
			colorGroup.setEnabled(true);
		}
		
		RadioGroup redGroup = (RadioGroup) layout.findViewById(R.id.radioRed);
		// Red thresholds map in descending order: 220 checks red01, 180 red02, 140 red03. Any
		// other value leaves nothing checked.
		switch(object.getThresholdRed()){
		case 140:
			redGroup.check(R.id.red03);
			break;
		case 180:
			redGroup.check(R.id.red02);
			break;
		case 220:
			redGroup.check(R.id.red01);
			break;
		default:
			break;
		}
		// Attached after the check above, so on the first resume the initial check does not
		// trigger a rebuild.
		redGroup.setOnCheckedChangeListener(this);
		
		RadioGroup greenGroup = (RadioGroup) layout.findViewById(R.id.radioGreen);
		object.getThresholdGreen();
		// Green runs the other way from red: 20 checks green01, 60 green02, 100 green03.
		switch(object.getThresholdGreen()){
		case 20:
			greenGroup.check(R.id.green01);
			break;
		case 60:
			greenGroup.check(R.id.green02);
			break;
		case 100:
			greenGroup.check(R.id.green03);
			break;
		default:
			break;
		}
		greenGroup.setOnCheckedChangeListener(this);		
	}
	
	/**
	 * The group cache and then the object's cache are cleared before the bitmap is fetched, so
	 * getModelFilterImage rebuilds it from the current settings. It touches imageView, so it must
	 * run on the UI thread.
	 */
	private void updateImage(){
		GlobalObjects.targetGroup.refreshCache();
		AbstractObject object = GlobalObjects.targetObject;
		object.clearCache(false);
		imageView.setImageBitmap(object.getModelFilterImage());
		
	}
	
	/**
	 * Stores the new level on the object first, then builds the vivid image off the UI thread,
	 * reporting progress into the dialog. It then hands back to the UI thread to refresh the
	 * preview and close the dialog.
	 */
	private class VividTask extends Thread{
		private ImageObject object;
		private ProgressDialog pd;
		private int level;
		Handler handler;
		public VividTask(ImageObject object,ProgressDialog pd,int level,Handler handler){
			this.pd = pd;
			this.level = level;
			this.object = object;
			this.handler = handler;
		}
		
		@Override
		public void run(){
			object.setColorAdjustment(level);
			object.createVividImage(pd,level);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					updateImage();
					pd.dismiss();
				}
			});
	    }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		AbstractObject object = GlobalObjects.targetObject;
		switch(checkedId){
		case R.id.red01:
			object.setThresholdRed(220);
			break;
		case R.id.red02:
			object.setThresholdRed(180);
			break;
		case R.id.red03:
			object.setThresholdRed(140);
			break;
		case R.id.green01:
			object.setThresholdGreen(20);
			break;
		case R.id.green02:
			object.setThresholdGreen(60);
			break;
		case R.id.green03:
			object.setThresholdGreen(100);
			break;
		default:
			break;
		}
		updateImage();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Drops the bitmap reference while paused; onResume sets it again.
		imageView.setImageBitmap(null);
	}
}
