package org.lordatec.dcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.internal.telephony.ITelephony;

/**
 * This class implements a simple GUI which allows the user to switch mobile data
 * connectivity on and off with a toggle. It catches the on-off toggle click,
 * asks the ITelephony interface to change the data connection, and refreshes the
 * state of the toggle from the changes broadcasted to the ConnStateChangeRecv
 * BroadcastReceiver.
 */
public class DCSwitch extends Activity {
  /**
   * Static field: the user's last requested state. It outlives the activity and is read when the
   * progress dialog is labelled.
   */
  public static Globals.DCSTATE mDesiredState = Globals.DCSTATE.UNKNOWN;
  private static final String TAG = "> DCSwitch <";
  private DCSwitchHandler mHandler; // Message Handler for the GUI messages
  private ConnStateChangeRecv mConnStateChangeRecv; // Connectivity ACTION Broadcast Receiver
  private DCSApp mApp; // (Singleton) Application Subclass

  // Views & Stuff
  public ToggleButton mBtnSwitch = null; // Button receiving user input to turn data switch on/off
  public ImageButton mBtnInfo = null;
  public ImageButton mBtnSupport = null;
  public ViewFlipperBugLess vf_top = null;
  public ViewFlipperBugLess vf_bottom = null;


  /**
   * This method is called when the activity is first created. It initializes the
   * UI with an ON/OFF toggle controlling the state of any mobile data
   * connectivity present.
   *
   * @param savedInstanceState
   *            not used
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hide the title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Actually create the view
    setContentView(R.layout.main);

    // Setup our top and bottom ads
    setupViewFlippers();

    // Save reference to Application Singleton
    mApp = (DCSApp) getApplication();

    // Handle the containing "Data on/off"-ToggleButton
    mBtnSwitch = (ToggleButton) findViewById(R.id.btnDataOnOff);

    // Handle the "Info" button
    mBtnInfo = (ImageButton) findViewById(R.id.btnInfo);

    // Handle the "Support" button
    mBtnSupport = (ImageButton) findViewById(R.id.btnSupport);

    // Pass on the (main GUI-) context to the Message Handler
    if (mHandler == null) {
      // onCreate runs on a new instance, so these null checks are always true here. The handler
      // gets a new context reference on every creation.
      mHandler = new DCSwitchHandler();
    }
    mHandler.setRefCtx(this);

    // Align the button with the current connection status & size
    updateBtnCheckedState();
    // Posted so it runs after layout. Fixing the width to the measured width keeps the toggle from
    // resizing when its ON/OFF text changes.
    mBtnSwitch.post(new Runnable() {
      public void run() {
        mBtnSwitch.setWidth(mBtnSwitch.getWidth());
      }
    });

    // Create the Receiver for Connectivity Broadcasts
    if (mConnStateChangeRecv == null) {
      // Only created here. It is registered in onResume and unregistered in onPause, so broadcasts
      // arrive only while the activity is in the foreground.
      mConnStateChangeRecv = new ConnStateChangeRecv(mHandler);
    }

    // Implement the on/off button functionality
    mBtnSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { // Set the state according to the button's
        // checked-state after the click
        mDesiredState = mBtnSwitch.isChecked() ? Globals.DCSTATE.ON : Globals.DCSTATE.OFF;
        TelephonyManager tm = mApp.getMTelephonyManager();
        ITelephony ts = mApp.getMTelephonyService();

        // A request is sent only when the current data state differs from the one asked for.
        // Connecting, suspended or an already matching state send nothing, and the toggle is left
        // where the click put it.
        switch (tm.getDataState()) {
          case TelephonyManager.DATA_DISCONNECTED:
            if (mDesiredState == Globals.DCSTATE.ON) {
              // Disable button to make the user paying attention to sth. else first
              // (the following progress overlay)
              mBtnSwitch.setEnabled(false);

              // Display an overlay informing the user about progress (or the fact
              // that something is wrong)
              showDialog(Globals.DLG_PROGRESS);

              // Ask the telephony service to enable the data connection
              Log.d(TAG, "Enabling the data connection..");
              try {
                // ts is not checked for null here. onCreate calls finish() when it is null, but
                // listeners are already attached by then.
                ts.enableDataConnectivity(getPackageName());
              } catch (RemoteException re) {
                re.printStackTrace();
              }
            }

            break;

          case TelephonyManager.DATA_CONNECTED:
            if (mDesiredState == Globals.DCSTATE.OFF) {
              // Disable button to make the user paying attention to sth. else first
              // (the following progress overlay)
              mBtnSwitch.setEnabled(false);

              // Display an overlay informing the user about progress (or the fact
              // that something is wrong)
              showDialog(Globals.DLG_PROGRESS);

              // Ask the telephony service to disconnect
              Log.d(TAG, "Disabling the data connection..");
              try {
                // A RemoteException is only logged, so the progress dialog stays up until the
                // timeout or a broadcast ends it.
                ts.disableDataConnectivity(getPackageName());
              } catch (RemoteException re) {
                re.printStackTrace();
              }
            }

            break;

          default:
            break;
        }
      }
    });

    // Implement the information dialog functionality
    mBtnInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(Globals.DLG_INFO);
      }
    });

    // Implement the support dialog functionality
    mBtnSupport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(Globals.DLG_SUPPORT);
      }
    });

    // If telephony service is null, exit this app assuming it does not work on this particular device e.g. no phone
    // service present
    if (mApp.getMTelephonyService() == null) {
      finish();
    }

    // Warn users of the HTC Sense UI
    if (DCSApp.isHtcSense(this)) {
      showDialog(Globals.DLG_WARN_HTC_SENSE);
    }
  }


  /**
   * Align ON/OFF button with connection state, which is not completely automized conveniently by Android's ToggleButton
   * class.
   */
  public void updateBtnCheckedState() {
    // Only DATA_CONNECTED shows as checked; connecting and suspended show as unchecked.
    switch (mApp.getMTelephonyManager().getDataState()) {
      case TelephonyManager.DATA_CONNECTED:
        mBtnSwitch.setChecked(true);
        break;

      default:
        mBtnSwitch.setChecked(false);
    }
  }


