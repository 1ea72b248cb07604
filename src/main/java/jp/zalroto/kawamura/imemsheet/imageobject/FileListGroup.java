/*
 * Named, sortable list of entries. allFiles is not assigned here, so a subclass must fill it
 * before get, getSize or sort is called, and must store the chosen order through loadSortOrder and
 * saveSortOrder.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.ArrayList;
import java.util.Collections;

import jp.zalroto.kawamura.imemsheet.imageobject.ImageObjectComparator.SortOrder;

/*
 * Listを持つだけのクラス
 */
public abstract class FileListGroup
{
	protected String groupName;
	ArrayList<AbstractObject> allFiles;
	protected SortOrder sortOrder;
	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	public FileListGroup(String name)
	{
		groupName = name;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public AbstractObject get(int i)
	{
		return allFiles.get(i);
	}

	public int getSize()
	{
		return allFiles.size();
	}

	public void sort()
	{
		// TODO: 不要かも
		ImageObjectComparator comparator = new ImageObjectComparator(sortOrder);
		Collections.sort(allFiles, comparator);
	}

	/*
	 * Sort
	 */
	public void sort(SortOrder order)
	{
		// The order is set before sorting and saved afterwards, so the saved value matches the
		// list as sorted.
		sortOrder = order;
		sort();
		saveSortOrder();
	}
	
	/*
	 * 押し付けType
	 */
	protected abstract void loadSortOrder();
	protected abstract void saveSortOrder();

	abstract public void refreshList();
}
