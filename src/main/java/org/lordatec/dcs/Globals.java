/*
 * Holds the values shared across the app: the preference file and key names, dialog ids, message
 * codes for a Handler's what field, and timeouts in milliseconds. It also defines the DCSTATE
 * enum, whose ordinal travels in a message's arg1 and is turned back into a constant by
 * fromOrdinal.
 */
package org.lordatec.dcs;

public class Globals {
	
	// shared preferences
	public static final String PREF_NAME			= "DCS_PREFS";
	public static final String PREF_CNT_APP_USE	= "CNT_APP_USE";
	
	public static String VERSION					= "";
	/**
	 * A use count is checked against this with modulo, so with 5 the stored counts 5, 10 and 15
	 * each trigger one ad or nag toast.
	 */
	public static final int CNT_APP_USE_SHOW_AD 	= 5;
	
	// DialogIds
	public static final int DLG_PROGRESS			= 1;
	public static final int DLG_INFO				= 2;
	public static final int DLG_SUPPORT				= 3;
	public static final int DLG_WARN_HTC_SENSE		= 4;
	
	// Messages
	public static final int MSG_MOBILE_CONNECTION_CHANGE	= 1;
	public static final int MSG_WIFI_CONNECTION_CHANGE		= 2;
	public static final int MSG_DLG_PROGRESS_CLOSING		= 3;
	public static final int MSG_PROGRESS_TIMEOUT			= 4;
	public static final int MSG_AD_SHOW						= 5;
	public static final int MSG_AD_HIDE						= 6;
	
	public static final long AD_TIMEOUT_MS					= 5000;
	public static final long PROGRESS_TIMEOUT_MS			= 10000;
	
	public static float LCD_DIP_SCALING_FACTOR;	
	
	public enum DCSTATE {
		ON,
		OFF,
		TRANSITION,
		UNKNOWN;
		
		/**
		 * Compares the argument against each ordinal in turn, so 0 gives ON and 2 gives
		 * TRANSITION. Any value outside 0 to 3, such as -1 or 4, throws IllegalStateException
		 * rather than returning null.
		 */
		public static DCSTATE fromOrdinal(int ordinal) {
			DCSTATE ret = null;
			
			if (ordinal == ON.ordinal()) {
				ret = ON;
			} else if (ordinal == OFF.ordinal()) {
				ret = OFF;
			} else if (ordinal == TRANSITION.ordinal()) {
				ret = TRANSITION;
			} else if (ordinal == UNKNOWN.ordinal()) {
				ret = UNKNOWN;
			} else {
				throw new IllegalStateException("unsupported ordinal passed: " + ordinal);
			}
			
			return ret;
		}
	}
}
