/*
 * Drives the one-pane main screen: a two-page ViewPager holding the fetal movement record fragment
 * and a web view fragment, a title that switches pages when tapped, and header buttons that open
 * settings and WarmTimeActivity. initUI wires the views, then the adapter, then starts a
 * background check, and onResume repeats that check. The check makes sure a push record exists in
 * the local database, asks the server for its latest update time and compares it with the stored
 * push time; the result picks the icon of the WarmTimeActivity button. Back on the first page goes
 * through the base double-press exit, and on the second page it returns to the first.
 */
package com.selvebex.fetalMovement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.database.ExtraInfo;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.MyHTTPHelper;
import com.selvebex.fetalMovement.views.FetalMovementFragment;
import com.selvebex.fetalMovement.views.WebviewFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OnePaneUIControler extends PaneUIControler {

	/**
	 * Page count returned by the adapter; positions 0 and 1 are the only ones getItem and the
	 * click handlers handle.
	 */
	public final static int MAX_TAB_SIZE = 2;

	private ViewPager mViewPager;
	private TextView mTextView;
	private ImageButton main_top_rl_center_ib;
	private ImageButton main_top_rl_center_ib2;
	private TabFragmentPagerAdapter mAdapter;
	
	private FetalMovementFragment mTab0;
	private WebviewFragment mTab1;

	private Activity mActivity;
	private StartAsynTask mStartAsynTask;
	private Context mContext;

	/**
	 * Built once per instance from the server host held in UiConfig at construction, so a later
	 * change to that host does not reach this instance.
	 */
	private final String PushTimeURL="http://"+UiConfig.getmServerapi()+"/fetalMovement/content/get_update_time";
	private static final String PUSH="push";
	private static final String NOTPUSH="notpush";
	public OnePaneUIControler(Activity activity) {
		super(activity);
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}

	@Override
	public void initUI() {
		// The base initUI runs first to set up the shared overlay; findViewById must come before
		// initViews, which uses mViewPager and mTextView.
		super.initUI();
		findViewById();
		initViews();
		initTvData();
	}
	private void findViewById() {
		mViewPager=(ViewPager)mActivity.findViewById(R.id.pager);
		mTextView=(TextView)mActivity.findViewById(R.id.main_top_rl_center_tv);
		// The selected state marks the first page; onPageSelected keeps it in step as pages
		// change.
		mTextView.setSelected(true);
		mTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.err.println(mViewPager.getCurrentItem());
				// Tapping the title toggles between the two pages with a smooth scroll.
				if(mViewPager.getCurrentItem()==0){
					mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
				}else if (mViewPager.getCurrentItem()==1) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
				}
				
			}
		});
		main_top_rl_center_ib=(ImageButton)mActivity.findViewById(R.id.main_top_rl_center_ib);
		main_top_rl_center_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity.getApplicationContext(),
						SettingActivity.class);
				mActivity.startActivity(intent);
			}
		});
		main_top_rl_center_ib2=(ImageButton)mActivity.findViewById(R.id.main_top_rl_center_ib2);
		main_top_rl_center_ib2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity.getApplicationContext(),
						WarmTimeActivity.class);
				mActivity.startActivity(intent);
			}

		});
	}

	/**
	 * Jumps to the web view page without animation.
	 */
	public void startDownload(){
		mViewPager.setCurrentItem(1);
	}

	private void initViews() {
			mAdapter = new TabFragmentPagerAdapter(  
                    ((FragmentActivity)mActivity).getSupportFragmentManager());  
            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@SuppressLint("NewApi")
				@Override
				public void onPageSelected(int position) {
					if(position==0){
						mTextView.setText(mActivity.getResources().getString(
								R.string.fetal_movement_record));
						mTextView.setSelected(true);
					}else{
						mTextView.setText(mActivity.getResources().getString(
								R.string.fetal_movement_utils));
						mTextView.setSelected(false);
					}
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
	}



	@Override
	public void onBackPressed() {
		if(mViewPager.getCurrentItem()==0){
			ExitApp();
		}else if(mViewPager.getCurrentItem()==1){
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// On the first start both initUI and onResume start the check, so the first task is
		// cancelled and replaced if it is still running.
		initTvData();
	}
	private void initTvData() {
		if (mStartAsynTask == null
				|| mStartAsynTask.getStatus() != AsyncTask.Status.RUNNING) {
			mStartAsynTask = new StartAsynTask();
			mStartAsynTask.execute();
		} else {
			mStartAsynTask.cancel(true);
			mStartAsynTask = new StartAsynTask();
			mStartAsynTask.execute();
		}
	}
	class StartAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result, left when the request or parsing throws, matches neither case and
			// leaves the icon as it was.
			if(result.equals(PUSH)){
			main_top_rl_center_ib2.setImageResource(R.drawable.warm_time_new_btn);
			}else if(result.equals(NOTPUSH)){
				main_top_rl_center_ib2.setImageResource(R.drawable.warmtime_btn);
			}
		
		}

		@Override
		protected String doInBackground(String... params) {
			DataBaseUtil dbu=new DataBaseUtil(mActivity.getApplicationContext());
			String resultString = "";
			boolean ispush=dbu.isHaspush();
			// Makes sure a push record with key 1 and value 0 exists before the server is asked.
			if(!ispush){
				//如果不存在
				ExtraInfo mExtraInfo=new ExtraInfo();
				mExtraInfo.setExtra_key(1);
				mExtraInfo.setExtra_value(0);
				dbu.addExtraInfo(mExtraInfo);
			}
				MyHTTPHelper myHTTPHelper = new MyHTTPHelper();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("name",
						"name"));
				try{
				String pushtime = myHTTPHelper.createHttp(PushTimeURL, nameValuePairs,
						mContext);
				if (pushtime != null) {
							JSONObject mJsonObject = new JSONObject(pushtime);
							int update_time_client = mJsonObject
									.getInt("update_time");
							long localTime = dbu.getPushTime();
							// The new-content icon shows only when the server time is newer.
							// Example: server 1500 and local 1200 give PUSH; equal values or a
							// null response give NOTPUSH.
							if(update_time_client>localTime){
								resultString=PUSH;
							}else {
								resultString=NOTPUSH;
							}
				}else{
					resultString=NOTPUSH;
				}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return resultString;

		}
	}
	
	/**
	 * Returns the two fragments kept in the controller's fields rather than building new ones per
	 * call; the constructor creates them only if they do not exist yet.
	 */
	private class TabFragmentPagerAdapter extends FragmentPagerAdapter {  
		  
        public TabFragmentPagerAdapter(FragmentManager fm) {  
            super(fm);  
            if(mTab0 == null){  
            	mTab0 = new FetalMovementFragment();  
            }         
            if(mTab1 == null){  
                mTab1 = new WebviewFragment();   
            }  
        }  
 
        @Override  
        public Fragment getItem(int position) {  
            Fragment fragment = null;  
            switch(position){  
                case 0: fragment = mTab0; break;   
                case 1: fragment = mTab1; break;
            }  
            return fragment;  
        }  
  
        @Override  
        public int getCount() {  
            return MAX_TAB_SIZE;  
        }  
   
  
        @Override    
        public CharSequence getPageTitle(int position){  
            String title = null;  
            switch(position){  
                case 0:   
                	title = mActivity.getResources().getString(
							R.string.fetal_movement_record);
					break;  
                case 1:   
                	title = mActivity.getResources().getString(
							R.string.fetal_movement_utils);
                    break;  
                // Any other position falls back to the record title.
                default:   
                	title = mActivity.getResources().getString(
							R.string.fetal_movement_record);
            }  
            return title;  
        }  
    }


}
