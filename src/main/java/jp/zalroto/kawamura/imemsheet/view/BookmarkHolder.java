/*
 * Caches a bookmark row's child views and the page it currently shows.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.widget.ImageView;
import android.widget.TextView;

class BookmarkHolder {
	public ImageView delete;
	public ImageView dragIcon;
	public TextView title;
	public ImageView thumbnail;
	public int page;
}
