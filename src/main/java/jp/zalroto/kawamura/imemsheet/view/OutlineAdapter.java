/*
 * Supplies the rows of the PDF outline list shown by PdfOutlineView. Each row shows a bookmark's
 * title, its one-based page number and an indent set by its nesting level. Data comes directly
 * from the PDFObject taken from GlobalObjects.targetObject at construction, so count and items
 * follow that object's outline list. Tapping a row selects the page on the PDFObject and switches
 * the current MainViewActivity to the study tab.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFBookmark;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;

class OutlineAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Activity context;
    private PDFObject pdfObject;

    /**
     * アダプタのコンストラクタ
     * @param activity Activity
     */
    public OutlineAdapter(Activity activity) {
        this.context = activity;
        this.mInflater = LayoutInflater.from(activity);
        // The cast expects the target to be a PDFObject; MainViewActivity adds the PDF tab only in
        // that case.
        this.pdfObject =(PDFObject) GlobalObjects.targetObject;

    }
    /**
     * アイテム数
     */
    @Override
    public int getCount() {
        // Must agree with the size of getOutlines(), since getItem and getView index that list by
        // position.
        return pdfObject.getOutlinesCount();
    }
    /**
     * 指定位置のアイテム
     */
    @Override
    public Object getItem(int i) {
        return pdfObject.getOutlines().get(i);
    }

    /**
     * ID(今回は利用していない)
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Viewのタイプ数
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Viewのタイプ(常に同じ)
     */
    @Override
    public int getItemViewType(int pos) {
        return 1;
    }

    /**
     * 実際に1件毎のデータを作るメソッド
     * @param position リストの順番
     * @param convertView 使いまわしのView
     * @param parent 親Vew
     * @return 1件分のView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final OutlineHolder holder;
        // New rows are inflated once and cache their child views in an OutlineHolder stored as the
        // tag; recycled rows reuse that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pdf_outline, parent, false);
            holder = new OutlineHolder();
            holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
            holder.pageLabel = (TextView) convertView.findViewById(R.id.pagelabel);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.padding = (Space) convertView.findViewById(R.id.paddingSpace);

            convertView.setTag(holder);

            // The listener is bound once per inflated row but reads holder.page at click time, so
            // a recycled row opens the page it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    // A negative page means the entry has no target page, and the tap is ignored.
                    if (holder.page >=0){
                        pdfObject.selectObject(holder.page);

                        MainViewActivity activity = (MainViewActivity) GlobalObjects.getCurrentActivity();
                        activity.openStudyTab();
                    }


                }
            });

        }else{
            holder = (OutlineHolder) convertView.getTag();
        }
        final PDFBookmark target = pdfObject.getOutlines().get(position);
        holder.titleLabel.setText(target.title);
        // Pages are stored zero-based and shown one-based: page 0 is displayed as "1".
        holder.pageLabel.setText(String.valueOf(target.page+1));
        holder.page = target.page;

        int baseIndent = GlobalObjects.getPixelFromDP(20);
        int levelIndent = GlobalObjects.getPixelFromDP(20);

        ViewGroup.LayoutParams params = holder.padding.getLayoutParams();
        // Indent is 20dp per level beyond the first plus a 20dp base: level 1 gives 20dp, level 3
        // gives 60dp.
        params.width = (target.level-1)*levelIndent+baseIndent;
        holder.padding.setLayoutParams(params);

        return convertView;
    }
}
