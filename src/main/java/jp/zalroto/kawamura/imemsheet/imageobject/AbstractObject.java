/*
 * Base for a stored page entry that keeps its settings beside its file. A .properties file next to
 * targetFile holds the name, filter, rotation, thresholds, tags, markers, checkboxes and
 * modification time, and a .thm file holds a cached thumbnail. The constructor loads the
 * properties; when the file is missing it sets defaults and writes them. Each setter changes a
 * field and immediately rewrites the whole file through saveProperties. Subclasses supply the page
 * bitmaps, the thumbnail and cache clearing, and extend the saved data through loadExtraProperties
 * and setExtraProperties. Static helpers hit-test, add and remove markers and checkboxes in page
 * coordinates scaled by GlobalObjects.getScaleRatio().
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects.FILTER_TYPE;

/*
 * ノートとPdf2つが持つバッググランドになるクラス
 */
public abstract class AbstractObject
{
	/*
	 * 必ずoverrideされるクラス
	 * ・getModelOriginalImage	オリジナルの壱ページをBitmapで返す	必須
	 * ・getModelFilterImage	フィルタされたBitmapで返す			必須
	 * (★cacheがありそうなパターンはこの値を標準とする)
	 */
	
	abstract public Bitmap getModelFilterImage();
	abstract public Bitmap getModelOriginalImage();	// filterの元画像
	



	/*
	 * データ保存用の構造体
	 */
	protected static final String KEY_FILE_NAME		= "KEY_FILE_NAME";
	/**
	 * Property keys written by saveProperties and read back by loadProperties and
	 * loadExtraProperties; renaming a string orphans the values already stored in existing
	 * .properties files.
	 */
	protected static final String KEY_ROTATE_ANGLE	= "KEY_ROTATE_ANGLE";
	protected static final String KEY_THRESHOLD		= "KEY_THRESHOLD";
	protected static final String KEY_THRESHOLD_GREEN = "KEY_THRESHOLD_GREEN";
	protected static final String KEY_THRESHOLD_RED = "KEY_THRESHOLD_RED";
	protected static final String KEY_FILTER_TYPE	= "KEY_FILTER_TYPE";
	protected static final String KEY_PDF_LASTPAGE	= "KEY_PDF_LASTPAGE";
	protected static final String KEY_COLOR_ADJUSTMENT = "KEY_COLOR_ADJUSTMENT";
	protected static final String KEY_MARKER		= "KEY_MARKER";
	protected static final String KEY_TAGS			= "KEY_TAGS";
	protected static final String KEY_LASTMODIFY	= "KEY_LASTMODIFY";
	protected static final String KEY_BOOKMARK		= "KEY_BOOKMARK";
	protected static final String KEY_CHECKBOX		= "KEY_CHECKBOX";


	/*
	 * 参照ファイル
	 */
	protected File targetFile;
	/*
	 * 設定
	 */
	protected String name;				// 表示名
									// ★後でFile..Name ⇒ 表示名とか作れば良いじゃないか

	protected FILTER_TYPE filterType;	// RED, BLUE, GREEN, GRAY, STAMP...
	/**
	 * Moved in steps of 90 by rotateRight and rotateLeft, or set to any value by setRotate; the
	 * value can be negative, as rotateLeft shows.
	 */
	protected int rotateAngle;			// 90度とかの角度
	protected int thresholdGreen;		// GREEN_FILTERは緑の色相がRGBの合計値より低い＆赤色もRGBの合計値より低い
	/**
	 * New entries start at 210 in setInitialValue, but a properties file lacking the key loads
	 * 128.
	 */
	protected int threshold;			// 二値化の閾値
	/**
	 * New entries start at 180, while a properties file lacking the key loads 220.
	 */
	protected int thresholdRed;			// STAMP_FILTERの赤色判定の閾値
	/**
	 * setInitialValue leaves this at the int default 0, which is also the load default.
	 */
	protected int colorAdjustment;
	protected MarkerData markerData;
	/**
	 * Stays null after setInitialValue, and setExtraProperties then skips saving it; otherwise
	 * kept sorted by y so page searches find the nearest checkbox below a position.
	 */
	protected ArrayList<CheckObject> checkObjects;	// fromXML後にソートするので気にしないでいい
	
