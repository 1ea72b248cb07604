/*
 * Hosts an EditImageView together with a radio group for choosing a check object's type and three
 * floating controls: a vertical drag handle, a horizontal drag handle and a delete button.
 * onCreateView builds the controls and hands each listener to the EditImageView, which places them
 * through setVisible and move. Dragging a handle forwards raw-pixel deltas to moveVertical or
 * moveHorizontal, and releasing it calls endModifyMode. selectCheckbox sets targetCheckObject,
 * which the radio listener then writes to before updating and redrawing GlobalObjects.targetGroup.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.CheckObject;
import jp.zalroto.kawamura.imemsheet.imageview.EditImageView;

public class EditView extends TrackedFragment {
	private RadioGroup checkTypeGroup;
	private CheckObject targetCheckObject;
	EditImageView editImageView;
	/**
	 * Size in dp, converted to pixels wherever it is used.
	 */
	private static final int ICON_SIZE = 30;
	/**
	 * Added directly to pixel coordinates, without dp conversion, as the gap between the shape
	 * edge and a handle.
	 */
	private static final int INITIAL_BAR_LENGTH = 50;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.edit_view, container, false);
		
		editImageView = (EditImageView)layout.findViewById(R.id.editView);
		editImageView.setEditView(this);
		
		checkTypeGroup = (RadioGroup)layout.findViewById(R.id.checkgroup);
		checkTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// selectCheckbox calls check() while the group is still hidden, so this guard
				// keeps that programmatic selection from writing a type and redrawing.
				if(checkTypeGroup.getVisibility() == View.VISIBLE){
					int id = group.getCheckedRadioButtonId();
					
					// Button-to-type mapping is check01→1, check02→0, check03→2, the inverse of
					// the switch in selectCheckbox.
					if(id == R.id.check01){
						targetCheckObject.type = 1;
					}else if(id == R.id.check02){
						targetCheckObject.type = 0;
					}else if(id == R.id.check03){
						targetCheckObject.type = 2;
					}
					
					// The object is updated in the group first; the radio group and delete button
					// are then hidden, and the redraw comes last, so it shows the new type.
					GlobalObjects.targetGroup.updateCheckObject(targetCheckObject);
					
					checkTypeGroup.setVisibility(View.INVISIBLE);
					editImageView.deleteListener.unsetVisible();
					GlobalObjects.targetGroup.refreshAndDraw(editImageView);
				}
			}
		});
	
		//VerticalListenerの初期化
		Bitmap button = BitmapFactory.decodeResource(getResources(), R.drawable.button);
		// The scaled bitmap is reused below for the horizontal handle too, so both handles share
		// one bitmap.
		int pixel = GlobalObjects.getPixelFromDP(ICON_SIZE);
		button = Bitmap.createScaledBitmap(button, pixel, pixel, true);
		ImageView verticalHandle = new ImageView(container.getContext());
		verticalHandle.setImageBitmap(button);
		// The listener constructor hides the handle until EditImageView calls setVisible.
		VerticalListener verticalListener = new VerticalListener(verticalHandle,editImageView);
		verticalHandle.setOnTouchListener(verticalListener);
		editImageView.verticalListener = verticalListener;
		// WRAP_CONTENT for width and height.
		layout.addView(verticalHandle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		//HorizontalListenerの初期化
		ImageView horizontalHandle = new ImageView(container.getContext());
		horizontalHandle.setImageBitmap(button);
		HorizontalListener horizontalListener = new HorizontalListener(horizontalHandle,editImageView);
		horizontalHandle.setOnTouchListener(horizontalListener);
		editImageView.horizontalListener = horizontalListener;
		layout.addView(horizontalHandle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		//削除ボタンの初期化
		ImageView cancel = new ImageView(container.getContext());
		Bitmap cancelImage = BitmapFactory.decodeResource(getResources(), R.drawable.cancelbutton);
		int p = GlobalObjects.getPixelFromDP(ICON_SIZE);
		
		cancelImage = Bitmap.createScaledBitmap(cancelImage, p, p, true);
		cancel.setImageBitmap(cancelImage);
		// Tints the cancel icon blue.
		cancel.setColorFilter(Color.BLUE);
		// DeleteListener hides the button in its constructor.
		DeleteListener deleteListener = new DeleteListener(cancel, editImageView);
		cancel.setOnClickListener(deleteListener);
		editImageView.deleteListener = deleteListener;
		layout.addView(cancel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		return layout;
	}
	
	public void selectCheckbox(CheckObject checkObject,PointF inView){
		targetCheckObject = checkObject;
		//RadioGroupを対象の位置に移動
		int p = GlobalObjects.getPixelFromDP(10);
		checkTypeGroup.layout(
				(int)inView.x+p, (int)inView.y - 3*p,
				(int)inView.x + 13*p, (int)inView.y
				);
		
		//RadioButtonの状態をセット
		
		switch(checkObject.type){
		case 0:
			checkTypeGroup.check(R.id.check02);
			break;
		case 1:
			checkTypeGroup.check(R.id.check01);
			break;
			
		case 2:
			checkTypeGroup.check(R.id.check03);
			break;
		// Any other type leaves the previously checked button unchanged.
		default:
			break;
		}
		
		checkTypeGroup.setVisibility(View.VISIBLE);
	}
	
	public void hideControl(){
		checkTypeGroup.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Drag handle for the bottom edge; its touch deltas go to moveHorizontal.
	 */
	public class HorizontalListener implements View.OnTouchListener{
		private View target;
		private int oldX;
		private int oldY;
		private EditImageView drawView;
		
		public void setVisible(int centerX,int bottomY){
			this.target.setVisibility(View.VISIBLE);
			
			// Centres the handle on centerX, INITIAL_BAR_LENGTH px below bottomY; for centerX 200,
			// bottomY 300 and a 60 px wide handle, the left edge is 170 and the top is 350.
			this.target.layout(
					centerX - target.getWidth()/2, bottomY + INITIAL_BAR_LENGTH,
					target.getWidth()/2 + centerX, bottomY + INITIAL_BAR_LENGTH +target.getHeight()
					);
			
			// These placeholders are replaced by the ACTION_DOWN coordinates before any move is
			// measured.
			this.oldX = 0;
			this.oldY = 0;
		}
		
		public void move(int diffX,int diffY){
			this.target.layout(
					target.getLeft() + diffX, target.getTop()+ diffY,
					target.getRight() + diffX, target.getBottom() + diffY
					);
		}
		
		public void unsetVisible(){
			this.target.setVisibility(View.INVISIBLE);
		}
		
		public HorizontalListener(View target,EditImageView drawView){
			this.target = target;
			this.drawView = drawView;
			target.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Top centre of the handle, where a bar from the shape can meet it.
		 */
		public PointF getConnectionPoint(){
			float y = target.getTop();
			float x = (target.getLeft() + target.getRight())/2;
			return new PointF(x, y);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x1,y1,x,y;
			x = (int)event.getRawX();
			y = (int)event.getRawY();
			
			switch(event.getAction()){
			// Nothing happens on DOWN, but the code after the switch records the touch point, so
			// the first MOVE delta is measured from where the finger landed.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				drawView.endModifyMode();
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the delta from being affected by the handle moving
				// under the finger.
				x1 = target.getLeft() + (x - oldX);
				y1 = target.getTop() + (y - oldY);
				target.layout(x1, y1, x1+target.getWidth(), y1+target.getHeight());
				drawView.moveHorizontal(x - oldX, y - oldY);
				break;
			}
			
			oldX = x;
			oldY = y;
			// Consuming every event keeps MOVE and UP events coming to this handle.
			return true;
		}
	}
	
	/**
	 * Drag handle for the right edge; it mirrors HorizontalListener but forwards its deltas to
	 * moveVertical.
	 */
	public class VerticalListener implements View.OnTouchListener{
		private View target;
		private int oldX;
		private int oldY;
		private EditImageView drawView;
		
		public void setVisible(int rightX,int centerY){
			this.target.setVisibility(View.VISIBLE);
			
			// Places the handle INITIAL_BAR_LENGTH px right of rightX, vertically centred on
			// centerY.
			this.target.layout(
					rightX+INITIAL_BAR_LENGTH, centerY - target.getHeight()/2,
					rightX + INITIAL_BAR_LENGTH + target.getWidth(), target.getHeight()/2+centerY
					);
			
			this.oldX = 0;
			this.oldY = 0;
		}
		
		public void move(int diffX,int diffY){
			this.target.layout(
					target.getLeft() + diffX, target.getTop()+ diffY,
					target.getRight() + diffX, target.getBottom() + diffY
					);
		}
		
		public void unsetVisible(){
			this.target.setVisibility(View.INVISIBLE);
		}
		
		public VerticalListener(View target,EditImageView drawView){
			this.target = target;
			this.drawView = drawView;
			target.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Left middle of the handle, where a bar from the shape can meet it.
		 */
		public PointF getConnectionPoint(){
			float x = target.getLeft();
			float y = (target.getTop() + target.getBottom())/2;
			return new PointF(x, y);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x1,y1,x,y;
			x = (int)event.getRawX();
			y = (int)event.getRawY();
			
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				drawView.endModifyMode();
				break;
			case MotionEvent.ACTION_MOVE:
				x1 = target.getLeft() + (x - oldX);
				y1 = target.getTop() + (y - oldY);
				target.layout(x1, y1, x1+target.getWidth(), y1+target.getHeight());
				drawView.moveVertical(x - oldX, y - oldY);
				break;
			}
			
			oldX = x;
			oldY = y;
			return true;
		}
	}
	
	
	public class DeleteListener implements View.OnClickListener{
		private View target;
		private EditImageView drawView;
		
		public DeleteListener(View target,EditImageView drawView){
			this.target = target;
			this.drawView = drawView;
			unsetVisible();
		}
		
		/**
		 * Lays out a square ICON_SIZE dp wide whose bottom-right corner is (right, top), so it
		 * sits above and to the left of that corner.
		 */
		public void setVisible(int right,int top){
			this.target.setVisibility(View.VISIBLE);
			int p = GlobalObjects.getPixelFromDP(ICON_SIZE);
			this.target.layout(
					right - p, top - p,
					right, top
					);
		}
		
		public void move(int diffX,int diffY){
			this.target.layout(
					target.getLeft() + diffX, target.getTop()+ diffY,
					target.getRight() + diffX, target.getBottom() + diffY
					);
		}
		
		public void unsetVisible(){
			this.target.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onClick(View v) {
			// Deletion is left entirely to the EditImageView.
			drawView.deleteObject();
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
}
