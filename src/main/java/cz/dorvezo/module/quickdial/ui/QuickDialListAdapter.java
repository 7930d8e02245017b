/*
 * Adapter that turns each quick dial item into a list row. getView inflates a row and caches its
 * child views in a ViewHolder, or reuses a recycled row through its tag, then binds the name,
 * label and photo and attaches listeners. Touching a row with a non-empty callee dials through a
 * DialOnTouchListener. The edit button opens the edit activity, and the delete button is shown
 * only while the editable flag set by setEditable is true.
 */
package cz.dorvezo.module.quickdial.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

class QuickDialListAdapter extends ArrayAdapter<QuickDialItem> {

	/**
	 * Read on each getView call, so a change made through setEditable only shows on rows bound
	 * after it.
	 */
	private boolean mIsEditable = false;
	
	private QuickDialActivity mActivity;

    private final class ViewHolder {
        public ImageView photo;
        public TextView name;
        public TextView label;
        public View edit;
        public View delete;
    }
    
	public QuickDialListAdapter(Context context, List<QuickDialItem> items) {
		super(context, R.layout.quick_dial_list_item, items);
		
		// The context must be a QuickDialActivity, or this cast throws ClassCastException. The
		// activity is later used to inflate rows, start the edit activity and show the delete
		// dialog.
		mActivity = (QuickDialActivity) context;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        ViewHolder viewHolder = null;
        
        // When getItem returns null, nothing is built and getView returns null.
        final QuickDialItem item = getItem(position);
        if (item != null) {
	        // reuse views
	        if (convertView == null) {
	        	// Row height, text sizes, photo size and the edit/delete icons are set only when a
	        	// row is inflated. Recycled rows keep them.
	        	int rowHeight = Util.getRowHeight();
	
	            row = mActivity.getLayoutInflater().inflate(R.layout.quick_dial_list_item, parent, false);
	            
	            // configure view holder
	            viewHolder = new ViewHolder();
	            viewHolder.photo = (ImageView) row.findViewById(R.id.photo);
	            viewHolder.name = (TextView) row.findViewById(R.id.name);
	            viewHolder.label = (TextView) row.findViewById(R.id.label);
	            viewHolder.edit = row.findViewById(R.id.layout_edit);
	            viewHolder.delete = row.findViewById(R.id.layout_delete);
	            // set text size
	            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
	            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
	            // set photo size
	            viewHolder.photo.getLayoutParams().height = viewHolder.photo.getLayoutParams().width = Util.getRowImageSize();
	            ((ImageView) row.findViewById(R.id.delete)).setImageDrawable(Assets.Images.generalDelete.asDrawable());
	            ((ImageView) row.findViewById(R.id.edit)).setImageDrawable(Assets.Images.generalEdit.asDrawable());
	            // set the size of the row
	            row.getLayoutParams().height = rowHeight;
	            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
	            row.setTag(viewHolder);
	        } else {
	            row = convertView;
	            viewHolder = (ViewHolder) row.getTag();
	        }
	        
	        // touch listener
	        if (!item.getCallee().isEmpty()) {
		        // Listeners are replaced on every bind because a recycled row may still carry the
		        // listener of a different item.
		        row.setOnTouchListener(new DialOnTouchListener(mActivity, 
		        		QuickdialCallEntry.createFromQuickDialItem(item)));
	        } else {
	        	row.setOnTouchListener(new EmptyOnTouchListener());
	        }
	        
	        // populate data to UI
	        viewHolder.name.setText(item.getName());
	        viewHolder.label.setText(item.getLabel());
	        // An empty label is hidden with GONE, so it takes no space in the row.
	        viewHolder.label.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE: View.VISIBLE);
	        if (item.getBitmapAvatar() != null) {
	        	viewHolder.photo.setImageBitmap(item.getBitmapAvatar());
	        } else {
	        	// The fallback is needed so that a recycled row does not keep the avatar of its
	        	// previous item.
	        	viewHolder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
	        }
	        
	        // edit button
	        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, Settings.quickDialEditActivity);
	    			item.putToIntent(intent);
	    			// The item id is the request code, so the activity result can tell which entry
	    			// was edited.
	    			mActivity.startActivityForResult(intent, item.getId());
				}
			});
	        // delete button
	        if (mIsEditable) {
		        // Visibility is set in both branches because a recycled row may keep the state
		        // from its earlier bind.
		        viewHolder.delete.setVisibility(View.VISIBLE);
		        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QuickDialUtil.showDialogDelete(mActivity, item.getId());
					}
				});
	        } else {
	        	viewHolder.delete.setVisibility(View.GONE);
	        }
        }
        
        return row;
    }

	public void setEditable(boolean isEditable) {
		mIsEditable = isEditable;
	}
}
