/*
 * Keeps one TCP connection open to the tracking server and hands the server's replies to bound
 * activities as Messenger messages. A plain background thread connects, reads, and passes each
 * read to receivedProgress, which stitches together replies that arrive split across reads.
 * Clients register through the Messenger that onBind returns. Their requests, and the periodic
 * refdata runnable, run on the sendthread looper and write to the same static socket streams the
 * reader opened. Static fields hold the socket, device id, flags and settings that these threads
 * and other classes share, so their values outlive any one service instance.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Most state is static, so other classes read it without a reference to the service, and it
 * survives from one service instance to the next within the process.
 */
public class BackgroundService extends Service {
/**
 * When refdata finds this true, it starts a new receive thread instead of sending a request, then
 * clears the flag.
 */
public static boolean serviceconnectionchanged = false;
/**
 * Broadcast action registered in onCreate for ConnectionChangeReceiver; onDestroy unregisters it.
 */
static final String ACTIONCC="android.net.conn.CONNECTIVITY_CHANGE";
private static final String APP_PREFS="APP_PREFS";
private static final String USER_PREFS="USER_PREFS";
private static final String PREF_CONFIRMCODE="PREF_CONFIRMCODE";
private static final String PREF_TAXINO="PREF_TAXINO";
private static final String PREF_USERNAME="PREF_USERNAME";
private static final String PREF_USERPWD="PREF_USERPWD";
/**
 * Replaced in onCreate with the package versionName when the lookup succeeds, and stays "0.0"
 * otherwise.
 */
public static String versionname="0.0";
/**
 * True from onCreate until onDestroy; the receive loop checks it after every read and leaves when
 * it is false.
 */
private static boolean isRunning = false;
String localtime = null;
/**
 * device_id is resolved once in onCreate and starts every request that refdata sends, as well as
 * tcpstatus.
 */
static String device_id = null, android_id = null;
/**
 * The application context, stored in onCreate; the static helpers and the handlers read resources
 * through it, so it is null until onCreate runs.
 */
static Context context;

public static int Satellites = 0;
/**
 * 0 lets the next send failure show a retry prompt. The first failure sets it to 1, so failures
 * that follow stay silent. A successful write or a newly started receive thread sets it back to 0.
 */
public static int stopsending=0;
/**
 * Set true on every connect or send failure and false after a successful connect or write.
 */
static boolean connectionerror=false;
static boolean gpson=false;
static boolean netgpson=false;
/**
 * Request prefix built in onCreate from device_id; it begins with a double quote and ends with a
 * comma.
 */
static String tcpstatus=null;
static int icount=0;
static int onceint=0;
static int counter=0;
StringTokenizer tokens,tokensmsg;
/**
 * Message codes shared with the client activities; a client's what value must match one of these,
 * and each reply code is paired with a Bundle key in sendMessageToUI.
 */
static final int MSG_REGISTER_CLIENT = 1;
static final int MSG_UNREGISTER_CLIENT = 2;
static final int MSG_SENDSTATUS = 3;
static final int MSG_SENDGPS = 4;
static final int MSG_NMEATEXT=5;
static final int MSG_NMEALIST=6;
static final int MSG_RETRYCONN=7;
static final int MSG_CUSTID=8;
static final int MSG_VALIDSUCCESS=9;
static final int MSG_LOGINSUCCESS=10;
static final int MSG_SUBUSERLOGINSUCCESS=11;
static final int MSG_SETSIGNALEMPTY=20;
static final int MSG_SETSIGNALFULL=21;
static final int MSG_SETGPSEMPTY=30;
static final int MSG_SETGPSFULL=31;
static final int MSG_SENDSTART=33;
static final int MSG_UPOFF=40;
static final int MSG_UPON=41;
static final int MSG_DOWNOFF=50;
static final int MSG_DOWNON=51;
static final int MSG_SHOWMSG=60;
static final int MSG_SHOWMSG2=61;
static final int MSG_SHOWMSGLOGIN=62;
static final int MSG_SHOWMSGLOGINMAIN=63;
static final int MSG_USSERLOGINFIRSTTIME=64;
static final int MSG_SAVEJNAME=70;
static final int MSG_SAVEDATA=80;
static final int MSG_SHOWROUTE=90;
static final int MSG_LOGINBUTT=99;
static final int MSG_TRIPSUMM=100;
static final int MSG_ALLTRIP=101;
static final int MSG_STARTSTOP=102;
static final int MSG_STARTSTOPINFO=103;
static final int MSG_STARTSTOPMAP=108;
static final int MSG_SPEEDVIOL=104;
static final int MSG_SPEEDVIOLINFO=105;
static final int MSG_RASHDRIVE=106;
static final int MSG_RASHDRIVEINFO=107;
static final int MSG_FUELUSAGE=109;

/**
 * One connection at a time: the receive thread creates these, reads from nis and closes all three,
 * while SendDataToNetwork writes to nos from other threads.
 */
static Socket nsocket=null;
final boolean canUseGps=true;
final boolean canUseNetwork=true;
static InputStream nis = null;
static OutputStream nos = null;
String nmeatosent=null;
String nmeatosentimei=null;
/**
 * Seconds between refdata runs, read from default preferences in onCreate.
 */
static int updateinterval;
static int displayitems;
static int disconnectinterval;
SharedPreferences preferences,appprefs,defaultprefs;
SharedPreferences.Editor editor;
String globalsend=null;
/**
 * Recreated empty in onCreate, so their contents last only for one service instance.
 */
static List<String> taxis;
static	List<String>	taxitype;
static List<String>	taxifull;
static List<Boolean>	taximoving;
static NotificationManager notificationManager;
static Criteria criteria;
ConnectionChangeReceiver connreceiver;
static String jnameS,dnickS,pnickS,mobnoS,jdateS,daddrS,paddrS;
static int jbidnoS,jonS;
static double dlonS,dlatS,plonS,platS;
/**
 * Guarded by the service's monitor: registration changes run in synchronized blocks and
 * sendMessageToUI is synchronized, because messages go out from the receive, send and main
 * threads.
 */
ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of registered clients
// Android refuses socket writes on the main thread, so the handlers that send run on this one.
final HandlerThread sendthread = new HandlerThread("BackgroundService send"); { sendthread.start(); }
/**
 * Client messages are handled on the sendthread looper, so register, send and retry requests run
 * one at a time, in order with refdata runs and the close that onDestroy queues.
 */
final Messenger mMessenger = new Messenger(new IncomingHandler(sendthread.getLooper())); // Target clients send messages to
/**
 * The current receive thread. A new one is started only when this is null or no longer alive, so
 * there is never more than one reader per start path.
 */
Thread backthread;
/**
 * Left false, so onUnbind returns false and the system does not call onRebind.
 */
boolean mAllowRebind; 
int mStartMode; 


