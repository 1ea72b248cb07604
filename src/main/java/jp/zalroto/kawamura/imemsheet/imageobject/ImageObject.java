/*
 * Wraps one image file and lazily builds four cached bitmaps from it. They are a scaled and
 * rotated original, a "vivid" version made by VividConverter and kept on disk beside the source
 * with a .viv extension, a user view with markers and checkboxes drawn on the original, and a
 * filter view drawn on either the original or the vivid image. Each public getter builds its
 * bitmap on first call under the instance monitor, and clearCache drops the references. Decodes
 * that can run out of memory are serialized through a static lock shared by every instance.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class ImageObject extends AbstractObject {

	private static final String TAG = "ImageObject";

	/**
	 * Static, so heavy decodes are serialized across all ImageObject instances rather than per
	 * object.
	 */
	private static final Object lock = new Object();

	private Bitmap originalImage, filterImage, userImage, vividImage;

	public ImageObject(File file) {
		super(file);
	}

	private Bitmap setupOriginalImage() {
		try {
			InputStream in = new FileInputStream(targetFile);
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			imageOptions.inPreferredConfig = Config.RGB_565;

			Bitmap org = BitmapFactory.decodeStream(in, null, imageOptions);
			int imgW = org.getWidth();
			int imgH = org.getHeight();
			// Example: a scale ratio of 1.5 gives a box of 1536, so a 3000x2000 source becomes
			// 1536x1024 (1536*2000/3000, integer division).
			int boxsize = (int) (1024.0F * GlobalObjects
					.getScaleRatio());

			int toW, toH;
			// The longer side is fitted to the box; a square image takes the else branch and both
			// sides become boxsize.
			if (imgW > imgH) {
				toW = boxsize;
				toH = boxsize * imgH / imgW;
			} else {
				toH = boxsize;
				toW = boxsize * imgW / imgH;
			}
			Bitmap scaled = Bitmap.createScaledBitmap(org, toW, toH, true);
			Matrix matrix = new Matrix();
			matrix.postRotate(rotateAngle);
			in.close();
			org.recycle();
			// Rotation runs after scaling so it works on the smaller bitmap; a 90 degree angle
			// swaps the output's width and height.
			Bitmap bitmap = Bitmap.createBitmap(scaled, 0, 0, toW, toH, matrix,
					true);

			Log.d(TAG, bitmap.getConfig().toString());
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Bitmap loadScaledBitmap(File imageFile) {
		Bitmap bitmap = null;
		try {

			InputStream in = new FileInputStream(imageFile);
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			imageOptions.inPreferredConfig = Config.RGB_565;
			FlushedInputStream fis = new FlushedInputStream(in);
			Bitmap org;
			// The decode shares the static lock with createVividImage and createThumbnail so two
			// large decodes never overlap.
			synchronized (lock) {
				// OOM対策
				org = BitmapFactory.decodeStream(fis, null, imageOptions);
			}
			fis.close();
			in.close();

			// On a failed decode, the vivid file is rewritten from the source and the file is read
			// again at inSampleSize 2, which halves each dimension.
			if (org == null) {
				Log.d(TAG, "Retry");
				// memory保存
				imageOptions.inSampleSize = 2;
				createVividImage(null);
				in = new FileInputStream(imageFile);
				fis = new FlushedInputStream(in);
				org = BitmapFactory.decodeStream(fis, null, imageOptions);
				fis.close();
				in.close();
			}

			// Same box size as setupOriginalImage, so vivid and original bitmaps are sized against
			// the same limit.
			int boxsize = (int) (1024.0F * GlobalObjects
					.getScaleRatio());
			bitmap = ImageUtility.fitsize(org, boxsize);
			// TODO:メモリリークしているかも.orgとbitmapのrecycle

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public void createVividImage(ProgressDialog pd) {
		createVividImage(pd, 0);
	}

	/**
	 * Decodes the full unrotated source, converts it with the optional progress dialog and type,
	 * and writes the result as a PNG at quality 100 into the .viv file. On an IOException the
	 * partly written file is deleted so setupVividImage will not load it.
	 */
	public void createVividImage(ProgressDialog pd, int type) {
		File vividFile = getVividFile();
		Bitmap original;

		// OOM対策 ローカルからロード
		synchronized (lock) {
			// At or below 256 the loader is ImageUtility.loadBitmap with ARGB_8888; above it,
			// BitmapFactory's default options are used.
			if (GlobalObjects.getMemorySize() <= 256) {
				// low
				original = ImageUtility.loadBitmap(targetFile, Config.ARGB_8888);
			} else {
				// normal, hi
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					InputStream in = new FileInputStream(targetFile);
					original = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					original = null;
				}
			}
		}

		try {
			VividConverter vc = new VividConverter();
			Bitmap vividImage = vc.convert(original, pd, type);

			FileOutputStream fos = new FileOutputStream(vividFile);
			vividImage.compress(CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			vividImage.recycle();

			Log.d(TAG, "save VividFile:" + name);
		} catch (IOException e) {
			Log.d(TAG, "cannot save vividfile:" + e.getMessage());
			vividFile.delete();
		}

	}

	/**
	 * A missing or unreadable vivid file is regenerated and the method runs again; when the file
	 * cannot be written, the original image stands in for it.
	 */
	private Bitmap setupVividImage() {
		Bitmap bitmap;
		File vividFile = getVividFile();

		if (vividFile.exists()) {
			Log.d(TAG, "VividFile exists." + name);

			// A null result is treated as a corrupt file: it is deleted and rebuilt, then the
			// method recurses.
			Bitmap loaded = loadScaledBitmap(getVividFile());

			if (loaded == null) {
				Log.d(TAG, "ファイルが壊れている。");
				// ファイル消す
				vividFile.delete();
				// 新しく作り直し
				createVividImage(null);

				// もっかいsetup
				bitmap = setupVividImage();
			} else {
				// The stored vivid image is built from the unrotated source, so rotateAngle is
				// applied here on each load.
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateAngle);
				bitmap = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded
						.getHeight(), matrix, true);
			}
		} else {
			Log.d(TAG, "VividFile not exists." + name);

			// VividImageを作ります
			createVividImage(null);

			// もっかいsetup (if the file could not be written, the original stands in)
			bitmap = vividFile.exists() ? setupVividImage() : getOriginalImage();
		}

		return bitmap;
	}

	private Bitmap setupUserImage() {
		// A mutable copy, so drawing markers and checkboxes never alters the cached original.
		Bitmap b = getOriginalImage().copy(Config.RGB_565, true);
		b = ImageUtility.drawUserMarker(b, markerData);
		b = ImageUtility.drawCheckbox(b, checkObjects);

		return b;
	}

	private Bitmap setupFilterImage() {
		Bitmap b;

		// With no filter, a mutable ARGB_8888 copy of the original is used; otherwise the vivid
		// image is filtered with the red and green thresholds before the same marker and checkbox
		// drawing.
		if (filterType == GlobalObjects.FILTER_TYPE.NO_FILTER) {
			b = getOriginalImage().copy(Config.ARGB_8888, true);
		} else {
			b = ImageUtility.filterImage(filterType, getVividImage(),
					thresholdRed, thresholdGreen);
		}

		b = ImageUtility.drawFilterMarker(b, markerData);
		b = ImageUtility.drawCheckbox(b, checkObjects);

		return b;
	}

	@Override
	public void clearCache(boolean userOnly) {
		// With userOnly set, only the cheap derived user and filter views are dropped and the
		// costly original and vivid bitmaps stay cached; references are cleared, not recycled.
		synchronized (this) {
			if (!userOnly) {
				if (originalImage != null) {
					originalImage = null;
				}
				if (vividImage != null) {
					vividImage = null;
				}
			}
			if (userImage != null) {
				userImage = null;
			}
			if (filterImage != null) {
				filterImage = null;
			}
		}
	}

	public Bitmap getOriginalImage() {
		synchronized (this) {
			// A null from setup is not kept, so a failed build is attempted again on the next
			// call.
			if (originalImage == null) {
				originalImage = setupOriginalImage();
			}
			return originalImage;
		}
	}

	public Bitmap getUserImage() {
		synchronized (this) {
			if (userImage == null) {
				userImage = setupUserImage();
			}
			return userImage;
		}
	}

	public Bitmap getFilterImage() {
		synchronized (this) {
			if (filterImage == null) {
				filterImage = setupFilterImage();

			}
			return filterImage;
		}
	}

	public Bitmap getVividImage() {
		synchronized (this) {
			if (vividImage == null) {
				// May convert and write the vivid file while holding this object's monitor.
				vividImage = setupVividImage();

			}
			return vividImage;
		}
	}

	private File getVividFile() {
		String filename = targetFile.getAbsolutePath();
		// Drops the last four characters whatever they are, so "/sd/a.jpg" becomes "/sd/a.viv".
		String vividName = filename.substring(0, filename.length() - 4) + ".viv";
		return new File(vividName);
	}

	@Override
	public void delete() {
		// The derived vivid file is removed before the superclass deletes the object itself.
		getVividFile().delete();
		super.delete();
	}

	@Override
	protected Bitmap createThumbnail() {
		// Decodes at full size, rotates, scales to WIDTH keeping aspect, then keeps the top HEIGHT
		// rows. Example: a rotated 2000x3000 image gives toH = 1.5*WIDTH, cropped when that
		// exceeds HEIGHT. The result is also written as a PNG to the thumbnail file.
		synchronized (lock) {
			Bitmap bitmap;
			try {
				InputStream in = new FileInputStream(targetFile);
				Bitmap org = BitmapFactory.decodeStream(in);
				in.close();
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateAngle);
				Bitmap rotated = Bitmap.createBitmap(org, 0, 0, org.getWidth(),
						org.getHeight(), matrix, true);

				int imgW = rotated.getWidth();
				int imgH = rotated.getHeight();
				int toW = WIDTH;
				int toH = WIDTH * imgH / imgW;

				Bitmap scaled = Bitmap.createScaledBitmap(rotated, toW, toH,
						true);

				if (toH > HEIGHT) {
					bitmap = Bitmap.createBitmap(scaled, 0, 0, WIDTH, HEIGHT);
				} else {
					bitmap = Bitmap.createBitmap(scaled, 0, 0, WIDTH, toH);
				}
				File thumbnailFile = getThumbnailFile();
				FileOutputStream os = new FileOutputStream(thumbnailFile);
				bitmap.compress(CompressFormat.PNG, 100, os);
				os.flush();
				os.close();

			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}

			return bitmap;
		}
	}

	public Bitmap getBitmap() {
		// Applies the stored threshold to the vivid image, not the original.
		return ImageUtility.bitmapImage(getVividImage(), threshold);
	}

	public void setThresholdByRatio(float ratio) {
		// The threshold is derived from the original image's pixels and the given ratio.
		setThreshold(ImageUtility.calcThreshold(getOriginalImage(), ratio));
	}

	@Override
	public Bitmap getModelFilterImage() {
		return getFilterImage();
	}

	@Override
	public Bitmap getModelOriginalImage() {
		// The model's "original" is the vivid image.
		return getVividImage();
	}

}
