/*
 * Shows on a Google map the route a vehicle took between a start and a stop time given in the
 * launching intent, with the data fetched through BackgroundService. onCreate fills a detail table
 * from the intent extras and starts or binds the service. Three seconds later it sends a
 * "$VTSSSmap" request through a Messenger. Replies reach IncomingHandler in chunks of
 * "|"-separated records, which are appended to parallel latitude, longitude and date-time lists.
 * When the counts in a chunk show every location has arrived, drawPath adds one line overlay per
 * segment plus start and stop markers; touching a marker shows its time, and a short-lived button
 * pans back to the start.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class StartStopMapActivity extends MapActivity 
{
	/**
	 * Static, so it holds the MapView of the most recently created instance; drawPath,
	 * SitesOverlay2's touch handling and callinggoback all reach the map through this field.
	 */
	private static MapView map = null;
	private static MyLocationOverlay me = null;
	MapController mc;
	List<OverlayItem> items;
	OverlayItem myLoc = null;
	int Measuredwidth = 0;
	int Measuredheight = 0;
	Context context;
	MediaPlayer mp,mp1,mp2;
	SharedPreferences.Editor editor;
	SharedPreferences userprefs;
	private static final String PREF_TAXINO = "PREF_TAXINO";
	private static final String USER_PREFS = "USER_PREFS";
	Dialog showmsgg,loading;
	ProgressBar loadingprogress;
	TextView loadingtext;
	/**
	 * Filled from the intent extras in onCreate; vstartat and vstopat are also passed through
	 * changestring to build the request sent to the service.
	 */
	String vvno="",vstopno="",vstartat="",vstopat = "",vtimetravel="",vdistance="",vstopfor="";
	TextView vno,stopat,startat,stopfor,stopno,distance,timetravel;
	UserDatabaseHandler db;
	Vibrator vibe;
    Button back;
    ImageButton goback;
    ImageView arrowhide;
    Animation uptransanim,downtransanim,showalphaanim;
    HorizontalScrollView tablescroll;
    static Socket nsocket; //Network Socket
    static InputStream nis; //Network Input Stream
    static OutputStream nos; //Network Output Stream
	Drawable markerstart,markerstop;
	/**
	 * p is the first route location and the start marker's point; drawPath sets oldp and pt to it,
	 * and callinggoback pans back to oldp.
	 */
	static GeoPoint p,oldp,pt;
	/**
	 * Parallel lists built by IncomingHandler: index i of each holds the i-th location in
	 * microdegrees, and datetimelist holds that location's time at the same index.
	 */
	List<Integer> latlist,longlist;
    static Intent backserviceintent;
    Animation vrtranslate,hrtranslate,vrabovetranslate;
    /**
     * totloc is the first number of the latest count field and currloc is its second number plus
     * one; the route is drawn once they are equal, for example a count field "40,39" gives 40 and
     * 40.
     */
    int totloc = 0;
    int currloc = 0;
    /**
     * True when the intent carried any extras at all; only then is a route requested.
     */
    boolean gotdetail;
    /**
     * Set in onResume and cleared in onPause; IncomingHandler shows dialogs only while it is true.
     */
    static boolean iforeground;
    
    /**
     * The start-marker overlay from the last drawPath; the go-back button calls it to pan to the
     * start.
     */
    static SitesOverlay2 ssol;
    
	/**
	 * True while the retry dialog is open; either of its buttons clears it, and onCreate resets
	 * it.
	 */
	static boolean retryshowing = false;
	
	/**
	 * False until the first chunk of a route reply has been handled; that chunk clears the
	 * overlays and lists and announces the total. It is static, so onCreate resets it to make a
	 * new activity start a fresh route.
	 */
	static boolean gotallvalue = false;
	
	/**
	 * Holds each location's time string at the same index as latlist and longlist; a marker touch
	 * reads it by the marker's location index.
	 */
	List<String> datetimelist;
	
    //Send Messages
    Messenger mService = null;
    /**
     * Set as soon as bindService is called, before the connection exists, while mService stays
     * null until onServiceConnected; senders therefore check both.
     */
    boolean mIsBound;
    BackgroundService backservice = null; //Background Service
    
  //Receive Messages
    final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * On connection the binder is wrapped in a Messenger and the activity registers itself, so the
	 * service can reply to IncomingHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{ 	  
		public void onServiceConnected(ComponentName className, IBinder service)
		{  
			if (service != null)
			{
				Log.v("StartStopMap", "Service comnn binder-> not null"+service);
				mService = new Messenger(service);
			}
			else
			{
				Log.e("StartStopMap", "Service comnn binder-> null");
			}
			Log.i("StartStopMap", "mConnection");
			try
			{
				// MSG_REGISTER_CLIENT carries replyTo so the service can send messages back to IncomingHandler.
				// doUnbindService sends MSG_UNREGISTER_CLIENT with the same messenger before unbinding.
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				
			}
		}          
		public void onServiceDisconnected(ComponentName className)
		{  
			mService = null;
			Log.w("StartStopMap", "ServiceDisconnected");
		}
	};
	
	/**
	 * Posted 1.5 s after the service is started so the bind follows the start; onDestroy removes
	 * it if still pending.
	 */
	final Runnable rundelaybind = new Runnable()
	{
		public void run()
		{
			Log.v("StartStopMap", "binding Service");
			doBindService();
		}
	};
	final Handler delaybind = new Handler();
	
	/**
	 * Resets BackgroundService.stopsending to 0; both buttons of the retry dialog post this 5
	 * seconds after they are clicked.
	 */
	final Runnable rundelaysetretryvalue = new Runnable()
	{
		public void run()
		{
			Log.v("StartStopMap", "delay retry set false");
			BackgroundService.stopsending = 0;
		}
	};

	
	/**
	 * A running service is bound at once; otherwise it is started and bound 1.5 s later through
	 * rundelaybind.
	 */
	private void CheckIfServiceIsRunning()
	{
		if(BackgroundService.isRunning())
		{
			Log.v("StartStopMap", "binding Service");
			doBindService();
		}
		else
		{
			Log.v("StartStopMap", "Starting Service");
			startService(backserviceintent);
			delaybind.postDelayed(rundelaybind, 1500);
		}
	}
	
	/**
	 * Wraps the text under the key "Sending" in an MSG_SENDSTATUS message. If the activity is not
	 * bound or not yet connected, the text is only logged and dropped; nothing queues it for
	 * later.
	 */
	private void sendMessageToService(String valuetosend)
	{
		if (mIsBound)
		{
			Log.i("StartStopMap", "Sendtoservice misbound true");
			if (mService != null)
			{
				try
				{
					final Bundle b= new Bundle();
					b.putString("Sending",valuetosend );
					Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);
					msg.setData(b);
					mService.send(msg);
					Log.i("StartStopMap", "Sendtoservice trying to send");
				}
				catch (RemoteException e)
				{
					Log.e("StartStopMap", "Sending error ->"+e);
				}
			}
			else
			{
				Log.w("StartStopMap", "Sendtoservice mservice null");
			}
		}
		else
		{
			Log.w("StartStopMap", "Sendtoservice misbound false");
		}
	}
	
	/**
	 * BIND_AUTO_CREATE also creates the service if it is not running. mIsBound is set without
	 * waiting for onServiceConnected.
	 */
	void doBindService()
	{
		Log.i("StartStopMap", "Binding Service");
		bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
    }
	
	/**
	 * Does nothing unless a bind was made, so a second call does not unbind again.
	 */
	void doUnbindService() 
	{
        if (mIsBound) 
        {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) 
            {
                try
                {
                    Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e)
                {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            Log.i("StartStopMap", "UnBinding Service");
            unbindService(mConnection);
            mIsBound = false;
        }
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.startstopmap);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar); 
		TextView titlebar = (TextView) findViewById(R.id.titlebartitle); 
	    titlebar.setText(getResources().getString(R.string.title_activity_main) +" v"+ BackgroundService.versionname);
	    titlebar.setSelected(true);
	    
	    // Per-instance flags start clear; retryshowing and gotallvalue are static and would
	    // otherwise keep values from an earlier activity.
	    gotdetail = false;
	    retryshowing = false;
	    hideshow = false;
	    context=this;
		map = (MapView)findViewById(R.id.map_view);
		arrowhide = (ImageView)findViewById(R.id.arrowhide);
		tablescroll = (HorizontalScrollView)findViewById(R.id.hscrolltable);
		
		// Makes the first reply chunk for this activity clear the lists and overlays before adding
		// points.
		gotallvalue = false;
		
		mc = map.getController();
		
		vibe = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		back = (Button) findViewById(R.id.mapback); 
		goback = (ImageButton) findViewById(R.id.goback);
		
		vno = (TextView) findViewById(R.id.ssmvno);
		stopat = (TextView) findViewById(R.id.ssmstoppedat);
		startat = (TextView) findViewById(R.id.ssmstartedat);
		stopfor = (TextView) findViewById(R.id.ssmstoppedfor);
		stopno = (TextView) findViewById(R.id.ssmstoppageno);
		distance = (TextView) findViewById(R.id.ssmdistance);
		timetravel = (TextView) findViewById(R.id.ssmtimetravelled);
		
		uptransanim = AnimationUtils.loadAnimation(context, R.anim.uptranslate);
		downtransanim = AnimationUtils.loadAnimation(context, R.anim.downtranslate);
		showalphaanim = AnimationUtils.loadAnimation(context, R.anim.showalpha);
		vrtranslate = AnimationUtils.loadAnimation(context, R.anim.animtranslate);
        hrtranslate= AnimationUtils.loadAnimation(context, R.anim.animhrtranslate);
        vrabovetranslate= AnimationUtils.loadAnimation(context, R.anim.animvrtranslate);
        back.startAnimation(vrtranslate);
        tablescroll.startAnimation(vrabovetranslate);
        arrowhide.startAnimation(vrabovetranslate);
        goback.setVisibility(View.INVISIBLE);
		
		userprefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		
		items = new ArrayList<OverlayItem>();		

		Intent intent = getIntent();
		vvno = intent.getStringExtra("vno");
		vstopno = intent.getStringExtra("stopno");
		vstartat = intent.getStringExtra("startat");
		vstopat = intent.getStringExtra("stopat");
		vdistance = intent.getStringExtra("distance");				
		vstopfor = intent.getStringExtra("stopfor");
		vtimetravel = intent.getStringExtra("timetravel");
				
		markerstart = getResources().getDrawable(R.drawable.mappingreen);
		markerstop = getResources().getDrawable(R.drawable.mappinred);
		
		backserviceintent = new Intent (getApplicationContext(), BackgroundService.class);
		CheckIfServiceIsRunning(); 
		
		latlist = new ArrayList<Integer>();
		longlist = new ArrayList<Integer>();
		
		datetimelist = new ArrayList<String>();
				
		// The tag records the table's state: "up" means shown, "down" means slid away; the click
		// handler flips it.
		arrowhide.setTag("up");
		
		final Handler lateup = new Handler();
		final Runnable runup = new Runnable() 
		{
			public void run()
			{
				tablescroll.setVisibility(View.GONE);
			}
		};
		
		arrowhide.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	vibe.vibrate(15);
				if(arrowhide.getTag().equals("up"))
				{
					arrowhide.setTag("down");
					arrowhide.setImageResource(R.drawable.arrowdown1);
					tablescroll.startAnimation(uptransanim);
					arrowhide.startAnimation(uptransanim);
					// The table is set to GONE only after the slide-up animation ends, with a 10
					// ms margin. On the way down a pending hide is dropped and the table is made
					// visible at once so the slide is seen. A tag of "up" means the table is shown.
					lateup.postDelayed(runup,uptransanim.getDuration() + 10);
				}
				else
				{					
					lateup.removeCallbacks(runup);
					arrowhide.setTag("up");
					arrowhide.setImageResource(R.drawable.arrowup1);
					tablescroll.startAnimation(downtransanim);
					arrowhide.startAnimation(downtransanim);
					tablescroll.setVisibility(View.VISIBLE);
				}
            }
        });	
	
		// Any extras at all count as details. Each table cell is set only when its extra is
		// non-empty and otherwise keeps its layout text.
		if(intent.getExtras() != null)
		{
			if(vvno != null && vvno.length() > 0)
			{
				vno.setText(vvno);
			}
			if(vstopno != null && vstopno.length() > 0)
			{
				stopno.setText(vstopno);
			}
			if(vstartat != null && vstartat.length() > 0)
			{
				startat.setText(vstartat);
			}
			if(vstopat != null && vstopat.length() > 0)
			{
				stopat.setText(vstopat);
			}
			if(vstopfor != null && vstopfor.length() > 0)
			{
				stopfor.setText(vstopfor);
			}
			if(vtimetravel != null && vtimetravel.length() > 0)
			{
				timetravel.setText(vtimetravel);
			}
			if(vdistance != null && vdistance.length() > 0)
			{
				distance.setText(vdistance);
			}			
			gotdetail = true;
						
			// Gives the markers a size before SitesOverlay2 draws them.
			markerstart.setBounds(0, 0, markerstart.getIntrinsicWidth(), markerstart.getIntrinsicHeight());
			markerstop.setBounds(0, 0, markerstop.getIntrinsicWidth(), markerstop.getIntrinsicHeight());	

			mc.setZoom(15);
			map.invalidate();		
		}
		else
		{
			gotdetail = false;
		}
		 		
		map.setBuiltInZoomControls(true); 
		
	    
	    
	    // The request is sent after 3 seconds, leaving time to bind even when the service first
	    // needs its 1.5 s start delay; a loading dialog covers the wait.
	    if(gotdetail)
		{
	    	delaysend.postDelayed(rundelaysend, 3000 );
			// loading is an instance field and still null in a new activity, so this first branch
			// creates and shows the dialog.
			if(loading == null)
			{
				loadingg().show();
			}else if(loading.isShowing())
			{
				loadingg().show();
			}	
			me = new MyLocationOverlay(this, map);
			map.getOverlays().add(me);
		}
		else
		{
			// onResume has not measured the screen yet, and the message dialog is sized from it.
			Measuredwidth = getWindowManager().getDefaultDisplay().getWidth();
			// With close set, the OK button ends the activity with RESULT_CANCELED.
			Showmsg(getResources().getString(R.string.datanotloaded),true).show();
		}
		
		back.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	vibe.vibrate(10);
            	finish();
            }
        });

		// Each click restarts the 3-second hide timer, so the button stays visible while used, and
		// pans back to the route start.
		goback.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	vibe.vibrate(10);
            	
            	hideback.removeCallbacks(runnhide);
                hideback.postDelayed(runnhide, 3000 );
            	if(ssol != null)
            	{
            		ssol.callinggoback();
            	}
            }
        });
	}
	
    // Swaps the first two "/"-separated fields of a date string
    private String changestring(String vall)
    {
    	String first = "",second = "";
    	StringTokenizer ttoken = new StringTokenizer(vall,"/");
        if(ttoken.hasMoreTokens())
        {
        	first = ttoken.nextToken();           	
        }
        if(ttoken.hasMoreTokens())
        {
        	second = ttoken.nextToken();
        }
        
        // Example: "25/12/2013 10:00" gives first "25" and second "12"; the search from just past
        // the first slash finds "12", rest becomes "/2013 10:00", and the result is "12/25/2013
        // 10:00".
        String rest = vall.substring(vall.indexOf(second, vall.indexOf("/") + 1),vall.length());
        int slashind = rest.indexOf("/");
        rest = rest.substring(slashind, rest.length());
        String convertt = second+"/"+first+rest;
		Log.i("ssmap", "convert value="+convertt+"||||| org val="+vall);
		return convertt;
    }
	
	/**
	 * Turns a decimal-degree string into integer microdegrees for GeoPoint, truncating toward
	 * zero: "12.5" gives 12500000 and "-0.25" gives -250000. A non-numeric string throws
	 * NumberFormatException.
	 */
	int getconvertedval(String l)
	{
		double dl = Double.parseDouble(l);
		return (int) (dl *1E6);
	}
	
	/**
	 * Re-measures the display and, if the message dialog is open, resizes it to four fifths of the
	 * new width so it follows rotation.
	 */
	@Override
	  public void onConfigurationChanged(Configuration newConfig)
	   {
	      super.onConfigurationChanged(newConfig);
	      WindowManager w = getWindowManager();
	      Display d = w.getDefaultDisplay();
	      Measuredwidth = d.getWidth();
	      Measuredheight = d.getHeight();
	      if(showmsgg != null && showmsgg.isShowing())
	      {
	    	  WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
	    	  lp.width = Measuredwidth - (Measuredwidth/5);  
	          showmsgg.getWindow().setAttributes(lp);  
	      }
	   }

	 /**
	  * Measures the screen here so that dialogs opened later in IncomingHandler are sized from the
	  * current display.
	  */
	 public void onResume()
	 {
		 super.onResume();
		 iforeground = true;
		 
		 WindowManager w = getWindowManager();
	     Display d = w.getDefaultDisplay();
	     Measuredwidth = d.getWidth();
	     Measuredheight = d.getHeight();
	 }
	 
	 public void onPause()
	 {
		 super.onPause();
		 iforeground = false;
	 }
	 
	 /**
	  * Removing the pending bind keeps a service start begun in onCreate from binding this
	  * activity after it is destroyed.
	  */
	 @Override
	 protected void onDestroy()
	 {
		 super.onDestroy();
		 Log.v("StartStopMap", "Destroyed");
		 delaybind.removeCallbacks(rundelaybind);
		 doUnbindService();
	 }
	 
	@Override 
	protected boolean isRouteDisplayed() 
	{
		return(false); 
	}  
	
	/**
	 * S toggles satellite view and Z shows the zoom controls; any other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled=false;

		if (keyCode == KeyEvent.KEYCODE_S)
		{
			map.setSatellite(!map.isSatellite());
			handled=true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_Z) 
		{
			map.displayZoomControls(true);
			handled=true;
		}

		return(handled ? true : super.onKeyDown(keyCode, event));
	}

	
	public void showToast(String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each call builds a new dialog and points loadingtext and loadingprogress at its views;
	 * callers show it themselves.
	 */
	public Dialog loadingg() 
	{
		loading = new Dialog(context, R.style.RunesDialog);
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		loading.setContentView(R.layout.progressdial);     
		loadingtext = (TextView) loading.findViewById(R.id.loadingtext);	
		loadingprogress = (ProgressBar) loading.findViewById(R.id.loadingprogress);
		return loading;
	}
	
	
	/**
	 * The dialog's OK button always dismisses it; with close set, it first sets RESULT_CANCELED
	 * and finishes the activity.
	 */
	public Dialog Showmsg(String message,final boolean close)
	{
		 showmsgg = new Dialog(context, R.style.RunesDialog);
		 showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		 showmsgg.setContentView(R.layout.showmsgdial);
		 WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();  
	     // Uses four fifths of the screen width, for example 480 gives 384. Measuredwidth stays 0
	     // until onCreate (for its message), onResume or onConfigurationChanged sets it.
	     lp.width = Measuredwidth - (Measuredwidth/5);  
		 showmsgg.getWindow().setAttributes(lp);
		 Button ok=(Button) showmsgg.findViewById(R.id.showmsgokbut);
		 TextView mmssg=(TextView) showmsgg.findViewById(R.id.showmsgtxt);
		 mmssg.setText(message);
	     ok.setOnClickListener(new View.OnClickListener()
	     {
	         public void onClick(View v)
	         { 
	        	if(close)
				{
	        	Intent in = new Intent();
				setResult(RESULT_CANCELED, in);
				finish();
				}
				showmsgg.dismiss(); 
	         }
	     });
	     return showmsgg;
	}
	
	/**
	 * The width is the shorter screen side minus a sixth, for example 400 on a 480 by 800 screen.
	 */
	public Dialog CreateAlertRetryNW(String title,String message)
	{
		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);
		WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();  
		int shorterside;
		if(Measuredwidth <= Measuredheight)
		{
			shorterside = Measuredwidth;
		}
		else
		{
			shorterside = Measuredheight;
		}
		
	    lp.width = shorterside - (shorterside/6);  
		retryconn.getWindow().setAttributes(lp);
		retryconn.setTitle(title);
		retryshowing=true;
	    Button cancel = (Button) retryconn.findViewById(R.id.conncancelbut);
	    Button retry = (Button) retryconn.findViewById(R.id.connretrybut);
	    TextView mmssg= (TextView) retryconn.findViewById(R.id.connrertytext);
	    mmssg.setText(message);
		// Retry sends MSG_RETRYCONN with no data when bound and connected, then schedules the
		// stopsending reset 5 seconds later.
		retry.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				retryconn.dismiss();
				retryshowing = false;
				showToast(getResources().getString(R.string.connecting));
				
		      	if (mIsBound)
				{
					Log.i("StartStopMap", "Sendtoservice misbound true");
					if (mService != null)
					{
						try
						{
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("StartStopMap", "Sendtoservice trying to send retry conn");
							final Handler delayretryset = new Handler();
							delayretryset.postDelayed(rundelaysetretryvalue, 5000);
						}
						catch (RemoteException e)
						{
							Log.e("StartStopMap", "retry Sending error ->"+e);
						}
					}
					else
					{
						Log.w("StartStopMap", "Sendtoservice mservice null");
					}
				}
				else
				{
					Log.w("StartStopMap", "Sendtoservice misbound false");
				}
		      }
		 });
		 // Cancel also schedules the stopsending reset, so the service's flag is cleared whichever
		 // button is chosen.
		 cancel.setOnClickListener(new android.view.View.OnClickListener()
		 {
		     public void onClick(View v)
		     {
		    	final Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
		        retryconn.dismiss();
		        retryshowing=false;
		     }
		 });
	     return retryconn;
	}
	
	/**
	 * Builder form of the retry prompt; its retry button sends MSG_RETRYCONN but schedules no
	 * stopsending reset, and the caller must create and show the dialog.
	 */
	public AlertDialog.Builder CreateAlertRetryNWold(String title,String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
		    {
				showToast(getResources().getString(R.string.connecting));
								
				if (mIsBound)
				{
					Log.i("StartStopMap", "Sendtoservice misbound true");
					if (mService != null)
					{
						try
						{
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("StartStopMap", "Sendtoservice trying to send retry conn");
						}
						catch (RemoteException e)
						{
							Log.e("StartStopMap", "retry Sending error ->"+e);
						}
					}
					else
					{
						Log.w("StartStopMap", "Sendtoservice mservice null");
					}
				}
				else
				{
					Log.w("StartStopMap", "Sendtoservice misbound false");
				}
		      	  
		    }
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
		    {
		       dialog.cancel();
		    }
		});
		return alert;
	}
	
	/**
	 * The canvas bitmap has the icon's size and is erased before drawing, so it shows only the
	 * icon turned about its center, clipped to that size; positive angles turn it clockwise on
	 * screen.
	 */
	public BitmapDrawable rotateDrawable(double angle)
	{
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrowg);
        Bitmap canvasBitmap = icon.copy(Bitmap.Config.ARGB_8888, true);
        canvasBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(canvasBitmap);
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.setRotate((float)angle, canvas.getWidth()/2, canvas.getHeight()/2);
        canvas.drawBitmap(icon, rotateMatrix, null);
        return new BitmapDrawable(canvasBitmap);
    }
	
	/**
	 * Gives the direction from the first point to the second in degrees, 0 along +y and 90 along
	 * +x, in the range 0 to below 360. For example dx 1 and dy 0 give 90, dx -1 and dy 0 give 270,
	 * and equal points give 0.
	 */
	double showangle(float x1,float y1, float x2, float y2)
	{
		double angle = 0.0;
	    double dx = x2 - x1;
	    double dy = y2 - y1;
	    if( dx > 0.0)
	    {
	        angle = Math.PI/2 - Math.atan(dy/dx);
	    }
	    else if( dx < 0.0)
	    {
	        angle = 3*Math.PI/2 - Math.atan(dy/dx);
	    }
	    else if( dy > 0.0)
	    {
	        angle = 0;
	    }
	    else if( dy < 0.0)
	    {
	        angle = Math.PI;
	    }
	    float ang= (float) Math.toDegrees( angle );
	    Log.w("Map Activity","x1,y1:"+x1+","+y1+"||x2,y2:"+x2+","+y2+" angle->"+ang);
	    return ang;
	}
	
	/**
	 * Uses atan2 of the longitude difference over the latitude difference from point2 to point1
	 * and adds 360, so results lie between 180 and 540; equal longitudes with point1 further north
	 * give 360.
	 */
	public int getanglebetween(GeoPoint point1,GeoPoint point2)
	{
		double north_south = point1.getLatitudeE6() -(point2.getLatitudeE6());
		double east_west = point1.getLongitudeE6() - (point2.getLongitudeE6());
		int angle = (int) ((Math.atan2(east_west, north_south) / Math.PI) * 180 + 360);
		Log.w("Map Activity"," angle->"+angle);
	 return angle;
	}
	
	/**
	 * The lists must hold at least one point, since the markers read the first and last entries.
	 */
	public void drawPath(List<Integer> lattt,List<Integer> longgg,int color)
	{
		List<Overlay> overlays = map.getOverlays();
		// Each pair of neighbouring points gets its own RouteOverlay, so n points give n-1
		// segments.
		for (int i = 1; i < lattt.size(); i++)
		{
			GeoPoint frompoint = new GeoPoint(lattt.get(i-1), longgg.get(i-1));
			GeoPoint topoint = new GeoPoint(lattt.get(i), longgg.get(i));
			overlays.add(new RouteOverlay(frompoint, topoint,color));
			Projection projection = map.getProjection();
			Point point = new Point();
			projection.toPixels(topoint, point);
			Point point2= new Point();
			projection.toPixels(frompoint, point2);
		}
		// With a single point there are no segments and both markers stand on the same spot.
		p = new GeoPoint(lattt.get(0), longgg.get(0));
		ssol = new SitesOverlay2(p , markerstart,false,0);
		overlays.add(ssol);
		
		GeoPoint lastp = new GeoPoint(lattt.get(lattt.size()-1),longgg.get(longgg.size()-1));
		// The stop marker's index is the last position, so touching it shows the last time in
		// datetimelist.
		overlays.add(new SitesOverlay2(lastp,markerstop,false,lattt.size()-1));
		oldp = pt = p;
		mc.animateTo(p);
		map.invalidate();
	}
	
	/**
	 * Created as a field while the activity is built, so it runs on that thread's looper and may
	 * touch views directly.
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case BackgroundService.MSG_RETRYCONN:
					// Dialogs are shown only in the foreground; otherwise the message is only
					// logged.
					if(iforeground)
					{
						Log.v("StartStopMap", "Retry conn dispalyed");
						CreateAlertRetryNW(getResources().getString(R.string.connectionerror), msg.getData().getString("retryconn")).show();
					}
					else
					{
						Log.v("StartStopMap", "Retry Conn dispalyed");
					}
	 			break;
				case BackgroundService.MSG_SHOWMSG:
					if(iforeground)
					{
						Log.v("StartStopMap", "Message dispalyed");
						Showmsg(msg.getData().getString("showmsg"),false).show();
					}
					else
					{
						Log.v("StartStopMap", "Message not dispalyed");
					}
					break;
				case BackgroundService.MSG_STARTSTOPMAP:
					Log.v("StartStopMap", "show route map");
					String lati = "";
					String longi = "";
					String datetimeee = "";
					// Each record is six "|"-separated tokens: an ignored token, a "total,second"
					// count pair, latitude, longitude, the time and a final ignored token.
					String showroute = msg.getData().getString("startstopmap");
					StringTokenizer tokensm = new StringTokenizer(showroute,"|");
					// Only the first chunk of a reply takes this branch; it clears old overlays
					// and lists and shows a toast with the total.
					if(!gotallvalue)
					{
						map.getOverlays().clear();
						map.invalidate();
						
						latlist.clear();
						longlist.clear();
						datetimelist.clear();
						
						if(tokensm.hasMoreTokens())
						{
							tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							String countss = tokensm.nextToken();
							StringTokenizer cc = new StringTokenizer(countss,",");
							int totc = 0,radc = 0;
						    try
						    {
						    	if(cc.hasMoreTokens())
							    {
									totc = Integer.parseInt(cc.nextToken());
								}
								if(cc.hasMoreTokens())
								{
									radc = Integer.parseInt(cc.nextToken());
								}
						    }
						    catch(NumberFormatException n)
						    {
						    	Log.e("StartStop", ""+n);
						    }
						    // For example "40,12" gives totloc 40 and currloc 13, and "40,39"
						    // gives 40 and 40, which draws the route; a malformed count leaves the
						    // numbers at 0, so currloc becomes 1.
						    currloc = radc + 1;
						    totloc = totc;
						    showToast(getResources().getString(R.string.totalstartstoplocations) + ": " + totc);
						}
						if(tokensm.hasMoreTokens())
						{
							lati = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							longi = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							datetimeee = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							tokensm.nextToken();
						}
						
						latlist.add(getconvertedval(lati));
						longlist.add(getconvertedval(longi));
						datetimelist.add(datetimeee);
						
						gotallvalue  = true;
					}
					
					// Parses any further records in the chunk the same way, appending one location
					// per record.
					while(tokensm.hasMoreTokens())
					{
						lati = "";
						longi = "";
						datetimeee = "";
						if(tokensm.hasMoreTokens())
						{
							tokensm.nextToken();
						}	
						if(tokensm.hasMoreTokens())
						{
							String countss = tokensm.nextToken();
							StringTokenizer cc = new StringTokenizer(countss,",");
							int totc = 0,radc = 0;
						    try
						    {
						    	if(cc.hasMoreTokens())
							    {
									totc = Integer.parseInt(cc.nextToken());
								}
								if(cc.hasMoreTokens())
								{
									radc = Integer.parseInt(cc.nextToken());
								}
						    }
						    catch(NumberFormatException n)
						    {
						    	Log.e("StartStop", ""+n);
						    }
						    currloc = radc + 1;
						    totloc = totc;
						}
						if(tokensm.hasMoreTokens())
						{
							lati = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							longi = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							datetimeee = tokensm.nextToken();
						}
						if(tokensm.hasMoreTokens())
						{
							tokensm.nextToken();
						}
													
						latlist.add(getconvertedval(lati));
						longlist.add(getconvertedval(longi));
			    		datetimelist.add(datetimeee);
						
					}
					
					// Only a chunk whose last count pair makes the two match draws the route.
					if(totloc == currloc) //if total received is = total to be received
					{
						loading.dismiss();
						drawPath(latlist,longlist,Color.BLUE);
						map.invalidate();
						showToast(getResources().getString(R.string.loadingcompletegotlocations) + ": " + totloc);
					}
					else if(loading.isShowing() == false)
					{
						loadingg().show();
						loadingtext.setText(getResources().getString(R.string.receivedsomedatastillloading));
					}					
					else
					{
						loadingtext.setText(getResources().getString(R.string.receivedsomedatastillloading));
					}
					
					break; 
				default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Posted once from onCreate; onCreate shows the loading dialog before this runs, so loading is
	 * already set.
	 */
	private final Handler delaysend = new Handler();
	private final Runnable rundelaysend = new Runnable()
	{
		public void run()
		{
			SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US); 
			
			// Both times have their first two "/" fields swapped before they go into the request.
			String starttime = changestring(vstartat);

			String stoptime = changestring(vstopat);


			// The request reads "device_id,$VTSSSmap,device_id,vehicle,start,stop)" and goes out
			// as an MSG_SENDSTATUS message.
			sendMessageToService(BackgroundService.device_id+",$VTSSSmap,"+BackgroundService.device_id+","+vvno+","+starttime+","+stoptime+")");
			
			if(loading.isShowing())
			{
				loadingtext.setText(getResources().getString(R.string.sendingrequest));
			}
			else
			{
				loadingg().show();
				loadingtext.setText(getResources().getString(R.string.sendingrequest));
			}
		}
	};

	/**
	 * Hides the go-back button 3 seconds after the last marker touch or button click and clears
	 * hideshow so the next touch fades it in again.
	 */
	Handler hideback = new Handler();
	Runnable runnhide = new Runnable()
	{
		public void run()
		{
			hideshow = false;
			goback.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * True while the go-back button is shown; it stops the fade-in from replaying on every touch.
	 */
	boolean hideshow;
	
	/**
	 * Draws one straight segment between two points, converted to screen pixels on every draw so
	 * it follows panning and zoom.
	 */
	public class RouteOverlay extends Overlay 
    {
		private GeoPoint gp1,gp2;
		private int color;
			
		public RouteOverlay(GeoPoint gp1,GeoPoint gp2,int color) 
		{
		     this.gp1 = gp1;
		     this.gp2 = gp2;
		     this.color = color;
		}
			
			
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			Projection projection = mapView.getProjection();
	       	Paint paint= new Paint();
			Point point= new Point();
			projection.toPixels(gp1, point);
			paint.setColor(color);
			Point point2= new Point();
			projection.toPixels(gp2, point2);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			// Setting the alpha after the color replaces the color's own alpha, giving a
			// half-transparent 5-pixel line.
			paint.setAlpha(120);
			canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
			super.draw(canvas, mapView, shadow);					
		}
			
		/**
		 * Computes the bearing from the first point to the second, treating x as latitude and y as
		 * longitude, in degrees from 0 to below 360.
		 */
		double showangle(float x1,float y1, float x2, float y2)
		{
		    final double degreesPerRadian = 180.0 / Math.PI;
		    double lat1rad = Math.toRadians(x1);
			double long1rad = Math.toRadians(y1);
			double lat2rad = Math.toRadians(x2);
			double long2rad = Math.toRadians(y2);
			
			double angle = -Math.atan2(    Math.sin(long1rad-long2rad)*Math.cos(lat2rad),
		    Math.cos(lat1rad)*Math.sin(lat2rad)-Math.sin(lat1rad)*Math.cos(lat2rad)              *Math.cos(long1rad-long2rad));
		    if (angle < 0.0)
		    {
		    	angle  += Math.PI * 2.0;
		    }
		    angle = angle * degreesPerRadian;
		    Log.w("Map Activity","x1,y1:"+x1+","+y1+"||x2,y2:"+x2+","+y2+" angle->"+angle);
		    
		    // Rounds to a multiple of 3 and then reduces below 120, for example 200.4 gives 201
		    // and then 81.
		    double anglert = Math.round(angle / 3) * 3;
		    
		    while (anglert >= 120) 
		    {
		    	anglert -= 120;
		    }
	    
		    return anglert;
	    }		
    }
	
	/**
	 * An ItemizedOverlay holding exactly one marker; locationindex ties it to an entry of
	 * datetimelist.
	 */
	private class SitesOverlay2 extends ItemizedOverlay<OverlayItem>
    {   
          private Drawable marker=null;
          List<OverlayItem> itemsh = new ArrayList<OverlayItem>();
		  private OverlayItem markeritem = null;
		  boolean center = false;
		  int locationindex = 0;
		
          public SitesOverlay2(GeoPoint point , Drawable marker,boolean center,int loc) 
          {
              super(marker);
              this.marker=marker;
              this.center = center;
              this.locationindex = loc;
              markeritem = new OverlayItem(point, "" , "");
              
              itemsh.add(markeritem);
              // ItemizedOverlay needs populate after its items are set so that size and createItem
              // are used to build its item list.
              populate(); 
           }
          
          @Override
	      protected OverlayItem createItem(int i)
	      {
	    	 return(itemsh.get(i));
	      }

	
	      @Override
          public void draw(android.graphics.Canvas canvas, MapView mapView, 
                           boolean shadow) 
          {
              // Shadow is always passed as false, so no marker shadow is drawn.
              super.draw(canvas, mapView, false);
             
              // The chosen bounds anchor the marker at its middle or at its bottom edge for the
              // next draw.
              if(center)
              {
              	boundCenter(marker);
              }
          	  else
          	  {
          		boundCenterBottom(marker);
          	  }
          }
          
          @Override
          public int size() 
          {
        	return(itemsh.size());
          }
          
          @Override
          public boolean onTouchEvent(MotionEvent event, MapView mapView)
          {
	    	int action = event.getAction();

        	int x = (int) event.getX();
        	int y = (int) event.getY();

        	// A press shows the go-back button and fades it in only if it was hidden.
        	if (action == MotionEvent.ACTION_DOWN)
        	{
        		goback.setVisibility(View.VISIBLE);
        		if(!hideshow)
				{
					goback.startAnimation(showalphaanim);
				}
				hideshow = true;
        	}
        	
			// On release the hide timer restarts, and a touch on the marker shows that location's
			// time and vibrates.
			if (action == MotionEvent.ACTION_UP)
			{
				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000 );
				for(OverlayItem item : itemsh)
				{
					Point p = new Point(0, 0);
					Log.w("MAp touch",item.toString()+" "+item.getPoint());
					map.getProjection().toPixels(item.getPoint(), p);
					// The touch is tested relative to the marker's screen point, which is the
					// offset hitTest expects.
					if (hitTest(item, marker, x-p.x, y-p.y))
					{
						showToast(getResources().getString(R.string.atthislocationon)+": "+datetimelist.get(locationindex));
						vibe.vibrate(15);
						break;
					}
				}			
			}
        	// The base result is returned so the map still handles the gesture, such as panning.
        	return(super.onTouchEvent(event, mapView));  
          }
          
          public void pop()
          {
      		populate();
    	  }
          
          /**
           * Pans to oldp, the route start set by drawPath, and redraws the map.
           */
          public void callinggoback()
          {
          	pt = oldp;
			mc.animateTo(pt);					
			map.invalidate();
          }
          
    }
}
