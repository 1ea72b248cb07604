/*
 * Backs a ListView on the top page with a fixed block of header rows followed by one row per tag
 * held by TagMaster. Positions are mapped to three view types (section titles, fixed import/group
 * rows, tag rows), and getView inflates and caches a ViewHolder for each type so recycled rows can
 * be rebound. Tag rows carry click listeners that open a color-choice dialog or a delete
 * confirmation; both write through TagMaster and then call notifyDataSetChanged so getCount and
 * every row are recomputed. The fields selectedIndex and targetTagItem are shared between row
 * binding and the open dialogs, and the static items array is reloaded from resources by each
 * constructor call.
 */
package jp.zalroto.kawamura.imemsheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.global.GlobalObjects;
import jp.zalroto.kawamura.imemsheet.imageobject.FileListGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.TagGroup;
import jp.zalroto.kawamura.imemsheet.imageobject.TagItem;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

class TopPageListAdapter extends BaseAdapter{
	Activity context;
	private LayoutInflater mInflater;
	
	/**
	 * Number of fixed rows before the first tag: 0 import title, 1 to 3 import actions, 4
	 * file-list title, 5 and 6 group rows, 7 tag title. A tag at list position p is TagMaster
	 * index p - 8.
	 */
	private static final int TAG_HEADER = 8;
	/**
	 * Color names shown in the picker dialog. The picker loop indexes colors by positions of this
	 * array, so the resource array must not have more entries than colors has.
	 */
	static CharSequence [] items;

	/**
	 * Choice in the open color dialog; set to the preselected index when the dialog opens and
	 * replaced on each tap.
	 */
	int selectedIndex;
	/**
	 * Overwritten every time a tag row is bound and when a picker is clicked, so it only reflects
	 * the most recent of those.
	 */
	TagItem targetTagItem;

	/**
	 * Twelve palette colors; entry i is the color named by items[i].
	 */
	static final int [] colors = {
		Color.rgb(0xff, 0x7f, 0x7f),
		Color.rgb(0xff, 0x7f, 0xbf),
		Color.rgb(0xff, 0x7f, 0xff),
		Color.rgb(0xbf, 0x7f, 0xff),
		Color.rgb(0x7f, 0x7f, 0xff),
		Color.rgb(0x7f, 0xbf, 0xff),
		Color.rgb(0x7f, 0xff, 0xff),
		Color.rgb(0x7f, 0xff, 0xbf),
		Color.rgb(0x7f, 0xff, 0x7f),
		Color.rgb(0xbf, 0xff, 0x7f),
		Color.rgb(0xff, 0xff, 0x7f),
		Color.rgb(0xff, 0xbf, 0x7f)};
	

	
	public TopPageListAdapter(Activity context){
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		
		items = context.getResources().getStringArray(R.array.colors);
	}
	
	@Override
	public int getCount() {
		TagMaster tagMaster = TagMaster.getInstance();

		final int TAG_COUNT = tagMaster.size();
		// For example, 3 tags give 8 + 3 = 11 rows.
		return TAG_COUNT + TAG_HEADER;
	}

	@Override
	public Object getItem(int position) {
		TagItem item;
		// Header rows have no data item, so they yield null; tag rows return the TagMaster entry
		// at the shifted index.
		if(position < TAG_HEADER){
			item = null;
		}else{
			TagMaster tagMaster = TagMaster.getInstance();
			item = tagMaster.get(position - TAG_HEADER);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three cases in getItemViewType and getView, so the ListView only hands
		// back a convertView inflated for the same type.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position){
		int viewType;
		// Labels are written relative to TAG_HEADER, so positions 0, 4 and 7 are titles, 1 to 3, 5
		// and 6 are normal rows, and every position from 8 up is a tag.
		switch(position){
		case 0:
		case TAG_HEADER - 4:  // FileTitle
		case TAG_HEADER - 1:  // TagTitle
			viewType = 0;
			break;
		case 1:
		case 2:
		case 3:
		case TAG_HEADER - 3:
		case TAG_HEADER - 2:
			viewType = 1;
			break;
		default:
			viewType = 2;
			break;
		}
		return viewType;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		switch(getItemViewType(position)){
		case 0:  // Title
			ViewHolder holder;
			// A null convertView means no recycled row of this type exists, so the layout is
			// inflated and its holder stored in the view tag for later reuse.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.main_list_header, null);
				
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			switch(position){
			case 0:
				holder.text.setText(R.string.importPicture);
				break;
			case TAG_HEADER - 4:
				holder.text.setText(R.string.listFiles);
				break;
			case TAG_HEADER - 1:
				holder.text.setText(R.string.tag);
				break;
			}
			break;
		case 1:  // Normal
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.main_list_item, null);
				
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.textView);
				holder.icon = (ImageView)convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();				
			}
			
