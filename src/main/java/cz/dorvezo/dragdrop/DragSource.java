package cz.dorvezo.dragdrop;

/**
 * A view a drag can start from. DragController.startDrag takes it and hands it on to the
 * OnDragListener and to the DropTarget the drag ends on.
 */
public interface DragSource {
}
