/*
 * Checks two things the connectivity receiver's messages rely on. DCSTATE must round-trip through
 * its ordinal. A registered ConnStateChangeRecv must turn each CONNECTIVITY_ACTION broadcast into
 * one handler message, whose what names the network type and whose arg1 carries the state's
 * ordinal.
 */
package org.lordatec.dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lordatec.dcs.Globals.DCSTATE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnStateChangeRecvTest {

	@Test
	public void fromOrdinalMapsTheFourStatesAndRejectsOthers() {
		for (DCSTATE state : DCSTATE.values()) {
			// Each constant must come back from its own ordinal, so a receiver can put a state
			// into arg1 and the handler can read it back.
			assertEquals(state, DCSTATE.fromOrdinal(state.ordinal()));
		}
		// The test expects any ordinal outside the constants to throw, both just past the end (4)
		// and below zero (-1), rather than map to some state.
		assertThrows(IllegalStateException.class, () -> DCSTATE.fromOrdinal(4));
		assertThrows(IllegalStateException.class, () -> DCSTATE.fromOrdinal(-1));
	}

	@Test
	public void sendsMobileAsWhatOneAndWifiAsWhatTwoWithTheStateInArg1() {
		final List<Message> received = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles msg once handleMessage returns, so a copy from
				// Message.obtain is kept; holding msg itself would leave its fields cleared by the
				// time of the asserts.
				received.add(Message.obtain(msg));
			}
		};
		RuntimeEnvironment.getApplication().registerReceiver(new ConnStateChangeRecv(handler),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Phone.broadcast idles the main looper, so both messages have been handled before the
		// size check. The test expects CONNECTED mobile to give ON and DISCONNECTED wifi to give
		// OFF.
		Phone.broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, false);
		Phone.broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED, false);
		assertEquals(2, received.size());
		assertEquals(Globals.MSG_MOBILE_CONNECTION_CHANGE, received.get(0).what);
		assertEquals(DCSTATE.ON.ordinal(), received.get(0).arg1);
		assertEquals(Globals.MSG_WIFI_CONNECTION_CHANGE, received.get(1).what);
		assertEquals(DCSTATE.OFF.ordinal(), received.get(1).arg1);
	}
}
