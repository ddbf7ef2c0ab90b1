package org.lordatec.dcs.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.widget.Toast;

import org.lordatec.dcs.DCSApp;
import org.lordatec.dcs.Globals;
import org.lordatec.dcs.Globals.DCSTATE;
import org.lordatec.dcs.R;

/**
 * This class is designed to:
 * <ul>
 * <li> update all DCS widgets so that the state they display is always synchronized
 * <li> track app usage so that it knows how often the nag toasts should be appearing
 *  when the user enables/disables the data connection from a widget
 * </ul>
 * @see DCSWidget
 */
public class WidgetConnStateChangeRecv extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        // Stays UNKNOWN for wifi and unknown states, which then skip every update below.
        DCSTATE dcMobile = DCSTATE.UNKNOWN;
        
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { 
        	NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	// A missing extra maps to UNKNOWN, so ni.getType() below is only reached when ni is
        	// non-null.
        	NetworkInfo.State nis = (ni == null) ? NetworkInfo.State.UNKNOWN : ni.getState();
        	
        	switch (nis) {
        	case CONNECTED:
        		switch (ni.getType()) {
	    		case ConnectivityManager.TYPE_MOBILE:
	    		case ConnectivityManager.TYPE_WIMAX:
	    			dcMobile = DCSTATE.ON;
	    			
	    	        // While roaming, a connection counts as on only if data roaming is enabled; if
	    	        // the setting is missing it stays ON.
	    	        if (ni.isRoaming()) {
	    	        	try {
	    		        	if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1) {
	    		        		dcMobile = DCSTATE.ON;
	    		        	} else {
	    		        		dcMobile = DCSTATE.OFF;
	    		        	}	    	        		
	    	        	} catch (SettingNotFoundException e) {
	    	        		e.printStackTrace();
	    	        	}
	    	        }	    	            	        
	    	        break;
	    			
	    		case ConnectivityManager.TYPE_WIFI:
	    			break;
        		}        		
        		break;
        		
        	case CONNECTING:
        	case DISCONNECTING:
        		switch (ni.getType()) {
	    		case ConnectivityManager.TYPE_MOBILE:
	    		case ConnectivityManager.TYPE_WIMAX:
	    			dcMobile = DCSTATE.TRANSITION;
	    	        break;
	    			
	    		case ConnectivityManager.TYPE_WIFI:
	    			break;
        		}        		
        		break;

        	case DISCONNECTED:
        		switch (ni.getType()) {
	    		case ConnectivityManager.TYPE_MOBILE:
	    		case ConnectivityManager.TYPE_WIMAX:
	    			dcMobile = DCSTATE.OFF;
	    	        break;
	    			
	    		case ConnectivityManager.TYPE_WIFI:
	    			break;
        		}        		
        		break;
        		
        	case UNKNOWN:
        		break;
        	}
	        
	        if (dcMobile != DCSTATE.UNKNOWN) {
	        	// state changed - update the widget gui
	        	DCSWidget.updateWidgetGUIs(ctx, null, null, false);	 
	        	
	        	// cancel the previously set timeout alarm, since the connection state has
	        	// already changed and a later 'timeout' toast would be incorrect
        		Intent timeoutIntent = new Intent(ctx, DCSWidget.class);
		        timeoutIntent.setAction(DCSWidget.WIDGET_DC_CHANGE_TIMEOUT);
        		
        	 	DCSApp dcsApp = ((DCSApp) ctx.getApplicationContext());
		         
        		// Cancels by an equal PendingIntent: same class, action and request code 0 as the
        		// one DCSWidget set.
        		dcsApp.getAlarmManager().cancel(PendingIntent.getBroadcast(ctx, 0, timeoutIntent, 0));
		         
		         // A deadline still in the future means this change followed a widget press within
		         // PROGRESS_TIMEOUT_MS (10000 ms).
		         if (DCSApp.lastTimeoutAlarmSetMs > System.currentTimeMillis()) {
			         // a timeout was still pending, so the user asked for
		        	 // the DC change from the widget - track app use
	                SharedPreferences appPreferences = ctx.getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
	                // Shares the counter with DCSwitchHandler, so app and widget uses together
	                // drive the every 5th nag.
	                int cntAction = appPreferences.getInt(Globals.PREF_CNT_APP_USE, 1);
	                
		            if ((cntAction % Globals.CNT_APP_USE_SHOW_AD) == 0) {
		    			Toast t = Toast.makeText(ctx, ctx.getString(R.string.txtSupportNagToast), Toast.LENGTH_LONG);
		    			t.show();
		            }
		            
		            SharedPreferences.Editor editor = appPreferences.edit();
		            editor.putInt(Globals.PREF_CNT_APP_USE, ++cntAction);
		            editor.commit();
		         }	 			 		
	        }
		}        
	}
}
