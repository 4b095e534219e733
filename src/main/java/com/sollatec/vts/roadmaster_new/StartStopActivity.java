/*
 * Lets the user pick a vehicle and a date/time range, asks BackgroundService for that vehicle's
 * start/stop records, and shows them in a paged list with summary totals. onCreate starts or binds
 * the service, sets up the list, pager and summary views, and opens the ShowTable dialog. Its Show
 * button checks the range and any sub-user limit, then sends a $VTSTripSS command through
 * sendMessageToService. Replies reach IncomingHandler: MSG_STARTSTOP batches are parsed into
 * mylist and paged by refreshadapter and pageloadadapter, and MSG_STARTSTOPINFO fills the totals
 * and closes the loading dialog. A long press on a row offers to open StartStopMapActivity for
 * that stop.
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
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Some fields are static, so their values outlive one instance; onCreate resets gotallvalue,
 * retryshowing and iforeground so a new instance does not inherit them.
 */
public class StartStopActivity extends Activity
{
	ListView list;
	SimpleAdapter mSchedule;
	Dialog loading,showmsgg,showtable;
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * gotallvalue false means the next MSG_STARTSTOP batch is the first of a query, so it clears
	 * the list and reads the total count. retryshowing stays true while a retry dialog is open, so
	 * a second MSG_RETRYCONN does not stack another one.
	 */
	static boolean gotallvalue=false,retryshowing=false;
	HashMap<String, String> map;
	Spinner vehnospinner;
	Button viewmap;
	Button show;
	boolean dialogonceshow,mIsBound;
	Animation fadeAnimation,translateanim,fadeanimation;
	LinearLayout pagellbottom;
	ImageView ssarrow,pageprev,pagelast,pagefirst,pagenext;
	static ImageView idown,iup;
	TextView pageno,totdistance,totrunningtime,totidletime,totcases,progresstext;
	ProgressBar progressbar;
	String vehno="";
	/**
	 * currpage is 1-based. totrecords is the total announced by the service, and refreshadapter
	 * compares it with listsize to tell when loading has finished. Measuredwidth and
	 * Measuredheight are the display size, refreshed in onResume and onConfigurationChanged, and
	 * used to size the dialogs.
	 */
	int totalpages=1,currpage=1,listsize=0,totrecords=0,Measuredwidth=0,Measuredheight=0;
	TableLayout  sstablesumm;
	DatePicker fromdatepick,todatepick;
	TimePicker fromtimepick,totimepick;
	Context context;
	SharedPreferences userprefs;
	private static final String USER_PREFS="USER_PREFS";
	private static final String PREF_USERNAME="PREF_USERNAME",PREF_SUBUSERACCESSALL="PREF_SUBUSERACCESSALL",PREF_SUBUSERADDDATE="PREF_SUBUSERADDDATE";
	MediaPlayer mp,mp1,mp2;
	Messenger mService = null;
	BackgroundService backservice=null;
	/**
	 * This is sent as replyTo on MSG_REGISTER_CLIENT, so service replies are handled by
	 * IncomingHandler on this activity's thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	static Socket nsocket;
	static InputStream nis;
	static OutputStream nos;
	static boolean iforeground;
	static ProgressBar prog;
	static TextView mmssgg;
	static RelativeLayout rlbot;
	TableLayout tripinfotable;
	Vibrator vibe;


	/**
	 * Created in onCreate before CheckIfServiceIsRunning uses it, both to start the service and to
	 * bind to it.
	 */
	static Intent backserviceintent;

	/**
	 * If the service is already running it binds at once. Otherwise it starts the service and
	 * binds 1500 ms later through delaybind; onDestroy removes that pending bind.
	 */
	private void CheckIfServiceIsRunning() 
	{
		if (BackgroundService.isRunning())
		{
			Log.v("StartStop", "binding Service");
			doBindService();
		}
		else
		{
			Log.v("StartStop", "Starting Service");
			startService(backserviceintent);
			delaybind.postDelayed(rundelaybind, 1500);
		}
	}

