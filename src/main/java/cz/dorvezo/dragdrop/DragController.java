package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one drag at a time: startDrag takes a snapshot of the dragged view, the DragLayer it is
 * set on feeds it the touch events (all positions are screen coordinates) and draws the snapshot
 * under the finger, and on release the drag ends on the recycle area, on a DropTarget under the
 * finger, or nowhere.
 */
public class DragController {

	public interface OnDragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragging(int x, int y);

		void onDragEnd(Object info);

		/**
		 * Called with false when a drag starts, so that the scrolling view around the drag lets
		 * the drag have the touch events; the listener turns scrolling back on when it is done.
		 */
		void setScrollableRootView(boolean scrollable);
	}

	/**
	 * Told when a drag enters, is released over, or leaves the recycle area (setRectRecycle).
	 */
	public interface OnDragRecycleListener {
		void onEnterRecycle(DragSource source, Object info);

		void onDropToRecycle(DragSource source, Object info);

		void onExitRecycle(DragSource source, Object info);
	}

	private final Paint mPaint = new Paint();
	private boolean mDrawBg = true;
	private OnDragListener mDragListener;
	private OnDragRecycleListener mDragRecycleListener;
	private Rect mRectRecycle;
	/**
	 * Replaced as a whole by setDropTargets. The given list is kept, not copied.
	 */
	private List<DropTarget> mDropTargets = new ArrayList<DropTarget>();

	private boolean mDragging = false;
	private DragSource mSource;
	private Object mInfo;
	private Bitmap mDragBitmap;
	private boolean mInRecycle;
	// last touch position, and where inside the dragged view the finger holds it
	private float mTouchX, mTouchY;
	private float mOffsetX, mOffsetY;

	public DragController(Context context) {
	}

	/**
	 * Alpha (0-255) the dragged view's snapshot is drawn with.
	 */
	public void setAlphaBg(int alpha) {
		mPaint.setAlpha(alpha);
	}

	/**
	 * Whether the snapshot of the dragged view includes the view's background.
	 */
	public void setDrawBg(boolean drawBg) {
		mDrawBg = drawBg;
	}

	public void setDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	public void setDragRecycleListener(OnDragRecycleListener listener) {
		mDragRecycleListener = listener;
	}

	/**
	 * The recycle area in screen coordinates.
	 */
	public void setRectRecycle(Rect rect) {
		mRectRecycle = rect;
	}

	void setDropTargets(List<DropTarget> targets) {
		mDropTargets = targets;
	}

	/**
	 * Starts dragging the view from where the finger is on it. Ignored while a drag runs.
	 *
	 * @param info what is dragged; handed to the listeners and the drop target
	 * @param dragAction handed to OnDragListener.onDragStart
	 */
	public void startDrag(View view, DragSource source, Object info, int dragAction) {
		// A second start while dragging is dropped, and its source gets no callbacks.
		if (mDragging) {
			return;
		}
		mDragging = true;
		mSource = source;
		mInfo = info;
		mInRecycle = false;

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// For example, with the finger at (300, 520) and the view at (0, 480), the offset is (300,
		// 40). The snapshot then keeps the finger at the same spot on the view instead of jumping
		// to its corner.
		mOffsetX = mTouchX - location[0];
		mOffsetY = mTouchY - location[1];
		mDragBitmap = snapshot(view);

		// A drag listener must be set before any drag starts.
		mDragListener.setScrollableRootView(false);
		mDragListener.onDragStart(source, info, dragAction);
	}

	private Bitmap snapshot(View view) {
		// a view that has not been laid out has nothing to draw
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			// The drag still runs without a snapshot; drawDragView then draws nothing.
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Drawable background = view.getBackground();
		if (!mDrawBg) {
			// The background is taken away only for this draw and is put back right after.
			view.setBackground(null);
		}
		view.draw(new Canvas(bitmap));
		if (!mDrawBg) {
			view.setBackground(background);
		}
		return bitmap;
	}

	/**
	 * Sees every touch event of the DragLayer before its children; true takes the events from
	 * the children while a drag runs.
	 */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		mTouchX = ev.getRawX();
		mTouchY = ev.getRawY();
		// Once a drag runs, the layer's onTouchEvent gets the rest of the gesture instead of the
		// children.
		return mDragging;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		mTouchX = ev.getRawX();
		mTouchY = ev.getRawY();
		final int x = (int) mTouchX;
		final int y = (int) mTouchY;

		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// This is checked on release too, so a release inside the area reports enter before
			// drop. A recycle listener must be set whenever a recycle area is.
			boolean inRecycle = mRectRecycle != null && mRectRecycle.contains(x, y);
			if (inRecycle != mInRecycle) {
				mInRecycle = inRecycle;
				if (inRecycle) {
					mDragRecycleListener.onEnterRecycle(mSource, mInfo);
				} else {
					mDragRecycleListener.onExitRecycle(mSource, mInfo);
				}
			}
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				mDragListener.onDragging(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// The recycle area wins over a drop target that lies under it.
				if (mInRecycle) {
					mDragRecycleListener.onDropToRecycle(mSource, mInfo);
				} else {
					DropTarget target = findDropTarget(x, y);
					if (target != null) {
						target.onDrop(mSource, mInfo);
					}
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops nothing, but endDrag still reports leaving the recycle
				// area.
				endDrag();
				break;
		}
		return true;
	}

	private DropTarget findDropTarget(int x, int y) {
		int[] location = new int[2];
		for (DropTarget target : mDropTargets) {
			// Every target must be a View. The first shown target that contains the point wins, in
			// list order. The right and bottom edges are outside.
			View view = (View) target;
			if (view.isShown()) {
				view.getLocationOnScreen(location);
				if (x >= location[0] && x < location[0] + view.getWidth()
						&& y >= location[1] && y < location[1] + view.getHeight()) {
					return target;
				}
			}
		}
		return null;
	}

	private void endDrag() {
		if (mInRecycle) {
			// After a drop to recycle this still fires, so the listener sees enter, drop, exit.
			mDragRecycleListener.onExitRecycle(mSource, mInfo);
		}
		// State is cleared before onDragEnd, so the listener can start a new drag. It still gets
		// the item that was dragged.
		final Object info = mInfo;
		mDragging = false;
		mSource = null;
		mInfo = null;
		mDragBitmap = null;
		mDragListener.onDragEnd(info);
	}

	/**
	 * Draws the dragged view's snapshot under the finger, on the canvas of the given layer.
	 */
	void drawDragView(Canvas canvas, View layer) {
		if (mDragging && mDragBitmap != null) {
			int[] location = new int[2];
			layer.getLocationOnScreen(location);
			// Converts screen coordinates to the layer's. With the touch at (300, 520), offset
			// (300, 40) and the layer at (0, 100), the snapshot is drawn at (0, 380).
			canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX - location[0],
					mTouchY - mOffsetY - location[1], mPaint);
		}
	}
}