	/**
	 * Saved as one comma-joined string, so a tag containing a comma comes back as two tags on the
	 * next load.
	 */
	protected Set<String> tags;			// タグ名の配列

	/**
	 * Set to the current time by every saveProperties call, before the other keys are written.
	 */
	protected long lastModify;			// 変更時刻

	/*
	 * ConstantValue
	 */
	protected static final boolean USE_CACHE = true;		// ★Debug用関数
	/**
	 * Converted to pixels by getPixelFromDP, then divided by the scale ratio in the hit tests to
	 * get page units.
	 */
	protected static final int TOUCH_MARGIN = 20;			// マーカーを点とみなす幅(DP)
	/**
	 * Evaluated once when the class loads, through GlobalObjects.getPixelFromDP, which must be
	 * usable by then.
	 */
	protected static final int WIDTH = GlobalObjects.getPixelFromDP(200);	// サムネイルサイズ
	protected static final int HEIGHT = GlobalObjects.getPixelFromDP(130);	//	サムネイルサイズ

	
	/*
	 * Construct
	 */
	public AbstractObject(File f)
	{
		// targetFile must be set first because getPropertyFile derives the properties path from
		// it. A subclass override of loadExtraProperties runs here, before the subclass's own
		// field initializers and constructor body.
		targetFile = f;
		loadProperties();
	}

	
	/*
	 * Protected Functions
	 */
	protected String createFileName()
	{
		// Default display name of a new entry: the current time to the minute, so two entries made
		// in the same minute get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm");
		return sdf.format(new Date());
	}
	
	/**
	 * Defaults for an entry with no properties file; loadProperties writes them straight away
	 * through saveProperties.
	 */
	protected void setInitialValue()
	{
		name = createFileName();
		filterType = FILTER_TYPE.RED_FILTER;	// 一応ここはいじらないようにセットしておく
		rotateAngle = 0;							// 変化しない
		thresholdGreen = 20;						// 変化しない
		thresholdRed = 180;
		threshold = 210;							// 一応二値画像とは限らない
		tags = new HashSet<String>();
		markerData = new MarkerData("");
		lastModify = System.currentTimeMillis();

	}
	
	/**
	 * Runs last in loadProperties, and subclasses can override it to read more keys. An absent
	 * key, an empty value or the text <null/> gives an empty list without parsing.
	 */
	protected void loadExtraProperties(Properties properties)
	{
		// Marker読み込み
		String md = properties.getProperty(KEY_MARKER, "");
		// An absent key gives MarkerData(""), the same as a new entry.
		markerData = new MarkerData(md);

		// CheckObjects読み込み
		String cd = properties.getProperty(KEY_CHECKBOX, "");
		if (cd.equals("") || cd.equals("<null/>"))
			checkObjects = new ArrayList<CheckObject>();
		else
		{
			XStream xStream = new XStream();
			// NONE clears all permissions first, so only null, primitives and the five listed
			// types (List: XStream reads <list> as it) may appear. Any other class makes fromXML throw.
			xStream.addPermission(NoTypePermission.NONE);
			xStream.addPermission(NullPermission.NULL);
			xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xStream.allowTypes(new Class[] { ArrayList.class, java.util.List.class, CheckObject.class, PointF.class, String.class });
			// The XML must hold an ArrayList, as setExtraProperties writes it; the sort puts the
			// checkboxes in order of y for the page searches.
			checkObjects = (ArrayList<CheckObject>) xStream.fromXML(cd);
			Collections.sort(checkObjects);
		}
	}
	
