/*
 * Lists the files of GlobalObjects.filelistGroup, which an earlier screen fills, and opens them in
 * MainViewActivity. The adapter keeps no copy and reads the group on every call, so sorting,
 * deleting and onResume only need notifyDataSetChanged to show the current contents. A tap opens a
 * file; a long press offers the property tab or a delete that must be confirmed. Opening sets the
 * shared GlobalObjects.targetGroup and targetObject before the main view is started: a PDF becomes
 * its own group, and an image gets a new ImageGroup built from the listed group.
 */
package jp.zalroto.kawamura.imemsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObjectComparator.SortOrder;
import jp.zalroto.kawamura.imemsheet.imageobject.PDFObject;
import jp.zalroto.kawamura.imemsheet.view.MainViewActivity;

/**
 * ファイル一覧画面。TopViewActivity が GlobalObjects.filelistGroup に入れたグループのファイルを表示する。
 */
public class FileListViewActivity extends AppCompatActivity {
    ListView lv;
    /**
     * Holds no data of its own; every count and row comes from GlobalObjects.filelistGroup at the
     * moment of the call.
     */
    FileListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObjects.setCurrentActivity(this);

        setContentView(R.layout.file_list);
        // タイトルはグループ名
        setTitle(GlobalObjects.filelistGroup.getGroupName());

        lv = (ListView) findViewById(R.id.fileListView);
        adapter = new FileListAdapter(this);
        lv.setAdapter(adapter);

        // タップでメイン ビューを表示
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so this is the group's
                // entry at this row in its current sort order.
                AbstractObject object = (AbstractObject) parent.getItemAtPosition(position);
                openObject(object, false);
            }
        });

        // 長押しでプロパティ表示か削除
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final AbstractObject object = (AbstractObject) parent.getItemAtPosition(position);
                // The order of these two items matters: the click handler below treats index 0 as
                // properties and any other index as delete.
                String[] items = {getString(R.string.openProperty), getString(R.string.deleteFile)};

                AlertDialog.Builder builder = new AlertDialog.Builder(FileListViewActivity.this);
                builder.setTitle(object.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openObject(object, true);
                        } else {
                            confirmDelete(object);
                        }
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so the ordinary tap handler does not
                // also open the file.
                return true;
            }
        });
    }

    /**
     * 他の画面での名前・タグの変更や削除を反映する
     */
    @Override
    public void onResume() {
        super.onResume();

        GlobalObjects.setCurrentActivity(this);
        // Because the adapter re-reads the group, renames, tag changes or deletions made on other
        // screens appear here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_list, menu);

        // 現在の並び順を選択状態にする
        int checkedId;
        // The sort order is stored on the group, not on this activity, so after reopening the
        // checked item still matches. Any order not listed, NAME_ASC included, checks the
        // name-ascending item.
        switch (GlobalObjects.filelistGroup.getSortOrder()) {
            case NAME_DSC:
                checkedId = R.id.sortNameDsc;
                break;
            case DATE_ASC:
                checkedId = R.id.sortDateAsc;
                break;
            case DATE_DSC:
                checkedId = R.id.sortDateDsc;
                break;
            default:
                checkedId = R.id.sortNameAsc;
                break;
        }
        menu.findItem(checkedId).setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = true;
        if (id == R.id.sortNameAsc) {
            sort(item, SortOrder.NAME_ASC);
        } else if (id == R.id.sortNameDsc) {
            sort(item, SortOrder.NAME_DSC);
        } else if (id == R.id.sortDateAsc) {
            sort(item, SortOrder.DATE_ASC);
        } else if (id == R.id.sortDateDsc) {
            sort(item, SortOrder.DATE_DSC);
        } else {
            // Any other item, such as the home button, goes to the default handling, and its
            // return value is passed back.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * 並び替え。順序の保存はグループが行う
     */
    private void sort(MenuItem item, SortOrder order) {
        // The group re-sorts its own entries; the adapter then re-reads the rows in the new order.
        GlobalObjects.filelistGroup.sort(order);
        item.setChecked(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * メイン ビューでファイルを開く。openProperty ならプロパティ タブを表示
     */
    private void openObject(AbstractObject object, boolean openProperty) {
        if (object instanceof PDFObject) {
            // PDF はそれ自体がグループ
            PDFObject pdf = (PDFObject) object;
            GlobalObjects.targetGroup = pdf;
            // With the preference on, the PDF opens on pdfLastpage, otherwise on the first page,
            // index 0.
            if (GlobalObjects.prefOpenLastPage()) {
                pdf.selectObject(pdf.pdfLastpage);
            } else {
                pdf.selectObject(0);
            }
        } else {
            // 一覧の画像でグループ作成
            GlobalObjects.targetGroup = new ImageGroup(GlobalObjects.filelistGroup);
            GlobalObjects.targetGroup.selectObject((ImageObject) object);
        }
        // For a PDF this is the same object as targetGroup.
        GlobalObjects.targetObject = object;

        Intent intent = new Intent(this, MainViewActivity.class);
        if (openProperty) {
            // Only the long-press path adds this extra; a plain tap starts the main view with no
            // tab named.
            intent.putExtra(MainViewActivity.OPENTAB, MainViewActivity.TAB_PROPERTY);
        }
        startActivity(intent);
    }

    /**
     * 確認してから削除
     */
    private void confirmDelete(final AbstractObject object) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mes = getString(R.string.deleteFileMessage);
        // The message resource is a format string, and its placeholder takes the file name.
        builder.setMessage(String.format(mes, object.getName()));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // delete で全リストが再構築されるので、一覧を描き直す
                object.delete();
                adapter.notifyDataSetChanged();
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    /**
     * filelistGroup のファイルを 1 行ずつ表示する
     */
    class FileListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FileListAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is read live, so it matches the latest sort or delete as soon as
            // notifyDataSetChanged runs.
            return GlobalObjects.filelistGroup.getSize();
        }

        @Override
        public Object getItem(int position) {
            return GlobalObjects.filelistGroup.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since the rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the child views are
            // looked up only when a row is first inflated.
            if (convertView == null) {
                // Inflating with a null parent means the item layout's own layout parameters are
                // not resolved against the list.
                convertView = mInflater.inflate(R.layout.file_list_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.text = (TextView) convertView.findViewById(R.id.textView);
                holder.date = (TextView) convertView.findViewById(R.id.dateView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AbstractObject object = GlobalObjects.filelistGroup.get(position);
            holder.icon.setImageBitmap(object.getThumbnailImage());
            holder.text.setText(object.getName());
            // The date shown is the file's last-modified time, formatted by
            // GlobalObjects.createDate.
            holder.date.setText(GlobalObjects.createDate(object.getLastModify()));

            return convertView;
        }
    }
}