			// 項目ごとの設定
			convertView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			// Because the layout params were just reset to full width and wrapped height, a
			// recycled row that the unsupported-PDF branches shrank to 0 by 1 pixels regains its
			// size here.
			if(position == 1){
				holder.viewReset();
				// When the count is positive it is appended to the label, e.g. a count of 3 shows
				// the label followed by " [3]".
				int rc = GlobalObjects.getRewardCount();
				if(rc > 0){
					String mes = context.getResources().getString(R.string.importFromDevice);
					holder.text.setText(mes + " [" + String.valueOf(rc) + "]");
				}else{
					holder.text.setText(R.string.importFromDevice);
				}
				holder.icon.setImageResource(R.drawable.photo);
			}
			if(position == 2){
				holder.viewReset();
				int rc = GlobalObjects.getRewardCount();
				if(rc > 0){
					String mes = context.getResources().getString(R.string.importPDF);
					holder.text.setText(mes + " [" + String.valueOf(rc) + "]");
				}else{
					holder.text.setText(R.string.importPDF);
				}
				holder.icon.setImageResource(R.drawable.pdf);
				// Without PDF support the row is greyed, disabled and squeezed to 0 by 1 pixels
				// instead of being removed, so all later positions keep their fixed indices.
				if(GlobalObjects.supportPDF() == false){
					holder.text.setEnabled(false);
					holder.icon.setColorFilter(Color.GRAY);
					convertView.setLayoutParams(new ListView.LayoutParams(0,1));
				}
			}
			if(position == 3){
				holder.viewReset();
				int rc = GlobalObjects.getRewardCount();
				if(rc > 0){
					String mes = context.getResources().getString(R.string.importFromCamera);
					holder.text.setText(mes + " [" + String.valueOf(rc) + "]");
				}else{
					holder.text.setText(R.string.importFromCamera);
				}
				holder.icon.setImageResource(R.drawable.camera);
			}
			if(position == TAG_HEADER - 3){
				holder.viewReset();
				FileListGroup allFiles = GlobalObjects.getAllFiles();
				// Shows the group name with its file count, e.g. a group of 12 files ends in "
				// [12]".
				String groupDisplayName = allFiles.getGroupName() + " [" + String.valueOf(allFiles.getSize()) + "]";
				holder.text.setText(groupDisplayName);
				holder.icon.setImageResource(R.drawable.photo);
			}
			if(position == TAG_HEADER - 2){
				holder.viewReset();
				FileListGroup allPdfs = GlobalObjects.getAllPDFs();
				String groupDisplayName = allPdfs.getGroupName() + " [" + String.valueOf(allPdfs.getSize()) + "]";
				holder.text.setText(groupDisplayName);
				holder.icon.setImageResource(R.drawable.pdf);
				if(GlobalObjects.supportPDF() == false){
					holder.icon.setColorFilter(Color.GRAY);
					holder.text.setEnabled(false);
					convertView.setLayoutParams(new ListView.LayoutParams(0,1));
				}
			}