	/**
	 * Each key is read with a fallback default, so a file lacking a key still loads. A missing
	 * file means a new entry: defaults are set and saved at once. Other IO errors are only
	 * reported through GlobalObjects.errorMessage. A non-numeric value throws
	 * NumberFormatException out of the constructor, since only IOException is caught.
	 */
	protected void loadProperties()
	{
		File propertyFile = getPropertyFile();
		Properties properties = new Properties();
		try
		{
			InputStream inStream = new FileInputStream(propertyFile);
			properties.load(inStream);
			inStream.close();
			
			name			= properties.getProperty(KEY_FILE_NAME, "");
			int filterIndex	= Integer.parseInt(properties.getProperty(KEY_FILTER_TYPE, "1"));
			FILTER_TYPE[] values = FILTER_TYPE.values();
			// The stored ordinal must be a valid index into FILTER_TYPE.values(); reordering the
			// enum changes which filter saved files load.
			filterType		= values[filterIndex];
			rotateAngle		= Integer.parseInt(properties.getProperty(KEY_ROTATE_ANGLE, "0"));
			threshold		= Integer.parseInt(properties.getProperty(KEY_THRESHOLD, "128"));
			thresholdGreen	= Integer.parseInt(properties.getProperty(KEY_THRESHOLD_GREEN, "20"));
			thresholdRed	= Integer.parseInt(properties.getProperty(KEY_THRESHOLD_RED, "220"));
			colorAdjustment	= Integer.parseInt(properties.getProperty(KEY_COLOR_ADJUSTMENT, "0"));
			
			// An absent key splits into the single element "", which the blank check drops, so no
			// tags load; names are added untrimmed.
			String[] tagNames = properties.getProperty(KEY_TAGS, "").split(",");
			tags = new HashSet<String>();
			for(int i=0; i<tagNames.length; i++)
				if (!tagNames[i].trim().equals(""))
				tags.add(tagNames[i]);
				
			lastModify		=  Long.parseLong(properties.getProperty(KEY_LASTMODIFY, "0"));
			
			// Runs after the base keys, so subclass code here can read the fields already loaded.
			loadExtraProperties(properties);
		}
		catch (FileNotFoundException e)
		{
			setInitialValue();
			saveProperties();
		}
		catch (IOException e)
		{
			// ★ Write error notification
			GlobalObjects.errorMessage(e.getMessage());
		}
	}

