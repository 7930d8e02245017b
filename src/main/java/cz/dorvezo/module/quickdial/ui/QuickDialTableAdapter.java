package cz.dorvezo.module.quickdial.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragItem;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.dragdrop.DropTarget;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fixed quick dial cells as a list of views and matches each cell to an item by view id.
 * It also handles editing, dial touches and drag-and-drop swapping between cells.
 */
public class QuickDialTableAdapter extends ArrayList<View> implements
		View.OnFocusChangeListener, View.OnTouchListener, DragItem.OnDropItemListener, 
		DragController.OnDragListener, DragController.OnDragRecycleListener {
	private static final long serialVersionUID = 8408949192089434699L;
	
	/**
	 * The color for the background of recycle view
	 */
	private static final int COLOR_BG_RECYCLE = Color.parseColor("#DD000000");
	
	/**
	 * The color for highlight dropping on recycle view
	 */
	private static final int COLOR_BG_HIGHLIGHT_RECYCLE = Color.parseColor("#DDFF0000");
	
	/**
	 * The maximum number of lines of the quick dial name shown in the table
	 */
	public static final int NUMBER_LINES_OF_NAME = 2;
	
	/**
	 * Time in milliseconds a view must be touched before dragging starts
	 */
	private static final int TIME_PERIOD_BEFORE_DRAG = 150;

	/**
	 * Store time tapped on a view to count the time touched before draging
	 */
	private long mTimeTouched = 0;

	private final class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView label;
		public ImageView edit;
	}

	/**
	 * Activity where it is attached
	 */
	private QuickDialActivity mActivity;
	
	/**
	 * Quick dial items shown in the table
	 */
	private List<QuickDialItem> mListItems;
	
	/**
	 * Controller to handle draging main action
	 */
	private DragController mDragController;
	
	/**
	 * When true, touching a cell opens the editor or starts a drag; when false, cells with data
	 * dial directly.
	 */
	protected boolean mIsEditable = false;
	
	/**
	 * Bar delete is shown when dragging view quick dial
	 */
	private View mLayoutRecycleBin;
	
	public QuickDialTableAdapter(Context context) {
		mActivity = (QuickDialActivity) context;
		mListItems = new ArrayList<QuickDialItem>();

		mDragController = new DragController(context);
		mDragController.setAlphaBg(128);
		mDragController.setDrawBg(false);
		mDragController.setDragListener(this);
		mDragController.setDragRecycleListener(this);
		
		// The recycle bar belongs to the parent activity's layout, so this adapter needs a parent
		// activity that contains R.id.layout_recycle.
		mLayoutRecycleBin = mActivity.getParent().findViewById(R.id.layout_recycle);
		mLayoutRecycleBin.setBackgroundColor(COLOR_BG_RECYCLE);
	}

	private ViewHolder getViewHolder(View row) {
		// The holder is stored under its own key so the row_data tag on the same view stays free
		// for the bound item.
		ViewHolder holder = (ViewHolder) row.getTag(R.key.row_view_holder);
		if (holder == null) {
			holder = new ViewHolder();

			holder.photo = (ImageView) row.findViewById(R.id.photo);
			holder.label = (TextView) row.findViewById(R.id.label);
			holder.edit = (ImageView) row.findViewById(R.id.edit);
			holder.name = (TextView) row.findViewById(R.id.name);

			final int[] imageSize = ThemeManager.getSilhouetteSize();
			// Size is applied only when the theme provides exactly a width and a height.
			if (imageSize != null && imageSize.length == 2) {
				holder.photo.getLayoutParams().width = imageSize[0];
				holder.photo.getLayoutParams().height = imageSize[1];
			}
			
			ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);
			holder.edit.setImageDrawable(Assets.Images.generalEdit.asDrawable());
			row.setTag(R.key.row_view_holder, holder);
		}
		return holder;
	}

	/**
	 * Set the flag can edit the contents of the table or not
	 * 
	 * @param isEditable true if editable
	 */
	public void setEditable(boolean isEditable) {
		mIsEditable = isEditable;
	}

	/**
	 * Update the focus and touch listeners according to the editable state
	 */
	public void updateListeners() {
		if (mIsEditable) {
			for (View view : this) {
				view.setOnFocusChangeListener(this);
				view.setOnTouchListener(this);
			}
		} else {
			for (View view : this) {
				final QuickDialItem item = (QuickDialItem)view.getTag(R.key.row_data);
				// An empty cell keeps this listener even when not editable, so tapping it still
				// opens the editor.
				view.setOnTouchListener(item == null ?
						this :
						new DialOnTouchListener(mActivity,
								QuickdialCallEntry.createFromQuickDialItem(item)));
			}
		}
	}

	/**
	 * Reset View at idx
	 * 
	 * @param idx Index the view
	 */
	public void resetViewAt(final int idx) {
		// The argument is used as a list index, but onApplyDrag passes a view id, so this is valid
		// only while ids match positions.
		if (idx < size()) {
			View view = get(idx);
			ViewHolder holder = getViewHolder(view);
			ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);
    		holder.name.setText(R.string.empty);
    		holder.label.setText("");
    		holder.label.setVisibility(View.GONE);
			
    		// remove data is used for edit
			view.setTag(R.key.row_data, null);
		}
	}

	/**
	 * Bind views
	 */
	private void bindViews() {
		// Each cell is cleared first, so a cell whose id has no matching item ends up with no
		// data.
		for (final View view : this) {
			final int idView = view.getId();
			// reset tag data
			view.setTag(R.key.row_data, null);
			// loop each item
			for (QuickDialItem it : mListItems) {
				if (it.getId() == idView) {
					bindView(view, it);
					break;
				}
			}
		}
	}
	
	/**
	 * Get item from list if it has the id same as view id
	 * 
	 * @param listItems The list contains all data
	 * @param id The id of item
	 * 
	 * @return Item if exist
	 * 		otherwise return null
	 */
	public static QuickDialItem getValueWithId(List<QuickDialItem> listItems, final int id) {
		QuickDialItem item = null;
		
		int indexItem = 0;
		for (; indexItem < listItems.size(); indexItem++) {
			item = listItems.get(indexItem);
			if (item != null && item.getId() == id) {
				return item;
			}
		}
		
		return null;
	}
	
	private void setPhoto(View view, Bitmap imgAvatar) {
		if (imgAvatar == null) {
			ThemeManager.applyThemeQuickDialPhoto(view, false);
		} else {
			Util.setBackgroundDrawable(view, new RoundedBitmapDrawable(imgAvatar, 5.0f));
			if (view.getParent() instanceof LinearLayout) {
				final Bitmap bmQuickdialButton = ThemeManager.getQuickDialButton();
				// The avatar is made 10% smaller than the theme button in each direction, e.g. a
				// 100x80 button gives 90x72.
				final int height = bmQuickdialButton.getHeight() - bmQuickdialButton.getHeight() / 10;
				final int width = bmQuickdialButton.getWidth() - bmQuickdialButton.getWidth() / 10;
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			}
		}
	}

	/**
	 * Bind view with the data
	 * 
	 * @param view The row data at table view
	 * @param item The item should be bind with the view
	 */
	protected void bindView(View view, final QuickDialItem item) {
		ViewHolder holder = getViewHolder(view);
		
		setPhoto(holder.photo, item.getBitmapAvatar());
    	
		holder.name.setText(item.getName());
		TextUtil.limitTextViewLines(holder.name, NUMBER_LINES_OF_NAME);
		
		holder.label.setText(TextUtils.isEmpty(item.getLabel()) ? "" : item.getLabel());
		holder.label.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
		
		view.setTag(R.key.row_data, item);
	}
	
	/**
	 * Configure the behavior when the cell button is touched
	 * 
	 * @param view The touched cell
	 */
	public void handleButtonEvent(View view) {
		final int id = view.getId();
		QuickDialItem item = (QuickDialItem) view.getTag(R.key.row_data);
		if (item == null) {
			// An empty cell gets a new item carrying its view id, so the editor creates the entry
			// for that slot.
			item = new QuickDialItem(id);
		} 
		
		final Intent intent = new Intent(mActivity, Settings.quickDialEditActivity);
		item.putToIntent(intent);
		mActivity.startActivityForResult(intent, id);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		view.setSelected(hasFocus);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int action = event.getAction();
        
		if (action == MotionEvent.ACTION_DOWN) {
			mTimeTouched = System.currentTimeMillis();
		}
		
		// A release within 150 ms of the press counts as a tap and opens the editor.
		if (action == MotionEvent.ACTION_UP
				&& System.currentTimeMillis() - mTimeTouched <= TIME_PERIOD_BEFORE_DRAG) {
			handleButtonEvent(view);
		}

		// Dragging starts only after the press has lasted more than 150 ms and only in editable
		// mode. The cell view must be a DragSource.
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& System.currentTimeMillis() - mTimeTouched > TIME_PERIOD_BEFORE_DRAG
				&& mIsEditable) {
			mDragController.startDrag(view, (DragSource) view, 
					(QuickDialItem)view.getTag(R.key.row_data), 2);
		}
		
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTimeTouched = 0;
		}
		
		// Returning false leaves the event unconsumed, so other handlers on the view still receive
		// it.
		return false;
	}

	@Override
	public boolean add(View viewChild) {
		// Every view added must be a DragItem; anything else throws ClassCastException.
		final DragItem dragItem = (DragItem) viewChild;
		dragItem.setOnDropItemListener(this);
		viewChild.setOnFocusChangeListener(this);
		viewChild.setOnTouchListener(this);
		// Click listeners are removed so taps are handled only through onTouch.
		viewChild.setOnClickListener(null);
		viewChild.setOnLongClickListener(null);
		
		return super.add(viewChild);
	}

	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		// A null info means the dragged cell is empty, so the recycle bar is not shown.
		if (info != null) {
			mLayoutRecycleBin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDragging(int x, int y) {
	}

	@Override
	public void setScrollableRootView(boolean isScrollable) {
	}

	@Override
	public void onDragEnd(Object dragInfo) {
		mLayoutRecycleBin.setVisibility(View.GONE);
		
		// Editable mode is restored after every drag, whatever state was set before.
		setEditable(true);
		
		// reset touch time
		mTimeTouched = 0;
	}

	@Override
	public void onApplyDrag(DragSource dragSource, DropTarget dropTarget) {
		final int idSource, idDes;
		QuickDialItem itemSrc, itemDes;
		Bitmap bmSrc = null, bmDes = null;
		
		idSource = ((View)dragSource).getId();
		idDes = ((View)dropTarget).getId();
		
		// avoid drag item and drop target at same view
		if (idSource == idDes) {
			return;
		}
		
		// get item from DragItem
		itemSrc = (QuickDialItem)((View)dragSource).getTag(R.key.row_data);
		itemDes = (QuickDialItem)((View)dropTarget).getTag(R.key.row_data);
		
		// If both cells are empty, nothing is saved or rebound.
		if (itemSrc != null || itemDes != null) {
			// if src item not empty get its bitmap
			if (itemSrc != null) {
				bmSrc = itemSrc.getBitmapAvatar();
			}
			// if des item not empty then get its bitmap
			if (itemDes != null) {
				bmDes = itemDes.getBitmapAvatar();
			}
			
			// if bitmap of source exist it must be removed first, and put to dest 
			if (bmSrc != null) {
				// The source photo is removed before saving under the destination id. Otherwise a
				// one-way move would leave the photo on both cells.
				QuickDialUtil.removePhoto(mActivity, idSource);
				QuickDialUtil.savePhoto(mActivity, bmSrc, idDes);
			}
			// if bitmap of dest exist it must be put to source
			if (bmDes != null) {
				// The destination photo is removed only when no source photo has already
				// overwritten it.
				if (bmSrc == null) {
					QuickDialUtil.removePhoto(mActivity, idDes);
				}
				QuickDialUtil.savePhoto(mActivity, bmDes, idSource);
			}
			
			// process the exchange data
			final QuickDialItem tmpItemSrc, tmpItemDes;
			// Copies take the other slot's id, so each item moves to the cell it was dropped on.
			tmpItemSrc = (itemDes == null) ? null : itemDes.copy(idSource);
			tmpItemDes = (itemSrc == null) ? null : itemSrc.copy(idDes);
			
			// remove or add to source and dest for saving next time
			// add or remove from list if update source
			if (tmpItemSrc != null) {
				QuickDialUtil.addOrReplaceInList(mListItems, tmpItemSrc);
				bindView((DragItem) dragSource, tmpItemSrc);
			} else {
				QuickDialUtil.removeId(mListItems, idSource);
				resetViewAt(idSource);
			}
			// add or remove from list to update dest
			if (tmpItemDes != null) {
				QuickDialUtil.addOrReplaceInList(mListItems, tmpItemDes);
				bindView((DragItem) dropTarget, tmpItemDes);
			} else {
				QuickDialUtil.removeId(mListItems, idDes);
				resetViewAt(idDes);
			}
			// The swapped list is saved once, after both cells have been updated.
			QuickDialUtil.save(mActivity, mListItems);
		}
	}
	
	/**
	 * Set new list quick dial items
	 * 
	 * @param listItems New list items for populating into table view
	 */
	public void setListItems(List<QuickDialItem> listItems) {
		// A null list becomes an empty list, so later loops never need a null check.
		mListItems = listItems == null ? new ArrayList<QuickDialItem>() : listItems;
	}
	
	/**
	 * Get drag controller
	 * 
	 * @return Drag Controller
	 */
	public DragController getDragController() {
		return mDragController;
	}
	
	/**
	 * Get the visibility of button edit
	 * 
	 * @return {@link View#GONE} if not editable
	 * 		otherwise return {@link View#VISIBLE}
	 */
	protected int getEditVisibility() {
		return mIsEditable ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Notify data is ready for binding to UI
	 * 		It is needed to be called manually
	 * 		otherwise list item may not be updated
	 */
	public void notifyDataSetChanged() {
		bindViews();
		// update button edit / view of table dial
		for (final View view : this) {
			final ViewHolder holder = getViewHolder(view);
			
			int viewVisibility = getEditVisibility();
			holder.edit.setVisibility(viewVisibility);
			
			// Empty cells are hidden only when empty items are not to be shown, at least one item
			// exists and the table is not editable. INVISIBLE keeps the grid layout in place.
			if (SoftphoneApplication.sAppContext.showEmptyQuickdialItem.get()
					|| mListItems.isEmpty()
					|| view.getTag(R.key.row_data) != null
					|| mIsEditable) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/*************** Functions for recycle view ****************/

	@Override
	public void onEnterRecycle(DragSource source, Object info) {
		if (info != null) {
			mLayoutRecycleBin.setBackgroundColor(COLOR_BG_HIGHLIGHT_RECYCLE);
		}
	}

	@Override
	public void onDropToRecycle(DragSource source, Object info) {
		// ask for deleting the dropped item
		if (info != null) {
			// The delete happens only after confirmation in the dialog, so dropping an item does
			// not delete it immediately.
			QuickDialUtil.showDialogDelete(mActivity, ((QuickDialItem)info).getId());
		}
	}

	@Override
	public void onExitRecycle(DragSource source, Object info) {
		if (info != null) {
			mLayoutRecycleBin.setBackgroundColor(COLOR_BG_RECYCLE);
		}
	}
	
	/**
	 * Update region recycle rectangle for detecting on DragController class
	 * 
	 * @param statusHeight Height of the status bar, used as the top of the recycle region
	 */
	public void updateRecycleRect(int statusHeight) {
		// The recycle zone starts just below the status bar and covers 13% of the screen height,
		// e.g. 1920 px gives 249 px.
		final int heightRecycle = AndroidUtil.getDeviceScreenHeight() * 13 / 100;
		final Rect recycleRect = new Rect(
				0, statusHeight,
				AndroidUtil.getDeviceScreenWidth(), statusHeight + heightRecycle);
		mDragController.setRectRecycle(recycleRect);
	}
}
