/*
 * Draws a row of small circles as a page indicator, filling the circle at selectedIndex and
 * outlining the others. Both constructors call init, which sets up two light-gray paints, a
 * fixed-size layout anchored bottom-center, and the dot geometry in pixels. onDraw then paints a
 * gray background and places the circles left to right.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CirclePageIndicator extends View
{
	/**
	 * With two dots, the centers fall at 15 dp and 40 dp, which fits the 55 dp width; a third dot
	 * at 65 dp would be drawn outside the view.
	 */
	private int count = 2;
	private float longOffset;
	private float shortOffset;
	private Paint mPaintPageFill;
	private Paint mPaintStroke;
	private float mRadius;
	private float dotSpacing;
	/**
	 * onDraw reads this value, and any value outside 0 to count-1 leaves every dot outlined.
	 */
	public int selectedIndex = 0;
	
	public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

	public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	private void init() {
        mPaintStroke = new Paint();
        mPaintStroke.setColor(Color.LTGRAY);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setAntiAlias(true);

        mPaintPageFill = new Paint();
        mPaintPageFill.setColor(Color.LTGRAY);
        mPaintPageFill.setAntiAlias(true);
        
        // The cast on the next line works because FrameLayout.LayoutParams extends
        // MarginLayoutParams.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(GlobalObjects.getPixelFromDP(55), GlobalObjects.getPixelFromDP(20), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ((ViewGroup.MarginLayoutParams)lp).setMargins(GlobalObjects.getPixelFromDP(5), GlobalObjects.getPixelFromDP(5), GlobalObjects.getPixelFromDP(5), GlobalObjects.getPixelFromDP(5));
        this.setLayoutParams(lp);
        
        //キャンバス上のドットの大きさを設定
        mRadius = GlobalObjects.getPixelFromDP(5);
        dotSpacing = mRadius * 5;
        
        //キャンバス上のドットの間隔を設定
        longOffset = GlobalObjects.getPixelFromDP(15);
        shortOffset = GlobalObjects.getPixelFromDP(10);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.GRAY);
		float strokeRadius = mRadius - mPaintStroke.getStrokeWidth() / 2.0f;
        
		for(int i = 0; i < count; i++) {
            // Centers step right by dotSpacing (5 dp × 5 = 25 dp), so index 1 sits at 15 + 25 = 40
            // dp. All dots share the vertical center of 10 dp, half the 20 dp height.
            float drawLong = longOffset + (i * dotSpacing);
            float drawshort = shortOffset;
            //選択されてるものか判定
            if(selectedIndex == i) {
            	canvas.drawCircle(drawLong, drawshort, mRadius, mPaintPageFill);	
            }else{
            	canvas.drawCircle(drawLong, drawshort, mRadius, mPaintStroke);
            }
        }
	}
}
