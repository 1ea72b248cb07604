/*
 * Maps page numbers, kept as string keys, to that page's MarkerData. The whole map round-trips
 * through one string of rows joined by '&', each row being a key, a caret and the page's
 * comma-joined entries. get creates and stores an empty entry for an unseen page, so later edits
 * to it are kept in the map.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class PDFMarkerData {
	private HashMap<String, MarkerData> data;
	
	private static final String ROWSEPARATOR = "&";
	private static final String COLSEPARATOR = "^";
	
	public PDFMarkerData(String rawData) {
		try {
			data = new HashMap<String, MarkerData>();
			Log.d("initdata", rawData);
			if (!rawData.equals("")) {
				String rows[] = rawData.split(ROWSEPARATOR);
				for (int i = 0; i < rows.length; i++) {
					// A row without a caret makes substring throw, and the catch below then drops
					// every row, not just the bad one.
					int index = rows[i].indexOf(COLSEPARATOR);
					String key = rows[i].substring(0, index);
					String value = rows[i].substring(index + 1);
					MarkerData md = new MarkerData(value);
					data.put(key, md);
				}
			}
		} catch (Exception e) {
			data = new HashMap<String, MarkerData>();
		}
	}
	
	public String toDataString() {
		StringBuffer sb = new StringBuffer();
		// HashMap iteration order is unspecified, so row order in the output can differ from the
		// input.
		Iterator<String> it = data.keySet().iterator();
		boolean isFirst = true;
		while (it.hasNext()) {
			if (!isFirst) {
				sb.append(ROWSEPARATOR);
			}
			String key = it.next();
			MarkerData d = data.get(key);
			sb.append(key);
			sb.append(COLSEPARATOR);
			sb.append(d.toDataString());
			
			isFirst = false;
		}
		return sb.toString();
	}
	
	public MarkerData get(int page) {
		// Keys are decimal strings, so page 3 is stored under "3".
		String key = String.valueOf(page);
		MarkerData d = data.get(key);
		if (d == null) {
			d = new MarkerData("");
			data.put(key, d);
		}
		return d;
	}
	
}
