/*
 * Converts bookmarks, each a title and a page, to and from a save string. Each bookmark is written
 * as its URL-encoded title, a caret and the page number, and bookmarks are joined with ampersands.
 * URL encoding turns any '&' or '^' in a title into a percent escape, so the separators stay
 * unambiguous. loadData reverses the static toSaveData for a whole list, and the string
 * constructor parses a single entry. level is shown by toString but is not saved.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PDFBookmark {
	public String title;
	public int level;
	public int page;
	
	private static final String ROWSEPARATOR = "&";
	private static final String COLSEPARATOR = "^";
	
	public PDFBookmark() {
	}
	
	@Override
	public String toString() {
		// level is shown one-based, so a stored 0 prints as "Lv.:1".
		return "T:" + title + "," + "Lv.:" + String.valueOf(level + 1) + ","
				+ "p:" + String.valueOf(page);
	}
	
	public String toSaveData() {
		String s = "";
		try {
			String encodedTitle = URLEncoder.encode(title, "UTF-8");
			s = encodedTitle + COLSEPARATOR + String.valueOf(page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public PDFBookmark(final String savedData) {
		String values[];
		// the separator is a regex metacharacter, so it has to be quoted
		values = savedData.split(Pattern.quote(COLSEPARATOR));
		try {
			title = URLDecoder.decode(values[0], "UTF-8");
			// values[1] must exist, so savedData needs a caret followed by a whole number.
			page = Integer.parseInt(values[1]);
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public static String toSaveData(final ArrayList<PDFBookmark> data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			if (i != 0)
				sb.append(ROWSEPARATOR);
			String oneData = data.get(i).toSaveData();
			sb.append(oneData);
		}
		return sb.toString();
	}
	
	public static ArrayList<PDFBookmark> loadData(final String rawData) {
		ArrayList<PDFBookmark> returnValue = new ArrayList<PDFBookmark>();
		try {
			Log.d("initdata", rawData);
			if (!rawData.equals("")) {
				// split takes a regex, but '&' has no special meaning there, so unlike the caret
				// it needs no quoting.
				String rows[] = rawData.split(ROWSEPARATOR);
				for (int i = 0; i < rows.length; i++) {
					// The first caret ends the title, since encoded titles contain none, and the
					// rest is the page number.
					int index = rows[i].indexOf(COLSEPARATOR);
					String titleS = rows[i].substring(0, index);
					String pageS = rows[i].substring(index + 1);
					PDFBookmark b = new PDFBookmark();
					b.title = URLDecoder.decode(titleS, "UTF-8");
					b.page = Integer.parseInt(pageS);
					returnValue.add(b);
				}
			}
		} catch (Exception e) {
		}
		// A parse failure ends the loop, so only the bookmarks read before the bad row are
		// returned.
		return returnValue;
	}
	
}
