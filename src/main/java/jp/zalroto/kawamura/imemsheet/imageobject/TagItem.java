package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Color;

public class TagItem implements Comparable {
	public String name;
	public int color;
	public int sortOrder; // 0:file&pdf name asc
							// 1:file&pdf name dsc
							// 2:file&pdf date asc
							// 3:file&pdf date dsc
	
	public TagItem(final String name, final int color) {
		this.name = name;
		this.color = color;
		this.sortOrder = 0;
	}
	
	public TagItem(final String line) throws Exception {
		String values[] = line.split(",");
		name = values[0];
		int r = Integer.parseInt(values[1]);
		int g = Integer.parseInt(values[2]);
		int b = Integer.parseInt(values[3]);
		color = Color.rgb(r, g, b);
		try {
			sortOrder = Integer.parseInt(values[4]);
		} catch (Exception e) {
			sortOrder = 0;
		}
	}
	
	public String toCsv() {
		// The comma is replaced in the line only; the live name stays the key it was filed under.
		StringBuffer sb = new StringBuffer();
		sb.append(name.replaceAll(",", "_"));
		sb.append(",");
		sb.append(Color.red(color));
		sb.append(",");
		sb.append(Color.green(color));
		sb.append(",");
		sb.append(Color.blue(color));
		sb.append(",");
		sb.append(sortOrder);
		
		return sb.toString();
	}
	
	@Override
	public int compareTo(final Object another) {
		TagItem item = (TagItem) another;
		return this.name.compareTo(item.name);
	}
	
	@Override
	public boolean equals(final Object o) {
		TagItem item = (TagItem) o;
		return this.name.equals(item.name);
	}
	
	public boolean hasTag(final AbstractObject target) {
		return target.getTags().contains(this.name);
	}
	
}
