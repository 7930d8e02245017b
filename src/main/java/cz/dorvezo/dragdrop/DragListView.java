package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of DragItemList rows, one per item of the list data, that the user reorders by
 * dragging; several lists sharing one DragController can also pass items between them. In drag
 * mode, the image a subclass leaves in mRightImageView from addRowView is the row's drag handle.
 * <p>
 * The controller's OnDragListener drives the list: updateChildViewInDragStart when a drag starts,
 * updateChildViewInDragging as it moves (the dragged row moves along in the list it came from),
 * then updateChildViewInDragEnd, and undoDrag when no list took the item. The list data is
 * changed only when a list takes the item; the caller fills the lists again afterwards.
 */
public abstract class DragListView<T> extends LinearLayout {

	// One drag runs at a time: the list the dragged item comes from, and the list under the
	// finger with the index the item would get there.
	private static DragListView<?> sDragOwner;
	/**
	 * Static, so they are shared by every DragListView whatever its item type. Lists passing items
	 * need the same controller and listener.
	 */
	private static DragListView<?> sDropList;
	private static int sDropIndex;

	protected boolean mIsDragMode = true;
	protected ImageView mRightImageView;

	private List<T> mListData;
	private DragController mDragController;
	private View mDragRow;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mListData = new ArrayList<T>();
	}

	public DragListView(Context context, List<T> rows) {
		super(context);
		setOrientation(VERTICAL);
		mListData = rows;
	}

	/**
	 * Fills the row's views for the item.
	 */
	public abstract void addRowView(DragItemList listRow, T item);

	/**
	 * Called after the rows are built, to give them their backgrounds.
	 */
	protected void updateBackgroundViewChilds() {
	}

	/**
	 * The list is kept, not copied: reordering changes it.
	 */
	public void setListData(List<T> rows) {
		mListData = rows;
	}

	public List<T> getListData() {
		return mListData;
	}

	public void add(int index, T item) {
		mListData.add(index, item);
	}

	public void remove(int index) {
		mListData.remove(index);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	public void setDragMode(boolean dragMode) {
		mIsDragMode = dragMode;
	}

	public boolean isDragMode() {
		return mIsDragMode;
	}

	/**
	 * Builds a row for each item of the list data.
	 */
	public void fillData() {
		removeAllViews();
		for (final T item : mListData) {
			final DragItemList row = new DragItemList(getContext());
			// Reset for each row, so a row without a handle does not reuse the previous row's
			// handle.
			mRightImageView = null;
			addRowView(row, item);
			// Drag mode must be set before fillData; rows built with it off get no handle.
			if (mIsDragMode && mRightImageView != null) {
				mRightImageView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// the drag action is only passed on to onDragStart
							mDragController.startDrag(row, row, item, 0);
						}
						// The handle consumes the whole gesture. Once the drag starts, the layer
						// intercepts the later events.
						return true;
					}
				});
			}
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		updateBackgroundViewChilds();
	}

	/**
	 * Adds an image of the row image size with the given background color to the row.
	 */
	protected ImageView addImageView(DragItemList listRow, Drawable drawable, int backgroundColor) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(drawable);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(backgroundColor);
		int size = Util.getRowImageSize();
		LayoutParams lp = new LayoutParams(size, size);
		// Margins are in pixels.
		lp.leftMargin = lp.rightMargin = 5;
		listRow.addView(imageView, lp);
		return imageView;
	}

	protected ImageView addImageView(DragItemList listRow, Drawable drawable) {
		// Colour 0 is fully transparent.
		return addImageView(listRow, drawable, 0);
	}

	protected void addImageButton(DragItemList listRow, Drawable drawable, int backgroundColor,
			OnClickListener listener) {
		addImageView(listRow, drawable, backgroundColor).setOnClickListener(listener);
	}

	/**
	 * @return true when the item is in this list; its row is hidden while it is dragged
	 */
	public boolean updateChildViewInDragStart(T item) {
		// indexOf matches by equals and takes the first equal item. The child index matches it
		// only while the rows were built from the current data by fillData.
		final int index = mListData.indexOf(item);
		if (index < 0) {
			return false;
		}
		sDragOwner = this;
		sDropList = this;
		sDropIndex = index;
		mDragRow = getChildAt(index);
		// INVISIBLE rather than GONE keeps the row's space, so the other rows do not shift.
		mDragRow.setVisibility(INVISIBLE);
		return true;
	}

	/**
	 * Notes where in this list the item would land when the point (screen coordinates) is over
	 * the list; the rows whose middle is above the point come before it.
	 */
	public void updateChildViewInDragging(int x, int y) {
		// No drag started from a list, so there is nothing to place.
		if (sDragOwner == null) {
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		if (x < location[0] || x >= location[0] + getWidth()
				|| y < location[1] || y >= location[1] + getHeight()) {
			// Only this list's own claim is cleared, so leaving it does not undo a claim made by
			// another list.
			if (sDropList == this) {
				sDropList = null;
			}
			return;
		}
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mDragRow) {
				child.getLocationOnScreen(location);
				// The dragged row is not counted. For example, with rows 60 tall at tops 100, 160
				// and 220 and y at 200, the middles 130 and 190 are above, giving index 2.
				if (location[1] + child.getHeight() / 2 < y) {
					index++;
				}
			}
		}
		sDropList = this;
		sDropIndex = index;
		// Only the owner list has mDragRow, so only it moves the row on screen. Other lists just
		// note the index.
		if (mDragRow != null && indexOfChild(mDragRow) != index) {
			removeView(mDragRow);
			addView(mDragRow, index);
		}
	}

	/**
	 * @return true when the drag ended over this list, which then takes the item at the place
	 *         noted while dragging (out of the list it came from)
	 */
	public boolean updateChildViewInDragEnd(T item) {
		if (sDragOwner == null || sDropList != this) {
			return false;
		}
		// Removing first matches sDropIndex, which was counted without the dragged row. Moving
		// down within one list from index 0 to index 2 therefore lands at 2. Removal is by equals,
		// first match.
		sDragOwner.mListData.remove(item);
		// If the finger never moved over another list, sDropIndex is still the item's own index
		// from the drag start.
		mListData.add(sDropIndex, item);
		finishDrag();
		return true;
	}

	/**
	 * @return true when the item came from this list, where it stays in its place
	 */
	public boolean undoDrag(T item) {
		if (sDragOwner != this) {
			return false;
		}
		// The data keeps its order, but the row may sit elsewhere on screen until fillData runs
		// again.
		finishDrag();
		return true;
	}

	private static void finishDrag() {
		// Needs a running drag; sDragOwner and its mDragRow must be set.
		sDragOwner.mDragRow.setVisibility(VISIBLE);
		sDragOwner.mDragRow = null;
		sDragOwner = null;
		sDropList = null;
	}
}
