/*
 * Draws the target group's image with the zoom and drag shared through GlobalObjects, but without
 * the filter offset, and turns touches into edits of that group. Each onDraw saves the canvas
 * matrix in currentMatrix, and both coordinate converters use it to map between screen and
 * concatenated-image coordinates, so they reflect the last frame drawn. Touches go first to a
 * scale detector and a tap detector, then to onTouchEvent's own state for one-finger lines and
 * two-finger pans. The current selection, either a marker with its edited rectangle or a check, is
 * ended by endModifyMode. That method saves a resized marker and hides the overlay controls, and
 * it is called before any gesture that moves the image or starts a new edit.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.CheckObject;
import jp.zalroto.kawamura.imemsheet.imageobject.DrawObject;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;
import jp.zalroto.kawamura.imemsheet.view.EditView;

/**
 * Edit tab: a one-finger swipe across text adds a marker, two fingers pan and pinch, a tap selects
 * a marker (handles and delete button) or a check (type chooser and delete button), and a double
 * tap adds a check. EditView builds the three overlay controls and sets them here.
 */
public class EditImageView extends View {

	/**
	 * Replaced on each onDraw; the converters read it, so they map points through the transform of
	 * the last frame drawn.
	 */
	private Matrix currentMatrix;

	private ScaleGestureDetector _gestureDetector;

	private GestureDetector _dragDetector;

	private EditView editView;

	/**
	 * Set by EditView; setupMarkerRect, endModifyMode and onDraw call these, so they must be set
	 * before the first tap, pinch or drag.
	 */
	public EditView.VerticalListener verticalListener;
	public EditView.HorizontalListener horizontalListener;
	public EditView.DeleteListener deleteListener;

	public void setEditView(EditView editView){
		this.editView = editView;
	}

