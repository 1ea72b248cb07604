/*
 * Builds the PDF tab: a toolbar plus a radio group that swaps one of three child fragments
 * (thumbnails, outline, bookmarks) into R.id.main_fragment. Checking a radio button calls
 * changeContents. That method retitles the toolbar, adjusts menu visibility, replaces the child
 * and records the choice through GlobalObjects.setLastPdfTab. onCreateView restores the recorded
 * choice by checking the matching button. The toolbar's add and edit actions operate on the
 * bookmark child.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.WebViewActivity;

public class PdfControlView extends Fragment {

    private View layout;

    private PdfOutlineView outlineView;
    private PdfThumbnailView thumbnailView ;
    private PdfBookmarkView bookmarkView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.pdf_controller, null);
        final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.tab);
        // New child fragments are made on each onCreateView and reused across radio switches until
        // the view is rebuilt.
        outlineView = new PdfOutlineView();
        thumbnailView = new PdfThumbnailView();
        bookmarkView = new PdfBookmarkView();

        Toolbar tb = (Toolbar) layout.findViewById(R.id.toolbar);
        tb.inflateMenu(R.menu.pdf_bookmark);
        tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_add) {
                    bookmarkView.addBookmark();
                } else if (item.getItemId() == R.id.action_edit) {
                    // toggleEditMode returns the new mode; the item title becomes 完了 while editing
                    // and 編集 otherwise.
                    if (bookmarkView.toggleEditMode())
                        item.setTitle("完了");
                    else
                        item.setTitle("編集");

                } else if (item.getItemId() == R.id.help){
                    String url = getString(R.string.helpPDF);
                    WebViewActivity.openUrl(getActivity(),url);
                }
                // Returning true marks every item click as handled.
                return true;
            }
        });

        // The listener is set before the saved tab is checked, so that check runs changeContents
        // and shows the first child.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changeContents(checkedId);
            }
        });

        // 0: サムネイル, 1: 目次, 2: ブックマーク
        switch (GlobalObjects.getLastPdfTab()) {
            // A saved value outside 0 to 2 checks no button, which leaves the child area empty
            // until the user picks one.
            case 0:  radioGroup.check(R.id.thumbnail);  break;
            case 1:radioGroup.check(R.id.list);break;
            case 2:radioGroup.check(R.id.bookmark);break;
        }
        return layout;
    }

  /**
   * Menu group 0 is shown only for bookmarks; the thumbnail and outline modes hide it and show the
   * help item. replace keeps at most one child in the container.
   */
  public void changeContents(int id){
      Toolbar tb = (Toolbar) layout.findViewById(R.id.toolbar);
      if (id == R.id.thumbnail) {
          tb.setTitle("ページ一覧");
          tb.getMenu().setGroupVisible(0, false);
          tb.getMenu().findItem(R.id.help).setVisible(true);
          Log.d("changeContents", "thumbnail");
          FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
          transaction.replace(R.id.main_fragment, thumbnailView);

          transaction.commit();
          // Each saved index matches the switch in onCreateView: 0 thumbnails, 1 outline, 2
          // bookmarks.
          GlobalObjects.setLastPdfTab(0);

      } else if (id == R.id.list) {
          Log.d("changeContents", "list");
          tb.setTitle("目次");
          tb.getMenu().setGroupVisible(0, false);
          tb.getMenu().findItem(R.id.help).setVisible(true);
          FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
          transaction.replace(R.id.main_fragment, outlineView);
          transaction.commit();
          GlobalObjects.setLastPdfTab(1);

      } else if (id == R.id.bookmark) {
          Log.d("changeContents", "bookmark");
          tb.setTitle("ブックマーク");
          tb.getMenu().setGroupVisible(0, true);
          // The edit item's title is reset to 編集 whenever the bookmark view is shown again.
          tb.getMenu().findItem(R.id.action_edit).setTitle("編集");
          FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
          transaction.replace(R.id.main_fragment, bookmarkView);
          transaction.commit();
          GlobalObjects.setLastPdfTab(2);
      }

  }

}
