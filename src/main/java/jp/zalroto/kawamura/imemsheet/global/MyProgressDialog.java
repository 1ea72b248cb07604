/*
 * Non-cancelable dialog that shows the custom progress layout in the custom progress theme.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Dialog;
import android.content.Context;

import jp.zalroto.kawamura.imemsheet.R;

public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        setCancelable(false);
        setContentView(R.layout.custom_progress_bar);
    }
}
