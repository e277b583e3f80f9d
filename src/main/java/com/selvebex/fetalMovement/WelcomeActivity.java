/*
 * Shows four intro pages in a ViewPager, with a row of four dots marking the current page; the
 * button on the last page opens due-date setup and closes this screen. The pages are inflated once
 * in onCreate, and the adapter only attaches and detaches those same views.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * 第一次进入app的引导页，最后一页的“立即开始”进入预产期设置
 */
public class WelcomeActivity extends Activity {

	/**
	 * Both arrays must match the four layouts and dot ids in onCreate, because getCount returns
	 * mPages.length.
	 */
	private View[] mPages = new View[4];
	private View[] mDots = new View[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		int[] layouts = { R.layout.pager1, R.layout.pager2, R.layout.pager3, R.layout.pager4 };
		int[] dots = { R.id.icon_1, R.id.icon_2, R.id.icon_3, R.id.icon_4 };
		for (int i = 0; i < 4; i++) {
			mPages[i] = getLayoutInflater().inflate(layouts[i], null);
			mDots[i] = findViewById(dots[i]);
		}
		// Only the fourth page has the start button, so it is looked up in mPages[3].
		mPages[3].findViewById(R.id.startnow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FirstSetDueDateActivity.class);
				startActivity(intent);
				// Finishing here keeps back from returning to the intro after setup opens.
				finish();
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mPages[position]);
				return mPages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// onPageSelected is not called for the first page at start, so the dots are set here once.
		showDot(0);
	}

	// 当前页的圆点不透明，其余半透明
	private void showDot(int position) {
		for (int i = 0; i < mDots.length; i++) {
			mDots[i].setAlpha(i == position ? 1f : 0.3f);
		}
	}
}
