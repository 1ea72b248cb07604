/*
 * Supplies list rows for the bookmarks of the PDF object that GlobalObjects.targetObject holds
 * when the adapter is built. Count and items are read from that object's bookmark list, not from
 * the list given to the constructor. getView inflates a row or reuses one, caching its child views
 * in a BookmarkHolder stored as the row's tag. The public inEditMode flag, read on each getView,
 * chooses between showing delete and drag icons with row clicks disabled, or hiding them and
 * letting a click select the bookmarked page and open the study tab.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFBookmark;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;

class BookmarkAdapter extends ArrayAdapter<PDFBookmark> {

	private LayoutInflater mInflater;

	// コンストラクタ
	public BookmarkAdapter(Activity context, List<PDFBookmark> objects) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		// The cast requires targetObject to be a PDFObject; it is read only here, so a later
		// change to GlobalObjects.targetObject is not seen by this adapter.
		this.pdfObject = (PDFObject)GlobalObjects.targetObject;
		this.context = context;
	}
	
	/**
	 * A change to this flag affects a row only when getView runs for it again.
	 */
	public boolean inEditMode = false;
	private PDFObject pdfObject;
	private Activity context;
	
	@Override
	public int getCount() {
		// The size comes from pdfObject, so the objects list passed to super does not decide how
		// many rows appear.
		return pdfObject.getBookmarks().size();
	}

	@Override
	public PDFBookmark getItem(int position) {
		return pdfObject.getBookmarks().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public int getViewTypeCount() {
		Log.d("PdfBookmarkView","getViewTypeCount");
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	// 指定した位置に表示するデータを設定
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookmarkHolder holder;
		// 再利用可能なビューが渡されたかチェック
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pdf_bookmark, parent, false);
			holder = new BookmarkHolder();
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.delete = (ImageView)convertView.findViewById(R.id.delete);
			holder.dragIcon = (ImageView)convertView.findViewById(R.id.drag_icon);
			convertView.setTag(holder);
		}else{
			holder = (BookmarkHolder)convertView.getTag();
		}
		
		PDFBookmark target = pdfObject.getBookmarks().get(position);
		Bitmap thumbnailImage = pdfObject.getThumbnail(target.page);
		
		//画像、タイトルの設定
		holder.page = target.page;
		holder.thumbnail.setImageBitmap(thumbnailImage);
		holder.title.setText(target.title);
		
		//状態の設定
		if(inEditMode){
			// A reused row may still carry the click handler set in normal mode, so it is removed
			// explicitly.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
			holder.delete.setVisibility(View.VISIBLE);
			holder.dragIcon.setVisibility(View.VISIBLE);
		}else{
			// holder.page is rewritten whenever the row is reused, so the click reads the page of
			// whatever bookmark the row currently shows.
			final BookmarkHolder rowHolder = holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A negative page makes the click do nothing.
					if(rowHolder.page >= 0){
						pdfObject.selectObject(rowHolder.page);
						// The cast assumes the current activity is a MainViewActivity.
						MainViewActivity main = (MainViewActivity)GlobalObjects.getCurrentActivity();
						main.openStudyTab();
					}
					
				}
			});
			
			convertView.setClickable(true);
			holder.delete.setVisibility(View.GONE);
			holder.dragIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
