/*
 * Builds a preference screen whose handlers copy the refresh rate, disconnect interval and
 * items-per-page choices into static fields of BackgroundService, switch the app locale, and open
 * about, upgrade and documentation views. onCreate wires every listener and onResume records the
 * display size. The three dialog builders read that size, so they must run after onResume; they
 * do, because they are only built from click and change handlers. The activity result set in
 * onBackPressed tells the caller whether the language changed during this visit.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SetttingsActivity extends PreferenceActivity{

	Context context;
	/**
	 * Measuredwidth and Measuredheight stay 0 until onResume fills them; the dialog builders
	 * derive their window sizes from whichever is smaller.
	 */
	int prevrefrate,Measuredwidth=0,Measuredheight=0;
	ListPreference listpref,disconnectpref,perpagepref,langpref;
	SharedPreferences appprefs;
	private static final String APP_PREFS = "APP_PREFS";
	private static final String VERSIONNAME = "VERSIONNAME";
	private static final String UPGRADE_AVAILABLE = "UPGRADE_AVAILABLE";
	private static final String UPGRADE="UPGRADE";
	String version="";
	/**
	 * prevlang is the language value when the screen opened and newlang is the latest choice; both
	 * are -1 until onCreate reads the language preference.
	 */
	int prevlang=-1,newlang=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before super.onCreate and before any content is
		// added, otherwise the custom title bar set on the next lines is refused.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		context=SetttingsActivity.this;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		TextView titlebar=(TextView) findViewById(R.id.titlebartitle);
		titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+BackgroundService.versionname);
		titlebar.setSelected(true);
		addPreferencesFromResource(R.xml.vtspreference);
		appprefs=getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		//upgrade
		Preference upgrade=findPreference("upgradevts");
		PackageManager manager = SetttingsActivity.this.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = manager.getPackageInfo(SetttingsActivity.this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// When the upgrade flag is false the summary shows this installed versionName; otherwise
		// it shows the VERSIONNAME stored in APP_PREFS, defaulting to "1.0".
		version=pInfo.versionName;
		if(appprefs.getBoolean(UPGRADE_AVAILABLE, false)){
			upgrade.setSummary(getResources().getString(R.string.newupgradeavailableversion)+": "+appprefs.getString(VERSIONNAME, "1.0"));
		}else{		
			upgrade.setSummary(getResources().getString(R.string.currentversion)+": "+version);
		}			
		upgrade.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				// The flag is read again on each click rather than reused from onCreate, so a
				// value written to APP_PREFS while the screen is open is still seen.
				if(appprefs.getBoolean(UPGRADE_AVAILABLE, false)){	
					Upgrade().show();
				}else{
					showToast(getResources().getString(R.string.youalreadyhavelatestversion)+": "+appprefs.getString(VERSIONNAME, "1.0")+" "+getResources().getString(R.string.installed));
				}
				return true;
			}
		});
		//about
		Preference about=findPreference("about");
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Showaboutmsg().show();
				return true;
			}
		});
		//help
		Preference helpvts=findPreference("helpvts");
		helpvts.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Toast.makeText(context, getResources().getString(R.string.openingonlinedocumentation), Toast.LENGTH_SHORT).show();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vts-vendor.example/VTS/Track_UserManual.pdf"));
				startActivity(browserIntent);
				return true;
			}
		});
		//update interval
		listpref=(ListPreference) findPreference("refresh_rate");
		// getEntry returns the label matching the stored value, so the summary shows the text the
		// user picked, not the raw number.
		listpref.setSummary(listpref.getEntry());
		// This 30 is only a starting value, because the change listener overwrites prevrefrate
		// with the stored value before it is used.
		prevrefrate=30;
		listpref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Rates under 30 only ask for confirmation. The new value is still accepted and
				// applied below, and choosing No in the dialog puts back prevrefrate, the rate before it.
				prevrefrate=Integer.parseInt(listpref.getValue());
				if(Integer.parseInt(newValue.toString())<30){
					ConfrimRefreshrate(newValue.toString()).show();
				}
				// The raw value set here is immediately replaced by the entry label found through
				// findIndexOfValue, which maps a value to its position in the parallel entries
				// array. For example, choosing 10 when the value was 60 sets prevrefrate to 60,
				// shows the dialog, and sets BackgroundService.updateinterval to 10 at once.
				listpref.setSummary(newValue.toString());
				CharSequence[] entries=listpref.getEntries();
				int index=listpref.findIndexOfValue(newValue.toString());
				listpref.setSummary(entries[index]);
				// Returning true lets the ListPreference store newValue, so the running service
				// and the saved preference both change even while the confirmation dialog is still
				// open.
				BackgroundService.updateinterval=Integer.parseInt(newValue.toString());
				return true;
			}
		});
		// disconnect interval
		disconnectpref=(ListPreference) findPreference("disconnect_interval");
		// The disconnect and per-page handlers follow the refresh-rate pattern: show the label for
		// the chosen value and copy its integer into a static BackgroundService field.
		disconnectpref.setSummary(disconnectpref.getEntry());
		disconnectpref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				disconnectpref.setSummary(newValue.toString());
				CharSequence[] entries=disconnectpref.getEntries();
				int index=disconnectpref.findIndexOfValue(newValue.toString());
				disconnectpref.setSummary(entries[index]);
				BackgroundService.disconnectinterval=Integer.parseInt(newValue.toString());
				return true;
			}
		});
		//items per page
		perpagepref=(ListPreference) findPreference("items_perpage");
		perpagepref.setSummary(perpagepref.getEntry());
		perpagepref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				perpagepref.setSummary(newValue.toString());
				CharSequence[] entries=perpagepref.getEntries();
				int index=perpagepref.findIndexOfValue(newValue.toString());
				perpagepref.setSummary(entries[index]);
				BackgroundService.displayitems=Integer.parseInt(newValue.toString());
				return true;
			}
		});
		
		langpref=(ListPreference) findPreference("language");
		// Both start equal, so onBackPressed reports no change unless a different language is
		// picked; picking another language and then the original one again also counts as no
		// change.
		prevlang=newlang=Integer.parseInt(langpref.getValue());
		
		langpref.setSummary(getResources().getString(R.string.currentlanguage)+": "+langpref.getEntry());
		langpref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				newlang=Integer.parseInt(newValue.toString());
				CharSequence[] entries=langpref.getEntries();
				// languagearrayshort must list a code for each language entry in the same order,
				// because one index from findIndexOfValue selects both the label and the locale
				// code.
				CharSequence[] entriesshortform=getResources().getStringArray(R.array.languagearrayshort);
				int index=langpref.findIndexOfValue(newValue.toString());
				langpref.setSummary(getResources().getString(R.string.currentlanguage)+": "+entries[index]);
				String languageToLoad  = ""+entriesshortform[index];
				Locale locale = new Locale(languageToLoad); 
				// The new locale becomes the JVM default and is applied to the application
				// context's resources, so strings loaded from that context afterwards use the new
				// language.
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
				return true;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_FIRST_USER tells the launching activity that the language differs from the one at
		// entry, so it can react to the new locale; RESULT_CANCELED means it is unchanged.
		if(prevlang==newlang){
			setResult(RESULT_CANCELED);
		}else{
			setResult(RESULT_FIRST_USER);
		}
		super.onBackPressed();
	}
	
	public void showToast(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();		
	}
	
	public Dialog Showaboutmsg(){
		// The About dialog uses a square window, shows the app and company names, and states the
		// installed version plus either the stored newer version or a no-update note.
		final Dialog showmsgg=new Dialog(context,R.style.RunesDialog);
		showmsgg.setContentView(R.layout.showaboutus);
		showmsgg.setTitle(getResources().getString(R.string.about)+" "+getResources().getString(R.string.app_name));
		WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();
		int shorterside;
		if(Measuredwidth<=Measuredheight)
			shorterside=Measuredwidth;		
		else
			shorterside=Measuredheight;
		// The width and height are both five sixths of the shorter side, so the dialog is square.
		// For example, on 720x1280 shorterside is 720 and each side is 720-120=600.
		lp.width=shorterside-(shorterside/6);
		lp.height=shorterside-(shorterside/6);
		showmsgg.getWindow().setAttributes(lp);
		Button ok=(Button) showmsgg.findViewById(R.id.showaboutokbut);
		TextView mmssg=(TextView) showmsgg.findViewById(R.id.showabouttxt);
		mmssg.setText(getResources().getString(R.string.app_name)+"\n"+getResources().getString(R.string.companyname));
		TextView linkk=(TextView) showmsgg.findViewById(R.id.showmsglink);
		linkk.setText("http://www.vts-vendor.example");
		TextView verinfoo=(TextView) showmsgg.findViewById(R.id.showversioninfo);
		if(appprefs.getBoolean(UPGRADE_AVAILABLE, false)){
			verinfoo.setText(getResources().getString(R.string.currentversion)+": "+version+"\n"+getResources().getString(R.string.newupgradeavailableversion)+": "+appprefs.getString(VERSIONNAME, "1.0"));
		}else{
			verinfoo.setText(getResources().getString(R.string.currentversion)+": "+version+"\n"+getResources().getString(R.string.nonewupdatesavailable));
		}
		
		// The link opens only on a long press; the dialog is dismissed before the browser intent
		// starts so it does not remain above the activity on return.
		linkk.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showmsgg.dismiss();
				showToast(getResources().getString(R.string.openinglink));
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vts-vendor.example"));
				startActivity(browserIntent);				
				return true;
			}
		});
		
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showmsgg.dismiss();
			}
		});
		
		return showmsgg;
	}
	
	/**
	 * Only the width is set, five sixths of the shorter display side, so the height comes from the
	 * retrydialog layout. Yes simply closes the dialog, leaving the new rate in place.
	 */
	public Dialog ConfrimRefreshrate(String valll){
		final Dialog confirmrefrate=new Dialog(context,R.style.RunesDialog);
		confirmrefrate.setContentView(R.layout.retrydialog);
		WindowManager.LayoutParams lp = confirmrefrate.getWindow().getAttributes();
		int shorterside;
		if(Measuredwidth<=Measuredheight)
			shorterside=Measuredwidth;		
		else
			shorterside=Measuredheight;
		lp.width=shorterside-(shorterside/6);
		confirmrefrate.getWindow().setAttributes(lp);
		confirmrefrate.setTitle(getResources().getString(R.string.confirmupdateinterval));
		Button cancel=(Button) confirmrefrate.findViewById(R.id.conncancelbut);
		Button retry=(Button) confirmrefrate.findViewById(R.id.connretrybut);
		TextView mmssg=(TextView) confirmrefrate.findViewById(R.id.connrertytext);
		mmssg.setText(getResources().getString(R.string.recommendedupdateintervalis));
		retry.setText(getResources().getString(R.string.yes));
		cancel.setText(getResources().getString(R.string.no));
		retry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmrefrate.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// prevrefrate was the stored value, so it is one of the refresh_rate values and the
				// entries lookup below finds it.
				listpref.setSummary((prevrefrate)+"");
				CharSequence[] entries=listpref.getEntries();
				int index=listpref.findIndexOfValue((prevrefrate)+"");
				listpref.setSummary(entries[index]);
				listpref.setValue((prevrefrate)+"");
				BackgroundService.updateinterval=prevrefrate;
				confirmrefrate.dismiss();
			}
		});
		return confirmrefrate;
	}
	
	/**
	 * The upgrade dialog shows the installed and stored versions and gives three choices: Yes
	 * starts the DownloadFile activity, Later stores UPGRADE true, and the third button stores
	 * UPGRADE false.
	 */
	public Dialog Upgrade(){
		final Dialog upgrade=new Dialog(context,R.style.RunesDialog);
		upgrade.setContentView(R.layout.upgradedialog);
		WindowManager.LayoutParams lp = upgrade.getWindow().getAttributes();
		int shorterside;
		if(Measuredwidth<=Measuredheight)
			shorterside=Measuredwidth;		
		else
			shorterside=Measuredheight;
		lp.width=shorterside-(shorterside/6);
		lp.height=shorterside-(shorterside/6);
		upgrade.getWindow().setAttributes(lp);
		upgrade.setTitle(getResources().getString(R.string.updateavailable));
		TextView txt=(TextView) upgrade.findViewById(R.id.updradetext);
		txt.setText(getResources().getString(R.string.doyouwishtoupgrade)+"\n"+getResources().getString(R.string.from)+"\n"+getResources().getString(R.string.version)+": "+version+" \n"+getResources().getString(R.string.tolatest)+"\n"+getResources().getString(R.string.version)+": "+appprefs.getString(VERSIONNAME, "1.0")+" ?");
		Button yyes=(Button) upgrade.findViewById(R.id.upgradeokbut);
		Button later=(Button) upgrade.findViewById(R.id.upgradelaterbut);
		Button dont=(Button) upgrade.findViewById(R.id.upgradedontbut);
		yyes.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showToast(getResources().getString(R.string.pleasewait));
				upgrade.dismiss();
				Intent start=new Intent(context,DownloadFile.class);
				startActivity(start);								
			}
		});
		later.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the UPGRADE flag is on disk before the dialog
				// closes.
				appprefs.edit().putBoolean(UPGRADE, true).commit();
				upgrade.dismiss();
			}
		});
		dont.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				appprefs.edit().putBoolean(UPGRADE, false).commit();
				upgrade.dismiss();
			}
		});
		return upgrade;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The size is read on every resume, so after a rotation or a return to this screen the
		// next dialog uses the current width and height.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Measuredwidth=d.getWidth();
		Measuredheight=d.getHeight();		
	}
	
}
