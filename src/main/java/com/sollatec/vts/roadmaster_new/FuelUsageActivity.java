/*
 * Requests one vehicle's fuel usage since a chosen start date and time from BackgroundService, and
 * shows the reply. onCreate starts or binds the service, reads the "vehicle_no" extra and opens
 * the ShowTable dialog. The dialog's Show button stores fromdate and fromtime and posts
 * intervalrun, which resends the request through sendMessageToService every
 * BackgroundService.updateinterval seconds. Replies reach IncomingHandler through mMessenger; it
 * parses the pipe-separated fields into the views, computes kilometres per litre and keeps the
 * values the map button passes to OnlyMapActivity. The static flags iforeground and retryshowing
 * decide which service messages may open dialogs, and onDestroy stops the repeating request and
 * any pending bind before unbinding.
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

public class FuelUsageActivity extends Activity{

	
	/**
	 * Name of the SharedPreferences file opened in onCreate. ShowTable looks up
	 * PREF_SUBUSERACCESSALL and PREF_SUBUSERADDDATE in it to decide whether the start time is
	 * limited and from which moment.
	 */
	private static final String USER_PREFS = "USER_PREFS";
	private static final String PREF_USERNAME = "PREF_USERNAME";
	private static final String PREF_SUBUSERACCESSALL = "PREF_SUBUSERACCESSALL";
	private static final String PREF_SUBUSERADDDATE = "PREF_SUBUSERADDDATE";
	
	
	Context context;
	
	/**
	 * Static, so every instance of this activity shares it. It is set true in onCreate and
	 * onResume and false in onPause. IncomingHandler opens the message and retry dialogs only
	 * while it is true.
	 */
	static boolean iforeground = false;
	
	SharedPreferences userprefs;
	
	String vno;
	
	TextView fuelinflow,fueloutflow,fuelusedflow,fueldatetime,fuelstatustxt,distancetravel,fuellocation,fuelspeed,fueldatetimefrom,fuelaverage;
	
	Button mapbutton;
	
	ImageView fuelstatusimg,backbutton;
	
	Animation fadeAnimation;
	TableLayout tripinfotable;
	
	Dialog loading;
	/**
	 * Screen size in pixels, filled in onResume and onConfigurationChanged, so it stays 0 until
	 * the first resume. Showmsg and CreateAlertRetryNW derive their dialog widths from it.
	 */
	int Measuredwidth=0;
	int Measuredheight=0;
	
	
	/**
	 * The start date as "M/d/yyyy" and the time as "H:m:00", written by the Show button in
	 * ShowTable. intervalrun reads them to build the request and IncomingHandler reads them for
	 * the "from" label. Both are empty until Show is first pressed.
	 */
	String fromdate = "",fromtime = "";
	
	DatePicker fromdatepick,todatepick;
	TimePicker fromtimepick,totimepick;
	
	Spinner vehnospinner;
	
	Vibrator vibe;
	
	MediaPlayer mp,mp1,mp2;
	
	/**
	 * Messenger wrapping the service binder, set in onServiceConnected and cleared in
	 * onServiceDisconnected. Senders check it for null as well as checking mIsBound, because
	 * mIsBound turns true before the connection arrives.
	 */
	Messenger mService = null;
	
	 boolean mIsBound;
	 
	 BackgroundService backservice = null;
	 
	 static Intent backserviceintent;
	 
	 static ProgressBar prog;
	 
	 static TextView mmssgg;
	 
	 static ImageView iup,idown;
	 
	 static RelativeLayout rlbot;
	 
	 static Socket nsocket; //Network Socket
	 static InputStream nis; //Network Input Stream
	 static OutputStream nos; //Network Output Stream
	 static boolean retryshowing = false;
		
	 /**
	  * Static. Each fuel reply sets it true, and it is cleared when status, speed, location,
	  * latitude or longitude is empty, so the map button works only when the latest reply had all
	  * five. Inflow, outflow, used fuel and distance do not affect it.
	  */
	 static boolean gotallfuelmapdetails = false;
	 /**
	  * Values from the latest reply, kept for the map intent. latmap and longmap fall back to "0"
	  * when missing, and statusmap holds "true" or "false".
	  */
	 String speedmap = "",locationmap = "";
	 String latmap = "",longmap = "",statusmap = "";
	 
	 Button show;
	  Dialog showtable;
	  Button viewmap;

	  /** Checks if the Service is Running. If YES then it binds to the service
	   * else it starts the service and binds to it after sime delay.
	   */
	  private void CheckIfServiceIsRunning(){
			//If the service is running when the activity starts, we want to automatically bind to it.
			
			if(BackgroundService.isRunning()){				
				Log.v("FuelUsage", "binding Service");
				
				doBindService();
			}
			else
			{
				Log.v("FuelUsage", "Starting Service");
				
				// backserviceintent must already be assigned here and in doBindService; onCreate
				// sets it just before calling this method.
				startService(backserviceintent);
				
				// Binding waits 1.5 s after startService. Binding right away would also work,
				// because BIND_AUTO_CREATE creates the service if needed. onDestroy removes a
				// bind still pending.
				delaybind.postDelayed(rundelaybind, 1500);
			}
	  }

	   /**
	    * Handler created while the activity is constructed, so the delayed bind runs on that
	    * thread. onDestroy removes rundelaybind from it, so a bind is never attempted after
	    * teardown.
	    */
	   final Handler delaybind =new Handler();

	   final Runnable rundelaybind = new Runnable() {
		  @Override
		  public void run() {
			  	Log.v("FuelUsage", "binding Service");
				
				doBindService();
		}
	  };
	  
	  Dialog showmsgg;
	  
	  
	    /** Handles the incoming messages from the service.
	     * MSG_RETRYCONN - Connection error, shows the retry dialog
	     * MSG_SHOWMSG - Shows a message dialog
	     * MSG_FUELUSAGE - Fuel usage data received
	     */
	    class IncomingHandler extends Handler{
	           @Override
	           public void handleMessage(android.os.Message msg) {
	                 // Runs on the thread that constructed the activity, the same one that owns
	                 // the views, so every case below can update widgets and show dialogs
	                 // directly.
	                 switch(msg.what){
	                 case BackgroundService.MSG_FUELUSAGE:
		                 {
		                	 
		                	 	// The payload arrives under the key "fuelusage" in the message's
		                	 	// data bundle.
		                	 	String recdata = msg.getData().getString("fuelusage");
		                	 	
		                	 	// Fields are positional and split on "|". An empty field between
		                	 	// two pipes is read as empty, so every later value keeps its
		                	 	// slot.
		                	 	Scanner tokensm = new Scanner(recdata).useDelimiter("\\|");
		                	 	
		                		String finflow = "";
		                		String foutflow = "";
		                		String fusedflow = "";
		                		String fdatetime = "";
		                		String fdisttravel = "";
		                		String fspeed = "";
		                		String flocation = "";
		                		String fstatus = "";
		                		String flat = "";
		                		String flong = "";
		                		
		                		// Starts true, and each missing map field below clears it. After
		                		// parsing it is therefore true only if all five map fields were
		                		// present.
		                		gotallfuelmapdetails = true;
		                		
		                		
		                		// The first field is skipped. After it the order is inflow,
		                		// outflow, used, date time, distance, speed, status, location,
		                		// latitude, longitude. Missing trailing fields leave their
		                		// variables empty. For example
		                		// "x|10|2|8|T|120|45|true|Town|1.5|2.5" fills all ten.
		                		if(tokensm.hasNext())
		                		{
		                			tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			finflow = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			foutflow = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			fusedflow = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			fdatetime = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			fdisttravel = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			fspeed = tokensm.next();
		                		}
		                		
		                		// Status comes before location in the stream, although the
		                		// variables are declared in a different order.
		                		if(tokensm.hasNext())
		                		{
		                			fstatus = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			flocation = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			flat = tokensm.next();
		                		}
		                		
		                		if(tokensm.hasNext())
		                		{
		                			flong = tokensm.next();
		                		}
		                	 
		                		// Parses the start values in the 24-hour form the Show button
		                		// wrote, then reformats them in 12-hour form with AM/PM; a time of
		                		// "9:5:00" is shown as "09:05:00 AM". Single-digit month, day,
		                		// hour and minute parse because the separators delimit each
		                		// numeric field.
		                		SimpleDateFormat smm = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
		                		
		                		Date dtf = null;
		                		
		                		try {
									dtf = smm.parse(fromdate+" "+fromtime);
								} catch (ParseException e) {
									e.printStackTrace();
								}
		                		
		                		SimpleDateFormat smm2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",Locale.US);
		                		
		                		String dtfs = smm2.format(dtf);
		                		
		                		
		                		fueldatetimefrom.setText(dtfs);
		                		
		                		// A unit is appended only when the field is present. An empty
		                		// field blanks its view, so a value from an earlier reply does not
		                		// linger on screen.
		                		if(finflow.length() > 0)
		                		{
		                			fuelinflow.setText(finflow+" "+getResources().getString(R.string.litre));
		                		}
		                		else
		                		{
		                			fuelinflow.setText("");
		                		}
		                		
		                		if(foutflow.length() > 0)
		                		{
		                			fueloutflow.setText(foutflow+" "+getResources().getString(R.string.litre));
		                		}
		                		else
		                		{
		                			fueloutflow.setText("");
		                		}
		                		
		                		if(fusedflow.length() > 0)
		                		{
		                			fuelusedflow.setText(fusedflow+" "+getResources().getString(R.string.litre));
		                		}
		                		else
		                		{
		                			fuelusedflow.setText("");
		                		}
		                		
		                		if(fdatetime.length() > 0)
		                		{	
		                			fueldatetime.setText(fdatetime);
		                		}
		                		else
		                		{
		                			fueldatetime.setText("");
		                		}
		                		
		                		if(fdisttravel.length() > 0)
		                		{	
		                			distancetravel.setText(fdisttravel+" "+getResources().getString(R.string.km));
		                		}
		                		else
		                		{
		                			distancetravel.setText("");
		                		}
		                		
		                		
		                		
		                		// Boolean.parseBoolean yields true only for "true" in any letter
		                		// case, so any other non-empty status counts as parked with the
		                		// red light. When the status is true, a speed below 1.0 means
		                		// idle: "0.5" gives idle with yellow and "12" gives moving with
		                		// green. With no speed at all the vehicle also shows as moving.
		                		if(fstatus.length() > 0)
		                		{	
		                			boolean fstat = Boolean.parseBoolean(fstatus.toLowerCase());
		                			
		                			statusmap = fstat+""; 
		                			
		                			if(fstat)
		                    		{
		                				if(fspeed.length() > 0)
		                				{
		                					double spd = Double.parseDouble(fspeed);
		                					
		                    				if(spd < 1.0)
				                			{
				                				fuelstatustxt.setText(getResources().getString(R.string.idle));
				                				fuelstatusimg.setImageResource(R.drawable.lightyellows);
				                			}
				                			else
				                			{
				                				fuelstatustxt.setText(getResources().getString(R.string.moving));
				                				fuelstatusimg.setImageResource(R.drawable.lightgreens);
				                			}
		                					
		                				}
		                				else
			                			{
			                				fuelstatustxt.setText(getResources().getString(R.string.moving));
			                				fuelstatusimg.setImageResource(R.drawable.lightgreens);
			                			}
		                				
		                				
		                    		}
		                    		else
		                    		{
		                    				fuelstatustxt.setText(getResources().getString(R.string.parked));
		                    				fuelstatusimg.setImageResource(R.drawable.lightreds);
		                    		}
		                		}
		                		else
		                		{
		                			// An empty status turns the light off, blanks the text and
		                			// marks the map data incomplete.
		                			gotallfuelmapdetails = false;
		                			
		                			fuelstatusimg.setImageResource(R.drawable.lightoffs);
		                			fuelstatustxt.setText("");
		                		}
		                		
		                		// Speed is shown and kept for the map whatever the status was;
		                		// only its absence clears the map flag.
		                		if(fspeed.length() > 0)
		                		{	
		                			fuelspeed.setText(fspeed+" "+getResources().getString(R.string.kmph));
		                			
		                			speedmap = fspeed;
		                		}
		                		else
		                		{	
		                			gotallfuelmapdetails = false;
		                			
		                			fuelspeed.setText("");
		                		}
		                		
		                		
		                		
		                		if(flocation.length() > 0)
		                		{	
		                			fuellocation.setText(flocation);
		                			locationmap = flocation;
		                		}
		                		else
		                		{
		                			gotallfuelmapdetails = false;
		                			
		                			fuellocation.setText("");
		                		}
		                		
		                		
		                		
		                		
		                		// Missing coordinates are stored as "0", and the map flag is
		                		// cleared, so the map button never sends these placeholders.
		                		if(flat.length() > 0)
		                		{	
		                			latmap = flat;
		                		}
		                		else
		                		{
		                			gotallfuelmapdetails = false;
		                			
		                			latmap = "0";
		                		}
		                		
		                		
		                		
		                		if(flong.length() > 0)
		                		{	
		                			longmap = flong;
		                		}
		                		else
		                		{
		                			gotallfuelmapdetails = false;
		                			
		                			longmap = "0";
		                		}
		                		
		                		
		                		// The average needs both distance and used fuel, and is distance
		                		// divided by fuel: 120 km over 8 litres gives "15.0000".
		                		// String.format uses the default locale, so the decimal separator
		                		// follows it. A used value of 0 or less shows the not-available
		                		// text and no division happens.
		                		if(fdisttravel.length() > 0 && fusedflow.length() > 0)
		                		{
		                			
		                			double dtravel = Double.parseDouble(fdisttravel);
		                			double fused = Double.parseDouble(fusedflow);
		                			
		                			if(fused > 0)
		                			{
		                				double valll = dtravel/fused;
		                				
		                				String result = String.format("%.4f", valll);
		                				
		                				fuelaverage.setText(result+" "+getResources().getString(R.string.kmpl));
		                			}
		                			else
		                			{
		                				fuelaverage.setText(getResources().getString(R.string.na)+" "+getResources().getString(R.string.kmpl));

		                			}
		                			
		                		}
		                		else
		                		{
		                			fuelaverage.setText("");
		                		}
		                		
		                		// Closes the dialog made by loadingg when Show was pressed, then
		                		// fades in the table. Every periodic reply repeats both steps.
		                		loading.dismiss();
		                		tripinfotable.startAnimation(fadeAnimation);
		                		
		                	}
		                 break;
		                 
		                 
	                 	case BackgroundService.MSG_SHOWMSG:
		                 {
		                	 
		                	 // The text comes under the key "showmsg". While the activity is in
		                	 // the background the message is only logged and then dropped.
		                	 if(iforeground)
		                	{
		               			Log.v("FuelUsage", "Message dispalyed");
		               			
		               			Showmsg(msg.getData().getString("showmsg")).show();
		               		}
		                	 else
		                	 {
		                		 Log.v("FuelUsage", "Message not dispalyed");
		                	 }
		               	 
		               	 break;
		                }
	                 	
	                 	
	                 	case BackgroundService.MSG_RETRYCONN:
		                 {
		                	 
		                	 if(iforeground)
		                	{
		               			Log.v("FuelUsage", "Retry conn dispalyed");
		               			
		               			// retryshowing stops a second retry dialog from stacking over one
		               			// already open when the service reports repeated failures.
		               			// CreateAlertRetryNW sets it, and the dialog's buttons or
		               			// cancelling it clear it.
		               			if(retryshowing == false)
		               			{
		               				CreateAlertRetryNW(getResources().getString(
													R.string.connectionerror)
													,msg.getData().getString("retryconn")).show();
		               			}
		               			
		               		}
		                	 else
		                	 {
		                		 Log.v("FuelUsage", "Retry Conn dispalyed");
		                	 }
		               	 
		               	 break;
		                }
	                 	
	                 	
	                 	
	                 	
	                 default:
	                           super.handleMessage(msg);
	                 }
	           }
	    };
	 
	   
	    /** Binds with the Service and registers this activity with the service so that 
	     * it can receive the service messages.
	     */
	  void doBindService() {
			// mIsBound is set as soon as bindService returns, before onServiceConnected delivers
			// the binder, so mService can still be null while mIsBound is true.
			Log.i("FuelUsage","Binding Service");

			bindService(backserviceintent,mConnection, Context.BIND_AUTO_CREATE);
			mIsBound=true;
	  }
	    
	  /** Unbinds with the Service and unregisters this activity with the service.
	   * It sends MSG_UNREGISTER_CLIENT first.
	   */
	  void doUnbindService() {
			// The guard makes a repeated call, or a call made when no bind happened, do nothing.
			if(mIsBound)
			{
				if (mService != null) {
					try {
						// MSG_UNREGISTER_CLIENT unregisters this activity's messenger before unbinding.
						// MSG_REGISTER_CLIENT registers it, MSG_SENDSTATUS carries a request and MSG_RETRYCONN asks for a reconnect.
						Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
						// replyTo tells the service which registered client to remove, so it must
						// be the same mMessenger that was sent when registering.
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
						// There is nothing special we need to do if the service
						// has crashed.
					}
				}
				
				Log.i("FuelUsage","UnBinding Service");
				
				unbindService(mConnection);
				mIsBound = false;
			}
	  }
	    
	    
	  /** Receives the Service Messages on behalf of the activity(Which is binded to it)
	   */
	    final Messenger mMessenger = new Messenger(new IncomingHandler());
	    
	    
	    /** Creates the service connection with this activity.
	     *  
	     */
	    private ServiceConnection mConnection = new ServiceConnection() {
	         @Override
	         public void onServiceConnected(ComponentName className, IBinder service) {
	                 // This is called when the connection with the service has been
	                 // established, giving us the service object we can use to
	                 // interact with the service.
	                 if(service != null)
	                 {	
	                 		Log.v("FuelUsage", "Service comnn binder-> not null"+service);
	                 		// Everything sent to the service goes through this Messenger; until it
	                 		// is set, sendMessageToService and the retry button only log.
	                 		mService = new Messenger(service);
	                 }
	                 else
	                 {
	                		 Log.e("FuelUsage", "Service comnn binder-> null");
	                 }
	                 
	                 Log.i("FuelUsage", "mConnection");

	                 try {
	                      // Registers this activity with the service
	                      Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
	                      // replyTo carries mMessenger so the service has an address for the
	                      // replies that IncomingHandler processes.
	                      msg.replyTo = mMessenger;
	                      mService.send(msg);
	                 }
	                 catch (RemoteException e) {
	                      // In this case the service has crashed before we could even do anything with it
	                 }
	         }

	         @Override
	         public void onServiceDisconnected(ComponentName className) {
	                 // This is called when the connection with the service has been
	                 // unexpectedly disconnected -- that is, its process crashed.
	                 mService = null;
	                 Log.w("FuelUsage", "ServiceDisconnected");
	         }
	    };

	    
	    /** Sends the message(String value) to the binded service to send it to the server.
	     *  
	     */
	    private void sendMessageToService(String valuetosend) {
				
				  // When the activity is not bound or not yet connected, the request is only
				  // logged and dropped; intervalrun's next run tries again.
				  if (mIsBound) {
					  
					  	Log.i("FuelUsage","Sendtoservice misbound true");
					  	if (mService != null) {
						    try {
						    
						    // The request text travels under the key "Sending" in the data bundle
						    // of an MSG_SENDSTATUS message, with no replyTo.
						    Bundle b = new Bundle();
						  	b.putString("Sending", valuetosend);
					 				
						  	Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);
							msg.setData(b);
								       						        
							mService.send(msg);
							
							Log.i("FuelUsage","Sendtoservice trying to send");
					      	       						         
							} catch (RemoteException e) {
							      // There is nothing special we need to do if the service
							      // has crashed.
								 Log.e("FuelUsage","Sending error ->"+e);
							} 
					     }
					  	else
					  	{
					  		Log.w("FuelUsage","Sendtoservice mservice null");
					  	}
					 }
				  else
				  {
					  Log.w("FuelUsage","Sendtoservice misbound false");
				  }
	    }

	    
	    
	    /** Runnable which sends the fuel usage request to the service
	     * every BackgroundService.updateinterval seconds.
	     */
	    final android.os.Handler intervalhandler = new android.os.Handler();
		
		final Runnable intervalrun = new Runnable() {
		  
		  @Override
		  public void run() {
			   	// Request layout: device id, "$FuelUsage", device id again, vehicle number, then
			   	// the chosen from date and time followed by ")". It goes to the service as message
			   	// MSG_SENDSTATUS through sendMessageToService.
			   	sendMessageToService(BackgroundService.device_id+","+"$FuelUsage,"+BackgroundService.device_id+","+vno+","+fromdate+" "+fromtime+")");
			   	
   				// Reposts itself, so requests repeat until onDestroy or the Show button removes
   				// the callback. updateinterval is in seconds: 30 gives a 30000 ms delay. The first
   				// run happens at once, because Show uses post.
   				intervalhandler.postDelayed(intervalrun,BackgroundService.updateinterval*1000);
   				
   				Log.i("FuelUsage", "interval running");
			
		  }
		};
	    
		
		
		
		/**
		 * Posted 5 seconds after the retry dialog closes, and resets BackgroundService.stopsending
		 * to 0.
		 */
		final Runnable rundelaysetretryvalue = new Runnable() {
			  
			  @Override
			  public void run() {
				   	
					Log.v("FuelUsage", "delay retry set false");
	   				// Runs 5 seconds after either retry dialog button is pressed or the dialog is
	   				// cancelled.
	   				BackgroundService.stopsending = 0;
				
			  }
			};
	    
	    
		  @Override
		  protected void onCreate(Bundle savedInstanceState) {
		    
		    super.onCreate(savedInstanceState);
		    // Android requires requestWindowFeature before setContentView; setFeatureInt then
		    // installs the custom title layout once the content exists.
		    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		    
		    setContentView(R.layout.fuelusage);
		    
		    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
			
	   		TextView titlebar = (TextView) findViewById(R.id.titlebartitle);
	   		titlebar.setText(getResources().getString(R.string.title_activity_main)+
	   									" v"+BackgroundService.versionname);
	   		titlebar.setSelected(true);
		    
		    context = this;
		    
		    
		    iforeground = true;
			
			retryshowing = false;
			
			// Must be assigned before CheckIfServiceIsRunning, which starts and binds with it. It
			// is static, so each new instance replaces it.
			backserviceintent = new Intent(getApplicationContext(), BackgroundService.class);
				
			CheckIfServiceIsRunning();
			
			fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.showalpha);
			
			// Loaded before ShowTable runs below, because ShowTable reads the sub-user keys from
			// it.
			userprefs = getSharedPreferences(USER_PREFS, Activity.MODE_PRIVATE);
			
			vno = getIntent().getStringExtra("vehicle_no");
			
			// finish() does not return from onCreate, so the view lookups and listeners below
			// still run when no vehicle number was passed.
			if(vno != null && vno.length() > 0)
			{	
				ShowTable().show();
			}
			else
			{
				showToast(getResources().getString(R.string.vehiclenonotloaded)+"\n"+
											getResources().getString(R.string.plztryagain));
				finish();
			}
			
			vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		    
			
			fuelinflow = (TextView) findViewById(R.id.fuelinflow);
			fueloutflow = (TextView) findViewById(R.id.fueloutflow);
			fuelusedflow = (TextView) findViewById(R.id.fuelusedflow);
			fueldatetime = (TextView) findViewById(R.id.fueldatetime);
			distancetravel = (TextView) findViewById(R.id.fueldisttravelled);
			tripinfotable = (TableLayout) findViewById(R.id.tripsummaintable);
			fuelaverage = (TextView) findViewById(R.id.fuelaverage);
			
			fuelspeed = (TextView) findViewById(R.id.fuelspeed);
			fuelstatustxt = (TextView) findViewById(R.id.fuelstatustxt);
			
			fuellocation = (TextView) findViewById(R.id.fuellocation);
			
			fueldatetimefrom = (TextView) findViewById(R.id.fueldatetimefrom);
			
			fuelstatusimg = (ImageView) findViewById(R.id.fuelstatusimg);
			
			mapbutton = (Button) findViewById(R.id.fuelmapbutton);
			mapbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Before any reply in this instance, the static flag holds whatever an earlier
				// reply left, or false on first use.
				if(gotallfuelmapdetails)
				{
					Intent onlymap = new Intent(context,OnlyMapActivity.class);
							
					// Extras passed to the map: type 2, speed, location, latt and lonn as strings,
					// status as "true" or "false", and the fuel usage title as the heading.
					onlymap.putExtra("type", 2);
							
					onlymap.putExtra("speed", speedmap);
								
					onlymap.putExtra("location", locationmap);
								
					onlymap.putExtra("latt", latmap);
					onlymap.putExtra("lonn", longmap);
					onlymap.putExtra("status", statusmap);
							
							
					onlymap.putExtra("heading", getResources().getString(R.string.fuelusage));
							
					startActivity(onlymap);
				}
				else
				{
					showToast(getResources().getString(R.string.fueldatanotloaded)+"\n"+
							getResources().getString(R.string.plztryagain));
				}
			}
				
				
			});
	   		
	   		
	                

	           backbutton = (ImageView) findViewById(R.id.fuelbackbutton);
	           backbutton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		  }
		  
		  @Override
		  public boolean onCreateOptionsMenu(Menu menu) 
		  {

				 MenuInflater inflater = getMenuInflater();

			    inflater.inflate(R.menu.showtablemenu, menu);

			    // The only menu item reopens ShowTable, which builds a fresh dialog each time.
			    return super.onCreateOptionsMenu(menu);
		  }

		  @Override
		  public boolean onOptionsItemSelected(MenuItem item) 
		  {

			// Handle item selection

				    switch (item.getItemId())
				    {

				    case R.id.menushowtable:
				    {
				    	ShowTable().show();
				    }
				    break;

				    
				    }

			 // Returns true for every item, handled or not.
			 return true;
		  }
		  
		  
		  @Override
		  public void onConfigurationChanged(Configuration newConfig) {
			    super.onConfigurationChanged(newConfig);
			   	WindowManager w = getWindowManager(); 
			   	Display d = w.getDefaultDisplay();
				   
			   	// Only an open message dialog is resized, to four fifths of the new width: 1080
			   	// gives 864. A retry dialog keeps the size it was built with.
			   	Measuredwidth = d.getWidth();
			   	Measuredheight = d.getHeight();
			   	
			   	if(showmsgg != null && showmsgg.isShowing())
				{
			   		WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
					lp.width = Measuredwidth-Measuredwidth/5;
					showmsgg.getWindow().setAttributes(lp);
				}
			   	
		  }

		  @Override
		  protected void onPause() {
			  
		    super.onPause();
		    
		    // While paused, service messages still arrive and fuel replies still update the views;
		    // only the message and retry dialogs are suppressed.
		    iforeground = false;
		  }
		  
		  @Override
		  protected void onResume() {
		    super.onResume();
		    
		    iforeground = true;
		    
			// Measuring on each resume makes dialogs built afterwards follow the current screen
			// size.
			WindowManager w = getWindowManager(); 
		   	Display d = w.getDefaultDisplay();
			   
		   	Measuredwidth = d.getWidth();
		   	Measuredheight = d.getHeight();
		    
		  }

		  @Override
		  protected void onStop() {
		    super.onStop();
		    
		    Log.v("FuelUsage", "stopped");
		  }

		  @Override
		  protected void onDestroy() {
		    super.onDestroy();
		    
		    Log.v("FuelUsage", "Destroyed");
		    
		    // Removes the repeating request and any pending delayed bind so that neither runs
		    // after the activity is gone. doUnbindService then sends MSG_UNREGISTER_CLIENT before
		    // unbinding.
		    intervalhandler.removeCallbacks(intervalrun);
		    
		    delaybind.removeCallbacks(rundelaybind);
		    
		    doUnbindService();
		    

	}
		  
		  /** Shows Toast according to the (String message) supplied
		   * 
		   */
	  	public void showToast(String msg) {
	  	
	  		// Uses the context stored in onCreate, so it must not run before onCreate.
	  		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	  	
	  	}
	  	

  		
  		
  		
	  	/** Shows the dialog containing String message.
  		 * @param message
  		 * 
  		 */
  		public Dialog Showmsg(String message)
  		{
  			// Each call makes a new dialog and stores it in showmsgg, so onConfigurationChanged
  			// resizes the latest one. Its width is four fifths of Measuredwidth: 720 gives 576.
  			showmsgg = new Dialog (context,R.style.RunesDialog);
			showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			showmsgg.setContentView(R.layout.showmsgdial);
			
			WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
			lp.width = Measuredwidth-Measuredwidth/5;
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
  		
  		
  		
	  	@Override
	  	public void onWindowFocusChanged(boolean hasFocus) {
	  		super.onWindowFocusChanged(hasFocus);
	  	}
	  	
	  	

  		/** Shows the dialog containing Buttons, DateTimePicker and VehNo Spinner(Visible - Gone)
  		 * @return Dialog
  		 * 
  		 */
  		public Dialog ShowTable()
		{
			// Each call builds a new dialog from a layout shared with other screens. Fuel usage
			// needs only a start date and time, so the vehicle, end, speed and order controls are
			// hidden below.
			showtable = new Dialog(context,R.style.RunesDialog);
			showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);
			showtable.setContentView(R.layout.showtabledialog);// MUST INFLATE BEFORE ANY setVisible, or other modifications to the XML

			Button show = (Button) showtable.findViewById(R.id.showtabledialshowbut);
			
			TextView heading = (TextView) showtable.findViewById(R.id.showtableheading);
			heading.setText(getResources().getString(R.string.fuelusage));
			
			
			TextView speedtxt=(TextView) showtable.findViewById(R.id.showtablespeed);
			Spinner speedspin= (Spinner) showtable.findViewById(R.id.showtablespeedspinner);
			
			
			LinearLayout orderll=(LinearLayout) showtable.findViewById(R.id.showtableorderll);

			
			
			TextView vehtxt=(TextView) showtable.findViewById(R.id.showtablevehnotxt);
			vehtxt.setVisibility(View.GONE);
			
			TextView datetimetotxt=(TextView) showtable.findViewById(R.id.showtabledatetimetotext);
			datetimetotxt.setVisibility(View.GONE);
			
			speedtxt.setVisibility(View.GONE);
			speedspin.setVisibility(View.GONE);
			orderll.setVisibility(View.GONE);
			

			fromtimepick = (TimePicker) showtable.findViewById(R.id.showtabletimefrom);
			// The start time is 24-hour and reset to 00:00 whenever the dialog is built, unless
			// the sub-user block below presets it.
			fromtimepick.setIs24HourView(true);
			
	   		fromtimepick.setCurrentHour(0);
	   		fromtimepick.setCurrentMinute(0);
	   		
			
			totimepick = (TimePicker) showtable.findViewById(R.id.showtabletimeto);
			totimepick.setIs24HourView(true);
			
			
			fromdatepick = (DatePicker) showtable.findViewById(R.id.showtabledatefrom);
			
			todatepick = (DatePicker) showtable.findViewById(R.id.showtabledateto);
			todatepick.setVisibility(View.GONE);
			totimepick.setVisibility(View.GONE);

			
			
			vehnospinner = (Spinner) showtable.findViewById(R.id.showtablevehnospinner);
			vehnospinner.setVisibility(View.GONE);
			
			// The limit applies only when the key exists and its value is "no" in any case. When
			// the key is absent, subuserrestricted keeps its earlier value, which is false at
			// first.
			if(userprefs.contains(PREF_SUBUSERACCESSALL))
			{
				if(userprefs.getString(PREF_SUBUSERACCESSALL, "yes").equalsIgnoreCase("no"))
				{
					// The stored date is parsed with a 12-hour pattern with AM/PM. If parsing
					// fails, userdate keeps its earlier value, null at first, and the pickers stay
					// unchanged.
					String subuserdate = userprefs.getString(PREF_SUBUSERADDDATE, "1/1/1995 0:0:0 AM");

					SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a",Locale.US);
					
					subuserrestricted = true;
					
					try {
						userdate = dateformat.parse(subuserdate);
					} catch (Exception e1) {
						e1.printStackTrace();
					} 

					if(userdate!=null){
						
						long millis = userdate.getTime();
						
						Log.v("Showtable","millis before="+millis);
						
						// Rounds the date up to the next full minute
						long addmillis = millis%60000;
		    				
						// For a stored time at 12:30:45, addmillis is 45000 and millis grows by
						// 15000 to 12:31:00. A time already on a full minute moves forward by
						// 60000 ms.
						millis = (millis+60000)-addmillis;
						
						Log.v("Showtable","millis after="+millis+" added="+addmillis);
						
	    				userdate.setTime(millis);
	    				
					    @SuppressWarnings("deprecation")
						int fd = userdate.getYear()+1900;
					    @SuppressWarnings("deprecation")
						int fm = userdate.getMonth();
					    @SuppressWarnings("deprecation")
						int fdd = userdate.getDate();
						
						fromdatepick.init(fd,fm,fdd,null);
						
					    
					    @SuppressWarnings("deprecation")
						int fh = userdate.getHours();
					    @SuppressWarnings("deprecation")
						int fmm = userdate.getMinutes();
					    
					    
					    fromtimepick.setCurrentHour(fh);
						fromtimepick.setCurrentMinute(fmm);
						
						
						Log.i("Alltrips", "table subuser date set");
					}
					else{
		        		
		        		
		        		Log.i("Alltrips", "table subuser date NOT set");
					}
					
				}
				else{
					subuserrestricted = false;
				}
			}

			show.setOnClickListener(new OnClickListener() {
			
				
				
			@Override
			public void onClick(View v) {
				
				// One is added to the month because DatePicker months are zero-based, and nothing
				// is zero-padded: month index 2, day 5, hour 9 and minute 5 give "3/5/" plus the
				// year and "9:5:00".
				fromdate =(fromdatepick.getMonth()+1)+"/"+fromdatepick.getDayOfMonth()+"/"+fromdatepick.getYear();
				fromtime =fromtimepick.getCurrentHour()+":"+fromtimepick.getCurrentMinute()+":00";
				
				SimpleDateFormat smm = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
				Date dnow = new Date();
				int ii=0;
				
					try {
						Date dfrom = smm.parse(fromdate+" "+fromtime);
						ii = dfrom.compareTo(dnow);
					} catch (ParseException e) {
						e.printStackTrace();
					} 
					
					// ii <= 0 means the start is not later than now. If parsing fails, ii stays 0
					// and the check passes.
					if(ii <= 0)
					{
						// A restricted user may query only from userdate on: ioi <= 0 when the
						// chosen start is at or after it. Otherwise the pickers are reset to
						// userdate and the dialog stays open.
						if(subuserrestricted){
			        		int ioi = 0;
							try {
								Date dfrom = smm.parse(fromdate+" "+fromtime);
								
								ioi = userdate.compareTo(dfrom);
							} catch (ParseException e) {
								e.printStackTrace();
							} 
			        			
			        		if(ioi <= 0)
			        		{	
			        			showtable.dismiss();
						    			
			        			// Removing before posting keeps a single repeating chain when Show
			        			// is pressed again from the menu.
			        			intervalhandler.removeCallbacks(intervalrun);
			        			intervalhandler.post(intervalrun);
			        			
			        			// The loading dialog opens after the request is posted;
			        			// IncomingHandler dismisses it on the next MSG_FUELUSAGE.
			        			loadingg().show();
								
							}
			        		else
			        		{	
			        			fromdatepick.init(userdate.getYear()+1900,userdate.getMonth(),userdate.getDate(),null);
			        			fromtimepick.setCurrentHour(userdate.getHours());
								fromtimepick.setCurrentMinute(userdate.getMinutes());
			        			
			        			showToast(getResources().getString(
			        					R.string.sorrythisfeatureisnotavailabletoyou));
							}
			        	}
			        	else{
						    
						    showtable.dismiss();
						    		
						    intervalhandler.removeCallbacks(intervalrun);
						    intervalhandler.post(intervalrun);
						    		   		
						    loadingg().show();
		        			
			        	}
					}
					else{
						showToast(getResources().getString(
									R.string.thedatetimefromcannotbegreater));
					}
				
			}
			});
			
			return showtable;
		}
  		
  		/**
  		 * Set by ShowTable and read by its Show button. userdate holds the earliest start a
  		 * restricted user may pick, rounded up to a minute.
  		 */
  		boolean subuserrestricted = false;
 		Date userdate = null;
		
		
	  	
  		/** Creates the progress dialog shown while the data is loading.
  		 * 
  		 */
	  	public Dialog loadingg()
	  	{
	  		// Each call replaces the dialog held in loading, and IncomingHandler dismisses
	  		// whichever dialog this field last held.
	  		loading = new Dialog (context,R.style.RunesDialog);
	  		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  		loading.setContentView(R.layout.progressdial);
	  		
	  				
	  		return loading;
	  	}
	  	
	  	
	  	/**
	  	 * Builds the connection-error dialog and marks it as showing. Retry asks the service to
	  	 * reconnect; cancel only closes it. Both, and cancelling the dialog (back key, outside
	  	 * touch), clear retryshowing.
	  	 */
	  	public Dialog CreateAlertRetryNW(String title,String message)
	  	{
	  		final Dialog retryconn = new Dialog(context,R.style.RunesDialog);
			retryconn.setContentView(R.layout.retrydialog);
			
			WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();
			int shorterside = 0;
			
			// Width is the shorter screen side minus a sixth of it: 720 by 1280 gives 600. Before
			// the first onResume both sizes are 0.
			if(Measuredwidth<=Measuredheight)
			{
				shorterside = Measuredwidth;
			}
			else
			{
				shorterside = Measuredheight;
			}
			
			lp.width = shorterside-shorterside / 6;
			retryconn.getWindow().setAttributes(lp);
			
			// Set when the dialog is built, before it is shown, so repeated MSG_RETRYCONN messages
			// arriving meanwhile do not build more dialogs.
			retryshowing = true;
			
			retryconn.setTitle(title);

			Button cancel = (Button)retryconn.findViewById(R.id.conncancelbut);
			Button retry = (Button)retryconn.findViewById(R.id.connretrybut);
			
			TextView mmssg = (TextView) retryconn.findViewById(R.id.connrertytext);
			mmssg.setText(message);
			
			retry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The stopsending reset is scheduled only after MSG_RETRYCONN was actually
					// sent. When the activity is unbound or not yet connected, the click only
					// dismisses, clears the flag and logs.
					retryconn.dismiss();
					
					retryshowing = false;
					
					showToast(getResources().getString(R.string.connecting));
					
					if(mIsBound)
				    {
					  	Log.i("FuelUsage","Sendtoservice misbound true");
					  	if (mService != null) {
						    try {
						    
						    	// The retry button sends MSG_RETRYCONN directly with no payload,
						    	// bypassing sendMessageToService.
						    	Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							       						        
							mService.send(msg);
							      	       						  
							Log.i("FuelUsage","Sendtoservice trying to send retry conn");
							
							Handler delayretryset =new Handler();
							
							delayretryset.postDelayed(rundelaysetretryvalue, 5000);
							
							} catch (RemoteException e) {
							      // There is nothing special we need to do if the service
							      // has crashed.
								 Log.e("FuelUsage","retry Sending error ->"+e);
							} 
					     }
					  	else
					  	{
					  		Log.w("FuelUsage","Sendtoservice mservice null");
					  	}
					}
				    else
				    {
				    	Log.w("FuelUsage","Sendtoservice misbound false");
				    }

				}
			});
			
			// dismiss() does not fire the OnCancelListener, so this button schedules the reset and
			// clears the flag itself.
			cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Handler delayretryset =new Handler();
					
					delayretryset.postDelayed(rundelaysetretryvalue, 5000);
					
					retryconn.dismiss();
					
					retryshowing = false;
					
				}
			});
			
			// Handles closing by the back key or a touch outside the dialog, which Android reports
			// as cancel, with the same delayed reset as the cancel button.
			retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					Handler delayretryset =new Handler();
					
					delayretryset.postDelayed(rundelaysetretryvalue, 5000);
					
					retryshowing = false;
					
				}
			});
			
			return retryconn;
	  	}
	  	

	
	  	
}