	/**
	 * Replies from the service: MSG_SHOWMSG shows a message, MSG_RETRYCONN offers a connection retry,
	 * MSG_STARTSTOP delivers start/stop records, MSG_STARTSTOPINFO delivers the totals.
	 */
	class IncomingHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			String recdata="";
			switch (msg.what)
			{

			case BackgroundService.MSG_SHOWMSG:
				//Show message
				if(iforeground==true)
				{
					Log.v("StartStop", "Message dispalyed");
					Bundle b=msg.getData();
					Showmsg(b.getString("showmsg")).show();
				}
				else
					Log.v("StartStop", "Message not dispalyed");

				break;
			case BackgroundService.MSG_RETRYCONN:
				//Retry dialog
				if(iforeground==true)
				{
					Log.v("StartStop", "Retry conn dispalyed");
					// Opens at most one retry dialog at a time; CreateAlertRetryNW sets
					// retryshowing, and each way of closing the dialog clears it.
					if(retryshowing==false)
					{
						Bundle b2=msg.getData();
						CreateAlertRetryNW(getResources().getString(R.string.connectionerror), b2.getString("retryconn")).show();
					}
				}
				else
					Log.v("StartStop", "Retry Conn dispalyed");
				break;

			case BackgroundService.MSG_STARTSTOP:
				//DATA
				Log.w("StartStop", "Got starstop data...");
				Bundle b=msg.getData();
				recdata=b.getString("startstop");
				// Each record is 11 '|' fields: a skipped field, a "total,other" count pair, stop
				// number, start time, start location, stop time, stop location, travel time,
				// distance, stop duration and a skipped trailing field. StringTokenizer returns no
				// empty tokens, so an empty field shifts every later field of the message.
				StringTokenizer tokensm=new StringTokenizer(recdata, "|");
				String ssstopno="",ssstartat="",ssstopat="",ssstartloc="",ssstoploc="",sstimetravel="",ssstopfor="",ssdistance="";

				// On the first batch of a query the first record is handled here, together with
				// the total count. Later batches go straight to the loop below.
				if(gotallvalue==false)
				{
					if(tokensm.hasMoreTokens())
						tokensm.nextToken();
					if(tokensm.hasMoreTokens())
					{
						String countss=tokensm.nextToken();
						// For a pair such as "37,0", totc becomes 37 and is stored in totrecords.
						// If a number fails to parse, the error is logged and the values not yet
						// read stay 0.
						StringTokenizer cc=new StringTokenizer(countss, ",");
						int totc=0,radc=0;

						try
						{
							if(cc.hasMoreTokens())
								totc=Integer.parseInt(cc.nextToken());
							if(cc.hasMoreTokens())
								radc=Integer.parseInt(cc.nextToken());
						}
						catch(NumberFormatException n)
						{
							Log.e("StartStop", ""+n);
						}

						int percent=radc+1;
						totrecords=totc;

						// Only the first batch updates the toast and the case count, so the total
						// shown is the one announced first.
						showToast(getResources().getString(R.string.totalstoppages)+": "+totc);
						totcases.setText(""+totc);
					}

					if(tokensm.hasMoreTokens())
						ssstopno=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstartat=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstartloc=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstopat=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstoploc=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						sstimetravel=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssdistance=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstopfor=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						tokensm.nextToken();

					// Clears the list before adding the first record, so rows from an earlier
					// query do not mix with the new ones.
					mylist.clear();
					map=new HashMap<String, String>();
					map.put("stopno", ssstopno);
					map.put("startat",ssstartat);
					map.put("stopat", ssstopat);
					map.put("startloc", ssstartloc);
					map.put("stoploc", ssstoploc);

					map.put("timetravelled", sstimetravel);
					map.put("stopfor",ssstopfor);
					map.put("distance", ssdistance);

					mylist.add(map);	

					// Shows the first row at once. gotallvalue is set afterwards so that later
					// messages append to the list instead of clearing it.
					refreshadapter(true);
					gotallvalue=true;
				}

				// Each remaining group of 11 tokens becomes one row. For example, 22 remaining
				// tokens give two rows. A short final group still adds a row, with empty strings
				// for the fields it lacks.
				while(tokensm.hasMoreTokens())
				{
					ssstopno="";
					ssstartat="";
					ssstopat="";
					ssstartloc="";
					ssstoploc="";
					sstimetravel="";
					ssstopfor="";
					ssdistance="";

					if(tokensm.hasMoreTokens())
						tokensm.nextToken();

					if(tokensm.hasMoreTokens())
					{
						String countss=tokensm.nextToken();
						StringTokenizer cc=new StringTokenizer(countss, ",");
						int totc=0,radc=0;

						try
						{
							if(cc.hasMoreTokens())
								totc=Integer.parseInt(cc.nextToken());
							if(cc.hasMoreTokens())
								radc=Integer.parseInt(cc.nextToken());
						}
						catch(NumberFormatException n)
						{
							Log.e("StartStop", ""+n);
						}

						int percent=radc+1;
						// Each record's count pair overwrites totrecords, so the last value
						// received is the one refreshadapter checks.
						totrecords=totc;
					}

					if(tokensm.hasMoreTokens())
						ssstopno=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstartat=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstartloc=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstopat=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstoploc=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						sstimetravel=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssdistance=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						ssstopfor=tokensm.nextToken();

					if(tokensm.hasMoreTokens())
						tokensm.nextToken();
					map=new HashMap<String, String>();
					map.put("stopno", ssstopno);
					map.put("startat",ssstartat);
					map.put("stopat", ssstopat);
					map.put("startloc", ssstartloc);
					map.put("stoploc", ssstoploc);

					map.put("timetravelled", sstimetravel);
					map.put("stopfor",ssstopfor);
					map.put("distance", ssdistance);

					mylist.add(map);
				}
				// Rebuilds the adapter after every batch, which also jumps back to page 1.
				refreshadapter(true);


				break;
			case BackgroundService.MSG_STARTSTOPINFO:
				Log.w("Alltrips", "Got starstopinfo data...");
				Bundle b2=msg.getData();
				String recdatadd=b2.getString("startstopinfo");
				// Reads distance, running time and idle time in that order; any field that is
				// missing is shown as blank.
				StringTokenizer tokensmsg=new StringTokenizer(recdatadd, "|");
				
				String dist="",runtime="",idletime="";
				
				if(tokensmsg.hasMoreTokens())
					dist=tokensmsg.nextToken();
				
				if(tokensmsg.hasMoreTokens())
					runtime=tokensmsg.nextToken();
				
				if(tokensmsg.hasMoreTokens())
					idletime=tokensmsg.nextToken();
				
				totrunningtime.setText(runtime);
				totidletime.setText(idletime);
				totdistance.setText(dist);
				
				// Dismisses the loading dialog that the Show button opened through loadingg.
				loading.dismiss();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	final Runnable rundelaybind=new Runnable() 
	{
		@Override
		public void run() 
		{
			Log.v("StartStop", "binding Service");
			doBindService();	
		}
	};
	final Handler delaybind=new Handler();

	/**
	 * Posted 5000 ms after the retry dialog is answered or cancelled; it resets
	 * BackgroundService.stopsending to 0.
	 */
	final Runnable rundelaysetretryvalue=new Runnable() 
	{
		@Override
		public void run() 
		{
			Log.v("StartStop", "delay retry set false");
			BackgroundService.stopsending=0;
		}
	};


	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.startstopxml2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		TextView titlebar=(TextView)findViewById(R.id.titlebartitle);
		titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+BackgroundService.versionname);
		titlebar.setSelected(true);
		context=this; 
		iforeground=true;

