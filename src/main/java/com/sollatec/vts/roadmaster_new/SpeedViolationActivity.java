/*
 * Shows a paged list of one vehicle's speed violations, fetched through a bound background
 * service. onCreate starts or binds the service and opens a criteria dialog. Its Show button
 * checks the vehicle, the speed limit and the time range, then sends one comma-separated request
 * through sendMessageToService and shows a loading dialog. Replies reach IncomingHandler as
 * pipe-separated text: vehicle details fill the summary table, and violation records go into
 * mylist, which refreshadapter and pageloadadapter cut into pages of
 * BackgroundService.displayitems rows. The static flags gotallvalue and retryshowing, together
 * with dialogonceshow, control how the first reply is handled, whether a retry dialog may open,
 * and when the screen closes.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Keeps every received record in mylist and shows one page of it at a time. currpage and
 * totalpages are 1-based, and refreshadapter resets them whenever a message of records arrives.
 */
public class SpeedViolationActivity extends Activity {

	int totalpages=1;
	int currpage=1;
	/**
	 * Size of mylist at the last refreshadapter call. It is compared with totrecords to decide
	 * whether loading has finished.
	 */
	int listsize = 0;
	ListView list;
	MediaPlayer mp, mp1, mp2;
	/**
	 * Total count the server reports in each record's second field. It is 0 until the first record
	 * arrives and is set back to 0 when a query matches nothing.
	 */
	int totrecords = 0;
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * Stays true until a query is actually sent. While it is true, onWindowFocusChanged finishes
	 * the activity.
	 */
	boolean dialogonceshow;
	Context context;
	/**
	 * Screen size, read in onResume and onConfigurationChanged and used to size dialogs. Both
	 * values are 0 until the first onResume.
	 */
	int Measuredwidth = 0;
	int Measuredheight = 0;
	SimpleAdapter mSchedule;
	private static final String PREF_USERNAME = "PREF_USERNAME";
	private static final String USER_PREFS = "USER_PREFS";
	private static final String PREF_SUBUSERADDDATE = "PREF_SUBUSERADDDATE";
	private static final String PREF_SUBUSERACCESSALL = "PREF_SUBUSERACCESSALL";
	Dialog loading, showtable, showmsgg;
	TimePicker fromtimepick, totimepick;
	DatePicker fromdatepick, todatepick;
	Spinner vehnospinner;

