package com.sollatec.vts.roadmaster_new;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class TripSummary extends Activity {

	static Socket nsocket; // Network Socket

	static InputStream nis; // Network Input Stream

	static OutputStream nos; // Network Output Stream

	Context context;

	int Measuredwidth = 0;

	int Measuredheight = 0;

	Vibrator vibe;

	boolean mIsBound;

	Messenger mService = null;

	BackgroundService backservice = null;

	boolean dialogonceshow;

	static ProgressBar prog;

	static boolean iforeground;

	static TextView mmssgg;

	static Intent backserviceintent;

	static boolean retryshowing = false;

	static ImageView idown, iup;

	static RelativeLayout rlbot;

	Dialog showmsgg, loading;

	MediaPlayer mp;

	MediaPlayer mp1;

	MediaPlayer mp2;

	Dialog showtable;

	Button show, viewmap;

	TimePicker fromtimepick, totimepick;

	DatePicker fromdatepick, todatepick;

	Spinner vehnospinner;

	TextView tripstarted, tripended, avgspeed, maxspeed, totaldist,
			totalviol, totalstoppages, tripinfo;

	TableLayout tripinfotable;

	Animation fadeAnimation;

	SharedPreferences userprefs;

	private static final String USER_PREFS = "USER_PREFS";

	private static final String PREF_SUBUSERACCESSALL = "PREF_SUBUSERACCESSALL";

	private static final String PREF_SUBUSERADDDATE = "PREF_SUBUSERADDDATE";

	private static final String PREF_USERNAME = "PREF_USERNAME";

	boolean subuserrestricted = false;

	Date userdate = null;


	/**
	 * Runs on the thread that created it, the main thread here, so the handler may touch views
	 * directly. Alerts (MSG_SHOWMSG) and retry prompts (MSG_RETRYCONN) are shown only while in the foreground. Trip
	 * results (MSG_TRIPSUMM) are always applied.
	 */
	class IncomingHandler extends Handler {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			//Handling Messages send from background service

			switch (msg.what) {

			case BackgroundService.MSG_SHOWMSG:

				if (iforeground) {

					//Displaying Alert Messages in background service

					Log.v("TripSummary", "Message dispalyed");

					String recdata = msg.getData().getString("showmsg");

					Showmsg(recdata).show();

				} else {

					Log.v("TripSummary", "Message not dispalyed");

				}

				break;

			case BackgroundService.MSG_RETRYCONN:

				if (iforeground) {

					//Displaying retry conn dialog if there is no conn with server

					Log.v("TripSummary", "Retry conn dispalyed");

					String recdata = msg.getData().getString("retryconn");

					// retryshowing is static and is set when the dialog is built, which keeps
					// retry dialogs from stacking. Either button, or cancelling the dialog, clears it.
					if (!retryshowing) {

						CreateAlertRetryNW(
								getResources().getString(
										R.string.connectionerror), recdata)
								.show();

					}

				} else {

					Log.v("TripSummary", "Retry Conn dispalyed");

				}

				break;

			case BackgroundService.MSG_TRIPSUMM: //Trip Summ Report sent from server

				String recdata = msg.getData().getString("tripsumm");

				// The Scanner keeps an empty field between two "|" as "", so every value stays
				// under its label. Missing trailing fields keep their "" default and clear their
				// labels.
				Scanner tokensm = new Scanner(recdata).useDelimiter("\\|");

				String tpstartondate = "", tpstartonloc = "", tpendondate = "", tpendonloc = "", avspd = "", maxspd = "", totdist = "", totviol = "", totstop = "";

				// The first token is discarded. Fields are then read in a fixed order: start date,
				// start location, end date, end location, average speed, max speed, distance,
				// violations, stoppages.
				if (tokensm.hasNext()) {

					tokensm.next();
				}

				if (tokensm.hasNext()) {

					tpstartondate = tokensm.next();
				}

				if (tokensm.hasNext()) {

					tpstartonloc = tokensm.next();
				}

				if (tokensm.hasNext()) {

					tpendondate = tokensm.next();
				}

				if (tokensm.hasNext()) {

					tpendonloc = tokensm.next();
				}

				if (tokensm.hasNext()) {

					avspd = tokensm.next();
				}

				if (tokensm.hasNext()) {

					maxspd = tokensm.next();
				}

				if (tokensm.hasNext()) {

					totdist = tokensm.next();
				}

				if (tokensm.hasNext()) {

					totviol = tokensm.next();
				}

				if (tokensm.hasNext()) {

					totstop = tokensm.next();
				}

				if (tpstartondate.length() > 0 || tpstartonloc.length() > 0) {
					//Trip summ Display

					tripstarted.setText(tpstartondate + " " + tpstartonloc);

				} else {

					tripstarted.setText("");
				}

				if (tpendondate.length() > 0 || tpendonloc.length() > 0)

				{

					tripended.setText(tpendondate + " " + tpendonloc);

				} else {

					tripended.setText("");
				}

				if (avspd.length() > 0) {

					avgspeed.setText(avspd);

				} else {

					avgspeed.setText("");
				}

				if (maxspd.length() > 0) {

					maxspeed.setText(maxspd);

				} else {

					maxspeed.setText("");
				}

				if (totdist.length() > 0) {

					totaldist.setText(totdist);

				} else {

					totaldist.setText("");
				}

				if (totviol.length() > 0) {

					totalviol.setText(totviol);

				} else {

					totalviol.setText("");
				}

				if (totstop.length() > 0) {

					totalstoppages.setText(totstop);

				} else {

					totalstoppages.setText("");
				}

				// loading is created by loadingg() when a request is sent, and this reply closes
				// it.
				loading.dismiss();

				// The same fade animation instance is started on both the heading and the table.
				tripinfo.startAnimation(fadeAnimation);

				tripinfotable.startAnimation(fadeAnimation);

				break;

			default:
				super.handleMessage(msg);
			}

		}
	}
	final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target
																		// we
																		// publish
																		// for
																		// clients
																		// to
																		// send
																		// messages

	// to IncomingHandler.

	private ServiceConnection mConnection = new ServiceConnection() {

		//Creating service connection

		public void onServiceConnected(ComponentName className, IBinder service) {

			if (service != null) {

				Log.v("TripSummary", "Service comnn binder-> not null"
						+ service);

				mService = new Messenger(service);// get reference to service

			} else {

				Log.e("TripSummary", "Service comnn binder-> null");
			}

			//sending register msg to component

			Log.i("TripSummary", "mConnection");

			try {
				// MSG_REGISTER_CLIENT registers mMessenger with the service so replies reach IncomingHandler.
				// MSG_UNREGISTER_CLIENT in doUnbindService undoes it.
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);

				msg.replyTo = mMessenger;

				mService.send(msg);
			} catch (RemoteException e) { //exception from handler in service component
			}

		}

		public void onServiceDisconnected(ComponentName className) {

			//Handling disconnection of service

			mService = null;

			Log.w("TripSummary", "ServiceDisconnected");

		}
	};

	final Runnable rundelaybind = new Runnable() {
		public void run() {

			Log.v("TripSummary", "binding Service");

			doBindService();

		}
	};

	final Handler delaybind = new Handler();

	private void CheckIfServiceIsRunning() {

		if (BackgroundService.isRunning()) {

			Log.v("TripSummary", "binding Service");

			doBindService();

		} else {

			Log.v("TripSummary", "Starting Service");

			// The service is started first and binding is deferred by 1500 ms on the main looper.
			// When it is already running, binding happens at once.
			startService(backserviceintent);

			delaybind.postDelayed(rundelaybind, 1500);
		}

	}

	private void sendMessageToService(String valuetosend) {

		//Sending data to background service

		if (mIsBound) {

			Log.i("TripSummary", "Sendtoservice misbound true");

			if (mService != null) {

				try {

					Bundle b = new Bundle();

					b.putString("Sending", valuetosend);

					// MSG_SENDSTATUS carries the request text under the "Sending" key.
					Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);

					msg.setData(b);

					mService.send(msg);

					Log.i("TripSummary", "Sendtoservice trying to send");

				} catch (RemoteException e) {

					Log.e("TripSummary", "Sending error ->" + e);

				}

			} else {

				Log.w("TripSummary", "Sendtoservice mservice null");
			}

		} else {

			Log.w("TripSummary", "Sendtoservice misbound false");

		}

	}

	final Runnable rundelaysetretryvalue = new Runnable() {
		public void run() {

			Log.v("TripSummary", "delay retry set false");

			// This resets the service's stopsending flag to 0, five seconds after either
			// retry-dialog button is pressed or the dialog is cancelled.
			BackgroundService.stopsending = 0;

		}
	};

	void doBindService() {
		//binding to background service

		Log.i("TripSummary", "Binding Service");

		bindService(backserviceintent, mConnection,
				Context.BIND_AUTO_CREATE);

		// This is set as soon as bindService is called, before onServiceConnected runs. That is
		// why senders also check mService for null.
		mIsBound = true;

	}

	void doUnbindService() {

		//unbinding service

		if (mIsBound) {

			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.

			if (mService != null) {

				try {

					Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);

					msg.replyTo = mMessenger;

					mService.send(msg);

				} catch (RemoteException e) {

					// There is nothing special we need to do if the service
					// has crashed.
				}
			}

			// Detach our existing connection.

			Log.i("TripSummary", "UnBinding Service");

			unbindService(mConnection);

			mIsBound = false;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // for title bar

		setContentView(R.layout.tripsummary); // for xml

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar); // for title bar

		// Appending Version Name with title Bar

		TextView titlebar = (TextView) findViewById(R.id.titlebartitle);
		titlebar.setText(getResources().getString(R.string.title_activity_main)
				+ " v" + BackgroundService.versionname);
		titlebar.setSelected(true); // Setting title in marque
		context = this;

		iforeground = true;

		retryshowing = false;

		dialogonceshow = true;

		backserviceintent = new Intent(getApplicationContext(),
				BackgroundService.class);

		CheckIfServiceIsRunning();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.showalpha);

		userprefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);

		ShowTable().show();

		vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		tripstarted = (TextView) findViewById(R.id.tripsumtripstarted);
		tripended = (TextView) findViewById(R.id.tripsumtripend);

		avgspeed = (TextView) findViewById(R.id.tripsumavgspeed);

		maxspeed = (TextView) findViewById(R.id.tripsummaxspeed);

		totaldist = (TextView) findViewById(R.id.tripsumtotaldist);

		totalviol = (TextView) findViewById(R.id.tripsumtotalviol);

		totalstoppages = (TextView) findViewById(R.id.tripsumtotalstoppage);

		tripinfo = (TextView) findViewById(R.id.tripsumtripdetails);

		tripinfotable = (TableLayout) findViewById(R.id.tripsummaintable);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflatemenu = getMenuInflater();

		inflatemenu.inflate(R.menu.showtablemenu, menu); //add showtable menu option
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) { //manu item selection

		case R.id.menushowtable:
			ShowTable().show();
			break;
		}

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { //called when screen turns back

		super.onConfigurationChanged(newConfig);

		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();

		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();

		if (showmsgg != null && showmsgg.isShowing()) {

			//setting Dialog position as per the orientation

			WindowManager.LayoutParams lp = showmsgg.getWindow()
					.getAttributes();

			// The dialog takes four fifths of the current width, for example 720 px gives 576 px.
			// This is recomputed here so an open message dialog follows rotation.
			lp.width = (Measuredwidth - (Measuredwidth / 5));

			showmsgg.getWindow().setAttributes(lp);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// iforeground is static, so it reflects the last TripSummary instance to pause or resume.
		iforeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		iforeground = true;

		WindowManager w = getWindowManager(); // for screen width
		Display d = w.getDefaultDisplay();

		// Dialog sizes depend on these values, which stay 0 until the first onResume.
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v("TripSummary", "Destroyed");

		delaybind.removeCallbacks(rundelaybind);

		showtable.dismiss();

		// This unregisters (MSG_UNREGISTER_CLIENT) and unbinds only if a bind was requested, so calling it twice
		// is harmless.
		doUnbindService();

	}

	public void showToast(String msg) {  //toast display method

		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

	}

	public Dialog Showmsg(final String message) {
		//message dialog displya method with string input for message passing

		showmsgg = new Dialog(context, R.style.RunesDialog);

		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		showmsgg.setContentView(R.layout.showmsgdial);

		WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();

		lp.width = (Measuredwidth - (Measuredwidth / 5));

		showmsgg.getWindow().setAttributes(lp);

		Button ok = (Button) showmsgg.findViewById(R.id.showmsgokbut);

		TextView mmssg = (TextView) showmsgg.findViewById(R.id.showmsgtxt);

		mmssg.setText(message);

		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				showmsgg.dismiss();

			}
		});

		return showmsgg;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Until a query has been sent, any change in this window's focus finishes the activity.
		// The send paths clear dialogonceshow before dismissing the dialog, so the activity stays
		// open to show the result.
		if (dialogonceshow) {

			finish();
		}

		super.onWindowFocusChanged(hasFocus);

	}

	public Dialog ShowTable() {
		showtable = new Dialog(context, R.style.RunesDialog);

		showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);

		showtable.setContentView(R.layout.showtabledialog);

		Button show = (Button) showtable.findViewById(R.id.showtabledialshowbut);

		TextView heading = (TextView) showtable.findViewById(R.id.showtableheading);

		heading.setText(getResources().getString(R.string.tripsumm));

		TextView speedtxt = (TextView) showtable.findViewById(R.id.showtablespeed);

		Spinner speedspin = (Spinner) showtable.findViewById(R.id.showtablespeedspinner);

		LinearLayout orderll = (LinearLayout) showtable.findViewById(R.id.showtableorderll);

		// The speed and ordering controls of the shared dialog layout are not used by the trip
		// summary.
		speedtxt.setVisibility(View.GONE);

		speedspin.setVisibility(View.GONE);

		orderll.setVisibility(View.GONE);

		fromtimepick = (TimePicker) showtable.findViewById(R.id.showtabletimefrom);

		// The start time is reset to midnight each time the dialog is built, unless a sub-user
		// limit overrides it below.
		fromtimepick.setIs24HourView(false);

		fromtimepick.setCurrentHour(0);

		fromtimepick.setCurrentMinute(0);

		totimepick = (TimePicker) showtable.findViewById(R.id.showtabletimeto);

		totimepick.setIs24HourView(false);

		fromdatepick = (DatePicker) showtable.findViewById(R.id.showtabledatefrom);

		todatepick = (DatePicker) showtable.findViewById(R.id.showtabledateto);

		vehnospinner = (Spinner) showtable.findViewById(R.id.showtablevehnospinner);

		// With an empty vehicle list the user is sent to LoginActivity and this activity finishes.
		// The returned dialog is already dismissed.
		if (!BackgroundService.taxis.isEmpty()) {  

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,

					android.R.layout.simple_spinner_item,
					BackgroundService.taxis);

			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			vehnospinner.setAdapter(dataAdapter); //set vehicle spinner adaptor here

		} else {

			//if vehicle list is not loaded then redirect to loginActivity

			Log.w("TripSummary", "called again");

			showToast(getResources().getString(
					R.string.failedtoloadvehiclelistrdirectingtologin));

			Intent i = new Intent(context, LoginActivity.class);

			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(i); //redirect to loginActivity.class

			showtable.dismiss();

			finish();
		}

		// Without this preference, subuserrestricted keeps its field value, which starts as false.
		// Only an explicit "no" restricts the start date.
		if (userprefs.contains(PREF_SUBUSERACCESSALL)) {

			if (userprefs.getString(PREF_SUBUSERACCESSALL, "yes")

			.equalsIgnoreCase("no")) {

				//if user is subuser then restrict table show date selection

				String subuserdate = userprefs.getString(PREF_SUBUSERADDDATE,

				"1/1/1995 0:0:0 AM");

				@SuppressWarnings("deprecation")
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm:ss a", Locale.US);

				subuserrestricted = true;

				try {

					// On a parse failure, userdate is now, so the sub-user stays restricted from
					// now on.
					userdate = dateformat.parse(subuserdate);

				} catch (Exception e1) {

					e1.printStackTrace();

					userdate = new Date();

				}

				if (userdate != null) {

					//Rounding the user date up to the next full minute

					long millis = userdate.getTime();

					Log.v("Showtable", "millis before=" + millis);

					// This rounds up to the next whole minute and always adds at least one. For
					// example, 10:15:30.000 gives addmillis 30000 and becomes 10:16:00, while an
					// exact 10:15:00 becomes 10:16:00 too.
					long addmillis = millis % 60000;

					millis = millis + 60000 - addmillis;

					Log.v("Showtable", "millis after=" + millis + " added="

					+ addmillis);

					userdate.setTime(millis);

					@SuppressWarnings("deprecation")
					int year = userdate.getYear() + 1900;

					@SuppressWarnings("deprecation")
					int month = userdate.getMonth(); // January = 0;

					@SuppressWarnings("deprecation")
					int day = userdate.getDate();

					//Setting user Date to table date

					fromdatepick.init(year, month, day, null);

					fromtimepick.setCurrentHour(userdate.getHours());

					fromtimepick.setCurrentMinute(userdate.getMinutes());

					Log.i("Alltrips", "table subuser date set");

				} else {

					Log.i("Alltrips", "table subuser date NOT set");
				}

			} else {

				subuserrestricted = false;

			}
		}

		show.setOnClickListener(new OnClickListener() {  //call the show button  dialog on onclick

			@SuppressWarnings("deprecation")
			public void onClick(View v) {


				// The "-Select-" entry in the vehicle list is refused, so a vehicle has to be
				// chosen first.
				if (vehnospinner.getSelectedItem().equals("-Select-")) {

					showToast(getResources()
							.getString(R.string.plzselectavehicle));

				} else {

					String vehno = vehnospinner.getSelectedItem().toString();

					// DatePicker months are 0-based, so 1 is added to get the MM/dd/yyyy order the
					// parser and server string expect.
					String fromdate = (fromdatepick.getMonth() + 1) + "/"
							+ fromdatepick.getDayOfMonth() + "/"
							+ fromdatepick.getYear();

					String todate = (todatepick.getMonth() + 1) + "/"
							+ todatepick.getDayOfMonth() + "/"
							+ todatepick.getYear();

					// Hours and minutes are not zero-padded, for example "9:5:00".
					// SimpleDateFormat parsing still accepts single digits for HH and mm.
					// TimePicker returns a 0-23 hour even in 12-hour view, which matches the HH
					// pattern.
					String fromtime = fromtimepick.getCurrentHour() + ":"
							+ fromtimepick.getCurrentMinute() + ":00";

					String totime = totimepick.getCurrentHour() + ":"
							+ totimepick.getCurrentMinute() + ":00";

					SimpleDateFormat smm = new SimpleDateFormat(
							"MM/dd/yyyy HH:mm:ss", Locale.US);

					int ii = 0;

					try {

						Date dfrom = smm.parse(fromdate + " " + fromtime);

						Date dto = smm.parse(todate + " " + totime);

						ii = dfrom.compareTo(dto);

						// ii<0 ->this is earlier ii>0 -> this is later
						// ii==0 -> same moment

					} catch (ParseException e) {

						e.printStackTrace();

					}

					// ii stays 0 if either parse fails, so an unparsable range is rejected just
					// like an equal range. The request is sent only when from is strictly earlier
					// than to.
					if (ii < 0) {

						if (subuserrestricted) {

							int ioi = 0;
							try {
								Date dfrom = smm.parse(fromdate + " "
										+ fromtime);

								ioi = userdate.compareTo(dfrom);

								// ii<0 ->this is earlier ii>0 -> this is later
								// ii==0 -> same moment
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// The sub-user may query only from the rounded userdate onward, so ioi
							// <= 0 means the chosen start is at or after it. Otherwise the start
							// pickers are reset to userdate and nothing is sent.
							if (ioi <= 0) {

								//if subuser date allows the query then send it to server

								showToast(vehno + ", " + fromdate + ", "

								+ fromtime + ", " + todate + ", " + totime);

								showtable.dismiss();

								// This must be cleared before the dialog dismissal changes window
								// focus, otherwise onWindowFocusChanged would finish the activity.
								dialogonceshow = false;

								// Request layout: device_id,$VTSTripSum,device_id,vehicle,from
								// date time,to date time followed by ")". The reply comes back as
								// what == 100.
								sendMessageToService(BackgroundService.device_id + ","

										+ "$VTSTripSum" + ","

										+ BackgroundService.device_id + ","

										+ vehno + "," + fromdate + " "

										+ fromtime + "," + todate + " "

										+ totime + ")");

								loadingg().show();

							} else {
								// ii>0 ->this is later

								//show user date if he execute query out of user date

								fromdatepick.init(userdate.getYear() + 1900,
										userdate.getMonth(),
										userdate.getDate(), null);

								fromtimepick.setCurrentHour(userdate.getHours());

								fromtimepick.setCurrentMinute(userdate
										.getMinutes());

								showToast(getResources().getString(
										R.string.sorrythisfeatureisnotavailabletoyou));
							}
						} else {
							//if user is not subuser then send query to server without date diff restrict

							showToast(vehno + ", " + fromdate + ", "

							+ fromtime + ", " + todate + ", " + totime);

							showtable.dismiss();

							dialogonceshow = false;

							sendMessageToService(BackgroundService.device_id

									+ "," + "$VTSTripSum"

									+ "," + BackgroundService.device_id + ","

									+ vehno + "," + fromdate + " " + fromtime

									+ "," + todate + " " + totime + ")");

							loadingg().show();
						}
					} else {

						showToast(getResources().getString(R.string.thedatetimefromcannotbegreater));

					}
				}
			}
		});
		return showtable;
	}


	public Dialog loadingg() {

		loading = new Dialog(context, R.style.RunesDialog);

		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);

		loading.setContentView(R.layout.progressdial);

		return loading;
	}

	public Dialog CreateAlertRetryNW(final String title, final String message) {

		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);

		retryconn.setContentView(R.layout.retrydialog);

		WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();

		// The retry dialog is sized from the shorter screen side minus a sixth, so it keeps the
		// same width in both orientations. For example, 720x1280 gives 600 px.
		int shorterside = (Measuredwidth <= Measuredheight) ? Measuredwidth
				: Measuredheight;

		lp.width = (shorterside - (shorterside / 6));

		retryconn.getWindow().setAttributes(lp);

		retryshowing = true;

		retryconn.setTitle(title);

		Button cancel = (Button) retryconn.findViewById(R.id.conncancelbut);

		Button retry = (Button) retryconn.findViewById(R.id.connretrybut);

		TextView mmssg = (TextView) retryconn.findViewById(R.id.connrertytext);

		mmssg.setText(message);

		retry.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				retryconn.dismiss();

				retryshowing = false;

				showToast(getResources().getString(R.string.connecting));

				if (mIsBound) {

					Log.i("TripSummary", "Sendtoservice misbound true");

					if (mService != null) {

						try {

							// MSG_RETRYCONN asks the service to retry the connection.
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);

							mService.send(msg);

							Log.i("TripSummary",
									"Sendtoservice trying to send retry conn");

							Handler delayretryset = new Handler();

							delayretryset.postDelayed(rundelaysetretryvalue,
									5000);

						} catch (RemoteException e) {

							Log.e("TripSummary", "retry Sending error ->" + e);

						}

					} else {

						Log.w("TripSummary", "Sendtoservice mservice null");
					}

				} else {

					Log.w("TripSummary", "Sendtoservice misbound false");
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Handler delayretryset = new Handler();

				delayretryset.postDelayed(rundelaysetretryvalue, 5000);

				retryconn.dismiss();

				retryshowing = false;
			}
		});

		// The back key or a touch outside cancels the dialog, which does what cancel does.
		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				Handler delayretryset = new Handler();

				delayretryset.postDelayed(rundelaysetretryvalue, 5000);

				retryshowing = false;
			}
		});

		return retryconn;
	}
}
