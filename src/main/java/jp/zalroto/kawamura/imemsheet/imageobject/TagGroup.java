/*
 * Groups every image and PDF that carries one tag, collected from the app-wide lists. The sort
 * order is kept in the tag itself as a code from 0 to 3. Saving the order writes that code into
 * the tag and has TagMaster write all tags to storage.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class TagGroup extends FileListGroup {
	private TagItem tag;
	
	public TagGroup(final TagItem tag) {
		super(tag.name);
		this.tag = tag;
		refreshList();
	}
	
	@Override
	protected void loadSortOrder() {
		// A code outside 0 to 3 matches no case and leaves sortOrder unchanged.
		switch (tag.sortOrder) {
		case 0:
			sortOrder = ImageObjectComparator.SortOrder.NAME_ASC;
			break;
		case 1:
			sortOrder = ImageObjectComparator.SortOrder.NAME_DSC;
			break;
		case 2:
			sortOrder = ImageObjectComparator.SortOrder.DATE_ASC;
			break;
		case 3:
			sortOrder = ImageObjectComparator.SortOrder.DATE_DSC;
			break;
		}
	}
	
	@Override
	protected void saveSortOrder() {
		switch (sortOrder) {
		case NAME_ASC:
			tag.sortOrder = 0;
			break;
		case NAME_DSC:
			tag.sortOrder = 1;
			break;
		case DATE_ASC:
			tag.sortOrder = 2;
			break;
		case DATE_DSC:
			tag.sortOrder = 3;
			break;
		}
		
		// The order is persisted through TagMaster because the tag file stores every tag together.
		TagMaster tagMaster = TagMaster.getInstance();
		tagMaster.save();
	}
	
	@Override
	public void refreshList() {
		allFiles = new ArrayList<AbstractObject>();
		LocalImages localImages = GlobalObjects.getAllFiles();
		for (int i = 0; i < localImages.getSize(); i++) {
			ImageObject object = (ImageObject) localImages.get(i);
			// An object belongs to the group only if its tags contain this tag's name exactly.
			if (object.getTags().contains(tag.name)) {
				allFiles.add(object);
			}
		}
		PDFGroup allpdf = GlobalObjects.getAllPDFs();
		for (int i = 0; i < allpdf.getSize(); i++) {
			PDFObject object = (PDFObject) allpdf.get(i);
			if (object.getTags().contains(tag.name)) {
				allFiles.add(object);
			}
		}
		
		loadSortOrder();
		sort();
	}
	
}
