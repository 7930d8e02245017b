package cz.dorvezo.dragdrop;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One row of a DragListView; the row is what is dragged when the list is reordered.
 */
public class DragItemList extends LinearLayout implements DragSource {

	public DragItemList(Context context) {
		super(context);
		// The row's views sit side by side, centred vertically.
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}
}
