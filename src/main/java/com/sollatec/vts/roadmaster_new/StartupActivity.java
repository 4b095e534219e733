/*
 * Splash screen that either forwards an already logged-in user straight to MainStart, or shows the
 * logo and app version, loads a bell sound and posts a message to handlerSound. One second later
 * that handler plays the bell and picks the next step: a language dialog on first run, a
 * connection-error dialog when offline, or LoginActivity. The shared start intent is filled in by
 * onCreate and launched later by the handler or the language dialog. onRestart always closes the
 * screen, and onResume closes it when PREF_EXIT is set; onDestroy cancels the pending delayed work
 * and frees the sound pool.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

public class StartupActivity extends Activity{
	TextView version_txt;
	/**
	 * Reused target of startActivity; onCreate sets its class to MainStart or LoginActivity before
	 * anything launches it.
	 */
	Intent start;
	Context context;

	private int soundID;
	private SoundPool spool;

	/**
	 * Short language code taken from languagearrayshort at the chosen index; it is static, so it
	 * outlives this activity instance.
	 */
	static String langused = "";

	/**
	 * Set true only by the Done button, just before dismiss, so the dismiss listener can tell a
	 * confirmed choice from any other dismissal.
	 */
	boolean donelang = false;

	SharedPreferences defaultprefs;

	SharedPreferences userprefs;
	/**
	 * Key in USER_PREFS; when true, onCreate skips the splash entirely.
	 */
	private final static String PREF_LOGGIN = "PREF_LOGGIN";
	/**
	 * Key in USER_PREFS checked by onResume; when true, the splash finishes itself on every
	 * resume.
	 */
	private final static String PREF_EXIT = "PREF_EXIT";
	private final static String USER_PREFS = "USER_PREFS";

	private static final String PREF_MOBILE = "PREF_MOBILE" ;

	static boolean bootstart = false;

	static boolean called = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("Startup","onCeate");
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		userprefs = getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);


		start = new Intent();
		bootstart = true;
		context = this;
		defaultprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());



		// On the logged-in path no layout, sound pool or handler message is created, so spool
		// stays null; this is why onDestroy checks it.
		if(userprefs.getBoolean(PREF_LOGGIN, false) == true){
			start.setClass(context, MainStart.class);
			this.startActivity(start);
			this.finish();
		}
		else
		{
			
		
		
		setContentView(R.layout.activitysplash);

		ImageView spash = (ImageView) this.findViewById(R.id.imageView1);
		version_txt = (TextView ) this.findViewById(R.id.splash_version_txt);
		// Fallback shown if the package lookup throws and pInfo stays null.
		String versionname="1.0";
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if(pInfo != null)
		versionname = pInfo.versionName;
		version_txt.setText(this.getResources().getString(R.string.version)+versionname);		
		
		Animation mainlogoAnimation = AnimationUtils.loadAnimation(this, R.anim.mainlogoanim);
		spash.startAnimation(mainlogoAnimation);	

		// Hardware volume keys then adjust the same music stream the bell plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Up to 10 simultaneous streams; the one-second delay in handlerSound gives the
		// asynchronous load time to finish before play is called.
		spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundID = spool.load(getApplicationContext(), R.raw.purebell,1);

		// Must be set before the message below is sent, because the handler launches whatever
		// class start holds.
		start.setClass(context, LoginActivity.class);

		Message msg = handlerSound.obtainMessage();
		handlerSound.sendMessage(msg);
		
		}

	}

	/**
	 * Each message schedules one runnable 1000 ms later; that runnable runs on the main thread and
	 * may show dialogs or finish the activity.
	 */
	private final Handler handlerSound = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handlerSound.postDelayed(new Runnable() {
				public void run() {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Scales the bell to the user's current music volume, e.g. volume 5 of max 15
					// gives 0.333 on both channels; loop 0 plays it once at normal rate.
					float volume01 = volume/maxVolume;
					int streamid=spool.play(soundID, volume01, volume01, 1, 0, 1f);
					Log.v("SOUND", "["+volume01+"]["+streamid+"]");	
					// A missing "language" key marks first run, so the language dialog comes
					// before any network check.
					if(defaultprefs.contains("language")==true){
						// Offline shows the error with exitapp true, so its Exit button closes the
						// splash instead of continuing.
						if(isConnected(getApplicationContext())==0){
							Showmsg(getResources().getString(R.string.plzchecknetwork)+"\n"+getResources().getString(R.string.nonet),true).show();
						}
						else{
							startActivity(start);
							finish();
						}
					}
					else{
						setlanguage().show();
					}
				}
			}, 1000);
		}
	};

	/**
	 * Builds a dialog that cannot be closed by touching outside; Done saves the choice and
	 * continues, and any other dismissal finishes the activity.
	 */
	private Dialog setlanguage(){
		final Dialog setlang = new Dialog(context, R.style.RunesDialog);
		setlang.setCanceledOnTouchOutside(false);

		setlang.setTitle(R.string.defaultlanguage);
		setlang.setContentView(R.layout.chooselangxml);
		final RadioGroup langrp = (RadioGroup) setlang.findViewById(R.id.langradiogrp);

		Button done = (Button) setlang.findViewById(R.id.languagedone) ;
		done.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Starts at 0, so with no radio button checked the result matches the English
				// choice.
				int intvalue = 0;
				if(langrp.getCheckedRadioButtonId()==R.id.radioenglish){
					intvalue = 0;
				}
				else if(langrp.getCheckedRadioButtonId()==R.id.radioarabic){
					intvalue = 1;
				}
				// The index is stored as text, "0" or "1"; its presence is what later skips this
				// dialog.
				defaultprefs.edit().putString("language", ""+intvalue).commit();
				CharSequence[] entries2 = getResources().getStringArray(R.array.languagearrayshort);
				// Indexes the short-code array with 0 or 1, so the array needs at least two
				// entries.
				langused = (String) entries2[intvalue];

				// Sets both the JVM default locale and the application resources' configuration to
				// the chosen code.
				Locale locale = new Locale(langused); 
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
				donelang = true;
				setlang.dismiss();
				// Same connectivity branch as in handlerSound, run once a language is chosen.
				if(isConnected(getApplicationContext())==0){
					Showmsg(getResources().getString(R.string.plzchecknetwork)+"\n"+getResources().getString(R.string.nonet),true).show();
				}
				else{
					startActivity(start);
					finish();
				}
			}
		});

		setlang.setOnDismissListener(new Dialog.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {

				if(donelang==false){
					Log.v("Startup","No language set");
					finish();
				}
			}
		});

		return setlang;
	}


	/**
	 * Returns the dialog without showing it; callers call show(). With exitapp true the Exit
	 * button also finishes the activity, otherwise it only closes the dialog.
	 */
	private AlertDialog Showmsg(String message,final boolean exitapp) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(getResources().getString(R.string.connectionerror));
		alert.setMessage(message);
		alert.setButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(exitapp == true){
					dialog.dismiss();
					finish();
				}
				else{
					dialog.dismiss();
				}
			}
		});

		return alert;
	}

	/**
	 * Returns 1 only when a connectivity manager exists and its active network is connected; a
	 * null manager or no active network gives 0.
	 */
	static int  isConnected(Context context){
		int returnval = 0; 
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {

			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();


			if ((activeNetInfo != null && activeNetInfo.isConnected()) )

				returnval = 1;
		}
		return returnval;
	}




	@Override
	protected void onStart() {
		super.onStart();
		Log.v("Startup","onStart");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("Startup","onPause");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("Startup","onReStart");
		// Returning here after being stopped closes the splash instead of showing it again.
		finish();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.v("Startup","onResume");
		if(userprefs.getBoolean(PREF_EXIT, false) == true){
			Log.v("Startup","resume Exit");
			finish();
		}
		else
			Log.w("Startup","resume Not Exit");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed runnable, so it cannot play sound or start an activity after
		// this instance is gone.
		handlerSound.removeCallbacksAndMessages(null);
		if(spool!=null)
			spool.release();
		Log.v("Startup","onDestroy");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("Startup","onStop");
	}
}
