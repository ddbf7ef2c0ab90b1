/*
 * Stand-in for the phone's side of TelephonyManager: its hidden getITelephony() hands out the
 * phone's telephony service, here PhoneTelephonyService, so that DCSApp's reflection finds it.
 */
package org.lordatec.dcs.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class PhoneShadowTelephonyManager extends ShadowTelephonyManager {
	private static final ITelephony SERVICE = new PhoneTelephonyService();

	@Implementation
	protected static ITelephony getITelephony() {
		return SERVICE;
	}
}
