/*
 * Runs the main vehicle screen of a tracking client. It applies the stored language, then builds a
 * tappable vehicle list from BackgroundService's static parallel lists (taxis, taxitype,
 * taximoving). It binds to BackgroundService and talks to it through two Messengers. Choosing a
 * vehicle saves it as PREF_TAXINO and sends a "$VTSfdata" request. IncomingHandler parses the
 * MSG_SAVEDATA reply into static fields and the detail panel, and rebuilds the shared lists when a
 * login reply arrives. Requests are dropped until the bind completes, and userprefs (cleared on
 * logout or exit) ties selection, map launch and logout together.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Fields are plain members, so one running instance owns its views and dialogs. The static fields
 * outlive a recreated instance, so onCreate resets retryshowing explicitly.
 */
public class MainStart extends Activity {
	private static final String USER_PREFS = "USER_PREFS";
	private static final String APP_PREFS = "APP_PREFS";
	private static final String PREF_USERNAME = "PREF_USERNAME";
	private static final String PREF_TAXINO = "PREF_TAXINO";
	/**
	 * userprefs holds PREF_USERNAME, read for logout, and PREF_TAXINO, the selected vehicle.
	 * editor edits userprefs only, so every editor.clear() drops both at once. appprefs only
	 * supplies REFRESH_INTERVAL here.
	 */
	SharedPreferences userprefs, appprefs;
	SharedPreferences.Editor editor;
	Context context;
	ListView vehiclelist;

	UserDatabaseHandler db;
	/**
	 * Each field keeps the latest dialog made by its factory method, which overwrites it on every
	 * call. onConfigurationChanged can then resize whichever one is showing, and the exit buttons
	 * can dismiss showmsgg.
	 */
	Dialog loading, exitt, selectrep, showmsgg, showmsggx, setrefreshrate;
	ProgressDialog loadd;
	ImageView backimg;
	ScrollView vehdetailsscroll;
	Button viewmap, fuelusage;
	ImageView power, panic, motion;
	TextView datetime, speed, dname, dmobno, location, motiont, panict, powert, vvvehno, vvvtype;

	MediaPlayer mp;
	MediaPlayer mp1;
	MediaPlayer mp2;

	Animation lefttranslate, righttranslate, leftgonetrans, rightgonetrans;
	Animation vrtranslate, vrdowntranslate;
	Animation fadeAnimation;
	AnimationDrawable yellowanimation, greenanimation, redanimation;

	private static final String REFRESH_INTERVAL = "REFRESH_INTERVAL";
	static ImageView iup, idown;
	static TextView mmssgg;
	/**
	 * Set false in onPause and true in onResume. IncomingHandler reads it to decide whether a
	 * server message may open a dialog.
	 */
	static boolean iforeground;
	static RelativeLayout rlbot;
	static Intent backserviceintent;
	static String currentservertime = "";

	static String langused = "";

	static ProgressBar prog;
	static boolean isforeground;
	boolean mIsBound;
	int Measuredwidth = 0;
	int Measuredheight = 0;
	Messenger mService = null;

	TextView choosevehtxt;
	ArrayList<HashMap<String, String>> vehlist;
	HashMap<String, String> vehmap;

	BackgroundService backservice = null;
	/**
	 * Passed as replyTo when registering and unregistering, so the service's replies reach
	 * IncomingHandler. That Handler is created with the activity, on the main thread, so replies
	 * run on the UI thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Refresh interval in milliseconds, from appprefs, with 15000 when nothing is stored. That
	 * default matches the "15 seconds (Default)" label.
	 */
	static int ref_rate;
	List<Integer> reflist;
	List<String> reflistsecs;
	Spinner refselect;
	/**
	 * Static, so it survives the activity being recreated; onCreate sets it false again so a stale
	 * true cannot suppress every retry dialog.
	 */
	static boolean retryshowing = false;
	SharedPreferences defaultprefs;

	static String device_id = null;
	static String android_id = null;

	/**
	 * Last values parsed from MSG_SAVEDATA. They are static so viewmap can pass them to the map
	 * screen, and clearfields resets them when the selection is dropped.
	 */
	static boolean powerv = false, panicv = false, motionv = false;
	static String dnamev = "", dmobnov = "", locationv = "", datetimev = "", latv = "", longv = "", speedv = "";

	static Socket nsocket; // Network Socket
	static OutputStream nos; // Network Output Stream
	static InputStream nis; // Network Input Stream

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The preference stores an index into languagearrayshort as a string. Index 0 also selects
		// the first back image; any other index selects the alternate one.
		int intvalue = Integer.parseInt(defaultprefs.getString("language", "0"));

