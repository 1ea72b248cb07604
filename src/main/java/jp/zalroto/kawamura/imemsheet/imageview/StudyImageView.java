/*
 * Shows the current page group's stacked user and filter images, zoomed about the screen centre
 * and shifted by a drag offset, and turns touches into changes of shared state held in
 * GlobalObjects. Pinching changes GlobalObjects.scaleFactor, while drags and flings go through
 * wantToScroll, which moves GlobalObjects.dragFactor or asks the group to change page. onDraw
 * records the canvas matrix it builds, and every touch-to-image conversion relies on that matrix,
 * so a frame must be drawn before touches are mapped. Single taps select or deselect a check
 * object, double taps add one, and a long press shows clipView under the finger until the finger
 * lifts.
 */
package jp.zalroto.kawamura.imemsheet.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import java.util.concurrent.ScheduledExecutorService;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.CheckObject;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageUtility;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;
import jp.zalroto.kawamura.imemsheet.view.StudyView;

public class StudyImageView extends View {
	private static final String TAG = "GestureDetectView";

	/**
	 * Canvas matrix from the latest onDraw; it stays null until the first frame is drawn.
	 */
	private Matrix currentMatrix;

	private ScaleGestureDetector _gestureDetector;

	private GestureDetector _dragDetector;

	private MyListener _dragListener;
	
	private RoundedImageView clipView;
	
	private StudyView studyView;

	private ScheduledExecutorService ses = null;
	
	public void setClipView(RoundedImageView clipView){
		this.clipView = clipView;
	}
	
	public void setStudyView(StudyView studyView){
		this.studyView  = studyView;
	}

	Scroller scroller;
	
	/**
	 * Set when a page change or edge clamp has happened, so the rest of that gesture or fling
	 * moves nothing; only onDown clears it.
	 */
	private boolean cancelFlag = false;	
	/**
	 * MyListener also implements OnDoubleTapListener, so GestureDetector sends it double-tap
	 * callbacks as well as scroll, fling and tap callbacks.
	 */
	public StudyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_gestureDetector = new ScaleGestureDetector(context, _simpleListener);

		_dragListener = new MyListener(this);
		_dragDetector = new GestureDetector(context, _dragListener);
		

