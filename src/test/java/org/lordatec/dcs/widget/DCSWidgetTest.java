/*
 * Exercises the widget provider through Robolectric's widget host: widgets are created and drawn,
 * pressed as a user would, and redrawn by broadcasts from PhoneTelephonyService. setUp resets the
 * app's statics with Phone.reset and keeps the host and alarm-manager shadows. assertShows
 * identifies each of the widget's two images by the drawable resource it was made from. press
 * clicks and then idles the main looper, so any broadcast the service sent has been received
 * before the checks. The configure helpers launch the configure activity and inspect the result it
 * hands back.
 */
package org.lordatec.dcs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.dcs.Globals;
import org.lordatec.dcs.Phone;
import org.lordatec.dcs.R;
import org.lordatec.dcs.stubs.PhoneTelephonyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DCSWidgetTest {
	private Application app;
	private ShadowAppWidgetManager host;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	private void assertShows(int widgetId, int image, int indicator) {
		View widget = host.getViewFor(widgetId);
		// getCreatedFromResId gives the resource a drawable was loaded from, so the images are
		// compared by resource id rather than by pixels.
		assertEquals(image, shadowOf(((ImageView) widget.findViewById(R.id.img_dc)).getDrawable()).getCreatedFromResId());
		assertEquals(indicator, shadowOf(((ImageView) widget.findViewById(R.id.ind_dc)).getDrawable()).getCreatedFromResId());
	}

	private void press(int widgetId) {
		host.getViewFor(widgetId).findViewById(R.id.btn_widget_toggle).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void everyWidgetShowsTheDataState() {
		// With no data state set, the first drawing of each new widget shows off.
		int[] ids = host.createWidgets(DCSWidget.class, R.layout.dcs_widget_layout, 2);
		assertShows(ids[0], R.drawable.img_dc_off, R.drawable.appwidget_settings_ind_off_s);

		// Setting the data state alone redraws nothing. An APPWIDGET_UPDATE broadcast naming both
		// ids makes the provider draw both widgets.
		PhoneTelephonyService.setDataState(TelephonyManager.DATA_CONNECTED);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, DCSWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		ShadowLooper.idleMainLooper();
		assertShows(ids[0], R.drawable.img_dc_on, R.drawable.appwidget_settings_ind_on_s);
		assertShows(ids[1], R.drawable.img_dc_on, R.drawable.appwidget_settings_ind_on_s);
	}

	@Test
	public void pressSwitchesMobileData() {
		int id = host.createWidget(DCSWidget.class, R.layout.dcs_widget_layout);
		// The service answers at once, so the widget shows on, and no timeout alarm remains
		// scheduled.
		press(id);
		assertShows(id, R.drawable.img_dc_on, R.drawable.appwidget_settings_ind_on_s);
		assertNull(alarms.peekNextScheduledAlarm());

		// The data state is still connected but the request goes unanswered. The widget keeps the
		// on image with the mid indicator, and an RTC alarm is set PROGRESS_TIMEOUT_MS ahead.
		PhoneTelephonyService.answers = false;
		long before = System.currentTimeMillis();
		press(id);
		assertShows(id, R.drawable.img_dc_on, R.drawable.appwidget_settings_ind_mid_s);
		ShadowAlarmManager.ScheduledAlarm timeout = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, timeout.getType());
		// The press read the clock somewhere between before and the current time, so the trigger
		// must fall between those two times plus the timeout.
		assertTrue(timeout.getTriggerAtMs() >= before + Globals.PROGRESS_TIMEOUT_MS);
		assertTrue(timeout.getTriggerAtMs() <= System.currentTimeMillis() + Globals.PROGRESS_TIMEOUT_MS);

		// With answers back on, this press turns data off. That answer clears the pending alarm.
		PhoneTelephonyService.answers = true;
		press(id);
		assertShows(id, R.drawable.img_dc_off, R.drawable.appwidget_settings_ind_off_s);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void unansweredPressTimesOut() {
		int id = host.createWidget(DCSWidget.class, R.layout.dcs_widget_layout);
		PhoneTelephonyService.answers = false;
		press(id);
		// Firing the timeout redraws off from the unchanged data state and shows the timeout
		// toast.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertShows(id, R.drawable.img_dc_off, R.drawable.appwidget_settings_ind_off_s);
		assertEquals(app.getString(R.string.txtReqTimeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileBroadcastsKeepWidgetsInSyncAndCountWidgetUses() {
		int id = host.createWidget(DCSWidget.class, R.layout.dcs_widget_layout);
		PhoneTelephonyService.setDataState(TelephonyManager.DATA_CONNECTED);
		// A wifi broadcast leaves the widget as drawn. A mobile one redraws it from
		// TelephonyManager's state, which is why CONNECTING still shows on.
		Phone.broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, false);
		assertShows(id, R.drawable.img_dc_off, R.drawable.appwidget_settings_ind_off_s);
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING, false);
		assertShows(id, R.drawable.img_dc_on, R.drawable.appwidget_settings_ind_on_s);
		// Broadcasts alone show no toast and store no use count.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(app.getSharedPreferences(Globals.PREF_NAME, 0).contains(Globals.PREF_CNT_APP_USE));

		// Each press is one use, and only the CNT_APP_USE_SHOW_AD-th shows the support toast. An
		// empty counter reads as 1, so after 5 presses with a limit of 5 the stored count is 6.
		for (int use = 1; use <= Globals.CNT_APP_USE_SHOW_AD; use++) {
			press(id);
			assertEquals("use " + use, use == Globals.CNT_APP_USE_SHOW_AD ? 1 : 0, ShadowToast.shownToastCount());
		}
		assertEquals(app.getString(R.string.txtSupportNagToast), ShadowToast.getTextOfLatestToast());
		assertEquals(Globals.CNT_APP_USE_SHOW_AD + 1, app.getSharedPreferences(Globals.PREF_NAME, 0).getInt(Globals.PREF_CNT_APP_USE, 0));
	}

	@Test
	public void firstWidgetEnablesTheConnectivityReceiverAndLastDisablesIt() {
		ComponentName receiver = new ComponentName(app, WidgetConnStateChangeRecv.class);
		ComponentName provider = new ComponentName(app, DCSWidget.class);
		// ENABLED sent to the provider turns WidgetConnStateChangeRecv on in the package manager;
		// DISABLED turns it off.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	private DCSWidgetConfigure configure(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Launches the configure screen the way the host does, with the new widget's id in
		// EXTRA_APPWIDGET_ID.
		return Robolectric.buildActivity(DCSWidgetConfigure.class, intent).setup().get();
	}

	private static void assertResult(DCSWidgetConfigure activity, int resultCode, int widgetId) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		// Only an OK result is checked for the widget id; a cancel's intent is not inspected.
		if (resultCode == Activity.RESULT_OK) {
			assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	@Test
	public void configureAcceptsANewWidgetAndWarnsOnHtcSense() throws Exception {
		DCSWidgetConfigure activity = configure(7);
		// Without the launcher from installHtcSense, configuring finishes at once with OK and the
		// same id.
		assertResult(activity, Activity.RESULT_OK, 7);
		assertNull(ShadowDialog.getLatestDialog());

		// Resetting empties the cached launcher check, so the next configure sees the added
		// launcher.
		Phone.reset();
		Phone.installHtcSense();
		activity = configure(8);
		assertFalse(activity.isFinishing());
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.txtWarnHtcSense), Phone.dialogText(warning));
		// Here POSITIVE cancels adding the widget, while NEUTRAL accepts it with OK.
		Phone.click(warning, DialogInterface.BUTTON_POSITIVE);
		assertResult(activity, Activity.RESULT_CANCELED, 8);

		activity = configure(9);
		Phone.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertResult(activity, Activity.RESULT_OK, 9);
	}
}
