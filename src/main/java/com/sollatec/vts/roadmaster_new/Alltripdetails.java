/*
 * Shows a paged list of per-vehicle trip rows for a chosen date and time range, fetched through
 * BackgroundService. onCreate starts or binds the service and opens the range dialog from
 * ShowTable. Its show button sends a $VTSAlltrip request string to the service and opens a loading
 * dialog. Replies reach IncomingHandler through mMessenger, which splits each '|'-separated reply
 * into rows in mylist and calls refreshadapter to fill the ListView one page of
 * BackgroundService.displayitems rows at a time; the page buttons then call pageloadadapter for
 * other slices. The static flags gotalltrip, retryshowing and iforeground, together with
 * BackgroundService.stopsending, tie the handler, the dialogs and the lifecycle callbacks
 * together.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import java.util.Locale;
import java.util.StringTokenizer;

public class Alltripdetails extends Activity {

	static InputStream nis;
	static OutputStream nos;
	static Socket nsocket;
	static RelativeLayout rlbot;

	Animation fadeanimation;
	
	Button viewmap,show;
	static TextView mmssgg;

	Context context;
	ListView list;
	TableLayout tripinfotable;

	Animation fadeAnimation, translateanim;
	LinearLayout pagellbottom;
	ImageView pagefirst, pagelast, pageprev, pagenext;
	TextView pageno;
	/**
	 * currpage is 1-based; totalpages is recomputed in refreshadapter, and each page button checks
	 * these bounds before moving so currpage stays within 1 to totalpages.
	 */
	int totalpages = 1, currpage = 1, listsize = 0;
	private static final String PREF_USERNAME = "PREF_USERNAME";
	
	SharedPreferences userprefs;
	private static final String USER_PREFS = "USER_PREFS";

	/**
	 * One map per vehicle row, keyed by the same eight names the adapters bind to row views; it is
	 * cleared when the first MSG_ALLTRIP after a new request arrives, and later replies append to
	 * it.
	 */
	ArrayList<HashMap<String, String>> mylist;
	HashMap<String, String> map;

	SimpleAdapter mSchedule;
	/**
	 * totrecords comes from the first reply of a request and is compared with the row count in
	 * refreshadapter; Measuredwidth and Measuredheight are the screen size read in onResume and
	 * onConfigurationChanged, used to size the dialogs, and are 0 until one of those has run.
	 */
	int totrecords = 0, Measuredwidth = 0, Measuredheight = 0;
	static ProgressBar prog;Vibrator vibe;
	 MediaPlayer mp,mp1,mp2;
/**
 * Static, so it survives across instances; false means the next MSG_ALLTRIP is the first of a
 * request and must read the header record and reset mylist.
 */