		retryshowing=false;
		// dialogonceshow stays true until a query is sent. Until then, any window focus change
		// makes onWindowFocusChanged finish the activity.
		dialogonceshow=true;

		backserviceintent=new Intent(getApplicationContext(), BackgroundService.class);
		// Binding completes later, so mService is still null at this point and stays null until
		// onServiceConnected runs.
		CheckIfServiceIsRunning();



		list=(ListView) findViewById(R.id.startstoplistdetails);
		userprefs=getSharedPreferences(USER_PREFS,MODE_PRIVATE);
		mylist=new ArrayList<HashMap<String,String>>();
		gotallvalue=false;
		fadeAnimation=AnimationUtils.loadAnimation(context, R.anim.showalpha);
		pagellbottom=(LinearLayout) findViewById(R.id.ssllpagebottom);
		sstablesumm=(TableLayout)findViewById(R.id.tripsummaintable);
		ssarrow=(ImageView)findViewById(R.id.ssarrowimg);
		pageprev=(ImageView)findViewById(R.id.sspageprevimg);
		pagelast=(ImageView)findViewById(R.id.sspagelastimg);
		pagefirst=(ImageView)findViewById(R.id.sspagefirstimg);
		pagenext=(ImageView)findViewById(R.id.sspagenextimg);
		pageno=(TextView)findViewById(R.id.sspagenotxt);
		totdistance=(TextView)findViewById(R.id.sstotaldistance);
		totrunningtime=(TextView)findViewById(R.id.ssrunningtime);
		totidletime=(TextView)findViewById(R.id.sstotalidletime);
		totcases=(TextView)findViewById(R.id.sstotalcases);
		progresstext=(TextView)findViewById(R.id.ssprogresstxt);
		progressbar=(ProgressBar)findViewById(R.id.ssprogressbar1);

		progressbar.setVisibility(View.INVISIBLE);
		progresstext.setVisibility(View.INVISIBLE);


		translateanim=AnimationUtils.loadAnimation(context, R.anim.animtranslate);

