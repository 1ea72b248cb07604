/*
 * Study screen: a StudyImageView draws the target group's pages, paired with a RoundedImageView
 * clip view, a vertical seek bar for the filter line, a radio group for changing a check's type,
 * and a floating cancel icon. The fragment and the image view hold references to each other, and
 * the image view receives the cancel icon's listener so it can place or hide that icon. Toolbar
 * items jump to the next check, show the seek bar, toggle which colors are targeted and open help.
 * Settings and scroll position go through shared GlobalObjects state: target flags, filter
 * percentage, dragFactor and targetGroup.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.WebViewActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.CheckObject;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageUtility;
import jp.zalroto.kawamura.imemsheet.imageview.RoundedImageView;
import jp.zalroto.kawamura.imemsheet.imageview.StudyImageView;
import jp.zalroto.kawamura.imemsheet.imageview.old.GestureTransformableView;

public class StudyView extends TrackedFragment{

	/**
	 * In dp; converted to pixels with getPixelFromDP wherever a size is needed.
	 */
	private static final int ICON_SIZE = 30;
	
	private GestureTransformableView gv;
	
	StudyImageView studyImageView;
	RoundedImageView clipView;
	
	private VerticalSeekBar seekBar;
	
	/**
	 * Called from the filter-line menu item; the seek bar hides itself again when a drag ends.
	 */
	public void showSeekbar(){
		seekBar.setVisibility(View.VISIBLE);
	}
	
	private RadioGroup checkTypeGroup;
	private CheckObject targetCheckObject;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.study_view, container, false);
		
		clipView = (RoundedImageView) layout.findViewById(R.id.clipView);
		
		studyImageView = (StudyImageView) layout.findViewById(R.id.studyView);
		studyImageView.setClipView(clipView);
		studyImageView.setStudyView(this);
		
		// 次のチェック、フィルター位置、次のチェックで巡る色、ヘルプ
		Toolbar tb = (Toolbar) layout.findViewById(R.id.toolbar);
		tb.inflateMenu(R.menu.study_menu);
		// Index 0 is yellow, 1 red and 2 blue, matching the setters used in the listener below.
		boolean[] targets = GlobalObjects.getTargetValues();
		Menu menu = tb.getMenu();
		menu.findItem(R.id.targetYellow).setChecked(targets[0]);
		menu.findItem(R.id.targetRed).setChecked(targets[1]);
		menu.findItem(R.id.targetBlue).setChecked(targets[2]);
		tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.nextCheck) {
					gotoNextCheck();
				} else if (id == R.id.filterLine) {
					showSeekbar();
				} else if (id == R.id.targetYellow) {
					// The toolbar does not toggle checkable items itself.
					item.setChecked(!item.isChecked());
					GlobalObjects.setTargetYellow(item.isChecked());
				} else if (id == R.id.targetRed) {
					item.setChecked(!item.isChecked());
					GlobalObjects.setTargetRed(item.isChecked());
				} else if (id == R.id.targetBlue) {
					item.setChecked(!item.isChecked());
					GlobalObjects.setTargetBlue(item.isChecked());
				} else if (id == R.id.help) {
					String url = getString(R.string.helpStudy);
					WebViewActivity.openUrl(getActivity(), url);
				}
				// Every item is reported as handled, including ids not matched above.
				return true;
			}
		});
		
		seekBar = (VerticalSeekBar) layout.findViewById(R.id.mySeekBar);
		
		int blueColor = Color.rgb(2, 200, 250);
		// MULTIPLY tints the bar's progress drawable with the blue.
		seekBar.getProgressDrawable().setColorFilter(blueColor,android.graphics.PorterDuff.Mode.MULTIPLY);
		
		seekBar.setMax(100);
		
		// The bar is inverted, the same way the listener below stores it: a percentage of 30
		// shows as progress 71.
		seekBar.setProgress(101 - GlobalObjects.getFilterPercentage());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes 101 - progress, so progress 100 gives 1 and progress 0 gives 101; 0 is
				// kept for "not set".
				GlobalObjects.setFilterPercentage(101 - progress);
				studyImageView.invalidate();
			}
		});
		
		checkTypeGroup = (RadioGroup) layout.findViewById(R.id.checkgroup);
		checkTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// selectCheckbox calls check() before making the group visible, so its
				// programmatic selection is ignored here and does not rewrite the object's type.
				if(checkTypeGroup.getVisibility() == View.VISIBLE){
					int rbutton = group.getCheckedRadioButtonId();
					
					// Button-to-type mapping is check01 to 1, check02 to 0 and check03 to 2, the
					// inverse of the one in selectCheckbox.
					if(rbutton == R.id.check01){
						targetCheckObject.type = 1;
					}else if(rbutton == R.id.check02){
						targetCheckObject.type = 0;					
					}else if(rbutton == R.id.check03){
						targetCheckObject.type = 2;					
					}
					GlobalObjects.targetGroup.updateCheckObject(targetCheckObject);
					checkTypeGroup.setVisibility(View.INVISIBLE);
					
					studyImageView.deleteListener.unsetVisible();
					
					GlobalObjects.targetGroup.refreshAndDraw(studyImageView);
				}
			}
		});
		
		// The cancel icon is built in code: decoded, scaled to an ICON_SIZE dp square and tinted
		// blue. DeleteListener's constructor hides it at once.
		ImageView cancel = new ImageView(container.getContext());
		Bitmap cancelImage = BitmapFactory.decodeResource(getResources(), R.drawable.cancelbutton);
		int p = GlobalObjects.getPixelFromDP(ICON_SIZE);
		cancelImage = Bitmap.createScaledBitmap(cancelImage, p, p, true);
		cancel.setImageBitmap(cancelImage);
		cancel.setColorFilter(Color.BLUE);
		DeleteListener listener = new DeleteListener(cancel,studyImageView);
		cancel.setOnClickListener(listener);
		
		studyImageView.deleteListener = listener;
		layout.addView(cancel,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		return layout;
	}
	
	public class DeleteListener implements View.OnClickListener{
		private View target;
		private StudyImageView drawView;
		public DeleteListener(View target,StudyImageView drawView){
			this.target = target;
			this.drawView = drawView;
			unsetVisible();
		}
		/**
		 * Places the icon so that its bottom-right corner sits at (right, top). With p = 90, right
		 * = 500 and top = 300, the bounds are 410, 210, 500, 300.
		 */
		public void setVisible(int right,int top){
			target.setVisibility(View.VISIBLE);
			int p = GlobalObjects.getPixelFromDP(ICON_SIZE);
			target.layout(right - p, top - p, right, top);
		}
		public void unsetVisible(){
			target.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onClick(View v) {
			// Only flags the draw view; the deletion itself is left to StudyImageView.
			drawView.setDeleteFlag();
		}
		
	}
	
	/**
	 * Puts the type picker 12p wide and 3p tall to the right of and above the touch point. With p
	 * = 30 and a point at (100, 400), the bounds are 130, 310, 490, 400. The matching button is
	 * checked before the group is made visible, which the listener relies on; a type outside 0..2
	 * leaves the previous selection.
	 */
	public void selectCheckbox(CheckObject checkObject,PointF inView){
		targetCheckObject = checkObject;
		int p = GlobalObjects.getPixelFromDP(10);
		checkTypeGroup.layout((int)inView.x + p 
				, (int)inView.y - p * 3, 
				(int)inView.x + p*13, (int)inView.y);
		
		switch(checkObject.type){
		case 2:
			checkTypeGroup.check(R.id.check03);
			break;
		case 1:
			checkTypeGroup.check(R.id.check01);
			break;
		case 0:
			checkTypeGroup.check(R.id.check02);
			break;
		default:
			break;
		}
		
		checkTypeGroup.setVisibility(View.VISIBLE);
	}
	
	public void hideControl(){
		checkTypeGroup.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Scrolls vertically to the following check, wrapping to the first when nextCheckObject
	 * returns null; with no checks at all nothing changes. Only dragFactor.y is set, and x keeps
	 * its value.
	 */
	public void gotoNextCheck(){
		Log.d("StudyImageView", "gotoNext");
		GroupInterface group = GlobalObjects.targetGroup;
		int currentHeight = group.getCurrentHeight();
		
		float scale = GlobalObjects.getScaleRatio();
		CheckObject next = group.nextCheckObject();
		if( next == null ){
			next = group.getFirstCheckObject();
		}
		if( next != null){
			int currentPage = group.getCurrentIndex();
			if( next.pageIndex == currentPage){
				// The offset is the check's scaled y, negated. With y = 200 and scale 1.5,
				// dragFactor.y is -300.
				GlobalObjects.dragFactor.y = -(next.checkPosition.y*scale);
				studyImageView.invalidate();
			}else if( next.pageIndex == currentPage + 1){
				// the next page is drawn below the current one with a 50px gap
				GlobalObjects.dragFactor.y = -(currentHeight) - ImageUtility.MARGIN_SIZE - (next.checkPosition.y*scale);
				studyImageView.invalidate();
			}else{
				// Any other page is made current first, so the offset is again measured from the
				// top of that page.
				group.selectObject(next.pageIndex);
				GlobalObjects.dragFactor.y = -(next.checkPosition.y*scale);
				studyImageView.invalidate();
			}
		}
	}
}