    /**
     * The steps run in a set order: isRunning is set and the preferences are opened before the
     * receive thread starts, because the thread reads both.
     */
    @Override
    public void onCreate() {
    	Log.i("Service", "oncreate");
    	mobnoS="";
    	jnameS="";
    	jdateS="";
    	daddrS="";
    	paddrS="";
    	dnickS="";
    	pnickS="";
    	// If the package lookup fails, pInfo stays null and versionname keeps its previous value.
    	PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(pInfo!=null){
		versionname     = pInfo.versionName;
		}
    	preferences = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		editor=preferences.edit();
		// Must be true before backthread starts at the end of onCreate; otherwise the read loop
		// would exit after its first read.
		isRunning=true;
		
		// These flags are static and outlive a destroyed instance, so each new instance resets
		// them.
		showmsg=false;
		showretryconn=false;
		showretryconnnotify=false;
		notvalue=4;
		Log.i("Service", "set isrunning = true");
		context = getApplicationContext();
		taxis=new ArrayList<String>();
		taxitype=new ArrayList<String>();
		taxifull=new ArrayList<String>();
		taximoving=new ArrayList<Boolean>();
		// This registration must be paired with the unregisterReceiver call in onDestroy.
		// Unregistering a receiver that was never registered throws IllegalArgumentException.
		connreceiver =new ConnectionChangeReceiver();
		IntentFilter filterC =new IntentFilter (ACTIONCC);
		context.registerReceiver(connreceiver,filterC);
		// The formatted time is only written to the log.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		String dtime = sp.format(c.getTime());
		Log.w("Cuurrent_TIME",dtime);	
		appprefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		defaultprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Integer.parseInt throws NumberFormatException on a non-numeric preference, which would
		// fail onCreate. For example, "15" gives 15, and refdata then reposts every 15000 ms.
		updateinterval=Integer.parseInt(defaultprefs.getString("refresh_rate", "15"));
		displayitems=Integer.parseInt(defaultprefs.getString("items_perpage", "10"));
		disconnectinterval=Integer.parseInt(defaultprefs.getString("disconnect_interval", "3"));
		notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// The static counters are reset here for the same reason as the flags above.
		icount=0;
		onceint=0;
		counter=0;
		stopsending=0;
		 // Picks the id sent with every request. It uses the telephony device id when that is
		 // non-null; otherwise ANDROID_ID; otherwise the fixed fifteen-digit constant. A telephony
		 // id equal to that constant also gives the constant.
		 android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        if(tm.getDeviceId()==null) {
	            if(android_id!=null) {
	                device_id = android_id;
	            } else {
	            	device_id = "000000000000000";
	            }
	        } else if(tm.getDeviceId().equals("000000000000000")){
	        	device_id ="000000000000000";
	        } else {
	        	device_id = tm.getDeviceId();
	        }
		tcpstatus = "\"$TSTATUS,"+device_id+",";
		// Starts the receive thread only when none is alive; MSG_RETRYCONN uses the same check.
		if(backthread==null||!backthread.isAlive()){
		backthread=performOnBackgroundThread(backcall);
		Log.i("Backservice", "Thread started");
		}else{
			Log.i("Backservice", "Thread stopped");
		}
        }
    /**
     * START_STICKY makes the system recreate the service after killing it and call this again with
     * a null intent, which is never read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("Service", "Start Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }
    /**
     * Logs on every call, and the receive loop calls it once per read.
     */
    public static boolean isRunning() {
	    if (isRunning) {
	        Log.i("Service", "Running");
	    } else {
	        Log.i("Service", "Not Running");
	    }
	    return isRunning;
	}
    /**
     * Binding only hands out the Messenger; a client receives nothing until it sends
     * MSG_REGISTER_CLIENT with replyTo set.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	Log.i("Service", "onBind");
        return mMessenger.getBinder();
    }
   
    /**
     * Returning mAllowRebind, which is false, means onRebind is not called when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.i("Service", "onUnBind");
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
    	Log.i("Service", "onReBind");
    }

    /**
     * Setting stopsending to 1 keeps failures during shutdown from prompting a retry. Setting
     * isRunning to false ends the read loop at its next check.
     */
    @Override
    public void onDestroy() {
    	context.unregisterReceiver(connreceiver);
       super.onDestroy();
        Log.i("Service", "Destroy");
        stopsending= 1;
	    isRunning = false;
	    // Drops any pending refdata run, so no refresh is queued behind the close posted below.
	    refreshdata.removeCallbacks(refdata);
	    // What was already given to send goes out first; then the socket closes and the send thread ends.
	    refreshdata.post(new Runnable() {
	        public void run() {
	            try {
	                if (nsocket != null) nsocket.close();
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
	            // After quit, the sendthread looper handles nothing more; posts to refreshdata or
	            // IncomingHandler are dropped and post returns false.
	            sendthread.quit();
	        }
	    });
	    stopSelf();
	    Log.i("Service", "set isrunning = false");
    }
    
/**
 * Gives whoever holds this binder the enclosing service instance; onBind returns the Messenger's
 * binder instead.
 */
public class LocalBinder extends Binder {

	
   BackgroundService getService() {
	   Log.i("Service", "getservice");
       return BackgroundService.this;
   }
}
/**
 * Constructing one schedules task on refreshdata after time milliseconds. For example, new
 * Sync2(refdata, 0, ...) runs refdata on the send thread right away.
 */
public class Sync2
{
	Runnable task;
	public Sync2(Runnable task, long time, final String taxinos) {
		this.task=task;
		// Removing any pending copy first keeps a single chain of the self-reposting task. Without
		// it, each start request would add another chain and multiply the request rate.
		refreshdata.removeCallbacks(task);
		refreshdata.postDelayed(task, time);
		}
}

/**
 * The receive path: it connects to the host from preferences on port 5558, reads until end of
 * stream, an exception, or isRunning going false, and parses each chunk on this thread. Then it
 * closes everything in finally and reports the outcome through connectionstat.
 */
Runnable backcall=new Runnable(){
	public void run() {
		Log.i("Backservice", "runnable backcall running");
			byte[] buffer = new byte[6144];
			int read;
			boolean error = false;
				try {
					// With no network, no socket is opened; the error flags are set and the
					// outcome is reported straight away.
					if(isConnected(context)){
						Log.i("Service AsyncTask", "doInBackground: Creating socket");
						SocketAddress sockaddr = new InetSocketAddress(defaultprefs.getString("server_host", "203.0.113.21"), 5558);						    
						nsocket = new Socket();
						// Waits at most 20000 ms. A timeout or refusal throws an IOException,
						// handled by the first catch below.
						nsocket.connect(sockaddr, 20000);
						connectionerror=false;
						if (nsocket.isConnected()) {
				            // Records the network type and shows a "connected via" toast before
				            // any data is read.
				            setprevnet(context);
				            nis = nsocket.getInputStream();
				            nos = nsocket.getOutputStream();
				            Log.i("Service AsyncTask", "doInBackground: Socket created, streams assigned");
				            Log.i("Service AsyncTask", "doInBackground: Waiting for inital data...");
				            // Blocks until the server sends data; -1 means the server closed the
				            // connection.
				            read = nis.read(buffer, 0, buffer.length);
				            while (read != -1) {
				                // Checked only after a read returns, so shutdown takes effect once
				                // data arrives or the socket is closed, which makes the blocked
				                // read throw.
				                if(!isRunning()){
				                	Log.e("Service Asyntask", "Running in back cancelled");
				                	break;
				                }
				                // Copies exactly read bytes, so the parser never sees leftover
				                // bytes from an earlier, longer read.
				                byte[] tempdata = new byte[read];
				                System.arraycopy(buffer, 0, tempdata, 0, read);
				                 // Each call receives one read's worth of text. Read boundaries
				                 // need not match reply boundaries, which is why receivedProgress
				                 // buffers partial replies.
				                 receivedProgress(tempdata);
				                Log.i("Service AsyncTask", "doInBackground: Got some data");
				                // Reads after the first fill at most 4096 bytes of the 6144-byte
				                // buffer.
				                read = nis.read(buffer, 0, 4096); // This is blocking
				            }
				            // A connection the server closes cleanly is also reported to clients
				            // as an error, so they are offered a retry.
				            error = true;
				            preferences.edit().putBoolean("nwconnected", true).commit();
				        } else {
				            Log.i("Service AsyncTask", "doInBackground: There was a connection error."+preferences);
				            // This branch is the only one that leaves error false: connect
				            // returned, but isConnected reported false.
				            preferences.edit().putBoolean("nwconnected", false).commit();
				            connectionerror=true;
				        }
					}else{
						Log.e("Service AsyncTask", "ERROR!!!No network");
						error=true;
						connectionerror=true;
					}
				} catch (IOException ex) {
					// An IOException covers connect timeouts and refusals as well as read
					// failures, including the one caused when onDestroy closes the socket.
					ex.printStackTrace();
					Log.i("Service AsyncTask", "doInBackground: IOException");
					error = true;
					connectionerror=true;
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.i("Service AsyncTask", "doInBackground: Exception");
					error = true;
					connectionerror=true;
				} finally {
				    // All three are closed on every path. The static fields keep pointing at the
				    // closed objects until the next connect replaces them, so a write through nos
				    // then throws and SendDataToNetwork's catch handles it.
				    try {
				        if (nis != null) nis.close();
				        if (nos != null) nos.close();
				        if (nsocket != null) nsocket.close();
				    } catch (IOException ex) {
				    	 ex.printStackTrace();
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }
				    Log.i("Service AsyncTask", "doInBackground: Finished");
				    
				}
				// Runs after cleanup, so a client that is offered a retry always finds the old
				// socket already closed.
				connectionstat(error);
	}
};
/**
 * Turns the read loop's outcome into client messages: an error gives "signal empty" followed by a
 * retry prompt with the connection-error text; success gives "signal full".
 */
void connectionstat(boolean error2){
	if (error2) {
        Log.i("SERVice AsyncTask", "onPostExecute: Completed with an Error."+context.getResources().getString(R.string.connectionerror));
    	sendMessageToUI(MSG_SETSIGNALEMPTY,null);
    	sendMessageToUI(MSG_RETRYCONN,context.getResources().getString(R.string.connectionerror));
    	
    } else {
        Log.i("SERVice AsyncTask", "onPostExecute: Completed.");
        sendMessageToUI(MSG_SETSIGNALFULL,null);
    }
	}
/**
 * Created while the service object is built on the main thread, so the toasts that the receive and
 * send threads request are shown on the main looper.
 */
private final Handler handlerToast = new Handler() {
public void handleMessage(Message msg) {
	
  String msgdata = msg.getData().getString("toast");
  Toast.makeText(context, msgdata, Toast.LENGTH_SHORT).show();
 }
};

/**
 * Each reply type keeps a pair: accumulated text, and a flag saying a reply of that type has
 * started but not yet reached its terminator. Later chunks are appended until the terminator
 * arrives.
 */
String prevloginsuccess="";
String prevsubuserloginsuccess="";
boolean gotelseincompletelogin=false;
boolean gotelseincompletesubuserlogin=false;
String prevvtripall="";
String prevSS="";
String prevSV="";
String prevHarsh="";
String prevSSm="";
String prevhistdata="";
boolean gotelseincomplete=false;
boolean gotelseincompleteSSm=false;
boolean gotelseincompleteSS=false;
boolean gotelseincompleteSV=false;
boolean gotelseincompleteHarsh=false;
boolean gothistincomplete=false;
/**
 * The checks below are not an else chain, so one chunk can pass several of them. Some handlers
 * replace receivedval with the rest of the chunk so that later checks see the next reply in it.
 * Terminators differ by type: "|" for login replies, "|#" for history, "#|" for the trip lists.
 */
protected void receivedProgress(byte[]... values) {
	StringTokenizer tokensm;if (values.length > 0) {
		 Log.i("Service AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
		// A partial reply for a screen that is no longer in the foreground is dropped here, so it
		// is never glued onto an unrelated reply after the user leaves and comes back.
		if(!Alltripdetails.iforeground){
			prevvtripall="";
			gotelseincomplete=false;
			Log.w("Service", "tripall cleared");
		}
		if(!StartStopActivity.iforeground){
			prevSS="";
			gotelseincompleteSS=false;
			Log.w("Service", "startstop cleared");
		}
		if(!StartStopMapActivity.iforeground){
			prevSSm="";
			gotelseincompleteSSm=false;
			Log.w("Service", "startstopmap cleared");
		}
		if(!SpeedViolationActivity.iforeground){
			prevSV="";
			gotelseincompleteSV=false;
			Log.w("Service", "speed violation cleared");
		}
		if(!RashDriveActivity.iforeground){
			prevHarsh="";
			gotelseincompleteHarsh=false;
			Log.w("Service", "rash drive cleared");
		}
		if(!MapActivityy.iforeground){
			gothistincomplete=false;
			prevhistdata="";
			Log.w("Service", "History data cleared");
		}
		// The receive indicator goes on now, and handlerdownmain turns it off one second later.
		sendMessageToUI(MSG_DOWNON,null);
		Message msg = handlerdownmain.obtainMessage();
		  handlerdownmain.sendMessage(msg);
		// Decodes with the platform default charset, one read at a time.
		String receivedval=new String(values[0]);
		Log.w("Service Aysntask", "Received->"+receivedval);
		// A first-time login reply cancels any partial login reply and asks the client to complete
		// the first login.
		if(receivedval.startsWith("$login,client")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_USSERLOGINFIRSTTIME,context.getResources().getString(R.string.firsttimelogin));
		}
		// Continues a login reply begun in an earlier chunk. For example, "$VTSloginsuccess|a|b"
		// followed by "c|" sends MSG_LOGINSUCCESS with "$VTSloginsuccess|a|bc|".
		if(gotelseincompletelogin){
			prevloginsuccess+=receivedval;
			if(receivedval.endsWith("|")){
				sendMessageToUI(MSG_LOGINSUCCESS,prevloginsuccess);
				prevloginsuccess="";
				gotelseincompletelogin=false;
			}
		}
		if(gotelseincompletesubuserlogin){
			prevsubuserloginsuccess+=receivedval;
			if(receivedval.endsWith("|")){
				sendMessageToUI(MSG_SUBUSERLOGINSUCCESS,prevsubuserloginsuccess);
				prevsubuserloginsuccess="";
				gotelseincompletesubuserlogin=false;
			}
		}
		// A complete success reply (ending in "|") goes out at once; otherwise it is stored and
		// the flag routes the following chunks through the block above.
		if(receivedval.startsWith("$VTSloginsuccess")){
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("|")){
				prevloginsuccess="";
				gotelseincompletelogin=false;
				sendMessageToUI(MSG_LOGINSUCCESS,receivedval);
			}else{
				prevloginsuccess="";
				prevloginsuccess=receivedval;
				gotelseincompletelogin=true;
			}
		}
		// Works like the main login reply, but for sub-users, and it cancels any partial main
		// login reply.
		if(receivedval.startsWith("$SubuserVTSloginsuccess")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			if(receivedval.endsWith("|")){
				sendMessageToUI(MSG_SUBUSERLOGINSUCCESS,receivedval);
			}else{
				prevsubuserloginsuccess="";
				prevsubuserloginsuccess=receivedval;
				gotelseincompletesubuserlogin=true;
			}
		}
		// Each error reply below clears both login buffers before showing its text. The expired
		// and confirmation-code replies also send MSG_SHOWMSGLOGINMAIN for the main screen.
		if(receivedval.startsWith("$Subuserloginexpired")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_SHOWMSGLOGIN,context.getResources().getString(R.string.subuserexpired));
			sendMessageToUI(MSG_SHOWMSGLOGINMAIN,context.getResources().getString(R.string.subuserexpired)+"\n"+context.getResources().getString(R.string.youwillberedirectedtologin));
		}
		if(receivedval.startsWith("$VTSloginfailed")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_SHOWMSGLOGIN,context.getResources().getString(R.string.loginfailedinvalidusername));
		}
		if(receivedval.startsWith("$SubuserVTSloginfailed")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_SHOWMSGLOGIN,context.getResources().getString(R.string.subuserloginfailedinvalidusername));
		}
		if(receivedval.startsWith("$Confirmationcodefailed")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_SHOWMSGLOGIN,context.getResources().getString(R.string.invalidconfirmationcodeplzchangeconfirmcode));
			sendMessageToUI(MSG_SHOWMSGLOGINMAIN,context.getResources().getString(R.string.invalidconfirmationcodeplzchangeconfirmcode));
		}
		// The trip summary is not reassembled: a chunk that does not end in "|" only produces a
		// "try again" message. Like every recognised reply from here down, it cancels any partial
		// login reply.
		if(receivedval.startsWith("$VTSGettrpSumm")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("|")){
				sendMessageToUI(MSG_TRIPSUMM,receivedval);
			}else{
				sendMessageToUI(MSG_SHOWMSG,context.getResources().getString(R.string.failedtoloadentiredetails)+"\n"+context.getResources().getString(R.string.plztryagain));
			}
		}
		// Shows the second "|" field. "$VTSMessage|Hello|" gives "Hello". StringTokenizer skips
		// empty fields, so "$VTSMessage||" leaves mess as "".
		if(receivedval.startsWith("$VTSMessage")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("|")){
				String mess="";
				tokensm=new StringTokenizer(receivedval,"|");
				if(tokensm.hasMoreTokens()){
					tokensm.nextToken();
				}
				if(tokensm.hasMoreTokens()){
					mess=tokensm.nextToken();
				}
				sendMessageToUI(MSG_SHOWMSG,mess);
			}
		}
		if(receivedval.startsWith("$invalidLogin")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			sendMessageToUI(MSG_SHOWMSGLOGIN,context.getResources().getString(R.string.forgotpassword)+":\n"+context.getResources().getString(R.string.errorusernamedoesnotexist));
		}
		// Field order after the marker: latitude, longitude, date-time, speed, power, panic,
		// motion, location, driver name, mobile number, current date. A number that does not
		// parse, including an empty field, ends in the catch and the incomplete-data message.
		if(receivedval.startsWith("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			String datetimee="",powers="false", panics="false",motions="false",speed,locationn="",dname="",dmobno="",currdate="";
			double latt=0.0,longg=0.0,sped=0.0;
			 try{
				Scanner tokenssave=new Scanner(receivedval).useDelimiter("\\|"); // keeps an empty field in its place
				if(tokenssave.hasNext()){
					tokenssave.next();
				}
				if(tokenssave.hasNext()){
					latt=Double.parseDouble(tokenssave.next());
				}
				if(tokenssave.hasNext()){
					longg=Double.parseDouble(tokenssave.next());
				}
				if(tokenssave.hasNext()){
					datetimee=tokenssave.next();
				}
				if(tokenssave.hasNext()){
					sped=Double.parseDouble(tokenssave.next());
				}
				// Formats speed from the parsed double, so "42" becomes "42.0 km/h"; without a
				// speed field it reads "0.0 km/h".
				speed=sped+" km/h";
				if(tokenssave.hasNext()){
					powers=tokenssave.next();
				}
				// Only "true" in any letter case gives true; a missing field keeps the default
				// "false".
				boolean power=Boolean.parseBoolean(powers.toLowerCase());
				if(tokenssave.hasNext()){
					panics=tokenssave.next();
				}
				boolean panic=Boolean.parseBoolean(panics.toLowerCase());
				if(tokenssave.hasNext()){
					motions=tokenssave.next();
				}
				boolean motion=Boolean.parseBoolean(motions.toLowerCase());
				if(tokenssave.hasNext()){
					locationn=tokenssave.next();
				}
				if(tokenssave.hasNext()){
					dname=tokenssave.next();
				}
				if(tokenssave.hasNext()){
					dmobno=tokenssave.next();
				}
				if(tokenssave.hasNext()){
					currdate=tokenssave.next();
				}
				// Always rebuilds exactly eleven fields, each followed by "|", so the receiver can
				// read fixed positions whatever the server omitted.
				sendMessageToUI(MSG_SAVEDATA,latt+"|"+longg+"|"+datetimee+"|"+speed+"|"+power+"|"+panic+"|"+motion+"|"+locationn+"|"+dname+"|"+dmobno+"|"+currdate+"|");
				}catch(Exception e){
					e.printStackTrace();
					sendMessageToUI(MSG_SHOWMSG,getResources().getString(R.string.incomplete_data_received_please_try_again));
				}
			}
		// A history continuation is accepted only while the map screen is in the foreground and
		// the chunk carries no "$SaveData"; otherwise the partial route is dropped. "|#" completes
		// it.
		if(gothistincomplete){
			if(MapActivityy.iforeground&&!receivedval.contains("$SaveData")){
			prevhistdata+=receivedval;
			gothistincomplete=true;
			Log.w("Service", "Hist Data received more NEXT time");
			if(receivedval.endsWith("|#")){
			sendMessageToUI(MSG_SHOWROUTE,prevhistdata);
			Log.i("Service", "Hist Data completed NEXT time");
			gothistincomplete=false;
			prevhistdata="";
			}
			}else{
				if(receivedval.contains("$SaveData")){
				Log.w("Service", "Hist Data nulled got SaveDATA");
				}else{
				Log.w("Service", "Hist Data nulled LOST FOCUS");
				}
				gothistincomplete=false;
				prevhistdata="";
			}
		}
		// A history reply ending in "|#" goes straight to the map. Otherwise it starts the buffer
		// that the block above continues.
		if(receivedval.startsWith("$historyData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("|#")){
			gothistincomplete=false;
			prevhistdata="";
			sendMessageToUI(MSG_SHOWROUTE,receivedval);
			Log.i("Service", "Hist Data completed once");
			}else{
				prevhistdata+=receivedval;
				gothistincomplete=true;
				Log.w("Service", "Hist Data INcompleted once");
			}
		}
		// Fuel data is forwarded whole and also drops any partial history.
		if(receivedval.startsWith("$fuelData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			gothistincomplete=false;
			prevhistdata="";
			sendMessageToUI(MSG_FUELUSAGE,receivedval);
		}
		// Every trip list uses the same three steps: a chunk that starts with the marker opens a
		// new reply, a chunk with the marker later in it is appended, and a flagged continuation
		// is appended. A complete opening chunk clears the buffer and sends only itself.
		if(receivedval.startsWith("$tripall")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevvtripall="";
				gotelseincomplete=false;
				// When a finished chunk also carries a history or save reply, the text is cut
				// before that marker's last occurrence. substring(0, cutindex-1) also drops the
				// one character before it; with the marker at index 20, rows holds characters 0 to
				// 18.
				if(receivedval.contains("$historyData")||receivedval.contains("$SaveData")){
					int cutindex;
					if(receivedval.contains("$historyData"))
					cutindex=receivedval.lastIndexOf("$historyData");
					else
					cutindex=receivedval.lastIndexOf("$SaveData");
					String rows=receivedval.substring(0, cutindex-1);
					sendMessageToUI(MSG_ALLTRIP,rows);
				}
				else
				sendMessageToUI(MSG_ALLTRIP,receivedval);
			}else{
				prevvtripall+=receivedval;
				gotelseincomplete=true;
			}
		}else if(receivedval.contains("$tripall")&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			// A chunk whose marker sits after other text is appended whole, leading text included.
			// Chunks with "$historyData" or "$SaveData" are kept out of this step and the next, so
			// periodic data is not mixed into trip text.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevvtripall+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_ALLTRIP,prevvtripall);
				prevvtripall="";
				gotelseincomplete=false;
			}else{
			gotelseincomplete=true;
			}
		}
		else if(gotelseincomplete&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			// Appends a flagged continuation and sends the buffer once the chunk ends in "#|".
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevvtripall+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_ALLTRIP,prevvtripall);
				prevvtripall="";
				gotelseincomplete=false;
			}
		}
