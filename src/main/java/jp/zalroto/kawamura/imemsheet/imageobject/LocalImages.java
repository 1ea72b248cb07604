/*
 * Lists the .png files in the app's internal files directory as ImageObject entries under the
 * string-resource title, keeping the sort order in preferences through GlobalObjects. The
 * constructor sets dir before building the list, because refreshList reads it.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

/**
 * Image list of the PNG files in the app's internal storage
 *
 */
public class LocalImages extends FileListGroup {
	private File dir;	
	
	public static FilenameFilter getFileExtensionFilter(String extension) {
		final String _extension = extension;
		return new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(_extension);
			}
		};
	}

	@Override
	protected void loadSortOrder() {
		sortOrder = GlobalObjects.getPreferenceSortOrder();
	}
	@Override
	protected void saveSortOrder() {
		GlobalObjects.setPreferenceSortOrder(sortOrder);
	}
	public LocalImages() {
		super(GlobalObjects.getCurrentActivity().getResources().getString(R.string.allImageFiles));
		dir = GlobalObjects.getCurrentActivity().getFilesDir();
		refreshList();
	}

	public void refreshList() {
		// Create File data.
		File[]	items	= dir.listFiles(getFileExtensionFilter(".png"));
		allFiles	=	new ArrayList<>();
		for	(int i = 0;	i	< items.length;	i++)	{
			ImageObject	obj	=	new	ImageObject(items[i]);
			allFiles.add(obj);
		}
		// sorting
		loadSortOrder();
		sort();
	}
}