	/**
	 * Counterpart of loadExtraProperties, called from saveProperties before lastModify is written;
	 * subclasses add their own keys here. This XStream needs no permissions because the security
	 * permissions apply only when reading with fromXML.
	 */
	protected void setExtraProperties(Properties properties)
	{
		// markerのデータ追加
		properties.setProperty(KEY_MARKER, markerData.toDataString());
		// Checkboxのデータ追加
		if (checkObjects != null)
		{
			XStream xStream = new XStream();
			properties.setProperty(KEY_CHECKBOX, xStream.toXML(checkObjects));
		}
	}
	/*
	 * 設定ファイル書き込み
	 */
	protected void saveProperties()
	{
		// Rebuilds the whole file from the current fields on every call, replacing any earlier
		// content; IO errors are only printed.
		File propertyFile = getPropertyFile();
		Properties properties = new Properties();
		try
		{
			lastModify =  System.currentTimeMillis();
			
			properties.setProperty(KEY_FILE_NAME, name);
			properties.setProperty(KEY_ROTATE_ANGLE, Integer.toString(rotateAngle));
			properties.setProperty(KEY_FILTER_TYPE, Integer.toString(filterType.ordinal()));
			properties.setProperty(KEY_THRESHOLD, Integer.toString(threshold));
			properties.setProperty(KEY_THRESHOLD_GREEN, Integer.toString(thresholdGreen));
			properties.setProperty(KEY_THRESHOLD_RED, Integer.toString(thresholdRed));
			properties.setProperty(KEY_COLOR_ADJUSTMENT, Integer.toString(colorAdjustment));

			// タグがある場合だけ保存する
			StringBuffer sb = new StringBuffer();
			// Joins the tags with commas, so a set of a and b gives a,b in HashSet order. With no
			// tags the key is left out, which loads back as an empty set.
			Iterator<String> it = tags.iterator();
			if (it.hasNext())
			{
				sb.append(it.next());
				while (it.hasNext())
				{
					sb.append(",");
					sb.append(it.next());
				}
				String allTags = sb.toString();
				properties.setProperty(KEY_TAGS, allTags);
			}
			
			// Extra propertyの保存
			setExtraProperties(properties);
			
			properties.setProperty(KEY_LASTMODIFY, Long.toString(lastModify));
			Log.d("AbstractObject",propertyFile.getAbsolutePath());
			OutputStream os = new FileOutputStream(propertyFile);
			properties.store(os, "");
			os.flush();
			os.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/*
	 * Public Functions
	 */
	public String getName()
	{
		return name;
	}

	/*
	 * 最終更新時刻
	 */
	public long getLastModify()
	{
		return lastModify;
	}

	/**
	 * Saves before refreshAllList, so the stored file already has the new name when the lists
	 * refresh.
	 */
	public void changeName(String newName)
	{
		name = newName;
		saveProperties();
		
		GlobalObjects.refreshAllList();
	}
	

	/**
	 * A duplicate tag leaves the set unchanged but still rewrites the file.
	 */
	public void addTag(String tagName)
	{
		tags.add(tagName);
		saveProperties();
	}

	public void removeTag(String tagName)
	{
		tags.remove(tagName);
		saveProperties();
	}

	/**
	 * Returns the live set; changes made through it are not stored until some setter calls
	 * saveProperties.
	 */
	public Set<String> getTags()
	{
		return tags;
	}
	
	/*
	 * サムネイル画像ファイル取得
	 */
	protected File getThumbnailFile()
	{
		// Cuts the last four characters, taken to be a dot and a three-letter extension, so
		// /x/page.jpg becomes /x/page.thm.
		String filename = targetFile.getAbsolutePath();

		String thumbnailName = filename.substring(0, filename.length() - 4) + ".thm";
		return new File(thumbnailName);
	}
	
	/*
	 * プロパティ保存のファイル取得
	 */
	protected File getPropertyFile()
	{
		String filename = targetFile.getAbsolutePath();

		// Same four-character cut as the thumbnail: /x/page.jpg becomes /x/page.properties.
		String propertyName = filename.substring(0, filename.length() - 4) + ".properties";
		return new File(propertyName);
	}
	
	/*
	 * 画像を返す
	 * 	・サムネイルがあればそのまま表示
	 *  ・なければ、createThumbnail
	 */
	public Bitmap getThumbnailImage()
	{
		File thumbnailFile = getThumbnailFile();
		Bitmap bitmap;
		if(thumbnailFile.exists())
		{
			try
			{
				// decodeFile returns null instead of throwing for a file it cannot decode; both
				// fall back to createThumbnail.
				bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
				if (bitmap == null) bitmap = createThumbnail();
			}
			catch (Exception e)
			{
				bitmap = createThumbnail();
			}
		}
		else
		{
			bitmap = createThumbnail();
		}
		return bitmap;
	}
	abstract protected Bitmap createThumbnail();

	
	/*
	 * 回転系
	 */
	public void setRotate(int angle)
	{
		// Unlike rotateRight and rotateLeft, this neither clears the cache nor deletes the
		// thumbnail.
		rotateAngle = angle;
		saveProperties();
	}
	public void rotateRight()
	{
		rotateAngle += 90;
		// From 270 this gives 360 % 360 = 0, so right turns stay within 0..270.
		rotateAngle %= 360;
		saveProperties();	// このsave⇒properties書き換え
		// filter画像を再度読み込みし直す
		clearCache(false);
		File thumbnailFile = getThumbnailFile();
		// Deleting the .thm makes getThumbnailImage rebuild it at the new angle; on a missing file
		// delete only returns false.
		thumbnailFile.delete();
	}
	public void rotateLeft()
	{
		rotateAngle -= 90;
		// From 0 this gives -90, because Java's % keeps the sign, so left turns run -270..0 and
		// any mix of turns stays within -270..270.
		rotateAngle %= 360;
		saveProperties();
		clearCache(false);
		File thumbnailFile = getThumbnailFile();
		thumbnailFile.delete();
	}

	/*
	 * 薄さ調整などのデータを吐き出す
	 */
	public int getThresholdRed()
	{
		return thresholdRed;
	}

	public void setThresholdRed(int value)
	{
		thresholdRed = value;
		saveProperties();
	}

	public int getThresholdGreen()
	{
		return thresholdGreen;
	}

	public void setThresholdGreen(int value)
	{
		thresholdGreen = value;
		saveProperties();
	}

	public FILTER_TYPE getFilterType()
	{
		return filterType;
	}

	public void setFilterType(FILTER_TYPE type)
	{
		filterType = type;
		saveProperties();
	}
	
	public int getColorAdjustment()
	{
		return colorAdjustment;
	}

	public void setColorAdjustment(int value)
	{
		colorAdjustment = value;
		saveProperties();
	}
	
	public int getThreshold()
	{
		return threshold;
	}

	public void setThreshold(int value)
	{
		threshold = value;
		saveProperties();
	}

	public void delete()
	{
		// Every file of the entry goes (ImageObject also deletes its vivid file).
		File property = getPropertyFile();
		if (property.exists())
			property.delete();

		File thumbnail = getThumbnailFile();
		if (thumbnail.exists())
			thumbnail.delete();

		targetFile.delete();
		

		GlobalObjects.refreshAllList();
	}

	/*
	 * FileListViewでデータを共用するため、イコールだけ定義しておく
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Two entries are equal when they point at the same file, so separate instances for one
		// file match in list lookups. A null or a non-AbstractObject argument throws instead of
		// returning false.
		AbstractObject target = (AbstractObject) obj;
		return targetFile.equals(target.targetFile);
	}
	
	/*
	 * 変更されるときに調べる関数
	 */
	abstract public void clearCache(boolean isGroupUpdate);
	
	
	/************************************
	 * static function
	 ************************************/

	// ナビゲータの中で、呼び出される関数
	public static DrawObject selectMarkerObjectInPage(PointF tapPoint, MarkerData markerData)
	{
		// Marker ranges are in page units, so the pixel margin is divided by the scale ratio: a 40
		// px margin at s = 2 widens each side by 20. The first marker in list order whose widened
		// box holds the tap wins, and null means no hit.
		float s = GlobalObjects.getScaleRatio();
		int margin = (int) (GlobalObjects.getPixelFromDP(TOUCH_MARGIN) / s);
		DrawObject object;
		for (int i = 0; i < markerData.data.size(); i++)
		{
			object = markerData.data.get(i);
			Rect range = new Rect(object.range.left - margin
					, object.range.top - margin
					, object.range.right + margin
					, object.range.bottom + margin);

			if (range.contains((int) tapPoint.x, (int) tapPoint.y))
				return object;
		}
		
		return null;
	}
	public static void addDrawObjectInPage(Bitmap bitmap, PointF start, PointF end, MarkerData markerData)
	{
		// The points are in page units; the page bitmap is drawn at the resolution's scale ratio.
		float s = GlobalObjects.getScaleRatio();
		// calcMarker works on the scaled bitmap, so the points go up by s and the result comes
		// back down by s, truncated to int.
		Rect markerRect = ImageUtility.calcMarker(bitmap, new PointF(start.x * s, start.y * s), new PointF(end.x * s, end.y * s));
		DrawObject obj = new DrawObject();
		// This id is the key that updateMarkerInPage and deleteDrawObjectInPage match on.
		obj.objectId = GlobalObjects.easyUniquekey();
		
		obj.range = new Rect((int) (markerRect.left / s)
					, (int) (markerRect.top / s)
					, (int) (markerRect.right / s)
					, (int) (markerRect.bottom / s));

		markerData.data.add(obj);
	}

	
	/**
	 * Matches by objectId and replaces the range with newRect truncated to int. Every match clears
	 * the cache and rewrites the properties, and saveProperties writes this object's markerData
	 * field, not m. No match changes nothing.
	 */
	public void updateMarkerInPage(DrawObject object, RectF newRect, MarkerData m)
	{
		for (int i = 0; i < m.data.size(); i++)
		{
			DrawObject obj = m.data.get(i);
			if (obj.objectId.equals(object.objectId))
			{
				obj.range = new Rect((int)newRect.left
						, (int)newRect.top
						, (int)newRect.right
						, (int)newRect.bottom);

				// マーカーの変更は、キャッシュを削除すべきか？
				clearCache(true);
				// Update
				saveProperties();
			}
		}
	}

	/**
	 * Removes only the first entry with the same objectId, and throws RuntimeException when none
	 * matches, unlike deleteCheckObjectInPage, which returns false.
	 */
	public static void deleteDrawObjectInPage(DrawObject target, MarkerData markerData)
	{
		for (int i = 0; i < markerData.data.size(); i++)
		{
			if (target.objectId.equals(markerData.data.get(i).objectId))
			{
				markerData.data.remove(i);
				return;
			}
		}

		throw new RuntimeException("Cannot delete");
	}
	
	/*
	 * Static封印予定☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆
	 */
	public static CheckObject selectCheckObjectInPage(PointF tapPoint, ArrayList<CheckObject> list)
	{
		int margin = GlobalObjects.getPixelFromDP(TOUCH_MARGIN);
		float s = GlobalObjects.getScaleRatio();

		CheckObject object;
		for (int i = 0; i < list.size(); i++)
		{
			object = list.get(i);
			// The box spans 10 page units plus the margin in page units on each side; for position
			// (100, 50), a 40 px margin and s = 2 it covers x 70..130 and y 20..80.
			Rect range = new Rect((int) (object.checkPosition.x - 10 - margin/s)
				, (int) (object.checkPosition.y - 10 - margin/s)
				, (int) (object.checkPosition.x + 10 + margin/s)
				, (int) (object.checkPosition.y + 10 + margin/s));

			if (range.contains((int) tapPoint.x, (int) tapPoint.y))
				return object;
		}
		
		return null;
	}
	public void addCheckObjectInPage(PointF p, ArrayList<CheckObject> list)
	{
		CheckObject obj = new CheckObject();
		// The caller's PointF is stored as given. Sorting after each add keeps the list in order
		// of y, which GroupHelper needs to find the nearest checkbox below a position.
		obj.checkPosition = p;
		
		obj.objectId = GlobalObjects.easyUniquekey();
		list.add(obj);
		Collections.sort(list);
	}

	/**
	 * Returns true only when an entry with the same objectId was removed.
	 */
	public static boolean deleteCheckObjectInPage(CheckObject target, ArrayList<CheckObject> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			CheckObject item = list.get(i);
			if (target.objectId.equals(item.objectId))
			{
				list.remove(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies only type to the entry with the same objectId; position and size stay as they are,
	 * and a missing id is ignored.
	 */
	public static void updateCheckObjectInPage(CheckObject target, ArrayList<CheckObject> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			CheckObject item = list.get(i);
			if (target.objectId.equals(item.objectId))
			{
				item.type = target.type;
				return;
			}
		}
	}

}
