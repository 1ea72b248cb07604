/*
 * Draws the target group's unfiltered image inside a circle around the last pressed point, using
 * the same transform as StudyImageView, and rings it with a grey border. press stores the point
 * and asks for a redraw. onDraw reads the zoom, drag, initial offset and filter position from
 * GlobalObjects each time, so the lens follows the shared view state.
 */
package jp.zalroto.kawamura.imemsheet.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.GroupInterface;

/**
 * 長押しで指の位置に出る丸いルーペ。StudyImageViewと同じ位置・倍率でフィルタなしの画像を描くので、
 * シートで隠れた文字が読める。
 */
public class RoundedImageView extends View {
	/**
	 * Given in dp and converted by getPixelFromDP on each draw.
	 */
	private static final int RADIUS = 60;	// DP

	private float pressX, pressY;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 指の位置(StudyImageViewの座標)を設定して描き直す
	 */
	public void press(float x, float y) {
		pressX = x;
		pressY = y;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		GroupInterface targetGroup = GlobalObjects.targetGroup;
		// StudyImageViewと同じく、キャッシュができるまでは描かない
		if (!targetGroup.hasCache()) {
			return;
		}
		Bitmap original = targetGroup.getUserConcatImage();

		int r = GlobalObjects.getPixelFromDP(RADIUS);
		Path circle = new Path();
		circle.addCircle(pressX, pressY, r, Path.Direction.CW);

		canvas.save();
		// Clipping to the circle limits the background fill and the bitmap to the lens; restore
		// then lifts the clip before the border is drawn.
		canvas.clipPath(circle);
		canvas.drawColor(GlobalObjects.backgroundColor);

		// StudyImageView.onDrawと同じ変換: 画面中央を基準に拡大縮小し、フィルタ位置とドラッグ分を足す
		Point point = GlobalObjects.getDisplaySize();
		float scale = GlobalObjects.scaleFactor;
		float halfHeight = point.y / 2;
		// The filter shift is divided by the scale so that it stays in image units after scaling.
		// With a 2000-pixel-tall display, scale 2 and filter position 0, bpos = (1000 * 2 - 1000 +
		// 0) / 2 = 500.
		float bpos = (halfHeight * scale - halfHeight + GlobalObjects.getFilterPosition()) / scale;
		canvas.translate(point.x / 2, point.y / 2);
		canvas.scale(scale, scale);
		canvas.translate(-point.x / 2, -point.y / 2);
		canvas.translate(GlobalObjects.initialOffset.x + GlobalObjects.dragFactor.x,
				GlobalObjects.initialOffset.y + GlobalObjects.dragFactor.y + bpos);

		canvas.drawBitmap(original, 0, 0, null);
		canvas.restore();

		// 縁取り
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GlobalObjects.getPixelFromDP(2));
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(pressX, pressY, r, paint);
	}
}