  @Override
  public void onResume() {
    super.onResume();

    registerReceiver(mConnStateChangeRecv, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }


  @Override
  public void onPause() {
    super.onPause();

    // Must pair with the registerReceiver in onResume; unregistering a receiver that is not
    // registered throws.
    unregisterReceiver(mConnStateChangeRecv);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // Dismiss active dialog if existing
    removeDialog(Globals.DLG_PROGRESS);

    // Remove any "Timeout" messages left
    mHandler.removeMessages(Globals.MSG_PROGRESS_TIMEOUT);
  }


  /**
   * Overriden to create the info, support and HTC Sense warning dialogs as well
   * as the progress dialog shown when performing some actual switch work
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder;
    TextView tv;
    ScrollView sv;

    // Dialog ids: 1 = progress, 2 = info, 3 = support, 4 = HTC Sense warning. Any other id throws.
    switch (id) {
      // Displays the More Info dialog
      case Globals.DLG_INFO:
        builder = new AlertDialog.Builder(this);

        // Create the TextView holding the communication text and add a padding
        // so that the text is not touching the edges of its container (i.e. the
        // scrollView)
        tv = new TextView(this);
        // The padding is in dp and converted with the stored density. For example, at density 1.5
        // it becomes 22, 4, 10 and 10 pixels, since int casts truncate.
        tv.setPadding((int) (Globals.LCD_DIP_SCALING_FACTOR * 15),
            (int) (Globals.LCD_DIP_SCALING_FACTOR * 3),
            (int) (Globals.LCD_DIP_SCALING_FACTOR * 7), (int) (Globals.LCD_DIP_SCALING_FACTOR * 7));

        // Fetch the text from the resources and set it to the TextView
        tv.setText(getResources().getString(R.string.txtInfo));

        // Enable link detection
        Linkify.addLinks(tv, Linkify.ALL);

        // Set the color of the TextView used for the normal Text (i.e.
        // everything beside the links (mails, webs, ..))
        tv.setTextColor(getResources().getColor(android.R.color.primary_text_dark));

        // Wrap the TextView in a ScrollView and add that to the builder
        sv = new ScrollView(this);
        sv.addView(tv);

        // Set title, icon and use the prepared View which contains the
        // Dialog's text as the AlertDialog's message.
        builder.setTitle(getString(R.string.app_name) + ", v" + Globals.VERSION)
          .setIcon(getResources().getDrawable(R.drawable.icon)).setView(sv)
          .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

        // Create the AlertDialog out of the Builder and return it
        dialog = builder.create();
        break;

      case Globals.DLG_PROGRESS:
        ProgressDialog pDlg = new ProgressDialog(this);
        pDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, so back closes the overlay and sends the same MSG_DLG_PROGRESS_CLOSING message.
        pDlg.setCancelable(true);

        // One Message object serves as both the cancel and the dismiss message. Either way the
        // handler gets MSG_DLG_PROGRESS_CLOSING.
        Message msg = mHandler.obtainMessage(Globals.MSG_DLG_PROGRESS_CLOSING);
        pDlg.setCancelMessage(msg);
        pDlg.setDismissMessage(msg);

        dialog = pDlg;
        break;

      case Globals.DLG_SUPPORT:
        builder = new AlertDialog.Builder(this);

        // Create the TextView holding the communication text and add a padding
        // so that the text is not touching the edges of its container (i.e. the
        // scrollView)
        tv = new TextView(this);
        tv.setPadding((int) (Globals.LCD_DIP_SCALING_FACTOR * 15),
            (int) (Globals.LCD_DIP_SCALING_FACTOR * 3),
            (int) (Globals.LCD_DIP_SCALING_FACTOR * 7), (int) (Globals.LCD_DIP_SCALING_FACTOR * 7));

        // Fetch the text from the resources and set it to the TextView
        tv.setText(getResources().getString(R.string.txtSupport));

        // Enable link detection
        Linkify.addLinks(tv, Linkify.ALL);

        // Set the color of the TextView used for the normal Text (i.e.
        // everything beside the links (mails, webs, ..))
        tv.setTextColor(getResources().getColor(android.R.color.primary_text_dark));

        // Wrap the TextView in a ScrollView and add that to the builder
        sv = new ScrollView(this);
        sv.addView(tv);

        // Set title, icon and use the prepared View which contains the
        // Dialog's text as the AlertDialog's message.
        builder.setTitle(getString(R.string.app_name) + ", v" + Globals.VERSION)
          .setIcon(getResources().getDrawable(R.drawable.icon)).setView(sv)
          .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }).setNeutralButton("Look at DCSwitch+", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("market://search?q=pub:publisher.example"));
              startActivity(intent);
            }
          });

        // Create the AlertDialog out of the Builder and return it
        dialog = builder.create();
        break;

      case Globals.DLG_WARN_HTC_SENSE:
        builder = new AlertDialog.Builder(this);

        // Create the TextView holding the communication text and add a padding
        // so that the text is not touching the edges of its container (i.e. the
        // scrollView)
        TextView infoText = new TextView(this);
        infoText.setPadding((int) (Globals.LCD_DIP_SCALING_FACTOR * 15),
          (int) (Globals.LCD_DIP_SCALING_FACTOR * 3),
          (int) (Globals.LCD_DIP_SCALING_FACTOR * 7), (int) (Globals.LCD_DIP_SCALING_FACTOR * 7));

        // Fetch the text from the resources and set it to the TextView
        infoText.setText(getResources().getString(R.string.txtWarnHtcSense));

        // Enable link detection
        Linkify.addLinks(infoText, Linkify.ALL);

        // Set the color of the TextView used for the normal Text (i.e.
        // everything beside the links (mails, webs, ..))
        infoText.setTextColor(getResources().getColor(android.R.color.primary_text_dark));

        // Wrap the TextView in a ScrollView and add that to the builder
        ScrollView sv2 = new ScrollView(this);
        sv2.addView(infoText);

        // Set title, icon and use the prepared View which contains the
        // Dialog's text as the AlertDialog's message.
        builder.setTitle(getString(R.string.app_name) + ", v" + Globals.VERSION)
          .setIcon(getResources().getDrawable(R.drawable.icon)).setView(sv2)
          .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            // OK closes the whole activity. The neutral button keeps the app open despite the
            // warning.
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          }).setNeutralButton("Let me try anyway!", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

        // Create the AlertDialog out of the Builder and return it
        dialog = builder.create();
        break;

      default:
        throw new IllegalStateException("Unknown Dialog ID");
    }

    return dialog;
  }


  /**
   * Overriden to allow for proper naming of progress dialogs.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    String msgProgress; // dialog message
    ProgressDialog pDlg;

    switch (id) {
      case Globals.DLG_PROGRESS:

        // The label follows the static mDesiredState. UNKNOWN gets the generic text.
        switch (mDesiredState) {
          case ON:
            msgProgress = getString(R.string.txtReqOnProgress);
            break;

          case OFF:
            msgProgress = getString(R.string.txtReqOffProgress);
            break;

          default:
            msgProgress = getString(R.string.txtReqUnknownProgress);
        }

        pDlg = (ProgressDialog) dlg;
        pDlg.setMessage(msgProgress);
        // Schedule the request timeout
        mHandler.sendMessageDelayed(mHandler.obtainMessage(Globals.MSG_PROGRESS_TIMEOUT),
          Globals.PROGRESS_TIMEOUT_MS);
        break;

      default:
        break;
    }
  }


  /**
   * Setup the top and bottom ViewFlippers holding the ad texts.
   */
  public void setupViewFlippers() {
    vf_top = (ViewFlipperBugLess) findViewById(R.id.msg_flipper_top);
    vf_bottom = (ViewFlipperBugLess) findViewById(R.id.msg_flipper_bottom);

    TextView tv_vf_top = new TextView(this);
    TextView tv_vf_top_empty = new TextView(this);
    TextView tv_vf_bottom = new TextView(this);
    TextView tv_vf_bottom_empty = new TextView(this);
    LinearLayout.LayoutParams lllp_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    lllp_tv.gravity = Gravity.CENTER;

    tv_vf_top.setLayoutParams(lllp_tv);
    tv_vf_top.setEllipsize(TextUtils.TruncateAt.END);
    tv_vf_top.setGravity(Gravity.CENTER);
    tv_vf_top.setTextSize(12);
    tv_vf_top.setSingleLine(true);
    tv_vf_top.setText(getString(R.string.txtAdTop));
    tv_vf_top.setShadowLayer(2.0F, 0.0F, 0.0F, Color.BLACK);
    tv_vf_top.setTypeface(Typeface.SANS_SERIF);

    // The blank views share the layout params and size of the text views, so flipping between them
    // does not change the flipper's height.
    tv_vf_top_empty.setLayoutParams(lllp_tv);
    tv_vf_top_empty.setGravity(Gravity.CENTER);
    tv_vf_top_empty.setTextSize(12);
    tv_vf_top_empty.setSingleLine(true);
    tv_vf_top_empty.setText("");
    tv_vf_top_empty.setTypeface(Typeface.SANS_SERIF);

    tv_vf_bottom.setLayoutParams(lllp_tv);
    tv_vf_bottom.setEllipsize(TextUtils.TruncateAt.END);
    tv_vf_bottom.setGravity(Gravity.CENTER);
    tv_vf_bottom.setTextSize(12);
    tv_vf_bottom.setSingleLine(true);
    tv_vf_bottom.setText(getString(R.string.txtAdBottom));
    tv_vf_bottom.setShadowLayer(2.0F, 0.0F, 0.0F, Color.BLACK);
    tv_vf_bottom.setTypeface(Typeface.SANS_SERIF);

    tv_vf_bottom_empty.setLayoutParams(lllp_tv);
    tv_vf_bottom_empty.setGravity(Gravity.CENTER);
    tv_vf_bottom_empty.setTextSize(12);
    tv_vf_bottom_empty.setSingleLine(true);
    tv_vf_bottom_empty.setText("");
    tv_vf_bottom_empty.setTypeface(Typeface.SANS_SERIF);

    vf_top.addView(tv_vf_top_empty);
    vf_top.addView(tv_vf_top);
    // Child 0 is the blank view, so each flipper starts with no text showing.
    vf_top.setDisplayedChild(0);

    vf_bottom.addView(tv_vf_bottom_empty);
    vf_bottom.addView(tv_vf_bottom);
    vf_bottom.setDisplayedChild(0);
  }
}
