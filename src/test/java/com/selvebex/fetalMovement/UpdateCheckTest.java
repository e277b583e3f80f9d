/*
 * Tests update checking under Robolectric, both the manual check from the settings screen and the
 * check BackGroundService makes on create. Each test writes version.properties into the shared
 * server state through CloudSyncTest, with the server's version and apk URL, and the file is
 * deleted after every test. CloudSyncTest.started returns the intent that opened
 * NewVersionDialogActivity, or null, and the dialog is then built from that intent to test its
 * download and ignore buttons.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.selvebex.fetalMovement.service.BackGroundService;
import com.selvebex.fetalMovement.settings.UiConfig;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Update check, manual and in BackGroundService, through the broadcast, CheckUpdateReceiver and NewVersionDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void setUp() {
		// setUpApp prepares the app with this device id; the last automatic cloud sync time is
		// then set to now.
		CloudSyncTest.setUpApp("860000000000002");
		UiConfig.setLastAutoCloudSyncTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		// The path is joined as a plain string, so it resolves inside the state directory only if
		// CloudSyncTest.STATE ends with a separator.
		new File(CloudSyncTest.STATE + "version.properties").delete();
	}

	private static String serverVersion(String version) throws Exception {
		String url = "http://app.babycare.example/apps/1/FetalMovement-" + version + ".apk";
		// The server reports this version and apk URL, and the URL is returned so tests can
		// compare it with the intent extras.
		CloudSyncTest.write("version.properties", "androidVersion=" + version + "\nandroidApkUrl=" + url + "\n");
		return url;
	}

	private static NewVersionDialogActivity dialog(Intent intent) {
		return Robolectric.buildActivity(NewVersionDialogActivity.class, intent).setup().get();
	}

	@Test
	public void manualCheckOpensDialogForNewerVersionElseToasts() throws Exception {
		String url = serverVersion("3.1");
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.setting_top_checkupdate_rl).performClick();
		Intent intent = CloudSyncTest.started(NewVersionDialogActivity.class);
		assertEquals("3.1", intent.getStringExtra(BackGroundService.EXTRA_VERSION));
		assertEquals(url, intent.getStringExtra(BackGroundService.EXTRA_DOWNLOAD_URL));
		NewVersionDialogActivity d = dialog(intent);
		assertTrue(((TextView) d.findViewById(R.id.dialog_content_text)).getText().toString().contains("3.1"));
		// Download opens the apk URL through ACTION_VIEW and closes the dialog.
		d.findViewById(R.id.btn_download).performClick();
		Intent download = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(url, download.getDataString());
		assertTrue(d.isFinishing());

		// Same version as the installed app, so the check opens no dialog and only shows the
		// up-to-date toast.
		serverVersion(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName);
		a.findViewById(R.id.setting_top_checkupdate_rl).performClick();
		assertNull(CloudSyncTest.started(NewVersionDialogActivity.class));
		assertEquals("恭喜您，已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGroundServiceAnnouncesNewerVersionUntilIgnored() throws Exception {
		serverVersion("3.3");
		// Zeroing the last check time makes the service check when it is created.
		UiConfig.setLastCheckUpdateTime(0);
		Robolectric.buildService(BackGroundService.class).create();
		NewVersionDialogActivity d = dialog(CloudSyncTest.started(NewVersionDialogActivity.class));
		d.findViewById(R.id.btn_ignore).performClick();
		// Ignore stores the announced version, so the second service run below opens no dialog for
		// it.
		assertEquals("3.3", UiConfig.getIgnoreUpdateVersion());
		assertTrue(d.isFinishing());

		UiConfig.setLastCheckUpdateTime(0);
		Robolectric.buildService(BackGroundService.class).create();
		assertNull(CloudSyncTest.started(NewVersionDialogActivity.class));
	}
}