//START STOP $VTSGettripSS
		if(receivedval.startsWith("$VTSGettripSSinfo")){
			// Fields arrive as distance, idle time, run time and are sent in the order distance,
			// run time, idle time. For example, "$VTSGettripSSinfo|12|3|5|..." gives "12|5|3".
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			tokensmsg=new StringTokenizer(receivedval,"|");
			String dist="",runtime="",idletime="";
			if(tokensmsg.hasMoreTokens()){
				tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dist=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				idletime=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				runtime=tokensmsg.nextToken();
			}
			String sendtouiii=dist+"|"+runtime+"|"+idletime;
			sendMessageToUI(MSG_STARTSTOPINFO,sendtouiii);
			// When more fields follow, receivedval is cut to start at "$VTSGettripSS", found in
			// the text after the run-time value, so the list check below handles the list that
			// follows.
			if(tokensmsg.hasMoreTokens()){
				int fromindex=receivedval.indexOf(runtime);
				String rest=receivedval.substring(fromindex, receivedval.length());
				int nextindex=rest.indexOf("$VTSGettripSS");
				if(nextindex>=0)
				receivedval=rest.substring(nextindex, rest.length());
				Log.i("Service", "Hey new receivedval= "+receivedval);
			}
		}
		// The start-stop list follows the same three steps as the trip list, using its own buffer
		// and flag.
		if(receivedval.startsWith("$VTSGettripSS|")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevSS="";
				gotelseincompleteSS=false;
				if(receivedval.contains("$historyData")||receivedval.contains("$SaveData")){
					int cutindex;
					if(receivedval.contains("$historyData"))
					cutindex=receivedval.lastIndexOf("$historyData");
					else
					cutindex=receivedval.lastIndexOf("$SaveData");
					String rows=receivedval.substring(0, cutindex-1);
					sendMessageToUI(MSG_STARTSTOP,rows);
				}
				else
				sendMessageToUI(MSG_STARTSTOP,receivedval);
				
			}else{
				prevSS+=receivedval;
				gotelseincompleteSS=true;
			}
		}else if(receivedval.contains("$VTSGettripSS|")&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSS+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_STARTSTOP,prevSS);
				prevSS="";
				gotelseincompleteSS=false;
			}else{
				gotelseincompleteSS=true;
			}
		}
		else if(gotelseincompleteSS&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSS+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_STARTSTOP,prevSS);
				prevSS="";
				gotelseincompleteSS=false;
			}
		}
		//SPEED VIOLATIONS
		if(receivedval.startsWith("$TripSvInfo")){
			// Sends driver name, vehicle number and vehicle type. Any remainder is cut to start at
			// "$TripSv" so the list check below sees it.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			tokensmsg=new StringTokenizer(receivedval,"|");
			String dname="",dvno="",dvtype="";
			if(tokensmsg.hasMoreTokens()){
				tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dname=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dvno=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dvtype=tokensmsg.nextToken();
			}
			String sendtouiii=dname+"|"+dvno+"|"+dvtype;
			sendMessageToUI(MSG_SPEEDVIOLINFO,sendtouiii);
			if(tokensmsg.hasMoreTokens()){
				int fromindex=receivedval.indexOf(dvtype);
				String rest=receivedval.substring(fromindex, receivedval.length());
				int nextindex=rest.indexOf("$TripSv");
				if(nextindex>=0)
				receivedval=rest.substring(nextindex, rest.length());
				Log.i("Service", "Hey new SV receivedval= "+receivedval);
			}
		}
		// The speed-violation list follows the same three steps as the trip list.
		if(receivedval.startsWith("$TripSv|")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevSV="";
				gotelseincompleteSV=false;
				if(receivedval.contains("$historyData")||receivedval.contains("$SaveData")){
					int cutindex;
					if(receivedval.contains("$historyData"))
					cutindex=receivedval.lastIndexOf("$historyData");
					else
					cutindex=receivedval.lastIndexOf("$SaveData");
					String rows=receivedval.substring(0, cutindex-1);
					sendMessageToUI(MSG_SPEEDVIOL,rows);
				}
				else
				sendMessageToUI(MSG_SPEEDVIOL,receivedval);
				
			}else{
				prevSV+=receivedval;
				gotelseincompleteSV=true;
			}
		}else if(receivedval.contains("$TripSv|")&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSV+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_SPEEDVIOL,prevSV);
				prevSV="";
				gotelseincompleteSV=false;
			}else{
				gotelseincompleteSV=true;
			}
		}
		else if(gotelseincompleteSV&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSV+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_SPEEDVIOL,prevSV);
				prevSV="";
				gotelseincompleteSV=false;
			}
		}
		//RASH BRAKING
		if(receivedval.startsWith("$HarshBraking|")){
			// Besides the usual three steps, every branch here that lacks a final "#|" handles
			// "#|$HarshBrakingInfo" inside the chunk. The rows before the info marker are appended
			// and sent, and receivedval becomes the info part for the check further down.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevHarsh="";
				gotelseincompleteHarsh=false;
				if(receivedval.contains("$historyData")||receivedval.contains("$SaveData")){
					int cutindex;
					if(receivedval.contains("$historyData"))
					cutindex=receivedval.lastIndexOf("$historyData");
					else
					cutindex=receivedval.lastIndexOf("$SaveData");
					String rows=receivedval.substring(0, cutindex-1);
					sendMessageToUI(MSG_RASHDRIVE,rows);
				}
				else
				sendMessageToUI(MSG_RASHDRIVE,receivedval);
				
			}else{
				if(receivedval.contains("#|$HarshBrakingInfo")){
				// With "$HarshBraking|r1#|$HarshBrakingInfo|x|3|", cutindex is 18.
				// "$HarshBraking|r1#|" is sent as rows, and receivedval becomes
				// "$HarshBrakingInfo|x|3|", which gives "x|3" below.
				int cutindex=receivedval.indexOf("$HarshBrakingInfo");
				String rows=receivedval.substring(0, cutindex);
				prevHarsh+=rows;
				sendMessageToUI(MSG_RASHDRIVE,prevHarsh);
				prevHarsh="";
				gotelseincompleteHarsh=false;
				receivedval=receivedval.substring(cutindex, receivedval.length());
				}else{
				prevHarsh+=receivedval;
				gotelseincompleteHarsh=true;
				}
			}
		}else if(receivedval.contains("$HarshBraking|")&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			// Unlike the opening branch, a finished chunk here is appended to the buffer before
			// sending, so parts received earlier are kept.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			 if(receivedval.endsWith("#|")){
				prevHarsh+=receivedval;
				sendMessageToUI(MSG_RASHDRIVE,prevHarsh);
				prevHarsh="";
				gotelseincompleteHarsh=false;
			 }else{
				 if(receivedval.contains("#|$HarshBrakingInfo")){
					 int cutindex=receivedval.indexOf("$HarshBrakingInfo");
					 String rows=receivedval.substring(0, cutindex);
					 prevHarsh+=rows;
					 sendMessageToUI(MSG_RASHDRIVE,prevHarsh);
					prevHarsh="";
					gotelseincompleteHarsh=false;
					receivedval=receivedval.substring(cutindex, receivedval.length());	
				 }else{
					 prevHarsh+=receivedval;
				 gotelseincompleteHarsh=true;
				 }
			}
		}
		else if(gotelseincompleteHarsh&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevHarsh+=receivedval;
				sendMessageToUI(MSG_RASHDRIVE,prevHarsh);
				prevHarsh="";
				gotelseincompleteHarsh=false;
			}else{
				 if(receivedval.contains("#|$HarshBrakingInfo")){
					 int cutindex=receivedval.indexOf("$HarshBrakingInfo");
					 String rows=receivedval.substring(0, cutindex);
					 prevHarsh+=rows;
					 sendMessageToUI(MSG_RASHDRIVE,prevHarsh);
					prevHarsh="";
					gotelseincompleteHarsh=false;
					receivedval=receivedval.substring(cutindex, receivedval.length());	
				 }else{
					 prevHarsh+=receivedval;
				 gotelseincompleteHarsh=true;
				 }
			}
		}
		// Sends driver name and count. Any remainder is cut to start at the next "$HarshBraking"
		// after the count, so the list that follows is visible to later code.
		if(receivedval.startsWith("$HarshBrakingInfo")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			tokensmsg=new StringTokenizer(receivedval,"|");
			String dname="",countt="";
			if(tokensmsg.hasMoreTokens()){
				tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dname=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				countt=tokensmsg.nextToken();
				
			}
			String sendtouiii=dname+"|"+countt;
			sendMessageToUI(MSG_RASHDRIVEINFO,sendtouiii);
			if(tokensmsg.hasMoreTokens()){
				int fromindex=receivedval.indexOf(countt);
				String rest=receivedval.substring(fromindex, receivedval.length());
				int nextindex=rest.indexOf("$HarshBraking");
				if(nextindex>=0)
				receivedval=rest.substring(nextindex, rest.length());
				Log.i("Service", "Hey new harsh drive receivedval= "+receivedval);
			}
		}
		else if(receivedval.contains("#|$HarshBrakingInfo")){
			// Reached when the info follows "#|" inside a chunk that was not cut above, for
			// example one ending in "#|". Adding 2 skips "#|" so tokenising starts at the "$" of
			// the marker.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			int fromindex=receivedval.indexOf("#|$HarshBrakingInfo")+2;
			String rest=receivedval.substring(fromindex, receivedval.length());
			tokensmsg=new StringTokenizer(rest,"|");
			String dname="",countt="";
			if(tokensmsg.hasMoreTokens()){
				tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				dname=tokensmsg.nextToken();
			}
			if(tokensmsg.hasMoreTokens()){
				countt=tokensmsg.nextToken();
				   
			}
			String sendtouiii=dname+"|"+countt;
			sendMessageToUI(MSG_RASHDRIVEINFO,sendtouiii);
				
		}
		//STARTSTOP MAP
		if(receivedval.startsWith("$VTSSSMap|")){
			// The start-stop map list follows the same three steps as the trip list.
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			if(receivedval.endsWith("#|")){
				prevSSm="";
				gotelseincompleteSSm=false;
				if(receivedval.contains("$historyData")||receivedval.contains("$SaveData")){
					int cutindex;
					if(receivedval.contains("$historyData"))
					cutindex=receivedval.lastIndexOf("$historyData");
					else
					cutindex=receivedval.lastIndexOf("$SaveData");
					String rows=receivedval.substring(0, cutindex-1);
					sendMessageToUI(MSG_STARTSTOPMAP,rows);
				}
				else
				sendMessageToUI(MSG_STARTSTOPMAP,receivedval);
				
			}else{
				prevSSm+=receivedval;
				gotelseincompleteSSm=true;
			}
		}else if(receivedval.contains("$VTSSSMap|")&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSSm+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_STARTSTOPMAP,prevSSm);
				prevSSm="";
				gotelseincompleteSSm=false;
			}else{
				gotelseincompleteSSm=true;
			}
		}
		else if(gotelseincompleteSSm&&!receivedval.contains("$historyData")&&!receivedval.contains("$SaveData")){
			prevloginsuccess="";
			gotelseincompletelogin=false;
			prevsubuserloginsuccess="";
			gotelseincompletesubuserlogin=false;
			prevSSm+=receivedval;
			if(receivedval.endsWith("#|")){
				sendMessageToUI(MSG_STARTSTOPMAP,prevSSm);
				prevSSm="";
				gotelseincompleteSSm=false;
			}
		}
	
	}
	
}
/**
 * Each call starts a new plain thread and returns it so callers can test isAlive. Resetting
 * stopsending lets the first failure on the new connection prompt a retry again.
 */
