/*
 * Presents a PDF file as a paged image source. Each page is rendered to a bitmap with Android's
 * PdfRenderer, rotated by rotateAngle, and kept in three per-page caches: the plain render, the
 * render with user markers and checkboxes, and the filtered render with markers and checkboxes. An
 * anonymous ImageHelper drives paging and the two-page stacked display, pulling bitmaps through
 * these caches, and most public methods forward to it. Markers, bookmarks, last page and
 * checkboxes round-trip through Properties in loadExtraProperties and setExtraProperties, and
 * edits save and clear the touched page's caches so it is redrawn. Taps arrive in stacked-image
 * coordinates and are mapped back to page coordinates.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.util.Size;

public class PDFObject extends AbstractObject implements GroupInterface {
	/**
	 * Per-page marker data, parsed from the KEY_MARKER string or created empty; get(page) yields
	 * the MarkerData for a zero-based page.
	 */
	private PDFMarkerData pdfMarkerData;
	/**
	 * Zero-based index of the last page shown, set after each helper navigation and written under
	 * KEY_PDF_LASTPAGE.
	 */
	public int pdfLastpage;
	/**
	 * bookmarks are user-made and kept in list order; outlines stays null until first requested,
	 * then holds the flattened PDF outline.
	 */
	ArrayList<PDFBookmark> bookmarks;
	List<PDFBookmark> outlines;

    /**
     * Monitor for getPage, so at most one PdfRenderer opened by this object renders at a time.
     */
    private Object lock=new Object();
	
	public ArrayList<PDFBookmark> getBookmarks() {
		return bookmarks;
	}
	
	public void addBookmark() {
		// The title uses the one-based page number while page keeps the zero-based index, e.g.
		// index 4 gives "Page.5" with page 4.
		int page = helper.getCurrentIndex();
		PDFBookmark b = new PDFBookmark();
		b.title = "Page." + String.valueOf(page + 1);
		b.page = page;
		bookmarks.add(b);
		saveProperties();
	}
	
	/**
	 * remove(Object) drops the first matching entry, and to is then an index into the shortened
	 * list: moving 0 to 2 in [A,B,C] leaves [B,C] and then gives [B,C,A]. Out-of-range indices
	 * throw from ArrayList.
	 */
	public void moveBookmark(int from,int to) {
		PDFBookmark item = bookmarks.get(from);
		bookmarks.remove(item);
		bookmarks.add(to, item);
		saveProperties();
	}
	
	public void removeBookmark(int index) {
		bookmarks.remove(index);
		saveProperties();
	}
	
	public int getOutlinesCount() {
		// The first call loads the outline. After that the list is reused as it is, even when
		// loading produced nothing.
		if (outlines == null) loadOutlines();
		return outlines.size();
	}

	public List<PDFBookmark> getOutlines() {
		if (outlines == null) loadOutlines();
		return outlines;
	}
	
	@SuppressWarnings("unchecked")
	private void loadOutlines() {
		// The list is assigned before parsing, so after an IOException it stays empty or partly
		// filled and is not loaded again.
		outlines = new ArrayList<PDFBookmark>();
		try {
			// Each top entry is a map of "Title", "Page" and "Kids"; a PDF without an outline gives
			// null.
			List<HashMap<String,Object>> top=SimpleBookmark.getBookmark(new PdfReader(targetFile.getAbsolutePath()));
			if(top!=null) {
				for(int i=0;i<top.size();i++) {
					// Top-level entries start at level 1.
					parseOutline(top.get(i),1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void parseOutline(HashMap<String,Object> bm,int level) {
		// Flattens the outline depth-first: each entry is added before its children, and each
		// child is one level deeper than its parent.
		PDFBookmark bookmark=new PDFBookmark();
		bookmark.title=(String)bm.get("Title");
		String p=(String)bm.get("Page");
		if(p!=null) {
			// The first space-separated token of "Page" is a one-based page number, so "3 ..."
			// stores page 2. Entries without "Page" keep the default page. A non-numeric token
			// throws NumberFormatException, which loadOutlines does not catch.
			bookmark.page=Integer.parseInt(p.split(" ")[0])-1;
		}
		bookmark.level=level;
		outlines.add(bookmark);
		List<HashMap<String,Object>> kids=(List<HashMap<String,Object>>)bm.get("Kids");
		if(kids!=null) {
			for(int i=0;i<kids.size();i++) {
				parseOutline(kids.get(i),level+1);
			}
		}
	}
	
	/**
	 * Page-indexed caches sized to the page count; a null slot means that page is not built yet.
	 */
	private Bitmap[] originalCache;
	private Bitmap[] userCache;
	private Bitmap[] filterCache;

	public PDFObject(File file) {
		super(file);
		// A renderer is opened here only to count pages, which sizes the three caches and
		// helper.size. On IOException the trace is printed and the arrays stay unset.
		try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(this.targetFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);


            PdfRenderer renderer=new PdfRenderer(fd);
			size=renderer.getPageCount();
            originalCache=new Bitmap[size];
            userCache=new Bitmap[size];
            filterCache=new Bitmap[size];
			Log.d("PDFObject","init");
            fd.close();
            renderer.close();

			helper.size=size;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Number of pages reported by PdfRenderer.
	 */
	public int size;
	
	public Bitmap getOriginalImage_(int index) {
		// Renders lazily through getPage and reuses the result until a clearCache call drops it.
		if(originalCache[index]==null) {
			originalCache[index]=getPage(index);
		}
		return originalCache[index];
	}

	private Bitmap getFilterImage_(int index) {
		if(filterCache[index]==null) {
			long stime=System.currentTimeMillis();
			Bitmap b;
			// With no filter, a mutable ARGB_8888 copy is made so the markers drawn below don't
			// touch the cached original. Other filters come from ImageUtility.filterImage with the
			// red and green thresholds.
			if (filterType==GlobalObjects.FILTER_TYPE.NO_FILTER)
				b = getOriginalImage_(index).copy(Bitmap.Config.ARGB_8888, true);
			else
				b = ImageUtility.filterImage(filterType, getOriginalImage_(index),
						thresholdRed, thresholdGreen);

			b = ImageUtility.drawFilterMarker(b, pdfMarkerData.get(index));
			// Checkboxes are keyed by the page index as a string, e.g. page 3 under "3".
			ArrayList<CheckObject> co = pdfCheckObjects.get(String.valueOf(index));
			if (co != null) {
				b = ImageUtility.drawCheckbox(b, co);
			}

			String s = String.valueOf((System.currentTimeMillis() - stime));
			Log.d("PDFObject", "getFilterImage[" + s + "]");
			filterCache[index] = b;
		}
		return filterCache[index];
	}

	/**
	 * Supplies page bitmaps to the shared ImageHelper from this object's caches and records the
	 * last page after each navigation.
	 */
	ImageHelper helper = new ImageHelper() {

		@Override
		protected Bitmap getUserImage(int index) {
			if (userCache[index] == null) {
				// The user view is a mutable RGB_565 copy of the original render with user markers
				// and then checkboxes drawn on it.
				Bitmap b = getOriginalImage_(index).copy(Bitmap.Config.RGB_565, true);
				b = ImageUtility.drawUserMarker(b, pdfMarkerData.get(index));
				ArrayList<CheckObject> cc = pdfCheckObjects.get(String.valueOf(index));
				if (cc != null) {
					b = ImageUtility.drawCheckbox(b, cc);
				}
				userCache[index] = b;
			}
			return userCache[index];
		}
		
		@Override
		protected Bitmap getFilterImage(int index) {
			return getFilterImage_(index);
		}

		@Override
		protected void clearCache(int index) {
			// Drops all three caches for the page, including the original render, unlike
			// clearCache(true, page).
			PDFObject.this.originalCache[index] = null;
			PDFObject.this.userCache[index] = null;
			PDFObject.this.filterCache[index] = null;
		}
		
		@Override
		public void next() {
			// After the move, the new index is stored in pdfLastpage and persisted at once.
			super.next();
			pdfLastpage=PDFObject.this.helper.currentIndex;
			saveProperties();
		}
		
		@Override
		public void prev() {
			super.prev();
			pdfLastpage=PDFObject.this.helper.getCurrentIndex();
			saveProperties();
		}
		
		@Override
		public void selectObject(int index) {
			super.selectObject(index);
			pdfLastpage=PDFObject.this.helper.getCurrentIndex();
			saveProperties();
		}
	};

	@Override
	protected void loadExtraProperties(Properties properties) {
		// Missing keys fall back to an empty marker string, no bookmarks, last page 0 and an empty
		// checkbox map.
		String md=properties.getProperty(KEY_MARKER, "");
		pdfMarkerData=new PDFMarkerData(md);
		String bookmarkData=properties.getProperty(KEY_BOOKMARK, "");
		if(bookmarkData=="") {
			bookmarks=new ArrayList<PDFBookmark>();
		} else {
			bookmarks=PDFBookmark.loadData(bookmarkData);
		}
		
		pdfLastpage=Integer.parseInt(properties.getProperty(KEY_PDF_LASTPAGE, "0"));
		String cd = properties.getProperty(KEY_CHECKBOX, "");
		// "<null/>" is what XStream writes for a null object, so it is read as an empty map.
		if (cd.equals("") || cd.equals("<null/>")) {
			pdfCheckObjects=new HashMap<String,ArrayList<CheckObject>>();
		} else {
			XStream xStream=new XStream();
			// Every type is denied first. Then null, primitives, these collection classes and the
			// Map and List interfaces (XStream reads the saved <map> and <list> as those),
			// CheckObject, this app's packages and android.graphics types are allowed. Any other
			// class in the XML makes fromXML throw.
			xStream.addPermission(NoTypePermission.NONE);
			xStream.addPermission(NullPermission.NULL);
			xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xStream.allowTypes(new Class[] { HashMap.class, ArrayList.class, Map.class, List.class, String.class, CheckObject.class });
			xStream.allowTypesByWildcard(new String[] { "jp.zalroto.kawamura.imemsheet.**", "android.graphics.*" });
			pdfCheckObjects = (HashMap) xStream.fromXML(cd);
			// Each page's checkbox list is put into CheckObject's natural order after loading.
			for (ArrayList<CheckObject> cc : pdfCheckObjects.values()) {
				Collections.sort(cc);
			}
		}
	}
	/**
	 * Maps a page index string to that page's checkboxes; it is also the monitor used when
	 * serializing and when adding a checkbox.
	 */
	private HashMap<String,ArrayList<CheckObject>> pdfCheckObjects;


	@Override
	protected void setInitialValue() {
		super.setInitialValue();
		pdfMarkerData=new PDFMarkerData("");
		this.bookmarks=new ArrayList<PDFBookmark>();
		this.pdfLastpage=0;
		pdfCheckObjects = new HashMap<String,ArrayList<CheckObject>>();
	}

	@Override
	protected void setExtraProperties(Properties properties) {
		properties.setProperty(KEY_MARKER, pdfMarkerData.toDataString());
		properties.setProperty(KEY_BOOKMARK,
				PDFBookmark.toSaveData(this.bookmarks));
		properties.setProperty(KEY_PDF_LASTPAGE, String
				.valueOf(this.pdfLastpage));
		XStream xStream=new XStream();
		synchronized (pdfCheckObjects) {
			properties.setProperty(KEY_CHECKBOX, xStream.toXML(pdfCheckObjects));
		}
	}
	
	/**
	 * Per-file folder under the global cache, named by the file name minus its last four
	 * characters, e.g. "notes.pdf" gives "notes". It is created when absent.
	 */
	private File getCacheDir() {
		File cacheRoot = GlobalObjects.getCacheDirectory();
		String dirName = targetFile.getName();
		dirName = dirName.substring(0, dirName.length() - 4);
		File cacheDir = new File(cacheRoot, dirName);
		if (!cacheDir.exists()) cacheDir.mkdir();
		return cacheDir;
	}
	
	private void deleteCacheDir() {
		// Deletes the cached page thumbnails, so they are rebuilt with the new rotation after
		// rotateRight or rotateLeft.
		File f = getCacheDir();
		GlobalObjects.deleteAll(f);
	}
	
	public Bitmap getThumbnail(int page) {
		File cacheDir=getCacheDir();
		// Zero-padded to three digits, e.g. page 7 gives "thumb007.png".
		String cache = String.format("thumb%1$03d.png", page);
		File cacheFile = new File(cacheDir, cache);
		Bitmap bitmap = null;
		try {
			// A thumbnail is rendered and written only when its file is missing. The returned
			// bitmap is always decoded from disk, and null is returned on IOException.
			if (!cacheFile.exists()) {
				bitmap = createThumbnail(page);
				FileOutputStream os = new FileOutputStream(cacheFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			}
			bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}
	
	public void rotateRight() {
		super.rotateRight();
		deleteCacheDir();
	}
	
	public void rotateLeft() {
		super.rotateLeft();
		deleteCacheDir();
	}

	@Override
	protected Bitmap createThumbnail() {
		Bitmap bitmap = null;
		bitmap = createThumbnail(0);
		try {
			File thumbnailFile = getThumbnailFile();
			FileOutputStream os = new FileOutputStream(thumbnailFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}
	
	/**
	 * getPage already applies the rotation. The page is scaled to WIDTH keeping its aspect ratio
	 * and cut to the top HEIGHT rows when taller. With WIDTH 200 and HEIGHT 250, a 1000x1500 page
	 * scales to 200x300 and is cropped to 200x250.
	 */
	private Bitmap createThumbnail(int page) {
		Bitmap pageImage = getPage(page);
		Matrix m = new Matrix();
		m.postRotate(rotateAngle);
		
		Bitmap rotated=Bitmap.createBitmap(pageImage, 0, 0, pageImage.getWidth(),pageImage.getHeight());
		int imgW = rotated.getWidth();
		int imgH = rotated.getHeight();
		int toW = WIDTH;
		// Integer arithmetic: multiplying before dividing keeps precision, and the result
		// truncates.
		int toH = WIDTH * imgH / imgW;
		
		Bitmap scaled = Bitmap.createScaledBitmap(rotated, toW, toH, true);
		Bitmap retValue;
		if (toH > HEIGHT) {
			retValue=Bitmap.createBitmap(scaled, 0, 0, WIDTH,HEIGHT);
		} else {
			retValue=Bitmap.createBitmap(scaled, 0, 0, WIDTH,toH);
		}
		return retValue;
	}
	
	@Override
	public void clearCache(boolean userOnly) {
		// userOnly keeps the plain page renders and drops only the annotated and filtered
		// versions.
		if(!userOnly) originalCache=new Bitmap[size];
		userCache=new Bitmap[size];
		filterCache=new Bitmap[size];
	}

	public void clearCache(boolean userOnly,int page) {
		// Same as above for one page, leaving the other pages' caches intact.
		if (!userOnly) originalCache[page]=null;
		userCache[page]=null;
		filterCache[page]=null;
	}

	private Bitmap getPage(int pageIndex) {
        Bitmap b = null;
        // Each call opens its own descriptor and renderer under lock and closes them in finally.
        // The page is fitted into a square box via ImageUtility.calcBox.
        synchronized (lock) {
			PdfRenderer renderer = null;
			PdfRenderer.Page page = null;
			ParcelFileDescriptor fd = null;
            try {
                fd = ParcelFileDescriptor.open(this.targetFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fd);
                page = renderer.openPage(pageIndex);
                float mW = page.getWidth();
                float mH = page.getHeight();
				// The box side scales with the display ratio, e.g. a ratio of 2 gives 2048 pixels.
				float boxSize = 1024 * GlobalObjects.getScaleRatio();
				Size bitmapSize = ImageUtility.calcBox(new Size((int) mW, (int) mH),
						(int) boxSize);
                b = Bitmap.createBitmap(bitmapSize.W, bitmapSize.H,
                        Bitmap.Config.ARGB_8888);
				// PdfRenderer draws onto whatever the bitmap holds, so a white fill gives
				// transparent page areas a paper background.
				b.eraseColor(Color.WHITE);
                page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
				// PdfRenderer does not allow closing while a page is still open, so the page is
				// closed first.
				if (page != null) page.close();
				if (renderer != null) renderer.close();
            }
        }

        // Rotation by rotateAngle happens outside the lock, with filtering enabled.
        Matrix m = new Matrix();
		m.postRotate(rotateAngle);

		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		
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
		// Without the unlimited flag, moving forward is allowed only while the current index is
		// below 10.
		return GlobalObjects.isUnlimitPDF() || helper.currentIndex < 10;
	}

	@Override
	public boolean hasSecond() {
		return helper.hasSecond();
	}
	
	@Override
	public void invoke(View v,int type) {
		// For type 1 past that limit only a message is shown; the call still goes on to
		// helper.invoke.
		if (type == 1) {
			if (!GlobalObjects.isUnlimitPDF() && helper.currentIndex + 1 > 10) {
				GlobalObjects.errorMessage("アドオンをご購入下さい。");
			}
		}
		helper.invoke(v,type);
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
	public GlobalObjects.FILTER_TYPE getCurrentFilter() {
		return this.filterType;
	}

	@Override
	public void addMarker(PointF start, PointF end) {
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		// Two pages are shown stacked. A point above offsetBY belongs to the current page, and
		// anything lower belongs to currentIndex + 1, if the document has that page.
		if (start.y < option.offsetBY) {
			PointF s = convertFromGroupImage(start, 0);
			PointF e = convertFromGroupImage(end, 0);
			int page = helper.currentIndex;
			MarkerData md = pdfMarkerData.get(page);
			// The drawing object is placed against a fresh render of that page, then only its user
			// and filter caches are dropped before saving.
			addDrawObjectInPage(getPage(page), s, e, md);
			clearCache(true, page);
			saveProperties();
		} else if (hasNext()) {
			PointF s = convertFromGroupImage(start, 1);
			PointF e = convertFromGroupImage(end, 1);
			int page = helper.currentIndex + 1;
			MarkerData md = pdfMarkerData.get(page);
			addDrawObjectInPage(getPage(page), s, e, md);
			clearCache(true, page);
			saveProperties();
		}
	}

	@Override
	public void updateMarker(DrawObject object, RectF rect_in) {
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		if (this.selectedMarkerPage == 0) {
			RectF rect = DrawObject.convertRectFromGroupImage(rect_in, option.offsetAX, option.offsetAY, s);
			updateMarkerInPage(object, rect, pdfMarkerData.get(helper.currentIndex));
			refreshCache();
		} else {
			RectF rect = DrawObject.convertRectFromGroupImage(rect_in, option.offsetBX, option.offsetBY, s);
			updateMarkerInPage(object, rect, pdfMarkerData.get(helper.currentIndex + 1));
			refreshCache();
		}
	}

	private void updateMarkerAtPage(DrawObject object, RectF rect_in, int page) {
		// Finds the marker by objectId and stores its rectangle in page units by dividing by the
		// scale ratio, e.g. left 300 at ratio 1.5 becomes 200. Each match clears that page's
		// caches and saves.
		MarkerData md = pdfMarkerData.get(page);
		for (int i = 0; i < md.data.size(); i++) {
			DrawObject o = md.data.get(i);
			if (o.objectId.equals(object.objectId)) {
				float s = GlobalObjects.getScaleRatio();
				o.range = new Rect((int) (rect_in.left / s), (int) (rect_in.top / s),
						(int) (rect_in.right / s), (int) (rect_in.bottom / s));
				clearCache(true, page);
				saveProperties();
			}
		}
	}
	
	/**
	 * 0 means the current page and 1 the page below it; selection sets it, and update and delete
	 * read it.
	 */
	int selectedMarkerPage = 0;
	@Override
	public DrawObject selectMarker(PointF tapPoint_in) {
		// Returns the hit object converted back into stacked-image coordinates for display, or
		// null when nothing is hit.
		DrawObject rc = null;
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		if (tapPoint_in.y < option.offsetBY) {
			selectedMarkerPage = 0;
			PointF r = convertFromGroupImage(tapPoint_in, 0);
			MarkerData md = pdfMarkerData.get(helper.currentIndex);
			DrawObject o = selectMarkerObjectInPage(r, md);
			if (o != null) {
				rc = o.convertToGroupImage(option.offsetAX, option.offsetAY, s);
			}
		} else {
			selectedMarkerPage = 1;
			PointF r = convertFromGroupImage(tapPoint_in, 1);
			MarkerData md = pdfMarkerData.get(helper.currentIndex + 1);
			DrawObject o = selectMarkerObjectInPage(r, md);
			if (o != null) {
				rc = o.convertToGroupImage(option.offsetBX, option.offsetBY, s);
			}
		}
		return rc;
	}

	@Override
	public void deleteMarker(DrawObject object) {
		if (this.selectedMarkerPage == 0) {
			// The page's caches are cleared, properties saved, then the helper's display is
			// refreshed.
			deleteDrawObjectInPage(object, pdfMarkerData.get(helper.currentIndex));
			clearCache(true, helper.currentIndex);
		} else {
			deleteDrawObjectInPage(object, pdfMarkerData.get(helper.currentIndex + 1));
			clearCache(true, helper.currentIndex + 1);
		}
		saveProperties();
		refreshCache();
	}

	@Override
	public void addCheckbox(PointF point) {
		// Same split as addMarker: a tap below offsetBY on the last page adds nothing.
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		if (point.y < option.offsetBY) {
			PointF r = convertFromGroupImage(point, 0);
			addCheckbox2Page(r, helper.currentIndex);
			Log.d("PDFObject", "checkbox page[" + String.valueOf(helper.currentIndex) + "],at " + r.toString());
		} else if (hasNext()) {
			PointF r = convertFromGroupImage(point, 1);
			addCheckbox2Page(r, helper.currentIndex + 1);
			Log.d("PDFObject", "checkbox page[" + String.valueOf(helper.currentIndex + 1) + "],at " + r.toString());
		}
	}

	private void addCheckbox2Page(PointF point, int page) {
		// The page's list is created on its first checkbox, and all of this runs under the map's
		// lock.
		synchronized (pdfCheckObjects) {
			String k = String.valueOf(page);
			ArrayList<CheckObject> cs = pdfCheckObjects.get(k);
			if (cs == null) {
				cs = new ArrayList<CheckObject>();
				pdfCheckObjects.put(k, cs);
			}
			addCheckObjectInPage(point, cs);
			clearCache(true, page);
			saveProperties();
		}
	}

	@Override
	public void setFirstObject() {
		// It's never use here.
	}

	@Override
	public void setSecondObject() {
		// It's never use here.
	}

	@Override
	public CheckObject selectCheckObject(PointF tapPoint_in) {
		CheckObject rc = null;
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		if (tapPoint_in.y < option.offsetBY) {
			selectedMarkerPage = 0;
			PointF r = convertFromGroupImage(tapPoint_in, 0);
			ArrayList<CheckObject> co = getCheckObjectsAtPage(helper.currentIndex);
			CheckObject o = selectCheckObjectInPage(r, co);
			if (o != null) {
				rc = o.convertToGroupImage(option.offsetAX, option.offsetAY, s);
			}
		} else {
			selectedMarkerPage = 1;
			PointF r = convertFromGroupImage(tapPoint_in, 1);
			ArrayList<CheckObject> co = getCheckObjectsAtPage(helper.currentIndex + 1);
			CheckObject o = selectCheckObjectInPage(r, co);
			if (o != null) {
				rc = o.convertToGroupImage(option.offsetBX, option.offsetBY, s);
			}
		}

		return rc;
	}

	@Override
	public ArrayList<CheckObject> getCheckObjectsAtPage(int index) {
		String k = String.valueOf(index);
		ArrayList<CheckObject> cs = pdfCheckObjects.get(k);
		if (cs == null) {
			cs = new ArrayList<CheckObject>();
			pdfCheckObjects.put(k, cs);
		}
		return cs;
	}

	@Override
	public CheckObject nextCheckObject() {
		// A new GroupHelper over this object is built on each call.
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
	public void deleteCheckObject(CheckObject target) {
		if (this.selectedMarkerPage == 0) {
			int page = helper.currentIndex;
			ArrayList<CheckObject> co = getCheckObjectsAtPage(page);
			// Caches are cleared and properties saved only when deleteCheckObjectInPage reports a
			// removal.
			if (deleteCheckObjectInPage(target, co)) {
				clearCache(true, page);
				saveProperties();
			}
		} else {
			int page = helper.currentIndex + 1;
			ArrayList<CheckObject> co = getCheckObjectsAtPage(page);
			if (deleteCheckObjectInPage(target, co)) {
				clearCache(true, page);
				saveProperties();
			}
		}
	}

	@Override
	public void updateCheckObject(CheckObject target) {
		int page;
		if (this.selectedMarkerPage == 0) {
			page = helper.currentIndex;
		} else {
			page = helper.currentIndex + 1;
		}
		ArrayList<CheckObject> co = getCheckObjectsAtPage(page);
		updateCheckObjectInPage(target, co);
		clearCache(true, page);
		saveProperties();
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
		// Selecting by ImageObject is not supported for a PDF and always throws.
		throw new RuntimeException("Errr");
	}

	@Override
	public void selectObject(int index) {
		// Without the unlimited flag, an index above 10 only shows a message and leaves the page
		// unchanged; index 10 itself passes.
		if (!GlobalObjects.isUnlimitPDF()&&index>10) {
			String message=GlobalObjects.getCurrentActivity().getString(R.string.needUnlimitPdfAddon);
			GlobalObjects.errorMessage(message);
		} else {
		    helper.selectObject(index);
		}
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

	@Override
	public Bitmap getModelFilterImage() {
		// Filtered image of the current page only, built on demand through the cache.
		return getFilterImage_(helper.currentIndex);
	}

	@Override
	public Bitmap getModelOriginalImage() {
		return getOriginalImage_(helper.currentIndex);
	}

	@Override
	public int getCurrentIndex() {
		return helper.getCurrentIndex();
	}

	@Override
	public int getSize() {
		return helper.size;
	}

	private PointF convertFromGroupImage(PointF in, int page) {
		// Subtracts the chosen page's offset and divides by the scale ratio, e.g. x 350 with
		// offsetAX 50 at ratio 2 gives 150.
		ImageUtility.OffsetValues option = helper.calcCurrentOffset();
		float s = GlobalObjects.getScaleRatio();
		if (page == 0) {
			PointF p = new PointF((in.x - option.offsetAX) / s, (in.y - option.offsetAY) / s);
			return p;
		} else {
			PointF p = new PointF((in.x - option.offsetBX) / s, (in.y - option.offsetBY) / s);
			return p;
		}
	}
}
