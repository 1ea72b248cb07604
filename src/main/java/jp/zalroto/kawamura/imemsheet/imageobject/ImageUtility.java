/*
 * Grayscale processing of Android bitmaps for scanned sheets: picking a threshold, binarizing, a
 * two-thread color filter, finding a marker's vertical extent, stacking two page images under a
 * previous-page banner, fitting sizes, subsampled loading, and drawing marker and checkbox
 * overlays. The pixel routines read an ARGB_8888 bitmap into an int array through an IntBuffer.
 * They compute a gray level with weights 77, 28 and 151, which sum to 256, so the level stays in
 * 0..255. Output routines write the array back and return an RGB_565 copy. calcOffset produces the
 * OffsetValues that concatBitmap must be given.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.util.Size;

/**
 * Image processing functions, including binarization and filtering
 * 
 */
public class ImageUtility {

	public static boolean BITMAP_TESTMODE = true;

	public static Bitmap bitmapImage(Bitmap b , int threshold) {
		return bitmapImage_o(b, threshold);
	}
	
	/**
	 * Returns the smallest gray level below which at least ratio of all pixels fall. It builds a
	 * 256-bin histogram and sums bins from 0 upward, so ratio must lie in 0..1 for the sum to be
	 * reached within the bins. The result is one past the last bin added, which fits the tn <
	 * threshold test in bitmapImage_o.
	 */
	public static int calcThreshold(Bitmap b, float ratio) {
		Bitmap argbCopy = b.copy(Bitmap.Config.ARGB_8888, true);
		int W = b.getWidth();
		int H = b.getHeight();

		int[] pixels = new int[W * H];
		IntBuffer intBuffer = IntBuffer.wrap(pixels);
		intBuffer.position(0);
		argbCopy.copyPixelsToBuffer(intBuffer);

		long[] histogram = new long[256];
		long pixel_count = 0;
		for (int i = 0; i < pixels.length; i++) {
			int target = pixels[i];
			int a = Color.blue(target);
			int b2 = Color.green(target);
			int c = Color.red(target);
			int tn = (a * 77 + b2 * 28 + c * 151) / 256;
			histogram[tn]++;
			pixel_count++;
		}
		
		
		long pixel_sum = 0;
		int threshold = 0;
		// Example: 1000 pixels, ratio 0.1, and bins 0 and 1 holding 50 and 60. After bin 0 the sum
		// is 50 < 100; after bin 1 it is 110, so the loop stops with threshold 2. A ratio of 0
		// skips the loop and returns 0.
		while (pixel_sum < (long)(pixel_count * ratio)) {
			pixel_sum += histogram[threshold];
			threshold++;
		}
		
		Log.d("ImageUtility", "Threshold=" + threshold);
		
		return threshold;
	}
	
	/**
	 * Binarize the picture.
	 * @param b The picture to convert
	 * @param threshold Gray level below which a pixel becomes black
	 * @return Converted Bitmap
	 */
	public static Bitmap bitmapImage_o(Bitmap b , int threshold) {
		// The ARGB_8888 copy gives one int per pixel for the buffer copy and leaves the input
		// bitmap as it was.
		Bitmap returnValue = b.copy(Bitmap.Config.ARGB_8888, true);
		int W = b.getWidth();
		int H = b.getHeight();

		int[] pixels = new int[W * H];

		IntBuffer intBuffer = IntBuffer.wrap(pixels);
		intBuffer.position(0);
		returnValue.copyPixelsToBuffer(intBuffer);

		for (int i = 0; i < pixels.length; i++) {
			int target = pixels[i];
			int a = Color.blue(target);
			int b2 = Color.green(target);
			int c = Color.red(target);
										
			int tn = (a * 77 + b2 * 28 + c * 151) / 256;

			// Threshold 0 makes every pixel white, and 256 makes every pixel black.
			if (tn < threshold)
				pixels[i] = Color.rgb(0, 0, 0);
			else
				pixels[i] = Color.rgb(255, 255, 255);
		}


		// Rewinds the buffer, because copyPixelsToBuffer advanced its position and
		// copyPixelsFromBuffer reads from the current position.
		intBuffer.position(0);
		returnValue.copyPixelsFromBuffer(intBuffer);
		
		// Convert to RGB_565 and release the working copy.
		Bitmap returnValue2 = returnValue.copy(Bitmap.Config.RGB_565, true); 
		// Only the RGB_565 copy may be used after this point, because the working bitmap is
		// recycled.
		returnValue.recycle();

		return returnValue2;
	}
	
