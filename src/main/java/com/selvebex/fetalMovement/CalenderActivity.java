/*
 * Shows a horizontal strip of seven drawable images through HorizontalListViewAdapter and
 * highlights the tapped one. A tap stores its position in the adapter and asks the list to redraw
 * with the new selection.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.selvebex.fetalMovement.adapter.HorizontalListViewAdapter;
import com.selvebex.fetalMovement.views.HorizontalListView;

public class CalenderActivity extends Activity  {
	HorizontalListView hListView;
	HorizontalListViewAdapter hListViewAdapter;

	View olderSelectView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calender);
		initViews();
	}

	private void initViews() {
		hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
		// Positions passed to setSelectIndex index into this array in the order shown.
		hListViewAdapter = new HorizontalListViewAdapter(getApplicationContext(), new int[] { R.drawable.test1,
				R.drawable.test2, R.drawable.test3, R.drawable.test3, R.drawable.test4, R.drawable.test5,
				R.drawable.test7 });
		hListView.setAdapter(hListViewAdapter);
		hListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hListViewAdapter.setSelectIndex(position);
				// Tells the list to rebind its rows so the new selection shows.
				hListViewAdapter.notifyDataSetChanged();
			}
		});
	}



}
