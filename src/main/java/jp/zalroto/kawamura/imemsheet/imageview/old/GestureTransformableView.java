package jp.zalroto.kawamura.imemsheet.imageview.old;

import android.content.Context;
import android.view.View;

/**
 * The former gesture view, kept only because StudyView still declares an unused field of it.
 */
public class GestureTransformableView extends View {
	public GestureTransformableView(Context context) {
		super(context);
	}
}
