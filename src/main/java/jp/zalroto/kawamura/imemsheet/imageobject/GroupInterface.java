/*
 * Contract for a group of pages shown as one concatenated image, with cached filtered and user
 * images, page navigation, and marker and checkbox editing. GroupHelper takes getSize as the page
 * count, getCurrentIndex as the page shown, getCurrentHeight as its scroll height and
 * getCheckObjectsAtPage as the list for each page. In nextCheckObject it treats a null list as a
 * page without checkboxes.
 */
package jp.zalroto.kawamura.imemsheet.imageobject;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;

/*
 * GroupのlCacheに関する機能をまとめる
 */
// TODO: DrawObjectの削除
// TODO: AbstractGroup
// TODO: GroupFactory
// TODO: CheckObjectOperation
public interface GroupInterface
{
	/****************
	 * Main Concepts ImageとCheckObjectを結びつける
	 *	・cacheはOne Page
	 *	・そんなニーズはあるか？⇒一枚のページで
	 *****************/

	/**
	 * キャッシュが利用できかを取得します
	 * @return true
	 */
	public abstract boolean hasCache();

	/**
	 * キャッシュがあるかを取得します
	 * @return true
	 */
	public abstract boolean hasUserCache();

	/*
	 * 次のページが利用可能かを返す(二重表示のときにチェック)
	 */
	/**
	 * 次のページが利用可能かを取得します
	 * @return true
	 */
	public abstract boolean canNext();

	/**
	 * 後ろにGroupがあるかを取得します
	 * @return true
	 */
	public abstract boolean hasSecond();
	
	/**
	 * 次のグループが表示可能かを取得します
	 * @return true
	 */
	public abstract boolean hasNext();

	/**
	 * 前のグループが表示可能かを取得します
	 * @return true
	 */
	public abstract boolean hasPrev();
	
	/**
	 * フィルタ済みの連結画像を取得します
	 */
	public abstract Bitmap getFilterConcatImage();		// onecache

	/**
	 * ユーザー用のキャッシュを取得します
	 */
	public abstract Bitmap getUserConcatImage();

	/**
	 * キャッシュを再読み込みします
	 */
	public abstract void refreshCache();


	/**
	 * 現在の表示ページを設定
	 *
	 */
	public abstract void setFirstObject();
	public abstract void setSecondObject();

	/**
	 * Groupの展開
	 */
	public abstract void invoke(View moduleView, int menuTypeId);
	

	/**
	 * 先ページのキャッシュスタート
	 */
	public abstract void startNextCache();

	/**
	 * 次に移動
	 */
	public abstract void next();

	/*
	 * ←に進む
	 */
	/**
	 * 前のページに移動
	 */
	public abstract void prev();

	public abstract void selectObject(int position);
	/*
	 * すぐに再計算して設定する
	 */
	public abstract void selectObject(ImageObject obj);
	public abstract void unselectObject();

	/**
	 * The page that GroupHelper measures the drag offset from.
	 */
	public abstract int getCurrentIndex();
	
	/**
	 * Compared by GroupHelper against the drag offset, in the same units, to decide when the
	 * search moves to the next page.
	 */
	public abstract int getCurrentHeight();

	public abstract int getNextHeight();

	public abstract int getSize();

	public abstract void immediatelyDraw(View manDraw);
	public abstract void refreshAndDraw(View manDraw);
	
	public abstract DrawObject selectMarker(PointF tapPoint);
	public abstract void addMarker(PointF start, PointF end);
	public abstract void updateMarker(DrawObject displayedMarker, RectF rectF);
	public abstract void deleteMarker(DrawObject selectedMarker);
	
	public abstract CheckObject selectCheckObject(PointF tapP);
	public abstract void addCheckbox(PointF tapP);
	public abstract void deleteCheckObject(CheckObject selectedCheckObject);
	
	
	public abstract GlobalObjects.FILTER_TYPE getCurrentFilter();
	public abstract void updateCheckObject(CheckObject object);
	
	public abstract boolean hasCheckObject();
	public CheckObject getFirstCheckObject();
	public CheckObject nextCheckObject();
	/**
	 * Lists should be sorted by y, as AbstractObject keeps them, because GroupHelper takes the
	 * first enabled entry below a position.
	 */
	public ArrayList<CheckObject> getCheckObjectsAtPage(int pageIndex);
	
}
