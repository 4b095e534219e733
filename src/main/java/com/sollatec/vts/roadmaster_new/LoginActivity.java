/*
 * A login screen for a vehicle-tracking client that talks to a long-running BackgroundService
 * through Messengers rather than by calling it directly. On start it applies the saved language,
 * ensures the service is running and bound, and fills the form from the last user in
 * UserDatabaseHandler. The login, forgot-password and retry actions send comma-separated command
 * strings to the service; the service replies through IncomingHandler, which drives the status
 * bar, the dialogs and, on success, logginprocess. logginprocess parses the reply, fills
 * BackgroundService's static vehicle lists, reconciles the local user record, and hands off to
 * login(), which either shows the upgrade prompt or opens MainStart.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {
	/**
	 * Short language code taken from R.array.languagearrayshort; onCreate and the language dialog
	 * index that array with the "language" default preference.
	 */
	static String langused="";
	SharedPreferences 		userprefs,appprefs,defaultprefs;
	Button login,exit,forgotpwd,clear;
	CheckBox rememberme;
	List<String> userList;
	StringTokenizer tokens;
	PackageInfo pInfo = null;
	
	String mobarray[];
	int Measuredwidth = 0;
	int Measuredheight = 0;
	/**
	 * Several dialogs are kept in fields so onConfigurationChanged can resize whichever one is
	 * showing, and so logginprocess can test whether getlogginn is on screen.
	 */
	Dialog 	getlogginn,exitt,showmsgg,confirmdialog,confcode,forgotpwddialog;
	AutoCompleteTextView mobno;
	EditText usernameval;
	EditText password,codetxt;
	Context context;
	 /**
	  * APP_PREFS holds values that survive logout (confirmation code, upgrade flags); USER_PREFS
	  * holds the session and is cleared on every onCreate and on exit.
	  */
	 private static final String 	APP_PREFS 			= 	"APP_PREFS";
		private static final String 	USER_PREFS 			= 	"USER_PREFS";
	 private static final String 	PREF_USERNAME 		= 	"PREF_USERNAME";
	 private static final String 	PREF_USERPWD 		= 	"PREF_USERPWD";
	 private static final String 	PREF_LOGGIN 		= 	"PREF_LOGGIN";
	 private static final String 	PREF_EXIT 			= 	"PREF_EXIT";
	 private static final String 	PREF_CONFIRMCODE 	= 	"PREF_CONFIRMCODE";
	 private static final String 	PREF_SUBUSERADDDATE = 	"PREF_SUBUSERADDDATE";
	 private static final String 	PREF_SUBUSERACCESSALL= 	"PREF_SUBUSERACCESSALL";
	
	 private static final String	UPGRADE_AVAILABLE		= "UPGRADE_AVAILABLE";
	  private static final String	VERSIONNAME				= "VERSIONNAME";
	  private static final String	UPGRADE					= "UPGRADE";
	 SharedPreferences.Editor editor;
	 /**
	  * Static copies of the credentials and remember choice typed at the login click;
	  * logginprocess reads them later, when the service's success reply arrives, to update the
	  * local user table.
	  */
	 static String uusername,ppassword;
	 static int rrem,iid,llast;
	 static TextView mmssgg;
	 static RelativeLayout rlbot;
	 static ProgressBar prog; 
	 static ImageView iup,idown;
	 /**
	  * True between onResume and onPause; IncomingHandler shows dialogs only while it is true, so
	  * replies that arrive in the background are only logged.
	  */
	 static boolean iforeground;
	 static Intent backserviceintent;
	 Vibrator vibe;
	 String currvname="";
	 String Current_time = "";
	 SimpleDateFormat sp;
	 /**
	  * Set while a retry dialog built by CreateAlertRetryNW is open, so repeated MSG_RETRYCONN
	  * messages do not stack more dialogs; reset by its buttons and in onCreate.
	  */
	 static boolean retryshowing=false;
	 UserDatabaseHandler db;
	 Button mobsend,mobcancel;
	 TextView mobtext;
	 /**
	  * True only while the upgrade prompt opened by login() is waiting; its Later and Don't
	  * buttons check it to finish the hand-off to MainStart that login() held back.
	  */
	 static boolean ugotloggedin=false;
	 /**
	  * device_id is put into every command string sent to the service, both as the leading field
	  * and as a later field.
	  */
	 static String device_id=null,android_id=null;
	 static boolean calledonce=true;
	 Messenger mService = null;
	 BackgroundService bkservice=null;
	 boolean mIsBound;
	 /**
	  * Wraps IncomingHandler; it is sent as replyTo on register and unregister so the service can
	  * address replies to this activity.
	  */
	 final Messenger mMessenger = new Messenger(new IncomingHandler());
	 
	  /**
	   * On connect, wraps the binder in mService and immediately registers mMessenger, so no reply
	   * can arrive before this callback has run.
	   */
	  private ServiceConnection mConnection = new ServiceConnection()
	    {
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	        	if(service!=null)
	        	{
	        	Log.v("Login","Service comnn binder-> not null"+service);
	        	mService = new Messenger(service);
	       
	        	}
	        	else
	        	Log.e("Login","Service comnn binder-> null");
	        	Log.i("Login","mConnection");
	        	try {
	        		 // MSG_REGISTER_CLIENT carries replyTo; without it the service has no
	        		 // Messenger to send login results and status updates back to.
	        		 Message msg =  Message.obtain(null,BackgroundService.MSG_REGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
	           
	            
	        }

	       
	        @Override
	        public void onServiceDisconnected(ComponentName className)
	        {
	            // Clearing mService makes sendMessageToService and the retry buttons log and drop
	            // messages until the service is connected again.
	            mService = null;
	            Log.w("Login","ServiceDisconnected");
	          
	            
	        }
	    };
	    
	    /**
	     * If the service already runs, binds at once; otherwise starts it and binds 1500 ms later
	     * through rundelaybind, giving startService time before bindService.
	     */
	    private void CheckIfServiceIsRunning() 
	    { 
	        //If the service is running when the activity starts, we want to automatically bind to it.  
	        if (BackgroundService.isRunning()) 
	        { 
	        	Log.v("Login","binding Service");
	        	doBindService(); 
	            
	        }
	        else
	        {
	        	Log.v("Login","Starting Service");
	        	startService(backserviceintent);
	        	Handler delaybind=new Handler();
	        	// The Handler is created on the main thread, so rundelaybind runs there;
	        	// bindService uses BIND_AUTO_CREATE in any case.
	        	delaybind.postDelayed(rundelaybind,1500);
	      
	        } 
	    }
	    final Runnable rundelaybind=new Runnable()
		{
			 
			 	
				@Override
				public void run() {
					
					Log.v("Login","binding Service");
					doBindService(); 
						
				} 
			};
			/**
			 * Sends only when bound and mService is set; otherwise the request is only logged and
			 * lost, so a login click before the connection completes has no effect beyond the
			 * status bar. MSG_SENDSTATUS carries valuetosend under the "Sending" key;
			 * MSG_SENDSTART carries no data and ignores valuetosend.
			 */
			private void sendMessageToService(String valuetosend,int msgcode) 
			    {
					
			         if (mIsBound) 
			         {        
			        	 Log.i("Login", "Sendtoservice misbound true");
			             if (mService != null) 
			             {
			                 try 
			                 {
			                	
			                	 // Any msgcode other than MSG_SENDSTATUS and MSG_SENDSTART is
			                	 // silently ignored.
			                	 if(msgcode==BackgroundService.MSG_SENDSTATUS)
			                	 {
			                	 
			                			 	Bundle b = new Bundle();
							                b.putString("Sending", valuetosend);
											Message msg =  Message.obtain(null,BackgroundService.MSG_SENDSTATUS);
											msg.setData(b);
											mService.send(msg);
			                		
			         
			         			        	Log.i("Login", "Sendtoservice trying to send");
			                	 }
			                	 else if(msgcode==BackgroundService.MSG_SENDSTART)
								 {
										 Message msg =  Message.obtain(null,BackgroundService.MSG_SENDSTART);
										 mService.send(msg);
			                             Log.i("Login", "Starting handler");
								 }	 
			                   
			                 }
			                 catch (RemoteException e)
			                 {
			                	 Log.e("Login", "Sending error ->"+e);
			                 }
			             }	
			             else
			            	 Log.w("Login", "Sendtoservice mservice null");
			         }
			         else
			        	 Log.w("Login", "Sendtoservice misbound false");
			    }

			    void doBindService() 
			    {
			        // Establish a connection with the service.
			        Log.i("Login","Binding Service");
			        
			        // mIsBound records whether bindService accepted the request, not whether
			        // onServiceConnected has run yet, so mService may still be null while mIsBound
			        // is true.
			        mIsBound = bindService(backserviceintent, mConnection,Context.BIND_AUTO_CREATE);
			        
			        
			        Log.w("Login", "misBound="+mIsBound);
			    }

			    /**
			     * Unregisters first, while mService is still usable, then unbinds; the mIsBound
			     * check keeps unbindService from running twice, for example on exit followed by
			     * onDestroy.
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
			                	Message msg =  Message.obtain(null,BackgroundService.MSG_UNREGISTER_CLIENT);
								msg.replyTo = mMessenger;
								mService.send(msg);
			                } catch (RemoteException e)
			                {
			                }
			            }
			            // Detach our existing connection.
			        	 Log.i("Login","UnBinding Service");
			                // Unbinding does not stop a service started with startService; the
			                // exit paths call stopService separately.
			                unbindService(mConnection);
			       
			            mIsBound = false;
			        }
			    }
		 
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 defaultprefs = 		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 // The preference holds the index as a string; for example "1" selects entries2[1] below.
		 // A non-numeric value makes parseInt throw, and an index beyond the array throws when it
		 // is used.
		 int intvalue=Integer.parseInt(defaultprefs.getString("language", "0"));
			CharSequence[] entries2=getResources().getStringArray(R.array.languagearrayshort);
			Calendar c = Calendar.getInstance();
			// Current_time is only logged here; the pattern gives values such as 03/07/2015
			// 02:05:09 PM with a US locale, whatever the device language.
			sp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",Locale.US);
			Current_time=sp.format(c.getTime());
			Log.w("Cuurrent_TIME_login", ""+Current_time);

				langused=(String) entries2[intvalue];
		  // The locale is applied to the application resources before setContentView so the layout
		  // inflates with strings in the chosen language.
		  Locale locale = new Locale(langused); 
		  Locale.setDefault(locale);
		  Configuration config = new Configuration(); 
		  config.locale = locale; 
		  getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
		  // Android requires window features to be requested before content is set, so this must
		  // stay ahead of setContentView; the custom title layout is installed right after.
		  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		  setContentView(R.layout.login);
		  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		  context=this;
		  retryshowing=false;
		 db = new UserDatabaseHandler(context);
		 appprefs  		=	context.getSharedPreferences(APP_PREFS , MODE_PRIVATE);
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		       
		  TextView titlebar = (TextView) this.findViewById(R.id.titlebartitle);
		  // Falls back to "0.0" when package info could not be read; logginprocess later reads
		  // pInfo directly.
		  if(pInfo!=null)
		  currvname=pInfo.versionName;
		  else
		  currvname="0.0";
		  titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+currvname);
		  titlebar.setSelected(true);
		  
		  login=(Button)findViewById(R.id.loginbutton);
		  bkservice=new BackgroundService();
		  exit=(Button)findViewById(R.id.exitbut);
		  forgotpwd=(Button)findViewById(R.id.forgotpwd);
		  clear=(Button)findViewById(R.id.loginclear);
		  mobno=(AutoCompleteTextView)findViewById(R.id.automobno);
		 password=(EditText)findViewById(R.id.loginpwd);
		 rememberme=(CheckBox)findViewById(R.id.rememberme);
		 ImageView img_setting = (ImageView) findViewById(R.id.imageView222);
		 img_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		 vibe=	(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		 rlbot=(RelativeLayout)findViewById(R.id.rlbot);
		 mmssgg=(TextView)findViewById(R.id.rlbottext);
		 iup=(ImageView)findViewById(R.id.iup);
		 idown=(ImageView)findViewById(R.id.idown);
		 prog=(ProgressBar)findViewById(R.id.rlbotprogress);
		 prog.setVisibility(View.GONE);
		 mmssgg.setVisibility(View.GONE);
		 ugotloggedin=false;
		 // The same intent is used for start, bind and stopService, so it is kept in a static
		 // field shared by all of them.
		 backserviceintent=new Intent(getApplicationContext(),BackgroundService.class);
		 CheckIfServiceIsRunning();

		 
		 android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                 Settings.Secure.ANDROID_ID); 
	       
	        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	       
	          // Uses the telephony device ID unless it is null or fifteen zeros; otherwise one of
	          // two fixed fifteen-digit strings is chosen, depending only on whether ANDROID_ID
	          // was returned.
	          if (tm.getDeviceId() != null && !tm.getDeviceId().equals("000000000000000"))
	          {
	        	  device_id=tm.getDeviceId();
	          }
			else
			{if(android_id!=null)
					{
					device_id ="333335555533333";
					}
				else
				 {
					device_id="000000000000000";
			}
  }
		  userprefs			=	context.getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		  // Clearing the user prefs on every creation drops any previous session flag, so
		  // PREF_LOGGIN is only true after a login() in this activity.
		  userprefs.edit().clear().commit();
		
			// This single editor is shared by login(), which writes the session, and the exit
			// paths, which clear it.
			editor = userprefs.edit();
	    userList = db.getAllMobiles();
	    mobarray=new String[userList.size()];
	    // Passing a presized array makes toArray fill and return it, giving the adapter one
	    // suggestion per stored mobile.
	    mobarray=userList.toArray(mobarray);
	    for(int i=0;i<mobarray.length;i++)
	    {
	    	Log.d("string is", mobarray[i]);
	    }
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,  mobarray);
	    mobno.setAdapter(adapter);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    mobno.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	        @Override 
	        public void onItemClick( 
	                AdapterView<?> arg0, View arg1, int arg2,long arg3) { 
	    	
	    		Log.i("Login","Clicked");
	        	// By the time this runs the chosen suggestion is already in the field, so the
	        	// lookup uses that text; a remembered user gets the password filled, anyone else
	        	// an empty password field.
	        	Users uu = db.getUser(mobno.getText().toString());
	        	if(uu!=null)
	    		{
					if(uu.getremember()==1)
					{
		        		  
		        		rememberme.setChecked(true);
		        		if(uu.getpassword()!=null)
		        		password.setText(uu.getpassword());
		        	
					}
		        	else
		        	{	    	  rememberme.setChecked(false);
								password.setText("");
		        	}		
	    		}
	    		else
	    			Log.i("Login","Clicked but null");
	        		
	        } 
				
	    });
	// Validates the fields, shows the "logging in" status, and sends a $VTSlogin command; the
	// result comes back asynchronously as MSG_LOGINSUCCESS, MSG_SUBUSERLOGINSUCCESS or a message
	// for IncomingHandler.
	login.setOnClickListener(new OnClickListener()  {
		@Override
		public void onClick(View arg0) {

			vibe.vibrate(15);

			String username=mobno.getText().toString();
			String passwords=password.getText().toString();
			Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
    	    // Only the two length checks below decide whether the request is sent; the username
    	    // and password are sent exactly as typed.
    	    p.matcher(passwords);
			
			if(username.length()==0)
				{
					
					Showmsg(getResources().getString(R.string.plzentervalidusername)).show();
				}
			else if(passwords.length() < 1)
				{
					Showmsg(getResources().getString(R.string.plzenterurpassword)).show();
				}
			else
				{
				// rem is 1 when "remember me" is checked, otherwise 0; it is stored in rrem for
				// logginprocess.
				int rem=0;
				if(rememberme.isChecked())
					{
						Log.i("Login", "Rember Checked");
						 rem=1;
					}
					else
						{
						Log.i("Login", "Rember not Checked");
						 rem=0;
						}
					
			
			prog.setVisibility(View.VISIBLE);
			mmssgg.setText(getResources().getString(R.string.loggingin));
			mmssgg.setVisibility(View.VISIBLE);
			
					// Both branches store the same values and send the same request; the local
					// record is reconciled only after the server answers, in logginprocess.
					Users u = db.getUser(username);
				if(u!=null)
				{
					rrem=rem;
					uusername=username;
					ppassword=passwords;

				// With device_id "D", user "u1" and password "p" this sends D,$VTSlogin,D,u1,p,1,=
				// as the MSG_SENDSTATUS payload.
				sendMessageToService(device_id+",$VTSlogin,"+device_id+","+username+","+passwords+",1"+",=",BackgroundService.MSG_SENDSTATUS);
				
					
				}

				else
				{
					rrem=rem;
					uusername=username;
					ppassword=passwords;
					
					sendMessageToService(device_id+",$VTSlogin,"+device_id+","+username+","+passwords+",1"+",=",BackgroundService.MSG_SENDSTATUS);


				}
				}
		}
	});
	clear.setOnClickListener(new OnClickListener()  {
		@Override
		public void onClick(View arg0) {

			vibe.vibrate(10);
			// Clearing unchecks "remember me" only on screen; the stored remember flag is changed
			// only by a later successful login.
			clearfields();

		}
	});
	
	forgotpwd.setOnClickListener(new OnClickListener()  {
		@Override
		public void onClick(View arg0) {
			vibe.vibrate(15);

			// Needs a network connection before sending; with a name typed, the request is sent
			// and a confirmation shown at once, without waiting for any reply.
			if(BackgroundService.isConnected(getApplicationContext()))
			{
				String uname=mobno.getText().toString();
				if(uname.length()!=0)
				{
					sendMessageToService(device_id+",$VTSforgotpassword,"+device_id+","+uname+",="	,BackgroundService.MSG_SENDSTATUS);
			
					Showmsg(getResources().getString(R.string.yourrequesthavebeensubmitted)+"\n"+getResources().getString(R.string.youwillreceivepwdonuremail)).show();
				}
				else
				{
					showToast(getResources().getString(R.string.plzentervalidusername));
					// With the field empty, the toast asks for a name and the separate
					// forgot-password dialog opens to collect it.
					Forgotpwd().show();
				}
			}
			else
			{
				CreateAlertRetryNW(getResources().getString(R.string.connectionerror),getResources().getString(R.string.sendingfailednonet)).show();
			}
				
		}
	});
	
	exit.setOnClickListener(new OnClickListener()  {
		@Override
		public void onClick(View arg0) {

			vibe.vibrate(15);

			exitApp().show();

		}
	});
	
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu offers the language dialog and a store link; the settings image in the layout
		// opens it through openOptionsMenu.
		MenuInflater inflater = new MenuInflater(context);
		inflater.inflate(R.menu.loginmeny, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) 
		{
		case R.id.changelanguage:
		{
			setlanguage().show();
			break;
		}
		
		case R.id.loginupdate:
		{
			// ACTION_VIEW on the store's https address lets Android pick the store app or a
			// browser; this case is last in the switch, so falling out of it needs no break.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sollatec.vts.roadmaster_new"));
			startActivity(browserIntent);
			showToast(getResources().getString(R.string.openinggoogleplay));

		}
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig); 
		// Recomputes the screen size so dialogs already open can be resized to the new
		// orientation; dialogs built later read the same fields.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
					
		 Measuredwidth = d.getWidth();
		 Measuredheight = d.getHeight();
		 if(showmsgg!=null && showmsgg.isShowing())
		 {
		      WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
		      // Width is four fifths of the screen; a 720-pixel-wide display gives 720 - 144 =
		      // 576.
		      lp.width = Measuredwidth-Measuredwidth/5;
						    
		    showmsgg.getWindow().setAttributes(lp);
		 }
		 if(exitt!=null&&exitt.isShowing())
		 {
			 WindowManager.LayoutParams lp = exitt.getWindow().getAttributes();
			   lp.width = Measuredwidth-Measuredwidth/5;
						    
			 exitt.getWindow().setAttributes(lp);
		 }
		 if(confcode!=null&&confcode.isShowing())
		 {
			 WindowManager.LayoutParams lp = confcode.getWindow().getAttributes();
			  lp.width = Measuredwidth-Measuredwidth/5;
						    
			confcode.getWindow().setAttributes(lp);
		 }
		 if(getlogginn!=null&&getlogginn.isShowing())
		 {
			 WindowManager.LayoutParams lp = getlogginn.getWindow().getAttributes();
			   // getlogginn uses three quarters; at 720 pixels wide that is 720 - 180 = 540, while
			   // the /6 dialogs below get 720 - 120 = 600.
			   lp.width = Measuredwidth-Measuredwidth/4;
						    
			 getlogginn.getWindow().setAttributes(lp);
		 }
		 if(confirmdialog!=null&&confirmdialog.isShowing())
		 {
			 WindowManager.LayoutParams lp = confirmdialog.getWindow().getAttributes();
			   lp.width = Measuredwidth-Measuredwidth/6;
						    
			 confirmdialog.getWindow().setAttributes(lp);
		 }
		 if(forgotpwddialog!=null&&forgotpwddialog.isShowing())
		 {
			 WindowManager.LayoutParams lp = forgotpwddialog.getWindow().getAttributes();
			   lp.width = Measuredwidth-Measuredwidth/6;
						    
			 forgotpwddialog.getWindow().setAttributes(lp);
		 }
		 
		
	}
	public void clearfields()
	{
		mobno.setText("");
		rememberme.setChecked(false);
		password.setText("");	
	}
	/**
	 * Handles a successful login reply: checks the account is active, records whether an update
	 * exists, loads the vehicle list into BackgroundService's static lists, then reconciles the
	 * local user table and calls login(). subuser adds two leading fields to the status section.
	 */
	private void logginprocess(String vval,boolean subuser)
	{	
	
		// The four static lists are emptied first so a second login does not append to vehicles
		// from the first one.
		BackgroundService.taxis.clear();
		 BackgroundService.taxifull.clear();
		 BackgroundService.taxitype.clear();
		BackgroundService.taximoving.clear();
		 int currvcode = 0,versiocodee=0;
		 
		 currvcode=pInfo.versionCode;
		 currvname=pInfo.versionName;
		  versiocodee=currvcode;
		  String versionnamee=currvname;

		 // The reply is split on "|": the first section is skipped, the second holds status fields
		 // separated by commas, and the third holds the vehicle entries.
		 tokens=new StringTokenizer(vval,"|");
			// An empty reply makes this first nextToken throw NoSuchElementException; a missing
			// second section leaves second empty, so activestatus stays false and the deactivation
			// message is shown.
			tokens.nextToken();
		  String second="";
		  if(tokens.hasMoreTokens())
		  second=tokens.nextToken();
		 StringTokenizer veractive=new StringTokenizer(second,",");
		
		  
	 		boolean activestatus=false;
	 		// For a sub-user the first two status fields are the add date and the access-all
	 		// value, saved as strings in the user prefs before the shared fields are read.
	 		if(subuser)
	 		{
	 			Log.i("LoginActivity", "Subuser logged in");
	 			
	 			if(veractive.hasMoreTokens())
	 	 		 {
	 	 			String subuseradddate=veractive.nextToken();
	 	 			
	 	 			userprefs			.edit()
			 		.putString	(PREF_SUBUSERADDDATE	,	subuseradddate)
			 		.commit();
	 	 		 }
	 			if(veractive.hasMoreTokens())
	 	 		 {
	 	 			String subuseraccessall=veractive.nextToken();
	 	 			
	 	 			userprefs			.edit()
			 		.putString	(PREF_SUBUSERACCESSALL	,	subuseraccessall)
			 		.commit();
	 	 		 }				
	 		}
		  // Parses the active flag, the server version code and the version name; for example
		  // "true,12,1.2" gives activestatus true, versiocodee 12 and versionnamee "1.2". Only the
		  // text "true", in any case, counts as active, and a non-numeric version code makes
		  // parseInt throw.
		  if(veractive.hasMoreTokens())
		 	activestatus=Boolean.parseBoolean(veractive.nextToken().toLowerCase());
		  if(veractive.hasMoreTokens())
		 	versiocodee=Integer.parseInt(veractive.nextToken());
		  if(veractive.hasMoreTokens())
		 	versionnamee=veractive.nextToken();

	 		if(activestatus)
		 {
			
					// Missing version fields leave versiocodee equal to the installed code, so no
					// update is announced; UPGRADE_AVAILABLE and VERSIONNAME are read later by
					// login() and Upgrade().
					if(currvcode<versiocodee)
					{
						showToast(getResources().getString(R.string.newupdateavailable)+": "+versionnamee);
						appprefs.edit().putBoolean(UPGRADE_AVAILABLE, true).commit();
				  		
						appprefs.edit().putString(VERSIONNAME, versionnamee).commit();
					}
					else
					{
						showToast(getResources().getString(R.string.nonewupdates));
						appprefs.edit().putBoolean(UPGRADE_AVAILABLE, false).commit();
				  		
						appprefs.edit().putString(VERSIONNAME, currvname).commit();
					}
				
			String taxinos="";
			// Each comma-separated entry is id;type;moving; for example "T1;car;true,T2;bus;false"
			// adds T1 and T2 to taxis, car and bus to taxitype, and true and false to taximoving.
			if(tokens.hasMoreTokens())
				 taxinos=	tokens.nextToken();
			
			 StringTokenizer tokentaxi=new StringTokenizer(taxinos,",");
			 int taxicount=tokentaxi.countTokens();
			 if(taxicount > 0 )
			 {
			 for(int i=0;i<taxicount;i++)
			 {
			String tax=	tokentaxi.nextToken();
			StringTokenizer tok = new StringTokenizer(tax,";");
				int taxidetailcount=tok.countTokens();
			
					// Entries without exactly three fields are skipped entirely, which keeps
					// taxis, taxitype and taximoving the same length for the loop below.
					if(taxidetailcount==3)
					{
						if(tok.hasMoreTokens())
							BackgroundService.taxis.add(tok.nextToken());
						if(tok.hasMoreTokens())
							BackgroundService.taxitype.add(tok.nextToken());
						if(tok.hasMoreTokens())
							BackgroundService.taximoving.add(Boolean.parseBoolean(tok.nextToken().toLowerCase()));
								
					}
						else
							Log.i("Service", "got taxi less value="+i+" ->"+taxidetailcount);
					Log.i("Service", "got taxi "+i+" ->"+tax);
					

					}
			 
			 // taxifull pairs each id with its type by index, as in "T1 | car"; this relies on
			 // taxis and taxitype having grown together above.
			 for(int jo=0;jo<BackgroundService.taxis.size();jo++)
			 {
				 BackgroundService.taxifull.add(BackgroundService.taxis.get(jo) + " | "+BackgroundService.taxitype.get(jo));
				 	
			 }
			 }
			 else
			 {
				 
		  // An empty vehicle section only shows a message; login still proceeds below.
		  Showmsg(getResources().getString(R.string.novehiclesinuraccount)).show();
				 
			 }
			 
		
			// Reconciles the local record with the credentials the server accepted: a matching
			// stored password is reused, a different or missing one is overwritten, and an unknown
			// user is added.
			Users u = db.getUser(uusername);
			if(u!=null)
			{
				if(	u.getpassword()!=null && u.getpassword().equals(ppassword))
				  {
					if(	u.getpassword().equals(ppassword))
					{
						int lass=db.updateUsersLast();
						int remlass=db.updateUsersRememberLast(new Users(uusername,rrem,1));
						Log.i("Login", "last changed 0 ="+lass+" || remberlast="+remlass);
						
						// While the getlogginn dialog is open, its Continue button performs the
						// login, so here only a toast is shown to avoid a second hand-off.
						if(getlogginn!=null)
					    {
							if(getlogginn.isShowing())
							   showToast(getResources().getString(R.string.plzclickcontinue));
							else
							 login(u.getusername(),u.getpassword());
						}
						else
						 login(u.getusername(),u.getpassword());
					}
					else
					{
						Log.e("Login", " Incorrect password");
						
						Showmsg(getResources().getString(R.string.incorrectpwd)).show();
						
					}
				  }
				else
				{
					// Proceeds only when exactly one row was updated; any other count shows an
					// error toast and the user stays on this screen.
					int chk = 	db.updateUsersPassword(new Users(uusername,ppassword));
					Log.i("Login", "password changed?->"+chk);
					if(chk==1)
					{
						int lass=db.updateUsersLast();
						int remlass=db.updateUsersRememberLast(new Users(uusername,rrem,1));
						Log.i("Login", "last changed 0 ="+lass+" || remberlast="+remlass);
						
						if(getlogginn!=null)
						{
							if(getlogginn.isShowing())
								showToast(getResources().getString(R.string.plzclickcontinue));
							else
					  	       login(u.getusername(),ppassword);
						}
						else
					    login(u.getusername(),ppassword);
					}
					else
					{
						Log.e("Login","password change error");

						showToast(getResources().getString(R.string.passwordchangingerror));
						
					}
					
				}
			}
			
		else
		{
			Log.e("login", "mob"+uusername+" rem "+rrem);
   // The new user is added with 0 and 0 and then passed, with rrem and 1, to
   // updateUsersRememberLast; the fresh record is read back so login() gets the stored values.
   db.addUser(new Users(uusername,ppassword,0,0));

   int lass=db.updateUsersLast();
   int remlass=db.updateUsersRememberLast(new Users(uusername,rrem,1));
   Log.i("Login", "last changed 0 ="+lass+" || remberlast="+remlass);
	Users uu=db.getUser(uusername);
	
	if(getlogginn!=null)
	{
		if(getlogginn.isShowing())
			  showToast(getResources().getString(R.string.plzclickcontinue));
		else
	  	login(uu.getusername(),uu.getpassword());
	}
	else
	login(uu.getusername(),uu.getpassword());

	}
		  }
		else
			Showactivationmsg(getResources().getString(R.string.yourachasbeendeactivatedplzcontactadmin)).show();
	
	
		}
	/**
	 * Writes the session into USER_PREFS, then either opens the upgrade prompt or tells the
	 * service to start and moves to MainStart. The commit result is only logged; navigation
	 * happens even if the write failed.
	 */
	private void login(String uuuname,String ppass)
	{
		Log.w("Login", "login ==mobile->"+uuuname);
	
		editor.putString	(PREF_USERNAME	,	uuuname);
		editor.putString	(PREF_USERPWD	,	ppass);
		editor.putBoolean	(PREF_LOGGIN	, 	true);
		editor.putBoolean	(PREF_EXIT		, 	false);
		
	boolean commited=	editor.commit();
	if(commited)
	{
		Log.i("Login", "user-pref written");
	}
	else
		Log.i("Login", "user-pref not written");
	Log.i("Login", "shared pref- username="+	userprefs.getString(PREF_USERNAME, null));
	Log.i("Login", "shared pref- login="+	userprefs.getBoolean(PREF_LOGGIN, false));
	
	// The prompt appears only when an update was recorded and the user has not chosen Don't;
	// UPGRADE defaults to true, so the first time an update is recorded the user is asked.
	if( appprefs.getBoolean(UPGRADE_AVAILABLE,false) )
	  {
		if( appprefs.getBoolean(UPGRADE,true))
				 {
					ugotloggedin=true;
					Upgrade().show();
				  }
		else
			 ugotloggedin=false;
	  }
	else
		 ugotloggedin=false;
			
	
	// MSG_SENDSTART goes to the service before MainStart starts, and finish removes this screen
	// from the back stack.
	if(!ugotloggedin)
	{
		  sendMessageToService("",BackgroundService.MSG_SENDSTART);
		  Intent mainintent = new Intent(context,MainStart.class);
	 		  startActivity(mainintent);
	 		  finish();
	}
}
	/**
	 * Builds a dialog with one radio button per language, preselected from the "language"
	 * preference; values other than 0 and 1 leave nothing checked.
	 */
	private Dialog setlanguage()
	{
		
			 final Dialog setlang=new Dialog(context,R.style.RunesDialog);
			    setlang.setCanceledOnTouchOutside(false);
			     setlang.setTitle(R.string.defaultlanguage);
			    setlang.setContentView(R.layout.chooselangxml);
			    final RadioGroup langrp=	(RadioGroup) setlang.findViewById(R.id.langradiogrp);
			    Button done=(Button)setlang.findViewById(R.id.languagedone);
			    final int currlangvalue=Integer.parseInt(defaultprefs.getString("language", "0"));
			   if(currlangvalue==0)
				   langrp.check(R.id.radioenglish);
			   else if(currlangvalue==1)
				   langrp.check(R.id.radioarabic);
				
			    
			    done.setOnClickListener(new OnClickListener()
				   {
						@Override
							public void onClick(View v) 
							{
							int intvalue=0;
							 // If neither button is checked, intvalue stays 0, so pressing Done
							 // picks the first language entry.
							 if(langrp.getCheckedRadioButtonId()==R.id.radioenglish)
								 {
								 intvalue=0;
								 }
								 else if(langrp.getCheckedRadioButtonId()==R.id.radioarabic)
								 {
								 intvalue=1;
								 }
								
						
							 // Only a real change saves the preference, applies the new locale and
							 // restarts this activity with its own intent so every string reloads;
							 // otherwise the dialog just closes.
							 if(currlangvalue!=intvalue)
							 {
								 defaultprefs			.edit()
								 .putString("language",intvalue+"")
								 .commit();
							  
								 CharSequence[] entries2=getResources().getStringArray(R.array.languagearrayshort);
							 
									langused=(String) entries2[intvalue];
								  Locale locale = new Locale(langused); 
								  Locale.setDefault(locale);
								  Configuration config = new Configuration(); 
								  config.locale = locale; 
								  getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
								 setlang.dismiss();
								 // getIntent is read before finish, and the new instance runs
								 // onCreate again, which clears the user prefs and rebinds the
								 // service.
								 Intent loginintent=getIntent();
		 		                 finish();
		  		                 startActivity(loginintent);
							 }
							 else
							 setlang.dismiss();
							
							}
					 });
			    
		       return setlang;
	      }
	
	/**
	 * Dialog for entering or editing the confirmation code kept in APP_PREFS. With login true,
	 * sent when the service reports a first-time login, it only clears the login status bar; with
	 * false it prefills any stored code and picks the label text.
	 */
	private Dialog ConfirmationCode(boolean login)
	{
		confirmdialog=new Dialog(context,R.style.RunesDialog);
		   confirmdialog.setContentView(R.layout.entercode);
		  
		      WindowManager.LayoutParams lp = confirmdialog.getWindow().getAttributes();
		      lp.width = Measuredwidth-Measuredwidth/6;
					    
		    confirmdialog.getWindow().setAttributes(lp);
		    confirmdialog.setTitle(getResources().getString(R.string.confirmationcode));
		  // codetxt is a field so deleteCode can clear the text box of the dialog built here;
		  // deleteCode is only reached from this dialog's delete icon.
		  codetxt=(EditText)confirmdialog.findViewById(R.id.codeentercode); 
		  Button codesubmit=(Button)confirmdialog.findViewById(R.id.codesubmit);
		  Button codecancel=(Button)confirmdialog.findViewById(R.id.codecancel);
		  ImageView codedelete=(ImageView)confirmdialog.findViewById(R.id.codedelete);
		  TextView codelabeltxt=(TextView)confirmdialog.findViewById(R.id.codetxt);
		  
		 if(!login)
		 { 
			 if((appprefs.getString(	PREF_CONFIRMCODE		,	"")).length() >0) //can update
		  	{
		    
		  
			  codetxt.setText(appprefs.getString	(PREF_CONFIRMCODE		,	""));
			  codelabeltxt.setText(getResources().getString(R.string.changeconfirmcode));
		 	}
		 else
		 {
			 codelabeltxt.setText(getResources().getString(R.string.pleaseconfirmcode));
		 
		 }
		 }
		 else
		 {
			 prog.setVisibility(View.GONE);
			mmssgg.setText("");
			mmssgg.setVisibility(View.GONE);
			 
		 }
		 codesubmit.setOnClickListener(new OnClickListener()  {
				@Override
				public void onClick(View arg0) {
					
					String codee=codetxt.getText().toString();
					vibe.vibrate(15);
					 // Only non-empty text is stored; an empty field shows a toast and keeps the
					 // dialog open.
					 if(codee.length()>0)
					 {
						appprefs			.edit()
						.putString	(PREF_CONFIRMCODE	,	codee)
						.commit();
						confirmdialog.dismiss();
						Showmsg(getResources().getString(R.string.confirmationcodestored)).show();
					 }
					 else
					 {
						 showToast(getResources().getString(R.string.plzentervalidconfirmationcode));
						
					}
				}
			});
		 
		 codecancel.setOnClickListener(new OnClickListener()  {
				@Override
				public void onClick(View arg0) {
					vibe.vibrate(15);
					confirmdialog.dismiss();
				}
			});
		 
		 codedelete.setOnClickListener(new OnClickListener()  {
				@Override
				public void onClick(View arg0) {
					vibe.vibrate(15);
					 // The delete confirmation is offered only when a code is actually stored.
					 if((appprefs.getString(PREF_CONFIRMCODE		,	"")).length() >0) 
					 {
						 deleteCode().show();
					 }
					
					
				}
			});
		 
		return confirmdialog;
		
	}
	/**
	 * Asks whether to download the newer version. It is square, five sixths of the shorter screen
	 * side; 720 by 1280 gives 600 by 600. The target version text comes from VERSIONNAME,
	 * defaulting to "1.0".
	 */
	public Dialog Upgrade()
	{
		   final Dialog upgrade=new Dialog(context,R.style.RunesDialog);
			   upgrade.setContentView(R.layout.upgradedialog);
			  
			      WindowManager.LayoutParams lp = upgrade.getWindow().getAttributes();
			      int shorterside=0;
			      if(Measuredwidth<=Measuredheight)
			    	   shorterside=Measuredwidth;
			          else
			           shorterside=Measuredheight;
			         lp.width = shorterside-shorterside/6;
			     	lp.height = shorterside-shorterside/6;
			   
			    upgrade.getWindow().setAttributes(lp);
			    upgrade.setTitle(getResources().getString(R.string.updateavailable));
			    TextView txt=(TextView)upgrade.findViewById(R.id.updradetext);
				txt.setText(getResources().getString(R.string.doyouwishtoupgrade)+"\n"+getResources().getString(R.string.from)+"\n"+getResources().getString(R.string.version)+": "+currvname+" \n"+getResources().getString(R.string.tolatest)+"\n"+getResources().getString(R.string.version)+": "+appprefs.getString(VERSIONNAME, "1.0")+" ?");
			    Button yyes=(Button)upgrade.findViewById(R.id.upgradeokbut);
			    Button later=(Button)upgrade.findViewById(R.id.upgradelaterbut);
			    Button dont=(Button)upgrade.findViewById(R.id.upgradedontbut);
				  yyes.setOnClickListener(new OnClickListener()
				   {
						@Override
							public void onClick(View v) 
							{
							 vibe.vibrate(15);
							 showToast(getResources().getString(R.string.pleasewait));
					       
								upgrade.dismiss();
								
				  		 		 // Yes opens DownloadFile but neither sends MSG_SENDSTART nor
				  		 		 // finishes, so this screen stays underneath.
				  		 		 Intent start= new Intent(context,DownloadFile.class);
				  		  		 startActivity(start);
							}
					 });
				  later.setOnClickListener(new OnClickListener()
				   {
						@Override
							public void onClick(View v) 
							{
							 // Later keeps UPGRADE true so the next login asks again; Don't,
							 // below, stores false, which makes login() skip the prompt from then
							 // on.
							 appprefs.edit().putBoolean(UPGRADE, true).commit();
								 vibe.vibrate(15);
							   
										upgrade.dismiss();
										// The prompt can be open without a pending login, since
										// ugotloggedin is only true when login() opened it; only
										// then does closing it continue to MainStart.
										if(ugotloggedin)
										{
										sendMessageToService("",BackgroundService.MSG_SENDSTART);
										  Intent mainintent = new Intent(context,MainStart.class);
									 		  startActivity(mainintent);
									 		  finish();
										}
									 
								 
							 
							}
					 });
				 
				  dont.setOnClickListener(new OnClickListener()
				   {
						@Override
							public void onClick(View v) 
							{
							 appprefs.edit().putBoolean(UPGRADE, false).commit();
								 vibe.vibrate(15);
							       upgrade.dismiss();
							      if(ugotloggedin)
									{
									sendMessageToService("",BackgroundService.MSG_SENDSTART);
									  Intent mainintent = new Intent(context,MainStart.class);
								 		  startActivity(mainintent);
								 		  finish();
									}
							}
					 });
				  
			    
		    return upgrade;
		 }
	
	/**
	 * A title-less message dialog whose Continue button performs login with the captured
	 * credentials and closes the other open dialogs; while it is showing, logginprocess defers to
	 * it.
	 */
	public Dialog getloggedinX(String message,final String uuname, final String ppass)
	{
		 getlogginn=new Dialog(context,R.style.RunesDialog);
	      getlogginn.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      getlogginn.setContentView(R.layout.showmsgdial);
	     
	      WindowManager.LayoutParams lp = getlogginn.getWindow().getAttributes();
	      lp.width = Measuredwidth-Measuredwidth/4;
				    
	    getlogginn.getWindow().setAttributes(lp);

	    Button conti=(Button) 	getlogginn.findViewById(R.id.showmsgokbut);
		TextView mmssg=(TextView) 	getlogginn.findViewById(R.id.showmsgtxt);
		mmssg.setText(message);
		conti.setText(getResources().getString(R.string.continuee));
		  conti.setOnClickListener(new OnClickListener()
		   {
				@Override
					public void onClick(View v) 
					{
					
						 // login() may finish the activity before the dismissals below; they still
						 // run, since dialog dismissal works on the same thread.
						 login(uuname,ppass);
						 if(showmsgg!=null)
						 {
						 if(showmsgg.isShowing())
									    	showmsgg.dismiss();
						 }
						if(exitt!=null)
						 {
						 if(exitt.isShowing())
											exitt.dismiss();
						 }
										    		mmssgg.setText("");
										 
										 
						vibe.vibrate(15);
						getlogginn.dismiss();

					}
			 });
		    
	          
       return getlogginn;
	}
	/**
	 * AlertDialog.Builder form of the exit confirmation; its Exit button clears the session,
	 * unbinds, stops the service and finishes, the same as exitApp.
	 */
	public AlertDialog.Builder exitAppold()
	{
		 AlertDialog.Builder alert= new AlertDialog.Builder(context);
			alert.setTitle(getResources().getString(R.string.exitapplication)); 
			alert.setMessage(getResources().getString(R.string.areusure)); 
			alert.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() 
			{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{    
			
				
				editor.clear().commit();
	showToast(getResources().getString(R.string.thankyouforusingsmartapps));
			 try {
				    doUnbindService();
				   
				  
					} 
					catch (Throwable t)
					{
					                Log.e("GPSmain", "Failed to unbind from the service", t);
					  	}
	 stopService(backserviceintent);
		finish();
				  
			}  
			});
			 alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			  public void onClick(DialogInterface dialog, int whichButton)
			  {
			      dialog.dismiss();
			  }
			  });
			  return alert;
		}
	
	/**
	 * AlertDialog.Builder form of the retry prompt; Retry sends MSG_RETRYCONN with the same bound
	 * and null checks as sendMessageToService, but without resetting stopsending.
	 */
	public AlertDialog.Builder CreateAlertRetryNWold(String title,String message)
	{  

		AlertDialog.Builder alert= new AlertDialog.Builder(context);
		alert.setTitle(title); 
		alert.setMessage(message); 
		alert.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() 
		{  
		public void onClick(DialogInterface dialog, int whichButton) 
		{  
			
			
			 showToast(getResources().getString(R.string.connecting));
		 if (mIsBound) 
         {        
        	 Log.i("Login", "Sendtoservice misbound true");
             if (mService != null) 
             {
                 try 
                 {
                	
                		 Message msg =  Message.obtain(null,BackgroundService.MSG_RETRYCONN);
						mService.send(msg);
                          Log.i("Login", "Sendtoservice trying to send retry conn");
						
                 }
                 catch (RemoteException e)
                 {        	
                	 Log.e("Login", "retry Sending error ->"+e);
                 }
             }	
             else
            	 Log.w("Login", "Sendtoservice mservice null");
         }
         else
        	 Log.w("Login", "Sendtoservice misbound false");
		    
		
		}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			dialog.cancel(); 
		} 
		}); 
		return alert; 
		}
	/**
	 * Custom exit confirmation that is sized at four fifths of the screen width;
	 * onConfigurationChanged resizes it through the exitt field.
	 */
	public Dialog exitApp()
	{
		exitt=new Dialog(context,R.style.RunesDialog);
		   exitt.setContentView(R.layout.exitdialog);
		     
		      WindowManager.LayoutParams lp = exitt.getWindow().getAttributes();
		      lp.width = Measuredwidth-Measuredwidth/5;
					    
		    exitt.getWindow().setAttributes(lp);
		    exitt.setTitle(getResources().getString(R.string.exitapplication));
		    Button yyes=(Button)exitt.findViewById(R.id.exityesbut);
		    Button nno=(Button)exitt.findViewById(R.id.exitnobut);
			  yyes.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						  // Clearing the session first means a later start sees no login; the
						  // service is then unbound and stopped before the activity finishes.
						  editor.clear().commit();
						 vibe.vibrate(20);
						    if(showmsgg!=null)
							 {
							 if(showmsgg.isShowing())
										    	showmsgg.dismiss();
							 }
						   exitt.dismiss();
							showToast(getResources().getString(R.string.thankyouforusingsmartapps));
							 // doUnbindService already checks mIsBound; the catch also covers
							 // failures from the unregister send or from unbindService itself, so
							 // exit always reaches stopService.
							 try {
								    doUnbindService();
								   
								  
									} 
									catch (Throwable t) 
									{
									                Log.e("Login", "Failed to unbind from the service", t);
								                    }
					 stopService(backserviceintent);
						finish();
						}
				 });
			  nno.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						 vibe.vibrate(15);
							   exitt.dismiss();
						}
				 });
			 return exitt; 
	}
	/**
	 * Reuses the exit dialog layout as a yes/no prompt; Yes stores an empty code and refreshes
	 * codetxt, which must already be set by ConfirmationCode.
	 */
	public Dialog deleteCode()
	{
		confcode=new Dialog(context,R.style.RunesDialog);
		   confcode.setContentView(R.layout.exitdialog);
		     
		      WindowManager.LayoutParams lp = confcode.getWindow().getAttributes();
		      lp.width = Measuredwidth-Measuredwidth/5;
					    
		    confcode.getWindow().setAttributes(lp);
		    confcode.setTitle(getResources().getString(R.string.deletecode));
		    Button yyes=(Button)confcode.findViewById(R.id.exityesbut);
		    Button nno=(Button)confcode.findViewById(R.id.exitnobut);
			  yyes.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						 vibe.vibrate(20);
						
						     appprefs			.edit()
						 		.putString	(PREF_CONFIRMCODE	,	"")
						 		.commit();
						     
						     codetxt.setText(appprefs.getString(PREF_CONFIRMCODE		,	""));
						     showToast(getResources().getString(R.string.confirmationcodedeleted));
						     confcode.dismiss();
						}
				 });
			  nno.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						 vibe.vibrate(15);
							   confcode.dismiss();
						}
				 });
			 return confcode; 
	}
	/**
	 * Shown when the server reports the account inactive; its only button ends the session,
	 * unbinds, stops the service and finishes, so the user cannot continue. The square size is
	 * five sixths of the shorter side.
	 */
	public Dialog Showactivationmsg(String message)
	{
		  final Dialog showmsggA=new Dialog(context,R.style.RunesDialog);
		  showmsggA.setContentView(R.layout.showaboutus);
		  showmsggA.setTitle(getResources().getString(R.string.alert));
		      WindowManager.LayoutParams lp = showmsggA.getWindow().getAttributes();
		      int shorterside=0;
		      if(Measuredwidth<Measuredheight)
		    	   shorterside=Measuredwidth;
		          else
		           shorterside=Measuredheight;
		         lp.width = lp.height = shorterside-shorterside/6;
		   
		    showmsggA.getWindow().setAttributes(lp);

		    Button ok=(Button) showmsggA.findViewById(R.id.showaboutokbut);
			TextView mmssg=(TextView) showmsggA.findViewById(R.id.showabouttxt);
			mmssg.setText(message);
			  ok.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						
						editor.clear().commit();
							if(showmsgg!=null)
							 {
							 if(showmsgg.isShowing())
										    	showmsgg.dismiss();
							 }
											    		
											   showmsggA.dismiss();
											   try {
												    doUnbindService();
												   
												  
													} 
													catch (Throwable t) 
													{
													                Log.e("Login", "Failed to unbind from the service", t);
												                    }
								 stopService(backserviceintent);
													finish();
							
							
							
						}
				 });
			 return showmsggA; 
			    
		      }
	
		   
		 
		 
	
	
	public Dialog Showmsg(String message)
	{
		  // The local variable shadows the field, and the assignment records only the newest
		  // message dialog, so earlier ones are no longer reachable for resizing or dismissal.
		  final Dialog showmsgg=new Dialog(context,R.style.RunesDialog);
		  this.showmsgg=showmsgg;
		  showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  showmsgg.setContentView(R.layout.showmsgdial);
		    		      WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
		      int shorterside=0;
		      if(Measuredwidth<=Measuredheight)
		    	   shorterside=Measuredwidth;
		          else
		           shorterside=Measuredheight;
		         // Width is five sixths of the shorter side; 720 by 1280 gives 600. Height is left
		         // as the layout sets it.
		         lp.width = shorterside-shorterside/6;
		         
		   
		    showmsgg.getWindow().setAttributes(lp);

		    Button ok=(Button) showmsgg.findViewById(R.id.showmsgokbut);
			TextView mmssg=(TextView) showmsgg.findViewById(R.id.showmsgtxt);
			mmssg.setText(message);
			  ok.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
						vibe.vibrate(10);
						    showmsgg.dismiss();
				  	
						}
				 });
			 return showmsgg; 
			    
		      }
	
	/**
	 * Connection-error dialog with Retry and Cancel; setting retryshowing here is what keeps
	 * IncomingHandler from opening a second one.
	 */
	public Dialog CreateAlertRetryNW(String title,String message)
	{  

		 final Dialog retryconn =new Dialog(context,R.style.RunesDialog);
		  retryconn.setContentView(R.layout.retrydialog);
			      WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();
			      int shorterside=0;
			      if(Measuredwidth<=Measuredheight)
			    	   shorterside=Measuredwidth;
			          else
			           shorterside=Measuredheight;
			         lp.width = shorterside-shorterside/6;
			   
			    retryconn.getWindow().setAttributes(lp);
			     retryshowing=true;
		retryconn.setTitle(title);
		Button cancel=(Button) retryconn.findViewById(R.id.conncancelbut);
		Button retry=(Button) retryconn.findViewById(R.id.connretrybut);
		TextView mmssg=(TextView) retryconn.findViewById(R.id.connrertytext);
		mmssg.setText(message);
		retry.setOnClickListener(new OnClickListener()
		   {
				@Override
					public void onClick(View v) 
					{
					vibe.vibrate(15);
						retryconn.dismiss();
						retryshowing=false;
				 		 showToast(getResources().getString(R.string.connecting));
				 		
				 		 
						 if (mIsBound) 
				         {        
				        	 Log.i("Login", "Sendtoservice misbound true");
				             if (mService != null) 
				             {
				                 try 
				                 {
				                	
				                		 // Retry shows "connecting" in the status bar, asks the
				                		 // service to reconnect, and schedules the stopsending
				                		 // reset five seconds later.
				                		 Message msg =  Message.obtain(null,BackgroundService.MSG_RETRYCONN);
				                		 
												mmssgg.setText(getResources().getString(R.string.connecting));
												prog.setVisibility(View.VISIBLE);
												mService.send(msg);
								                        Log.i("Login", "Sendtoservice trying to send retry conn");
								                        Handler delayretryset=new Handler();
									        	    	 delayretryset.postDelayed(rundelaysetretryvalue, 5000);
												
				                 }
				                 catch (RemoteException e)
				                 {        	
				                	 Log.e("Login", "retry Sending error ->"+e);
				                 }
				             }	
				             else
				            	 Log.w("Login", "Sendtoservice mservice null");
				         }
				         else
				        	 Log.w("Login", "Sendtoservice misbound false");
						    
					
						}
				 });
		
		
		// Cancel also schedules the five-second reset of stopsending, so the service's flag is
		// cleared whichever button closes the dialog.
		cancel.setOnClickListener(new OnClickListener()
		   {
				@Override
					public void onClick(View v) 
					{
					vibe.vibrate(15);
					Handler delayretryset=new Handler();
		    	    	 delayretryset.postDelayed(rundelaysetretryvalue, 5000);
					retryconn.dismiss();
					retryshowing=false;
					}
			 });
		 return retryconn; 
		}
	
	/**
	 * Sets BackgroundService.stopsending to 0 five seconds after a retry dialog closes; posted
	 * from the main thread, so it runs there.
	 */
	final Runnable rundelaysetretryvalue=new Runnable()
	{
		 
		 	
			@Override
			public void run() {
				Log.v("Login","delay retry set false");
				BackgroundService.stopsending=0;
					
			} 
		};
	
	
		  public void showToast(String msg)
		  {
			 Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
			  
		  }
		  
	/**
	 * Collects a username when the main field is empty and sends the same $VTSforgotpassword
	 * command as the screen button; touches outside do not close it.
	 */
	public Dialog Forgotpwd()
	{
		 forgotpwddialog=new Dialog(context,R.style.RunesDialog);
		  forgotpwddialog.setCanceledOnTouchOutside(false);
		  forgotpwddialog.setContentView(R.layout.forgotpwd);
		     WindowManager.LayoutParams lp = forgotpwddialog.getWindow().getAttributes();
		      lp.width = Measuredwidth-Measuredwidth/6;
		   
		      forgotpwddialog.getWindow().setAttributes(lp);
		      forgotpwddialog.setTitle(getResources().getString(R.string.forgotpassword));
		    mobtext=(TextView)forgotpwddialog.findViewById(R.id.pwdmobnotext);
		   usernameval=(EditText) forgotpwddialog.findViewById(R.id.pwdmobnoenter);
		 mobcancel=(Button) forgotpwddialog.findViewById(R.id.cancelbut);
			mobsend=(Button) forgotpwddialog.findViewById(R.id.sendbutton);
			
			mobsend.setOnClickListener(new  OnClickListener()
		   {
				@Override
					public void onClick(View v) 
					{
					String mobno=usernameval.getText().toString();
					if(mobno.length()!=0)
					{
						// With device_id "D" and name "u1" this sends D,$VTSforgotpassword,D,u1,=
						// and shows the confirmation without waiting for the service.
						sendMessageToService(device_id+",$VTSforgotpassword,"+device_id+","+mobno+",="	,BackgroundService.MSG_SENDSTATUS);
					 	
					 	Showmsg(getResources().getString(R.string.yourrequesthavebeensubmitted)+"\n"+getResources().getString(R.string.youwillreceivepwdonuremail)).show();
						forgotpwddialog.dismiss();
					}
					else
						showToast(getResources().getString(R.string.plzentervalidusername));
		  	
					}
			 });
			mobcancel.setOnClickListener(new OnClickListener()
			   {
					@Override
						public void onClick(View v) 
						{
							   forgotpwddialog.dismiss(); 	
						}
				 });
			
		return forgotpwddialog;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("Login","Resume");

		// Marked foreground before anything else, so messages the service sends from now on are
		// shown as dialogs.
		iforeground=true;
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
					
		 // The screen size is measured here, so Measuredwidth and Measuredheight stay 0 until the
		 // first onResume; every dialog size is derived from them.
		 Measuredwidth = d.getWidth();
		 Measuredheight = d.getHeight();
		// Refills the form from the user marked last; a password appears only when that user chose
		// remember, otherwise the field is cleared.
		Users uu=db.getLastUser();
		if(uu!=null)
		{   
			mobno.setText(uu.getusername());
			if(uu.getremember()==1)
			{
        		rememberme.setChecked(true);
        		if(uu.getpassword()!=null)
        		password.setText(uu.getpassword());
        	
			}
        	else
        	{
	    	  rememberme.setChecked(false);
			password.setText("");
        	}				
		}
		else
			Log.i("Login", "last user not set");
		
	}



