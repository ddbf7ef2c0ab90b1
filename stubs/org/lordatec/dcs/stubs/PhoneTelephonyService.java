/*
 * Stand-in for the phone's telephony service (a device's part, not rebuilt here). It answers the
 * two calls the app makes as a phone does: it sets the data state that TelephonyManager then
 * reports and broadcasts CONNECTIVITY_ACTION for the mobile network in its new state.
 */
package org.lordatec.dcs.stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PhoneTelephonyService extends ITelephony.Default {
	/** When false the phone has no coverage: requests change nothing and nothing is broadcast. */
	public static boolean answers = true;

	@Override
	public boolean enableDataConnectivity(String callingPackage) {
		return change(TelephonyManager.DATA_CONNECTED, NetworkInfo.State.CONNECTED);
	}

	@Override
	public boolean disableDataConnectivity(String callingPackage) {
		return change(TelephonyManager.DATA_DISCONNECTED, NetworkInfo.State.DISCONNECTED);
	}

	private boolean change(int dataState, NetworkInfo.State state) {
		if (!answers) {
			return false;
		}
		setDataState(dataState);
		broadcast(ConnectivityManager.TYPE_MOBILE, state, false);
		return true;
	}

	/** The data state that the app's TelephonyManager reports. */
	public static void setDataState(int dataState) {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(dataState);
	}

	/** Tells the apps that a network of this type is now in this state, as the phone does on every change. */
	public static void broadcast(int type, NetworkInfo.State state, boolean roaming) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
		ni.setRoaming(roaming);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