	/**
	 * These flags are static, so they outlive any single instance. While gotallvalue is false, the
	 * next record message counts as the first reply to a new query and clears the list.
	 */
	static boolean gotallvalue = false, retryshowing = false;
	TableLayout sstablesumm;
	Vibrator vibe;
	Animation fadeanimation, translateanim,fadeAnimation;
	ImageView ssarrow, pageprev, pagenext, pagefirst, pagelast;
	TextView pageno, svvno, svvtype, svdname, svtotcases;
	TextView progresstext;
	static TextView mmssgg;
	Button show,viewmap;
	/**
	 * True from onCreate or onResume until onPause. The handler shows message and retry dialogs
	 * only while it is true.
	 */
	static boolean iforeground;
	static ProgressBar prog;
	static ImageView iup, idown;
	static RelativeLayout rlbot;
	static InputStream nis;
	static OutputStream nos;
	static Socket nsocket;
	ProgressBar progressbar;
	LinearLayout pagellbottom;
	SharedPreferences userprefs;
	TableLayout tripinfotable;
	// backservice variables
	static Intent backserviceintent;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so mService can still
	 * be null while this is true.
	 */
	boolean mIsBound;
	Messenger mService = null;
	BackgroundService backservice = null;
	/**
	 * Passed as replyTo when registering and unregistering. The service's replies are handled by
	 * IncomingHandler on the thread that built this activity.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * On connect, wraps the binder in a Messenger and registers mMessenger with the service. On
	 * disconnect, clears mService, so later sends are skipped with only a log.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation
			if (service != null) {
				Log.v("SpeedViolation", "Service comnn binder-> not null"+ service);
				mService = new Messenger(service);
			} else {
				Log.e("SpeedViolation", "Service comnn binder-> null");
			}
			Log.i("SpeedViolation", "mConnection");

			// Register this client with the service
			try {
				// replyTo hands the service mMessenger, the channel through which IncomingHandler
				// receives the data replies.
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			Log.w("SpeedViolation", "ServiceDisconnected");
		}
	};

	/**
	 * Handles replies from the service: MSG_SPEEDVIOL carries violation records, MSG_SPEEDVIOLINFO
	 * vehicle details, MSG_SHOWMSG a message to show, and MSG_RETRYCONN a connection error to retry.
	 */
	class IncomingHandler extends Handler {
		/**
		 * A MSG_SPEEDVIOL payload is a run of eight-token records split on "|": an ignored token,
		 * "total,index", latitude, longitude, date-time, speed, location and another ignored
		 * token. If the text ends early, the remaining fields of that record stay as empty
		 * strings.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BackgroundService.MSG_SPEEDVIOL:
				Log.w("SpeedViolation", "Got speedviolation data...");
				String recdata = msg.getData().getString("speedviolation");
				StringTokenizer tokensm = new StringTokenizer(recdata, "|");
				String tpsno = "", tpdatetime = "", tplocation = "", tppeed = "";
				String tplat = "", tplonn = "";
				// The first record after a query clears mylist, writes the total to the summary,
				// shows it as a toast, and redraws the list. Setting gotallvalue means the loop
				// below, and every later message, only appends records.
				if (!gotallvalue) {
					if (tokensm.hasMoreTokens())
						tokensm.nextToken();
					if (tokensm.hasMoreTokens()) {
						String countss = tokensm.nextToken();
						// Example: "42,0" gives a total of 42 and serial "1", because the
						// zero-based index is shown plus one. If the total fails to parse, the
						// index is never read, so both stay 0 and the serial is "1".
						StringTokenizer cc = new StringTokenizer(countss, ",");
						int totc = 0, radc = 0;
						try {
							if (cc.hasMoreTokens())
								totc = Integer.parseInt(cc.nextToken());
							if (cc.hasMoreTokens())
								radc = Integer.parseInt(cc.nextToken());
						} catch (NumberFormatException n) {
							Log.e("SpeedViolation", "" + n);
						}
						tpsno ="" +(radc + 1);
						totrecords = totc;
						svtotcases.setText("" + totc);
						showToast(getResources().getString(R.string.totalspeedviolations)+" " + totc);
					}
					if (tokensm.hasMoreTokens())// lattt
						tplat = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// longg
						tplonn = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// datetime
						tpdatetime = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// speed
						tppeed = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// location
						tplocation = tokensm.nextToken();
					if (tokensm.hasMoreTokens())
						tokensm.nextToken();

					mylist.clear();
					map = new HashMap<String, String>();
					map.put("sno", tpsno);
					map.put("datetime", tpdatetime);
					map.put("location", tplocation);
					map.put("speed", tppeed);
					map.put("latitude", tplat);
					map.put("longitude", tplonn);
					mylist.add(map);
					refreshadapter();
					gotallvalue = true;
				}

				// remaining data
				while (tokensm.hasMoreTokens()) {
					String tpsno1 = "", tpdatetime1 = "", tplocation1 = "", tppeed1 = "";
					String tplat1 = "", tplonn1 = "";
					if (tokensm.hasMoreTokens())
						tokensm.nextToken();
					if (tokensm.hasMoreTokens()) {
						String countss = tokensm.nextToken();
						StringTokenizer cc = new StringTokenizer(countss, ",");
						int totc = 0, radc = 0;
						try {
							if (cc.hasMoreTokens())
								totc = Integer.parseInt(cc.nextToken());
							if (cc.hasMoreTokens())
								radc = Integer.parseInt(cc.nextToken());
						} catch (NumberFormatException n) {
							Log.e("SpeedViolation", "" + n);
						}
						tpsno1 ="" +( radc + 1);
						totrecords = totc;
					}
					if (tokensm.hasMoreTokens())// lattt
						tplat1 = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// longg
						tplonn1 = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// datetime
						tpdatetime1 = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// speed
						tppeed1 = tokensm.nextToken();
					if (tokensm.hasMoreTokens())// location
						tplocation1 = tokensm.nextToken();
					if (tokensm.hasMoreTokens())
						tokensm.nextToken();
					map = new HashMap<String, String>();
					map.put("sno", tpsno1);
					map.put("datetime", tpdatetime1);
					map.put("location", tplocation1);
					map.put("speed", tppeed1);
					map.put("latitude", tplat1);
					map.put("longitude", tplonn1);
					mylist.add(map);

				}

				// Redraws once per message, after all its records are added. refreshadapter also
				// sends the view back to page 1.
				refreshadapter();

				break;

			case BackgroundService.MSG_SPEEDVIOLINFO:
				Log.w("SpeedViolation", "Got speedviolationinfo data...");
				String recdatadd = msg.getData().getString(
						"speedviolationinfo");
				// The info payload is ordered driver name, vehicle number, vehicle type. Any
				// missing token leaves its field empty.
				StringTokenizer tokensmsg = new StringTokenizer(recdatadd, "|");
				String valvno = "", valvtype = "", valdname = "";

				if (tokensmsg.hasMoreTokens()) {
					valdname = tokensmsg.nextToken();
				}

				if (tokensmsg.hasMoreTokens()) { // vno
					valvno = tokensmsg.nextToken();
				}
				if (tokensmsg.hasMoreTokens()) {
					valvtype = tokensmsg.nextToken(); // vtype
				}
				// The loading dialog made by loadingg is closed when this info reply arrives, not
				// when the violation records arrive.
				loading.dismiss();
				// A vehicle number of "-" means the query matched nothing. The list, count and
				// expected total are cleared, and the "-" values are still written to the summary.
				if(valvno.equals("-"))
				{
					totrecords = 0;
					mylist.clear();
					refreshadapter();
					Showmsg(getResources().getString(R.string.nospeedviolationsforspecifieddetails)).show();
					svtotcases.setText("0");
				}
				svvno.setText(valvno);
				svvtype.setText(valvtype);
				svdname.setText(valdname);

				break;

			case BackgroundService.MSG_SHOWMSG:
				// When the activity is not in the foreground, the message is dropped with only a
				// log.
				if (iforeground) {
					Log.v("SpeedViolation", "Message dispalyed");
					Showmsg(msg.getData().getString("showmsg")).show();

				} else {
					Log.v("SpeedViolation", "Message not dispalyed");
				}
				break;

			case BackgroundService.MSG_RETRYCONN:

				if (iforeground) {
					Log.v("SpeedViolation", "Retry conn dispalyed");
					String recretrytx = msg.getData().getString("retryconn");
					// retryshowing is static and stops a second retry dialog from stacking. It is
					// cleared when either button closes the dialog or the dialog is cancelled.
					if (!retryshowing)
						CreateAlertRetryNW(getResources().getString(R.string.connectionerror), recretrytx).show();

				} else {
					Log.v("SpeedViolation", "Retry Conn dispalyed");
				}

				break;

			// Message codes not handled above go to the base Handler.
			default:
				super.handleMessage(msg);

			}
		}

	}

	/**
	 * Binds at once if the service reports that it is running. Otherwise it starts the service and
	 * defers the bind by 1500 ms through delaybind. onDestroy removes that pending bind if the
	 * activity ends first.
	 */
	private void CheckIfServiceIsRunning() {
		if (BackgroundService.isRunning()) {
			Log.v("SpeedViolation", "binding Service");
			doBindService();
		} else {

			Log.v("SpeedViolation", "Starting Service");
			startService(backserviceintent);

			delaybind.postDelayed(rundelaybind, 1500);

		}

	}

