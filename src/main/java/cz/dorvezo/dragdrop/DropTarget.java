package cz.dorvezo.dragdrop;

/**
 * A view a drag can end on. DragLayer.applyDragView registers the DropTarget views of a view tree
 * with its DragController.
 */
public interface DropTarget {

	/**
	 * Called by the DragController when a drag is released over this view.
	 */
	void onDrop(DragSource source, Object dragInfo);
}