@Override
protected void onPause() {
	super.onPause();
	// Dialogs are not shown while paused; IncomingHandler still clears the status bar for the
	// message cases.
	iforeground=false;
}



@Override
protected void onDestroy() {
	super.onDestroy();
	
	 // The database closes before unbinding; the service itself keeps running unless an exit path
	 // stopped it.
	 db.close();
	doUnbindService();
	Log.v("Login","Destory");
	
}




/**
 * Non-static inner class, so it reaches the activity's fields and dialogs; it runs on the main
 * thread whose Looper created it, where all UI updates happen.
 */
class IncomingHandler extends Handler 
{
    @Override
    public void handleMessage(Message msg)
    {
    	
        switch (msg.what)
        {
        case BackgroundService.MSG_RETRYCONN: 
        { 	
        	            	// In the foreground the status bar switches to the connection error,
        	            	// and a retry dialog opens with the "retryconn" text unless one is
        	            	// already open.
        	            	if(iforeground)
        	            	{
        	            		
        	            		  	  Log.v("login","Retry conn dispalyed");
        	            		  	
        	            		  	 mmssgg.setText(getResources().getString(R.string.connectionerror));
        	                      prog.setVisibility(View.GONE);
        	                       if(!retryshowing)
        	                       	CreateAlertRetryNW(getResources().getString(R.string.connectionerror),msg.getData().getString("retryconn")).show();
        	            	}
        	            	else
        	            	{
        	            		Log.v("login","Retry Conn dispalyed");
    							}
        	    	}
        		
        	    break;
        	
        case BackgroundService.MSG_SHOWMSG: 
        { 	
        		
    	            	if(iforeground)
    	            	{
    	            		
    	            		  	  Log.v("login","Message dispalyed");
    	            		  	
    	                       // The text comes from the "showmsg" key; the status bar is hidden
    	                       // even when the activity is in the background.
    	                       Showmsg(msg.getData().getString("showmsg")).show();
    	            	}
    	            	else
    	            	 Log.v("login","Message not dispalyed");
    	            	
    	            	mmssgg.setVisibility(View.GONE);
        	            prog.setVisibility(View.GONE);
        	    	}
        		 
        	    break;
        	    	
        case BackgroundService.MSG_SHOWMSGLOGIN: 
        { 	
    	            	if(iforeground)
    	            	{
    	            		
    	            		  	  Log.v("login","Message dispalyed");
    	            	   // Same handling as MSG_SHOWMSG but reads the "showmsglogin" key; the
    	            	   // service uses it to report a failed login, ending the progress
    	            	   // display.
    	            	   Showmsg(msg.getData().getString("showmsglogin")).show();
    	            	}
    	            	else
    	            	 Log.v("login","Message not dispalyed");
    	            	mmssgg.setVisibility(View.GONE);
        	            prog.setVisibility(View.GONE);
        	    	}
        		 
        	    break;
        	    case BackgroundService.MSG_LOGINBUTT: 
                { 	
                	
                	Log.v("MainStart","Login button displayed");
                  
            	}
            	
            	break;
            	    	
        
            	case BackgroundService.MSG_LOGINSUCCESS: 
                { 	
                	Log.v("login","Login success");
                     // The reply under "logindetails" is parsed as a full user; the status text is
                     // set after logginprocess, which may already have finished the activity.
                     logginprocess(msg.getData().getString("logindetails"),false);
                     mmssgg.setText(getResources().getString(R.string.loggedin));
		                prog.setVisibility(View.GONE);
		                
                     
            	}
            	
            	break;
            case BackgroundService.MSG_SUBUSERLOGINSUCCESS: 
                { 	
                	Log.v("login","Subuser Login success");
                     // Sub-user replies arrive under "subuserlogindetails" and carry two extra
                     // leading status fields.
                     logginprocess(msg.getData().getString("subuserlogindetails"),true);
                     mmssgg.setText(getResources().getString(R.string.loggedin));
		                prog.setVisibility(View.GONE);
		                
                     
            	}
            	
            	break;
            case BackgroundService.MSG_UPOFF: 
                { 	
                	// The four UP and DOWN messages only swap the arrow images in the status bar;
                	// they change no other state.
                	iup.setImageResource(R.drawable.upoff);
                	Log.v("MainStart","SEND OFF");
                	
                	
            	}
            	
            	break;
            	case BackgroundService.MSG_UPON: 
                { 	
                	iup.setImageResource(R.drawable.up);
                	Log.v("MainStart","SEND ON");
                	
            	}
            	
            	break;
            	
            	case BackgroundService.MSG_DOWNOFF: 
                { 	
                		 
                	idown.setImageResource(R.drawable.downoff);
                	Log.v("MainStart","DOWN OFF");
                	
            	}
            	
            	break;
            	case BackgroundService.MSG_DOWNON: 
                { 	
                	idown.setImageResource(R.drawable.down);
                	Log.v("MainStart","DOWN ON");
                	
            	}
            	
            	break;  
           case BackgroundService.MSG_USSERLOGINFIRSTTIME: 
                { 	
            	  	 Log.v("MainStart","USER LOGIN FIRST TIME");
                      		// Opens the confirmation-code dialog in login mode, which clears the
                      		// progress and status text instead of prefilling a stored code.
                      		ConfirmationCode(true).show();
            	}
            	
            	break;
                
        default:
        	 // Unknown message codes go to Handler's default handling.
        	 super.handleMessage(msg);
        }
    }
}	

}
