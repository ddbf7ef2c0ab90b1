/*
 * Runs a home-screen widget that toggles mobile data through the hidden ITelephony service. A
 * click broadcasts WIDGET_BTN_PRESSED back to this provider. That path draws the transition look,
 * enables or disables data depending on the current data state, and arms an alarm
 * PROGRESS_TIMEOUT_MS ahead. If the alarm fires as WIDGET_DC_CHANGE_TIMEOUT, the widget is redrawn
 * from the live state and a timeout toast appears. onEnabled and onDisabled switch
 * WidgetConnStateChangeRecv on and off, and that receiver redraws the widgets and cancels the
 * alarm when the connection really changes.
 */
package org.lordatec.dcs.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import org.lordatec.dcs.DCSApp;
import org.lordatec.dcs.Globals;
import org.lordatec.dcs.R;

public class DCSWidget extends AppWidgetProvider {

	public final static String WIDGET_BTN_PRESSED = "org.lordatec.dcs.plus.widget.ACTION_WIDGET_BTN_PRESSED";
	public final static String WIDGET_DC_CHANGE_TIMEOUT = "org.lordatec.dcs.plus.widget.ACTION_WIDGET_TIMEOUT";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        DCSApp mApp = (DCSApp) ctx.getApplicationContext();


		if (WIDGET_BTN_PRESSED.equals(action)) {
			// update the widget to show the button as selected (to provide feedback to the user that the
    		// click was recognized)
			updateWidgetGUIs(ctx, null, null, true);
			
			TelephonyManager tm = mApp.getMTelephonyManager();
			ITelephony ts = mApp.getMTelephonyService();
			
	        // Only CONNECTED and DISCONNECTED lead to a telephony call. In any other state, such
	        // as connecting, data is left as it is, but the timeout alarm below is still armed.
	        switch (tm.getDataState()){
	        case TelephonyManager.DATA_CONNECTED:
	        	try {
	        		ts.disableDataConnectivity(ctx.getPackageName());
	        	} catch (RemoteException e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        case TelephonyManager.DATA_DISCONNECTED:
	        	try {
	        		ts.enableDataConnectivity(ctx.getPackageName());
	        	} catch (RemoteException e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        
            Intent timeoutIntent = new Intent(ctx, DCSWidget.class);
            timeoutIntent.setAction(WIDGET_DC_CHANGE_TIMEOUT);
	        // The absolute deadline is kept in a static field. WidgetConnStateChangeRecv treats a
	        // change that arrives before this time as one the widget asked for.
	        DCSApp.lastTimeoutAlarmSetMs = System.currentTimeMillis() + Globals.PROGRESS_TIMEOUT_MS;
	        // An RTC alarm does not wake the device. The PendingIntent is built with request code
	        // 0 and the same component and action that WidgetConnStateChangeRecv uses, so that
	        // receiver's cancel call matches this alarm.
	        mApp.getAlarmManager().set(AlarmManager.RTC, DCSApp.lastTimeoutAlarmSetMs, 
	        		PendingIntent.getBroadcast(ctx, 0, timeoutIntent, 0));
		} else if (WIDGET_DC_CHANGE_TIMEOUT.equals(action)) {
			// no update came through before the timeout, so update the widget GUI to restore it from the transition state
    		updateWidgetGUIs(ctx, null, null, false);

			Toast t = Toast.makeText(ctx, ctx.getString(R.string.txtReqTimeout), Toast.LENGTH_LONG);
			t.show();
		} else {
			// Standard widget broadcasts go to AppWidgetProvider, which dispatches them to
			// onUpdate, onEnabled and onDisabled.
			super.onReceive(ctx, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgetGUIs(context, appWidgetManager, appWidgetIds, false);
	}
	
	public static void updateWidgetGUIs(Context ctx, AppWidgetManager m, 
			int[] appWidgetIds, boolean inTransition) {
		
		// Callers outside onUpdate pass null here, and the code then fetches the manager and the
		// ids of all instances of this provider.
		if (m == null) {
			m = AppWidgetManager.getInstance(ctx);
		}
		
		if (appWidgetIds == null) {
			appWidgetIds = m.getAppWidgetIds(new ComponentName(ctx, DCSWidget.class));
		}

    	// retrieve the RemoteView object representing the Appwidget
    	RemoteViews views = new RemoteViews(ctx.getPackageName(), 
    			R.layout.dcs_widget_layout);
    	
    	// While a change is pending, the widget shows the "on" image with the middle indicator,
    	// whatever the actual direction of the change.
    	if (inTransition == true) {
    		// set transition state
    		views.setImageViewResource(R.id.img_dc, 
			     				R.drawable.img_dc_on);
    		views.setImageViewResource(R.id.ind_dc, 
        				R.drawable.appwidget_settings_ind_mid_s);
    		
    	} else {
			if (isDataConnOn(ctx)) {
		     	views.setImageViewResource(R.id.img_dc, 
		     				R.drawable.img_dc_on);
		     	views.setImageViewResource(R.id.ind_dc, 
	     					R.drawable.appwidget_settings_ind_on_s);
			} else {
		     	views.setImageViewResource(R.id.img_dc, 
		     				R.drawable.img_dc_off);
		     	views.setImageViewResource(R.id.ind_dc, 
	     					R.drawable.appwidget_settings_ind_off_s);
			}
    	}
		
    	// register button press to fire a broadcast
		registerPendingIntentOnBtn(ctx, views);
    	
		// update ALL the widgets we have
		m.updateAppWidget(appWidgetIds, views);
	}
	
	public static boolean isDataConnOn(Context ctx) {
        DCSApp mApp = (DCSApp) ctx.getApplicationContext();

		TelephonyManager tm = mApp.getMTelephonyManager();
		// Only DATA_CONNECTED counts as on, so connecting or suspended states draw the "off"
		// images.
		return tm.getDataState() == TelephonyManager.DATA_CONNECTED;
	}
	
	public static void registerPendingIntentOnBtn(Context ctx, RemoteViews views) {
		Intent intent = new Intent(ctx, DCSWidget.class);
		intent.setAction(WIDGET_BTN_PRESSED);
		// Request code 0 with no flags makes each rebuild produce an equivalent PendingIntent for
		// the same click action.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.btn_widget_toggle, pendingIntent);		
	}
	
    @Override
    public void onEnabled(Context context) {
    	/*
         * Enable {@code WidgetConnStateChangeRecv} so that this widget
         * knows when to update the data connection state in the background.
         */
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the app's process.
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetConnStateChangeRecv.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
	
    @Override
    public void onDisabled(Context context) {    	
    	/*
         * Disable this receiver as it is pretty useless if there are no DCS
         * widgets running. 
         */
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetConnStateChangeRecv.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }	
}
