package org.lordatec.dcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ScrollView;
import android.widget.TextView;

import org.lordatec.dcs.stubs.PhoneTelephonyService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

/** What the tests do as the phone and its user: its data state, its broadcasts, its launcher and dialogs. */
public class Phone {

	/** The app's statics outlive a test; each test starts from a phone with no HTC Sense that answers. */
	public static void reset() throws Exception {
		PhoneTelephonyService.answers = true;
		DCSApp.lastTimeoutAlarmSetMs = -1;
		DCSwitch.mDesiredState = Globals.DCSTATE.UNKNOWN;
		Field htcSense = DCSApp.class.getDeclaredField("mIsHtcSense");
		htcSense.setAccessible(true);
		htcSense.set(null, null);
	}

	public static void setDataState(int state) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(state);
	}

	public static void broadcast(int type, NetworkInfo.State state, boolean roaming) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
		ni.setRoaming(roaming);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	public static void installHtcSense() {
		ComponentName launcher = new ComponentName("com.htc.launcher", "com.htc.launcher.Launcher");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, home);
	}

	/** The text that a dialog of this app shows in its scroll view. */
	public static String dialogText(AlertDialog dialog) {
		return ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