static boolean gotalltrip = false;
	static ImageView idown, iup;
	Dialog loading;
	/**
	 * True between onCreate or onResume and onPause; IncomingHandler uses it to drop message and
	 * retry dialogs while the activity is not in front.
	 */
	static boolean iforeground;
	
	static boolean retryshowing=false;
	Messenger mService = null;
	/**
	 * mIsBound turns true as soon as bindService is called, while mService stays null until
	 * onServiceConnected runs, so senders must check both.
	 */
	boolean mIsBound;
	BackgroundService backservice = null;
	static Intent backserviceintent;

	/**
	 * The handler is created on the main thread during construction, so every service reply runs
	 * on the UI thread and can touch views directly.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Registers with the service (MSG_REGISTER_CLIENT) and passes mMessenger in replyTo, so the service can
	 * send back MSG_ALLTRIP, MSG_SHOWMSG and MSG_RETRYCONN.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service != null) {
				Log.v("AllTripdetails", "Service comnn binder-> not null"
						+ service);
				// Messages sent through this Messenger go to the service's handler.
				mService = new Messenger(service);
			} else
				Log.e("AllTripdetails", "Service comnn binder-> null");
			Log.i("AllTripdetails", "mConnection");
			try {
				// register this client with the service
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// Registration must come before the service has a replyTo to answer on; a
				// RemoteException here is swallowed without any log.
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mIsBound is left true, so sendMessageToService logs "mservice null" until a later
			// connection sets mService again.
			mService = null;

			Log.w("AllTripdetails", "ServiceDisconnected");
		}
	};
	/**
	 * Posted 1500 ms after startService in CheckIfServiceIsRunning so binding follows the start;
	 * onDestroy removes it so a destroyed activity does not bind.
	 */
	final Runnable rundelaybind = new Runnable() {
		public void run() {
			Log.v("AllTripdetails", "binding Service");
			doBindService();
		}
	};
	final Handler delaybind = new Handler();
	/**
	 * BackgroundService.stopsending is set back to 0 five seconds after retry or cancel is
	 * pressed, or the retry dialog is cancelled.
	 */
	final Runnable rundelaysetretryvalue = new Runnable() {
		public void run() {
			Log.v("AllTripdetails", "delay retry set false");
			BackgroundService.stopsending=0;
		}
	};

	/**
	 * Both paths end in doBindService: at once when BackgroundService.isRunning() is true,
	 * otherwise after startService and the 1500 ms delay; backserviceintent must already be set,
	 * which onCreate does just before calling this.
	 */
	private void CheckIfServiceIsRunning() {
		// If the service is running when the activity starts, we want to
		// automatically bind to it.
		if (BackgroundService.isRunning()) {
			Log.v("AllTripdetails", "binding Service");
			doBindService();
		} else {
			Log.v("AllTripdetails", "Starting Service");
			startService(backserviceintent);
			delaybind.postDelayed(rundelaybind, 1500);
		}
	}

	/**
	 * The text goes under the key "Sending" in a MSG_SENDSTATUS message. It is only logged and dropped
	 * when the service is not bound or not yet connected.
	 */
	private void sendMessageToService(String valuetosend) {

		if (mIsBound) {
			Log.i("AllTripdetails", "Sendtoservice misbound true");
			if (mService != null) {
				try {
					Bundle b = new Bundle();
					b.putString("Sending", valuetosend);
					Message msg = Message
							.obtain(null, BackgroundService.MSG_SENDSTATUS);
					msg.setData(b);
					mService.send(msg);
					Log.i("AllTripdetails", "Sendtoservice trying to send");
				} catch (RemoteException e) {
					Log.e("AllTripdetails", "Sending error ->" + e);
				}
			} else {
				Log.w("AllTripdetails", "Sendtoservice mservice null");
			}
		} else {
			Log.w("AllTripdetails", "Sendtoservice misbound false");
		}
	}

	void doBindService() {
		Log.i("AllTripdetails", "Binding Service");

		bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;

	}

	/**
	 * Sends an unregister message (MSG_UNREGISTER_CLIENT) with the same replyTo before unbinding.
	 */
	void doUnbindService() {
		// Unregistering needs a connected mService, but unbindService is still called when it is
		// null, and mIsBound is cleared so a second call does nothing.
		if (mIsBound) {

			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			Log.i("AllTripdetails", "UnBinding Service");
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Handles service replies: MSG_ALLTRIP carries trip data, MSG_SHOWMSG shows a message, and MSG_RETRYCONN offers a
	 * connection retry.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BackgroundService.MSG_ALLTRIP:
				// Each record is ten '|'-separated tokens: a skipped field, "totc,radc", vehicle
				// number, vehicle type, driver name, driver mobile, distance, max speed, speed
				// violations and a skipped field, e.g. "A|12,0|V1|Car|D|M|105|80|3|Z".
				// StringTokenizer returns no empty tokens, so an empty field between two '|'
				// shifts the later fields of that record left.
				String recdata = msg.getData().getString("alltrip");
				Log.w("Alltrips", "Got alltrips data...");

				StringTokenizer tokensm = new StringTokenizer(recdata, "|");

				String tpsno = "", tpvno = "", tpvtype = "", tpdname = "", tpdmob = "", tpdisttrav = "", tpmaxspd = "", tpspeedviol = "";
				
				// Only the first message after a request reads the first record here, taking totc
				// as the total count and clearing mylist; all other records, in this message and
				// in later ones, go through the loop below.
				if(!gotalltrip){
					if (tokensm.hasMoreTokens()) {
						tokensm.nextToken(); // leading field is skipped
					}
					if (tokensm.hasMoreTokens()) {
						String countss = tokensm.nextToken();
						StringTokenizer cc = new StringTokenizer(countss, ",");

						// On a NumberFormatException the value not yet parsed stays 0, e.g. "12,x"
						// keeps totc 12 and gives radc 0.
						int totc = 0, radc = 0;
						try {
							if (cc.hasMoreTokens())
								totc = Integer.parseInt(cc.nextToken());
							if (cc.hasMoreTokens())
								radc = Integer.parseInt(cc.nextToken());
						} catch (NumberFormatException n) {
							Log.e("Alltripdetails", "" + n);
						}
						// "12,0" gives sno "1" and "12,4" gives "5".
						tpsno = "" + (radc + 1);
						totrecords = totc;
						showToast(getResources().getString(R.string.totalvehicles)+": "+totc);

					}
					if (tokensm.hasMoreTokens()) {
						tpvno = tokensm.nextToken();
					}
					if (tokensm.hasMoreTokens()) {
						tpvtype = tokensm.nextToken();
					}
					if (tokensm.hasMoreTokens()) {
						tpdname = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpdmob = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpdisttrav = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpmaxspd = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpspeedviol = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tokensm.nextToken();	// trailing field is skipped
					}
					
					mylist.clear();

					map = new HashMap<String, String>();
					map.put("sno", tpsno);
					map.put("vehicleno", tpvno);
					map.put("vehicletype", tpvtype);
					map.put("dname", tpdname);
					map.put("dmobno", tpdmob);
					map.put("disttravelled", tpdisttrav);
					map.put("maxspeed", tpmaxspd);
					map.put("speedviolation", tpspeedviol);

					mylist.add(map);
					// Shows the first row before the loop runs; refreshadapter is called again
					// after the loop with the full list.
					refreshadapter();
					
					gotalltrip=true;
				}
				// Each pass consumes up to ten tokens as one record; the fields are reset first so
				// a short final record leaves its missing fields empty instead of repeating the
				// previous row's values.
				while (tokensm.hasMoreTokens()) {
					tpsno = "";
					tpvno = "";
					tpvtype = "";
					tpdname = "";
					tpdmob = "";
					tpdisttrav = "";
					tpmaxspd = "";
					tpspeedviol = "";
					
					if (tokensm.hasMoreTokens()) {
						tokensm.nextToken(); // leading field is skipped
					}
					if (tokensm.hasMoreTokens()) {
						String countss = tokensm.nextToken();
						StringTokenizer cc = new StringTokenizer(countss, ",");

						int  radc = 0;
						try {
							if (cc.hasMoreTokens())
								Integer.parseInt(cc.nextToken());
							if (cc.hasMoreTokens())
								radc = Integer.parseInt(cc.nextToken());
						} catch (NumberFormatException n) {
							Log.e("Alltripdetails", "" + n);
						}
						tpsno = "" + (radc + 1);
					}
					if (tokensm.hasMoreTokens()) {
						tpvno = tokensm.nextToken();
					}
					if (tokensm.hasMoreTokens()) {
						tpvtype = tokensm.nextToken();
					}
					if (tokensm.hasMoreTokens()) {
						tpdname = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpdmob = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpdisttrav = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpmaxspd = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tpspeedviol = tokensm.nextToken();
					}

					if (tokensm.hasMoreTokens()) {
						tokensm.nextToken();	// trailing field is skipped
					}

					map = new HashMap<String, String>();
					map.put("sno", tpsno);
					map.put("vehicleno", tpvno);
					map.put("vehicletype", tpvtype);
					map.put("dname", tpdname);
					map.put("dmobno", tpdmob);
					map.put("disttravelled", tpdisttrav);
					map.put("maxspeed", tpmaxspd);
					map.put("speedviolation", tpspeedviol);

					mylist.add(map);
				}
				// refreshadapter rebuilds the adapter and returns to page 1 after every reply, so
				// a user on a later page is moved back when more rows arrive.
				refreshadapter();
				// loading is the dialog built by loadingg when the request was sent; it is
				// dismissed after every MSG_ALLTRIP, so later replies arrive with no dialog open.
				loading.dismiss();
				
				break;
			case BackgroundService.MSG_SHOWMSG:

				// While the activity is in the background, MSG_SHOWMSG and MSG_RETRYCONN are dropped, not
				// queued.
				if (iforeground) {
					Log.v("AllTripdetails", "Message dispalyed");
					// Showmsg builds a new dialog each time and keeps it in showmsgg so
					// onConfigurationChanged can resize it.
					Dialog di = Showmsg(msg.getData().getString("showmsg"));
					di.show();
				} else {
					Log.v("AllTripdetails", "Message not dispalyed");
				}
				break;
				
			case BackgroundService.MSG_RETRYCONN:

				if (iforeground) {
					Log.v("AllTripdetails", "Retry conn dispalyed");
					// retryshowing keeps retry dialogs from stacking. It is set when a dialog is
					// built and cleared by either of its buttons or by cancelling it.
					if (!retryshowing){
					Dialog diw = CreateAlertRetryNW(getResources().getString(R.string.connectionerror),msg.getData().getString("retryconn"));
					diw.show();
					}
				} else {
					Log.v("AllTripdetails", "Retry Conn dispalyed");
				}
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView, and the custom title layout
		// can only be set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.allvehicledetails);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		
		 TextView titlebar=(TextView)findViewById(R.id.titlebartitle);
		 titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+BackgroundService.versionname);
		 titlebar.setSelected(true);

		context = this;

		// These static flags are reset here because a previous instance may have left them
		// changed.
		iforeground=true;
		retryshowing=false;
		dialogonceshow=true;
		
		backserviceintent = new Intent(getApplicationContext(),
				BackgroundService.class);
		// Binding completes asynchronously on the main thread, so no reply can be handled before
		// onCreate has created mylist and the views below.
		CheckIfServiceIsRunning();

		list = (ListView) findViewById(R.id.tripalllistdetails);
		userprefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);

		mylist = new ArrayList<HashMap<String, String>>();
		
		ImageView img_setting = (ImageView) findViewById(R.id.imageView222);

		img_setting.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{openOptionsMenu();

				
			}
		});
			
		gotalltrip=false;
		fadeAnimation = AnimationUtils.loadAnimation(Alltripdetails.this,R.anim.showalpha);

		pagellbottom = (LinearLayout) findViewById(R.id.ssllpagebottom);
		pageprev = (ImageView) findViewById(R.id.sspageprevimg);
		pagelast = (ImageView) findViewById(R.id.sspagelastimg);
		pagefirst = (ImageView) findViewById(R.id.sspagefirstimg);
		pagenext = (ImageView) findViewById(R.id.sspagenextimg);
		pageno = (TextView) findViewById(R.id.sspagenotxt);

		translateanim = AnimationUtils.loadAnimation(context,
				R.anim.animtranslate);
		// The page bar stays hidden until refreshadapter finds more than displayitems rows.
		pagellbottom.setVisibility(View.GONE);

		// currpage above 1 means totalpages above 1, so the list holds more than displayitems rows
		// and the first slice end fits inside it.
		pagefirst.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currpage > 1) {
					currpage = 1;
					pageloadadapter((currpage - 1) * BackgroundService.displayitems, (currpage)
									* BackgroundService.displayitems,
							currpage);
				}
			}
		});

		// The last page runs from (totalpages-1)*displayitems to the end of the list, e.g. 23 rows
		// at 10 per page gives indices 20 to 22.
		pagelast.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currpage < totalpages) {
					currpage = totalpages;
					pageloadadapter((currpage - 1) * BackgroundService.displayitems, mylist
									.size(), currpage);
				}
			}
		});

		// After stepping back currpage is below totalpages, so a full page of rows exists and the
		// end index needs no clipping.
		pageprev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currpage > 1) {
					currpage--;
					pageloadadapter((currpage - 1) * BackgroundService.displayitems, (currpage)
									* BackgroundService.displayitems,
							currpage);
				}
			}
		});

		pagenext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currpage < totalpages) {
					int last;
					currpage++;
					// The end is clipped to the list size, e.g. 23 rows at 10 per page moving to
					// page 3 gives 30, which is not below 23, so last becomes 23.
					if ((currpage) * BackgroundService.displayitems < mylist.size()) {
						last = (currpage) * BackgroundService.displayitems;
					} else {
						last = mylist.size();
					}
					pageloadadapter((currpage - 1) * BackgroundService.displayitems, last,
							currpage);
				}
			}
		});

		// The range dialog opens at once; the list stays empty until a request is sent from it.
		ShowTable().show();
		
		vibe = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.showtablemenu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Reopens the range dialog; ShowTable builds a fresh dialog and resets the sub-user date
		// state each time.
		case R.id.menushowtable:
			ShowTable().show();
			break;
		default:
			break;
		}

		// Returns true for every item, including unknown ones.
		return true;
	}

	/**
	 * Android calls this only for configuration changes the activity handles itself; only an open
	 * showmsgg is resized, to four fifths of the new width, e.g. 1280 gives 1024, while an open
	 * retry dialog keeps its width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
				
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
    int width = d.getWidth();
    int height = d.getHeight();
	    
	    Measuredwidth = width;
	    Measuredheight = height;

		if (showmsgg != null) {
			if (showmsgg.isShowing()) {
				LayoutParams lp = showmsgg.getWindow().getAttributes();
				lp.width = Measuredwidth - (Measuredwidth / 5);
				showmsgg.getWindow().setAttributes(lp);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until onResume, IncomingHandler drops MSG_SHOWMSG and MSG_RETRYCONN.
		iforeground=false;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		iforeground=true;
		
		// Reads the screen size again so dialogs built after resuming fit the current orientation.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		
		Measuredwidth = width;
		Measuredheight = height;
		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.v("AllTripdetails", "Destroyed");
		// The pending delayed bind is removed before unbinding so it cannot bind again after this
		// activity is gone.
		delaybind.removeCallbacks(rundelaybind);
		doUnbindService();
	}

	/**
	 * When listsize exceeds displayitems, totalpages is the rounded-up quotient: 23 rows at 10 per
	 * page gives 2 with remainder 3, so 3 pages; 20 rows gives exactly 2.
	 */
	void refreshadapter() {

		listsize = mylist.size();

		if (listsize > BackgroundService.displayitems) {
			pagellbottom.setVisibility(View.VISIBLE);
			if (listsize % BackgroundService.displayitems > 0) {
				totalpages = (listsize / BackgroundService.displayitems) + 1;
			} else {
				totalpages = listsize / BackgroundService.displayitems;
			}
			pageno.setText("1/" + totalpages);
			currpage = 1;

			pagellbottom.startAnimation(translateanim);

			
			// The first page is subList(0, displayitems), a view backed by mylist, so the adapter
			// holds no copy of the rows.
			mSchedule = new SimpleAdapter(
					context, mylist.subList(0, BackgroundService.displayitems),
					R.layout.alltripschild,
					new String[] { "sno", "vehicleno", "vehicletype", "dname",
							"dmobno", "disttravelled", "maxspeed",
							"speedviolation" }, new int[] { R.id.alltpsno,
							R.id.alltpvehno, R.id.alltpvehtype, R.id.alltpdname,
							R.id.alltpdmobno, R.id.alltpdisttravel,
							R.id.alltpmaxspeed, R.id.alltpspeedviolation });

		}

		else {
			currpage = 1;

			pagellbottom.setVisibility(View.GONE);

			mSchedule = new SimpleAdapter(context, mylist,
					R.layout.alltripschild,
					new String[] { "sno", "vehicleno", "vehicletype", "dname",
							"dmobno", "disttravelled", "maxspeed",
							"speedviolation" }, new int[] { R.id.alltpsno,
							R.id.alltpvehno, R.id.alltpvehtype, R.id.alltpdname,
							R.id.alltpdmobno, R.id.alltpdisttravel,
							R.id.alltpmaxspeed, R.id.alltpspeedviolation });

		}
		list.setAdapter(mSchedule);
		
		// Compares the rows received so far with totrecords from the first reply to choose between
		// the loading-complete and still-loading messages.
		if(listsize==totrecords)
		{showToast(getResources().getString(R.string.loadingcomplete));}
		else
		{showToast(getResources().getString(R.string.stillloadingdata));}
	}

	/**
	 * start is inclusive and end exclusive, as in List.subList; every page button passes an end
	 * that is no larger than mylist.size().
	 */
	private void pageloadadapter(int start, int end, int pgno) {
		pageno.setText(pgno + "/" + totalpages);

		mSchedule = new SimpleAdapter(context, mylist.subList(start, end),
				R.layout.alltripschild, new String[] { "sno", "vehicleno",
						"vehicletype", "dname", "dmobno", "disttravelled",
						"maxspeed", "speedviolation" }, new int[] { R.id.alltpsno,
						R.id.alltpvehno, R.id.alltpvehtype, R.id.alltpdname, R.id.alltpdmobno,
						R.id.alltpdisttravel, R.id.alltpmaxspeed, R.id.alltpspeedviolation });
		list.setAdapter(mSchedule);
	}

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * Holds the last dialog built by Showmsg so onConfigurationChanged can reach it.
	 */
	Dialog showmsgg;

	public Dialog Showmsg(String message) {

		showmsgg = new Dialog(context, R.style.RunesDialog);
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsgg.setContentView(R.layout.showmsgdial);
		LayoutParams lp = showmsgg.getWindow().getAttributes();
		// Four fifths of the measured screen width, e.g. 720 gives 576.
		lp.width = Measuredwidth - (Measuredwidth / 5);
		showmsgg.getWindow().setAttributes(lp);
		Button ok = (Button) showmsgg.findViewById(R.id.showmsgokbut);
		TextView mmssg = (TextView) showmsgg.findViewById(R.id.showmsgtxt);
		mmssg.setText(message);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showmsgg.dismiss();
			}
		});

		return showmsgg;
	}
	
	/**
	 * True from onCreate until the show button sends a request; while true, onWindowFocusChanged
	 * closes the activity.
	 */
	boolean dialogonceshow;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// close the activity if the selection dialog was left without a request
		if(dialogonceshow){
		finish();}
		super.onWindowFocusChanged(hasFocus);
	}

	Dialog showtable;
	Spinner vehnospinner;
	/**
	 * Both are reset each time ShowTable builds the dialog and are read later by its show button.
	 */
	Date userdate = null;
	boolean subuserrestricted = false;
	private static final String PREF_SUBUSERACCESSALL = "PREF_SUBUSERACCESSALL",
			PREF_SUBUSERADDDATE = "PREF_SUBUSERADDDATE";
	TimePicker fromtimepick, totimepick;
	DatePicker fromdatepick, todatepick;

	/**
	 * Hides the vehicle, speed and order controls so only the two date and time pairs are shown;
	 * the from time starts at 00:00, and for a sub user the from date and time start at their add
	 * date.
	 */
	public Dialog ShowTable() {
		showtable = new Dialog(context, R.style.RunesDialog);
		userdate = null;
		subuserrestricted = false;

		showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showtable.setContentView(R.layout.showtabledialog);
		
		Button show = (Button) showtable
				.findViewById(R.id.showtabledialshowbut);
		TextView heading = (TextView) showtable
				.findViewById(R.id.showtableheading);
		heading.setText(getResources().getString(R.string.allvehicletrip));
		TextView speedtxt = (TextView) showtable
				.findViewById(R.id.showtablespeed);
		TextView vehnotxt = (TextView) showtable
				.findViewById(R.id.showtablevehnotxt);
		Spinner speedspin = (Spinner) showtable
				.findViewById(R.id.showtablespeedspinner);
		LinearLayout orderll = (LinearLayout) showtable
				.findViewById(R.id.showtableorderll);
		vehnospinner = (Spinner) showtable.findViewById(R.id.showtablevehnospinner);
		
		vehnotxt.setVisibility(View.GONE);
		vehnospinner.setVisibility(View.GONE);
		speedtxt.setVisibility(View.GONE);
		speedspin.setVisibility(View.GONE);
		orderll.setVisibility(View.GONE);
	
		fromtimepick = (TimePicker) showtable
				.findViewById(R.id.showtabletimefrom);
		fromtimepick.setIs24HourView(false);
		fromtimepick.setCurrentHour(0);
		fromtimepick.setCurrentMinute(0);

		totimepick = (TimePicker) showtable.findViewById(R.id.showtabletimeto);
		totimepick.setIs24HourView(false);

		fromdatepick = (DatePicker) showtable
				.findViewById(R.id.showtabledatefrom);
		todatepick = (DatePicker) showtable.findViewById(R.id.showtabledateto);

		// Restriction applies only when the preference exists and equals "no" ignoring case; a
		// missing preference leaves the user unrestricted.
		if (userprefs.contains(PREF_SUBUSERACCESSALL)) {
			if (userprefs.getString(PREF_SUBUSERACCESSALL, "yes")
					.equalsIgnoreCase("no")) {
				// sub user: data is only available from the date the user was added
				String subuserdate = userprefs.getString(PREF_SUBUSERADDDATE,
						"1/1/1995 0:0:0 AM");

				// 12-hour pattern with an AM/PM marker, in the US locale so the marker parses the
				// same on every device.
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm:ss a", Locale.US);

				subuserrestricted = true;
				try {
					userdate = dateformat.parse(subuserdate);
				} catch (Exception e) {

					e.printStackTrace();
					// an unreadable date restricts the sub user from now on
					userdate = new Date();
				}

				if (userdate != null) {
					long millis = userdate.getTime();

					Log.v("Showtable", "millis before=" + millis);
					// addmillis is the part past the last whole minute; adding 60000 minus it
					// moves to the next whole minute, e.g. 90,000 ms gives 120,000, and a time
					// already on a minute such as 120,000 moves up to 180,000.
					long addmillis = millis % 60000;

					// round up to the next full minute
					millis = 60000 + millis - addmillis;

					Log.v("Showtable", "millis after=" + millis + " added="
							+ addmillis);
					userdate.setTime(millis);

					// Date.getYear counts from 1900 and getMonth is zero-based, which matches the
					// month DatePicker.init expects.
					fromdatepick.init(userdate.getYear() + 1900, userdate
							.getMonth(), userdate.getDate(), null);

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

		show.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// ii stays 0 if either date fails to parse, so a parse failure is reported with
				// the from-greater-than-to message.
				int ii = 0;
				// DatePicker months are zero-based, so month 2 becomes "3" to match MM in the
				// parse pattern below.
				String fromdate = (fromdatepick.getMonth() + 1) + "/"
						+ fromdatepick.getDayOfMonth() + "/"
						+ fromdatepick.getYear();
				String todate = (todatepick.getMonth() + 1) + "/"
						+ todatepick.getDayOfMonth() + "/"
						+ todatepick.getYear();
				// getCurrentHour returns 0 to 23 even in the 12-hour view, so the pattern uses HH;
				// unpadded fields such as "9:5:00" still parse.
				String fromtime = fromtimepick.getCurrentHour() + ":"
						+ fromtimepick.getCurrentMinute() + ":00";
				String totime = totimepick.getCurrentHour() + ":"
						+ totimepick.getCurrentMinute() + ":00";

				SimpleDateFormat smm = new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss", Locale.US);

				try {
					Date dfrom = smm.parse(fromdate + " " + fromtime);
					Date dto = smm.parse(todate + " " + totime);

					ii = dfrom.compareTo(dto);
				} catch (ParseException e) {

					e.printStackTrace();
				}

				// Only a from time strictly before the to time is accepted; equal times are
				// rejected.
				if (ii < 0) {
					// A sub user's from time must be at or after the rounded userdate, that is ioi
					// <= 0.
					if (subuserrestricted) {
						int ioi = 0;
						try {
							Date dfrom = smm.parse(fromdate + " " + fromtime);
							ioi = userdate.compareTo(dfrom);
						} catch (ParseException e) {

							e.printStackTrace();
						}

						if (ioi <= 0) {
							showToast(fromdate + ", " + fromtime + ", "
									+ todate + ", " + totime + "");
							showtable.dismiss();

							// gotalltrip is reset before sending so the first reply clears mylist
							// and reads a new total, and dialogonceshow is cleared so focus
							// changes no longer close the activity.
							gotalltrip=false;
							dialogonceshow=false;
							
							// The request is comma-separated: device id, $VTSAlltrip, device id,
							// stored user name, from date and time, to date and time, followed by
							// ")".
							sendMessageToService(BackgroundService.device_id + ",$VTSAlltrip,"
									+ BackgroundService.device_id
									+ ","
									+ userprefs
											.getString(PREF_USERNAME, "")
									+ "," + fromdate + " " + fromtime
									+ "," + todate + " " + totime
									+ ")");
							
							loadingg().show();
							pagellbottom.startAnimation(translateanim);
						} else {

							// A from time before the allowed date resets the from pickers to
							// userdate and sends nothing.
							fromdatepick.init(userdate.getYear() + 1900,
									userdate.getMonth(), userdate.getDate(),
									null);

							fromtimepick.setCurrentHour(userdate.getHours());

							fromtimepick.setCurrentMinute(userdate.getMinutes());

							showToast(getResources().getString(R.string.sorrythisfeatureisnotavailabletoyou));
						}
					} 
					else 
					{
						showToast(fromdate + ", " + fromtime + ", "
								+ todate + ", " + totime + "");
						showtable.dismiss();
						
						gotalltrip=false;
						dialogonceshow=false;
						
						sendMessageToService(BackgroundService.device_id + ",$VTSAlltrip,"
								+ BackgroundService.device_id
								+ ","
								+ userprefs
										.getString(PREF_USERNAME, "")
								+ "," + fromdate + " " + fromtime
								+ "," + todate + " " + totime
								+ ")");

						loadingg().show();
						pagellbottom.startAnimation(translateanim);
					}

				} else {
					showToast(getResources().getString(R.string.thedatetimefromcannotbegreater));
				}
			}
		});

		return showtable;
	}

	/**
	 * A new dialog is built on each request and kept in loading so the MSG_ALLTRIP handler can
	 * dismiss it.
	 */
	public Dialog loadingg() {
		loading = new Dialog(context, R.style.RunesDialog);
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loading.setContentView(R.layout.progressdial);
		
		return loading;

	}

	/**
	 * Width is five sixths of the shorter screen side, e.g. a 720 by 1280 screen gives 600;
	 * setting retryshowing here keeps IncomingHandler from opening another retry dialog until this
	 * one is dismissed or cancelled.
	 */
	public Dialog CreateAlertRetryNW(String title, String message) {

		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);
		
		LayoutParams lp = retryconn.getWindow().getAttributes();

		int shorterside;

		if (Measuredwidth <= Measuredheight) {
			shorterside = Measuredwidth;
		} else {
			shorterside = Measuredheight;
		}
		lp.width = shorterside - (shorterside / 6);
		retryconn.getWindow().setAttributes(lp);
		
		retryshowing=true;
		
		retryconn.setTitle(title);
		Button cancel = (Button) retryconn.findViewById(R.id.conncancelbut);
		Button retry = (Button) retryconn.findViewById(R.id.connretrybut);

		TextView mmssg = (TextView) retryconn.findViewById(R.id.connrertytext);
		mmssg.setText(message);

		// Sends MSG_RETRYCONN with no data; the 5 second stopsending reset is scheduled only if
		// that send did not throw.
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				retryconn.dismiss();
				
				retryshowing=false;
				showToast(getResources().getString(R.string.connecting));
				
				if (mIsBound) {
					Log.i("AllTripdetails", "Sendtoservice misbound true");
					if (mService != null) {
						try {
							// ask the service to retry the connection
							Message msg = Message
									.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log
									.i("AllTripdetails",
											"Sendtoservice trying to send retry conn");
							
							Handler delayretryset = new Handler();
							delayretryset.postDelayed(rundelaysetretryvalue,
									5000);

						} catch (RemoteException e) {
							Log.e("AllTripdetails", "retry Sending error ->"
									+ e);
						}
					} else {
						Log.w("AllTripdetails", "Sendtoservice mservice null");
					}
				} else {
					Log.w("AllTripdetails", "Sendtoservice misbound false");
				}
			}
		});
		// dismiss() does not fire the cancel listener, so this button clears retryshowing and
		// schedules the stopsending reset itself.
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue,
						5000);
				
				retryconn.dismiss();				
				retryshowing=false;
			}
		});
		// The back key or a touch outside cancels the dialog, which does what cancel does.
		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
				// Unlike the buttons, cancelling does not call dismiss here, because a cancelled
				// Dialog is dismissed by Android.
				Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue,
						5000);
				
				retryshowing=false;
			}
		});
		return retryconn;

	}

}
