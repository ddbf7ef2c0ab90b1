/*
 * Turns each connectivity-change broadcast into a mobile or Wi-Fi data state and posts it to a UI
 * handler. onReceive reads the NetworkInfo extra and maps its state and type to ON, OFF or
 * TRANSITION. notifyMainActivity then sends that state as a message whose arg1 is the DCSTATE
 * ordinal. The handler is held only weakly, so it is shared with the receiver without the receiver
 * keeping it alive.
 */
package org.lordatec.dcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.lang.ref.WeakReference;

public class ConnStateChangeRecv extends BroadcastReceiver {
	/**
	 * Weak, so a registered receiver does not on its own keep the activity's handler reachable.
	 */
	private WeakReference<Handler> mRefHandler = null;
	
	public ConnStateChangeRecv(Handler mainGUIHandler) {
		this.mRefHandler = new WeakReference<Handler>(mainGUIHandler);	
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Both start UNKNOWN, and UNKNOWN means "send nothing". A broadcast only ever sets the one
		// matching its network type.
		Globals.DCSTATE dcMobile = Globals.DCSTATE.UNKNOWN;
		Globals.DCSTATE dcWiFi = Globals.DCSTATE.UNKNOWN;
		
    	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        
	        // A missing extra becomes UNKNOWN, which falls to the outer default, so ni.getType()
	        // below never runs on null.
	        NetworkInfo.State nis = (ni == null ? NetworkInfo.State.UNKNOWN : ni.getState());
	        
	        switch (nis) {
	        case CONNECTED:

	        	switch (ni.getType()) {
	            case ConnectivityManager.TYPE_MOBILE:
	            case ConnectivityManager.TYPE_WIMAX:
	            	dcMobile = Globals.DCSTATE.ON;
	            	
	            	// While roaming, data only counts as on if data roaming is allowed
	            	if (ni.isRoaming()) {
		            	try {	
		            		// If the setting is missing, the catch leaves dcMobile at the ON
		            		// already assigned.
		            		if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1) {
		            			dcMobile = Globals.DCSTATE.ON;
		            		} else {
		            			dcMobile = Globals.DCSTATE.OFF;
		            		}
		            	} catch (Settings.SettingNotFoundException snfe) {
		            		snfe.printStackTrace();
		            	}	            		
	            	}
	            	
	            	break;
	            	
	            case ConnectivityManager.TYPE_WIFI:
	            	dcWiFi = Globals.DCSTATE.ON;
	            	
	            	break;
	            	
	            default:
	            	break;
	        	}
	        	
	            break;
	            
	        // Both directions of change are reported the same way, as TRANSITION.
	        case CONNECTING:
	        case DISCONNECTING:
	        	
	        	switch (ni.getType()) {
	            case ConnectivityManager.TYPE_MOBILE:
	            case ConnectivityManager.TYPE_WIMAX:
	            	dcMobile = Globals.DCSTATE.TRANSITION;
	            	
	            	break;
	            
	            case ConnectivityManager.TYPE_WIFI:
	            	dcWiFi = Globals.DCSTATE.TRANSITION;
	            	
	            	break;
	            	
	            default:
	            	break;
	        	}
	            
	        	break;
	            
	        case DISCONNECTED:
	        	
	        	// This switch has no default, so other network types leave both states UNKNOWN and
	        	// nothing is sent.
	        	switch (ni.getType()) {
	            case ConnectivityManager.TYPE_MOBILE:
	            case ConnectivityManager.TYPE_WIMAX:
	            	dcMobile = Globals.DCSTATE.OFF;
	            	
	            	break;
	            	
	            case ConnectivityManager.TYPE_WIFI:
	            	dcWiFi = Globals.DCSTATE.OFF;
	            	
	            	break;
	        	}
	        	
	            break;

	        default:
	            break;    
	        }
	        
	        // Example: a disconnected mobile network sends MSG_MOBILE_CONNECTION_CHANGE with arg1
	        // set to OFF's ordinal.
	        if (dcMobile != Globals.DCSTATE.UNKNOWN) {
	        	notifyMainActivity(Globals.MSG_MOBILE_CONNECTION_CHANGE, dcMobile);
	        	
	        } else if (dcWiFi != Globals.DCSTATE.UNKNOWN) {
	        	notifyMainActivity(Globals.MSG_WIFI_CONNECTION_CHANGE, dcWiFi);
	        }           	
	    }
	}

	private void notifyMainActivity(int what, Globals.DCSTATE dcs) {
		Handler h = mRefHandler.get();
		
		// arg2 is unused and set to 0. The receiving handler must map arg1 back through DCSTATE's
		// ordinal order.
		Message msg = h.obtainMessage(what, dcs.ordinal(), 0);
		h.sendMessage(msg);
	}
}
