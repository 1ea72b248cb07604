/*
 * Caches one outline row's views and the zero-based page that a tap on the row opens.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

/**
 * 目次の1行分のViewホルダー
 */
class OutlineHolder {
    TextView titleLabel;
    TextView pageLabel;
    ImageView icon;
    Space padding;
    int page;
}