	/**
	 * Posted on delaybind by CheckIfServiceIsRunning to perform the deferred bind.
	 */
	final Runnable rundelaybind = new Runnable() {

		public void run() {
			Log.v("SpeedViolation", "binding Service");
			doBindService();

		}
	};
	final android.os.Handler delaybind = new android.os.Handler();

	/**
	 * Sets the service's static stopsending back to 0. Every way of leaving the retry dialog posts
	 * this 5000 ms later, except a retry whose send fails.
	 */
	final Runnable rundelaysetretryvalue = new Runnable() {

		public void run() {
			Log.v("SpeedViolation", "delay retry set false");
			BackgroundService.stopsending = 0;

		}
	};

	/**
	 * Wraps the text in MSG_SENDSTATUS under the key "Sending". If the activity is not bound or not yet
	 * connected, the text is dropped with only a log.
	 */
	private void sendMessageToService(String valuetosend) {
		if (mIsBound) {
			Log.i("SpeedViolation", "Sendtoservice misbound true");
			if (mService != null) {
				try {
					Bundle b = new Bundle();
					b.putString("Sending", valuetosend);

					Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);
					msg.setData(b);
					mService.send(msg);
					Log.i("SpeedViolation", "Sendtoservice trying to send");

				} catch (RemoteException e) {
					Log.e("SpeedViolation", "Sending error ->" + e);
				}
			} else {
				Log.w("SpeedViolation", "Sendtoservice mservice null");
			}

		} else {
			Log.w("SpeedViolation", "Sendtoservice misbound false");
		}
	}



