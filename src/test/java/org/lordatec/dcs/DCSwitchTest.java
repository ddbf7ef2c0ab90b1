/*
 * Drives the DCSwitch screen under Robolectric through its toggle, progress dialog, ad flippers,
 * info and support dialogs, and launcher warning, while PhoneTelephonyService plays the phone's
 * side. The app keeps state in statics such as DCSwitch.mDesiredState, so every test starts from
 * Phone.reset and then builds a fresh activity with launch. Time only moves when a test idles the
 * main looper, so timeouts and the delayed hiding of the ad are reached by idling exact
 * millisecond counts.
 */
package org.lordatec.dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.internal.telephony.ITelephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.dcs.stubs.PhoneShadowTelephonyManager;
import org.lordatec.dcs.stubs.PhoneTelephonyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class DCSwitchTest {
	/**
	 * Replaced by each launch, so after a second launch the fields refer only to the newest
	 * screen.
	 */
	private ActivityController<DCSwitch> controller;
	private DCSwitch activity;
	private ToggleButton toggle;

	@Before
	public void setUp() throws Exception {
		// Clears what earlier tests left in statics: the service answers again, no timeout alarm
		// is recorded, mDesiredState is UNKNOWN and the cached launcher check is emptied so it
		// runs again.
		Phone.reset();
	}

	private void launch() {
		controller = Robolectric.buildActivity(DCSwitch.class).setup();
		activity = controller.get();
		toggle = activity.findViewById(R.id.btnDataOnOff);
	}

	private String text(int id) {
		return activity.getString(id);
	}

	private String progressText() {
		// The progress dialog's text is read from the platform's message view of the most recently
		// shown dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void launchShowsTheDataStateAndBlankFlippers() {
		// With DATA_CONNECTED at launch the toggle starts checked, and both flippers show their
		// blank first child.
		PhoneTelephonyService.setDataState(TelephonyManager.DATA_CONNECTED);
		launch();
		assertFalse(activity.isFinishing());
		assertTrue(toggle.isChecked());
		assertEquals(0, activity.vf_top.getDisplayedChild());
		assertEquals("", ((TextView) activity.vf_top.getCurrentView()).getText().toString());
		assertEquals("", ((TextView) activity.vf_bottom.getCurrentView()).getText().toString());

		// DATA_CONNECTING is expected to leave the toggle unchecked: only a connected data state
		// counts as on.
		PhoneTelephonyService.setDataState(TelephonyManager.DATA_CONNECTING);
		launch();
		assertFalse(toggle.isChecked());
	}

	@Test
	public void toggleSwitchesMobileDataOnAndOff() {
		launch();
		// The service answers inside the click and sends its broadcast, but that broadcast is not
		// received until the looper idles. So the dialog is still up and the toggle still disabled
		// here.
		toggle.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(text(R.string.txtReqOnProgress), progressText());
		assertFalse(toggle.isEnabled());

		// Idling delivers the service's broadcast, and this matching answer closes the dialog and
		// enables the toggle again.
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertTrue(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		assertEquals(TelephonyManager.DATA_CONNECTED, activity.getSystemService(TelephonyManager.class).getDataState());

		toggle.performClick();
		progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(text(R.string.txtReqOffProgress), progressText());
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertFalse(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		// an empty counter reads as 1; each of the two closings counted one use
		assertEquals(3, activity.getSharedPreferences(Globals.PREF_NAME, 0).getInt(Globals.PREF_CNT_APP_USE, 0));
	}

	@Test
	public void everyFifthUseShowsTheAdTextsForAWhile() {
		launch();
		// Each round is one full request and answer. The extra 100 ms of idling comes before each
		// check. Only the last round, number CNT_APP_USE_SHOW_AD, is expected to flip the top
		// flipper to its ad child 1.
		for (int use = 1; use <= Globals.CNT_APP_USE_SHOW_AD; use++) {
			toggle.performClick();
			ShadowLooper.idleMainLooper();
			ShadowLooper.idleMainLooper(100, MILLISECONDS);
			assertEquals("use " + use, use == Globals.CNT_APP_USE_SHOW_AD ? 1 : 0, activity.vf_top.getDisplayedChild());
		}
		assertEquals(text(R.string.txtAdTop), ((TextView) activity.vf_top.getCurrentView()).getText().toString());
		assertEquals(text(R.string.txtAdBottom), ((TextView) activity.vf_bottom.getCurrentView()).getText().toString());

		// Idling a further AD_TIMEOUT_MS reaches the queued hiding, which turns both flippers back
		// to child 0.
		ShadowLooper.idleMainLooper(Globals.AD_TIMEOUT_MS, MILLISECONDS);
		assertEquals(0, activity.vf_top.getDisplayedChild());
		assertEquals(0, activity.vf_bottom.getDisplayedChild());
	}

	@Test
	public void adHidingAfterTheScreenIsGoneDoesNothing() {
		launch();
		for (int use = 1; use <= Globals.CNT_APP_USE_SHOW_AD; use++) {
			toggle.performClick();
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		// the screen closes and the phone collects it while the ad's hiding is still queued
		WeakReference<DCSwitch> gone = new WeakReference<>(activity);
		// Destroys the screen while the ad's hiding is still waiting in the main looper's queue.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		// The test drops its own references so that only the queued hiding could still reach the
		// activity.
		controller = null;
		activity = null;
		toggle = null;
		// the host keeps the last dialogs, and with them the screen
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		// System.gc is only a request, so it is repeated up to 50 times, stopping as soon as the
		// weak reference clears.
		for (int i = 0; i < 50 && gone.get() != null; i++)
			System.gc();
		// A cleared reference shows the queued hiding does not hold the activity strongly.
		assertNull(gone.get());

		// Runs the queued hiding after the screen is gone. No assertion follows: the test passes
		// as long as nothing throws.
		ShadowLooper.idleMainLooper(Globals.AD_TIMEOUT_MS, MILLISECONDS);
	}

	@Test
	public void unansweredRequestTimesOut() {
		launch();
		// Now requests change nothing and nothing is broadcast, so only the timeout can end the
		// request.
		PhoneTelephonyService.answers = false;
		toggle.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// One millisecond short of PROGRESS_TIMEOUT_MS, the dialog is still showing. The next
		// single millisecond makes the total exactly the timeout, and that closes it.
		ShadowLooper.idleMainLooper(Globals.PROGRESS_TIMEOUT_MS - 1, MILLISECONDS);
		assertTrue(progress.isShowing());

		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertFalse(progress.isShowing());
		assertEquals(text(R.string.txtReqTimeout), ShadowToast.getTextOfLatestToast());
		assertTrue(toggle.isEnabled());
		assertFalse(toggle.isChecked());
		// The timeout puts mDesiredState back to UNKNOWN, so a later broadcast is not taken as the
		// answer to this request.
		assertEquals(Globals.DCSTATE.UNKNOWN, DCSwitch.mDesiredState);
	}

	@Test
	public void broadcastsMoveTheToggleWhileTheScreenIsInFront() {
		launch();
		// Expected mapping for the toggle: CONNECTED mobile or WIMAX checks it and DISCONNECTED
		// mobile unchecks it. DISCONNECTING, CONNECTING and any wifi change leave it where it was.
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, false);
		assertTrue(toggle.isChecked());
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTING, false);
		assertTrue(toggle.isChecked());
		Phone.broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED, false);
		assertTrue(toggle.isChecked());
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED, false);
		assertFalse(toggle.isChecked());
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING, false);
		assertFalse(toggle.isChecked());
		Phone.broadcast(ConnectivityManager.TYPE_WIMAX, NetworkInfo.State.CONNECTED, false);
		assertTrue(toggle.isChecked());

		// A roaming CONNECTED broadcast counts as off while the data-roaming setting is 0, and as
		// on once it is 1.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, true);
		assertFalse(toggle.isChecked());
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, true);
		assertTrue(toggle.isChecked());

		// Once the screen is paused, broadcasts no longer move the toggle, so it stays checked
		// from the step before.
		controller.pause();
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED, false);
		assertTrue(toggle.isChecked());
	}

	@Test
	public void onlyARequestedChangeClosesTheProgressDialog() {
		launch();
		PhoneTelephonyService.answers = false;
		// With the service silent, the click only records ON as the desired state and opens the
		// dialog.
		toggle.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();

		// A DISCONNECTED broadcast does not match the desired ON, so the dialog stays and the
		// request stays pending.
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED, false);
		assertTrue(progress.isShowing());
		assertFalse(toggle.isChecked());
		assertEquals(Globals.DCSTATE.ON, DCSwitch.mDesiredState);

		// The data state is set before the broadcast, in the same order
		// PhoneTelephonyService.change uses, so the screen sees a matching answer.
		PhoneTelephonyService.setDataState(TelephonyManager.DATA_CONNECTED);
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, false);
		assertFalse(progress.isShowing());
		assertTrue(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		assertEquals(Globals.DCSTATE.UNKNOWN, DCSwitch.mDesiredState);
	}

	@Test
	public void infoButtonShowsTheInfoDialog() {
		launch();
		activity.mBtnInfo.performClick();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The title is the app name followed by ", v1.0"; the body is the scroll view's text, read
		// through Phone.dialogText.
		assertEquals(text(R.string.app_name) + ", v1.0", shadowOf(info).getTitle());
		assertEquals(text(R.string.txtInfo), Phone.dialogText(info));
		// Phone.click idles the looper because the dialog passes its clicks on through it.
		Phone.click(info, DialogInterface.BUTTON_POSITIVE);
		assertFalse(info.isShowing());
	}

	@Test
	public void supportButtonShowsTheSupportDialogAndOpensTheMarket() {
		launch();
		activity.mBtnSupport.performClick();
		AlertDialog support = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.app_name) + ", v1.0", shadowOf(support).getTitle());
		assertEquals(text(R.string.txtSupport), Phone.dialogText(support));

		// NEUTRAL starts an ACTION_VIEW intent with a market search URI and leaves the dialog up.
		// POSITIVE closes it.
		Phone.click(support, DialogInterface.BUTTON_NEUTRAL);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:publisher.example", market.getDataString());

		Phone.click(support, DialogInterface.BUTTON_POSITIVE);
		assertFalse(support.isShowing());
	}

	@Test
	public void htcSenseWarningClosesTheAppOnOkOnly() throws Exception {
		launch();
		// Without the launcher that installHtcSense adds, no warning dialog appears.
		assertNull(ShadowDialog.getLatestDialog());

		// Resetting empties the cached launcher check, so the next launch looks at the package
		// manager again.
		Phone.reset();
		Phone.installHtcSense();
		launch();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.txtWarnHtcSense), Phone.dialogText(warning));
		// NEUTRAL only closes the warning and keeps the app running. POSITIVE closes it and
		// finishes the activity.
		Phone.click(warning, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(warning.isShowing());
		assertFalse(activity.isFinishing());

		launch();
		warning = (AlertDialog) ShadowDialog.getLatestDialog();
		Phone.click(warning, DialogInterface.BUTTON_POSITIVE);
		assertFalse(warning.isShowing());
		assertTrue(activity.isFinishing());
	}

	/** A phone whose TelephonyManager hands out no telephony service. */
	@Implements(TelephonyManager.class)
	public static class ShadowPhoneWithoutService extends PhoneShadowTelephonyManager {
		@Implementation
		protected static ITelephony getITelephony() {
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowPhoneWithoutService.class)
	public void closesItselfWithoutATelephonyService() {
		// With no service, the launch is expected to finish the screen at once.
		launch();
		assertTrue(activity.isFinishing());
	}
}
