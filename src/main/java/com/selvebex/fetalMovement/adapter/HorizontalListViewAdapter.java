/*
 * Supplies one image item per icon resource id and marks at most one chosen position with a pink
 * background. The caller sets the index and must cause getView to run again before the change
 * shows.
 */
package com.selvebex.fetalMovement.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selvebex.fetalMovement.R;

/**
 * HorizontalListView的适配器，每一项显示一张图片，选中的一项加背景色
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private Context mContext;
	private int[] mIconIds;
	/**
	 * -1 selects nothing, since no position equals it.
	 */
	private int mSelectIndex = -1;

	public HorizontalListViewAdapter(Context context, int[] iconIds) {
		mContext = context;
		mIconIds = iconIds;
	}

	/**
	 * Only stores the index; existing item views keep their old look until getView runs again, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectIndex(int index) {
		mSelectIndex = index;
	}

	@Override
	public int getCount() {
		return mIconIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mIconIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontal_list_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img_list_item);
		img.setImageResource(mIconIds[position]);
		// Both the selected state and the background are set on every call, because a reused
		// convertView still carries the state of the item it showed before.
		convertView.setSelected(position == mSelectIndex);
		convertView.setBackgroundColor(position == mSelectIndex ? Color.rgb(255, 160, 180) : Color.TRANSPARENT);
		return convertView;
	}
}
