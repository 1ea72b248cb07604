package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.ArrayList;

public class MarkerData {
	public ArrayList<DrawObject> data = new ArrayList<DrawObject>();
	private static final String SEPARATOR = ",";
	
	public MarkerData(String stringdata) {
		if (!stringdata.equals("")) {
			String[] tmp = stringdata.split(SEPARATOR);
			for (int i = 0; i < tmp.length; i++) {
				DrawObject obj = new DrawObject();
				obj.setData(tmp[i]);
				data.add(obj);
			}
		}
	}
	
	public String toDataString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			String obj = data.get(i).toDataString();
			if (i != 0)
				sb.append(SEPARATOR);
			sb.append(obj);
		}
		return sb.toString();
	}
	
}
