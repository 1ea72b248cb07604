/*
 * Turns a photo into a high-contrast sheet: pixels whose hue passes the red or green test get
 * their colour pushed, and every other pixel becomes grey with its contrast stretched. It does
 * this block by block over a 32×32 grid. convert copies the pixels into the shared pixels array
 * and runs four TaskA threads to build per-block brightness histograms. It then derives each
 * block's most common and lowest brightness, averages those over neighbouring blocks, and runs
 * four TaskB threads to rewrite pixels before copying them back into the bitmap. An optional gamma
 * step can first curve the red-side or green-side channel.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.IntBuffer;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class VividConverter {
	
	//画像をBLOCK_NUM×BLOCK_NUMの領域に分け、領域毎に背景処理を行う。
	//1ブロックの大きさ
	private static float BLOCK_SIZE_W;
	private static float BLOCK_SIZE_H;
	//分割するブロックの数
	private static int BLOCK_NUM = 32;
	//平均化に使う周囲ブロックの範囲(-A〜A-1)
	private static int A = 3;
	//画素データ
	private int[] pixels;
	private int width;
	private int height;
	/**
	 * Pixel count per block and per brightness level, indexed [column block][row block][0..255].
	 */
	private int[][][] partHist;
	/**
	 * Most frequent brightness (the background level) of each block.
	 */
	private int[][] backgroundValue;
	/**
	 * Lowest brightness present in each block, or 256 when the block holds no pixels.
	 */
	private int[][] minValue;
	private float[][] bgAverage;
	private float[][] minAverage;
	private static int DELTA_RED = 20;
	private static int DELTA_GREEN = 20;
	
	public VividConverter(){
		backgroundValue = new int[BLOCK_NUM][BLOCK_NUM];
		minValue = new int[BLOCK_NUM][BLOCK_NUM];
		bgAverage = new float[BLOCK_NUM][BLOCK_NUM];
		minAverage = new float[BLOCK_NUM][BLOCK_NUM];
	}
	
	//ブロック座標を保持するインナークラス
	private static class XY{
		int X;
		int Y;
	}
	
	/**
	 * Maps a flat pixel index to its block; e.g. w=640 with 32 blocks gives a block width of 20,
	 * so index 1300 is x=20, y=2, block X=1, Y=0.
	 */
	private static XY calcXY(int index,int w){
		XY xy = new XY();
		int y = index / w;
		int x = index % w;
		xy.X = (int) Math.floor(x / BLOCK_SIZE_W);
		xy.Y = (int) Math.floor(y / BLOCK_SIZE_H);
		return xy;
	}
	
	//色が0〜255の範囲に収まるようにする
	private static int inRange(int a){
		if(a>255) a=255;
		else if(a<0)a=0;
		return a;
	}
	
	//ガンマ変換
	public static Bitmap gamma(Bitmap bmp,int gammaMode ) {
		Bitmap returnValue = bmp;
		int[] lut = new int[256];
		float gm = 0;
		int r = 0;
		int g = 0;
		int b = 0;
		boolean forRed;
		
		int corrected = 0;
		// copyPixelsToBuffer fills one int per pixel only for a 32-bit config, so RGB_565 input is
		// copied to ARGB_8888 first.
		if(bmp.getConfig().equals(Bitmap.Config.RGB_565)){
			returnValue = bmp.copy(Bitmap.Config.ARGB_8888, true);
			Log.d("VividConverter", "argument is RGB565.Copy It!");
		}
		//負の値は赤側、正の値は緑側のチャンネルにガンマ変換を掛ける
		switch (gammaMode) {
		case -2:
			gm = 2.2f;
			forRed = true;
			break;
		case -1:
			gm = 1.5f;
			forRed = true;
			break;
		case 2:
			gm = 2.2f;
			forRed = false;
			break;
		case 1:
			gm = 1.5f;
			forRed = false;
			break;
		default:
			return bmp;
		}
		
		//正規化された実数
		double normalized = 1.0;
		// Gamma values above 1 darken the mid-tones; with gm 2.2, entry 128 becomes (128/255)^2.2
		// × 255 ≈ 55 after truncation.
		for (int i=0; i<256 ; i++)
		{
			normalized  = i / 255.0;
			corrected = (int) (Math.pow(normalized, gm) * 255.0);
			lut[i] = corrected;
		}
		
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixel = new int[w*h];
		IntBuffer buffer = IntBuffer.wrap(pixel);
		buffer.position(0);
		returnValue.copyPixelsToBuffer(buffer);
		// Only the channel chosen by forRed goes through the table, and each value is written back
		// to the same position it was read from.
		for (int i =0; i<pixel.length;i++)
		{
			int dotColor = pixel[i];
			r = Color.blue(dotColor);
			g = Color.green(dotColor);
			b = Color.red(dotColor);
			if(forRed){
				r = lut[r];
			} else {
				g = lut[g];
			}
			pixel[i] = Color.rgb(b, g, r);
		}
		buffer.position(0);
		returnValue.copyPixelsFromBuffer(buffer);
		return returnValue;
	}
	
	public Bitmap convert(Bitmap bmp,ProgressDialog pd,int gammaMode){
		// gamma returns the bitmap unchanged for an unknown mode, so this then behaves like the
		// two-argument convert.
		Bitmap gammaBmp = gamma(bmp, gammaMode);
		return convert(gammaBmp, pd);
	}
	
	public Bitmap convert(Bitmap bmp,ProgressDialog pd) {
		Bitmap returnValue = bmp;
		if(bmp.getConfig().equals(Bitmap.Config.RGB_565)){
			returnValue = bmp.copy(Bitmap.Config.ARGB_8888, true);
			Log.d("VividConverter", "argument is RGB565.Copy It!");
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Thread[] thread;
		
		width = w;
		height = h;
		// Fractional block sizes keep every pixel inside block 0..31; e.g. a 1000-pixel width
		// gives 31.25 pixels per block.
		BLOCK_SIZE_W = (float)w / (float)BLOCK_NUM;
		BLOCK_SIZE_H = (float)h / (float)BLOCK_NUM;
		pixels = new int[w*h];
		
		//bmpからpixels配列にデータを転送
		IntBuffer buffer = IntBuffer.wrap(pixels);
		
		buffer.position(0);
		returnValue.copyPixelsToBuffer(buffer);
		partHist = new int[BLOCK_NUM][BLOCK_NUM][256];
		
		//背景輝度判断
		
		for(int i=0;i<BLOCK_NUM;i++){
			for(int j=0;j<BLOCK_NUM;j++){
				// A block that receives no pixels keeps this value, because the mode search below
				// never replaces it.
				backgroundValue[i][j] = Integer.MAX_VALUE;
			}
		}
		
		float progMaxValue = pixels.length * 2.0f;
		//Histogram作成				
		thread = new Thread[4];
		// Each thread gets a contiguous range of pixel indices; e.g. 1001 pixels gives ranges of
		// 250, 250, 250 and 251.
		int taskLen = pixels.length / 4;
		thread[0] = new TaskA(0,taskLen,pd);
		thread[1] = new TaskA(taskLen,taskLen,null);
		thread[2] = new TaskA(taskLen*2,taskLen,null);
		// The last task also takes the pixels left over by the division.
		thread[3] = new TaskA(taskLen*3,pixels.length - taskLen*3,null);
		thread[0].start();
		thread[1].start();
		thread[2].start();
		thread[3].start();
		try {
			for(Thread task :thread){
				task.join();
			}
		} catch (InterruptedException e) {
			GlobalObjects.errorMessage(e.toString());
		}
		for(int i=0;i< BLOCK_NUM;i++){
			for(int j=0;j<BLOCK_NUM;j++){
				int count = 0;
				// The strict comparison keeps the lowest brightness level when two levels share
				// the top count.
				for(int idx =0;idx<256;idx++){
					if(count < partHist[i][j][idx]){
						count = partHist[i][j][idx];
						backgroundValue[i][j] = idx;
					}
				}
				for(int idx = 0;idx <256;idx++){
					if(partHist[i][j][idx] != 0){
						minValue[i][j] = idx;
						break;
					} else if (idx == 255){
						//画素が無いブロックは256とする
						minValue[i][j] = 256;
					}
				}
			}
		}
		//地域偏差を周囲のブロックで平均化 
		for(int i=0;i<BLOCK_NUM;i++){
			for(int j=0;j<BLOCK_NUM;j++){
				int backC=0;
				int minC=0;
				int count = 0;
				// The window spans offsets -3 to 2 and is clipped at the grid edge, so block (0,0)
				// averages 3×3=9 blocks while inner blocks average 36.
				for(int a = -A ;a<A;a++){
					for(int b = -A; b<A;b++){
						if((i+a) >=0 && (i + a) < BLOCK_NUM
								&& (j+b) >=0 && (j+b) < BLOCK_NUM){
							count++;
							backC += backgroundValue[i + a][j + b];
							minC += minValue[i + a][j + b];
						}
					}
				}
				bgAverage[i][j] = (float)backC / (float)count;
				minAverage[i][j] = (float)minC / (float)count;
			}
		}
		
		//描画計算
		thread = new Thread[4];
		// The same index ranges as the histogram pass are reused, which is why taskLen is not
		// recomputed.
		thread[0] = new TaskB(0,taskLen,pd);
		thread[1] = new TaskB(taskLen,taskLen,null);
		thread[2] = new TaskB(taskLen*2,taskLen,null);
		thread[3] = new TaskB(taskLen*3,pixels.length - taskLen*3,null);
		thread[0].start();
		thread[1].start();
		thread[2].start();
		thread[3].start();
		try{
			for(Thread task :thread ){
				task.join();
			}
		} catch (InterruptedException e){

		}
		//pixels配列からbmpにデータを書き戻す
		buffer.position(0);
		returnValue.copyPixelsFromBuffer(buffer);
		return returnValue;
		
	
	}
	
	/*
	 * Histgram作成
	 * 画素を4スレッドに分けて処理する。
	 */
	private class TaskA extends Thread{
		private ProgressDialog pd;
		private int start;
		private int length;
		public TaskA(int putStart,int putLength,ProgressDialog putPd){
			start = putStart;
			length = putLength;
			pd = putPd;
		}
		@Override
		public void run(){
			// Doubling the length makes the first pass report 0–50%: the thread given the dialog
			// starts at 0, so i/(2·length) reaches 0.5 at the end of its range.
			float dlength = length*2f;
			int value;
			for(int i=start;i< start+length;i++){
				//画素データ抽出
				int dotColor = pixels[i];
				int r = Color.blue(dotColor);
				int g = Color.green(dotColor);
				int b = Color.red(dotColor);
				// The weights 77+151+28 add up to 256, so dividing by 256 gives a brightness from
				// 0 to 255.
				value = (r * 77 + g * 151 + b * 28) / 256;
				XY xy = calcXY(i, width);
				try {
					partHist[xy.X][xy.Y][value]++;
					if(pd != null && i % 10000 == 0){
						int prog = (int) ((float)i / dlength * 100f);
						pd.setProgress(prog);	
					}
				} catch(ArrayIndexOutOfBoundsException e){
					String error = String.format("Len=%d,w=%d,h=%d,BS_W=%f,BS_H=%f",pixels.length,width,height,BLOCK_SIZE_W,BLOCK_SIZE_H);
					Log.d("Error!",error);
					throw e;
				}
			}			
		}
		
	}
	/*
	 * 描画計算
	 * 画素を4スレッドに分けて処理する。
	 */
	private class TaskB extends Thread{
		private ProgressDialog pd;
		private int start;
		private int length;
		public TaskB(int putStart,int putLength,ProgressDialog putPd){
			start = putStart;
			length = putLength;
			pd = putPd;
		}
		@Override
		public void run(){
			float dlength = length * 2f;
			
			for(int i=start;i<start+length;i++){
				XY xy = calcXY(i, width);
				
				float ave = bgAverage[xy.X][xy.Y];
				float minAve = minAverage[xy.X][xy.Y];
				// The stretch maps the averaged minimum to 0 and spreads up to the averaged
				// background across 256 levels; e.g. minAve 40, ave 200, brightness 120 gives
				// 80×256/160 = 128.
				float dif = (ave - minAve);
				int dotColor = pixels[i];
				int r = Color.blue(dotColor);
				int g = Color.green(dotColor);
				int b = Color.red(dotColor);
				//明度
				int brightness = (r * 77 + g * 151 + b * 28) / 256;
				//コントラスト補正 (a block of one brightness has no contrast to stretch)
				int stretched = dif == 0 ? brightness : inRange((int)((brightness - minAve) *256f/dif));
				
				if(GlobalObjects.isRed(r, b, g, DELTA_RED)){		 
					//赤色抽出(画素は元の色のまま)
					g = inRange((int)(g * 0.9));
					r = inRange((int)(r * 1.5));
					b = inRange((int)(b * 0.9));
				} else if(GlobalObjects.isGreen(r, g, b, DELTA_GREEN)){
					//緑色抽出・緑色強調
					g = inRange((int)(g * 1.5));
					r = inRange((int)(r * 0.9));
					b = inRange((int)(b * 0.9));
					// Written back in the order read, as in gamma.
					pixels[i] = Color.rgb(b, g, r);
				} else {
					//白黒化
					pixels[i] = Color.rgb(stretched, stretched, stretched);
				}
				
				if(pd != null && i % 10000 == 0){
					// Adding length shifts this second pass into the 50–100% half of the dialog.
					float progressFloat = (float)(i+length)/dlength;
					int progress = (int)(progressFloat * 100f);
					pd.setProgress(progress);
				}
			}
		}
	}
	

}