		// The pager stays hidden until refreshadapter finds more rows than fit on one page.
		pagellbottom.setVisibility(View.GONE);
		vehno="";
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position counts from the top of the current page, so the page offset is
				// added. For example, with displayitems 10, page 3, position 4 gives list index
				// 24.
				int listno=(((currpage-1)*BackgroundService.displayitems)+position);
				plotonmapdialog(vehno, mylist.get(listno).get("startat"), mylist.get(listno).get("stopat"), mylist.get(listno).get("stopno"),mylist.get(listno).get("stopfor"),mylist.get(listno).get("timetravelled"),mylist.get(listno).get("distance")).show();
				return true;
			}
		});

		Handler lateup=new Handler();
		Runnable runup=new Runnable() 
		{
			@Override
			public void run() 
			{
				sstablesumm.setVisibility(View.GONE);		
			}
		};

		final Animation uptransanim=AnimationUtils.loadAnimation(context, R.anim.uptranslate);
		final Animation downtransanim=AnimationUtils.loadAnimation(context, R.anim.downtranslate);

		// The tag records whether the summary table is shown ("up") or hidden ("down").
		ssarrow.setTag("up");
		ssarrow.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				final int TIMETOVIBRATE=15;
				// vibe is assigned at the end of onCreate, and a click can only arrive after
				// onCreate has returned.
				vibe.vibrate(TIMETOVIBRATE);

				if(ssarrow.getTag().equals("up"))
				{
					ssarrow.setTag("down");
					ssarrow.setImageResource(R.drawable.arrowdown1);
					sstablesumm.startAnimation(uptransanim);
					ssarrow.startAnimation(uptransanim);
					// Sets the table to GONE 50 ms after the slide-up animation ends, so it stops
					// taking space. The other branch removes this pending hide, so a quick second
					// tap cannot hide the table again just after showing it.
					lateup.postDelayed(runup, uptransanim.getDuration()+50);
				}
				else
				{
					lateup.removeCallbacks(runup);
					ssarrow.setTag("up");
					ssarrow.setImageResource(R.drawable.arrowup1);
					sstablesumm.startAnimation(downtransanim);
					ssarrow.startAnimation(downtransanim);
					sstablesumm.setVisibility(View.VISIBLE);

				}
			}
		});


		pagefirst.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				if(currpage>1)
				{
					currpage=1;
					// The pager is visible only when the list holds more than one page, so the
					// first page is full and its end index is within the list.
					pageloadadapter((currpage-1)*BackgroundService.displayitems, currpage*BackgroundService.displayitems, currpage);
				}
			}
		});

		pagelast.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				if(currpage<totalpages)
				{
					currpage=totalpages;
					// The end is mylist.size() because the last page may be partial.
					pageloadadapter((currpage-1)*BackgroundService.displayitems, mylist.size(), currpage);


				}
			}
		});
		pageprev.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				if(currpage>1)
				{
					currpage--;
					// Every page before the last is full, so currpage*displayitems stays within
					// the list.
					pageloadadapter((currpage-1)*BackgroundService.displayitems, currpage*BackgroundService.displayitems, currpage);

				}
			}
		});
		pagenext.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				if(currpage<totalpages)
				{
					currpage++;
					int lastind=0;
					// Clamps the end of the page. For example, with 25 rows and 10 per page,
					// moving to page 3 gives 30, which is not less than 25, so the page shows rows
					// 20 to 24.
					if((currpage*BackgroundService.displayitems)<mylist.size())
						lastind=currpage*BackgroundService.displayitems;
					else
						lastind=mylist.size();
					pageloadadapter((currpage-1)*BackgroundService.displayitems, lastind, currpage);

				}
			}
		});
		
		// Opens the query dialog straight away, because the list is empty until a range has been
		// sent.
		ShowTable().show();
		

		vibe=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuin=getMenuInflater();
		menuin.inflate(R.menu.showtablemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.menushowtable:
			// Rebuilds the query dialog so that another range or vehicle can be requested.
			ShowTable().show();
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		WindowManager w = getWindowManager(); 
		Display d = w.getDefaultDisplay(); 
		Measuredwidth = d.getWidth(); 
		Measuredheight = d.getHeight(); 

		if((showmsgg!=null)&&(showmsgg.isShowing()))
		{
			WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
			// Resizes an open message dialog to four fifths of the new width; for example, 1080
			// gives 864.
			lp.width=Measuredwidth-(Measuredwidth/5); 
			showmsgg.getWindow().setAttributes(lp);
		}


	}

	@Override
	protected void onPause() {

		super.onPause();
		iforeground=false;


	}

	@Override
	protected void onResume() {
		super.onResume();
		iforeground=true;
		WindowManager w = getWindowManager(); 
		Display d = w.getDefaultDisplay(); 
		Measuredwidth = d.getWidth(); 
		Measuredheight = d.getHeight();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v("StartStop", "Destroyed");
		// Removes any pending delayed bind so it cannot run after the activity is destroyed. It
		// then unregisters from the service and unbinds.
		delaybind.removeCallbacks(rundelaybind);
		showtable.dismiss();

		doUnbindService();

	}

	/**
	 * Works out the page count and shows page 1. For example, 25 rows at 10 per page leaves a
	 * remainder of 5, so there are 3 pages, while 20 rows give 2. When there is more than one
	 * page, only subList(0, displayitems) is handed to the adapter.
	 */
	void refreshadapter(boolean showprogress)
	{
		listsize=mylist.size();
		if(listsize>BackgroundService.displayitems)
		{
			pagellbottom.setVisibility(View.VISIBLE);
			if((listsize%BackgroundService.displayitems)>0)
				totalpages=(listsize/BackgroundService.displayitems)+1;
			else
				totalpages=(listsize/BackgroundService.displayitems);
			pageno.setText("1/"+totalpages);
			currpage=1;

			pagellbottom.startAnimation(translateanim);
			mSchedule=new SimpleAdapter(this, mylist.subList(0, BackgroundService.displayitems), R.layout.startstopchild, new String[]{"stopno","startat","stopat","startloc","stoploc","timetravelled","stopfor","distance"}, new int[]{R.id.ssstopageno,R.id.ssstartedat,R.id.ssstoppedat,R.id.ssstartloc,R.id.ssstoploc,R.id.sstimetravel,R.id.ssstopfor,R.id.ssdistance});
		}
		else
		{
			currpage=1;
			pagellbottom.setVisibility(View.GONE);
			mSchedule=new SimpleAdapter(this, mylist, R.layout.startstopchild, new String[]{"stopno","startat","stopat","startloc","stoploc","timetravelled","stopfor","distance"}, new int[]{R.id.ssstopageno,R.id.ssstartedat,R.id.ssstoppedat,R.id.ssstartloc,R.id.ssstoploc,R.id.sstimetravel,R.id.ssstopfor,R.id.ssdistance});
		}

		list.setAdapter(mSchedule);
		// When showprogress is true and every announced record has arrived, "loading complete" is
		// shown and hidden again after 3000 ms by runsetprogressinvisible. Otherwise the "still
		// loading" text and the spinner stay visible.
		if(showprogress)
		{
			if(listsize==totrecords)
			{
				progresstext.setVisibility(View.VISIBLE);
				progresstext.setText(getResources().getString(R.string.loadingcomplete));
				progressbar.setVisibility(View.INVISIBLE);
				handleprogress.postDelayed(runsetprogressinvisible, 3000);
			}
			else
			{
				progresstext.setVisibility(View.VISIBLE);
				progresstext.setText(getResources().getString(R.string.stillloadingdata));
				progressbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * start is inclusive and end exclusive, and callers keep end at or below mylist.size();
	 * subList throws if it is out of range.
	 */
	private void pageloadadapter(int start,int end,int pgno)
	{
		pageno.setText(pgno+"/"+totalpages);
		mSchedule=new SimpleAdapter(this, mylist.subList(start, end), R.layout.startstopchild, new String[]{"stopno","startat","stopat","startloc","stoploc","timetravelled","stopfor","distance"}, new int[]{R.id.ssstopageno,R.id.ssstartedat,R.id.ssstoppedat,R.id.ssstartloc,R.id.ssstoploc,R.id.sstimetravel,R.id.ssstopfor,R.id.ssdistance});
		list.setAdapter(mSchedule);
	}

	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each call builds a new dialog and stores it in showmsgg so that onConfigurationChanged can
	 * resize the one that is showing.
	 */
	public Dialog Showmsg(String message)
	{
		showmsgg=new Dialog(this,R.style.RunesDialog);
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsgg.setContentView(R.layout.showmsgdial);
		WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
		lp.width=Measuredwidth-(Measuredwidth/5);
		showmsgg.getWindow().setAttributes(lp);
		Button ok=(Button)showmsgg.findViewById(R.id.showmsgokbut);
		TextView mmssg=(TextView)showmsgg.findViewById(R.id.showmsgtxt);
		mmssg.setText(message);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				showmsgg.dismiss();
			}
		});

		return showmsgg;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if(dialogonceshow==true)
			finish();
		super.onWindowFocusChanged(hasFocus);
	}



	final Handler handleprogress=new Handler();
	final Runnable runsetprogressinvisible=new Runnable() 
	{
		@Override
		public void run() 
		{
			progressbar.setVisibility(View.INVISIBLE);
			progresstext.setText("");
			progresstext.setVisibility(View.INVISIBLE);

		}
	};

	/**
	 * ShowTable sets these from the stored preferences, and the Show button checks them. userdate
	 * is the earliest from-time a restricted sub-user may request.
	 */
	boolean subuserrestricted=false;
	Date userdate=null;

	/**
	 * Builds the range dialog without its speed and order controls. The from-time starts at 00:00
	 * unless a sub-user limit moves it.
	 */
	public Dialog ShowTable()
	{
		showtable=new Dialog(this,R.style.RunesDialog);
		showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showtable.setContentView(R.layout.showtabledialog);
		Button show=(Button)showtable.findViewById(R.id.showtabledialshowbut);
		TextView heading=(TextView)showtable.findViewById(R.id.showtableheading);
		heading.setText(getResources().getString(R.string.startstop));
		TextView speedtxt=(TextView)showtable.findViewById(R.id.showtablespeed);
		TextView view=(TextView)showtable.findViewById(R.id.showtablevehnotxt);
		Spinner speedspin=(Spinner)showtable.findViewById(R.id.showtablespeedspinner);
		LinearLayout orderll=(LinearLayout)showtable.findViewById(R.id.showtableorderll); 

		vehnospinner=(Spinner)showtable.findViewById(R.id.showtablevehnospinner);
		speedtxt.setVisibility(View.GONE);
		speedspin.setVisibility(View.GONE);
		orderll.setVisibility(View.GONE);

		fromtimepick=(TimePicker)showtable.findViewById(R.id.showtabletimefrom);
		fromtimepick.setIs24HourView(false);
		fromtimepick.setCurrentHour(0);
		fromtimepick.setCurrentMinute(0);
		totimepick=(TimePicker)showtable.findViewById(R.id.showtabletimeto);
		totimepick.setIs24HourView(false);

		fromdatepick=(DatePicker)showtable.findViewById(R.id.showtabledatefrom);
		todatepick=(DatePicker)showtable.findViewById(R.id.showtabledateto);

		// With no vehicle list it shows a toast, opens LoginActivity and finishes this activity;
		// the dialog is still built and returned.
		if(BackgroundService.taxis.isEmpty()==false)
		{
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, BackgroundService.taxis);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vehnospinner.setAdapter(dataAdapter);

		}
		else
		{
			Log.w("StartStop", "called again");
			showToast(getResources().getString(R.string.failedtoloadvehiclelistrdirectingtologin));
			Intent i=new Intent(context, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			showtable.dismiss();
			finish();
		}

		// The limit applies only when PREF_SUBUSERACCESSALL is present and equals "no", ignoring
		// case. If the key is absent, subuserrestricted keeps its previous value.
		if(userprefs.contains(PREF_SUBUSERACCESSALL))
		{
			String access=userprefs.getString(PREF_SUBUSERACCESSALL, "yes");
			if(access.equalsIgnoreCase("no"))
			{
				String subuserdate=userprefs.getString(PREF_SUBUSERADDDATE, "1/1/1995 0:0:0 AM");
				SimpleDateFormat dateformat=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a",Locale.US);
				subuserrestricted=true;
				try {
					userdate = dateformat.parse(subuserdate);
				} catch (Exception e1) {
					e1.printStackTrace();
					// An unreadable date restricts the sub-user from now on.
					userdate=new Date();
				}
				if(userdate!=null)
				{
					// Round the sub-user start time up to the next full minute
					long millis=userdate.getTime();
					Log.v("Showtable", "millis before="+millis);
					long addmillis=millis%60000;
					millis=millis+60000;
					millis=millis-addmillis;
					Log.v("Showtable", "millis after="+millis+" added="+addmillis);
					userdate.setTime(millis);
					// Date.getYear counts years from 1900, and getMonth is 0-based to match
					// DatePicker.
					fromdatepick.init(userdate.getYear()+1900, userdate.getMonth(), userdate.getDate(), null);
					fromtimepick.setCurrentHour(userdate.getHours());
					fromtimepick.setCurrentMinute(userdate.getMinutes());
					Log.i("Alltrips", "table subuser date set");
				}
				else
					Log.i("Alltrips", "table subuser date NOT set");
			}
			else
				subuserrestricted=false;
		}

		show.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				// "-Select-" is the placeholder entry and is not treated as a vehicle.
				if(vehnospinner.getSelectedItem().equals("-Select-"))
					showToast(getResources().getString(R.string.plzselectavehicle));
				else
				{
					vehno=vehnospinner.getSelectedItem().toString();

					// DatePicker months are 0-based, hence the +1. TimePicker hours are 0 to 23
					// even in 12-hour view, which is why the pattern uses HH.
					String fromdate=(fromdatepick.getMonth()+1)+"/"+fromdatepick.getDayOfMonth()+"/"+fromdatepick.getYear();
					String todate=(todatepick.getMonth()+1)+"/"+todatepick.getDayOfMonth()+"/"+todatepick.getYear();
					String fromtime=fromtimepick.getCurrentHour()+":"+fromtimepick.getCurrentMinute()+":00";
					String totime=totimepick.getCurrentHour()+":"+totimepick.getCurrentMinute()+":00";
					SimpleDateFormat smm=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
					Date dfrom;
					Date dto;
					int ii=0;
					try 
					{
						dfrom = smm.parse(fromdate+" "+fromtime);
						dto = smm.parse(todate+" "+totime);
						// A negative ii means the from-time is strictly earlier than the to-time.
						// Equal times, or a parse failure that leaves ii at 0, lead to the error
						// toast.
						ii = dfrom.compareTo(dto);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if(ii<0)
					{
						if(subuserrestricted)
						{
							int ioi=0;
							try 
							{
								dfrom = smm.parse(fromdate+" "+fromtime);
								ioi=userdate.compareTo(dfrom);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// An ioi of 0 or less means the from-time is not earlier than the
							// sub-user's limit.
							if(ioi<=0)
							{
								showToast(vehno+", "+fromdate+", "+fromtime+", "+todate+", "+totime);
								showtable.dismiss();
								// Resetting gotallvalue makes the first reply batch clear the list
								// and read the total count.
								gotallvalue=false;
								// The command string goes to the service as MSG_SENDSTATUS. If the
								// service is not yet connected, it is dropped with a log line.
								sendMessageToService(BackgroundService.device_id+",$VTSTripSS,"+BackgroundService.device_id+","+vehno+","+fromdate+" "+fromtime+","+todate+" "+totime+")");
								loadingg().show();
								// From here on, focus changes no longer finish the activity.
								dialogonceshow=false;
								totrunningtime.setText("");
								totidletime.setText("");
								totdistance.setText("");
								totcases.setText("");
								// Clears the old rows and totals before new data arrives; passing
								// false leaves the progress text unchanged.
								mylist.clear();
								refreshadapter(false);
								pagellbottom.startAnimation(translateanim);
							}
							else
							{
								// Moves the from-pickers back to the allowed start and refuses the
								// query.
								fromdatepick.init(userdate.getYear()+1900, userdate.getMonth(), userdate.getDate(), null);
								fromtimepick.setCurrentHour(userdate.getHours());
								fromtimepick.setCurrentMinute(userdate.getMinutes());
								showToast(getResources().getString(R.string.sorrythisfeatureisnotavailabletoyou));
							}
						}
						else
						{
							showToast(vehno+", "+fromdate+", "+fromtime+", "+todate+", "+totime);
							showtable.dismiss();
							gotallvalue=false;
							sendMessageToService(BackgroundService.device_id+",$VTSTripSS,"+BackgroundService.device_id+","+vehno+","+fromdate+" "+fromtime+","+todate+" "+totime+")");
							loadingg().show();
							dialogonceshow=false;
							totrunningtime.setText("");
							totidletime.setText("");
							totdistance.setText("");
							totcases.setText("");
							mylist.clear();
							refreshadapter(false);
							pagellbottom.startAnimation(translateanim);
						}
					}
					else
						showToast(getResources().getString(R.string.thedatetimefromcannotbegreater));
				}
			}
		});
		
		return showtable;
	}

	/**
	 * Stored in loading so that the MSG_STARTSTOPINFO handler can dismiss it.
	 */
	public Dialog loadingg()
	{
		loading=new Dialog(this,R.style.RunesDialog);
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loading.setContentView(R.layout.progressdial);
		return loading;
	}

	/**
	 * Reuses the retry dialog layout with its retry button relabelled OK. The width is five sixths
	 * of the shorter screen side; for example, 720x1280 gives 600.
	 */
	public Dialog plotonmapdialog(String vno,String startat,String stopat,String stopno,String stopfor,String timetravel,String dist)
	{
		final Dialog retryconn=new Dialog(this,R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);
		WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();
		int shorterside=0;
		if(Measuredwidth>Measuredheight)
			shorterside=Measuredheight;
		else
			shorterside=Measuredwidth;
		lp.width=shorterside-(shorterside/6); 
		retryconn.getWindow().setAttributes(lp);
		retryconn.setTitle(getResources().getString(R.string.plotonmap));
		Button cancel=(Button)retryconn.findViewById(R.id.conncancelbut);
		Button retry=(Button)retryconn.findViewById(R.id.connretrybut);
		TextView mmssg=(TextView)retryconn.findViewById(R.id.connrertytext);
		mmssg.setText(getResources().getString(R.string.vehicleno)+": "+vno+"\n"+getResources().getString(R.string.startpoint)+": "+startat+"\n"+getResources().getString(R.string.stoppoint)+": "+stopat);
		retry.setText(getResources().getString(R.string.ok));
		retry.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				retryconn.dismiss();
				showToast(getResources().getString(R.string.plottingonmap));
				// Passes the row's fields as extras to StartStopMapActivity.
				Intent startstopmap=new Intent(context, StartStopMapActivity.class);
				startstopmap.putExtra("vno", vno);
				startstopmap.putExtra("stopno", stopno);
				startstopmap.putExtra("startat",startat);
				startstopmap.putExtra("stopat", stopat);
				startstopmap.putExtra("stopfor",stopfor);
				startstopmap.putExtra("timetravel",timetravel);
				startstopmap.putExtra("distance", dist);
				startActivity(startstopmap);
			}
		});
		cancel.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				retryconn.dismiss();
			}
		});

		return retryconn;
	}

	/**
	 * Retry sends MSG_RETRYCONN when the service is bound and connected. Retry and Cancel close
	 * the dialog with dismiss, which does not fire the cancel listener, so each of these paths
	 * clears retryshowing and schedules the stopsending reset itself.
	 */
	public Dialog CreateAlertRetryNW(String title,String message)
	{
		final Dialog retryconn=new Dialog(this,R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);
		WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();
		int shorterside=0;
		if(Measuredwidth>Measuredheight)
			shorterside=Measuredheight;
		else
			shorterside=Measuredwidth;
		lp.width=shorterside-(shorterside/6); 
		retryconn.getWindow().setAttributes(lp);
		retryshowing=true;
		retryconn.setTitle(title);
		Button cancel=(Button)retryconn.findViewById(R.id.conncancelbut);
		Button retry=(Button)retryconn.findViewById(R.id.connretrybut);
		TextView mmssg=(TextView)retryconn.findViewById(R.id.connrertytext);
		mmssg.setText(message);
		retry.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				retryconn.dismiss();
				retryshowing=false;
				showToast(getResources().getString(R.string.connecting));

				if(mIsBound)
				{
					Log.i("StartStop", "Sendtoservice misbound true");
					if(mService!=null)
					{
						try
						{
							// MSG_RETRYCONN asks the service to retry the connection. stopsending is
							// set back to 0 five seconds later.
							Message msg=Message.obtain(null,BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("StartStop", "Sendtoservice trying to send retry conn");
							Handler delayretryset=new Handler();
							delayretryset.postDelayed(rundelaysetretryvalue, 5000);
						}
						catch (RemoteException e) 
						{
							Log.e("StartStop", "retry Sending error ->"+e);
						}
					}
					else
						Log.w("StartStop", "Sendtoservice mservice null");
				}
				else
					Log.w("StartStop", "Sendtoservice misbound false");
			}
		});
		cancel.setOnClickListener(new OnClickListener() 
		{

			public void onClick(View v) 
			{
				Handler delayretryset=new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryconn.dismiss();
				retryshowing=false;
			}
		});
		// The back key or a touch outside cancels the dialog, which does what Cancel does.
		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{

			public void onCancel(DialogInterface dialog) 
			{
				Handler delayretryset=new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryshowing=false;
			}
		});

		return retryconn;
	}

	private ServiceConnection mConnection=new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			if(service!=null)
			{
				Log.v("StartStop", "Service comnn binder-> not null"+service);
				// Any later send goes through this Messenger; onServiceDisconnected sets it back
				// to null.
				mService=new Messenger(service);
			}
			else
				Log.e("StartStop", "Service comnn binder-> null");

			Log.i("StartStop", "mConnection");
			try

			{
				// MSG_REGISTER_CLIENT registers mMessenger so the service can reply to IncomingHandler.
				// doUnbindService sends MSG_UNREGISTER_CLIENT to undo this.
				Message msg=Message.obtain(null,BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo=mMessenger;
				mService.send(msg);
			}
			catch (RemoteException e) {}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			mService=null;
			Log.w("StartStop", "ServiceDisconnected");
		}
	};


	/**
	 * Nothing is queued: if the activity is not bound or the service is not yet connected, the
	 * command is only logged.
	 */
	private void sendMessageToService(String valuetosend)
	{
		if(mIsBound)
		{
			Log.i("StartStop", "Sendtoservice misbound true");
			if(mService!=null)
			{

				try{
					Bundle bb=new Bundle();
					bb.putString("Sending", valuetosend);
					// MSG_SENDSTATUS carries the command string under the "Sending" key.
					Message msg=Message.obtain(null,BackgroundService.MSG_SENDSTATUS);
					msg.setData(bb);
					mService.send(msg);
					Log.i("StartStop", "Sendtoservice trying to send");
				}
				catch (RemoteException e) {
					Log.e("StartStop", "Sending error ->"+e);
				}
			}
			else
				Log.w("StartStop", "Sendtoservice mservice null");
		}
		else
			Log.w("StartStop", "Sendtoservice misbound false");
	}

	void doBindService() 
	{
		Log.i("StartStop", "Binding Service");
		bindService(backserviceintent, mConnection,Context.BIND_AUTO_CREATE);
		// mIsBound becomes true before the connection arrives, which is why senders also check
		// mService for null.
		mIsBound=true;
	}

	void doUnbindService()
	{
		// Unregisters before unbinding, so the service stops replying to this activity's handler.
		if(mIsBound)
		{
			if(mService!=null)
			{
				try 
				{
					Message msg=Message.obtain(null,BackgroundService.MSG_UNREGISTER_CLIENT);
					msg.replyTo=mMessenger;
					mService.send(msg);
				}
				catch (RemoteException e) {}
			}
			Log.i("StartStop", "UnBinding Service");
			unbindService(mConnection);
			mIsBound=false;
		}
	}
}
