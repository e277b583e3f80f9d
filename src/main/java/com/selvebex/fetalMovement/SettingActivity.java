/*
 * Hosts SettingFragment in the setting_fragmentcontainer view.
 */
package com.selvebex.fetalMovement;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 手机上的设置界面，内容为SettingFragment
 */
public class SettingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingnew);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.setting_fragmentcontainer, new SettingFragment()).commit();
		}
	}
}
