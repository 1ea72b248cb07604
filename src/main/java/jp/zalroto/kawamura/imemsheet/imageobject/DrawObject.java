/*
 * Marker rectangle with an id, stored as one underscore-joined string and convertible between page
 * and group-image coordinates.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Rect;
import android.graphics.RectF;

public class DrawObject
{
	private static final String SEPARATOR = "_";
	public Rect range;
	public String objectId;

	/**
	 * Needs exactly five fields, id_left_top_right_bottom, for example m1_10_20_30_40. An id
	 * containing an underscore or a missing field throws, and a non-number throws
	 * NumberFormatException.
	 */
	public void setData(String data)
	{
		String[] fields = data.split(SEPARATOR);
		if (fields.length != 5)
			throw new RuntimeException("フォーマットエラー:" + data);

		objectId = fields[0];
		range = new Rect();
		range.left = Integer.parseInt(fields[1]);
		range.top = Integer.parseInt(fields[2]);
		range.right = Integer.parseInt(fields[3]);
		range.bottom = Integer.parseInt(fields[4]);
	}

	public String toDataString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(objectId);
		sb.append(SEPARATOR);
		sb.append(range.left);
		sb.append(SEPARATOR);
		sb.append(range.top);
		sb.append(SEPARATOR);
		sb.append(range.right);
		sb.append(SEPARATOR);
		sb.append(range.bottom);
		return sb.toString();
	}

	/**
	 * Each edge is multiplied by s, shifted by the offset and truncated: left 10 with s = 1.5 and
	 * offsetX 4 becomes 19.
	 */
	public DrawObject convertToGroupImage(int offsetX, int offsetY, float s)
	{
		DrawObject retValue = new DrawObject();
		retValue.objectId = objectId;
		retValue.range = new Rect((int) (range.left * s + offsetX)
			, (int) (range.top * s + offsetY)
			, (int) (range.right * s + offsetX)
			, (int) (range.bottom * s + offsetY));
		return retValue;
	}

	/*
	 * TODO: ＞＞Groupに移管する
	 */
	/*
	 * RectFからRectFへの変換
	 * ・offsetX mageImageVeiw上でのfromImage.left
	 */
	public static RectF convertRectFromGroupImage(RectF inGroupCoodinate
			, int offsetX
			, int offsetY
			, float scale)
	{
		// Reverses convertToGroupImage in float: subtract the offset, then divide by the scale, so
		// 19 with offset 4 and scale 1.5 gives back 10.
		RectF rectInImage = new RectF((inGroupCoodinate.left - offsetX) / scale
			, (inGroupCoodinate.top - offsetY) / scale
			, (inGroupCoodinate.right - offsetX) / scale
			, (inGroupCoodinate.bottom - offsetY) / scale);

		return rectInImage;
	}
}
