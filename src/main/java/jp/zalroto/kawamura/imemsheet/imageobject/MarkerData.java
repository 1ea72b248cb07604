/*
 * Holds one page's drawn objects as a list and converts it to and from a single comma-joined
 * string, with DrawObject parsing or producing each entry.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.ArrayList;

public class MarkerData {
	public ArrayList<DrawObject> data = new ArrayList<DrawObject>();
	private static final String SEPARATOR = ",";
	
	public MarkerData(String stringdata) {
		// Splitting an empty string would yield one empty piece, so an empty input is skipped and
		// gives an empty list.
		if (!stringdata.equals("")) {
			String[] entries = stringdata.split(SEPARATOR);
			for (int i = 0; i < entries.length; i++) {
				DrawObject obj = new DrawObject();
				obj.setData(entries[i]);
				data.add(obj);
			}
		}
	}
	
	public String toDataString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			String entry = data.get(i).toDataString();
			if (i != 0)
				sb.append(SEPARATOR);
			sb.append(entry);
		}
		return sb.toString();
	}
	
}
