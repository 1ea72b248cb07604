package jp.zalroto.kawamura.imemsheet.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;

/**
 * Bookmark page of PdfControlView: lists the target PDF's bookmarks. Outside edit mode a tap
 * opens the page (BookmarkAdapter does that); in edit mode a row's delete icon removes it and
 * dragging a row's drag icon onto another row moves it there.
 */
public class PdfBookmarkView extends Fragment {
    private ListView listView;
    private BookmarkAdapter adapter;
    private PDFObject pdfObject;
    /**
     * Position of the row whose drag icon is held, or -1 while nothing is dragged.
     */
    private int dragFrom = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pdfObject = (PDFObject) GlobalObjects.targetObject;
        listView = new ListView(container.getContext());
        adapter = new BookmarkAdapter((Activity) container.getContext(), pdfObject.getBookmarks()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                BookmarkHolder holder = (BookmarkHolder) row.getTag();
                // Both icons are shown only in edit mode, and are rebound with each row's position.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pdfObject.removeBookmark(position);
                        adapter.notifyDataSetChanged();
                    }
                });
                holder.dragIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Not consumed, so the list itself gets the rest of the gesture below.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) dragFrom = position;
                        return false;
                    }
                });
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dragFrom < 0) return false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The row under the finger at release is where the dragged bookmark goes.
                    int to = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    if (to != ListView.INVALID_POSITION && to != dragFrom) {
                        pdfObject.moveBookmark(dragFrom, to);
                        adapter.notifyDataSetChanged();
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    dragFrom = -1;
                // The list does not scroll while a row is dragged.
                return true;
            }
        });
        return listView;
    }

    /**
     * Bookmarks the current page and shows it at the end of the list.
     */
    public void addBookmark() {
        pdfObject.addBookmark();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when edit mode is now on.
     */
    public boolean toggleEditMode() {
        adapter.inEditMode = !adapter.inEditMode;
        adapter.notifyDataSetChanged();
        return adapter.inEditMode;
    }
}
