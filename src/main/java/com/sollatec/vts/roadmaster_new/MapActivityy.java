/*
 * Shows one vehicle's position on a Google MapView and keeps it current through a bound
 * BackgroundService that talks to the activity by Messenger. onCreate reads the first details from
 * the intent extras, places the marker overlay, and starts or binds the service. IncomingHandler
 * parses each pipe-separated position update into the static fields, recolours the marker, adds a
 * blinking view when the data is old, and re-centres unless the map is locked. History requests
 * leave through sendMessageToService and return as MSG_SHOWROUTE, which drawPath turns into line
 * segments and rotated arrows. The static p and oldp and the items list are shared with
 * SitesOverlay, which reads them when it is built.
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
import android.graphics.drawable.AnimationDrawable;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.StringTokenizer;

public class MapActivityy extends MapActivity {
	/**
	 * Server clock value from the last update; when it is present, the data age check measures
	 * against it instead of the device clock.
	 */
	static String currentservertime = "";
	private static MapView map = null;
	private static MyLocationOverlay me = null;
	/**
	 * Static, so it is shared by every instance of this activity; it stops a second retry dialog
	 * from stacking on an open one.
	 */
	static boolean retryshowing = false;
	static String device_id = null;
	static String android_id = null;
	/**
	 * Last values parsed from MSG_SAVEDATA. Being static, they outlive a single activity instance,
	 * which is what lets fields missing from the end of a message keep earlier values.
	 */
	static boolean powerv = false;
	static boolean panicv = false;
	static boolean motionv = false;
	static String dnamev = "";
	static String dmobnov = "";
	static String locationv = "";
	static String datetimev = "";
	static String latv = "";
	static String longv = "";
	static String speedv = "";
	ImageButton goback, history, lock, unlock;
	TextView taxi, dname, mobno, datetime, location, speed;
	boolean mIsBound;
	ImageView arrowhide;
	Vibrator vibe;
	HorizontalScrollView tablescroll;
	/**
	 * vstat picks the starting marker colour; gotdetail is true only when the intent carried
	 * extras; hideshow is true while the touch controls are shown, so repeated touches do not
	 * replay the fade-in.
	 */
	boolean vstat, gotdetail, locchanged, hideshow;
	Drawable marker;
	String vtaxi = "", vdname = "", vmobno = "", vdatetime = "", vspeed = "", vlocation = "";
	Button back;
	Context context;
	/**
	 * Position in microdegrees (degrees times 1E6), the integer form GeoPoint takes.
	 */
	int elat, elon;
	/**
	 * p is the current vehicle position and must be set before a SitesOverlay is built, because
	 * the constructor reads it; oldp is where the go-back button re-centres.
	 */
	static GeoPoint p, oldp, pt;
	/**
	 * Backing list for SitesOverlay's createItem and size. Each SitesOverlay constructor appends
	 * the new myLoc, and the update handler removes the old one first, so it holds one item after
	 * each rebuild.
	 */
	List<OverlayItem> items;
	/**
	 * Route points in microdegrees filled by MSG_SHOWROUTE; drawPath pairs them by index.
	 */
	List<Integer> latlist;
	List<Integer> longlist;
	OverlayItem myLoc = null;
	/**
	 * Display size in pixels, refreshed in onResume and onConfigurationChanged; every dialog
	 * builder sizes itself from these.
	 */
	int Measuredwidth = 0;
	int Measuredheight = 0;
	private static final String USER_PREFS = "USER_PREFS";
	/**
	 * Key of the stored taxi number that goes into the history request.
	 */
	private static final String PREF_TAXINO = "PREF_TAXINO";
	MapController mc;
	Animation uptransanim;
	Animation downtransanim;
	Animation hrtranslate;
	Animation vrtranslate, vrabovetranslate, showalphaanim;
	SharedPreferences userprefs;
	SharedPreferences.Editor editor;
	AnimationDrawable yellowanimation;
	AnimationDrawable yellowanimation2;
	AnimationDrawable greenanimation;
	AnimationDrawable greenanimation2, redanimation, redanimation2;
	Dialog showmsgg, showhelp, selecthcount;
	RadioGroup nogroup;
	MediaPlayer mp1;
	MediaPlayer mp2;
	MediaPlayer mp;
	static Socket nsocket; // Network Socket
	static InputStream nis; // Network Input Stream
	static OutputStream nos; // Network Output Stream
	SharedPreferences radiopref;
	UserDatabaseHandler db;
	/**
	 * Send and receive indicator icons, switched by the MSG_UP* and MSG_DOWN* messages.
	 */
	static ImageView iup, idown;
	ImageView markerimage3;
	/**
	 * Spinner shown on MSG_UPON and hidden when an update or a route arrives.
	 */
	static ProgressBar prog;
	static SitesOverlay ssol;
	static Intent backserviceintent;
	/**
	 * iforeground is true between onResume and onPause; while it is false, service messages that
	 * would open dialogs are dropped.
	 */
	static boolean isforeground;
	static boolean iforeground;
	static RelativeLayout rlbot;
	ImageView helpimg;
	static TextView mmssgg;
	/**
	 * When true, position updates move the marker but do not animate the map to it.
	 */
	static boolean locked;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so every send
	 * checks it.
	 */
	Messenger mService = null;
	BackgroundService backservice = null;

	/**
	 * Binds at once when the service is already running; otherwise it starts the service and binds
	 * 1.5 s later, unless onDestroy came first. Until the bind completes, sendMessageToService drops
	 * messages and only logs.
	 */
	private void CheckIfServiceIsRunning() {
		// If the service is running when the activity starts, we want to
		// automatically bind to it.
		if (BackgroundService.isRunning()) {
			Log.v("MAPActivity", "binding Service");
			doBindService();
		} else {
			Log.v("MAPActivity", "Starting Service");
			startService(backserviceintent);
			delaybind.postDelayed(rundelaybind, 1500);
		}
	}

	final Handler delaybind = new Handler();

	final Runnable rundelaybind = new Runnable() {
		public void run() {
			Log.v("MAPActivity", "binding Service");
			doBindService();
		};
	};
	/**
	 * Resets the service's stopsending flag; it is posted 5 s after either retry-dialog button or
	 * the dialog's cancelling.
	 */
	final Runnable rundelaysetretryvalue = new Runnable() {
		public void run() {
			Log.v("MAPActivity", "delay retry set false");
			BackgroundService.stopsending = 0;
		};
	};
	final Handler handlerhelpanimation = new Handler();
	final Runnable runhelpanimation = new Runnable() {
		public void run() {
		}
	};
	final Handler helpanim = new Handler();
	/**
	 * Fields are checked for null because they are only assigned once Showhelp has built the help
	 * dialog.
	 */
	final Runnable runanim = new Runnable() {
		public void run() {
			if (greenanimation2 != null) {
				greenanimation2.start();
			}
			if (redanimation2 != null) {
				redanimation2.start();
			}
			if (yellowanimation2 != null) {
				yellowanimation2.start();
			}
		}
	};
	final Runnable runaddressfind = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Handler of incoming messages from the service.
	 */

	class IncomingHandler extends Handler {
		/**
		 * The handler was created during field initialisation on the main thread, so its messages
		 * run there and may touch views directly.
		 */
		@Override
		public void handleMessage(Message msg) {
			// MSG_SAVEDATA is a position update, MSG_SHOWROUTE route history, MSG_UPOFF/MSG_UPON the send
			// indicator, MSG_DOWNOFF/MSG_DOWNON the receive indicator, MSG_SHOWMSG a text message.
			switch (msg.what) {
			case BackgroundService.MSG_SHOWMSG:
				// MSG_SHOWMSG and MSG_RETRYCONN are dropped, not queued, while the activity is paused.
				if (iforeground) {
					Log.v("MAPActivity", "Message dispalyed");
					// close is false, so the dialog's OK only dismisses it and the activity stays
					// open.
					Showmsg(msg.getData().getString("showmsg"), false).show();
				} else {
					Log.v("MAPActivity", "Message not dispalyed");
				}
				break;
			case BackgroundService.MSG_RETRYCONN:
				if (iforeground) {
					Log.v("MAPActivity", "Retry conn dispalyed");

					if (!retryshowing) {
						CreateAlertRetryNW(getResources().getString(R.string.connectionerror),
								msg.getData().getString("retryconn")).show();
					}
				} else {
					Log.v("MAPActivity", "Retry Conn dispalyed");
				}

				break;
			case BackgroundService.MSG_SAVEDATA:
				Log.v("MAPActivity", "save data");
				mmssgg.setText(getResources().getString(R.string.updatingvalues));
				rlbot.setVisibility(View.VISIBLE);
				String recdata = msg.getData().getString("savedata");
				// Fields arrive in a fixed order:
				// lat|long|datetime|speed|power|panic|motion|location|dname|mobno|server time.
				// An empty field between two separators is read as empty, so every later value
				// keeps its slot. Fields missing from the end keep the values the static fields
				// held from the previous message.
				Scanner tokensm = new Scanner(recdata).useDelimiter("\\|");
				if (tokensm.hasNext()) {
					latv = tokensm.next();
				}
				if (tokensm.hasNext()) {
					longv = tokensm.next();
				}
				if (tokensm.hasNext()) {
					datetimev = tokensm.next();
				}
				if (tokensm.hasNext()) {
					speedv = tokensm.next();
				}
				if (tokensm.hasNext()) {
					powerv = Boolean.parseBoolean(tokensm.next());
				}
				if (tokensm.hasNext()) {
					panicv = Boolean.parseBoolean(tokensm.next());
				}
				if (tokensm.hasNext()) {
					motionv = Boolean.parseBoolean(tokensm.next());
				}
				if (tokensm.hasNext()) {
					locationv = tokensm.next();
				}
				if (tokensm.hasNext()) {
					dnamev = tokensm.next();
				}
				if (tokensm.hasNext()) {
					dmobnov = tokensm.next();
				}
				if (tokensm.hasNext()) {
					currentservertime = tokensm.next();
				}
				datetime.setText(datetimev);
				speed.setText(speedv);
				dname.setText(dnamev);
				mobno.setText(dmobnov);
				location.setText(locationv);

				// data age check starts
				boolean disconnected = false;
				// 12-hour pattern with an AM/PM marker; Locale.US makes the marker parse the same
				// whatever the device locale.
				SimpleDateFormat smm = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
				// dnow starts as the device clock and is replaced by the server time when one came
				// with the update.
				Date dgot = null, dnow = Calendar.getInstance().getTime();
				try {
					dgot = smm.parse(datetimev);
					if (!TextUtils.isEmpty(currentservertime)) {
						dnow = smm.parse(currentservertime);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// disconnectinterval is in minutes; with 10 the limit is 600000 ms, so a reading
				// 11 minutes older than now counts as disconnected.
				if (dgot != null
						&& (dnow.getTime() - dgot.getTime()) >= BackgroundService.disconnectinterval * 60 * 1000) {
					disconnected = true;
				}
				// data age check ends

				// Speed arrives as a number, a space and "km/h". Without the unit the text is read
				// whole, and an empty speed counts as 0.
				double resultspeed = TextUtils.isEmpty(speedv) ? 0
						: Double.parseDouble(speedv.indexOf("km/h") < 0 ? speedv : speedv.substring(0, speedv.indexOf("km/h") - 1));
				// Example: "25.5" becomes 25500000; the cast truncates toward zero, and a
				// non-numeric or null value throws.
				elat = getconvertedval(latv);
				elon = getconvertedval(longv);
				GeoPoint newp = new GeoPoint(elat, elon);
				// The old item goes before the rebuild at the end of this case, whose constructor
				// appends a fresh myLoc.
				items.remove(myLoc);

				p = newp;
				oldp = newp;
				pt = newp;
				// Colour rule: no motion gives red; motion at 1.0 or more gives green; motion
				// below 1.0 gives yellow. Example: motion true with "0 km/h" gives yellow.
				if (motionv) {
					if (resultspeed >= 1.0) {
						// green
						if (greenanimation != null) {
							greenanimation.stop();
						}
						if (yellowanimation != null) {
							yellowanimation.stop();
						}
						if (redanimation != null) {
							redanimation.stop();
						}
						// Index 0 is where the stale-data branch below inserts its blinking view,
						// so this clears the one from a previous update.
						if (map.getChildCount() > 0) {
							map.removeViewAt(0);
						}

						// Only old data gets the animated overlay; fresh data shows the static
						// marker alone.
						if (disconnected) {
							FrameLayout v1 = (FrameLayout) View.inflate(getApplicationContext(),
									R.layout.markerimagell, null);
							ImageView markerimage2 = (ImageView) v1.findViewById(R.id.markerimageimage);
							markerimage2.setBackgroundResource(R.drawable.sgreenanim);
							greenanimation = (AnimationDrawable) markerimage2.getBackground();
							// MapView.LayoutParams with the geo point and CENTER anchors the
							// view's centre on the position, so it moves with panning and zooming.
							map.addView(v1, 0, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.CENTER));
							greenanimation.start();
						}
						marker = getResources().getDrawable(R.drawable.sgreenb);
						goback.setImageResource(R.drawable.sgreenb);
					} else {
						// yelow
						if (greenanimation != null) {
							greenanimation.stop();
						}
						if (yellowanimation != null) {
							yellowanimation.stop();
						}
						if (redanimation != null) {
							redanimation.stop();
						}
						if (map.getChildCount() > 0) {
							map.removeViewAt(0);
						}
						if (disconnected) {
							FrameLayout v1 = (FrameLayout) View.inflate(getApplicationContext(),
									R.layout.markerimagell, null);
							ImageView markerimage2 = (ImageView) v1.findViewById(R.id.markerimageimage);
							markerimage2.setBackgroundResource(R.drawable.syellowanim);
							yellowanimation = (AnimationDrawable) markerimage2.getBackground();
							map.addView(v1, 0, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.CENTER));
							yellowanimation.start();
						}
						marker = getResources().getDrawable(R.drawable.syellowb);
						goback.setImageResource(R.drawable.syellowb);
					}

				} else {
					// red
					if (greenanimation != null) {
						greenanimation.stop();
					}
					if (yellowanimation != null) {
						yellowanimation.stop();
					}
					if (redanimation != null) {
						redanimation.stop();
					}
					if (map.getChildCount() > 0) {
						map.removeViewAt(0);
					}
					if (disconnected) {
						FrameLayout v1 = (FrameLayout) View
								.inflate(getApplicationContext(), R.layout.markerimagell, null);
						ImageView markerimage2 = (ImageView) v1.findViewById(R.id.markerimageimage);
						markerimage2.setBackgroundResource(R.drawable.sredanim);
						redanimation = (AnimationDrawable) markerimage2.getBackground();
						map.addView(v1, 0, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.CENTER));
						redanimation.start();
					}
					marker = getResources().getDrawable(R.drawable.sredb);
					goback.setImageResource(R.drawable.sredb);
				}

				// The drawable needs bounds before it is handed to the overlay.
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
				// The overlay is rebuilt instead of updated because its marker drawable is fixed
				// when it is constructed.
				map.getOverlays().remove(ssol);
				ssol = null;
				ssol = new SitesOverlay(marker, false);
				map.getOverlays().add(ssol);
				ssol.pop();
				if (!locked) {
					mc.animateTo(p);
				}
				map.invalidate();

				mmssgg.setText(getResources().getString(R.string.refreshed));
				mmssgg.setVisibility(View.VISIBLE);
				// Hides the spinner that MSG_UPON shows.
				prog.setVisibility(View.GONE);
				break;
			case BackgroundService.MSG_SHOWROUTE:
				Log.v("MAPActivity", "show route");

				String showroute = msg.getData().getString("showroute");
				StringTokenizer tokenlatlong = new StringTokenizer(showroute, "|");

				// Only a reply ending in "#" is drawn. After the leading token, each "|" field is
				// a "lat,long" pair and a field that is just "#" adds nothing;
				// "hdr|25.1,55.2|25.3,55.4|#" yields two points and one segment.
				if (showroute.endsWith("#")) {
					showToast(getResources().getString(R.string.receivedhistorydisplayingroute));
					// Clearing drops earlier route segments and the MyLocationOverlay; only the
					// vehicle marker is put back.
					map.getOverlays().clear();
					map.getOverlays().add(ssol);
					map.invalidate();

					latlist.clear();
					longlist.clear();
					// skip the leading token
					if (tokenlatlong.hasMoreTokens()) {
						tokenlatlong.nextToken();
					}
					while (tokenlatlong.hasMoreTokens()) {
						StringTokenizer tokenll = new StringTokenizer(tokenlatlong.nextToken(), ",");
						if (tokenll.hasMoreTokens()) {
							String lattext = tokenll.nextToken();
							if (!lattext.equals("#")) {
								latlist.add(getconvertedval(lattext));
							}
						}
						if (tokenll.hasMoreTokens()) {
							String longtext = tokenll.nextToken();
							if (!longtext.equals("#")) {
								longlist.add(getconvertedval(longtext));
							}
						}
					}
					drawPath(latlist, longlist, Color.BLUE);
					map.invalidate();

				} else {
					Showmsg(getResources().getString(R.string.couldnotloadentiredataplztryagain), false).show();
				}
				prog.setVisibility(View.GONE);
				break;

			case BackgroundService.MSG_DOWNOFF:
				// MSG_DOWNOFF also hides the status text set by MSG_UPON and MSG_SAVEDATA.
				idown.setImageResource(R.drawable.downoff);
				Log.v("MAPActivity", "DOWN OFF");
				mmssgg.setVisibility(View.GONE);
				break;

			case BackgroundService.MSG_UPOFF:
				iup.setImageResource(R.drawable.upoff);
				Log.v("MAPActivity", "SEND OFF");
				break;

			case BackgroundService.MSG_UPON:
				iup.setImageResource(R.drawable.up);
				Log.v("MAPActivity", "SEND ON");
				mmssgg.setText(getResources().getString(R.string.refreshing));
				mmssgg.setVisibility(View.VISIBLE);
				prog.setVisibility(View.VISIBLE);
				break;

			case BackgroundService.MSG_DOWNON:
				idown.setImageResource(R.drawable.down);
				Log.v("MAPActivity", "DOWN ON");
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Given to the service as replyTo, so service messages reach IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Degrees to microdegrees: "-0.5" gives -500000.
	 */
	int getconvertedval(String l) {
		double dl = Double.parseDouble(l);
		int li = (int) (dl * 1E6);
		return li;
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			// For early Debugging
			if (service != null) {
				Log.v("MAPActivity", "Service comnn binder-> not null" + service);
				// A null binder is only logged, and mService keeps its earlier value.
				mService = new Messenger(service);
			} else {
				Log.e("MAPActivity", "Service comnn binder-> null");
			}

			Log.i("MAPActivity", "mConnection");

			try {

				// MSG_REGISTER_CLIENT registers mMessenger as the reply target, so replies arrive in
				// IncomingHandler. doUnbindService sends MSG_UNREGISTER_CLIENT to undo this.
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// The registration is sent at once, so updates start as soon as the connection
				// exists.
				mService.send(msg);

			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			Log.w("MAPActivity", "ServiceDisconnected");

		}
	};

	void doBindService() {
		// Establish a connection with the service.
		Log.i("MAPActivity", "Binding Service");
		// mIsBound becomes true as soon as the bind is requested, before onServiceConnected, which
		// is why senders also test mService.
		bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// Unregistering before unbinding makes the service stop addressing this activity's
		// messenger.
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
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
			Log.i("MAPActivity", "UnBinding Service");
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void sendMessageToService(String valuetosend) {
		if (mIsBound) {
			Log.i("MAPActivity", "Sendtoservice misbound true");
			if (mService != null) {
				try {

					Bundle b = new Bundle();
					// Bundle values to send
					b.putString("Sending", valuetosend);
					// MSG_SENDSTATUS carries the text under the key "Sending". Nothing is queued when
					// unbound or not yet connected.
					Message msg = Message.obtain(null, BackgroundService.MSG_SENDSTATUS);
					msg.setData(b);
					mService.send(msg);
					Log.i("MAPActivity", "Sendtoservice trying to send");
				} catch (RemoteException e) {
					Log.e("MAPActivity", "Sending error ->" + e);

					// There is nothing special we need to do if the
					// service
					// has crashed.
				}
			} else {
				Log.w("MAPActivity", "Sendtoservice mservice null");
			}

		} else {

			Log.w("MAPActivity", "Sendtoservice misbound false");

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.map);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		TextView titlebar = (TextView) findViewById(R.id.titlebartitle);

		titlebar.setText(getResources().getString(R.string.title_activity_main) + " v"
				+ BackgroundService.versionname);
		// Marquee scrolling only runs on a selected TextView.
		titlebar.setSelected(true); // start marquee scrolling
		gotdetail = locchanged = hideshow = false;
		context = this;
		retryshowing = false;
		map = (MapView) findViewById(R.id.map_view);
		arrowhide = (ImageView) findViewById(R.id.arrowhide);
		tablescroll = (HorizontalScrollView) findViewById(R.id.hscrolltable);
		rlbot = (RelativeLayout) findViewById(R.id.rlbot);
		mmssgg = (TextView) findViewById(R.id.rlbottext);
		iup = (ImageView) findViewById(R.id.iup);
		idown = (ImageView) findViewById(R.id.idown);
		prog = (ProgressBar) findViewById(R.id.rlbotprogress);
		prog.setVisibility(View.GONE);
		mmssgg.setVisibility(View.GONE);
		mc = map.getController();
		vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		back = (Button) findViewById(R.id.mapback);
		goback = (ImageButton) findViewById(R.id.goback);
		history = (ImageButton) findViewById(R.id.historybutton);
		taxi = (TextView) findViewById(R.id.ttvtaxino);
		dname = (TextView) findViewById(R.id.ttvdname);
		mobno = (TextView) findViewById(R.id.ttvmobno);
		datetime = (TextView) findViewById(R.id.ttvdatetime);
		location = (TextView) findViewById(R.id.ttvlocation);
		speed = (TextView) findViewById(R.id.ttvspeed);
		lock = (ImageButton) findViewById(R.id.imglock);
		unlock = (ImageButton) findViewById(R.id.imgunlock);
		uptransanim = AnimationUtils.loadAnimation(context, R.anim.uptranslate);
		downtransanim = AnimationUtils.loadAnimation(context, R.anim.downtranslate);
		showalphaanim = AnimationUtils.loadAnimation(context, R.anim.showalpha);
		vrtranslate = AnimationUtils.loadAnimation(context, R.anim.animtranslate);
		hrtranslate = AnimationUtils.loadAnimation(context, R.anim.animhrtranslate);
		vrabovetranslate = AnimationUtils.loadAnimation(context, R.anim.animvrtranslate);
		history.startAnimation(vrtranslate);
		back.startAnimation(vrtranslate);
		tablescroll.startAnimation(vrabovetranslate);
		arrowhide.startAnimation(vrabovetranslate);
		// locked is static; resetting it here makes every new instance start unlocked.
		locked = false;
		ImageView img_setting = (ImageView) findViewById(R.id.imageView222);

		img_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// The floating controls start hidden; a touch on the vehicle overlay shows them and
		// runnhide hides them again.
		goback.setVisibility(View.INVISIBLE);
		if (locked) {
			unlock.setVisibility(View.INVISIBLE);
			lock.setVisibility(View.GONE);
		} else {
			lock.setVisibility(View.INVISIBLE);
			unlock.setVisibility(View.GONE);
		}
		userprefs = getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
		items = new ArrayList<OverlayItem>();

		Intent intent = getIntent();
		vlocation = intent.getStringExtra("location");
		// An intent with extras must carry numeric "lonn" and "latt" extras for these conversions.
		// Without extras the no-detail branch below shows its message.
		if (intent.getExtras() != null) {
			elon = getconvertedval(intent.getStringExtra("lonn"));
			elat = getconvertedval(intent.getStringExtra("latt"));
		}
		vtaxi = intent.getStringExtra("taxino");
		vdname = intent.getStringExtra("dname");
		vmobno = intent.getStringExtra("mobno");
		vdatetime = intent.getStringExtra("datetime");
		vspeed = intent.getStringExtra("speed");
		vstat = intent.getBooleanExtra("status", false);
		// Neutral marker until the extras pick red or green below.
		marker = getResources().getDrawable(R.drawable.lightoff);
		// help
		helpimg = (ImageView) findViewById(R.id.maphelp);
		isforeground = true;
		backserviceintent = new Intent(getApplicationContext(), BackgroundService.class);
		CheckIfServiceIsRunning();
		latlist = new ArrayList<Integer>();
		longlist = new ArrayList<Integer>();
		// The tag tracks the panel: "up" means shown and "down" means hidden.
		arrowhide.setTag("up");
		final Handler lateup = new Handler();
		final Runnable runup = new Runnable() {
			public void run() {
				tablescroll.setVisibility(View.GONE);
			}
		};
		arrowhide.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibe.vibrate(15);
				if (arrowhide.getTag().equals("up")) {
					arrowhide.setTag("down");
					arrowhide.setImageResource(R.drawable.arrowdown1);
					tablescroll.startAnimation(uptransanim);
					arrowhide.startAnimation(uptransanim);
					helpimg.startAnimation(uptransanim);
					// The panel is hidden only after the slide-up animation plus 10 ms, so it
					// stays visible while it moves; showing sets it visible at once.
					lateup.postDelayed(runup, uptransanim.getDuration() + 10);
				} else {
					arrowhide.setTag("up");
					arrowhide.setImageResource(R.drawable.arrowup1);
					tablescroll.startAnimation(downtransanim);
					arrowhide.startAnimation(downtransanim);
					helpimg.startAnimation(downtransanim);
					tablescroll.setVisibility(View.VISIBLE);
				}
			}
		});
		helpimg.setVisibility(View.GONE);
		helpimg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibe.vibrate(15);

				Showhelp().show();
				// The legend animations start 1.5 s after the help dialog opens.
				helpanim.postDelayed(runanim, 1500);
			}
		});

		if (intent.getExtras() != null) {
			if (vtaxi != null && vtaxi.length() > 0) {
				taxi.setText(vtaxi);
			}
			if (vdatetime != null && vdatetime.length() > 0) {
				datetime.setText(vdatetime);
			}
			if (vdname != null && vdname.length() > 0) {
				dname.setText(vdname);
			}
			if (vmobno != null && vmobno.length() > 0) {
				mobno.setText(vmobno);
			}
			if (vlocation != null && vlocation.length() > 0) {
				location.setText(vlocation);
			}
			if (vspeed != null && vspeed.length() > 0) {
				speed.setText(vspeed);
			}
			// The start uses only the status extra: false gives red, true gives green; yellow
			// appears only with live updates.
			if (!vstat) {
				marker = getResources().getDrawable(R.drawable.sredb);
				goback.setImageResource(R.drawable.sredb);

			} else {
				marker = getResources().getDrawable(R.drawable.sgreenb);
				goback.setImageResource(R.drawable.sgreenb);
			}
			gotdetail = true;
			p = new GeoPoint(elat, elon);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			// Seeds the go-back target, so the button returns here until an update replaces it.
			pt = oldp = p;
			mc.animateTo(p);
			mc.setZoom(16);

			map.invalidate();
		} else {
			gotdetail = false;

		}

		map.setBuiltInZoomControls(true);
		// With no details, the message dialog is built with close true, so its OK finishes the
		// activity with RESULT_CANCELED.
		if (gotdetail) {
			ssol = new SitesOverlay(marker, false);
			map.getOverlays().add(ssol);
			me = new MyLocationOverlay(this, map);
			map.getOverlays().add(me);
		} else {
			Showmsg(getResources().getString(R.string.datanotloaded), true).show();
		}
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(10);
				finish();
			}
		});
		goback.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(10);
				// Each control tap restarts the 3 s timer that hides the controls.
				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000);
				ssol.callinggoback();
			}
		});
		lock.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(10);
				// Locking only stops the re-centring in the update handler; panning stays
				// possible.
				locked = true;
				unlock.setVisibility(View.VISIBLE);
				lock.setVisibility(View.GONE);
				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000);
				showToast(getResources().getString(R.string.maplocked));
			}
		});

		unlock.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(10);
				locked = false;
				lock.setVisibility(View.VISIBLE);
				unlock.setVisibility(View.GONE);
				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000);
				showToast(getResources().getString(R.string.mapunlocked));

			}
		});
		history.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vibe.vibrate(10);
				selecthistcount().show();
			}

		});

	}

	Handler hideback = new Handler();
	/**
	 * Hides the controls once 3 s pass with no new tap; hideshow is cleared so the next touch
	 * fades them in again.
	 */
	Runnable runnhide = new Runnable() {
		public void run() {
			hideshow = false;
			goback.setVisibility(View.INVISIBLE);
			helpimg.setVisibility(View.INVISIBLE);
			if (locked) {
				unlock.setVisibility(View.INVISIBLE);
				lock.setVisibility(View.GONE);
			} else {
				lock.setVisibility(View.INVISIBLE);
				unlock.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Resizes any open dialog to the new display with its builder's fractions: width minus a
	 * fifth, help height minus a sixth. Example: 1080 wide gives 864.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
		if (showmsgg != null && showmsgg.isShowing()) {
			WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			showmsgg.getWindow().setAttributes(lp);

		}
		if (showhelp != null && showhelp.isShowing()) {
			WindowManager.LayoutParams lp = showhelp.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			lp.height = Measuredheight - (Measuredheight / 6);
			showhelp.getWindow().setAttributes(lp);

		}
		if (selecthcount != null && selecthcount.isShowing()) {
			WindowManager.LayoutParams lp = selecthcount.getWindow().getAttributes();
			lp.width = Measuredwidth - (Measuredwidth / 5);
			selecthcount.getWindow().setAttributes(lp);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Removes route segments and the MyLocationOverlay and keeps the vehicle marker; true is
		// returned for every item.
		case R.id.clearhistory:
			map.getOverlays().clear();
			map.getOverlays().add(ssol);
			map.invalidate();

			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		iforeground = true;
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth = d.getWidth();
		Measuredheight = d.getHeight();
	}

	@Override
	public void onPause() {
		super.onPause();
		iforeground = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("MAPActivity", "Destroyed");
		// Drops a bind still pending from CheckIfServiceIsRunning, so a destroyed instance does
		// not bind later.
		delaybind.removeCallbacks(rundelaybind);
		doUnbindService();
	}

	/**
	 * MapActivity requires this; no driving route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		switch (keyCode) {
		// S toggles satellite view and Z shows zoom controls; other keys go to the default
		// handling.
		case KeyEvent.KEYCODE_S:
			map.setSatellite(!map.isSatellite());
			retValue = true;
			break;

		case KeyEvent.KEYCODE_Z:
			map.displayZoomControls(true);
			retValue = true;
			break;

		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the history dialog. OK sends "<device_id>,$VTShistory,<device_id>,<taxi
	 * no>,<count>;", for example "D1,$VTShistory,D1,T7,100;"; the answer comes back as
	 * MSG_SHOWROUTE.
	 */
	public Dialog selecthistcount() {
		selecthcount = new Dialog(context, R.style.RunesDialog);
		selecthcount.setTitle(getResources().getString(R.string.history));
		selecthcount.setContentView(R.layout.selecthistcount);
		android.view.WindowManager.LayoutParams lp = selecthcount.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		selecthcount.getWindow().setAttributes(lp);
		Button ok = (Button) selecthcount.findViewById(R.id.selectbookok);
		Button cancel = (Button) selecthcount.findViewById(R.id.selectbookcancel);
		nogroup = (RadioGroup) selecthcount.findViewById(R.id.radioGroupselectbooking);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// 50 unless the radio50 button is not checked and radio100 or radioFullDay is;
				// radioFullDay sends 1111.
				int countt = 50;
				if (nogroup.getCheckedRadioButtonId() == R.id.radio50) {
				}
				if (nogroup.getCheckedRadioButtonId() == R.id.radio100) {
					countt = 100;
				}
				if (nogroup.getCheckedRadioButtonId() == R.id.radioFullDay) {
					countt = 1111;
				}
				showToast(getResources().getString(R.string.retrievinghistory));
				sendMessageToService(BackgroundService.device_id + ",$VTShistory," + BackgroundService.device_id + ","
						+ userprefs.getString(PREF_TAXINO, "") + "," + countt + ";");
				selecthcount.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selecthcount.dismiss();
			}
		});
		return selecthcount;
	}

	/**
	 * Kept in fields so runanim and onConfigurationChanged can reach the dialog and its three
	 * legend animations; a tap on the scroll view starts them and OK stops them before dismissing.
	 */
	public Dialog Showhelp() {
		showhelp = new Dialog(context, R.style.RunesDialog);
		showhelp.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showhelp.setContentView(R.layout.helpdialog);
		android.view.WindowManager.LayoutParams lp = showhelp.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		lp.height = Measuredheight - (Measuredheight / 6);
		showhelp.getWindow().setAttributes(lp);
		ImageView sgreena = (ImageView) showhelp.findViewById(R.id.helpdiasgreenimg);
		ImageView sreda = (ImageView) showhelp.findViewById(R.id.helpdiasredimg);
		ImageView syellowa = (ImageView) showhelp.findViewById(R.id.helpdiasyellowimg);
		ScrollView helpscroll = (ScrollView) showhelp.findViewById(R.id.helpdiascrollView1);
		sgreena.setBackgroundResource(R.drawable.sgreenanim);
		sreda.setBackgroundResource(R.drawable.sredanim);
		syellowa.setBackgroundResource(R.drawable.syellowanim);
		greenanimation2 = (AnimationDrawable) sgreena.getBackground();
		redanimation2 = (AnimationDrawable) sreda.getBackground();
		yellowanimation2 = (AnimationDrawable) syellowa.getBackground();
		helpscroll.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				greenanimation2.start();
				redanimation2.start();
				yellowanimation2.start();
			}
		});
		Button ok = (Button) showhelp.findViewById(R.id.helpdiaokbut);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				greenanimation2.stop();
				redanimation2.stop();
				yellowanimation2.stop();
				showhelp.dismiss();
			}
		});
		return showhelp;
	}

	/**
	 * With close true, OK finishes the activity with RESULT_CANCELED before dismissing the dialog.
	 */
	public Dialog Showmsg(String message, final boolean close) {
		showmsgg = new Dialog(context, R.style.RunesDialog);
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showmsgg.setContentView(R.layout.showmsgdial);
		android.view.WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
		lp.width = Measuredwidth - (Measuredwidth / 5);
		showmsgg.getWindow().setAttributes(lp);
		Button ok = (Button) showmsgg.findViewById(R.id.showmsgokbut);
		TextView mmssg = (TextView) showmsgg.findViewById(R.id.showmsgtxt);
		mmssg.setText(message);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (close) {
					Intent in = new Intent();
					setResult(RESULT_CANCELED, in);
					finish();
				}
				showmsgg.dismiss();
			}
		});
		return showmsgg;
	}

	public Dialog CreateAlertRetryNW(String title, final String message) {
		final Dialog retryconn = new Dialog(context, R.style.RunesDialog);

		retryconn.setContentView(R.layout.retrydialog);
		WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();

		// Width is the shorter screen side minus a sixth, so it fits in both orientations:
		// 720x1280 gives 600.
		int shorterside = 0;
		if (Measuredwidth <= Measuredheight) {
			shorterside = Measuredwidth;
		} else {
			shorterside = Measuredheight;
		}
		lp.width = shorterside - (shorterside / 6);
		// retryshowing is set as soon as the dialog is built; its two buttons and cancelling it (back
		// key, outside touch) clear it.
		retryshowing = true;
		retryconn.getWindow().setAttributes(lp);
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
					Log.i("MAPActivity", "Sendtoservice misbound true");
					if (mService != null) {
						try {
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("MAPActivity", "Sendtoservice trying to send retry conn");
							// MSG_RETRYCONN asks the service to reconnect. Whether the user retries or
							// cancels, stopsending is reset to 0 five seconds later.
							Handler delayretryset = new Handler();
							delayretryset.postDelayed(rundelaysetretryvalue, 5000);
						} catch (RemoteException e) {
							Log.e("MAPActivity", "retry Sending error ->" + e);

							// There is nothing special we need to do if the
							// service
							// has crashed.
						}
					} else {
						Log.w("MAPActivity", "Sendtoservice mservice null");
					}

				} else {

					Log.w("MAPActivity", "Sendtoservice misbound false");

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
		retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				Handler delayretryset = new Handler();
				delayretryset.postDelayed(rundelaysetretryvalue, 5000);
				retryshowing = false;
			}
		});
		return retryconn;
	}

	public AlertDialog.Builder CreateAlertRetryNWold(String title, final String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				showToast(getResources().getString(R.string.connecting));
				if (mIsBound) {
					Log.i("MAPActivity", "Sendtoservice misbound true");
					if (mService != null) {
						try {
							Message msg = Message.obtain(null, BackgroundService.MSG_RETRYCONN);
							mService.send(msg);
							Log.i("MAPActivity", "Sendtoservice trying to send retry conn");
						} catch (RemoteException e) {
							Log.e("MAPActivity", "retry Sending error ->" + e);

							// There is nothing special we need to do if the
							// service
							// has crashed.
						}
					} else {
						Log.w("MAPActivity", "Sendtoservice mservice null");
					}

				} else {

					Log.w("MAPActivity", "Sendtoservice misbound false");

				}
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();

			}
		});

		return alert;
	}

	/* Inner Class */
	public class RouteOverlay extends Overlay {
		private GeoPoint gp1;
		private GeoPoint gp2;
		static final double pii = 3.1415926535897932384626433832795;

		private int color;

		public RouteOverlay(GeoPoint gp1, GeoPoint gp2, int color) {
			this.gp1 = gp1;
			this.gp2 = gp2;
			this.color = color;
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {

			// convert points to pixels
			Projection projection = mapView.getProjection();
			Paint paint = new Paint();

			Point point = new Point();
			projection.toPixels(gp1, point);
			paint.setColor(color);

			Point point2 = new Point();
			projection.toPixels(gp2, point2);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			// setColor also sets alpha, so the alpha of 120 has to come after it to make the line
			// translucent.
			paint.setAlpha(120);

			canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
			super.draw(canvas, mapView, shadow);
		}

		double showangle(float x1, float y1, float x2, float y2) {
			double degreesPerRadian = 180.0 / pii;
			double lat1rad = Math.toRadians(x1);
			double long1rad = Math.toRadians(y1);
			double lat2rad = Math.toRadians(x2);
			double long2rad = Math.toRadians(y2);

			double angle = -Math.atan2(
					Math.sin(long1rad - long2rad) * Math.cos(lat2rad),
					Math.cos(lat1rad) * Math.sin(lat2rad) - Math.sin(lat1rad) * Math.cos(lat2rad)
							* Math.cos(long1rad - long2rad));

			if (angle < 0.0)
				angle += 2.0 * pii;

			angle = angle * degreesPerRadian;
			Log.w("Map Activity", "x1,y1:" + x1 + "," + y1 + "||x2,y2:" + x2 + "," + y2 + " angle->" + angle);
			// round to a multiple of 3 degrees, then wrap below 120
			long anglee = Math.round(angle / 3);
			anglee *= 3;
			while (anglee >= 120) {
				anglee -= 120;
			}
			return anglee;
		}

	}

	double showangle(float x1, float y1, float x2, float y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double angle;
		if (dx > 0.0) {
			angle = (Math.PI / 2) - Math.atan(dy / dx);
		} else if (dx < 0.0) {
			angle = (3 * Math.PI / 2) - Math.atan(dy / dx);
		} else if (dy > 0.0) {
			angle = 0.0;
		} else if (dy < 0.0) {
			angle = Math.PI;
		} else {
			angle = 0.0;
		}
		float ang = (float) Math.toDegrees(angle);
		Log.w("Map Activity", "x1,y1:" + x1 + "," + y1 + "||x2,y2:" + x2 + "," + y2 + " angle->" + ang);
		return ang;
	}

	/**
	 * Angle in degrees from the difference of the first point minus the second, with north-south
	 * as the atan2 x-axis, plus 360 and truncated, so results lie above 180 and up to 540.
	 * Example: the first point due south of the second gives 540, which rotates like 180.
	 */
	public int getanglebetween(GeoPoint point1, GeoPoint point2) {
		double north_south, east_west;
		north_south = point1.getLatitudeE6() - point2.getLatitudeE6();
		east_west = point1.getLongitudeE6() - point2.getLongitudeE6();
		int angle = (int) (Math.atan2(east_west, north_south) / Math.PI * 180 + 360);
		return angle;
	}

	/**
	 * For each consecutive pair adds a segment and an arrow at the later point: n points give n-1
	 * of each, and fewer than two give nothing.
	 */
	public void drawPath(List<Integer> lattt, List<Integer> longgg, int color) {
		List<Overlay> overlays = map.getOverlays();
		for (int i = 1; i < lattt.size(); i++) {
			GeoPoint nextpoint = new GeoPoint(lattt.get(i - 1), longgg.get(i - 1));
			GeoPoint prevpoint = new GeoPoint(lattt.get(i), longgg.get(i));

			overlays.add(new RouteOverlay(nextpoint, prevpoint, color));
			Projection projection = map.getProjection();
			Point point = new Point();
			projection.toPixels(prevpoint, point);
			Point point2 = new Point();
			projection.toPixels(nextpoint, point2);
			int ang = getanglebetween(nextpoint, prevpoint);
			// direction arrow at each route point
			overlays.add(new SitesOverlay2(prevpoint, rotateDrawable(ang)));

		}
	}

	/**
	 * Copies the arrow bitmap into a mutable one of equal size, clears it, and draws the original
	 * rotated about its centre; corners turned past the edges are clipped. The resource is decoded
	 * again on every call.
	 */
	public BitmapDrawable rotateDrawable(double angle) {

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrowg);
		Bitmap canvasBitmap = icon.copy(Bitmap.Config.ARGB_8888, true);
		canvasBitmap.eraseColor(Color.TRANSPARENT);
		final Canvas canvas = new Canvas(canvasBitmap);

		final Matrix rotateMatrix = new Matrix();
		rotateMatrix.setRotate((float) angle, canvas.getWidth() / 2, canvas.getHeight() / 2);
		canvas.drawBitmap(icon, rotateMatrix, null);

		BitmapDrawable d = new BitmapDrawable(canvasBitmap);

		return d;
	}

	/**
	 * One-item overlay placing the given drawable at a single route point.
	 */
	private class SitesOverlay2 extends ItemizedOverlay<OverlayItem> {
		private Drawable marker = null;
		List<OverlayItem> itemsh = new ArrayList<OverlayItem>();
		private OverlayItem his = null;

		public SitesOverlay2(GeoPoint gp, Drawable marker) {
			super(marker);

			this.marker = marker;
			his = new OverlayItem(gp, "", "");
			itemsh.add(his);

			populate();

		}

		@Override
		protected OverlayItem createItem(int i) {
			return (itemsh.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Forcing shadow to false means only the marker pass is drawn.
			super.draw(canvas, mapView, false);
			boundCenter(marker);
		}

		@Override
		public int size() {
			return (itemsh.size());
		}

		public void pop() {
			populate();
		}
	}

	/**
	 * Vehicle marker overlay; its constructor appends a new myLoc built from the static p to the
	 * shared items list, and its touches drive the floating controls.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private Drawable marker = null;
		boolean movable = false;

		public SitesOverlay(Drawable marker, boolean move) {
			super(marker);

			this.marker = marker;
			movable = move;
			myLoc = new OverlayItem(p, getResources().getString(R.string.vehicleslocation), vlocation);
			items.add(myLoc);

			populate();

		}

		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
			boundCenter(marker);
		}

		@Override
		public int size() {
			return (items.size());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();

			// A press shows the controls and plays the fade-in only when they were hidden; lock or
			// unlock shows, matching locked.
			if (action == MotionEvent.ACTION_DOWN) {
				goback.setVisibility(View.VISIBLE);
				helpimg.setVisibility(View.VISIBLE);
				if (!hideshow) {
					goback.startAnimation(showalphaanim);
					helpimg.startAnimation(showalphaanim);
				}
				if (locked) {
					unlock.setVisibility(View.VISIBLE);
					if (!hideshow) {
						unlock.startAnimation(showalphaanim);
					}
					lock.setVisibility(View.GONE);
				} else {
					lock.setVisibility(View.VISIBLE);
					if (!hideshow) {
						lock.startAnimation(showalphaanim);
					}
					unlock.setVisibility(View.GONE);
				}
				hideshow = true;
			}

			// The hide timer starts on release, so held touches keep the controls up.
			if (action == MotionEvent.ACTION_UP) {

				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000);

			}

			// Passing the event on leaves panning and item taps working.
			return (super.onTouchEvent(event, mapView));
		}

		public void pop() {
			populate();
		}

		/**
		 * Re-centres on oldp, the last position taken from the extras or an update, even while the
		 * map is locked.
		 */
		public void callinggoback() {
			pt = oldp;
			mc.animateTo(pt);
			map.invalidate();
			locchanged = false;
		}
	}
}
