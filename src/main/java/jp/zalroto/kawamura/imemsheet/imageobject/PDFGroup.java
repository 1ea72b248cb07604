/*
 * Lists the .pdf files in the app's private files directory as PDFObjects in a file-list group,
 * sorted by the app-wide sort preference; the constructor builds the list once through
 * refreshList.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class PDFGroup extends FileListGroup {
	private File dir = null;
	
	public static FilenameFilter getFileExtensionFilter(final String extension) {
		FilenameFilter ff = new FilenameFilter() {
			String _extension = extension;
			
			@Override
			public boolean accept(File file, String name) {
				// The suffix test is case-sensitive, so "a.PDF" is not accepted.
				return name.endsWith(_extension);
			}
		};
		
		return ff;
	}
	
	public PDFGroup() {
		super(
				GlobalObjects.getCurrentActivity().getResources()
						.getString(R.string.allPdfFiles));
		dir = GlobalObjects.getCurrentActivity().getFilesDir();
		refreshList();
	}
	
	@Override
	protected void loadSortOrder() {
		sortOrder = GlobalObjects.getPreferenceSortOrder();
	}
	
	@Override
	protected void saveSortOrder() {
		GlobalObjects.setPreferenceSortOrder(sortOrder);
	}
	
	@Override
	public void refreshList() {
		File[] items = dir.listFiles(PDFGroup.getFileExtensionFilter(".pdf"));
		// A fresh list replaces the old one, so files deleted since the last call drop out.
		allFiles = new ArrayList<AbstractObject>();
		for (int i = 0; i < items.length; i++) {
			Log.d("PDFGroup", items[i].getName());
			PDFObject obj = new PDFObject(items[i]);
			allFiles.add(obj);
		}
		// The order is reloaded before sorting, so a preference changed elsewhere takes effect.
		loadSortOrder();
		sort();
	}
}
