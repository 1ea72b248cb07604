/*
 * Presents the ImageObject entries of a FileListGroup as one scrolling group, in which the current
 * page and the next page are drawn as a single concatenated image. Paging, caching and drawing go
 * to an ImageHelper subclass that reads bitmaps from the images list by index. Marker and checkbox
 * edits arrive in concatenated-image coordinates. The y offset of the second page decides which
 * page receives an edit, the point is mapped into that page's own coordinates, and that page's
 * cache is cleared and its properties saved. A select call records the chosen page in
 * selectedMarkerPage, and the later update and delete calls rely on it.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class ImageGroup implements GroupInterface {
	/**
	 * Anonymous subclass that lets ImageHelper fetch bitmaps and clear caches by index into
	 * images, so each index it passes must be below size, which the constructor sets.
	 */
	ImageHelper helper = new ImageHelper() {

		@Override
		protected Bitmap getUserImage(int index) {
			return images.get(index).getUserImage();
		}

		@Override
		protected Bitmap getFilterImage(int index) {
			return images.get(index).getFilterImage();
		}

		@Override
		protected void clearCache(int index) {
			// Passes false here, while the edit methods in this class call clearCache(true) on the
			// page they change.
			images.get(index).clearCache(false);
		}
	};

	private ArrayList<ImageObject> images = new ArrayList<ImageObject>();
	/**
	 * Holds 0 for the current page and 1 for the next one. Only selectMarker and selectCheckObject
	 * set it, it starts at 0, and it decides which page the update and delete methods touch.
	 */
	private int selectedMarkerPage;

	public ImageGroup(FileListGroup parent) {
		// Keeps only the ImageObject entries, in list order, so group indexes count images only;
		// for example, files [image, other, image] give two images at indexes 0 and 1.
		for (int i = 0; i < parent.allFiles.size(); i++) {
			Object o = parent.allFiles.get(i);
			if (o instanceof ImageObject) {
				images.add((ImageObject) o);
			}
		}
		// Must come after the loop so that the helper's size matches the filtered list.
		helper.size =images.size();
	}

	@Override
	public int getCurrentHeight() {
		return helper.getCurrentHeight();
	}

	@Override
	public int getNextHeight() {
		return helper.getNextHeight();
	}

	@Override
	public boolean hasPrev() {
		return helper.hasPrev();
	}

	@Override
	public boolean hasNext() {
		return helper.hasNext();
	}

	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	public boolean hasSecond() {
		return helper.hasSecond();
	}

	@Override
	public void invoke(View v, int type) {
		helper.invoke(v, type);
	}


	@Override
	public void startNextCache() {
		helper.startNextCache();
	}

	@Override
	public boolean hasCache() {
		return helper.hasCache();
	}

	@Override
	public boolean hasUserCache() {
		return helper.hasUserCache();
	}
	@Override
	public Bitmap getUserConcatImage() {
		return helper.getUserConcatImage();
	}

	@Override
	public Bitmap getFilterConcatImage() {
		return helper.getFilterConcatImage();
	}

	@Override
	public int getCurrentIndex() {
		return helper.getCurrentIndex();
	}

	@Override
	public int getSize() {
		// Counts images, not every file in the parent.
		return helper.size;
	}

	@Override
	public GlobalObjects.FILTER_TYPE getCurrentFilter() {
		// Falls back to RED_FILTER when no target object is set.
		return GlobalObjects.targetObject != null ?
				GlobalObjects.targetObject.getFilterType() : GlobalObjects.FILTER_TYPE.RED_FILTER;
	}

	private ImageObject getCurrentObject() {
		return images.get(helper.getCurrentIndex());
	}

	private ImageObject getNextObject() {
		// Returns null when hasNext is false; the edit methods check for that null before touching
		// the next page.
		return hasNext() ? images.get(helper.getCurrentIndex() + 1) : null;
	}

	private ImageObject getSecondObject() {
		return hasSecond() ? images.get(helper.getCurrentIndex() + 2) : null;
	}

	@Override
	public void addMarker(PointF start, PointF end) {
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		// Points above offsetBY fall on the current page; all others fall on the next page, if any.
		if (start.y < option.offsetBY) {
			PointF startInPage = convertFromGroupImage(start, 0);
			PointF endInPage = convertFromGroupImage(end, 0);

			// The marker is added against the page's own bitmap in page coordinates, then the
			// cache is cleared and the properties saved so the change both shows and persists.
			ImageObject io = getCurrentObject();

			ImageObject.addDrawObjectInPage(io.getBitmap(), startInPage, endInPage, io.markerData);
			io.clearCache(true);
			io.saveProperties();

		} else if (getNextObject() != null) {

			// Page 1 points are measured from offsetBX and offsetBY.
			PointF startInPage = convertFromGroupImage(start, 1);
			PointF endInPage = convertFromGroupImage(end, 1);
			ImageObject io = getNextObject();
			ImageObject.addDrawObjectInPage(io.getBitmap(), startInPage, endInPage, io.markerData);
			io.clearCache(true);
			io.saveProperties();
		}
	}

	@Override
	public void updateMarker(DrawObject object,	RectF rectInConcatCoodinate) {
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float scale = GlobalObjects.getScaleRatio();

		// Uses the page recorded by the preceding selectMarker call, and maps the rectangle back
		// with that page's offsets and the current scale.
		if (selectedMarkerPage == 0) {
			RectF rectInImage = DrawObject.convertRectFromGroupImage(rectInConcatCoodinate,
					option.offsetAX, option.offsetAY, scale);
			ImageObject io = getCurrentObject();
			io.updateMarkerInPage(object, rectInImage, io.markerData);
			// Calls refreshCache here, rather than the per-page clearCache(true) and
			// saveProperties that addMarker uses.
			refreshCache();
		} else {
			RectF rectInImage = DrawObject.convertRectFromGroupImage(rectInConcatCoodinate,
					option.offsetBX, option.offsetBY, scale);
			ImageObject io = getNextObject();
			io.updateMarkerInPage(object, rectInImage, io.markerData);
			refreshCache();
		}

	}

	@Override
	public DrawObject selectMarker(PointF tapPoint) {
		DrawObject object = null;
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();

		if (tapPoint.y < option.offsetBY) {

			// Records page 0 even when no marker is found there.
			selectedMarkerPage = 0;
			PointF p = convertFromGroupImage(tapPoint, 0);
			DrawObject markerInPage = AbstractObject.selectMarkerObjectInPage(p, getCurrentObject().markerData);
			if (markerInPage != null) {
				// Converts the found marker back into concatenated coordinates with the same
				// offsets and scale, so the returned object lines up with the group image.
				object = markerInPage.convertToGroupImage(option.offsetAX, option.offsetAY, s);
			}

		} else {
			if (getNextObject() != null) {

				selectedMarkerPage = 1;
				PointF p = convertFromGroupImage(tapPoint, 1);
				DrawObject markerInPage = AbstractObject.selectMarkerObjectInPage(p, getNextObject().markerData);
				if (markerInPage != null) {
					object = markerInPage.convertToGroupImage(option.offsetBX, option.offsetBY, s);
				}
			}
		}
		return object;
	}

	@Override
	public void deleteMarker(DrawObject object) {

		// Chooses the page from the last select call, so a selection must come before this.
		if (selectedMarkerPage == 0) {
			ImageObject obj = getCurrentObject();
			ImageObject.deleteDrawObjectInPage(object, obj.markerData);
			obj.clearCache(true);
			obj.saveProperties();
		} else {
			ImageObject obj = getNextObject();
			ImageObject.deleteDrawObjectInPage(object, obj.markerData);
			obj.clearCache(true);
			obj.saveProperties();
		}

		refreshCache();

	}

	@Override
	public void addCheckbox(PointF point) {
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float scale = GlobalObjects.getScaleRatio();
		if (point.y < option.offsetBY) {
			PointF p = convertFromGroupImage(point, 0);

			ImageObject io = getCurrentObject();
			io.addCheckObjectInPage(p, io.checkObjects);
			io.clearCache(true);
			io.saveProperties();
		} else if (getNextObject() != null) {
			PointF p = convertFromGroupImage(point, 1);

			ImageObject io = getNextObject();
			io.addCheckObjectInPage(p, io.checkObjects);
			io.clearCache(true);
			io.saveProperties();
		}
	}

	@Override
	public CheckObject selectCheckObject(PointF tapPoint) {
		CheckObject object = null;
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();

		if (tapPoint.y < option.offsetBY) {
			selectedMarkerPage = 0;
			PointF p = convertFromGroupImage(tapPoint, 0);
			ImageObject io = getCurrentObject();
			CheckObject checkInPage = ImageObject.selectCheckObjectInPage(p, io.checkObjects);
			if (checkInPage != null) {
				object = checkInPage.convertToGroupImage(option.offsetAX, option.offsetAY, s);
			}
		} else if (getNextObject() != null) {
			// With no next page nothing is selected, as in selectMarker.
			selectedMarkerPage = 1;
			PointF p = convertFromGroupImage(tapPoint, 1);
			ImageObject io = getNextObject();
			CheckObject checkInPage = ImageObject.selectCheckObjectInPage(p, io.checkObjects);
			if (checkInPage != null) {
				object = checkInPage.convertToGroupImage(option.offsetBX, option.offsetBY, s);
			}
		}

		return object;
	}

	@Override
	public void deleteCheckObject(CheckObject target) {
		if (selectedMarkerPage == 0) {
			ImageObject io = getCurrentObject();
			// Clears the cache and saves only when the delete reports that something was removed.
			if (ImageObject.deleteCheckObjectInPage(target, io.checkObjects)) {
				io.clearCache(true);
				io.saveProperties();
			}
		} else {
			ImageObject io = getNextObject();
			if (ImageObject.deleteCheckObjectInPage(target, io.checkObjects)) {
				io.clearCache(true);
				io.saveProperties();
			}
		}
	}

	@Override
	public void updateCheckObject(CheckObject target) {

		ImageObject io;
		if (selectedMarkerPage == 0) {
			io = getCurrentObject();
		} else {
			io = getNextObject();
		}
		// Unlike delete, this path clears and saves the page every time.
		ImageObject.updateCheckObjectInPage(target, io.checkObjects);
		io.clearCache(true);
		io.saveProperties();

	}

	@Override
	public ArrayList<CheckObject> getCheckObjectsAtPage(int index) {
		return images.get(index).checkObjects;
	}

	@Override
	public CheckObject nextCheckObject() {
		// Builds a new GroupHelper on each call, so this class holds no helper between calls.
		return new GroupHelper(this).nextCheckObject();
	}

	@Override
	public CheckObject getFirstCheckObject() {
		return new GroupHelper(this).getFirstCheckObject();
	}

	@Override
	public boolean hasCheckObject() {
		return new GroupHelper(this).hasCheckObject();
	}

	@Override
	public void setFirstObject() {
		// Sets the shared target object, which getCurrentFilter then reads.
		GlobalObjects.targetObject = getCurrentObject();
	}

	@Override
	public void setSecondObject() {
		// Past the last image there is no next one, and the target stays.
		if (getNextObject() != null)
			GlobalObjects.targetObject = getNextObject();
	}

	@Override
	public void refreshCache() {
		helper.refreshCache();
	}

	@Override
	public void refreshAndDraw(View v) {
		helper.refreshAndDraw(v);
	}

	@Override
	public void immediatelyDraw(View v) {
		helper.immediatelyDraw(v);
	}

	@Override
	public void selectObject(ImageObject object) {
		for (int i = 0; i < images.size(); i++) {
			// The first match by equals wins; an object that is not in the group falls through to
			// the RuntimeException below.
			if (object.equals(images.get(i))) {
				selectObject(i);
				return;
			}
		}

		throw new RuntimeException("グループにないオブジェクトが選択されました");
	}

	@Override
	public void selectObject(int index) {
		helper.selectObject(index);
	}

	@Override
	public void unselectObject() {
		helper.unselectObject();
	}

	@Override
	public void next() {
		helper.next();
	}

	@Override
	public void prev() {
		helper.prev();
	}

	// Converts a point in the concatenated image into the coordinates of page 0 or page 1
	private PointF convertFromGroupImage(PointF inGroupImage,
			int page) {
		// Subtracts the page's offset and divides by the scale ratio. For example, with offsetBX
		// 10, offsetBY 400 and scale 2, the point (30, 500) on page 1 becomes ((30-10)/2,
		// (500-400)/2) = (10, 50). Any page value other than 0 is handled as page 1.
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		PointF pointInImage;
		if (page == 0) {
			pointInImage = new PointF(
					(inGroupImage.x - option.offsetAX) / s,
					(inGroupImage.y - option.offsetAY) / s);
		} else {
			pointInImage = new PointF(
					(inGroupImage.x - option.offsetBX) / s,
					(inGroupImage.y - option.offsetBY) / s);
		}
		return pointInImage;
	}

}
