package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer a drag runs in: once its DragController has started a drag, the layer takes the
 * touch events from its children, hands them to the controller and draws the dragged view over
 * its children.
 */
public class DragLayer extends FrameLayout {

	/**
	 * Must be set before the layer gets touch events or draws; every override uses it.
	 */
	private DragController mDragController;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	/**
	 * Makes the DropTarget views of the given view tree (the view itself included) the places
	 * where drags of this layer's controller can end, in place of those applied before.
	 */
	public void applyDragView(View view) {
		List<DropTarget> targets = new ArrayList<DropTarget>();
		collectDropTargets(view, targets);
		// Views added to the tree later are not targets until this runs again.
		mDragController.setDropTargets(targets);
	}

	private static void collectDropTargets(View view, List<DropTarget> targets) {
		// A parent is added before its children. Where a parent and a child both contain the
		// point, findDropTarget returns the parent.
		if (view instanceof DropTarget) {
			targets.add((DropTarget) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectDropTargets(group.getChildAt(i), targets);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = mDragController.onTouchEvent(ev);
		// the dragged view follows the finger
		invalidate();
		return handled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the dragged view stays on top.
		mDragController.drawDragView(canvas, this);
	}
}
