/*
 * Abstract Runnable that stores what a bar animation needs, namely the screen state flag, the
 * bar's start and end Y positions, the view, and the scheduler and handler given by the caller, so
 * subclasses can step it over FRAME frames.
 */
package jp.zalroto.kawamura.imemsheet.imageview;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.ScheduledExecutorService;

public abstract class AnimationTask implements Runnable {
	
	protected ScheduledExecutorService ses;
	protected Handler h;
	//スクリーンの状態遷移
	protected boolean loadFlg;
	//遷移元のバーの位置
	protected float fromY;
	//遷移先のバーの位置
	protected float toY;
	//アニメーションのフレーム数
	protected static final int FRAME = 30;
	protected int num = 0;
	protected View parentView;
	
	public AnimationTask(boolean putLoadFlg,View putView,float putFromY,float putToY,ScheduledExecutorService putSes,Handler putH){
		loadFlg = putLoadFlg;
		parentView = putView;
		fromY = putFromY;
		toY = putToY;
		ses = putSes;
		h = putH;
	}
}
