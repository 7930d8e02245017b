package cz.dorvezo.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A cell that can be dragged and dropped on: a drop on it is handed to its OnDropItemListener
 * together with the cell the drag came from.
 */
public class DragItem extends FrameLayout implements DragSource, DropTarget {

	public interface OnDropItemListener {
		void onApplyDrag(DragSource dragSource, DropTarget dropTarget);
	}

	private OnDropItemListener mOnDropItemListener;

	public DragItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDropItemListener(OnDropItemListener listener) {
		mOnDropItemListener = listener;
	}

	@Override
	public void onDrop(DragSource source, Object dragInfo) {
		if (mOnDropItemListener != null) {
			// The drag info is not passed on. The listener gets the source cell and this cell, and
			// without a listener the drop is ignored.
			mOnDropItemListener.onApplyDrag(source, this);
		}
	}
}