public static Thread performOnBackgroundThread(final Runnable backcall) {
	Thread t = new Thread() {
		@Override
		public void run() {
			stopsending=0;
			Log.v("Back Service", "backcall called & stopsending =0 ");
			backcall.run();
		}
	};
	 t.start();
	return t;
}
/**
 * Tries Wi-Fi first and falls back to mobile. It returns the connected state of whichever
 * NetworkInfo it fetched last, and false when that is null, as it is on devices without the
 * requested network type.
 */
static boolean isConnected(Context context) {
    @SuppressWarnings("static-access")
	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    @SuppressWarnings("deprecation")
	NetworkInfo networkInfo=null;
    if(connMgr!=null){
     networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
     if(networkInfo.isAvailable()&&networkInfo.isConnected()){
    	Log.w("Network", "Yes wifi");
    }
    else{
    	Log.e("Network", "No wifi");
    	networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }
    }
    return networkInfo != null ? networkInfo.isConnected() : false;
}
/**
 * Runs on the main looper. Each received chunk schedules its own MSG_DOWNOFF one second later, so
 * the indicator goes off one second after the chunk that scheduled it.
 */
private final Handler handlerdownmain = new Handler() {
	public void handleMessage(Message msgmain) {
		
		   
			Handler handlerdown=new Handler();
			
			   handlerdown.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendMessageToUI(MSG_DOWNOFF,null);
				}
			   }, 1000);
	 }	
	};
