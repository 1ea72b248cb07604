/*
 * Keeps a single shared set of tags, each mapped to its TagGroup in a TreeMap sorted by name, and
 * stores them in a private file with one CSV line per tag. The first getInstance reads that file.
 * addTag, deleteTag, and getTagItem for an unknown name each rewrite the whole file through save.
 * Each group builds its list from the app-wide image and PDF lists when it is created, and
 * refreshAll rebuilds all of them.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.TreeMap;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

public class TagMaster {
	private static final String FILENAME = "tagmaster.d";
	public static final int DEFAULT_COLOR = Color.rgb(127, 191, 255);
	
	private static TagMaster singleton = null;
	
	/**
	 * Keys are ordered and matched by name through TagItem.compareTo, so two items with the same
	 * name count as one key.
	 */
	private TreeMap<TagItem, TagGroup> tagMaster = new TreeMap<TagItem, TagGroup>();
	
	public static TagMaster getInstance() {
		if (singleton == null) {
			singleton = new TagMaster();
		}
		return singleton;
	}
	
	private TagMaster() {
		try {
			FileInputStream fis = GlobalObjects.getCurrentActivity()
					.openFileInput(FILENAME);
			BufferedReader r = new BufferedReader(new InputStreamReader(fis));
			// A malformed line throws from TagItem and stops loading, but the tags read before it
			// are kept.
			String line = r.readLine();
			while (line != null) {
				TagItem ti = new TagItem(line);
				TagGroup group = new TagGroup(ti);
				tagMaster.put(ti, group);
				line = r.readLine();
			}
			r.close();
			fis.close();
		} catch (FileNotFoundException e) {
		} // Do nothing, just ignore it.
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int size() {
		return tagMaster.size();
	}
	
	/**
	 * Walks the sorted keys, so index 0 is the smallest name by String.compareTo; i must be below
	 * size(), or next() throws NoSuchElementException.
	 */
	public TagItem get(final int i) {
		Iterator<TagItem> it = tagMaster.keySet().iterator();
		for (int j = 0; j < i; j++) {
			it.next();
		}
		return it.next();
	}
	
	public void save() {
		try {
			// MODE_PRIVATE replaces the old file, so every save writes the full tag set.
			FileOutputStream fos = GlobalObjects.getCurrentActivity()
					.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			
			Iterator<TagItem> it = tagMaster.keySet().iterator();
			TagItem ti;
			while (it.hasNext()) {
				ti = it.next();
				bw.write(ti.toCsv());
				bw.newLine();
			}
			
			bw.close();
			fos.close();
		} catch (Exception e) {
			GlobalObjects.errorMessage(e.getMessage());
		}
	}
	
	public TagItem addTag(final String tagName) {
		TagItem ti = new TagItem(tagName, DEFAULT_COLOR);
		TagGroup group = new TagGroup(ti);
		// If a tag with the same name already exists, its entry gets this new group.
		tagMaster.put(ti, group);
		save();
		return ti;
	}
	
	public TagItem getTagItem(final String tagName) {
		TagItem item;
		// Names are trimmed before matching, so " a " finds or creates the tag "a".
		String trimmedName = tagName.trim();
		Iterator<TagItem> it = tagMaster.keySet().iterator();
		while (it.hasNext()) {
			item = it.next();
			if (item.name.equals(trimmedName)) {
				return item;
			}
		}
		return addTag(trimmedName);
	}
	
	/**
	 * Unlike getTagItem, this neither trims the name nor adds a missing tag.
	 */
	public boolean hasTag(final String tagName) {
		Iterator<TagItem> it = tagMaster.keySet().iterator();
		while (it.hasNext()) {
			TagItem item = it.next();
			if (item.name.equals(tagName))
				return true;
		}
		return false;
	}
	
	public TagGroup getTagGroup(final String tagName) {
		TagItem item = getTagItem(tagName);
		// getTagItem adds the tag when it is absent, so the lookup always has an entry to find.
		return tagMaster.get(item);
	}
	
	public void deleteTag(final String tagName) {
		String trimmedName = tagName.trim();
		TagItem item = getTagItem(trimmedName);
		TagGroup group = tagMaster.get(item);
		// An unknown name is first added by getTagItem and then removed here, so the file is
		// written twice.
		for (int i = 0; i < group.getSize(); i++) {
			AbstractObject object = group.get(i);
			object.removeTag(trimmedName);
		}
		tagMaster.remove(item);
		save();
	}
	
	public void refreshAll() {
		Iterator<TagItem> it = tagMaster.keySet().iterator();
		while (it.hasNext()) {
			TagItem item = it.next();
			TagGroup group = tagMaster.get(item);
			// Groups hold the list built at their last refreshList, so this is needed after
			// objects gain or lose tags.
			group.refreshList();
		}
	}
}
