/*
 * Checks that on a screen at least 600dp wide MainActivity starts with FetalMovementFragment in
 * the right-hand container and each left item replaces it with its own fragment, and that a tap on
 * the calendar's horizontal list selects the tapped item and unselects the first.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.selvebex.fetalMovement.views.FetalMovementFragment;
import com.selvebex.fetalMovement.views.HorizontalListView;
import com.selvebex.fetalMovement.views.WebviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TabletAndCalendarTest {

	@Test
	@Config(qualifiers = "sw600dp")
	public void eachLeftItemShowsItsFragment() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager fm = a.getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.right_fregment_container) instanceof FetalMovementFragment);
		// Parallel arrays: clicking items[i] must leave a fragment of class shown[i] in the
		// container.
		int[] items = { R.id.tools_item, R.id.sweetheart_item, R.id.more_item };
		Class<?>[] shown = { WebviewFragment.class, WarmTimeFragment.class, SettingFragment.class };
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown[i], fm.findFragmentById(R.id.right_fregment_container).getClass());
		}
	}

	@Test
	public void calendarClickSelectsItem() {
		CalenderActivity a = Robolectric.setupActivity(CalenderActivity.class);
		HorizontalListView list = (HorizontalListView) a.findViewById(R.id.horizon_listview);
		View third = list.getChildAt(2);
		// The tap lands at the horizontal centre of the third child, 10px from the top, with the
		// up event 50ms after the down.
		float x = third.getLeft() + third.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the tapped item is selected; the first item, otherwise selected, loses selection.
		assertTrue(list.getChildAt(2).isSelected());
		assertFalse(list.getChildAt(0).isSelected());
	}
}
