/*
 * Edits the name and tags of GlobalObjects.targetObject. The name field calls rename, and both the
 * new-tag field and the add button call createTag. A list shows every tag known to the TagMaster
 * singleton, each with a check box that is ticked when the target carries that tag. Adding a tag
 * or toggling a box changes the target's tags and then reloads the shared lists. The toolbar's
 * help item opens the property help page in WebViewActivity.
 */
package jp.zalroto.kawamura.imemsheet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.global.WebViewActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.AbstractObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.TagItem;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

public class PropertyView extends TrackedFragment {
    Context context;
    EditText nameField;
    EditText newTagField;
    TagAdapter tagAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View layout = inflater.inflate(R.layout.file_property, container, false);

        Toolbar tb = (Toolbar)layout.findViewById(R.id.toolbar);
        tb.setTitle(R.string.propertytitle);
        tb.inflateMenu(R.menu.help_button);
        tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String url = getString(R.string.helpProperty);
                WebViewActivity.openUrl(getActivity(), url);
                return true;
            }
        });

        context = container.getContext();

        nameField = (EditText)layout.findViewById(R.id.nameField);
        nameField.setText(GlobalObjects.targetObject.getName());
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs after rename.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                rename();
                return false;
            }
        });

        newTagField = (EditText)layout.findViewById(R.id.newTagField);
        newTagField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                createTag();
                return false;
            }
        });

        ListView tagList = (ListView)layout.findViewById(R.id.tagList);
        tagAdapter = new TagAdapter(container.getContext(), GlobalObjects.targetObject);
        tagList.setAdapter(tagAdapter);

        // setCompoundDrawables draws with the drawable's own bounds, so each icon is sized here to
        // a 30dp square, which is 90px at 3 pixels per dp.
        int size = GlobalObjects.getPixelFromDP(30);
        Button b = (Button)layout.findViewById(R.id.button);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_tag);
        BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
        d.setBounds(0, 0, size, size);
        b.setCompoundDrawables(d, null, null, null);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createTag();
            }
        });

        TextView t = (TextView)layout.findViewById(R.id.filenameButton);
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);
        d = new BitmapDrawable(context.getResources(), bitmap);
        d.setBounds(0, 0, size, size);
        t.setCompoundDrawables(d, null, null, null);

        return layout;
    }

    /**
     * Adds the trimmed field text to the target as a tag. A tag not yet in TagMaster is also
     * registered there, so the list gains a row for it. Either way the list is notified and the
     * field is cleared. Empty or all-space input changes nothing but still hides the keyboard and
     * drops focus.
     */
    private void createTag() {
        String tag = newTagField.getText().toString().trim();
        if (!tag.equals("")) {
            TagMaster master = TagMaster.getInstance();
            master.getTagItem(tag);
            // Both branches add the tag to the target; only this first branch also registers it
            // with TagMaster.
            if (!master.hasTag(tag)) {
                GlobalObjects.targetObject.addTag(tag);
                master.addTag(tag);
                tagAdapter.notifyDataSetChanged();
            } else {
                GlobalObjects.targetObject.addTag(tag);
                tagAdapter.notifyDataSetChanged();
            }
            // The lists and tag groups are read again from the saved files, because the target
            // need not be the lists' own object (after an import or a rename).
            GlobalObjects.refreshAllList();
            // Clears the field by setting an empty character range.
            newTagField.setText("".toCharArray(), 0, 0);
            GlobalObjects.hideKeyboard();
            newTagField.clearFocus();
        } else {
            GlobalObjects.hideKeyboard();
            newTagField.clearFocus();
        }
    }

    /**
     * Renames the target to the trimmed text. An empty or all-space name keeps the old name, and
     * the keyboard is hidden in both cases.
     */
    private void rename() {
        String name = nameField.getText().toString().trim();
        if (!name.equals("")) {
            GlobalObjects.targetObject.changeName(name);
            GlobalObjects.hideKeyboard();
            nameField.clearFocus();
        } else {
            GlobalObjects.hideKeyboard();
            nameField.clearFocus();
        }
    }

    /**
     * Lists every tag in TagMaster, not only the target's own. Count and items are read from the
     * singleton on each call, so a tag registered by createTag appears once notifyDataSetChanged
     * runs.
     */
    private class TagAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private AbstractObject targetObject;

        public TagAdapter(Context context, AbstractObject object) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            targetObject = object;
        }

        public int getCount() {
            TagMaster master = TagMaster.getInstance();
            return master.size();
        }

        public Object getItem(int i) {
            TagMaster master = TagMaster.getInstance();
            return master.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            TagHolder holder;
            TagItem item = (TagItem)getItem(i);
            if (view == null) {
                view = inflater.inflate(R.layout.tagrow, null);
                holder = new TagHolder();
                holder.checkBox = (CheckBox)view.findViewById(R.id.tagCheckBox);
                // The listener is set once per inflated row and reads the tag name from the check
                // box text. A recycled row therefore acts on whichever tag it currently shows.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        String tag = compoundButton.getText().toString();
                        if (isChecked) {
                            GlobalObjects.targetObject.addTag(tag);
                        } else {
                            GlobalObjects.targetObject.removeTag(tag);
                        }
                        // Read from the saved files, as in createTag.
                        GlobalObjects.refreshAllList();
                        // The tag's own group list is reloaded as well, so the target is added to
                        // or removed from it.
                        TagMaster tagMaster = TagMaster.getInstance();
                        TagGroup group = tagMaster.getTagGroup(tag);
                        group.refreshList();
                    }
                });

                view.setTag(holder);
            } else {
                holder = (TagHolder)view.getTag();
            }
            // The text is set before the check state, so if setChecked fires the listener, the
            // listener reads this row's tag name.
            holder.checkBox.setText(item.name);
            holder.checkBox.setChecked(item.hasTag(targetObject));

            return view;
        }
    }

    /**
     * Holder stored as each row's view tag.
     */
    private static class TagHolder {
        public CheckBox checkBox;
        public TextView tagName;
    }
}
