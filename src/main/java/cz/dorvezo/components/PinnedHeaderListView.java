package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that keeps the header of the section at its top drawn over the first rows. The
 * adapter (a PinnedHeaderAdapter) says for each first visible position whether the header is
 * hidden, shown, or being pushed up by the next section, and fills the header in.
 */
public class PinnedHeaderListView extends ListView
{
	/**
	 * Adapter side of the pinned header.
	 */
	public interface PinnedHeaderAdapter
	{
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * One of the PINNED_HEADER_ values for the given first visible position.
		 */
		int getPinnedHeaderVisibility(int position);

		/**
		 * Fills the header in for the given first visible position; alpha runs from 0
		 * (transparent) to 255 (opaque) while the header is pushed up.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private OnScrollListener mOnScrollListener;

	private final OnScrollListener mScrollHandler = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (mOnScrollListener != null)
				mOnScrollListener.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			configureHeaderView(firstVisibleItem);
			if (mOnScrollListener != null)
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	public PinnedHeaderListView(Context context)
	{
		super(context);
		// This calls super directly because this class's setOnScrollListener only stores the outer
		// listener. The handler must be the list's real listener for the header to follow
		// scrolling.
		super.setOnScrollListener(mScrollHandler);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		super.setOnScrollListener(mScrollHandler);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		super.setOnScrollListener(mScrollHandler);
	}

	/**
	 * The list keeps its own scroll listener to move the header; the given one is called from it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		mOnScrollListener = l;
	}

	/**
	 * Sets the view drawn as the pinned header, or null for none.
	 */
	public void setPinnedHeaderView(View view)
	{
		mHeaderView = view;
		// The fading edge would be drawn over the header, so it is turned off while there is one.
		if (mHeaderView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		// With any other adapter, configureHeaderView returns at once and the header is neither
		// filled in nor moved.
		mAdapter = (adapter instanceof PinnedHeaderAdapter) ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null)
		{
			// The header is not a child of the list, so it is measured and laid out by hand here
			// and drawn in dispatchDraw.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null)
		{
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// The header is configured again after every layout, since the rows may have moved
			// under it.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and fills the header for the given first visible position.
	 */
	public void configureHeaderView(int position)
	{
		if (mHeaderView == null || mAdapter == null)
			return;

		switch (mAdapter.getPinnedHeaderVisibility(position))
		{
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			// The header is laid out again only when it was moved, to avoid a layout pass on every
			// scroll event.
			if (mHeaderView.getTop() != 0)
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			mHeaderViewVisible = true;
			break;

		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
		{
			// The first row is the last of its section: the header moves up with its bottom
			// edge and fades as it goes.
			View firstView = getChildAt(0);
			// With no rows attached there is nothing for the header to be pushed by, so it is
			// hidden.
			if (firstView == null)
			{
				mHeaderViewVisible = false;
				break;
			}
			int bottom = firstView.getBottom();
			int headerHeight = mHeaderView.getHeight();
			int y;
			int alpha;
			// Example: a 40 px header with the first row's bottom at 10 gives y = -30 and alpha =
			// 255 * 10 / 40 = 63. The headerHeight > 0 test keeps the division off before the
			// header has been laid out.
			if (headerHeight > 0 && bottom < headerHeight)
			{
				y = bottom - headerHeight;
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			}
			else
			{
				y = 0;
				alpha = MAX_ALPHA;
			}
			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y)
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			mHeaderViewVisible = true;
			break;
		}

		default:
			mHeaderViewVisible = false;
			break;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// The header is drawn after the rows so that it covers them.
		if (mHeaderViewVisible)
			drawChild(canvas, mHeaderView, getDrawingTime());
	}
}