	/**
	 * BIND_AUTO_CREATE creates the service if needed. Setting mIsBound is what lets
	 * sendMessageToService and doUnbindService act.
	 */
	void doBindService() {
		Log.i("SpeedViolation", "Binding Service");
		bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * First sends MSG_UNREGISTER_CLIENT with the same replyTo used when registering, then unbinds.
	 * The mIsBound guard makes a second call do nothing.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			Log.i("SpeedViolation", "UnBinding Service");
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * requestWindowFeature has to come before setContentView and setFeatureInt after it, or the
	 * custom title bar is not applied. After that it starts or binds the service, wires the views
	 * and listeners, and last of all shows the criteria dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.speedviolationxml);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		TextView titlebar = (TextView) findViewById(R.id.titlebartitle);
		titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+BackgroundService.versionname);
		titlebar.setSelected(true);
		context = this;
		iforeground = true;
		dialogonceshow = true;
		// backservice start
		backserviceintent = new Intent(getApplicationContext(),
				BackgroundService.class);
		CheckIfServiceIsRunning();
		// backservice end

		list = (ListView) findViewById(R.id.speedviollistdetails);
		userprefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		// The static flags are reset here because they keep whatever values an earlier instance of
		// this activity left in them.
		retryshowing = false;
		mylist = new ArrayList<HashMap<String, String>>();
		gotallvalue = false;
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.showalpha);
		pagellbottom = (LinearLayout) findViewById(R.id.ssllpagebottom);
		sstablesumm = (TableLayout) findViewById(R.id.tripsummaintable);
		ssarrow = (ImageView) findViewById(R.id.ssarrowimg);
		pageprev = (ImageView) findViewById(R.id.sspageprevimg);
		pagelast = (ImageView) findViewById(R.id.sspagelastimg);
		pagefirst = (ImageView) findViewById(R.id.sspagefirstimg);
		pagenext = (ImageView) findViewById(R.id.sspagenextimg);
		pageno = (TextView) findViewById(R.id.sspagenotxt);
		svvno = (TextView) findViewById(R.id.svvno);
		svvtype = (TextView) findViewById(R.id.svvtype);
		svdname = (TextView) findViewById(R.id.svdname);
		svtotcases = (TextView) findViewById(R.id.svtotcases);
		progresstext = (TextView) findViewById(R.id.ssprogresstxt);
		progressbar = (ProgressBar) findViewById(R.id.ssprogressbar1);
		progressbar.setVisibility(View.INVISIBLE);
		progresstext.setVisibility(View.INVISIBLE);

		translateanim = AnimationUtils.loadAnimation(context,
				R.anim.animtranslate);
		pagellbottom.setVisibility(View.GONE);

		// Turns the row position on the current page into an index in mylist. With 10 rows per
		// page, page 3 and position 4 give index 24. That record's speed, location and coordinates
		// are passed to the map screen.
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				showToast(getResources().getString(R.string.plottingonmap));
				int listno=(currpage-1)*BackgroundService.displayitems+position;
				Intent onlymap=new Intent(context,OnlyMapActivity.class);
				onlymap.putExtra("type",0);
				onlymap.putExtra("speed", mylist.get(listno).get("speed"));
				onlymap.putExtra("location", mylist.get(listno).get("location"));
				onlymap.putExtra("latt", mylist.get(listno).get("latitude"));
				onlymap.putExtra("lonn", mylist.get(listno).get("longitude"));
				onlymap.putExtra("heading", getResources().getString(R.string.speedviolationmap));
				startActivity(onlymap);
				
				return true;
			}
		});

		// runup hides the summary table once the upward animation has played. It is posted for the
		// animation's duration plus 50 ms.
		final Handler lateup = new Handler();
		final Runnable runup = new Runnable() {
			public void run() {
				sstablesumm.setVisibility(View.GONE);

			}
		};

		final Animation uptransanim = AnimationUtils.loadAnimation(context,
				R.anim.uptranslate);
		final Animation downtransanim = AnimationUtils.loadAnimation(context,
				R.anim.downtranslate);

		// The tag holds the summary state: "up" means the table is shown and the next click hides
		// it.
		ssarrow.setTag("up");

		ssarrow.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(15);
				if (ssarrow.getTag().equals("up")) {
					ssarrow.setTag("down");
					ssarrow.setImageResource(R.drawable.arrowdown1);
					sstablesumm.startAnimation(uptransanim);
					ssarrow.startAnimation(uptransanim);
					lateup.postDelayed(runup, uptransanim.getDuration() + 50);

				} else {
					// Removing the pending hide stops a quick up-then-down from hiding the table
					// right after it was shown again.
					lateup.removeCallbacks(runup);
					ssarrow.setTag("up");
					ssarrow.setImageResource(R.drawable.arrowup1);
					sstablesumm.startAnimation(downtransanim);
					ssarrow.startAnimation(downtransanim);
					sstablesumm.setVisibility(View.VISIBLE);

				}
			}
		});
		// Each paging button keeps currpage within 1..totalpages and shows the slice from
		// (currpage-1)*displayitems up to an exclusive end. First and previous use a full page as
		// the end, since every page before the last is full. Last and next cap the end at
		// mylist.size().
		pagefirst.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(currpage>1)
				{
					currpage=1;
					pageloadadapter((currpage-1)*BackgroundService.displayitems, currpage*BackgroundService.displayitems, currpage);
				}				
			}
		});
		pagelast.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(currpage<totalpages)
				{
					currpage=totalpages;
					pageloadadapter((currpage-1)*BackgroundService.displayitems, mylist.size(), currpage);
				}				
			}
		});
		pageprev.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(currpage>1)
				{
					currpage=currpage-1;					
					pageloadadapter((currpage-1)*BackgroundService.displayitems, currpage*BackgroundService.displayitems, currpage);
				}				

			}
		});
		pagenext.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				if(currpage<totalpages)
				{
					currpage=currpage+1;				
					int lastind=0;
					// Example with 25 records and 10 per page: moving to page 3, 30 is not below
					// 25, so the end is 25 and the page shows records 20 to 24.
					if(currpage*BackgroundService.displayitems<mylist.size())
						lastind=currpage*BackgroundService.displayitems;
					else
						lastind=mylist.size();
					pageloadadapter((currpage-1)*BackgroundService.displayitems, lastind, currpage);
				}					
			}
		});

		// The dialog is shown before vibe is assigned. vibe is used only by the arrow click, which
		// cannot happen until onCreate has returned.
		ShowTable().show();
		vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.showtablemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the show-table item does anything: it builds and opens a fresh criteria dialog. Every
	 * item, handled or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menushowtable:
			ShowTable().show();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Reads the screen size again and resizes an open message dialog to four fifths of the new
	 * width; for example, 1280 wide gives 1024. An open retry dialog is not resized.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
		if (showmsgg != null)
			if (showmsgg.isShowing()) {
				android.view.WindowManager.LayoutParams lp = showmsgg.getWindow()
						.getAttributes();
				lp.width = Measuredwidth - (Measuredwidth / 5);
				showmsgg.getWindow().setAttributes(lp);

			}

	}

	/**
	 * Clearing iforeground makes the handler drop messages and retry prompts while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		iforeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		iforeground = true;
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
	}

	/**
	 * Removes a pending deferred bind so it cannot run after destruction. Then it dismisses the
	 * criteria dialog, unregisters from the service and unbinds.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("SpeedViolation", "Destroyed");
		delaybind.removeCallbacks(rundelaybind);
		showtable.dismiss();
		doUnbindService();

	}

	/**
	 * With 25 records and 10 per page, 25 % 10 is 5, so there are 3 pages, the label reads "1/3"
	 * and the first 10 rows are shown. Exactly 20 records give 2 pages. With one page or fewer,
	 * the paging bar is hidden and the whole list is shown.
	 */
	void refreshadapter() {
		listsize = mylist.size();
		if(listsize>BackgroundService.displayitems)
		{
			pagellbottom.setVisibility(View.VISIBLE);
			if(listsize%BackgroundService.displayitems>0)
				totalpages=(listsize/BackgroundService.displayitems)+1;
			else
				totalpages=listsize/BackgroundService.displayitems;
			pageno.setText("1/"+totalpages);
			currpage=1;
			pagellbottom.startAnimation(translateanim);
			mSchedule = new SimpleAdapter(context, mylist.subList(0, BackgroundService.displayitems),
					R.layout.speedviolationchild, new String[] { "sno", "datetime",
						"location", "speed" }, new int[] { R.id.svsno,
							R.id.svdatetime, R.id.svlocation, R.id.svspeed });
		}
		else
		{
			currpage=1;
			pagellbottom.setVisibility(View.GONE);
			mSchedule = new SimpleAdapter(context, mylist,
					R.layout.speedviolationchild, new String[] { "sno", "datetime",
						"location", "speed" }, new int[] { R.id.svsno,
							R.id.svdatetime, R.id.svlocation, R.id.svspeed });
		}

		list.setAdapter(mSchedule);

		// Loading counts as complete when the number of records held equals the reported total.
		// The "complete" text is then cleared 3 s later by runsetprogressinvisible. If the count
		// never reaches the total, the spinner stays visible.
		if (listsize == totrecords) {
			progresstext.setVisibility(View.VISIBLE);
			progresstext.setText(getResources().getString(R.string.loadingcomplete));
			progressbar.setVisibility(View.INVISIBLE);
			handleprogress.postDelayed(runsetprogressinvisible, 3000);
		} else {
			progresstext.setVisibility(View.VISIBLE);
			progresstext.setText(getResources().getString(R.string.stillloadingdata));
			progressbar.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * start is inclusive and end is exclusive. Callers must keep 0 <= start <= end <=
	 * mylist.size(), or subList throws.
	 */
	private void pageloadadapter(int start, int end, int pgno)
	{
		pageno.setText(""+pgno+"/"+totalpages);
		mSchedule = new SimpleAdapter(context, mylist.subList(start, end),
				R.layout.speedviolationchild, new String[] { "sno", "datetime",
				"location", "speed" }, new int[] { R.id.svsno,
					R.id.svdatetime, R.id.svlocation, R.id.svspeed });

		list.setAdapter(mSchedule);
	}

	final Handler handleprogress = new Handler();

	/**
	 * Hides the spinner and empties the status text, 3 s after refreshadapter reports that loading
	 * is complete.
	 */
	final Runnable runsetprogressinvisible = new Runnable() {

		public void run() {
			progressbar.setVisibility(View.INVISIBLE);
			progresstext.setText("");
			progresstext.setVisibility(View.INVISIBLE);
		}
	};

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Builds a new untitled dialog on each call, four fifths of Measuredwidth wide. It is kept in
	 * showmsgg so onConfigurationChanged can resize the most recent one. The caller must call
	 * show().
	 */
	public Dialog Showmsg(String message) {
		showmsgg = new Dialog(context, R.style.RunesDialog);
		// Removes title bar
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsgg.setContentView(R.layout.showmsgdial);

		android.view.WindowManager.LayoutParams lp = showmsgg.getWindow()
				.getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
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

	/**
	 * dialogonceshow is cleared only when a query is sent. Until then, any focus change finishes
	 * the activity, so leaving the criteria dialog without sending a query closes this screen.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		if (dialogonceshow) {
			finish();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds the criteria dialog: speed limits come from R.array.speedlimits, vehicles from
	 * BackgroundService.taxis, and the from-time starts at midnight. With no vehicles loaded, it
	 * opens LoginActivity and finishes. For a restricted subuser, the from date and time start at
	 * the subuser's rounded date. The caller must call show().
	 */
	public Dialog ShowTable() {
		showtable = new Dialog(context, R.style.RunesDialog);
		// Removes title bar
		showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showtable.setContentView(R.layout.showtabledialog);

		Button show = (Button) showtable
				.findViewById(R.id.showtabledialshowbut);
		TextView heading = (TextView) showtable.findViewById(R.id.showtableheading);
		heading.setText(getResources().getString(R.string.speedviolation));
		TextView view = (TextView) showtable.findViewById(R.id.showtablespeed);
		TextView view1 = (TextView) showtable.findViewById(R.id.showtablevehnotxt);
		final Spinner speedspin = (Spinner) showtable.findViewById(R.id.showtablespeedspinner);
		LinearLayout orderll=(LinearLayout)showtable.findViewById(R.id.showtableorderll);
		vehnospinner = (Spinner) showtable
				.findViewById(R.id.showtablevehnospinner);
		orderll.setVisibility(View.GONE);
		fromtimepick = (TimePicker) showtable.findViewById(R.id.showtabletimefrom);
		fromtimepick.setIs24HourView(false);
		fromtimepick.setCurrentHour(0);
		fromtimepick.setCurrentMinute(0);

		totimepick = (TimePicker) showtable.findViewById(R.id.showtabletimeto);
		totimepick.setIs24HourView(false);

		fromdatepick = (DatePicker) showtable.findViewById(R.id.showtabledatefrom);
		todatepick = (DatePicker) showtable.findViewById(R.id.showtabledateto);

		// setting dropdownlist for speed limits
		List<String> speedlist = new ArrayList<String>();
		String[] speedarray = getResources().getStringArray(R.array.speedlimits);
		for (int iop = 0; iop < speedarray.length; iop++) {
			speedlist.add(iop, speedarray[iop]);
		}

		ArrayAdapter<String> speeddataAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, speedlist);
		speeddataAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speedspin.setAdapter(speeddataAdapter);

		// spinner if vehicles are loaded
		if (!BackgroundService.taxis.isEmpty()) {

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					context, android.R.layout.simple_spinner_item,
					BackgroundService.taxis);

			// Drop down layout style - list view with radio button
			dataAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			vehnospinner.setAdapter(dataAdapter);
		} else {
			Log.w("SpeedViolation", "called again");
			showToast(getResources().getString(R.string.failedtoloadvehiclelistrdirectingtologin));
			Intent i = new Intent(context, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			showtable.dismiss();
			finish();
		}

		// checking subuser conditions
		if (userprefs.contains(PREF_SUBUSERACCESSALL)) {
			if (userprefs.getString(PREF_SUBUSERACCESSALL, "yes")
					.equalsIgnoreCase("no")) {
				String subuserdate = userprefs.getString(PREF_SUBUSERADDDATE,
						"1/1/1995 0:0:0 AM");
				// The stored value must match this 12-hour pattern with AM/PM. If parsing fails,
				// userdate is now, so the restriction holds from now on.
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm:ss a", Locale.US);
				subuserrestricted = true;
				try {
					userdate = dateformat.parse(subuserdate);
				} catch (Exception e1) {
					e1.printStackTrace();
					userdate = new Date();
				}
				if (userdate != null) {
					long millis = userdate.getTime();
					Log.v("Showtable", "millis before=" + millis);

					// Rounds up to the next whole minute. For example, 10:15:30 leaves a remainder
					// of 30000 and becomes 10:16:00. An exact minute such as 10:15:00 leaves 0 and
					// still moves on to 10:16:00.
					long addmillis = (millis % (60000));
					millis = millis + 60000 - addmillis;// setting to next minute

					Log.v("Showtable", "millis after=" + millis + " added="
							+ addmillis);
					userdate.setTime(millis);

					// Date.getYear counts years from 1900, and getMonth is zero-based, which is
					// what DatePicker.init expects.
					fromdatepick.init(userdate.getYear() + 1900,
							userdate.getMonth(), userdate.getDate(), null);
					fromtimepick.setCurrentHour(userdate.getHours());
					fromtimepick.setCurrentMinute(userdate.getMinutes());
					Log.i("Alltrips", "table subuser date set");
				} else {
					Log.i("Alltrips", "table subuser date NOT set");
				}

			} else
				subuserrestricted = false;
		}

		show.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {


				// A choice counts as missing while either spinner still holds the "-Select-"
				// entry.
				if (vehnospinner.getSelectedItem().equals("-Select-")) {
					// Show Toast message if vehicleno not selected
					showToast(getResources().getString(R.string.plzselectavehicle));

				} else if (speedspin.getSelectedItem().equals("-Select-")) {
					showToast(getResources().getString(R.string.plzselectaspeedvalue));
				} else {
					String vehno = vehnospinner.getSelectedItem().toString();
					// Picker months are zero-based, hence the +1. The day and month are not
					// zero-padded, which the MM/dd pattern still parses.
					String fromdate = (fromdatepick.getMonth() + 1) + "/"
							+ fromdatepick.getDayOfMonth() + "/"
							+ fromdatepick.getYear();
					String todate = (todatepick.getMonth() + 1) + "/"
							+ todatepick.getDayOfMonth() + "/"
							+ todatepick.getYear();
					// getCurrentHour returns 0-23 even in 12-hour view, which matches the HH field
					// in the parse pattern.
					String fromtime = fromtimepick.getCurrentHour() + ":"
							+ fromtimepick.getCurrentMinute() + ":00";
					String totime = totimepick.getCurrentHour() + ":"
							+ totimepick.getCurrentMinute() + ":00";
					String speedvalue = speedspin.getSelectedItem().toString();
					int ii = 0;
					SimpleDateFormat smm = new SimpleDateFormat(
							"MM/dd/yyyy HH:mm:ss", Locale.US);
					try {
						Date dfrom = smm.parse(fromdate + " " + fromtime);
						Date dto = smm.parse(todate + " " + totime);
						// ii is negative only when the from time is strictly before the to time.
						// If parsing fails, ii stays 0 and the range is rejected.
						ii = dfrom.compareTo(dto);

					} catch (ParseException e) {
						e.printStackTrace();
					}

					// a restricted subuser may not start before the subuser date

					if (ii < 0) {

						if (subuserrestricted) {
							int ioi = 0;
							try {

								Date dfrom = smm.parse(fromdate + " "
										+ fromtime);

								// ioi <= 0 means the from time is at or after the rounded subuser
								// date. Otherwise the pickers are moved back to that date and the
								// query is refused.
								ioi = userdate.compareTo(dfrom);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							if (!(ioi > 0)) {
								showToast(vehno + ", " + speedvalue + ","
										+ fromdate + ", " + fromtime + ", "
										+ todate + ", " + totime);
								showtable.dismiss();

								// Clearing gotallvalue makes the first reply replace the old
								// results. Clearing dialogonceshow stops the coming focus change
								// from finishing the activity.
								gotallvalue = false;
								dialogonceshow = false;
								// Request fields, in order: device id, the "$VTSTripSV" command,
								// device id again, vehicle, speed limit, from date-time, to
								// date-time, and the stored username, ending with ")". It travels
								// under the "Sending" key.
								sendMessageToService(BackgroundService.device_id + ",$VTSTripSV,"
										+ BackgroundService.device_id + "," + vehno + ","
										+ speedvalue + "," + fromdate + " " + fromtime + ","
										+ todate + " " + totime + ","
										+ userprefs.getString(PREF_USERNAME, "") + ")");
								// The loading dialog stays up until the MSG_SPEEDVIOLINFO reply
								// dismisses it.
								loadingg().show();
								pagellbottom.startAnimation(translateanim);
							} else {
								fromdatepick.init(userdate.getYear() + 1900,
										userdate.getMonth(),
										userdate.getDate(), null);
								fromtimepick.setCurrentHour(userdate.getHours());
								fromtimepick.setCurrentMinute(userdate.getMinutes());
								showToast(getResources().getString(R.string.sorrythisfeatureisnotavailabletoyou));
							}
						} else {
							showToast(vehno + ", " + speedvalue + ","
									+ fromdate + ", " + fromtime + ", "
									+ todate + ", " + totime);
							showtable.dismiss();
							gotallvalue = false;
							dialogonceshow = false;
							sendMessageToService(BackgroundService.device_id + ",$VTSTripSV,"
									+ BackgroundService.device_id + "," + vehno + ","
									+ speedvalue + "," + fromdate + " " + fromtime + ","
									+ todate + " " + totime + ","
									+ userprefs.getString(PREF_USERNAME, "") + ")");
							loadingg().show();
							pagellbottom.startAnimation(translateanim);
						}

					} else {
						showToast(getResources().getString(R.string.thedatetimefromcannotbegreater));
					}

				}
			}
		});
		return showtable;
	}
	/**
	 * Creates a new progress dialog and keeps it in loading, which the info handler later
	 * dismisses. The caller must call show().
	 */
	public Dialog loadingg() {
		loading = new Dialog(context, R.style.RunesDialog);
		// Removes title bar
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);

		loading.setContentView(R.layout.progressdial);
		return loading;
	}
	/**
	 * Set by ShowTable from the stored subuser settings and read by the Show button to limit how
	 * early the from time may be.
	 */
	boolean subuserrestricted = false;
	Date userdate = null;

	/**
	 * The width is the shorter screen side minus a sixth of it; a 720x1280 screen gives 600.
	 * retryshowing is set as soon as the dialog is built, so the caller must show it, or no later
	 * retry dialog will open.
	 */
	public Dialog CreateAlertRetryNW(String title, String message) {

		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);

		LayoutParams lp = retryconn.getWindow().getAttributes();
		int shorterside = 0;
		if (Measuredwidth <= Measuredheight)
			shorterside = Measuredwidth;
		else
			shorterside = Measuredheight;
		lp.width = shorterside - (shorterside / 6);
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

				// Sends a bare MSG_RETRYCONN only when bound and connected. After a successful
				// send, stopsending is reset 5 s later. If the send fails or is skipped, no reset
				// is posted.
				if (mIsBound) {
					Log.i("SpeedViolation","Sendtoservice misbound true");
					if (mService != null) {

						try {
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("SpeedViolation","Sendtoservice trying to send retry conn");

							final android.os.Handler delayretryset = new android.os.Handler();
							delayretryset.postDelayed(rundelaysetretryvalue,5000);
						} catch (RemoteException e) {
							Log.e("SpeedViolation",
									"retry Sending error ->" + e);
						}
					} else {
						Log.w("SpeedViolation","Sendtoservice mservice null");
					}
				} else {
					Log.w("SpeedViolation","Sendtoservice misbound false");
				}

			}
		});
		// Cancel sends nothing to the service. It only schedules the stopsending reset and lets a
		// later retry dialog open.
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// reset stopsending to 0 after 5 seconds
				final android.os.Handler delayretryset = new android.os.Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryconn.dismiss();
				retryshowing = false;

			}
		});
		// The back key or a touch outside cancels the dialog, which does what cancel does.
		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {

			// Unlike the buttons, this listener does not dismiss the dialog itself, because
			// cancellation has already closed it.
			public void onCancel(DialogInterface dialog) {
				final android.os.Handler delayretryset = new android.os.Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryshowing = false;
			}
		});
		return retryconn;
	}
}
