/*
 * Lays out all adapter items side by side and scrolls them by shifting the child positions rather
 * than with scrollTo. The gesture detector adds drag distance to mScrollX and requests a layout.
 * onLayout rebuilds every child from the adapter when mDataChanged is set, clamps mScrollX to the
 * content width, and places the children left to right starting at -mScrollX. Taps are hit-tested
 * against the children's left and right edges and reported through performItemClick.
 */
package com.selvebex.fetalMovement.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向排列的列表，可左右滑动，点击某一项时回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged;
	private int mScrollX;
	private GestureDetector mGestureDetector;

	/**
	 * Any adapter change or invalidation only flags a rebuild; the children are recreated on the
	 * next layout pass.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// onDown must return true, or the detector never delivers the scroll and tap
				// callbacks that follow it.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so dragging left by 30 px adds
				// 30 and moves the items left.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Child i is adapter position i, because onLayout adds one child per
						// position in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Removing the observer from the old adapter stops its changes from triggering layouts
		// here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			// No views are recycled: every item is rebuilt with a null convertView.
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				// An unspecified width lets each item take its natural width, while its height is
				// capped at this view's height.
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
			}
			mDataChanged = false;
		}
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			width += getChildAt(i).getMeasuredWidth();
		}
		// 滑动范围限制在第一项到最后一项之间
		mScrollX = Math.max(0, Math.min(mScrollX, width - (right - left)));
		// For example, items 500 px wide in a 300 px view limit mScrollX to 0 through 200; when
		// the items are narrower than the view the upper bound is negative, and the max keeps the
		// offset at 0.
		int x = -mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is placed from the top edge at its measured height.
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}
}