	private int touchSlop;

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_gestureDetector = new ScaleGestureDetector(context, _simpleListener);
		_dragDetector = new GestureDetector(context, new MyListener());
		// Movement shorter than the system touch slop counts as a tap, not as the start of a line.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBackgroundColor(GlobalObjects.backgroundColor);
	}

	/*
	 * 座標変換用
	 */
	private PointF convertToDisplayCoordinate(PointF src) {
		float[] dstArr = new float[2];
		currentMatrix.mapPoints(dstArr, new float[] { src.x, src.y });
		return new PointF(dstArr[0], dstArr[1]);
	}

	private PointF convertToImageCoordinate(PointF src) {
		// Inverting the drawn matrix turns a screen touch back into image coordinates, the reverse
		// of the mapping traced in onDraw.
		Matrix inverse = new Matrix();
		currentMatrix.invert(inverse);
		float[] dstArr = new float[2];
		inverse.mapPoints(dstArr, new float[] { src.x, src.y });
		return new PointF(dstArr[0], dstArr[1]);
	}

	// 選択中のマーカー(連結画像の座標)と、ハンドルで変えた範囲
	private DrawObject selectedMarker;
	/**
	 * A copy of the marker's range that the handles change; the marker itself is updated only in
	 * endModifyMode, and only when isModified is set.
	 */
	private RectF markerRect;
	private boolean isModified = false;

	private CheckObject targetCheckObject;

	// 一本指で引いている線(画面座標)
	private boolean inLine = false;
	private PointF lineStart;
	private PointF lineEnd;

	// 二本指の間は線を引かずにパンする
	private boolean inMulti = false;
	private PointF lastFocus;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Point point = GlobalObjects.getDisplaySize();

		canvas.save();
		// Translating to the centre, scaling and translating back scales about the display centre.
		// With a 1000-pixel-wide display, scale 2 and no offsets, image x 550 lands at (550 - 500)
		// * 2 + 500 = 600. The drag offsets are applied after the scale, so they are in image
		// units.
		canvas.translate(point.x / 2, point.y / 2);
		//画面中央を基準に拡大縮小
		canvas.scale(GlobalObjects.scaleFactor, GlobalObjects.scaleFactor);
		canvas.translate(-point.x / 2, -point.y / 2);
		// 編集にはフィルタ線がないので、ドラッグ分だけずらす
		canvas.translate(GlobalObjects.initialOffset.x + GlobalObjects.dragFactor.x,
				GlobalObjects.initialOffset.y + GlobalObjects.dragFactor.y);

		// Both coordinate converters read this snapshot of the last drawn frame.
		currentMatrix = new Matrix(canvas.getMatrix());

		GroupInterface targetGroup = GlobalObjects.targetGroup;
		// Without a cache, the group is asked to draw immediately for this view, and no bitmap is
		// painted this frame.
		if (!targetGroup.hasCache()) {
			Log.d("EditImageView", "No cache");
			targetGroup.immediatelyDraw(this);
		} else {
			// マーカーは半透明、チェックはそのまま見える画像
			Bitmap original = targetGroup.getUserConcatImage();
			canvas.drawBitmap(original, 0, 0, null);
		}
		// Restoring drops the image transform, so the line, rectangle and handle bars below are
		// drawn in raw screen pixels.
		canvas.restore();

		// 以下は画面座標で描く
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.BLUE);

		if (inLine) {
			canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, paint);
		}

		if (selectedMarker != null) {
			// The rectangle comes from markerRect, the edited copy, so handle moves show before
			// they are saved.
			PointF topLeft = convertToDisplayCoordinate(new PointF(markerRect.left, markerRect.top));
			PointF bottomRight = convertToDisplayCoordinate(new PointF(markerRect.right, markerRect.bottom));
			float centerX = (topLeft.x + bottomRight.x) / 2;
			float centerY = (topLeft.y + bottomRight.y) / 2;
			canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, paint);

			// 辺からハンドルまでのバー
			PointF v = verticalListener.getConnectionPoint();
			// The middle of the right edge joins the vertical handle and the middle of the bottom
			// edge joins the horizontal one, the same points setupMarkerRect used to place them.
			canvas.drawLine(bottomRight.x, centerY, v.x, v.y, paint);
			PointF h = horizontalListener.getConnectionPoint();
			canvas.drawLine(centerX, bottomRight.y, h.x, h.y, paint);
		}
	}

	private void setupMarkerRect(DrawObject marker){
		selectedMarker = marker;
		// Copying the range keeps handle drags off the marker until endModifyMode saves them.
		markerRect = new RectF(marker.range);
		isModified = false;

		PointF topLeft = convertToDisplayCoordinate(new PointF(markerRect.left, markerRect.top));
		PointF bottomRight = convertToDisplayCoordinate(new PointF(markerRect.right, markerRect.bottom));
		int centerX = (int) ((topLeft.x + bottomRight.x) / 2);
		int centerY = (int) ((topLeft.y + bottomRight.y) / 2);

		// The controls are placed in screen pixels from the current matrix: delete at the top-left
		// corner, vertical handle at the middle of the right edge, horizontal handle at the middle
		// of the bottom edge. They do not follow later pans or zooms, which is why those gestures
		// end the selection first.
		deleteListener.setVisible((int) topLeft.x, (int) topLeft.y);
		verticalListener.setVisible((int) bottomRight.x, centerY);
		horizontalListener.setVisible(centerX, (int) bottomRight.y);
	}

	private void setupCheckRect(CheckObject checkObj){
		targetCheckObject = checkObj;
		// Same place as in StudyImageView: above and left of the check, in screen coordinates.
		PointF point = new PointF(checkObj.checkPosition.x - SIZE - width_cross, checkObj.checkPosition.y - SIZE - height_cross);
		// The offsets are applied in image units before mapping: with SIZE 10 the point is 30 left
		// of and 40 above the check, which becomes 60 and 80 screen pixels at scale 2.
		point = convertToDisplayCoordinate(point);
		deleteListener.setVisible((int) point.x, (int) point.y);
		editView.selectCheckbox(checkObj, point);
	}

	/**
	 * The vertical handle moves the right edge; screen pixels become image pixels at the current
	 * scale.
	 */
	public void moveVertical(int diffX, int diffY){
		// Dividing by the scale turns screen pixels into image pixels, so a 40-pixel drag at scale
		// 2 widens the marker by 20. The width is then held at MARKER_MINIMUM_WIDTH or more, so
		// the right edge cannot pass the left one.
		markerRect.right += diffX / GlobalObjects.scaleFactor;
		if (markerRect.right < markerRect.left + GlobalObjects.MARKER_MINIMUM_WIDTH){
			markerRect.right = markerRect.left + GlobalObjects.MARKER_MINIMUM_WIDTH;
		}
		isModified = true;
		invalidate();
	}

	/**
	 * The horizontal handle moves the bottom edge.
	 */
	public void moveHorizontal(int diffX, int diffY){
		// As for the width, but on y; the height has the same minimum, MARKER_MINIMUM_WIDTH.
		markerRect.bottom += diffY / GlobalObjects.scaleFactor;
		if (markerRect.bottom < markerRect.top + GlobalObjects.MARKER_MINIMUM_WIDTH){
			markerRect.bottom = markerRect.top + GlobalObjects.MARKER_MINIMUM_WIDTH;
		}
		isModified = true;
		invalidate();
	}

	/**
	 * Saves a resized marker, then hides every control.
	 */
	public void endModifyMode(){
		// A selection that was not resized is dropped without writing back or redrawing the group.
		if (selectedMarker != null && isModified){
			GlobalObjects.targetGroup.updateMarker(selectedMarker, markerRect);
			GlobalObjects.targetGroup.refreshAndDraw(this);
		}
		// Both kinds of selection are cleared here, so calling this with nothing selected only
		// hides the controls and redraws.
		selectedMarker = null;
		markerRect = null;
		isModified = false;
		targetCheckObject = null;

		verticalListener.unsetVisible();
		horizontalListener.unsetVisible();
		deleteListener.unsetVisible();
		editView.hideControl();
		invalidate();
	}

	public void deleteObject(){
		GroupInterface targetGroup = GlobalObjects.targetGroup;
		// At most one of the two is set, because every tap first clears the selection through
		// endModifyMode.
		if (selectedMarker != null){
			targetGroup.deleteMarker(selectedMarker);
		} else if (targetCheckObject != null){
			targetGroup.deleteCheckObject(targetCheckObject);
		}
		// 削除したものは保存しない
		selectedMarker = null;
		targetCheckObject = null;
		endModifyMode();
		targetGroup.refreshAndDraw(this);
	}

	//タップ・ダブルタップを処理する。線とパンはonTouchEventで処理する
	private class MyListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 選択中なら終えてから、チェック、マーカーの順に探す。何もなければそのまま
			endModifyMode();

			// Hit tests run in image coordinates, so they match the stored check positions and
			// marker ranges at any zoom.
			PointF pointersInImage = convertToImageCoordinate(new PointF(e.getX(), e.getY()));
			GroupInterface targetGroup = GlobalObjects.targetGroup;
			// Checks are searched first, so where a check overlaps a marker the tap selects the
			// check.
			CheckObject cObj = targetGroup.selectCheckObject(pointersInImage);
			if (cObj != null){
				setupCheckRect(cObj);
			} else {
				DrawObject marker = targetGroup.selectMarker(pointersInImage);
				if (marker != null){
					setupMarkerRect(marker);
				}
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The first tap of a double tap also reaches onSingleTapUp and may select something;
			// this clears it before the check is added.
			endModifyMode();

			PointF pointersInImage = convertToImageCoordinate(new PointF(e.getX(), e.getY()));
			GlobalObjects.targetGroup.addCheckbox(pointersInImage);
			GlobalObjects.targetGroup.refreshAndDraw(EditImageView.this);
			return true;
		}
	}

	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Zooming moves the image under the controls, so any selection is ended before scaling
			// begins.
			endModifyMode();
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The shared scale is multiplied, so pinch steps compound: two steps of 1.1 give 1.21
			// times the earlier scale.
			GlobalObjects.scaleFactor *= detector.getScaleFactor();
			invalidate();
			return true;
		}
	};

	/**
	 * Centre of the fingers that stay down; a lifting finger is left out.
	 */
	private PointF getFocus(MotionEvent ev){
		// On ACTION_POINTER_UP the lifting finger is still in the event, so its index is skipped.
		// With fingers at x 100 and 300 and the second one lifting, the focus is 100, not 200. At
		// least one finger stays counted, because that action always carries two or more pointers.
		int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		float x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < ev.getPointerCount(); i++){
			if (i != skip){
				x += ev.getX(i);
				y += ev.getY(i);
				count++;
			}
		}
		return new PointF(x / count, y / count);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event before the switch below, so pinches and taps are
		// recognised alongside the line and pan tracking.
		_gestureDetector.onTouchEvent(ev);
		_dragDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			// Each new gesture starts as neither a line nor a pan; the down point is kept to
			// measure the slop.
			inLine = false;
			inMulti = false;
			lineStart = new PointF(ev.getX(), ev.getY());
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// 画像が動くので選択も終えて、下に続く
			endModifyMode();
		// POINTER_DOWN falls through to here, so adding or lifting any finger cancels the line,
		// enters pan mode and takes a new focus, which keeps the next move from jumping.
		case MotionEvent.ACTION_POINTER_UP:
			// 二本目の指で線は取りやめ、以後は指を離すまでパン
			inLine = false;
			inMulti = true;
			lastFocus = getFocus(ev);
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			if (inMulti){
				PointF focus = getFocus(ev);
				// Screen pixels become canvas units at the current scale, as in StudyImageView.
				GlobalObjects.dragFactor.offset((focus.x - lastFocus.x) / GlobalObjects.scaleFactor,
						(focus.y - lastFocus.y) / GlobalObjects.scaleFactor);
				// Keeping the new focus makes each move pan only by its own change.
				lastFocus = focus;
				invalidate();
			} else {
				// A line begins only once the finger has moved more than touchSlop from the down
				// point; until then a move leaves the view unchanged.
				if (!inLine && GlobalObjects.getDistance(lineStart.x, lineStart.y, ev.getX(), ev.getY()) > touchSlop){
					endModifyMode();
					inLine = true;
				}
				if (inLine){
					lineEnd = new PointF(ev.getX(), ev.getY());
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (inLine){
				inLine = false;
				// 連結画像の座標でマーカーを追加(文字に合わせるのはImageUtility.calcMarker)
				PointF start = convertToImageCoordinate(lineStart);
				PointF end = convertToImageCoordinate(new PointF(ev.getX(), ev.getY()));
				GlobalObjects.targetGroup.addMarker(start, end);
				GlobalObjects.targetGroup.refreshAndDraw(this);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the unfinished line without adding a marker.
			inLine = false;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * SIZE, width_cross and height_cross only offset the check's delete button, in image units.
	 */
	private static final int SIZE = 10;

	private static final int width_cross = 20;

	private static final int height_cross = 30;
}
