/*
 * Checks app start-up under Robolectric: the application class and the background service it
 * starts, the guard recorded on first launch, the two-page main screen with its title switch and
 * top buttons, the first back press, and the default settings. launch() builds MainActivity and
 * idles the main looper so posted start-up work has run before assertions. Killed processes are
 * cleared before each test, so ShadowProcess.wasKilled reflects that test's launches only.
 */
package com.selvebex.fetalMovement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.selvebex.fetalMovement.application.FetalMovementApplication;
import com.selvebex.fetalMovement.database.DataBaseUtil;
import com.selvebex.fetalMovement.service.BackGroundService;
import com.selvebex.fetalMovement.settings.Settings;
import com.selvebex.fetalMovement.views.FetalMovementFragment;
import com.selvebex.fetalMovement.views.WebviewFragment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The permission is granted before any launch, so start-up code that reads phone state
		// does not stop at a permission check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowProcess.clearKilledProcesses();
	}

	private MainActivity launch() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstLaunchRecordsGuardLaterLaunchDoesNot() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof FetalMovementApplication);
		// Creating the application already started BackGroundService, before any activity was
		// launched.
		assertEquals(BackGroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		DataBaseUtil dbu = new DataBaseUtil(RuntimeEnvironment.getApplication());
		// The guard flag is unset before the first launch, set after it, and that launch also
		// kills the process.
		assertFalse(dbu.isHasInter());
		launch();
		assertTrue(dbu.isHasInter());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Cleared again so the second check sees only the second launch, which must not kill the
		// process.
		ShadowProcess.clearKilledProcesses();
		launch();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void mainScreenShowsBothPagesTitleSwitchesTopButtonsOpenScreens() {
		MainActivity activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		// Both pages are created and attached at launch, so neither is built lazily on first
		// swipe.
		assertEquals(2, adapter.getCount());
		assertTrue(adapter.getItem(0) instanceof FetalMovementFragment && adapter.getItem(0).isAdded());
		assertTrue(adapter.getItem(1) instanceof WebviewFragment && adapter.getItem(1).isAdded());

		TextView title = (TextView) activity.findViewById(R.id.main_top_rl_center_tv);
		// Tapping the title flips between the two pages and sets the title to the shown page's
		// name.
		title.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.fetal_movement_utils), title.getText().toString());
		title.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.fetal_movement_record), title.getText().toString());

		activity.findViewById(R.id.main_top_rl_center_ib).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.main_top_rl_center_ib2).performClick();
		assertEquals(WarmTimeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstBackOnRecordPageShowsExitToastAndStays() {
		MainActivity activity = launch();
		// The first back press on the record page only shows the exit toast; the activity keeps
		// running.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void defaultSettingsSeededOnFirstInitAndReappliedByMasterReset() throws Exception {
		// Nulling the private singleton through reflection and clearing the default preferences
		// makes getInstance build new settings from nothing, as on a first install.
		Field instance = Settings.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().clear().commit();

		Settings settings = Settings.getInstance(app);
		assertEquals("api.babycare.example", settings.getString(Settings.KEY_SERVER_API, null));
		assertTrue(settings.getBoolean(Settings.KEY_FIST_ENTRY_APP, false));

		// After values are changed, init() keeps them, while masterReset restores the defaults on
		// the same instance.
		settings.putString(Settings.KEY_SERVER_API, "changed.example");
		settings.putBoolean(Settings.KEY_FIST_ENTRY_APP, false);
		settings.init();
		assertEquals("changed.example", settings.getString(Settings.KEY_SERVER_API, null));
		Settings.masterReset(app);
		assertEquals("api.babycare.example", settings.getString(Settings.KEY_SERVER_API, null));
		assertTrue(settings.getBoolean(Settings.KEY_FIST_ENTRY_APP, false));
	}
}
