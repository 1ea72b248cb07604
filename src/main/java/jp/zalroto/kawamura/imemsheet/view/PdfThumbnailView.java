/*
 * Shows each page of the current PDF target as a grid of thumbnails. A tap makes that page current
 * and switches to the study tab. onCreateView reads the PDFObject from GlobalObjects.targetObject
 * and builds the grid in code. GridAdapter binds each cell and starts a CreateThumbnail thread,
 * which renders the page off the UI thread and posts the bitmap back through a Handler. Each cell
 * keeps its running task in its PdfHolder, so rebinding the cell can mark the old task invalid
 * before its result arrives.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;

public class PdfThumbnailView extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private BaseAdapter adapter;
    private PDFObject pdfObject;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        pdfObject = (PDFObject)GlobalObjects.targetObject;
        Log.d("PDFObject", pdfObject.getName());
        LinearLayout rootView = new LinearLayout(container.getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(GlobalObjects.backgroundColor);
        gridView = new GridView(container.getContext());
        adapter = new GridAdapter(container.getContext());
        gridView.setAdapter(adapter);

        int orientation = getResources().getConfiguration().orientation;

        Point size = GlobalObjects.getDisplaySize();
        int cellWidth = GlobalObjects.getPixelFromDP(180);
        // Integer division rounds the column count down. A 1080px display at 3 pixels per dp has
        // 540px cells, so 1080 / 540 = 2 columns. STRETCH_COLUMN_WIDTH then widens the columns to
        // fill the row.
        int columns = size.x / cellWidth;

        gridView.setNumColumns(columns);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rootView.addView(gridView, lp);
        // Selects the cell three positions before the current page, so the current page appears
        // below it rather than at the top edge. A current index of 10 selects cell 7.
        gridView.setSelection(pdfObject.getCurrentIndex() - 3);
        return rootView;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Grid positions equal page indexes, so the tapped position goes straight to selectObject
        // before the study tab opens.
        pdfObject.selectObject(position);

        // The current activity must be a MainViewActivity, or this cast throws.
        MainViewActivity parent = (MainViewActivity) GlobalObjects.getCurrentActivity();
        parent.openStudyTab();
    }

    /**
     * Adapter over page indexes 0 to size-1. getItem and getItemId return the index itself, and
     * bitmaps are fetched on each bind rather than stored.
     */
    private class GridAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mLayoutInflater;

        public GridAdapter(Context context) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return pdfObject.size;
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            PdfHolder holder;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.pdf_thumbnail, null);
                holder = new PdfHolder();
                holder.container = (FrameLayout)view.findViewById(R.id.container);
                holder.pdfView = (ImageView)view.findViewById(R.id.thumbnail);
                holder.pageLabel = (TextView)view.findViewById(R.id.pagelabel);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                view.setTag(holder);
            } else {
                holder = (PdfHolder) view.getTag();
            }
            // The cell is reset before its new page loads, so a recycled view never shows the
            // previous page's image. The label is 1-based, so position 0 reads "1".
            holder.pdfView.setImageBitmap(null);
            holder.pageLabel.setText(String.valueOf(position+1));
            holder.progressBar.setVisibility(View.VISIBLE);
            // Marks the task from this cell's last binding as invalid. That thread still finishes,
            // but its posted Runnable then skips the views, so a slow earlier page cannot
            // overwrite this one.
            if (holder.task != null) {
                holder.task.isValid = false;
            }
            if (position == pdfObject.getCurrentIndex()) {
                holder.container.setBackgroundResource(R.color.Material_Blue_600);
            } else {
                holder.container.setBackgroundColor(GlobalObjects.backgroundColor);
            }
            // The new Handler binds to the looper of the thread that creates it. getView runs on
            // the UI thread, so results are posted back there. One thread starts per bind.
            holder.task = new CreateThumbnail(pdfObject, position, holder, new Handler());
            holder.task.start();
            return view;
        }

        private class CreateThumbnail extends Thread{
            PDFObject pdf;
            PdfHolder holder;
            Handler handler;
            int page;
            Bitmap bitmap;
            public boolean isValid;
            public CreateThumbnail(PDFObject object, int page, PdfHolder holder, Handler handler) {
                this.pdf = object;
                this.page = page;
                this.holder = holder;
                this.handler = handler;
                isValid = true;
            }

            public void run() {
                bitmap = pdf.getThumbnail(page);

                handler.post(new Runnable() {
                    public void run() {
                        // Views are touched only in this posted Runnable, and only if no newer
                        // binding has replaced the task.
                        if (isValid) {
                            holder.pdfView.setImageBitmap(bitmap);
                            holder.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }

    private static class PdfHolder {
        public FrameLayout container;
        public ImageView pdfView;
        public TextView pageLabel;
        public ProgressBar progressBar;
        public GridAdapter.CreateThumbnail task;
    }
}
