/*
 * Serves as the configuration activity shown when the widget is placed, and decides whether the
 * placement is kept. The result starts as RESULT_CANCELED, so any exit that does not set RESULT_OK
 * discards the widget. Off HTC Sense the widget is accepted at once. On Sense a warning dialog
 * appears: its OK button leaves the result cancelled, while the neutral button accepts the widget
 * id.
 */
package org.lordatec.dcs.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import org.lordatec.dcs.DCSApp;
import org.lordatec.dcs.Globals;
import org.lordatec.dcs.R;

public class DCSWidgetConfigure extends Activity {
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	static float LCD_DIP_SCALING_FACTOR;
	
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		
		LCD_DIP_SCALING_FACTOR = getResources().getDisplayMetrics().density;
		
		// Set before any other step so that backing out, or OK in the dialog, rejects the widget.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// Off HTC Sense the widget is accepted at once; the dialog below only shows on Sense.
		if (DCSApp.isHtcSense(this) == false) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
			return;
		}
		
        // With no valid widget id, no dialog is built and the result stays RESULT_CANCELED.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	TextView tv = new TextView(this);

        	// Padding is given in dips and scaled to pixels, so at a density of 2.0 the values 15,
        	// 3, 7, 7 become 30, 6, 14, 14.
        	tv.setPadding((int) (15 * Globals.LCD_DIP_SCALING_FACTOR), // TODO uses Globals instead of local statics
        			(int) (3 * Globals.LCD_DIP_SCALING_FACTOR), 
        			(int) (7 * Globals.LCD_DIP_SCALING_FACTOR),
        			(int) (7 * Globals.LCD_DIP_SCALING_FACTOR));
        	
        	tv.setText(getResources().getString(R.string.txtWarnHtcSense)); 
        	Linkify.addLinks(tv, Linkify.ALL);
        	tv.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        	
    		ScrollView sv = new ScrollView(this);
    		sv.addView(tv);
    		
        	builder.setTitle(getString(R.string.app_name) + ", v" + Globals.VERSION)
        		.setIcon(getResources().getDrawable(R.drawable.icon))
        		.setView(sv)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			// Finishes without touching the result, so the cancelled result set earlier
        			// removes the widget.
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        				
        				finish();
        			}
        		})
        		.setNeutralButton("Let me try anyway!", new DialogInterface.OnClickListener() {
        			// Returns the widget id with RESULT_OK, so the widget is kept despite the
        			// warning.
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        				
        				Intent resultValue = new Intent();
        				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        				setResult(RESULT_OK, resultValue);
        				finish();
        			} 
        		});
        	builder.create().show();
        }
	}
}
