/*
 * Shows a due date in a text view, mirrors every DatePicker change into it as zero-padded
 * year-month-day text, and on the save button hands that text to MyAsyncTask, which writes it
 * through DataBaseUtil off the main thread. The "duedate" intent extra sets the mode. When it is
 * absent, the screen starts at today and both the back key and the top button show a toast instead
 * of leaving, so a date must be saved first. When it is present, the picker starts at that date
 * and the user may leave freely. A successful save starts a background due-date sync, clears the
 * first-entry flag in first-setup mode, and closes the screen.
 */
package com.selvebex.fetalMovement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.settings.UiConfig;
import com.selvebex.fetalMovement.utils.FinalContext;
import com.selvebex.fetalMovement.utils.SyncUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class SettingDuedateActivity extends Activity implements OnClickListener{
	private TextView settinglogin_center_l1_et_date;
	private DatePicker mDatePicker;
	private ImageButton settinglogin_center_l1_ib;
	private ImageButton settingduedate_top_ib;
	/**
	 * Captured when the activity is constructed and used as the base instant for the picker's
	 * maximum date.
	 */
	private Calendar now=Calendar.getInstance() ;
	/**
	 * Today's date, set in onCreate and setDateTime; mMonth stays zero-based as Calendar gives it,
	 * so the display code adds 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private static final int SHOW_DATAPICK = 0;
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Read by updateDateDisplay to pick its first-call branch; only the path with a passed due
	 * date increments it.
	 */
	private int times=0;
	/**
	 * Null means first-time setup; otherwise it is expected as yyyy-MM-dd, the layout
	 * InitDatePicker slices by fixed offsets.
	 */
	private String intentDuedate;
	
	private MyAsyncTask myAsyncTask;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		this.setContentView(R.layout.settingduedate);
		// Must run before initViews and InitDatePicker, which both branch on intentDuedate.
		getIntents();
		Calendar c = Calendar.getInstance();
		mYear=c.get(Calendar.YEAR);
		mMonth=c.get(Calendar.MONTH);
		mDay=c.get(Calendar.DAY_OF_MONTH);
		
		// Needs mYear, mMonth and mDay set above, because it formats them into the text view when
		// no extra was passed.
		initViews();
		if(!UiConfig.isUseTwoPane()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		
		InitDatePicker();

		// Rewrites the text view through updateDateDisplay's first-call branch, giving the same
		// value initViews already set.
		setDateTime();
		
		settingduedate_top_ib.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a passed due date the top button does not close the screen; it only
				// shows the custom toast layout near the bottom.
				if(intentDuedate==null){
				    LayoutInflater inflater = (LayoutInflater)
				            getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View view = inflater.inflate(R.layout.duedatetoast, null);
					final Toast toast=new Toast(getApplicationContext());
					toast.setGravity(Gravity.BOTTOM, 0, 251);
					toast.setView(view);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();

				}else{
					finish();
					overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);	
				}
			}
		});
	}
	
	private void getIntents(){
		Intent intent=getIntent();
		 intentDuedate=intent.getStringExtra("duedate");
	}
	/**
	 * Seeds the picker with the extra's date or today and wires its change listener to the text
	 * view. Characters 0-4, 5-7 and 8-10 of the extra give year, month and day; the parsed month
	 * is one-based, so init gets monthFirst-1. If parsing throws, the catch skips setMaxDate, the
	 * touch listener and init, leaving the picker at its defaults while the text view keeps the
	 * extra.
	 */
	private void InitDatePicker() {
		try {
			int yearFirst=0;
			int monthFirst=0;
			int dayFirst=0;
			if(intentDuedate==null){
				yearFirst=mYear;
				// Stored one-based here so that both branches share the same minus-one at init.
				monthFirst=mMonth + 1;
				dayFirst=mDay;
			}else{
				yearFirst=Integer.valueOf(intentDuedate.substring(0,4));
				monthFirst=Integer.valueOf(intentDuedate.substring(5,7));
				dayFirst=Integer.valueOf(intentDuedate.substring(8,10));
			}

			// latest selectable due date is 280 days from now
			mDatePicker.setMaxDate(now.getTime().getTime()+Long.valueOf(FinalContext.YEARMIN));

			mDatePicker.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the event unconsumed, so the picker still handles
					// touches normally.
					return false;
				}
			});
			
			mDatePicker.init(yearFirst, monthFirst-1, dayFirst, new OnDateChangedListener() {
			
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Example: monthOfYear 2 becomes month 3 and is written as 03, and dayOfMonth
					// 7 is written as 07, so month and day always have two digits.
					StringBuilder setDate = new StringBuilder()
							.append(year).append("-").append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
							.append("-").append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth);
					settinglogin_center_l1_et_date.setText(setDate);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		settingduedate_top_ib=(ImageButton)findViewById(R.id.settingduedate_top_ib);
		settinglogin_center_l1_et_date=(TextView)findViewById(R.id.settinglogin_center_l1_et_date);
		settinglogin_center_l1_ib=(ImageButton)findViewById(R.id.settinglogin_center_l1_ib);
		settinglogin_center_l1_ib.setOnClickListener(this);
		mDatePicker = (DatePicker)findViewById(R.id.setting_duedate_datepicker);
		if(intentDuedate==null){
			StringBuilder setDate = new StringBuilder()
				.append(mYear).append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
				.append("-").append((mDay < 10) ? "0" + mDay : mDay);
				settinglogin_center_l1_et_date.setText(setDate.toString());
		}else{
			settinglogin_center_l1_et_date.setText(this.intentDuedate);
		}

		
	}
	
	 /**
	  * Saves the date text passed as params[0] on a worker thread and reports the outcome to
	  * onPostExecute as the string success or error.
	  */
	 class MyAsyncTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			if(isCancelled()){
				return;
			}
			
		}
		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "success" closes the screen; on "error" it stays open and the
			// save button, set unclickable by onClick, takes a retry again.
			if(result.equals("success")){

				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Runs on a plain thread so the sync does not block the UI; it uses the
						// application context because this activity finishes right after.
						SyncUtils syncUtils = new SyncUtils(SettingDuedateActivity.this.getApplicationContext());
						syncUtils.syncDueData();
					}
				}).start();
				
				// Only first-time setup clears the first-entry flag; editing an existing date
				// leaves it unchanged.
				if (intentDuedate==null) {
					UiConfig.setFirstEntryApp(false);
				}
				
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
			} else {
				settinglogin_center_l1_ib.setClickable(true);
			}
			
		}

		@Override
		protected String doInBackground(String... params) {
			  String resultString = null;
		        try {
		        	
		        	DataBaseUtil dbu = new DataBaseUtil(getApplicationContext());
		        	// Any exception from the database layer is caught below and turned into error,
		        	// which makes onPostExecute re-enable the save button.
		        	dbu.addDueDate(params[0]);
		        	resultString="success";
		        } catch (Exception e) {
		            e.printStackTrace();
		            resultString="error";
		        }
				return resultString;
		}
		
	}

	  /**
	   * Fills the date text view. On the first call it shows today when no extra exists, or shows
	   * the extra and bumps times. Once times is nonzero, it shows mYear, mMonth and mDay
	   * formatted.
	   */
	  protected void updateDateDisplay() {  
		  StringBuilder setDate = new StringBuilder()
			.append(mYear).append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
			.append("-").append((mDay < 10) ? "0" + mDay : mDay);
			if(times==0){
				if(intentDuedate==null){
					StringBuilder setDate1 = new StringBuilder()
						.append(mYear).append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
						.append("-").append((mDay < 10) ? "0" + mDay : mDay);
						settinglogin_center_l1_et_date.setText(setDate1.toString());
				}else{
						settinglogin_center_l1_et_date.setText(intentDuedate);						
						times++;
				}
			}else{
				settinglogin_center_l1_et_date.setText(setDate);
			}
	  }
	  
	 
	  /**
	   * Resets the stored fields to today before refreshing, so updateDateDisplay formats the
	   * current date.
	   */
	  private void setDateTime(){
	        final Calendar c = Calendar.getInstance();
	        mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
	        
	         
	        updateDateDisplay();
	  }
	  /**
	   * Before the DATE_DIALOG_ID dialog is shown, pushes mYear, mMonth and mDay into it; the cast
	   * assumes that dialog is a DatePickerDialog.
	   */
	  @Override
      protected void onPrepareDialog(int id, Dialog dialog) {
              switch (id) {
	          case DATE_DIALOG_ID:
	              ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	              break;
	          default:
	              break;
              }
		
      }
	
	/**
	 * A SHOW_DATAPICK message opens the DATE_DIALOG_ID dialog through the legacy showDialog API,
	 * on the thread that owns this handler.
	 */
	Handler dateandtimehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case SHOW_DATAPICK:
                        showDialog(DATE_DIALOG_ID);
                        break;
                default:
                        break;
                }
        }

};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settinglogin_center_l1_ib:
			DuedateOk();
			// Disabled right after the save starts so repeated taps cannot queue more saves;
			// onPostExecute makes it clickable again only on error.
			settinglogin_center_l1_ib.setClickable(false);
			break;

		default:
			break;
		}
		
	}
	/**
	 * Reads the date from the text view, which the picker listener keeps current. Every branch
	 * starts a fresh MyAsyncTask because an AsyncTask instance can run only once; a task that is
	 * still running is cancelled first.
	 */
	private void DuedateOk() {
		String duedate=this.settinglogin_center_l1_et_date.getText().toString();
    	if (null != myAsyncTask) {
    		if(myAsyncTask.getStatus()==Status.RUNNING){
			  myAsyncTask.cancel(true);
			  myAsyncTask = new MyAsyncTask();
			  myAsyncTask.execute(duedate);	
        }else{
			  myAsyncTask = new MyAsyncTask();
			  myAsyncTask.execute(duedate);	
        }
		
		}else{
			myAsyncTask = new MyAsyncTask();
			myAsyncTask.execute(duedate);
		}

	}
	
	 @Override
	    public void onBackPressed() {
	    	// Same exit rule as the top button: without a passed due date, back shows the toast
	    	// instead of leaving.
	    	if(intentDuedate==null){
	    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View view = inflater.inflate(R.layout.duedatetoast, null);
				final Toast toast=new Toast(this.getApplicationContext());
				toast.setGravity(Gravity.BOTTOM, 0, 251);
				toast.setView(view);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
	    	}else{
				finish();
				overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);	
     		
      	
	   	     }
	    }
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// Umeng analytics session timing, paired with the onPause call below.
			MobclickAgent.onResume(this);
		}
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
}