		setupOffset();
		scroller = new Scroller(context);
	}
		
	private void setupOffset() {
		GlobalObjects.setupGlobalOffset();
	}

	/*
	 * 座標変換用
	 */
	private PointF convertToDisplayCoordinate(PointF src) {
		// Maps an image point to view pixels; setupCheckRect uses this to place the delete
		// control.
		Matrix matrix = currentMatrix;
		float[] srcArr = new float[2];
		float[] dstArr = new float[2];
		srcArr[0] = src.x;
		srcArr[1] = src.y;
		matrix.mapPoints(dstArr, srcArr);
		return new PointF(dstArr[0], dstArr[1]);
	}

	/**
	 * Inverts the last drawn matrix, so a touch in view pixels maps to image pixels, the units
	 * that check objects are stored in.
	 */
	private PointF convertToImageCoordinate(PointF src) {
		Matrix matrix = currentMatrix;
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] srcArr = new float[2];
		float[] dstArr = new float[2];
		srcArr[0] = src.x;
		srcArr[1] = src.y;
		inverse.mapPoints(dstArr, srcArr);
		return new PointF(dstArr[0], dstArr[1]);
	}
	
	/**
	 * Check object chosen by the last selecting tap; endModifyMode deletes it if the delete flag
	 * is set and then clears it.
	 */
	private CheckObject targetCheckObject;

	/**
	 * Expects GlobalObjects.targetGroup to be set; when the group has no cache it asks the group
	 * to draw and paints nothing this frame.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		System.currentTimeMillis();
		setBackgroundColor(GlobalObjects.backgroundColor);

		Point point = GlobalObjects.getDisplaySize();
		int filterPosition = GlobalObjects.getFilterPosition();
		
		float scale = GlobalObjects.scaleFactor;
		
		canvas.translate(point.x / 2, point.y / 2);
		//画面中央を基準に拡大縮小
		canvas.scale(GlobalObjects.scaleFactor, GlobalObjects.scaleFactor);
		canvas.translate(-point.x / 2, -point.y / 2);

		float halfHeight = point.y / 2;
		
		// Extra downward shift, in image units, that keeps the filter line tied to the screen
		// while zooming, e.g. halfHeight 500, scale 2, filterPosition 100 gives (1000 - 500 + 100)
		// / 2 = 300.
		float bpos = (halfHeight*scale - halfHeight+filterPosition)/scale;
		//ドラッグ分を計算dragFactorは初期位置を0と想定
		canvas.translate(GlobalObjects.initialOffset.x
				+ GlobalObjects.dragFactor.x, GlobalObjects.initialOffset.y
				+ GlobalObjects.dragFactor.y + bpos );
		
		// Copied so that the coordinate conversions match exactly what was drawn.
		currentMatrix = new Matrix(canvas.getMatrix());
		
		
		PointF filterTopLeft = convertToImageCoordinate(new PointF(0, filterPosition));

		GroupInterface targetGroup = GlobalObjects.targetGroup;
		if (!targetGroup.hasCache()) {
			Log.d("StudyImageView", "No cache");
			targetGroup.immediatelyDraw(this);
		} else {
			Bitmap original = targetGroup.getUserConcatImage();
			Bitmap filter = targetGroup.getFilterConcatImage();

			// Filter row in image space that lies under the screen's filter line; it is clamped at
			// 0 when that line is above the image top.
			int heightInImage = (int)filterTopLeft.y;
			
			if (heightInImage < 0){
				heightInImage = 0;
			}
			Rect originalRect = new Rect(0,0,original.getWidth(),original.getHeight());
			Rect filterRect = new Rect(0,heightInImage,filter.getWidth(),filter.getHeight());
			
			// The canvas is already transformed, so source and destination rects are the same; the
			// filter bitmap is drawn only from heightInImage down, leaving the user image visible
			// above the line.
			canvas.drawBitmap(original, originalRect, originalRect, null);
			canvas.drawBitmap(filter, filterRect, filterRect, null);

			// Screen bottom-right in image units, so the tint covers everything from the filter
			// line to the bottom of the screen.
			PointF filterBottomRight = convertToImageCoordinate(new PointF(canvas.getWidth(), canvas.getHeight()));
			Paint paint = new Paint();
			
			switch (targetGroup.getCurrentFilter()){
			case NO_FILTER:
				paint.setColor(Color.BLUE);
				break;
			case RED_FILTER:
				paint.setColor(Color.RED);
				break;
			case GREEN_FILTER:
				paint.setColor(Color.GREEN);
				break;				
			
			}
			
			// 0 <= paint.setAlpha <= 255
			paint.setAlpha(38);  // 15% 

			Rect filterArea = new Rect((int)filterTopLeft.x,(int)filterTopLeft.y,
								(int) filterBottomRight.x,(int) filterBottomRight.y);
			canvas.drawRect(filterArea, paint);
		}
	}
	
	/**
	 * The control sits SIZE + width_cross = 30 left of and SIZE + height_cross = 40 above the
	 * check, e.g. check (200,300) gives image point (170,260), which is then converted to view
	 * pixels.
	 */
	private void setupCheckRect(CheckObject checkObj){
		targetCheckObject = checkObj;
		PointF point = new PointF(checkObj.checkPosition.x - SIZE - width_cross, checkObj.checkPosition.y - SIZE - height_cross);
		point = convertToDisplayCoordinate(point);
		deleteListener.setVisible((int)point.x, (int)point.y );
		studyView.selectCheckbox(checkObj, point);
	}
	
	private boolean inCheckEditMode = false;
	
	/**
	 * Called on taps away from a check, on every scroll event and when pinching begins; it needs
	 * deleteListener, studyView and a MainViewActivity as the current activity.
	 */
	private void endModifyMode(){
		inCheckEditMode = false;
		
		deleteListener.unsetVisible();
		
		if (isDeleted){
			
			if (targetCheckObject != null){
				GlobalObjects.targetGroup.deleteCheckObject(targetCheckObject);
				GlobalObjects.targetGroup.refreshAndDraw(this);
			}
			isDeleted = false;		
		}
		targetCheckObject = null;
		studyView.hideControl();		
		
		// Assumes the current activity is a MainViewActivity.
		MainViewActivity mainView = (MainViewActivity) GlobalObjects.getCurrentActivity();
		mainView.hideMenu();
	}
	
	private boolean isDeleted = false;
	
	public void setDeleteFlag(){
		// Set before endModifyMode, which reads the flag and clears it.
		isDeleted = true;
		endModifyMode();
	}

	//タップ・スクロール・フリング・ダブルタップを処理する
	private class MyListener implements android.view.GestureDetector.OnGestureListener, android.view.GestureDetector.OnDoubleTapListener {
		/**
		 * View handed to the group for page changes and redraws.
		 */
		View parent;
		public MyListener(View parent) {
			this.parent = parent;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Each gesture starts uncancelled, with the scroll direction not yet judged, and stops a
			// running fling where it is.
			cancelFlag = false;
			scroller.forceFinished(true);
			inClip	=false;
			firstPosition = new PointF(e.getX(),e.getY());
			inJudge = true;
      return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A quick tap after a long press also hides the clip view.
			if (inClip){
				inClip = false;
				clipView.setVisibility(View.INVISIBLE);
			}
			PointF touchPoint = new PointF(e.getX(), e.getY());
			PointF pointersInImage = convertToImageCoordinate(touchPoint);

			CheckObject cObj = GlobalObjects.targetGroup.selectCheckObject(pointersInImage);
			
			// A tap on any check while already editing closes editing rather than switching to
			// that check, so the first tap of a double tap can select a check too.
			if (cObj == null){
				endModifyMode();

			}else{
				if (inCheckEditMode){
					endModifyMode();
					
				}else{
					inCheckEditMode = true;
					setupCheckRect(cObj);
				}
			}
			
			invalidate();
      return true;
		}
		/**
		 * toPoint is the wanted drag offset in image units; page decisions use the offset stored
		 * by the previous move, not toPoint.
		 */
		private void wantToScroll(PointF toPoint){
			GroupInterface targetGroup = GlobalObjects.targetGroup;
			int currentHeight = targetGroup.getCurrentHeight();
			
			boolean isNext;
			// Overscroll distance, in image units, needed past either end before a page change.
			float threshold = 150; 
			
			StringBuffer sb = new StringBuffer();
			sb.append("y=");
			sb.append(GlobalObjects.dragFactor.y);
			sb.append(" currentHeight*s=");
			sb.append(currentHeight * GlobalObjects.scaleFactor);
			sb.append(" filterPosition=");
			sb.append(GlobalObjects.getFilterPosition());
			sb.append(" 判断値=");
			sb.append((-currentHeight - GlobalObjects.getFilterPosition() - threshold));
			
			// E.g. currentHeight 2000 and filterPosition 400 give a limit of -2550; an offset of
			// -2600 requests the next page.
			if (GlobalObjects.dragFactor.y  < (-currentHeight - GlobalObjects.getFilterPosition() - threshold)) {
				isNext = true;
			}else{
				isNext = false;
			}

			if (isNext){
				if (targetGroup.hasNext()){
					if (targetGroup.canNext()){
						targetGroup.invoke(parent, 1);
					}else{
						// The next page exists but is locked, so the offset is pinned at the limit
						// and an error message is shown.
						GlobalObjects.dragFactor.y = (-currentHeight - GlobalObjects.getFilterPosition() - threshold);
						String str = GlobalObjects.getCurrentActivity().getString(R.string.needUnlimitPdfAddon);
						GlobalObjects.errorMessage(str);
					}
					
					// Stops the rest of this gesture and any running fling from moving past the
					// page change.
					cancelFlag = true;						
					scroller.abortAnimation();
				}else{
					// On the last page the offset moves freely past the limit.
					if (!cancelFlag){
						GlobalObjects.dragFactor.set(toPoint);
						invalidate();
					}
				}
			}
			else{
				// Dragging more than threshold below the top goes back one page.
				if (GlobalObjects.dragFactor.y > threshold){
					Log.d("wantToScroll" , "Page." + targetGroup.getCurrentIndex() + " back");
					if (targetGroup.hasPrev()){
						targetGroup.invoke(parent, -1);
						cancelFlag = true;
						scroller.abortAnimation();						
					}else{
						Log.d("wantToScroll.pref", "y=" + String.valueOf(toPoint.y));
						// With no previous page the offset is pulled back to the threshold, e.g. a
						// toPoint.y of 220 becomes 150, and the gesture then stops.
						if (toPoint.y > -threshold){
							toPoint = new PointF(toPoint.x, threshold);
						}
						GlobalObjects.dragFactor.set(toPoint);
						cancelFlag = true;
						invalidate();
					}
				}
				else{
				
					if (!cancelFlag){
						// DIRECTION_TWO keeps x fixed so only vertical movement applies;
						// DIRECTION_FOUR moves both axes.
						switch (GlobalObjects.restrict_mode) {
						case DIRECTION_TWO:
							GlobalObjects.dragFactor.set(GlobalObjects.dragFactor.x, toPoint.y);
							break;
						case DIRECTION_FOUR:
							GlobalObjects.dragFactor.set(toPoint);
							break;
						}
						
						// Picks which of the group's two stacked objects is current, switching
						// once the offset passes currentHeight plus the margin.
						if (GlobalObjects.dragFactor.y >= -currentHeight - ImageUtility.MARGIN_SIZE){
							GlobalObjects.targetGroup.setFirstObject();
						}
						else{
							GlobalObjects.targetGroup.setSecondObject();
						}
						
						if (!GlobalObjects.targetGroup.hasCache()){
							Log.d("wantToScroll","No Cache!!!");
						}
						invalidate();
					}
				}
			}


		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			// Any drag closes check editing and hides the controls.
			endModifyMode();
			
			if (inJudge){
				float dx = (e2.getX() - firstPosition.x);
				float dy = (e2.getY() - firstPosition.y);
	
				double distance = Math.sqrt(dx * dx + dy * dy);
	
	
				//一定距離動いたらスクロール方向を判定する
				if (distance > 30) {
					// 縦方向に寄っているかをチェック
					if (((dy/dx) > 1.0f) || ((dy/dx) < -1.0f)){
						// More vertical than horizontal locks the gesture to vertical scrolling,
						// e.g. dx 10, dy 40 gives a ratio of 4; a dx of 0 gives an infinite ratio,
						// which also counts as vertical.
						GlobalObjects.restrict_mode = GlobalObjects.RESTRICT_MODE.DIRECTION_TWO;
						inJudge = false;
					}else{
						GlobalObjects.restrict_mode = GlobalObjects.RESTRICT_MODE.DIRECTION_FOUR;
						inJudge = false;						
					}			
				}
				else{
					//まだ判定しない
					return true;
				}
			}
			
			// Scroll distances are view pixels, but the drag translate is applied after scaling,
			// so they are divided by the scale, e.g. distanceY 20 at scale 2 moves the offset up
			// 10.
			PointF toPoint = new PointF((GlobalObjects.dragFactor.x - distanceX / GlobalObjects.scaleFactor), (GlobalObjects.dragFactor.y - distanceY	/ GlobalObjects.scaleFactor));
			
			wantToScroll(toPoint);
			return true;
		}
		
		private boolean inJudge;
		private PointF firstPosition;
		
		@Override
		public void onLongPress(MotionEvent e) {
			clipView.press(e.getX(), e.getY());
			inClip=true;
			clipView.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int startX =(int) GlobalObjects.dragFactor.x;
			// Only vertical velocity is used and the range is unbounded; wantToScroll applies the
			// limits.
			scroller.fling(startX, (int) GlobalObjects.dragFactor.y, 0, (int)velocityY,-Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE);

			// Steps the fling on the UI thread, feeding each scroller position through the same
			// rules as a drag.
			handler.post(new Runnable() {
				public void run() {
					// A fling stopped by a new touch moves nothing more.
					if (!scroller.computeScrollOffset()) return;

					float currentX = scroller.getCurrX();
					float currentY = scroller.getCurrY();

					PointF toPoint = new PointF(currentX , currentY );
					wantToScroll(toPoint);
					
				
					if (!scroller.isFinished()) {
						// Reposts every 10 ms until the scroller finishes, aborts or is
						// force-finished.
						handler.postDelayed(this, 10);
					}

				}
			});
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d("test","onSingleTapConfirmed");
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return addCheckObject(e);
		}

		private boolean addCheckObject(MotionEvent event) {
			PointF touchPoint = new PointF(event.getX(), event.getY());
			PointF pointersInImage = convertToImageCoordinate(touchPoint);

			GlobalObjects.targetGroup.addCheckbox(pointersInImage);
			GlobalObjects.targetGroup.refreshAndDraw(parent);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Created on the thread that builds the view, so the fling steps run on that thread.
	 */
	private final Handler handler = new Handler();

	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			invalidate();
			endModifyMode();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			GlobalObjects.scaleFactor *= detector.getScaleFactor();
			invalidate();
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector reports the change since the last event, so the factors multiply, e.g.
			// 1.0 × 1.1 × 1.05 = 1.155.
			GlobalObjects.scaleFactor *= detector.getScaleFactor();
			invalidate();
			return true;
		}
	};
	
	private boolean inClip = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event; pinches and drags can be detected during the same touch.
		_gestureDetector.onTouchEvent(ev);
		_dragDetector.onTouchEvent(ev);
		
		
		// While clipView is showing it follows the finger on every event, not just on gesture
		// callbacks.
		if (inClip){
				clipView.press(ev.getX(),ev.getY());
					
			if (ev.getAction() == MotionEvent.ACTION_UP){
				inClip = false;
				clipView.setVisibility(INVISIBLE);
			}		
		}
		
		// Consumes every event so the detectors receive the whole touch stream.
		return true;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		clipView.invalidate();
	}
	
	/**
	 * Offset of the delete control from a check's position, in image units; see setupCheckRect.
	 */
	private static final int SIZE = 10;

	private static final int width_cross = 20;

	private static final int height_cross = 30;

	/**
	 * Must be assigned from outside before any check is selected or editing ends.
	 */
	public StudyView.DeleteListener deleteListener;
	
	static private final boolean STOP_ACTION = true;
	
}
