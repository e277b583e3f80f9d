/*
 * Drives the two-pane layout, where a list of four items switches the fragment shown in the
 * right-hand container. initUI finds the items, creates one fragment of each kind up front and
 * attaches a shared click listener. That listener highlights the tapped item, clears the previous
 * highlight and replaces the container's fragment. The same fragment instances are reused on every
 * switch.
 */
package com.selvebex.fetalMovement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selvebex.fetalMovement.views.FetalMovementFragment;
import com.selvebex.fetalMovement.views.WebviewFragment;

@SuppressLint("NewApi")
public class TwoPaneUIControler extends PaneUIControler{
	private View mRecordItem;
	private View mToolsItem;
	private View mSweetHeartItem;
	private View mMoreItem;
	private FetalMovementFragment mFetalMovementFragment;
	private WebviewFragment mToolsWebviewFragment;
	private WarmTimeFragment mWarmTimeFragment;
	private SettingFragment mSettingFragment;
	private FragmentManager mFragmentManager;
	private View mFregmentContainer;
	/**
	 * The currently highlighted item; null until the first click, which initUI triggers itself.
	 */
	private View mLastSelectedView;

	public TwoPaneUIControler(Activity activity){
		super(activity);
	}
	
    @Override
    public void initUI() {
    	super.initUI();
    	       
        mRecordItem = mActivity.findViewById(R.id.record_item);
        mRecordItem.setId(R.id.record_item);
        mToolsItem = mActivity.findViewById(R.id.tools_item);
        mToolsItem.setId(R.id.tools_item);
        mSweetHeartItem = mActivity.findViewById(R.id.sweetheart_item);
        mSweetHeartItem.setId(R.id.sweetheart_item);
        mMoreItem = mActivity.findViewById(R.id.more_item);
        mMoreItem.setId(R.id.more_item);
        
        mFregmentContainer = mActivity.findViewById(R.id.right_fregment_container);
        
        mFetalMovementFragment = new FetalMovementFragment();
        mToolsWebviewFragment = new WebviewFragment();
        mWarmTimeFragment = new WarmTimeFragment();
        mSettingFragment = new SettingFragment();
        // The cast requires the host activity to be a FragmentActivity; any other Activity throws
        // ClassCastException here.
        mFragmentManager = ((FragmentActivity)mActivity).getSupportFragmentManager();
        
        mRecordItem.setOnClickListener(mOnItemClick);
		mToolsItem.setOnClickListener(mOnItemClick);
		mSweetHeartItem.setOnClickListener(mOnItemClick);
		mMoreItem.setOnClickListener(mOnItemClick);
    	
		// Selects the record item at startup, so the right pane is filled and mLastSelectedView is
		// set before any user tap.
		mRecordItem.performClick();
		
    }
    
	@SuppressLint("NewApi")
	private View.OnClickListener mOnItemClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mLastSelectedView != v){
				if(mLastSelectedView != null){
					// setBackground needs API 16, which the NewApi lint suppression covers.
					mLastSelectedView.setBackground(null);
				}
				v.setBackground(mActivity.getResources().getDrawable(R.drawable.pad_list_item_selected_bg));
				mLastSelectedView = v;
				
				switch (v.getId()) {
				case R.id.record_item:
					showRecordFregment();
					break;
				case R.id.tools_item:
					showToolsFregment();
					break;
				case R.id.sweetheart_item:
					showSweetHeartFregment();
					break;
				case R.id.more_item:
					showMoreFregment();
					break;
				}
			}
		}
	};
	
    private void showRecordFregment(){
    	// Replace detaches the previous fragment, so in a record, then tools, then record
    	// sequence, the record fragment is not added at the third step and is committed again.
    	if(!mFetalMovementFragment.isAdded()){
    		FragmentTransaction transaction = mFragmentManager.beginTransaction();
    		transaction.replace(R.id.right_fregment_container, mFetalMovementFragment);
    		transaction.commit();
    	}
    }
    
    private void showToolsFregment(){
    	if(!mToolsWebviewFragment.isAdded()){
    		FragmentTransaction transaction = mFragmentManager.beginTransaction();
    		transaction.replace(R.id.right_fregment_container, mToolsWebviewFragment);
    		transaction.commit();
    	}
    }
    
    private void showSweetHeartFregment(){
    	if(!mWarmTimeFragment.isAdded()){
    		FragmentTransaction transaction = mFragmentManager.beginTransaction();
    		transaction.replace(R.id.right_fregment_container, mWarmTimeFragment);
    		transaction.commit();
    	}
    }
    
    private void showMoreFregment(){
    	if(!mSettingFragment.isAdded()){
    		FragmentTransaction transaction = mFragmentManager.beginTransaction();
    		transaction.replace(R.id.right_fregment_container, mSettingFragment);
    		transaction.commit();
    	}
    }
}
