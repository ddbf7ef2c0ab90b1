package org.lordatec.dcs;

import static org.lordatec.dcs.Globals.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

/**
 * Runs on the thread whose looper it was built with; every branch touches views, so that must be
 * the UI thread.
 */
public class DCSwitchHandler extends Handler {
	
	/**
	 * Held weakly so queued messages do not keep a destroyed activity alive; messages handled after
	 * it is collected do nothing. setRefCtx must be called before any message that reads it is
	 * handled.
	 */
	private WeakReference<DCSwitch> mRefCtx = null; 
	
	/**
	 * Replaces the target activity, e.g. after a recreate; messages already queued will then act
	 * on the new one.
	 */
	public void setRefCtx(DCSwitch ctx) {
		if (mRefCtx != null) 
			mRefCtx.clear();
		
		mRefCtx = new WeakReference<DCSwitch>(ctx);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_MOBILE_CONNECTION_CHANGE:
			// fromOrdinal throws IllegalStateException for any arg1 outside 0 to 3, so senders
			// must pass DCSTATE.ordinal().
			DCSTATE dcState = DCSTATE.fromOrdinal(msg.arg1);			
			
			switch (dcState) {
			case ON:
				handleMobileConnectionChangeOn();
				break;
				
			case OFF:
				handleMobileConnectionChangeOff();
				break;

			case TRANSITION:
				handleMobileConnectionChangeTransition();
				break;
				
			case UNKNOWN:
				// not a valid state - do nothing
				break;
			}
			break;
			
		case MSG_WIFI_CONNECTION_CHANGE:
			dcState = DCSTATE.fromOrdinal(msg.arg1);			
			
			switch (dcState) {
			case ON:
				handleWifiConnectionChangeOn();
				break;
				
			case OFF:
				handleWifiConnectionChangeOff();
				break;
				
			case TRANSITION:
			case UNKNOWN:
				// not a valid state - do nothing
				break;
			}			
			break;
			
		case MSG_DLG_PROGRESS_CLOSING:
			DCSwitch ctx = mRefCtx.get();
			if (ctx == null)
				break;
			
			// removeDialog also drops the cached dialog, so the next showDialog builds it afresh.
			ctx.removeDialog(DLG_PROGRESS);
			
			// if the btn toggle was previously disabled, enable it
			ToggleButton btn = (ToggleButton) ctx.findViewById(R.id.btnDataOnOff);
			if (btn.isEnabled() == false)
				btn.setEnabled(true);
			
			// proceed to update the btn check state if needed
			ctx.updateBtnCheckedState();
			
			// remove timeout handler since the state has successfully changed
			removeMessages(MSG_PROGRESS_TIMEOUT);
			
			// proceed to show ad if desired
			SharedPreferences appPreferences = ctx.getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
			// A missing counter reads as 1, so with CNT_APP_USE_SHOW_AD at 5 the ad shows on the
			// 5th, 10th, ... close.
			int cntAction = appPreferences.getInt(Globals.PREF_CNT_APP_USE, 1);
			
			if ((cntAction % Globals.CNT_APP_USE_SHOW_AD) == 0) {
				Message m = obtainMessage(MSG_AD_SHOW);
				sendMessageDelayed(m, 100);
			}
			
			SharedPreferences.Editor editor = appPreferences.edit();
			// Incremented after the check, so the stored value is always one past the use just
			// counted.
			editor.putInt(Globals.PREF_CNT_APP_USE, ++cntAction);
			editor.commit();
			break;
			
		case MSG_PROGRESS_TIMEOUT:
			ctx = mRefCtx.get();
			if (ctx == null)
				break;
			
			// Clearing the desired state stops a late connection broadcast from treating the
			// change as requested.
			DCSwitch.mDesiredState = Globals.DCSTATE.UNKNOWN;
			ctx.dismissDialog(DLG_PROGRESS);		
			
			Toast t = Toast.makeText(ctx, ctx.getString(R.string.txtReqTimeout), Toast.LENGTH_LONG);
			t.show();
			
			break;
			
		case MSG_AD_SHOW:
			ctx = mRefCtx.get();
			if (ctx == null)
				break;

			ctx.vf_top.showNext();
			ctx.vf_bottom.showNext();
			
			// Reuses msg; the original has already been read and is recycled by the looper after
			// this returns.
			msg = obtainMessage(MSG_AD_HIDE);
			// Pairs with MSG_AD_HIDE below, which flips both flippers back after AD_TIMEOUT_MS
			// (5000 ms).
			sendMessageDelayed(msg, Globals.AD_TIMEOUT_MS);
			break;
			
		case MSG_AD_HIDE:
			ctx = mRefCtx.get();
			if (ctx == null)
				break;

			ctx.vf_top.showPrevious();
			ctx.vf_bottom.showPrevious();
			break;			
		}
	}
	
	public void handleMobileConnectionChangeOn() {		
		// if requested state was on, then dismiss the progress
		// dialog - otherwise the user turned data on somehow outside DCS
		DCSwitch ctx = mRefCtx.get();
		if (ctx == null)
			return;
		
		if (DCSwitch.mDesiredState == DCSTATE.ON) {
			// dismissDialog throws IllegalArgumentException when the dialog was never shown or is
			// already gone, e.g. after the timeout.
			try {
				ctx.dismissDialog(DLG_PROGRESS);
			} catch (IllegalArgumentException e) {
				// the progress dialog is not shown anymore
			}
			
			DCSwitch.mDesiredState = Globals.DCSTATE.UNKNOWN;
			removeMessages(MSG_PROGRESS_TIMEOUT);
		}
		
		// check the toggle button
		ToggleButton btn = (ToggleButton) ctx.findViewById(R.id.btnDataOnOff);
		// Runs whether or not the change was requested, so the button tracks changes made outside
		// the app too.
		btn.setChecked(true);
		
		Log.d("> DCSWitchHandler <", "handleMobileConnectionChangeOn");
	}
	
	public void handleMobileConnectionChangeOff() {
		// if requested state was off, then dismiss the progress
		// dialog - otherwise the user turned data off somehow outside DCS
		DCSwitch ctx = mRefCtx.get();
		if (ctx == null)
			return;
		
		if (DCSwitch.mDesiredState == DCSTATE.OFF) {
			try { 
				ctx.dismissDialog(DLG_PROGRESS);
			} catch (IllegalArgumentException e) {
				// the progress dialog is not shown anymore
			}
			
			DCSwitch.mDesiredState = Globals.DCSTATE.UNKNOWN;
			removeMessages(MSG_PROGRESS_TIMEOUT);
		}
		
		// uncheck toggle button
		ToggleButton btn = (ToggleButton) ctx.findViewById(R.id.btnDataOnOff);
		btn.setChecked(false);
		
		Log.d("> DCSWitchHandler <", "handleMobileConnectionChangeOff");
	}
	
	public void handleMobileConnectionChangeTransition() {
        // should we update any UI here?
        // leave it be for now
		Log.d("> DCSWitchHandler <", "handleMobileConnectionChangeTransition");
	}
	
	public void handleWifiConnectionChangeOn() {
		
	}
	
	public void handleWifiConnectionChangeOff() {
		
	}
}
