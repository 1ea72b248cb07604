/*
 * Finds the next checkbox to jump to within a group of pages, in page then y order. Only
 * checkboxes whose type is enabled in GlobalObjects.getTargetValues() count; nextCheckObject and
 * getFirstCheckObject copy those flags into currentTarget at the start, and isTarget reads them.
 * The scroll offset comes from GlobalObjects.dragFactor and the page height from
 * GlobalObjects.targetGroup. The pages and their sorted lists come from the wrapped group.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

/*
 * TODO: からのリストの場合
 */
class GroupHelper
{
	GroupInterface group;
	boolean[] currentTarget;
	public GroupHelper(GroupInterface group)
	{
		this.group = group;
	}

	public CheckObject nextCheckObject()
	{
		// Turns the drag offset into a y in page units on the current page, or on the next page
		// once the view has scrolled past this one plus the margin; Y = -300 with s = 2 gives 150.
		// The search then moves on to later pages, and the returned checkbox gets its pageIndex
		// set.
		float Y = GlobalObjects.dragFactor.y;
		float imageHeight = GlobalObjects.targetGroup.getCurrentHeight(); // onePageHeight * pageMax
		float s = GlobalObjects.getScaleRatio();

		// Yに影響を受ける部分の		// 現在のオフセット分
		int currentIndex = group.getCurrentIndex();
		// Targetの情報だけキャッシュしとく
		currentTarget = GlobalObjects.getTargetValues();

		int size = group.getSize();
		float yInImage;
		if (Y >= -imageHeight - ImageUtility.MARGIN_SIZE)
		{
			yInImage = -Y / s;
		}
		else
		{
			currentIndex += 1;
			if (currentIndex >= size)
				// まったく次のページなし
				return null;
			yInImage = -(Y + imageHeight + ImageUtility.MARGIN_SIZE) / s;
		}
		// Also catches a page index already at or past the end, such as an empty group with size
		// 0.
		if (currentIndex >= group.getSize())
		{
			// どうやっても次のページなし
			return null;
		}

		// 現在のページが存在する場合、同じページ内を検索
		ArrayList<CheckObject> currentList = group.getCheckObjectsAtPage(currentIndex);
		if (currentList != null)
		{
			CheckObject retValue = nextCheckObjectInPage(yInImage, currentList);
			if (retValue != null)
			{
				retValue.pageIndex = currentIndex;
				return retValue;
			}
		}

		// 続くページを検索
		for (int i = currentIndex + 1; i < size; i++)
		{
			ArrayList<CheckObject> list = group.getCheckObjectsAtPage(i);
			if (list != null)
			{
				// 初めてつかったらピンがうたれてること
				CheckObject object = nextCheckObjectInPage(0, list);
				if (object != null && isTarget(object))
				{
					object.pageIndex = i;
					return object;
				}
			}
		}
		return null;
	}
	private boolean isTarget(CheckObject co) {
		// type indexes the flag array directly, so it must be below the array's length.
		return currentTarget[co.type];
	}

	/**
	 * Returns the first enabled entry strictly below currentY; because the list is sorted by y,
	 * this is the nearest one.
	 */
	private CheckObject nextCheckObjectInPage(float currentY, ArrayList<CheckObject> sortedList)
	{
		CheckObject object;
		for (int i = 0; i < sortedList.size(); i++)
		{
			object = sortedList.get(i);
			if (currentY < object.checkPosition.y && isTarget(object))
			{
				return object;
			}
		}
		return null;
	}
	
	/*
	 * 最初のCheckobjectを表示
	 */
	public CheckObject getFirstCheckObject()
	{
		// Refreshes the flags, then returns the first enabled checkbox in page and list order,
		// with its pageIndex set.
		currentTarget = GlobalObjects.getTargetValues();
		for (int i = 0; i < group.getSize(); i++)
		{
			ArrayList<CheckObject> list = group.getCheckObjectsAtPage(i);

			// リスト内をサーチ
			for (int j = 0; j < list.size(); j++)
			{
				CheckObject object = list.get(j);
				if (isTarget(object))
				{
					object.pageIndex = i;
					return object;
				}
			}
		}
		return null;
	}
	
	public boolean hasCheckObject()
	{
		// Counts checkboxes of any type and ignores the target flags.
		for (int i = 0; i < group.getSize(); i++)
		{
			ArrayList<CheckObject> list = group.getCheckObjectsAtPage(i);
			if (list.size() > 0)
				return true;
		}
		return false;
	}


}
