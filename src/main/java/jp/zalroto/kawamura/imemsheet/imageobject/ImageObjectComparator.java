/*
 * Orders AbstractObject instances by name or by last-modified time, ascending or descending, as
 * picked by the SortOrder given at construction. Arguments are cast directly, so anything that is
 * not an AbstractObject throws ClassCastException.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import java.util.Comparator;

public class ImageObjectComparator implements Comparator {

	private SortOrder type;

	public static enum SortOrder {
		NAME_ASC, NAME_DSC, DATE_ASC, DATE_DSC,
	}

	public ImageObjectComparator(SortOrder type) {
		this.type = type;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		AbstractObject lObject = (AbstractObject) lhs;
		AbstractObject rObject = (AbstractObject) rhs;

		int result;

		switch (type) {
		case NAME_ASC:
			result = lObject.getName().compareTo(rObject.getName());
			break;
		case NAME_DSC:
			// Descending order comes from swapping the operands, not from negating the result.
			result = rObject.getName().compareTo(lObject.getName());
			break;
		case DATE_ASC:
			// compared without subtraction so large time gaps don't overflow int
			result = lObject.getLastModify() < rObject.getLastModify() ? -1
					: (lObject.getLastModify() > rObject.getLastModify() ? 1 : 0);
			break;
		case DATE_DSC:
			result = rObject.getLastModify() < lObject.getLastModify() ? -1
					: (rObject.getLastModify() > lObject.getLastModify() ? 1 : 0);
			break;
		// Not reached by the four current constants; a null type throws NullPointerException at
		// the switch.
		default:
			result = lObject.getName().compareTo(rObject.getName());
			break;
		}

		return result;
	}
}