	private static final int WINDOW_SIZE = 64;
	private static final int MINIMUM = 10;
	
	/**
	 * Each pixel is forced white, forced black or left at its gray level by FilterTask. Two worker
	 * threads each take half of the pixel array, and a latch is awaited before the result is
	 * written back. threshholdGreen is the gray cutoff for black and threshholdRed the cutoff for
	 * white. Their preset values also pick the tolerances passed to GlobalObjects.isGreen and
	 * isRed.
	 */
	public static Bitmap filterImage(GlobalObjects.FILTER_TYPE type, Bitmap b, int threshholdRed, int threshholdGreen) {
		long st =  System.currentTimeMillis();
		Bitmap returnValue = b.copy(Bitmap.Config.ARGB_8888, true);
		
		Log.d("filter_Image", String.valueOf((System.currentTimeMillis()-st)));
		int W = b.getWidth();
		int H = b.getHeight();
		
		int deltaGreen;
		
		int[] lut = new int[256];
		// Only the presets 20, 60 and 100 are mapped, to 20, 15 and 10, so a larger black cutoff
		// gets a smaller tolerance. Any other value gets 15.
		switch(threshholdGreen) {
		case 20:
			deltaGreen = 20;
			break;
		case 60:
			deltaGreen = 15;
			break;
		case 100:
			deltaGreen = 10;
			break;
		default:
			deltaGreen = 15;
			break;
		}
		int deltaRed;
		// Presets 140, 180 and 220 map to 10, 15 and 20, so a larger white cutoff gets a larger
		// tolerance. Other values get 15.
		switch(threshholdRed) {
		case 140:
			deltaRed = 10;
			break;
		case 180:
			deltaRed = 15;
			break;
		case 220:
			deltaRed = 20;
			break;
		default:
			deltaRed = 15;
			break;
		}
		
		int[] pixels = new int[W * H];
		for (int i = 0; i < 256; i++) lut[i] = i;
		
		Log.d("filterImage", "lut.end:"+String.valueOf((System.currentTimeMillis()-st)));

		IntBuffer intBuffer = IntBuffer.wrap(pixels);
		intBuffer.position(0);
		returnValue.copyPixelsToBuffer(intBuffer);
		
		Log.d("filterImage", "copyPixelsToBuffer:"+String.valueOf((System.currentTimeMillis()-st)));
		
		int THREADS = 2;
		try {
			// Example: 7 pixels with two threads gives blockLength 3, so the tasks cover [0,3) and
			// [3,7). Each task writes only its own range of the shared array.
			int blockLength = pixels.length / THREADS;
			CountDownLatch latch = new CountDownLatch(THREADS);
			FilterTask[] t = new FilterTask[THREADS];
			
			for (int i = 0 ; i < t.length; i++) {
				// The last task also takes the remainder of the division.
				t[i] = new FilterTask(latch, i*blockLength, (i == t.length - 1) ? pixels.length : (i+1)*blockLength);
				// Fields are set before start(), which makes them visible to the new thread;
				// pixels and lut are the same arrays for every task.
				t[i].pixels = pixels;
				t[i].type = type;
				t[i].deltaRed = deltaRed;
				t[i].deltaGreen = deltaGreen;
				t[i].threshholdGreen = threshholdGreen;
				t[i].threshholdRed = threshholdRed;
				t[i].lut = lut;
				t[i].start();
			}
			
			// Blocks until every task has counted down, so the array is complete before it is
			// copied back.
			latch.await();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("filterImage", "loop:"+String.valueOf((System.currentTimeMillis()-st)));
		
		intBuffer.position(0);
		returnValue.copyPixelsFromBuffer(intBuffer);
		Log.d("filterImage", "copy:"+String.valueOf((System.currentTimeMillis()-st)));

		// Convert to RGB_565 and release the working copy.
		Bitmap returnValue2 = returnValue.copy(Bitmap.Config.RGB_565, true); 
		Log.d("filterImage", "copy2:"+String.valueOf((System.currentTimeMillis()-st)));
		returnValue.recycle();

		return returnValue2;
	}

	/**
	 * Layout from calcOffset for concatBitmap: concatWidth and concatHeight are the output size. A
	 * is the top-left of the current image, B of the next image, and C of the previous-page
	 * banner.
	 */
	public static class OffsetValues {
		public int concatWidth;
		public int concatHeight;
		
		public int offsetAX;
		public int offsetAY;
		public int offsetBX;
		public int offsetBY;
		public int offsetCX;
		public int offsetCY;
	}

	public static final int PREV_HEIGHT = 150; // previous image will be located in this area.
	/**
	 * Gap between the current and next image and again below the next one; the banner's height is
	 * PREV_HEIGHT minus this value.
	 */
	public static final int MARGIN_SIZE = 50;


	/**
	 * Finds the vertical extent of a black stroke along the line from P1 to P2. For each column
	 * between the points it walks away from the line in both directions while pixels equal opaque
	 * Color.BLACK, so the bitmap is expected to be binarized. The Rect spans the points' x range.
	 * Its top is the smallest row reached upward and its bottom the largest row reached downward.
	 */
	public static Rect calcMarker(Bitmap data, PointF P1, PointF P2) {
		int MARGIN = 10;

		Point pLeft;
		Point pRight;

		if (P1.x < P2.x) {
			pLeft = GlobalObjects.castFrom(P1);
			pRight = GlobalObjects.castFrom(P2);
		} else {
			pLeft = GlobalObjects.castFrom(P2);
			pRight = GlobalObjects.castFrom(P1);
		}

		// Clamp the detection range to the bitmap.
		if (pLeft.x < 0) {
			pLeft.x = 0;
		}

		if (pRight.x > data.getWidth()) {
			pRight.x = data.getWidth();
		}

		
		float slope = (float) (pRight.y - pLeft.y)
				/ (float) (pRight.x - pLeft.x);
		// Caps each walk at a third of the horizontal span; for example, points at x 10 and 70
		// allow at most 20 steps per column.
		int stackNum = Math.abs(pRight.x - pLeft.x) / 3;

		int maxHeight = 0;
		int minHeight = data.getHeight();
		for (int i = pLeft.x; i < pRight.x; i++) {
			// Scan edges of the bounding box from above
			int top = (int) (pLeft.y + (i - pLeft.x) * slope + MARGIN);
			int max = top + stackNum;
			for (; top > 0 && top < data.getHeight() && top < max
					&& data.getPixel(i, top) == Color.BLACK; top++) {
			}
			if (maxHeight < top)
				maxHeight = top;

			// Scan edges of the bounding box from below
			int bottom = (int) (pLeft.y + (i - pLeft.x) * slope - MARGIN);
			int min = bottom - stackNum;
			for (; bottom > 0 && bottom < data.getHeight() && bottom > min
					&& data.getPixel(i, bottom) == Color.BLACK; bottom--) {
			}
			if (minHeight > bottom)
				minHeight = bottom;
		}

		Rect returnValue = new Rect(
				pLeft.x,
				minHeight,
				pRight.x,
				maxHeight);
		return returnValue;
	}
	/**
	 * Chooses which of five fixed cutoffs (88 to 168 in steps of 20) leaves the share of darker
	 * pixels closest to 10%, and returns the index 0..4, not a gray level.
	 */
	public static int autodetect2(Bitmap data) {
		Bitmap argbCopy = data.copy(Bitmap.Config.ARGB_8888, true);
		int W = data.getWidth();
		int H = data.getHeight();

		int[] pixels = new int[W * H];
		
		IntBuffer intBuffer = IntBuffer.wrap(pixels);
		intBuffer.position(0);
		argbCopy.copyPixelsToBuffer(intBuffer);
		int[] gray = new int[W * H];
		
		final int VAL = 5;
		int[] count = new int[VAL];

		
		int[] thresh = new int[VAL];
		
		thresh[0] = 88;
		thresh[1] = 108;
		thresh[2] = 128;
		thresh[3] = 148;
		thresh[4] = 168;
		for ( int i = 0; i < pixels.length; i++) {
			int target = pixels[i];
			int a = Color.blue(target);
			int b = Color.green(target);
			int c = Color.red(target);
										
			gray[i] = (a * 77 + b * 28 + c * 151) / 256;
			for (int j = 0 ; j < VAL; j++) {
				if (thresh[j] > gray[i]) {
					count[j]++;
				}
			}
		}
		
		float[] p = new float[VAL];
		float IDEALVALUE = 0.10f;
		for (int i = 0; i < VAL; i++) {
			p[i] = ((float)count[i]/(float)gray.length - IDEALVALUE) * ((float)count[i]/(float)gray.length - IDEALVALUE);
		}
		float min = Float.MAX_VALUE;
		int index = 0;
		// Example: shares 0.02, 0.06, 0.12, 0.30 and 0.50 give squared distances 0.0064, 0.0016,
		// 0.0004, 0.04 and 0.16, so index 2 wins. The strict test keeps the lower index on a tie.
		for (int i = 0 ; i < VAL; i++) {
			if (p[i] < min) {
				min = p[i];
				index = i;
			}
		}
		return index;
	}

	
	/**
	 * Scores the same five cutoffs by between-class separation, countBlack times countWhite times
	 * the squared difference of class means, and returns the index 0..4 of the best. Only RGB_565
	 * input is converted; other configs are read directly.
	 */
	public static int autodetect(Bitmap image) {
		Bitmap argbImage = null;
		if (image.getConfig().equals(Bitmap.Config.RGB_565)) {
			argbImage = image.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			argbImage = image;
		}
		int W = image.getWidth();
		int H = image.getHeight();

		int[] pixels = new int[W * H];
		
		IntBuffer intBuffer = IntBuffer.wrap(pixels);
		intBuffer.position(0);
		argbImage.copyPixelsToBuffer(intBuffer);

		
		int[] thresh = new int[5];
		
		thresh[0] = 88;
		thresh[1] = 108;
		thresh[2] = 128;
		thresh[3] = 148;
		thresh[4] = 168;

		int NUM_A = 5;
		int[] countBlack = new int[NUM_A];
		int[] countWhite = new int[NUM_A];
		// Sums of gray levels outgrow an int on a camera-sized image.
		long[] sumBlack = new long[NUM_A];
		long[] sumWhite = new long[NUM_A];
		
		for ( int i = 0; i < pixels.length; i++) {
			int target = pixels[i];
			int a = Color.blue(target);
			int b = Color.green(target);
			int c = Color.red(target);
										
			int tn = (a * 77 + b * 28 + c * 151) / 256;
			for (int j = 0 ; j < NUM_A; j++) {
				if (tn < thresh[j]) {
					countBlack[j]++;
					sumBlack[j] += tn;
				} else {
					countWhite[j]++;
					sumWhite[j] += tn;
				}
			}
		}
		float[] avg_b = new float[NUM_A];
		float[] avg_w = new float[NUM_A];
		for ( int i = 0; i < NUM_A; i++) {
			if (countBlack[i] != 0) {
				// Dividing the long sum by the count truncates the mean before it becomes a float.
				// An empty class gets 128, but its score is 0 anyway because its count factor is
				// 0.
				avg_b[i] = sumBlack[i] / countBlack[i];
			} else {
				avg_b[i] = 128;
			}
			if (countWhite[i] != 0) {
				avg_w[i] = sumWhite[i] / countWhite[i];
			} else {
				avg_w[i] = 128;
			}
		}
		
		float[] kekka = new float[NUM_A];
		for ( int j = 0; j < NUM_A; j++) {
			// Casting the first count to float makes the whole product float arithmetic, so two
			// large counts are not multiplied as ints. Example: 600 dark pixels of mean 40 and 400
			// light pixels of mean 200 score 600 × 400 × 160² = 6.144e9.
			kekka[j] = (float) countBlack[j] * countWhite[j] * (avg_b[j] - avg_w[j]) * (avg_b[j] - avg_w[j]);
		}
		float maxValue = 0.0f;
		int maxIndex = 0;
		// Because maxValue starts at 0 and the test is strict, a uniform image (every score 0)
		// returns index 0, and ties keep the lower index.
		for (int i = 0; i < NUM_A; i++) {
			if (kekka[i] > maxValue) {
				maxValue = kekka[i];
				maxIndex = i;
			}
		}
		
		for (int i = 0; i < NUM_A; i++) {
			Log.d("ImageUtility:kekka:"+0,"kekka="+kekka[i] + ",avg_b=" + avg_b[i] + ",num_b="+countBlack[i]+",avg_w="+avg_w[i] + ",num_w" + countWhite[i]);
		}
		return maxIndex;
	}
	/**
	 * Vertically concatenate the current and the next picture and put the previous picture above.
	 * @param curr The original Bitmap
	 * @param next The next Bitmap
	 * @param hasPrev Whether previous or not
	 * @param option Offset position for drawing
	 * @param use565 Create the result picture with ARGB_8888 or RGB_565
	 * @return concatenated Bitmap
	 */
	public static Bitmap concatBitmap(Bitmap curr, Bitmap next, boolean hasPrev,
			OffsetValues option, boolean use565) {
			
		// A missing next image becomes a transparent bitmap the size of curr, which draws nothing
		// over the background.
		if (next == null) {
			next = Bitmap.createBitmap(curr.getWidth(), curr.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Bitmap prevBitmap = BitmapFactory.decodeResource(GlobalObjects.getCurrentActivity().getResources(),R.drawable.prevpage);
		Bitmap newBitmap;
		if (use565 == true) {
			newBitmap = Bitmap.createBitmap(option.concatWidth, option.concatHeight,Bitmap.Config.RGB_565);
		} else {
			newBitmap = Bitmap.createBitmap(option.concatWidth, option.concatHeight,Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(newBitmap);	
		canvas.drawColor(GlobalObjects.backgroundColor);
		if (hasPrev == true) {
			// Stretches only the top-left 100×100 pixels of the drawable into a box between
			// offsetCX on each side and 100 rows high. The box is painted white first, so it shows
			// behind transparent parts of the drawable.
			Rect src = new Rect(0,0,100,100);
			Rect dst = new Rect(option.offsetCX,option.offsetCY,option.concatWidth - option.offsetCX,option.offsetCY + PREV_HEIGHT - MARGIN_SIZE);
			Paint whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
			canvas.drawRect(dst, whitePaint);
			canvas.drawBitmap(prevBitmap, src, dst, null);
		}
			
		canvas.drawBitmap(curr,option.offsetAX,option.offsetAY, null);
		canvas.drawBitmap(next,option.offsetBX,option.offsetBY, null);
		return newBitmap;
	}
	
	/**
	 * Calculate the drawing position of the bitmap for the size of the Bitmap, representing new image after vertically concatenating two images.
	 * @param curr Bitmap that will be drawn on upper side
	 * @param next Bitmap that will be drawn on lower side
	 * @return OffsetValues data for drawing two Bitmaps at the correct position
	 */
	public static OffsetValues calcOffset(Bitmap curr, Bitmap next) {
		// Example: curr 800×600 and next 600×400 give concatWidth 800, offsetAX 0, offsetBX 100
		// and offsetCX 0. They also give concatHeight 600+400+100+150 = 1250, offsetAY 150 and
		// offsetBY 800. Equal widths take the else branch, with every X offset 0.
		OffsetValues values = new OffsetValues();
		if (curr.getWidth() > next.getWidth()) {
			values.concatWidth = curr.getWidth();
			values.offsetAX = 0;
			values.offsetBX = (values.concatWidth - next.getWidth()) / 2;
			values.offsetCX = 0;
		} else {
			values.concatWidth = next.getWidth();
			values.offsetAX = (values.concatWidth - curr.getWidth()) / 2;
			values.offsetBX = 0;
			// offsetCX equals offsetAX in both branches, so the banner spans curr's horizontal
			// extent.
			values.offsetCX = (next.getWidth() - curr.getWidth()) / 2;				
		}
		
		// Both branches give the same layout from the top: a PREV_HEIGHT band, curr, a MARGIN_SIZE
		// gap, next, and another MARGIN_SIZE gap.
		if (curr.getHeight() > next.getHeight()) {
			values.concatHeight = curr.getHeight() + next.getHeight() + 2 * MARGIN_SIZE + PREV_HEIGHT;
			values.offsetAY = PREV_HEIGHT;
			values.offsetBY = curr.getHeight() + PREV_HEIGHT + MARGIN_SIZE;
			values.offsetCY =0;
		} else {
			values.concatHeight = curr.getHeight() + next.getHeight() + 2 * MARGIN_SIZE + PREV_HEIGHT;
			values.offsetAY = PREV_HEIGHT;
			values.offsetBY = curr.getHeight() + PREV_HEIGHT + MARGIN_SIZE;
			values.offsetCY =0;
		}
		return values;
	}
	
	/**
	 *  Resize an image to boxsize on the longest side.
	 * @param org Bitmap to resize
	 * @param boxsize Length of the longest side
	 * @return Resized Bitmap
	 */
	public static Bitmap fitsize(Bitmap org, int boxsize) {
		Size input = new Size();
		input.W = org.getWidth();
		input.H = org.getHeight();
		Size s = calcBox(input, boxsize);
		return Bitmap.createScaledBitmap(org, s.W, s.H, true); 
	}
	
	/**
	 * The longer side becomes boxsize, and the other keeps the aspect ratio by integer division,
	 * which truncates. A square takes the else branch. Example: 4000×3000 with boxsize 1024 gives
	 * 1024×768. Input must not be 0×0.
	 */
	public static Size calcBox(Size input, int boxsize) {
		Size s = new Size();
		if (input.W > input.H) {
			s.W = boxsize;
			s.H = (input.H * boxsize) / input.W;
		} else {
			s.W = (input.W * boxsize) / input.H;
			s.H = boxsize;
		}
  		return s;
	}
	
	/**
	 * Decodes in two passes. A bounds-only pass reads the size; then a second stream decodes with
	 * config cf, halving both dimensions when the longer side exceeds twice 1024 times the global
	 * scale ratio. Returns null on IOException or when decoding fails.
	 */
	public static Bitmap loadBitmap(File target, Bitmap.Config cf) {
		Bitmap imageObject = null;
		try {
			BitmapFactory.Options option	= new	BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
			// allocates no pixels.
			option.inJustDecodeBounds = true;
			InputStream canvasStream = new FileInputStream(target);
			BitmapFactory.decodeStream(canvasStream, null, option); // Dummy load。
			canvasStream.close();
			
			float bitmapSize;
			if (option.outHeight > option.outWidth) {
				bitmapSize = option.outHeight;
			} else {
				bitmapSize =option.outWidth;
			}
			float metric = 1024.0f * GlobalObjects.getScaleRatio();
			float ratio = bitmapSize / metric;
			InputStream canvasStream2 = new FileInputStream(target); // Need to re-fetch the stream
			Bitmap decoded;
			// A fresh Options drops inJustDecodeBounds, which would otherwise make this pass
			// return no bitmap.
			option = new	BitmapFactory.Options();
			// Example: with scale ratio 1.0, a 4000-pixel side gives 3.9, so the decode is about
			// 2000 pixels. A 2048-pixel side gives exactly 2.0 and is decoded at full size.
			if (ratio > 2.0f) {
				Log.d("ImageObject","sampleSize=2");
				option.inSampleSize = 2;
				option.inPreferredConfig = cf;
				decoded = BitmapFactory.decodeStream(canvasStream2, null, option); // 本読み

			} else {
				Log.d("ImageObject","sampleSize=0");
				option.inPreferredConfig = cf;
				decoded = BitmapFactory.decodeStream(canvasStream2, null, option); // 本読み
			}
			canvasStream2.close();
			imageObject = decoded;
			
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return imageObject;
	}
	protected static final int checkboxBorderColor = Color.BLACK;
	public static final int checkboxYellow = Color.YELLOW;
	public static final int checkboxBlue = Color.rgb(0, 250, 154);
	public static final int checkboxRed = Color.rgb(255, 127, 80);

	/**
	 * Circles are drawn with twice this radius, centered this far up and left of the check
	 * position.
	 */
	public static final int radius = 10;
	
	protected static final int markerColor = Color.rgb(153, 255,204);
	protected static final int markerSolidColor = Color.rgb(0, 143,133);
	protected static final int markerBorderColor = Color.DKGRAY;

	/**
	 * Draws onto b itself, which must be mutable for Canvas, and returns it. Each range is scaled
	 * by the global scale ratio and gets a dark-gray 2-pixel rounded outline plus a translucent
	 * fill.
	 */
	public static Bitmap drawUserMarker(
			Bitmap b,
			MarkerData  markerData
			) {
		Canvas	 canvas	= new Canvas(b);
		for (int i = 0; i < markerData.data.size(); i++) {
			DrawObject data = markerData.data.get(i);
			Paint	linePaint = null;
			linePaint	= new Paint();
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2);
			linePaint.setColor(markerBorderColor);
			float s = GlobalObjects.getScaleRatio();
			 RectF r = new RectF (data.range.left * s,data.range.top * s,data.range.right * s,data.range.bottom * s);
			canvas.drawRoundRect(r, 8, 8,linePaint);
			
			linePaint =new	Paint();
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setColor(markerColor);
			// Must follow setColor, which also replaces alpha; 50 of 255 keeps the page visible
			// through the fill.
			linePaint.setAlpha(50);
			canvas.drawRoundRect(r, 8,8,linePaint);
		}
		return b;
	}

	/**
	 * Uses the same scaling as drawUserMarker, but paints each range with an opaque fill and no
	 * outline, covering what lies beneath.
	 */
	public static Bitmap drawFilterMarker(
			Bitmap b,
			MarkerData markerData
			) {
		Canvas	 canvas	= new Canvas(b);
		
		for (int i = 0; i < markerData.data.size(); i++) {
			DrawObject data = markerData.data.get(i);
			Paint	linePaint = null;
			float s = GlobalObjects.getScaleRatio();
			 RectF r = new RectF (data.range.left * s,data.range.top * s,data.range.right * s,data.range.bottom * s);
			 
			linePaint =new	Paint();
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setColor(markerSolidColor);
			canvas.drawRoundRect(r, 8,8,linePaint);
		}
		return b;
	}
	
	public static Bitmap drawCheckbox(
			Bitmap b,
			ArrayList<CheckObject> checkObjects
			) {
		Canvas	 canvas	= new Canvas(b);
		for (int i = 0; i < checkObjects.size(); i++) {
			CheckObject target = checkObjects.get(i);
			
			drawCheckboxOne(canvas, target);
		}
		
		return b;
	}
	/**
	 * Type 0, 1 or 2 picks the fill color, and any other type keeps the Paint's default color.
	 */
	private static void drawCheckboxOne(Canvas canvas, CheckObject target) {
		Paint paint;
		paint = new Paint();
		float s = GlobalObjects.getScaleRatio();
		PointF newPoint = new PointF(target.checkPosition.x * s , target.checkPosition.y * s);   
		switch (target.type) {
		case 0: paint.setColor(checkboxYellow); break;
		case 1: paint.setColor(checkboxRed); break;
		case 2: paint.setColor(checkboxBlue); break;
		default: break;
		}
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawCircle(newPoint.x - radius, newPoint.y - radius, radius * 2,
				paint);
		
		// Reuses the same Paint for a 4-pixel outline on the same circle, drawn after the fill so
		// it stays on top.
		paint.setColor(checkboxBorderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		canvas.drawCircle(newPoint.x - radius, newPoint.y - radius, radius * 2,
				paint);

		// Decodes the check image and scales it to a 13 dp square on each call. Its top-left is
		// placed 2×radius+6 pixels up and left of the check position.
		Bitmap checkImage = BitmapFactory.decodeResource(
				GlobalObjects.getCurrentActivity().getResources(), R.drawable.checkbox);
		int metric = GlobalObjects.getPixelFromDP(13f);
		Bitmap scaledImage = Bitmap.createScaledBitmap(checkImage, metric, metric, false);

		canvas.drawBitmap(scaledImage, newPoint.x - 2 * radius - 6, newPoint.y - 2 * radius - 6, paint);
	}

	private static void drawCheckboxAt(
			Canvas canvas,
			int x,
			int y,
			int type
			) {
		Paint paint;
		paint = new Paint();
		switch (type) {
		case 0: paint.setColor(checkboxYellow); break;
		case 1: paint.setColor(checkboxRed); break;
		case 2: paint.setColor(checkboxBlue); break;
		default: break;
		}
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawCircle(x - radius, y - radius, radius * 2,
				paint);
	}

	/**
	 * Filters the range [start, end) of the shared array in place and counts the latch down when
	 * done.
	 */
	private static class FilterTask extends Thread{
		public int deltaRed;
		public int deltaGreen;
		public int threshholdGreen;
		public int threshholdRed;
		public int[] pixels;
		int start;
		int end;
		private CountDownLatch latch;
		public int[] lut;
		GlobalObjects.FILTER_TYPE type;
		
		public FilterTask(CountDownLatch l, int start, int end) {
			this.latch = l;
			this.start = start;
			this.end = end;
		}
		
		public void run() {
			int a = 0;
			int b = 0;
			int c = 0;
			
			String ID = String.valueOf(start);
			Log.d("ImageUtility","Task[" + ID + "] start");
			for (int i = start; i < end; i++) {
				int target = pixels[i];
				
				// RED_FILTER feeds blue, green and red as a, b and c, and GREEN_FILTER swaps the
				// first two. This decides which channels get the weights 77 and 28 and the order
				// isRed and isGreen see.
				switch (type) {
				case RED_FILTER:
					a = Color.blue(target);
					b = Color.green(target);
					c = Color.red(target);
					break;
				case GREEN_FILTER:
					a = Color.green(target);
					b = Color.blue(target);
					c = Color.red(target);
					break;
				default:
					break;
				}
				
				int gray = lut[(a * 77 + b * 28 + c * 151) / 256];

				int tor,tog,tob;
				// Tests run in priority order, so a color match wins over the gray cutoffs.
				// Example with threshholdRed 180, threshholdGreen 60 and no color match: gray 200
				// becomes white, 40 becomes black, and 120 stays 120.
				if (GlobalObjects.isRed(a, b, c, deltaRed)) { // Red whitening
					tor = 255;
					tog = 255;
					tob = 255;
				} else if (GlobalObjects.isGreen(a, b, c, deltaGreen)) {
					tor = 0; // Image of checkbox
					tog = 0;
					tob = 0;
				} else if (gray > threshholdRed) {
					tor = 255;
					tog = 255;
					tob = 255;
				} else if (gray < threshholdGreen) {
					tor = 0;
					tog = 0;
					tob = 0;
				} else {
					tor = gray;
					tog = gray;
					tob = gray;
				}
				
				pixels[i] = Color.rgb(tor, tog, tob);
			}
			Log.d("ImageUtility","Task[" + ID + "] end");
			latch.countDown();
		}
	}
}