			break;
		case 2:  // Tag
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.main_list_tag, null);
				
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.textView);
				holder.icon = (ImageView)convertView.findViewById(R.id.imageView);
				holder.trash = (ImageView)convertView.findViewById(R.id.trashView);
				// The grey tint is set only when the view is inflated; recycled tag rows keep it.
				holder.trash.setColorFilter(Color.DKGRAY);
				holder.picker = (ImageView)convertView.findViewById(R.id.picker);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();				
			}
			
			// TagItem
			if(position >= TAG_HEADER){
				targetTagItem = TagMaster.getInstance().get(position - TAG_HEADER);
				// The tag's group supplies the number of files shown in brackets after the tag
				// name.
				TagGroup tagGroupObj = TagMaster.getInstance().getTagGroup(targetTagItem.name);
				holder.tag = targetTagItem;
				
				String groupDisplayName = targetTagItem.name + " [" + String.valueOf(tagGroupObj.getSize()) + "]";
				holder.text.setText(groupDisplayName);
				holder.icon.setImageResource(R.drawable.tag);
				holder.icon.setColorFilter(targetTagItem.color);
				
				holder.trash.setImageResource(R.drawable.trash);
				holder.picker.setImageResource(R.drawable.color_paret);
				
				// TagItemの色選択ボタンのリスナ
				holder.picker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is looked up again by this row's position at click time rather
						// than taken from the field, which later rows may have changed.
						targetTagItem = TagMaster.getInstance().get(position - TAG_HEADER);
						// OK recolours this tag, even if later rows overwrite targetTagItem meanwhile.
						final TagItem pickedTagItem = targetTagItem;
						// The dialog is built on the activity returned by GlobalObjects rather
						// than on the adapter's context.
						AlertDialog.Builder builder = new AlertDialog.Builder(GlobalObjects.getCurrentActivity());
						builder.setTitle(R.string.selectColor);
						
						//コントにボタンを設定
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.d("Dialog", "pos=" + selectedIndex + "," + pickedTagItem.name);
								// Applies the chosen palette color, persists the tag list and
								// redraws the rows so the tag icon tint updates.
								pickedTagItem.color = colors[selectedIndex];
								TagMaster.getInstance().save();
								notifyDataSetChanged();
							}
						});
						
						int defaultColorIndex = 0;
						// Preselects the palette entry equal to the tag's color; with no match the
						// first entry stays selected. For example, a tag colored rgb(0x7f, 0x7f,
						// 0xff) preselects index 4.
						for(int i = 0 ; i < items.length ; i++){
							if(targetTagItem.color == colors[i]){
								defaultColorIndex = i;
							}
						}
						// OK without a new choice keeps the preselected color
						selectedIndex = defaultColorIndex;
						// Each tap on an entry only records the index; nothing changes until OK is
						// pressed.
						builder.setSingleChoiceItems(items, defaultColorIndex,
						        new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        selectedIndex = which;
						    }
						});
						//表示
						builder.create().show();
					}
				});
				
				// The item is read through the parent, so this relies on the parent being the
				// ListView itself and on getItem returning the TagItem for this position.
				holder.trash.setOnClickListener(new View.OnClickListener() {
					// クリックアクションを独自定義
					@Override
					public void onClick(View view) {
						// View to ListView
						ListView listView = (ListView) parent;
						// get data
						TagItem ti = (TagItem)listView.getItemAtPosition(position);
						Log.d("onClick", "at=" + position + "," + ti.name);
						
						// alert
						AlertDialog.Builder builder = new AlertDialog.Builder(GlobalObjects.getCurrentActivity());
						TagMaster tagMaster = TagMaster.getInstance();
						TagGroup tagGroupObj = tagMaster.getTagGroup(ti.name);
						String mes = context.getResources().getString(R.string.removeTagMessage);
						// The resource string receives the tag name and the number of files in its
						// group as format arguments.
						builder.setMessage(String.format(mes, ti.name, tagGroupObj.getSize()));
						
						String yes = context.getResources().getString(R.string.yes);
						builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								//Take away
								tagMaster.deleteTag(ti.name);
								TopPageListAdapter.this.notifyDataSetChanged();
							}
						});
						
						String no = context.getResources().getString(R.string.cancel);
						builder.setNegativeButton(no, null);
						
						builder.create().show();
					}
				});
			}
			break;
		}

		return convertView;

	}

}
