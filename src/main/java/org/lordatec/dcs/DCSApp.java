/*
 * Application subclass that, at startup, caches the telephony and alarm services. It also obtains
 * the hidden ITelephony interface through reflection and stores the display density and version
 * name in Globals. All are kept in static fields so activities such as DCSwitch can read them
 * through getters. isHtcSense scans the home-screen launchers once and caches the answer.
 */
package org.lordatec.dcs;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class DCSApp extends Application {
  private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";
  private static ITelephony mTelephonyService = null;
  private static TelephonyManager mTelephonyManager = null;
  private static AlarmManager mAlarmManager = null;
  /**
   * null means the launcher scan has not run yet.
   */
  private static Boolean mIsHtcSense = null; // cache for efficiency

  /**
   * Initialised to -1; DCSWidget sets it to when the timeout of a widget press falls due.
   */
  public static long lastTimeoutAlarmSetMs = -1;


  @Override
  public void onCreate() {
    mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    // Get the private ITelephony interface
    // via the reflection workaround for circumventing the non-public SDK part
    try {
      // getITelephony is not public on TelephonyManager, so it is looked up on the runtime class
      // and made accessible before invoking. On any failure a toast is shown and mTelephonyService
      // stays null.
      Class<?> c = Class.forName(mTelephonyManager.getClass().getName());
      Method m = c.getDeclaredMethod("getITelephony");
      m.setAccessible(true);
      mTelephonyService = (ITelephony) m.invoke(mTelephonyManager);
    } catch (Exception e) {
      Toast.makeText(this, getString(R.string.txtReflectionError), Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }

    // Save DipScaling factor
    Globals.LCD_DIP_SCALING_FACTOR = getResources().getDisplayMetrics().density;

    // Extract the version number from our AndroidManifest.xml
    try {
      // Flags 0 request only basic package info. On failure Globals.VERSION keeps whatever value
      // it held before.
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      Globals.VERSION = pi.versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      nnfe.printStackTrace();
    }
  }


  /**
   * Returns null when the reflection in onCreate failed; DCSwitch then finishes.
   */
  public ITelephony getMTelephonyService() {
    return mTelephonyService;
  }


  public TelephonyManager getMTelephonyManager() {
    return mTelephonyManager;
  }


  public AlarmManager getAlarmManager() {
    return mAlarmManager;
  }


  /**
   * Checks if HTC Sense UI is installed.
   */
  public static boolean isHtcSense(Context context) {
    // Computed once per process. Later calls return the cached result whatever context they pass.
    if (mIsHtcSense == null) {
      // Preset to false so that a scan with no match leaves a definite answer.
      mIsHtcSense = false;

      PackageManager packageManager = context.getPackageManager();
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.addCategory("android.intent.category.HOME");
      // Lists the activities that can serve as the home screen.
      List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      Iterator<ResolveInfo> i = list.iterator();

      ResolveInfo info;

      while (i.hasNext()) {
        info = i.next();
        if (info.activityInfo != null) {
          if (SENSE_UI_LAUNCHER_NAME.equals(info.activityInfo.name)) {
            mIsHtcSense = true;
            break;
          }
        }
      }
    }

    return mIsHtcSense;
  }
}
