/*
 * Checkbox placed on a page: a position ordered by y, an id for matching, and a type that
 * GroupHelper uses as an index into the enabled-target flags. XStream does not store pageIndex;
 * GroupHelper fills it in when it returns a checkbox.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.PointF;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

public class CheckObject implements Comparable<CheckObject>
{
	public PointF checkPosition;
	public float height;
	@XStreamOmitField
	public int pageIndex;
	public String objectId;
	public int size;
	public int type;
	
	private CheckObject copy() {
		CheckObject retValue = new CheckObject();
		retValue.objectId = objectId;
		retValue.height = height;
		retValue.height = height;
		retValue.type = type;
		retValue.checkPosition = new PointF(checkPosition.x, checkPosition.y); 
		return retValue;
	}

	
	/**
	 * Maps page coordinates into the group image: (10, 20) with s = 2 and offset (5, 0) becomes
	 * (25, 40). pageIndex is not carried over.
	 */
	public CheckObject convertToGroupImage(int offsetX, int offsetY, float s)
	{
		CheckObject retValue = new CheckObject();
		retValue.objectId = objectId;
		retValue.size = size;
		retValue.height = height;
		retValue.type = type;
		retValue.checkPosition = new PointF(checkPosition.x * s + offsetX
								, checkPosition.y * s + offsetY);
		return retValue;
	}


	/**
	 * The y difference is truncated, so y values less than 1 apart, such as 10.2 and 10.9, compare
	 * equal.
	 */
	@Override
	public int compareTo(CheckObject c)
	{
		// Y座標で比較
		return (int) (checkPosition.y - c.checkPosition.y);
	}
}
