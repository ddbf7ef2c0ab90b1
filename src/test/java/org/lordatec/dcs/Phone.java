package org.lordatec.dcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import org.lordatec.dcs.stubs.PhoneTelephonyService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** What the tests do as the phone and its user: its data state, its broadcasts, its launcher and dialogs. */
public class Phone {

	/** The app's statics outlive a test; each test starts from a phone with no HTC Sense that answers. */
	public static void reset() throws Exception {
		PhoneTelephonyService.answers = true;
		DCSApp.lastTimeoutAlarmSetMs = -1;
		DCSwitch.mDesiredState = Globals.DCSTATE.UNKNOWN;
		// mIsHtcSense is private, so it is cleared by reflection; null lets the next launch look
		// for the launcher anew.
		Field htcSense = DCSApp.class.getDeclaredField("mIsHtcSense");
		htcSense.setAccessible(true);
		// The field is static, so set takes null in place of an object.
		htcSense.set(null, null);
	}

	/** A broadcast from the phone, handed to the receivers. */
	public static void broadcast(int type, NetworkInfo.State state, boolean roaming) {
		PhoneTelephonyService.broadcast(type, state, roaming);
		// Receivers run on the main looper; idling it delivers the broadcast before the caller
		// checks anything.
		ShadowLooper.idleMainLooper();
	}

	public static void installHtcSense() {
		// Registers an HTC launcher as a home activity; the tests then expect the HTC Sense
		// warning.
		ComponentName launcher = new ComponentName("com.htc.launcher", "com.htc.launcher.Launcher");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, home);
	}

	/** The text that a dialog of this app shows in its scroll view. */
	public static String dialogText(AlertDialog dialog) {
		// This app's dialogs hold a ScrollView whose first child is the text.
		return ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