/**
 * Waits 20000 ms after the message, then tells clients a check is being sent and writes the
 * "scanconfirm" string to the socket.
 */
private final Handler handlerforscan = new Handler() {
	public void handleMessage(Message msgscan) {
		Handler handlerscan=new Handler();
		final String msgtosend=msgscan.getData().getString("scanconfirm");
		handlerscan.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("Service", "Send Chekscan..."+msgtosend);
				sendMessageToUI(MSG_SHOWMSG2,context.getResources().getString(R.string.sendingcheckscan));
				SendDataToNetwork(msgtosend);
			}
		}, 20000);
	}
};
final Handler kkkk=new Handler();
class IncomingHandler extends Handler { // Handler of incoming messages from clients
    IncomingHandler(Looper looper) {
        super(looper);
    }
    /**
     * Handles what clients send: MSG_SENDSTART starts the refresh cycle at once, MSG_SENDSTATUS
     * writes the "Sending" string, and MSG_RETRYCONN starts a new reader. Any other code falls
     * through to Handler's default.
     */
    @Override
    public void handleMessage(Message msg) {
    	Log.i("Service", "handlingmessage->"+msg.what);
        switch (msg.what) {
        case MSG_REGISTER_CLIENT:
            // Synchronised on the service, the same lock that sendMessageToUI holds while it walks
            // the list.
            synchronized (BackgroundService.this) { mClients.add(msg.replyTo); }
            break;
        case MSG_UNREGISTER_CLIENT:
            synchronized (BackgroundService.this) { mClients.remove(msg.replyTo); }
            break;
        case MSG_SENDSTART:
        	new Sync2(refdata, 0,msg.getData().getString("taxinoselected"));
        	Log.i("Service", "start");
        	break;
        case MSG_SENDSTATUS:
        	SendDataToNetwork(msg.getData().getString("Sending"));
        	Log.i("Service", "status sent");
        	break;
        case MSG_RETRYCONN:
        	// A reader still blocked in read counts as alive, so a retry request then does
        	// nothing, and a second connection is never opened alongside it.
        	if(backthread==null||!backthread.isAlive()){
				backthread=performOnBackgroundThread(backcall);
				Log.i("Backservice", "Thread started");
				}else{
					Log.i("Backservice", "Thread stopped");
				}
        	break;
        default:
        super.handleMessage(msg);
        }
    }
    
}
/**
 * Builds a new Message for each client, because one Message can be queued only once. Only codes
 * with a case below reach clients; for any other code the message is built and not sent.
 */
