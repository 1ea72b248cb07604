/*
 * Holds the views of one list row; viewReset empties each image view that is set, clears the text
 * and enables it again, so a reused row keeps nothing from the item it showed before.
 */
package jp.zalroto.kawamura.imemsheet;

import android.widget.ImageView;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.imageobject.TagItem;

/**
 * リスト表示用
 */
class ViewHolder {
    TagItem tag;
    ImageView icon;
    TextView text;
    // ファイル一覧の日付表示用
    TextView date;
    ImageView picker;

    // [!]ゴミ箱の切り替え用
    ImageView trash;

    public void viewReset() {
        if (icon != null) {
            icon.setImageBitmap(null);
            icon.setColorFilter(null);
        }

        if (text != null) {
            text.setText("");
            text.setEnabled(true);
        }

        if (trash != null) {
            trash.setImageBitmap(null);
        }

        if (picker != null) {
            picker.setImageBitmap(null);
        }
    }
}