		CharSequence[] entries2 = this.getResources().getStringArray(R.array.languagearrayshort);
		langused = (String) entries2[intvalue];
		// The locale goes into the application resources before setContentView, so the layout and
		// every getString in this activity resolve in the chosen language.
		Locale locale = new Locale(langused);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());

		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, or
		// the custom title bar is not installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);

		TextView titlebar = (TextView) findViewById(R.id.titlebartitle);
		titlebar.setText(getResources().getString(R.string.title_activity_main) + " v" + BackgroundService.versionname);
		titlebar.setSelected(true);

		Log.v("Mainstart", "oncreate");
		context = this;
		retryshowing = false;
		ImageView img_setting = (ImageView) findViewById(R.id.imageView222);
		img_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		vehiclelist = (ListView) findViewById(R.id.mainvehiclelistview);
		choosevehtxt = (TextView) findViewById(R.id.choosevehtxt);
		backimg = (ImageView) findViewById(R.id.mainbackimg);
		if (intvalue == 0)
			backimg.setImageResource(R.drawable.backselector);
		else
			backimg.setImageResource(R.drawable.backselectorar);
		vehdetailsscroll = (ScrollView) findViewById(R.id.scrollViewReg);

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.showalpha);
		vrtranslate = AnimationUtils.loadAnimation(context, R.anim.animtranslate);
		vrdowntranslate = AnimationUtils.loadAnimation(context, R.anim.animdowntranslateviewmap);
		lefttranslate = AnimationUtils.loadAnimation(context, R.anim.mainlefttranslate);
		righttranslate = AnimationUtils.loadAnimation(context, R.anim.mainrighttranslate);
		leftgonetrans = AnimationUtils.loadAnimation(context, R.anim.mainleftgonetrans);
		rightgonetrans = AnimationUtils.loadAnimation(context, R.anim.mainrightgonetrans);

		rlbot = (RelativeLayout) findViewById(R.id.rlbot);
		mmssgg = (TextView) findViewById(R.id.rlbottext);
		iup = (ImageView) findViewById(R.id.iup);
		idown = (ImageView) findViewById(R.id.idown);
		prog = (ProgressBar) findViewById(R.id.rlbotprogress);
		prog.setVisibility(View.GONE);
		mmssgg.setVisibility(View.GONE);

		viewmap = (Button) findViewById(R.id.viewmapbutton);
		viewmap.setVisibility(View.INVISIBLE);
		fuelusage = (Button) findViewById(R.id.fuelusage);

		dname = (TextView) findViewById(R.id.tvdname);
		dmobno = (TextView) findViewById(R.id.tvdmobno);
		location = (TextView) findViewById(R.id.tvlocation);
		motiont = (TextView) findViewById(R.id.tvstatus);
		panict = (TextView) findViewById(R.id.tvpanic);
		powert = (TextView) findViewById(R.id.tvpower);
		speed = (TextView) findViewById(R.id.tvspeed);
		datetime = (TextView) findViewById(R.id.tvdatetime);
		vvvehno = (TextView) findViewById(R.id.tvvehicleno);
		vvvtype = (TextView) findViewById(R.id.tvvtype);

		motion = (ImageView) findViewById(R.id.ivstatus);
		panic = (ImageView) findViewById(R.id.ivpanic);
		power = (ImageView) findViewById(R.id.ivpower);

		userprefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
		editor = userprefs.edit();
		appprefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		// Read into the static ref_rate. Nothing else in this class reads or writes it.
		ref_rate = appprefs.getInt(REFRESH_INTERVAL, 15000);

		isforeground = true;
		// The same intent is used to start, bind and stop the service, so all three calls target
		// the same component.
		backserviceintent = new Intent(getApplicationContext(), BackgroundService.class);
		// This must run before any sendMessageToService call can succeed. Until the bind
		// completes, mService is null and requests are only logged.
		CheckIfServiceIsRunning();

		android_id = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null id, or one equal to the fixed constant, is replaced. Then the presence of an
		// Android ID picks which of two fixed strings becomes device_id. The result is embedded
		// twice in every request string.
		if (tm.getDeviceId() != null && !"000000000000000".equals(tm.getDeviceId()))
			device_id = tm.getDeviceId();
		else if (android_id != null)
			device_id = "333335555533333";
		else
			device_id = "000000000000000";

		// reflist and reflistsecs are parallel: index i pairs a value in seconds with its label,
		// for example index 5 pairs 60 with "1 minute". Both must keep the same order and length.
		vehlist = new ArrayList<HashMap<String, String>>();
		reflist = new ArrayList<Integer>();
		reflist.add(0, 10);
		reflist.add(1, 15);
		reflist.add(2, 20);
		reflist.add(3, 30);
		reflist.add(4, 45);
		reflist.add(5, 60);
		reflist.add(6, 120);
		reflistsecs = new ArrayList<String>();
		reflistsecs.add(0, "10 seconds");
		reflistsecs.add(1, "15 seconds (Default)");
		reflistsecs.add(2, "20 seconds");
		reflistsecs.add(3, "30 seconds");
		reflistsecs.add(4, "45 seconds");
		reflistsecs.add(5, "1 minute");
		reflistsecs.add(6, "2 minutes");

		// Rows are built only when the service already has vehicles. Row i pairs taxis[i] with
		// taximoving[i], so both lists must have equal length. When the lists are null or empty, a
		// loading dialog shows and runnn checks once more after 4000 ms.
		vehlist.clear();
		if (BackgroundService.taxis != null) {
			if (!BackgroundService.taxis.isEmpty()) {
				for (int i = 0; i < BackgroundService.taxis.size(); i++) {
					vehmap = new HashMap<String, String>();
					vehmap.put("vehno", BackgroundService.taxis.get(i));
					vehmap.put("vehmotion", String.valueOf(BackgroundService.taximoving.get(i)));
					vehlist.add(vehmap);
				}

				// The "vehno" and "vehmotion" keys map to the text and light views in order, and
				// CustomViewBinder decides how each value is drawn.
				SimpleAdapter simplevehadapter = new SimpleAdapter(context, vehlist, R.layout.mainvehiclechild, new String[] { "vehno", "vehmotion" }, new int[] { R.id.mainvehchildtext, R.id.mainvehchildmotion });
				simplevehadapter.setViewBinder(new CustomViewBinder());
				vehiclelist.setAdapter(simplevehadapter);
				vehiclelist.startAnimation(fadeAnimation);
			} else {
				loadingg().show();
				loadlater.postDelayed(runnn, 4000);
			}
		} else {
			loadingg().show();
			loadlater.postDelayed(runnn, 4000);
		}

		// Only the list is visible at start; the back image and detail panel appear when a row is
		// tapped.
		backimg.setVisibility(View.GONE);
		vehdetailsscroll.setVisibility(View.GONE);

		// Posts panel-swap runnables after a slide animation's duration, so the outgoing view is
		// hidden only once its animation has finished.
		final Handler delaytrans = new Handler();
		// Runs after the slide back to the list. Removing PREF_TAXINO makes a late MSG_SAVEDATA
		// leave viewmap hidden, because the check near the end of that case needs the key present.
		final Runnable leftrunn = new Runnable() {
			@Override
			public void run() {
				backimg.setVisibility(View.GONE);
				vehdetailsscroll.setVisibility(View.GONE);
				choosevehtxt.setVisibility(View.VISIBLE);
				choosevehtxt.startAnimation(fadeAnimation);
				viewmap.setVisibility(View.INVISIBLE);
				clearfields();
				editor.remove(PREF_TAXINO);
				editor.commit();
			}
		};

		final Runnable rightrunn = new Runnable() {
			@Override
			public void run() {
				choosevehtxt.setVisibility(View.GONE);
				vehiclelist.setVisibility(View.GONE);
			}
		};

		vehiclelist.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A row position of -1 only occurs if a listener is called without a real row. The
				// selection is then dropped the same way leftrunn drops it.
				if (position == -1) {
					showToast(getResources().getString(R.string.plzselectavehicle));
					clearfields();
					viewmap.setVisibility(View.INVISIBLE);
					editor.remove(PREF_TAXINO);
					editor.commit();
				} else {
					// The taxis list can be emptied by logginprocess while rows are still shown.
					// In that case the tap only shows a refreshing toast and nothing is requested.
					if (!BackgroundService.taxis.isEmpty()) {
						clearfields();
						showToast(getResources().getString(R.string.loadingpleasewiat));
						viewmap.setVisibility(View.INVISIBLE);
						vehiclelist.startAnimation(leftgonetrans);
						choosevehtxt.setVisibility(View.INVISIBLE);
						backimg.setVisibility(View.VISIBLE);
						vehdetailsscroll.setVisibility(View.VISIBLE);
						backimg.startAnimation(lefttranslate);
						vehdetailsscroll.startAnimation(lefttranslate);
						delaytrans.postDelayed(rightrunn, lefttranslate.getDuration());

						// The row position indexes taxis and taxitype directly. This holds because
						// every adapter here is built from taxis in the same order.
						String pps = BackgroundService.taxis.get(position);
						String ppvtype = BackgroundService.taxitype.get(position);
						vvvehno.setText(pps);
						vvvtype.setText(ppvtype);

						editor.putString(PREF_TAXINO, pps);
						editor.commit();
						// Example: device id "123" and vehicle "AB12" send
						// "123,$VTSfdata,123,AB12)". The reply arrives later as MSG_SAVEDATA; if
						// the service is not yet bound or connected, the request is dropped.
						if (userprefs.contains(PREF_TAXINO))
							sendMessageToService(device_id + ",$VTSfdata," + device_id + "," + userprefs.getString(PREF_TAXINO, "") + ")");
					} else {
						showToast(getResources().getString(R.string.refreshing));
					}
				}
			}

		});

		// This reverses the slide-in. The list becomes visible at once, and leftrunn hides the
		// panel and clears the selection after righttranslate's duration.
		backimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewmap.startAnimation(vrdowntranslate);
				backimg.startAnimation(righttranslate);
				vehdetailsscroll.startAnimation(righttranslate);
				choosevehtxt.setVisibility(View.INVISIBLE);

				vehiclelist.setVisibility(View.VISIBLE);
				vehiclelist.startAnimation(rightgonetrans);
				delaytrans.postDelayed(leftrunn, righttranslate.getDuration());

			}
		});

		// The extras come from the last MSG_SAVEDATA; after clearfields, latt and lonn are "0" and
		// the text fields are empty. This button stays invisible until data for a selected vehicle
		// has arrived.
		viewmap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent imap = new Intent(context, MapActivityy.class);
				imap.putExtra("location", locationv);
				imap.putExtra("latt", latv);
				imap.putExtra("lonn", longv);
				imap.putExtra("status", motionv);
				imap.putExtra("taxino", userprefs.getString(PREF_TAXINO, ""));
				imap.putExtra("dname", dnamev);
				imap.putExtra("mobno", dmobnov);
				imap.putExtra("datetime", datetimev);
				imap.putExtra("speed", speedv);
				startActivity(imap);
			}
		});

		// Passes PREF_TAXINO, or an empty string when no vehicle is selected.
		fuelusage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ifuel = new Intent(context, FuelUsageActivity.class);
				ifuel.putExtra("vehicle_no", userprefs.getString(PREF_TAXINO, ""));
				startActivity(ifuel);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// The back key never leaves directly. The dialog either exits fully or runs in the
		// background, which finishes the activity but leaves the service running.
		exitAppBack().show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
		if (showmsgg != null && showmsgg.isShowing()) {

			LayoutParams lp = showmsgg.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			showmsgg.getWindow().setAttributes(lp);

		}
		if (showmsggx != null && showmsggx.isShowing()) {

			LayoutParams lp = showmsggx.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			showmsggx.getWindow().setAttributes(lp);

		}

		if (exitt != null && exitt.isShowing()) {
			LayoutParams lp = exitt.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			exitt.getWindow().setAttributes(lp);

		}
		if (loading != null && loading.isShowing()) {
			LayoutParams lp = loading.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 4);
			loading.getWindow().setAttributes(lp);

		}
		if (selectrep != null && selectrep.isShowing()) {

			LayoutParams lp = selectrep.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			lp.height = Measuredheight - (Measuredheight / 6);
			selectrep.getWindow().setAttributes(lp);

		}

	}

	/**
	 * If the service is already running it is bound at once. Otherwise it is started and bound
	 * after a delay.
	 */
	private void CheckIfServiceIsRunning() {
		if (BackgroundService.isRunning()) {
			Log.v("MainStart", "binding Service");
			doBindService();
		} else {
			Log.v("MainStart", "Starting Service");
			startService(backserviceintent);

			// After startService, binding is deferred by 1500 ms; onDestroy removes a bind still
			// pending.
			delaybind.postDelayed(rundelaybind, 1500);
		}
	}

	/**
	 * Shared with onDestroy, which removes rundelaybind from it so a bind cannot fire after the
	 * activity is destroyed.
	 */
	final Handler delaybind = new Handler();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The switch always returns true, so every item counts as handled, including ids not
		// listed.
		switch (item.getItemId()) {

		case R.id.setting:
			Intent i2 = new Intent(context, SetttingsActivity.class);
			startActivityForResult(i2, 100);
			break;

		case R.id.report:
			SelectReport().show();
			break;

		case R.id.logout:
			// Example: device "123" and username "ann" send "123,$VTSlogout,123,ann,=". The
			// message is queued before the prefs are cleared, because it reads PREF_USERNAME.
			sendMessageToService(device_id + ",$VTSlogout," + device_id + "," + userprefs.getString(PREF_USERNAME, "") + ",=");
			editor.clear().commit();
			Intent i = new Intent(MainStart.this, LoginActivity.class);
			// REORDER_TO_FRONT brings an existing login activity in the task forward instead of
			// creating another. The service is not stopped here; finish leads to onDestroy, which
			// unbinds.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
			break;

		case R.id.exitmenu:
			exitApp().show();
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			// Settings returns RESULT_FIRST_USER when the language changed. Restarting with the same intent reruns
			// onCreate, which applies the new locale.
			if (resultCode == RESULT_FIRST_USER) {
				Log.w("CheckStartActivity", " lang changed ActivityResult and resultCode = " + resultCode);
				Intent GotomainIntent = getIntent();
				finish();
				startActivity(GotomainIntent);

			} else {
				Log.w("CheckStartActivity", " nothing changed ActivityResult and resultCode = " + resultCode);
			}
		}

	}

	/**
	 * Resets the cached static values and every detail view. latv and longv become "0", not empty.
	 * The motion light is set as a background because the blinking states are background
	 * AnimationDrawables.
	 */
	public void clearfields() {
		latv = "0";
		longv = "0";
		datetimev = "";
		speedv = "";
		powerv = false;
		panicv = false;
		motionv = false;
		locationv = "";
		dnamev = "";
		dmobnov = "";
		datetime.setText("");
		speed.setText("");
		dname.setText("");
		dmobno.setText("");
		location.setText("");
		power.setImageResource(R.drawable.lightoff);
		powert.setText("");
		motion.setBackgroundResource(R.drawable.lightoff);
		motiont.setText("");
		panic.setImageResource(R.drawable.lightoff);
		panict.setText("");
		vvvehno.setText("");
		vvvtype.setText("");
	}

	/**
	 * Builds the exit confirmation as an AlertDialog.Builder. Its positive button clears prefs,
	 * unbinds, stops the service and finishes, but sends no logout message, unlike exitApp.
	 */
	public Builder exitAppold() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(getResources().getString(R.string.exitapplication));
		alert.setMessage(getResources().getString(R.string.areusure));

		alert.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editor.clear().commit();
				showToast(getResources().getString(R.string.thankyouforusingsmartapps));
				try {
					doUnbindService();
				} catch (Throwable t) {
					Log.e("GPSmain", "Failed to unbind from the service", t);
				}
				stopService(backserviceintent);
				finish();
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		return alert;
	}

	/**
	 * Each call makes a new dialog and stores it in loading. That way runnn and runnn2 can dismiss
	 * it and a rotation can resize it. No width is set here.
	 */
	public Dialog loadingg() {
		loading = new Dialog(context, R.style.RunesDialog);
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loading.setContentView(R.layout.progressdial);
		return loading;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MSG_SHOWMSG, MSG_SHOWMSGLOGINMAIN and MSG_RETRYCONN show dialogs only while this is true.
		iforeground = false;
		Log.v("Mainstart", "onpause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every dialog factory sizes itself from these values. They are 0 until the first
		// onResume, and they are re-read after each pause.
		iforeground = true;
		Log.v("Mainstart", "onresume");
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v("MainStart", "Destroyed");
		// The pending delayed bind is removed before unbinding; otherwise it could bind a
		// destroyed activity. doUnbindService does nothing if already unbound by an exit button.
		delaybind.removeCallbacks(rundelaybind);
		doUnbindService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("Mainstart", "onstop");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("Mainstart", "onstart");
	}

	/**
	 * The Messenger wraps the binder the service returns. Registration sends mMessenger as
	 * replyTo, and a RemoteException during registration is ignored.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service != null) {
				Log.v("MainStart", "Service comnn binder-> not null" + service);
				// The service receives messages through this Messenger. MSG_REGISTER_CLIENT with replyTo set
				// registers IncomingHandler to get its replies.
				mService = new Messenger(service);

			} else
				Log.e("MainStart", "Service comnn binder-> null");
			Log.i("MainStart", "mConnection");
			try {
				// register this client with the service
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}

		}

		// With mService null, sendMessageToService logs and drops requests. mIsBound stays true,
		// so doUnbindService still unbinds later.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			Log.w("MainStart", "ServiceDisconnected");

		}
	};

	/**
	 * Posted 1500 ms after startService in CheckIfServiceIsRunning, and removed again in onDestroy
	 * if still pending.
	 */
	final Runnable rundelaybind = new Runnable() {
		@Override
		public void run() {
			Log.v("MainStart", "binding Service");
			doBindService();
		}
	};

	/**
	 * Writes the service's static stopsending field directly rather than sending a message. The
	 * retry dialog's retry, cancel and back-key paths post it with a 5000 ms delay.
	 */
	final Runnable rundelaysetretryvalue = new Runnable() {
		@Override
		public void run() {
			Log.v("MainStart", "delay retry set false");
			BackgroundService.stopsending = 0;
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if needed. mIsBound turns true before
	 * onServiceConnected arrives, so for a short time requests see mIsBound true and mService
	 * null.
	 */
	void doBindService() {
		Log.i("MainStart", "Binding Service");
		bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;

	}

	/**
	 * The mIsBound guard makes a second call harmless. The exit buttons unbind before finish(),
	 * and onDestroy calls this again. MSG_UNREGISTER_CLIENT unregisters the client before unbinding.
	 */
	void doUnbindService() {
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
			Log.i("MainStart", "UnBinding Service");
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * The value travels as the "Sending" string of an MSG_SENDSTATUS message. It is logged and dropped when
	 * not bound or not yet connected.
	 */
	private void sendMessageToService(String valuetosend) {
		if (mIsBound) {
			Log.i("MainStart", "Sendtoservice misbound true");
			if (mService != null) {
				try {
					Bundle b = new Bundle();
					b.putString("Sending", valuetosend);
					Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);
					msg.setData(b);
					mService.send(msg);
					Log.i("MainStart", "Sendtoservice trying to send");
				} catch (RemoteException e) {
					Log.e("MainStart", "Sending error ->" + e);
				}
			} else
				Log.w("MainStart", "Sendtoservice mservice null");
		} else
			Log.w("MainStart", "Sendtoservice misbound false");

	}

	/**
	 * SimpleAdapter calls this once per mapped view in each row. A "vehmotion" value of "true" in
	 * any case shows the green light, anything else shows red, and other views get the text.
	 * Returning true stops the adapter's default binding.
	 */
	class CustomViewBinder implements ViewBinder {

		public boolean setViewValue(View view, Object data, String textRepresentation) {
			int id = view.getId();
			String recdata = (String) data;
			if (id == R.id.mainvehchildmotion) {
				boolean moving = Boolean.parseBoolean(recdata.toLowerCase());
				ImageView image = (ImageView) view.findViewById(R.id.mainvehchildmotion);
				if (moving)
					image.setImageDrawable(getResources().getDrawable(R.drawable.lightgreens));
				else
					image.setImageDrawable(getResources().getDrawable(R.drawable.lightreds));

			} else {
				TextView vvtxt = (TextView) view.findViewById(R.id.mainvehchildtext);
				vvtxt.setText(recdata);

			}
			return true;
		}

	}



	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sized to four fifths of the screen width. "Exit" logs out, clears prefs, unbinds and stops
	 * the service. The second button, labelled as running in the background, only finishes,
	 * leaving the service running.
	 */
	public Dialog exitAppBack() {

		exitt = new Dialog(context, R.style.RunesDialog);
		exitt.setContentView(R.layout.exitdialog);

		LayoutParams lp = exitt.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		exitt.getWindow().setAttributes(lp);

		exitt.setTitle(getResources().getString(R.string.exitapplication));

		Button yyes = (Button) exitt.findViewById(R.id.exityesbut);
		Button nno = (Button) exitt.findViewById(R.id.exitnobut);
		yyes.setText(getResources().getString(R.string.exit));
		nno.setText(getResources().getString(R.string.runinback));
		yyes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessageToService(device_id + ",$VTSlogout," + device_id + "," + userprefs.getString(PREF_USERNAME, "") + ",=");
				editor.clear().commit();
				if (showmsgg != null && showmsgg.isShowing())
					showmsgg.dismiss();
				exitt.dismiss();
				showToast(getResources().getString(R.string.thankyouforusingsmartapps));
				try {
					doUnbindService();
				} catch (Throwable t) {
					Log.e("GPSmain", "Failed to unbind from the service", t);
				}
				stopService(backserviceintent);
				finish();

			}
		});

		nno.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitt.dismiss();
				finish();
			}
		});

		return exitt;
	}

	/**
	 * Same exit path as exitAppBack, but the second button only dismisses and the button labels
	 * stay as the layout defines them.
	 */
	public Dialog exitApp() {

		exitt = new Dialog(context, R.style.RunesDialog);
		exitt.setContentView(R.layout.exitdialog);

		LayoutParams lp = exitt.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		exitt.getWindow().setAttributes(lp);

		exitt.setTitle(getResources().getString(R.string.exitapplication));

		Button yyes = (Button) exitt.findViewById(R.id.exityesbut);
		Button nno = (Button) exitt.findViewById(R.id.exitnobut);

		yyes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessageToService(device_id + ",$VTSlogout," + device_id + "," + userprefs.getString(PREF_USERNAME, "") + ",=");
				editor.clear().commit();
				if (showmsgg != null && showmsgg.isShowing())
					showmsgg.dismiss();
				exitt.dismiss();
				showToast(getResources().getString(R.string.thankyouforusingsmartapps));
				try {
					doUnbindService();
				} catch (Throwable t) {
					Log.e("GPSmain", "Failed to unbind from the service", t);
				}
				stopService(backserviceintent);
				finish();

			}
		});

		nno.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitt.dismiss();
			}
		});

		return exitt;
	}

	/**
	 * A new dialog is created per call, and the field keeps only the newest. An older one still
	 * showing is no longer tracked for resizing or for dismissal by the exit buttons.
	 */
	public Dialog Showmsg(String message) {
		showmsgg = new Dialog(context, R.style.RunesDialog);
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsgg.setContentView(R.layout.showmsgdial);

		LayoutParams lp = showmsgg.getWindow().getAttributes();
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
	 * The dismiss listener fires however the dialog closes (OK, back key). So any close clears
	 * userprefs, returns to login and finishes this activity.
	 */
	public Dialog ShowmsgX(String message) {
		showmsggx = new Dialog(context, R.style.RunesDialog);
		showmsggx.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsggx.setContentView(R.layout.showmsgdial);

		LayoutParams lp = showmsggx.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		showmsggx.getWindow().setAttributes(lp);

		Button ok = (Button) showmsggx.findViewById(R.id.showmsgokbut);
		TextView mmssg = (TextView) showmsggx.findViewById(R.id.showmsgtxt);
		mmssg.setText(message);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showmsggx.dismiss();

			}
		});
		showmsggx.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				editor.clear().commit();
				Intent i = new Intent(MainStart.this, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
		});
		return showmsggx;
	}

	/**
	 * Sized to four fifths of the width and five sixths of the height. Pressing OK starts a report
	 * screen but leaves this dialog open.
	 */
	Dialog SelectReport() {
		selectrep = new Dialog(context, R.style.RunesDialog);
		selectrep.setContentView(R.layout.reportselectdialog);

		LayoutParams lp = selectrep.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		lp.height = Measuredheight - (Measuredheight / 6);
		selectrep.getWindow().setAttributes(lp);

		selectrep.setTitle(getResources().getString(R.string.selectreport));

		Button ok = (Button) selectrep.findViewById(R.id.reportselectokbut);
		final RadioGroup repradio = (RadioGroup) selectrep.findViewById(R.id.radioGroup1reportselect);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent irep = new Intent();
				// Any checked id not listed, including -1 when nothing is checked, falls through
				// to TripSummary.
				if (repradio.getCheckedRadioButtonId() == R.id.repselallvehicle) {
					irep.setClass(context, Alltripdetails.class);
					startActivity(irep);
				} else if (repradio.getCheckedRadioButtonId() == R.id.repselstartstop) {
					irep.setClass(context, StartStopActivity.class);
					startActivity(irep);
				} else if (repradio.getCheckedRadioButtonId() == R.id.repselrash) {
					irep.setClass(context, RashDriveActivity.class);
					startActivity(irep);
				} else if (repradio.getCheckedRadioButtonId() == R.id.repselspeed) {
					irep.setClass(context, SpeedViolationActivity.class);
					startActivity(irep);
				} else {
					irep.setClass(context, TripSummary.class);
					startActivity(irep);
				}
			}
		});

		return selectrep;
	}

	/**
	 * The dialog is square, sized from the shorter screen side minus a sixth. Example: 720x1280
	 * gives 720 - 120 = 600 for both. It is not stored in a field, so rotation does not resize it.
	 * OK shuts the app down without a logout message.
	 */
	public Dialog Showactivationmsg(String message) {
		final Dialog showmsggA = new Dialog(context, R.style.RunesDialog);
		showmsggA.setContentView(R.layout.showaboutus);

		showmsggA.setTitle(getResources().getString(R.string.alert));
		LayoutParams lp = showmsggA.getWindow().getAttributes();
		int shorterside = (Measuredwidth < Measuredheight ? Measuredwidth : Measuredheight);
		lp.width = lp.height = shorterside - (shorterside / 6);
		showmsggA.getWindow().setAttributes(lp);

		Button ok = (Button) showmsggA.findViewById(R.id.showaboutokbut);
		TextView mmssg = (TextView) showmsggA.findViewById(R.id.showabouttxt);
		mmssg.setText(message);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.clear().commit();
				if (showmsgg != null && showmsgg.isShowing())
					showmsgg.dismiss();
				showmsggA.dismiss();
				try {
					doUnbindService();
				} catch (Throwable t) {
					Log.e("Login", "Failed to unbind from the service", t);
				}
				stopService(backserviceintent);
				finish();

			}
		});
		return showmsggA;
	}

	/**
	 * Width is the shorter side minus a sixth. Example: 1080x1920 gives 1080 - 180 = 900.
	 */
	public Dialog CreateAlertRetryNW(String title, String message) {
		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);
		retryconn.setContentView(R.layout.retrydialog);

		LayoutParams lp = retryconn.getWindow().getAttributes();
		int shorterside = (Measuredwidth <= Measuredheight ? Measuredwidth : Measuredheight);
		lp.width = shorterside - (shorterside / 6);
		retryconn.getWindow().setAttributes(lp);

		// retryshowing stops MSG_RETRYCONN from stacking a second retry dialog. Both buttons and
		// cancelling the dialog (back key, outside touch) reset it.
		retryshowing = true;
		retryconn.setTitle(title);

		Button cancel = (Button) retryconn.findViewById(R.id.conncancelbut);
		Button retry = (Button) retryconn.findViewById(R.id.connretrybut);
		TextView mmssg = (TextView) retryconn.findViewById(R.id.connrertytext);
		mmssg.setText(message);

		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				retryconn.dismiss();
				retryshowing = false;
				showToast(getResources().getString(R.string.connecting));
				if (mIsBound) {
					Log.i("MainStart", "Sendtoservice misbound true");
					if (mService != null) {
						try {
							// ask the service to retry the connection
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("MainStart", "Sendtoservice trying to send retry conn");

							final Handler delayretryset = new Handler();
							// Five seconds after a retry request, BackgroundService.stopsending is
							// reset to 0. Cancel does the same.
							delayretryset.postDelayed(rundelaysetretryvalue, 5000);
						} catch (RemoteException e) {
							Log.e("MainStart", "retry Sending error ->" + e);
						}
					} else
						Log.w("MainStart", "Sendtoservice mservice null");
				} else
					Log.w("MainStart", "Sendtoservice misbound false");

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel schedules the same delayed stopsending reset as retry, but sends nothing
				// to the service.
				final Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryconn.dismiss();
				retryshowing = false;

			}
		});

		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				final Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryshowing = false;
			}
		});

		return retryconn;
	}

	/**
	 * Builder variant of the retry dialog. Retry sends MSG_RETRYCONN but neither sets retryshowing
	 * nor schedules the stopsending reset.
	 */
	public Builder CreateAlertRetryNWold(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				showToast(getResources().getString(R.string.connecting));
				if (mIsBound) {
					Log.i("MainStart", "Sendtoservice misbound true");
					if (mService != null) {
						try {
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("MainStart", "Sendtoservice trying to send retry conn");
						} catch (RemoteException e) {
							Log.e("MainStart", "retry Sending error ->" + e);
						}
					} else
						Log.w("MainStart", "Sendtoservice mservice null");
				} else
					Log.w("MainStart", "Sendtoservice misbound false");

			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		return alert;
	}

	/**
	 * Posts runnn from onCreate and runnn2 from logginprocess. Both run on the main thread, so
	 * they never overlap with IncomingHandler.
	 */
	final Handler loadlater = new Handler();

	/**
	 * Appends rows without clearing vehlist; it relies on onCreate having cleared it first. If the
	 * service still has no vehicles 4000 ms later, the app returns to login.
	 */
	final Runnable runnn = new Runnable() {
		public void run() {
			if (!BackgroundService.taxis.isEmpty()) {
				for (int i = 0; i < BackgroundService.taxis.size(); i++) {
					vehmap = new HashMap<String, String>();
					vehmap.put("vehno", BackgroundService.taxis.get(i));
					vehmap.put("vehmotion", String.valueOf(BackgroundService.taximoving.get(i)));
					vehlist.add(vehmap);
				}

				SimpleAdapter simplevehadapter = new SimpleAdapter(context, vehlist, R.layout.mainvehiclechild, new String[] { "vehno", "vehmotion" }, new int[] { R.id.mainvehchildtext, R.id.mainvehchildmotion });
				simplevehadapter.setViewBinder(new CustomViewBinder());
				vehiclelist.setAdapter(simplevehadapter);

				if (loading != null)
					loading.dismiss();
				vehiclelist.startAnimation(fadeAnimation);
			} else {
				Log.w("Login", "called again");
				if (loading != null)
					loading.dismiss();
				showToast(getResources().getString(R.string.failedtoloadvehiclelistrdirectingtologin));
				Intent i = new Intent(MainStart.this, LoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
		}
	};

	final Runnable runnn2 = new Runnable() {
		public void run() {
			if (!BackgroundService.taxis.isEmpty()) {
				// The first visible row and its pixel offset are saved before the adapter is
				// replaced, then restored below so the scroll position survives a refresh.
				int currentposition = vehiclelist.getFirstVisiblePosition();
				View firstrow = vehiclelist.getChildAt(0);
				int top = (firstrow == null) ? 0 : firstrow.getTop();
				// The rows are rebuilt from taxis, so the list grows or shrinks with it.
				vehlist.clear();
				for (int i = 0; i < BackgroundService.taxis.size(); i++) {
					vehmap = new HashMap<String, String>();
					vehmap.put("vehno", BackgroundService.taxis.get(i));
					vehmap.put("vehmotion", String.valueOf(BackgroundService.taximoving.get(i)));
					vehlist.add(vehmap);
				}
				SimpleAdapter simplevehadapter = new SimpleAdapter(context, vehlist, R.layout.mainvehiclechild, new String[] { "vehno", "vehmotion" }, new int[] { R.id.mainvehchildtext, R.id.mainvehchildmotion });
				simplevehadapter.setViewBinder(new CustomViewBinder());
				vehiclelist.setAdapter(simplevehadapter);
				vehiclelist.setSelectionFromTop(currentposition, top);
				if (loading != null)
					loading.dismiss();
				vehiclelist.startAnimation(fadeAnimation);
			} else {
				Log.w("Login", "called again");
				if (loading != null)
					loading.dismiss();
				showToast(getResources().getString(R.string.failedtoloadvehiclelistrdirectingtologin));
				Intent i = new Intent(MainStart.this, LoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
		}
	};

	/**
	 * The service's replies arrive here on the main thread. Each case reads its own Bundle key,
	 * and unknown codes go to the default Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case BackgroundService.MSG_SHOWMSG: // show message
				if (iforeground) {
					Log.v("MainStart", "Message dispalyed");
					Showmsg(msg.getData().getString("showmsg")).show();
				} else
					Log.v("MainStart", "Message not dispalyed");

				break;
			case BackgroundService.MSG_SHOWMSGLOGINMAIN: // show message, then return to login
				if (iforeground) {
					Log.v("login", "Message dispalyed");
					ShowmsgX(msg.getData().getString("showmsglogin")).show();
				} else
					Log.v("login", "Message not dispalyed");
				// The status text and spinner are hidden even when the dialog was not shown
				// because the activity was in the background.
				mmssgg.setVisibility(View.GONE);
				prog.setVisibility(View.GONE);
				break;

			case BackgroundService.MSG_LOGINSUCCESS: // login success
				Log.v("MainStart", "Login success list refreshing");
				// logginprocess rebuilds the shared vehicle lists and posts runnn2, which redraws
				// the list after this case returns.
				logginprocess(msg.getData().getString("logindetails"), false);
				mmssgg.setText(getResources().getString(R.string.refreshingvehiclelist));
				mmssgg.setVisibility(View.VISIBLE);
				prog.setVisibility(View.GONE);
				break;
			case BackgroundService.MSG_SUBUSERLOGINSUCCESS: // subuser login success
				Log.v("login", "Subuser Login success");
				// The true flag makes logginprocess skip two extra comma fields before reading the
				// active flag.
				logginprocess(msg.getData().getString("subuserlogindetails"), true);
				mmssgg.setText(getResources().getString(R.string.refreshingvehiclelist));
				mmssgg.setVisibility(View.VISIBLE);
				prog.setVisibility(View.GONE);
				break;

			// iup and idown mirror send and receive activity. MSG_UPON also shows the spinner and
			// "refreshing", while MSG_DOWNOFF hides the status text.
			case BackgroundService.MSG_UPOFF: // send off
				iup.setImageResource(R.drawable.upoff);
				Log.v("MainStart", "SEND OFF");
				break;

			case BackgroundService.MSG_UPON: // send on
				iup.setImageResource(R.drawable.up);
				Log.v("MainStart", "SEND ON");
				mmssgg.setText(getResources().getString(R.string.refreshing));
				mmssgg.setVisibility(View.VISIBLE);
				prog.setVisibility(View.VISIBLE);

				break;

			case BackgroundService.MSG_DOWNOFF: // receive off
				idown.setImageResource(R.drawable.downoff);
				Log.v("MainStart", "DOWN OFF");
				mmssgg.setVisibility(View.GONE);
				break;

			case BackgroundService.MSG_DOWNON: // receive on
				idown.setImageResource(R.drawable.down);
				Log.v("MainStart", "DOWN ON");

				break;

			case BackgroundService.MSG_SAVEDATA: // vehicle details received

				Log.v("MainStart", "Message not dispalyed");
				mmssgg.setText(getResources().getString(R.string.updatingvalues));
				rlbot.setVisibility(View.VISIBLE);
				String recdata = msg.getData().getString("savedata");

				// Fields come in a fixed "|"-separated order. A missing trailing field keeps its
				// earlier value, either from clearfields or from the last message. An empty field
				// between two separators is read as empty, so every later field keeps its place.
				Scanner tokensm = new Scanner(recdata).useDelimiter("\\|");
				if (tokensm.hasNext())
					latv = tokensm.next();
				if (tokensm.hasNext())
					longv = tokensm.next();
				if (tokensm.hasNext())
					datetimev = tokensm.next();
				if (tokensm.hasNext())
					speedv = tokensm.next();
				if (tokensm.hasNext())
					powerv = Boolean.parseBoolean(tokensm.next());
				if (tokensm.hasNext())
					panicv = Boolean.parseBoolean(tokensm.next());
				if (tokensm.hasNext())
					motionv = Boolean.parseBoolean(tokensm.next());
				if (tokensm.hasNext())
					locationv = tokensm.next();
				if (tokensm.hasNext())
					dnamev = tokensm.next();
				if (tokensm.hasNext())
					dmobnov = tokensm.next();
				if (tokensm.hasNext())
					currentservertime = tokensm.next();

				datetime.setText(datetimev);
				speed.setText(speedv);
				dname.setText(dnamev);
				dmobno.setText(dmobnov);
				location.setText(locationv);

				// The pattern uses a 12-hour clock with AM/PM, parsed in the US locale. The
				// server's own time, when present, is used as "now", so the device clock does not
				// affect the disconnect test.
				SimpleDateFormat smm = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
				Date dgot = null;
				Calendar c = Calendar.getInstance();
				Date dnow = c.getTime();
				try {
					// If datetimev fails to parse, dgot stays null and the vehicle is never marked
					// disconnected. If only currentservertime fails, dnow stays the device time.
					dgot = smm.parse(datetimev);
					if (!TextUtils.isEmpty(currentservertime))
						dnow = smm.parse(currentservertime);
					dgot.compareTo(dnow);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				boolean disconnected = false;
				// The interval is in minutes. Example: 10 gives 600000 ms, so a report 10 or more
				// minutes older than "now" counts as disconnected.
				if (dgot != null && dnow.getTime() - dgot.getTime() >= BackgroundService.disconnectinterval * 60 * 1000) {
					disconnected = true;
				}

				// Speed arrives as a number, one separator character, then "km/h"; e.g. "42 km/h"
				// has "km/h" at index 3, so substring(0, 2) gives "42". Without the unit the text
				// is read whole, and an empty speed counts as 0.
				double resultspeed = TextUtils.isEmpty(speedv) ? 0 : Double.parseDouble(speedv.indexOf("km/h") < 0 ? speedv : speedv.substring(0, speedv.indexOf("km/h") - 1));

				if (powerv) {
					power.setImageResource(R.drawable.lightgreen);
					powert.setText(R.string.connected);

				} else {
					power.setImageResource(R.drawable.lightred);
					powert.setText(R.string.disconnected);

				}
				// Moving with speed of at least 1.0 shows green "moving"; moving below that shows
				// yellow "idle"; not moving shows red "parked". A disconnected vehicle gets the
				// blinking variant. Running animations stop first so an old blink does not
				// continue under the new state.
				if (motionv) {

					if (resultspeed >= 1.0) {
						if (greenanimation != null)
							greenanimation.stop();
						if (yellowanimation != null)
							yellowanimation.stop();
						if (redanimation != null)
							redanimation.stop();

						if (disconnected) {
							motion.setBackgroundResource(R.drawable.greenanim);
							// The AnimationDrawable is read back from the background just set, so
							// the field always refers to the drawable now on screen.
							greenanimation = (AnimationDrawable) motion.getBackground();
							motiont.setText(R.string.movingdisconnected);
							greenanimation.start();
						} else {

							motion.setBackgroundResource(R.drawable.lightgreen);
							motiont.setText(R.string.moving);

						}

					} else {
						if (greenanimation != null)
							greenanimation.stop();
						if (yellowanimation != null)
							yellowanimation.stop();
						if (redanimation != null)
							redanimation.stop();

						if (disconnected) {
							motion.setBackgroundResource(R.drawable.yellowanim);
							yellowanimation = (AnimationDrawable) motion.getBackground();
							motiont.setText(R.string.idledisconnected);
							yellowanimation.start();

						} else {

							motion.setBackgroundResource(R.drawable.lightyellow);
							motiont.setText(R.string.idle);

						}
					}

				} else {
					if (greenanimation != null)
						greenanimation.stop();
					if (yellowanimation != null)
						yellowanimation.stop();
					if (redanimation != null)
						redanimation.stop();

					if (disconnected) {
						motion.setBackgroundResource(R.drawable.redanim);
						redanimation = (AnimationDrawable) motion.getBackground();
						motiont.setText(R.string.parkedisconnected);
						redanimation.start();

					} else {
						motion.setBackgroundResource(R.drawable.lightred);
						motiont.setText(R.string.parked);

					}

				}
				// A true panic value maps to the green light with the "inactive" text, and false
				// maps to red with "activated".
				if (panicv) {
					panic.setImageResource(R.drawable.lightgreen);
					panict.setText(R.string.inactive);
				} else {
					panic.setImageResource(R.drawable.lightred);
					panict.setText(R.string.activated);
				}

				// viewmap is INVISIBLE only after a new selection or clearfields. So the first
				// update for a vehicle fades the fields in, and later updates change values
				// without animating.
				if (viewmap.getVisibility() == View.INVISIBLE) {
					motion.startAnimation(fadeAnimation);
					motiont.startAnimation(fadeAnimation);
					datetime.startAnimation(fadeAnimation);
					speed.startAnimation(fadeAnimation);
					location.startAnimation(fadeAnimation);
					panic.startAnimation(fadeAnimation);
					panict.startAnimation(fadeAnimation);
					power.startAnimation(fadeAnimation);
					powert.startAnimation(fadeAnimation);
					dname.startAnimation(fadeAnimation);
					dmobno.startAnimation(fadeAnimation);
					// The map button appears only while a vehicle is still selected. A reply
					// arriving after the user went back leaves it hidden.
					if (userprefs.contains(PREF_TAXINO)) {
						viewmap.setVisibility(View.VISIBLE);
						viewmap.startAnimation(vrtranslate);
					}
				}
				mmssgg.setText(getResources().getString(R.string.refreshed));
				mmssgg.setVisibility(View.VISIBLE);
				prog.setVisibility(View.GONE);
				break;

			case BackgroundService.MSG_RETRYCONN: // connection failed, offer retry
				if (iforeground) {
					// Only one retry dialog is shown at a time; repeated failures while it is open
					// are ignored.
					if (!retryshowing) {
						Log.v("MainStart", "Retry conn dispalyed");
						CreateAlertRetryNW(getResources().getString(R.string.connectionerror), msg.getData().getString("retryconn")).show();
					}
				} else
					Log.v("MainStart", "Retry Conn dispalyed");
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Parses a "|"-separated login reply. The first field is skipped. The second is a comma list
	 * holding the active flag (first item, or third for a subuser). The third is a comma list of
	 * "number;type;moving" vehicles. StringTokenizer merges adjacent separators, so an empty field
	 * shifts later fields forward.
	 */
	private void logginprocess(String vval, boolean subuser) {
		StringTokenizer tokens = new StringTokenizer(vval, "|");
		tokens.nextToken();
		String second = "";
		if (tokens.hasMoreTokens())
			second = tokens.nextToken();

		// A missing flag leaves this false, which leads to the deactivation dialog.
		boolean activestatus = false;
		StringTokenizer veractive = new StringTokenizer(second, ",");
		if (subuser) {
			Log.i("LoginActivity", "Subuser logged in");
			if (veractive.hasMoreTokens())
				veractive.nextToken();
			if (veractive.hasMoreTokens())
				veractive.nextToken();
		}

		if (veractive.hasMoreTokens())
			activestatus = Boolean.parseBoolean(veractive.nextToken().toLowerCase());
		if (activestatus) {
			// When the account is active, a third "|" field holds the vehicle list; without it
			// the list counts as empty.
			String taxinos = "";
			if (tokens.hasMoreTokens())
				taxinos = tokens.nextToken();
			StringTokenizer tokentaxi = new StringTokenizer(taxinos, ",");

			if (tokentaxi.countTokens() > 0) {
				Log.i("Mainstart", "clearing arraylist");
				int taxicount = tokentaxi.countTokens();
				// The four shared lists are cleared only when the reply has at least one entry. A
				// reply with no vehicles keeps the previous lists and shows an error instead.
				BackgroundService.taxis.clear();
				BackgroundService.taxitype.clear();
				BackgroundService.taximoving.clear();
				BackgroundService.taxifull.clear();
				int jj = 0;
				// This loop runs for the reply's comma entries, and the lists are rebuilt from
				// them, so vehicles removed from or added to the account leave or join the list.
				for (int i1 = 0; i1 < taxicount; i1++) {
					String tax = tokentaxi.nextToken();
					StringTokenizer tok = new StringTokenizer(tax, ";");
					int taxidetailcount = tok.countTokens();
					// Only entries of exactly three ";" parts (number, type, moving) are stored. A
					// malformed entry is skipped and does not advance jj.
					if (taxidetailcount == 3) {
						if (tok.hasMoreTokens())
							BackgroundService.taxis.add(tok.nextToken());
						if (tok.hasMoreTokens())
							BackgroundService.taxitype.add(tok.nextToken());
						if (tok.hasMoreTokens())
							BackgroundService.taximoving.add(Boolean.parseBoolean(tok.nextToken().toLowerCase()));
						Log.i("Service", "got taxislist size " + (jj) + " ->" + BackgroundService.taxis.get(jj) + " " + BackgroundService.taxis.size());
						jj++;
					} else
						Log.e("Service", "got taxi less value=" + (i1) + " ->" + taxidetailcount);
					Log.w("Service", "got taxi " + i1 + " ->" + tax);

				}
				// taxifull is built after the loop from the already aligned lists. Continuing the
				// example, it becomes ["AB1 | Car", "CD2 | Van"].
				for (int jo = 0; jo < BackgroundService.taxis.size(); jo++) {
					BackgroundService.taxifull.add(BackgroundService.taxis.get(jo) + " | " + BackgroundService.taxitype.get(jo));
					Log.i("Service", "got taxi " + (jo) + " ->" + BackgroundService.taxis.size());
				}
				// The redraw is posted rather than run inline, so it happens after the current
				// message finishes. runnn2 keeps the scroll position.
				loadlater.post(runnn2);
			} else {
				Showmsg(getResources().getString(R.string.errorfreshingvehiclesreturnedzero)).show();
			}

		} else {
			// Once the user acknowledges the deactivation notice, the app shuts down through
			// Showactivationmsg's OK button.
			Showactivationmsg(getResources().getString(R.string.yourachasbeendeactivatedplzcontactadmin)).show();

		}

	}
}