private synchronized void sendMessageToUI(int intvaluetosend,String valuetosend) {
	Log.i("Service", "send data to ui->"+intvaluetosend+" ->"+valuetosend);
    // Walking backwards keeps the indexes still to be visited valid when the catch removes a dead
    // client.
    for (int i1=mClients.size()-1; i1>=0; i1--) {
        try {
        	Message msg = Message.obtain(null, intvaluetosend);
    		Bundle b=new Bundle();
    		switch(intvaluetosend){
    		case MSG_SETSIGNALEMPTY:
    			Log.w("Service", "signal off");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SETSIGNALFULL:
    			Log.w("Service", "signal on");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_UPON:
    			Log.w("Service", "SEND on");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_UPOFF:
    			Log.w("Service", "SEND OFF");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_DOWNON:
    			Log.w("Service", "RECEIVE on");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_DOWNOFF:
    			Log.w("Service", "RECEIVE OFF");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_RETRYCONN:
    			Log.w("Service", "Show Retry conn");
    			b.putString("retryconn", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SHOWMSG:
    			Log.w("Service", "show msg");
    			b.putString("showmsg", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SHOWMSG2:
    			Log.w("Service", "show msg2");
    			b.putString("showmsg", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SHOWMSGLOGIN:
    			Log.w("Service", "show msg login");
    			b.putString("showmsglogin", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SHOWMSGLOGINMAIN:
    			Log.w("Service", "show msg login for main");
    			b.putString("showmsglogin", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_USSERLOGINFIRSTTIME:
    			Log.w("Service", "user login first time");
    			b.putString("userloginfirsttime", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SHOWROUTE:
    			Log.w("Service", "SHOW ROUTE");
    			b.putString("showroute", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_LOGINBUTT:
    			Log.w("Service", "Login butt");
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_TRIPSUMM:
    			Log.w("Service", "Show tripsumm");
    			b.putString("tripsumm", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_ALLTRIP:
    			Log.w("Service", "Show all trip");
    			b.putString("alltrip", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_STARTSTOP:
    			Log.w("Service", "Show startstop");
    			b.putString("startstop", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_STARTSTOPINFO:
    			Log.w("Service", "Show startstopinfo");
    			b.putString("startstopinfo", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_STARTSTOPMAP:
    			Log.w("Service", "Show startstopmap");
    			b.putString("startstopmap", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SPEEDVIOL:
    			Log.w("Service", "Show speedviol");
    			b.putString("speedviolation", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SPEEDVIOLINFO:
    			Log.w("Service", "Show speedviolinfo");
    			b.putString("speedviolationinfo", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_RASHDRIVE:
    			Log.w("Service", "Show harshdrive");
    			b.putString("harshdrive", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_RASHDRIVEINFO:
    			Log.w("Service", "Show harshdriveinfo");
    			b.putString("harshdriveinfo", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_FUELUSAGE:
    			Log.w("Service", "Show fuelusage");
    			b.putString("fuelusage", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_LOGINSUCCESS:
    			Log.w("Service", "login success");
    			b.putString("logindetails", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SUBUSERLOGINSUCCESS:
    			Log.w("Service", "login success");
    			b.putString("subuserlogindetails", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		case MSG_SAVEDATA:
    			Log.w("Service", "SAVE DATA");
    			b.putString("savedata", valuetosend);
    			msg.setData(b);
    			mClients.get(i1).send(msg);
    			break;
    		}
            // Skipped when send throws, since control jumps to the catch.
            Log.v("Service", "mclients "+i1+"->"+mClients.get(i1).toString());
        	} catch (RemoteException e) {
            // The client is dead. Remove it from the list; we are going through
            // the list from back to front so this is safe to do inside the loop.
            mClients.remove(i1);
            Log.e("Service", "Error Send to ui>>"+e);
        }
    }
}
/**
 * Writes cmd to the socket and shows the upload indicator for one second. Every failure path sets
 * connectionerror and "signal empty" and prompts a retry only while stopsending is 0, then sets it
 * to 1. With refdata running every 15 s during an outage, only the first failure shows the prompt.
 */
public void SendDataToNetwork(String cmd) {
	try {
		if(isConnected(context)){
			if(nsocket==null){
				Log.e("Service Asyn Send", "Yes socket is null");
			}else{
				Log.e("Service Asyn Send", "No socket is not null");
			}
			if(nsocket.isConnected()){
				// the command may carry login credentials, so it is not logged
				Log.i("Service AsyncTask", "SendDataToNetwork: Writing received message to socket");
				// Writes exactly the bytes of cmd in the default charset; nothing is appended.
				nos.write(cmd.getBytes());
				sendMessageToUI(MSG_NMEALIST,"Data Sent");
				sendMessageToUI(MSG_UPON,null);
				// A Handler on the calling thread's looper turns the upload indicator off 1000 ms
				// later.
				Handler handlerup=new Handler();
				handlerup.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendMessageToUI(MSG_UPOFF,null);
					}
				}, 1000);
				Log.w("Service Data sent", "Data Sent");
				connectionerror=false;
				sendMessageToUI(MSG_SETSIGNALFULL,null);
				stopsending=0;
			}else{
				Log.i("Service AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
				Bundle b=new Bundle();
				b.putString("toast",context.getResources().getString(R.string.sendingfailed)+" "+context.getResources().getString(R.string.socketconnectionclosed));
				connectionerror=true;
				// Prompts only on the first failure; the line after it silences later ones until a
				// write succeeds or a new reader starts.
				if(stopsending==0){
					sendMessageToUI(MSG_RETRYCONN,context.getResources().getString(R.string.sendingfailed)+" "+context.getResources().getString(R.string.socketconnectionclosed));
				}
				stopsending=1;
			}
		}else{
			connectionerror=true;
			sendMessageToUI(MSG_SETSIGNALEMPTY,null);
			if(stopsending==0){
				sendMessageToUI(MSG_RETRYCONN,context.getResources().getString(R.string.nonetwork));
			}
			stopsending=1;
			Log.e("Service AsyncTask", "SendDataToNetwork: Message send failed. No network");
			// The no-network toast goes through handlerToast so it is shown on the main thread.
			Bundle b=new Bundle();
			b.putString("toast",context.getResources().getString(R.string.sendingfailed)+"\n"+context.getResources().getString(R.string.nwdisabledplzchecknwstatus));
			Message msg = handlerToast.obtainMessage();
			msg.setData(b);
			handlerToast.sendMessage(msg);
		}
	} catch (Exception e1) {
		// Catches anything thrown above, write failures on a closed stream included, and takes the
		// same failure steps as the branches above.
		connectionerror=true;
		Log.i("Service AsyncTask", "SendDataToNetwork: Message send failed. "+stopsending+"<>Caught an exception->"+e1);
		if(stopsending==0){
			sendMessageToUI(MSG_RETRYCONN,context.getResources().getString(R.string.connectionerror));
		}
		sendMessageToUI(MSG_SETSIGNALEMPTY,null);
		stopsending=1;
		Bundle b=new Bundle();
		b.putString("toast",context.getResources().getString(R.string.sendingfailed));
	}
}
/**
 * Stores the active network's type in prevnetwork and shows a toast naming it. It is called on the
 * receive thread right after connecting, with the toast passed to the main thread.
 */
public void setprevnet(Context context){
     ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
     NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
     prevnetwork = activeNetwork.getType();
     Bundle b=new Bundle();
     b.putString("toast",context.getResources().getString(R.string.connectedvia)+" "+activeNetwork.getTypeName()+" "+context.getResources().getString(R.string.network));
     Message msg = handlerToast.obtainMessage();
     msg.setData(b);
     handlerToast.sendMessage(msg);
     Log.i("BackService", "setprevnet called");
     }
/**
 * When run, it sets reconnectcalled back to false.
 */
final Runnable delaysetreconn=new Runnable() {
	@Override
	public void run() {
		reconnectcalled=false;
		Log.i("BackService", "recoonected set to false");
	}
};
static int prevnetwork=-10;
static boolean reconnectcalled=false;
static String displaymsg="";
/**
 * Bound to the sendthread looper, so refdata's socket writes stay off the main thread. It also
 * orders them ahead of the close that onDestroy posts.
 */
public final Handler refreshdata = new Handler(sendthread.getLooper());
static boolean showmsg=false;
static boolean showretryconn = false;
static boolean showretryconnnotify = false;
static int notvalue=4;
/**
 * Runs only while a username is saved. One case starts a new reader after a connection change.
 * Another sends a data request for the PREF_TAXINO value while the map or main screen is in the
 * foreground. The last sends a login with the saved credentials while the main screen shows and no
 * PREF_TAXINO is saved.
 */
Runnable refdata=new Runnable(){
public void run() {
	if(preferences.contains(BackgroundService.PREF_USERNAME) ){
		Log.v("Service", "Hanlder refreshing");
		if(serviceconnectionchanged){
			backthread=performOnBackgroundThread(backcall);
			serviceconnectionchanged=false;
			Log.w("Service", "CONNECTION CHANGED FROM RECEIVER");
		}else if(preferences.contains(BackgroundService.PREF_TAXINO)&&(MapActivityy.iforeground||MainStart.iforeground)){
		SendDataToNetwork(device_id+",$VTSfdata,"+device_id+","+preferences.getString(PREF_TAXINO, "")+")");
		}else if (!preferences.contains(BackgroundService.PREF_TAXINO)&&MainStart.iforeground){
			SendDataToNetwork(device_id+",$VTSlogin,"+device_id+","+preferences.getString(PREF_USERNAME, "")+","+preferences.getString(PREF_USERPWD, "")+",0,=");
		}
		// Reposted only inside the username check, so removing PREF_USERNAME ends the cycle until
		// MSG_SENDSTART starts it again. With updateinterval 15 the delay is 15000 ms.
		refreshdata.postDelayed(refdata, updateinterval*1000);
	}else {
		Log.e("Service", "Hanlder refresh stopped");
		}
	}
};
  
}
