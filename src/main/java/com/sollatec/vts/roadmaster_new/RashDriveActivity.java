/*
 * Lets the user pick a vehicle, a speed value and a from/to date-time range in a dialog, sends
 * that query to BackgroundService as one comma-separated string through a bound Messenger, and
 * lists the harsh-driving events the service sends back. Replies arrive in IncomingHandler on the
 * main thread. A summary message sets the expected record count, and record batches are parsed
 * into maps in mylist, which refreshadapter shows one page at a time through a SimpleAdapter. The
 * service must be bound and this client registered in onServiceConnected before a query can go
 * out; until then sendMessageToService only logs. Static flags shared with the handler track
 * whether the activity is in the foreground, whether a retry dialog is open and whether the
 * current query's first batch has arrived.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class RashDriveActivity extends Activity {
    Context context;
    /**
     * Dialogs are kept as fields so other methods can reach them: onDestroy dismisses showtable,
     * the summary handler dismisses loading, and onConfigurationChanged resizes showmsgg.
     */
    Dialog           showtable,loading,showmsgg;
    HashMap<String, String> map;
    /**
     * mylist holds every record of the current query in arrival order. The ListView only ever
     * shows a subList of it for one page, so a position in the list must be offset by the page to
     * index mylist.
     */
    ArrayList<HashMap<String, String>> mylist;ListView list;
    TimePicker fromtimepick,totimepick;
    DatePicker fromdatepick,todatepick;
    Spinner vehnospinner;
    MediaPlayer mp,mp1,mp2;
    Vibrator vibe;
    Button viewmap;
    Button show;
    /**
     * These are static, so they outlive a single instance, and onCreate resets both. gotallvalue
     * is false until the first record batch of a query is parsed, which is the cue to clear rows
     * from an earlier query. retryshowing stops a second retry dialog from opening while one is
     * up.
     */
    static boolean gotallvalue = false,retryshowing=false;
    Animation translateanim,fadeAnimation,fadeanimation;
    TableLayout sstablesumm,tripinfotable;
    LinearLayout pagellbottom;
    ImageView ssarrow,pageprev,pagelast,pagefirst,pagenext;
    /**
     * Paging state: currpage is 1-based, and refreshadapter recomputes totalpages from listsize
     * and BackgroundService.displayitems.
     */
    int totalpages = 1,currpage=1,listsize=0;
    private static final String USER_PREFS    = "USER_PREFS";
    private static final String PREF_USERNAME = "PREF_USERNAME";
    private static final String PREF_SUBUSERACCESSALL = "PREF_SUBUSERACCESSALL";
    private static final String PREF_SUBUSERADDDATE = "PREF_SUBUSERADDDATE";
    SharedPreferences userprefs;
    /**
     * The Intent for BackgroundService is built in onCreate and reused both to start the service
     * and to bind to it.
     */
    TextView rddname,rdtotcases;static Intent backserviceintent;
    static OutputStream nos;
    static InputStream nis;
    /**
     * totrecords is the total announced by MSG_RASHDRIVEINFO. Measuredwidth and Measuredheight
     * hold the display size read in onResume and onConfigurationChanged, and they size the
     * dialogs.
     */
    int totrecords = 0,Measuredwidth = 0, Measuredheight = 0;
    /**
     * Set from onCreate and onResume, cleared in onPause. The handler opens message and retry
     * dialogs only while it is set, and only logs otherwise.
     */
    static boolean iforeground = false;
    TextView pageno,progresstext;SimpleAdapter mSchedule;
    /**
     * Set true as soon as bindService is called, before onServiceConnected runs, so mService can
     * still be null while this is true; sendMessageToService checks both.
     */
    boolean mIsBound;
    static ProgressBar prog;Messenger mService = null;BackgroundService backservice=null;
    static Socket nsocket = null;static ImageView iup,idown;
    static RelativeLayout rlbot;static TextView mmssgg;
    ProgressBar progressbar;
  //------------------------------------------------
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Receives service replies. MSG_RASHDRIVEINFO is the summary "name|count", MSG_RASHDRIVE is a batch of event records,
     * MSG_SHOWMSG is a text message and MSG_RETRYCONN asks to retry the connection.
     */
    class IncomingHandler extends Handler {
                /**
                 * Runs on the main thread, so it may update views directly. Each case reads its
                 * payload from the message Bundle under its own key.
                 */
                @Override
                public void handleMessage(Message msg)
                {                   
                    switch (msg.what)
                    {
                        //-------------------------------------
                    case BackgroundService.MSG_RASHDRIVEINFO: //harsh driving summary
                        Log.w("RashDrive","Got rashdriveinfo data...");
                       
                        String recdatadd= msg.getData().getString("harshdriveinfo");
                       
                        // The summary has two '|'-separated fields, and a missing field keeps its
                        // default: an empty string gives a blank name and a count of 0, which
                        // takes the zero-count path.
                        StringTokenizer tokensmsg = new StringTokenizer(recdatadd, "|");
                        String valdname = "";int noss=0;
                        if(tokensmsg.hasMoreTokens()){valdname = tokensmsg.nextToken();}
                        if(tokensmsg.hasMoreTokens()){noss = Integer.parseInt(tokensmsg.nextToken());}
                         rddname.setText(valdname);
                         // The summary reply closes the loading dialog that was opened when the
                         // query was sent.
                         loading.dismiss();
                      // A zero count clears any rows already shown and the expected total, and reports
                      // that nothing was found.
                      if(noss == 0){rdtotcases.setText("0");totrecords = 0;mylist.clear();refreshadapter();Showmsg(getResources().getString(R.string.noharshdrivinginselectedperiod)).show();}
                      else{
                          progresstext.setVisibility(View.VISIBLE);
                          progresstext.setText(getResources().getString(R.string.loadingcomplete));
                          // The completion text appears at once, and runsetprogressinvisible hides
                          // it and the bar three seconds later.
                          progressbar.setVisibility(View.INVISIBLE);handleprogress.postDelayed(runsetprogressinvisible, 3000);
                          // totrecords is the expected row total that refreshadapter compares
                          // against.
                          showToast(getResources().getString(R.string.totalharshdriveingcases)+"= "+String.valueOf(noss));totrecords = noss;
                          rdtotcases.setText(String.valueOf(noss));}
                        break;
                    case BackgroundService.MSG_RASHDRIVE:
                        Log.w("RashDrive","Got rashdrive data...");
                                      
                        String recdata= msg.getData().getString("harshdrive");
                         
                        // Each record is eleven '|'-separated tokens, two of which are skipped,
                        // and one batch may hold several records back to back.
                        StringTokenizer tokensm = new StringTokenizer(recdata, "|");
                        String rdbrake="",rdaccleration="",rdtimefrom="",rdtimeto="",rdspeedfrom="",rdspeedto="",rdlocation="",rdlatt="",rdlonn="";
                        // The first batch after a query (gotallvalue is reset by the Show click)
                        // clears rows left from the previous query and reads only its first record
                        // here. The loop below reads the rest, and every later batch only appends.
                        if(gotallvalue==false){
                            if(tokensm.hasMoreTokens()){tokensm.nextToken();}//ignored
                            if(tokensm.hasMoreTokens()){rdbrake = tokensm.nextToken();}//  Brake
                            if(tokensm.hasMoreTokens()){rdaccleration = tokensm.nextToken();}//    Acceleration
                            if(tokensm.hasMoreTokens()){rdtimefrom = tokensm.nextToken();}//  Datetimefromm
                            if(tokensm.hasMoreTokens()){rdtimeto = tokensm.nextToken();}//    datetimeto
                            if(tokensm.hasMoreTokens()){rdspeedfrom = tokensm.nextToken();}//       Speed-Fromm
                            if(tokensm.hasMoreTokens()){rdspeedto = tokensm.nextToken();}//       Speed To
                            if(tokensm.hasMoreTokens()){rdlocation = tokensm.nextToken();}//          Location
                            if(tokensm.hasMoreTokens()){rdlatt = tokensm.nextToken();}//Latitude
                            if(tokensm.hasMoreTokens()){rdlonn = tokensm.nextToken();}//longitude
                            if(tokensm.hasMoreTokens()){tokensm.nextToken();}//ignored
                            //-------------------------------------
                            mylist.clear();
                            map = new HashMap<String, String>();
                           
                            // The list was just cleared, so this first row is always numbered 1.
                            map.put("sno", String.valueOf(mylist.size()+1));
                            map.put("brake", rdbrake);
                            map.put("acceleration", rdaccleration);
                            map.put("datetimefrom", rdtimefrom);
                            map.put("datetimeto", rdtimeto);
                            map.put("speedfrom", rdspeedfrom);
                            map.put("speedto", rdspeedto);
                            map.put("location", rdlocation);
                            map.put("latitude", rdlatt);
                            map.put("longitude", rdlonn);
                            mylist.add(map);
                            // Rebuilding here shows the first row at once; the refreshadapter call
                            // after the loop shows the rest of the batch.
                            refreshadapter();
                            gotallvalue = true;
                        }
                        //----------------------                       
                       
                        while(tokensm.hasMoreTokens()){
                            // The fields are reset for each record, so a short trailing record
                            // leaves its missing fields empty instead of carrying over the
                            // previous record's values.
                            rdbrake="";rdaccleration="";rdtimefrom="";rdtimeto="";rdspeedfrom="";rdspeedto="";rdlocation="";rdlatt="";rdlonn="";
                            if(tokensm.hasMoreTokens()){tokensm.nextToken();}//ignored
                            if(tokensm.hasMoreTokens()){rdbrake = tokensm.nextToken();}//  Brake
                            if(tokensm.hasMoreTokens()){rdaccleration = tokensm.nextToken();}//    Acceleration
                            if(tokensm.hasMoreTokens()){rdtimefrom = tokensm.nextToken();}//  Datetimefromm
                            if(tokensm.hasMoreTokens()){rdtimeto = tokensm.nextToken();}//    Datetimetoo
                            if(tokensm.hasMoreTokens()){rdspeedfrom = tokensm.nextToken();}//       Speed-Fromm
                            if(tokensm.hasMoreTokens()){rdspeedto = tokensm.nextToken();}//       Speed To
                            if(tokensm.hasMoreTokens()){rdlocation = tokensm.nextToken();}//          Location
                            if(tokensm.hasMoreTokens()){rdlatt = tokensm.nextToken();}//Latitude
                            if(tokensm.hasMoreTokens()){rdlonn = tokensm.nextToken();}//longitude
                            if(tokensm.hasMoreTokens()){tokensm.nextToken();}//ignored
                            //-------------------------------------
                            map = new HashMap<String, String>();
                           
                            // sno is the 1-based row number across all batches: with 12 records
                            // already stored, the next one is numbered 13.
                            map.put("sno", String.valueOf(mylist.size()+1));
                            map.put("brake", rdbrake);
                            map.put("acceleration", rdaccleration);
                            map.put("datetimefrom", rdtimefrom);
                            map.put("datetimeto", rdtimeto);
                            map.put("speedfrom", rdspeedfrom);
                            map.put("speedto", rdspeedto);
                            map.put("location", rdlocation);
                            map.put("latitude", rdlatt);
                            map.put("longitude", rdlonn);
                            mylist.add(map);}
                        // Rebuilding after the whole batch also jumps back to page 1 and compares
                        // the new size against totrecords for the progress text.
                        refreshadapter();
                        break;
                    case BackgroundService.MSG_SHOWMSG:
                        // The dialog opens only while the activity is in the foreground; otherwise
                        // the text is logged and dropped.
                        if(iforeground==true){Log.v("RashDrive", "Message dispalyed");
                        Showmsg(msg.getData().getString("showmsg")).show();}else{Log.v("RashDrive", "Message not dispalyed");}
                        break;
                    case BackgroundService.MSG_RETRYCONN:
                        if(iforeground==true){
                            Log.v("RashDrive", "Retry conn dispalyed");
                            // CreateAlertRetryNW sets retryshowing, so further retry requests are
                            // ignored until that dialog is answered or cancelled.
                            if(retryshowing==false){CreateAlertRetryNW(getResources().getString(R.string.connectionerror),msg.getData().getString("retryconn")).show();}}else{Log.v("RashDrive", "Retry Conn dispalyed");}
                        break;
                        default:
                        super.handleMessage(msg);            
                    }   
                }
            }
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // The custom title feature must be requested before setContentView, and the title layout
        // is applied right after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.rashdriving);       
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);       
        TextView titlebar = (TextView) findViewById(R.id.titlebartitle);       
        titlebar.setText(getResources().getString(R.string.title_activity_main)+" v" + BackgroundService.versionname);       
        titlebar.setSelected(true);
        
        context = this;       
        // Resetting the static flags here matters because they keep their values from an earlier
        // instance of this activity.
        iforeground=true;
        retryshowing=false;
        // dialogonceshow stays true until the Show button sends a query. While it is true,
        // onWindowFocusChanged finishes the activity.
        dialogonceshow = true;  
        //----------------------------------------------------------------------------------------
        backserviceintent = new Intent(RashDriveActivity.this.getApplicationContext(),BackgroundService.class);
                // A running service is bound at once. Otherwise the service is started and the
                // bind is posted 1500 ms later through delaybind, which onDestroy cancels if it is
                // still pending.
                if(BackgroundService.isRunning()){Log.v("RashDrive", "binding Service");doBindService();}
                else{Log.v("RashDrive", "Starting Service");startService(backserviceintent);delaybind.postDelayed(rundelaybind, 1500);}
             
        //list        
        list = (ListView)findViewById(R.id.rashdrivelistdetails);          
        userprefs     = getSharedPreferences(USER_PREFS, MODE_PRIVATE);        
        mylist = new ArrayList<HashMap<String, String>>();      
        // A new instance starts with no first batch received, so the next MSG_RASHDRIVE clears the
        // list before adding rows.
        gotallvalue = false;
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.showalpha);
        pagellbottom = (LinearLayout)findViewById(R.id.ssllpagebottom);
        sstablesumm = (TableLayout)findViewById(R.id.tripsummaintable);
        ssarrow     = (ImageView)findViewById(R.id.ssarrowimg);
        pageprev     = (ImageView)findViewById(R.id.sspageprevimg);
        pagelast     = (ImageView)findViewById(R.id.sspagelastimg);
        pagefirst     = (ImageView)findViewById(R.id.sspagefirstimg);
        pagenext     = (ImageView)findViewById(R.id.sspagenextimg);
        pageno = (TextView)findViewById(R.id.sspagenotxt);
        progresstext = (TextView)findViewById(R.id.ssprogresstxt);
        progressbar = (ProgressBar)findViewById(R.id.ssprogressbar1);
        // The progress widgets and the pager bar stay hidden until data arrives or there are more
        // rows than one page holds.
        progressbar.setVisibility(View.GONE);  progresstext.setVisibility(View.GONE);
        rddname = (TextView)findViewById(R.id.rddname);
        rdtotcases = (TextView)findViewById(R.id.rdtotcases);
        translateanim = AnimationUtils.loadAnimation(context, R.anim.animtranslate);
       
        pagellbottom.setVisibility(View.GONE);
         //---------------------------------------------------------------
      
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {                          
              public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3){                 
              showToast(getResources().getString(R.string.plottingonmap));                  
              // The list shows only the current page, so the row position is offset to index
              // mylist: on page 3 with displayitems 10, position 4 maps to index 24.
              int listno = (currpage-1) * BackgroundService.displayitems + position;
              Intent onlymap2 = new Intent(context, OnlyMapActivity.class);
              // The speeds, location and coordinates sent to the map all come from the pressed
              // row's map in mylist.
              onlymap2.putExtra("type", 1);//1 For harsh driving
              onlymap2.putExtra("speedto", mylist.get(listno).get("speedto"));
              onlymap2.putExtra("speedfrom", mylist.get(listno).get("speedfrom"));
              onlymap2.putExtra("location", mylist.get(listno).get("location"));
              onlymap2.putExtra("latt", mylist.get(listno).get("latitude"));
              onlymap2.putExtra("lonn", mylist.get(listno).get("longitude"));
              onlymap2.putExtra("heading", getResources().getString(R.string.harshdrivingmap));
              startActivity(onlymap2);       
              return true;
         }
        });     
        
        final Handler lateup = new Handler();
        final Runnable runup=new Runnable() {
            public void run() {  sstablesumm.setVisibility(View.GONE);}
         };
        // The arrow's tag records whether the summary table is shown ("up") or hidden ("down").
        final Animation uptransanim = AnimationUtils.loadAnimation(context, R.anim.uptranslate);final Animation downtransanim = AnimationUtils.loadAnimation(context, R.anim.downtranslate);ssarrow.setTag("up");
        ssarrow.setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
            // vibe is assigned at the end of onCreate, which finishes before any click can arrive.
            vibe.vibrate(15);
                if(ssarrow.getTag().equals("up")){ssarrow.setTag("down");ssarrow.setImageResource(R.drawable.arrowdown1);
                // Collapsing plays the slide-up animation and hides the table only after it ends,
                // by posting runup for the animation's duration plus 50 ms.
                sstablesumm.startAnimation(uptransanim);ssarrow.startAnimation(uptransanim);lateup.postDelayed(runup,uptransanim.getDuration()+50);}
                else{
                    // Expanding first cancels any pending hide, so a quick second tap cannot hide
                    // the table right after it is shown again.
                    lateup.removeCallbacks(runup);
                    ssarrow.setTag("up");ssarrow.setImageResource(R.drawable.arrowup1);sstablesumm.startAnimation(downtransanim);ssarrow.startAnimation(downtransanim);sstablesumm.setVisibility(View.VISIBLE);}
            }
        });
        //-----------------------------------------------------------------------------------------------
        pagefirst.setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
                // The page buttons rebuild the adapter from a subList of mylist. start is
                // (currpage-1)*displayitems, and end is exclusive.
                if(currpage > 1){currpage = 1;
                pageloadadapter((currpage-1) * BackgroundService.displayitems, currpage * BackgroundService.displayitems,currpage);}
            }
        });     
       
        pagelast.setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
                if(currpage < totalpages){currpage = totalpages;
                // The last page ends at the list size because it may be only partly filled: 23
                // rows with displayitems 10 make page 3 cover indexes 20 to 22.
                pageloadadapter((currpage-1) * BackgroundService.displayitems, mylist.size(),currpage);}
            }
        });     
       
       
        pageprev.setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
                // A page before the current one is a full page, so currpage*displayitems stays
                // within the list size.
                if(currpage > 1){currpage--; pageloadadapter((currpage-1) * BackgroundService.displayitems, currpage * BackgroundService.displayitems,currpage);}
            }
        });
       
        pagenext.setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
                if(currpage < totalpages){currpage++;int lastind;
                // The end index is capped at the list size, so subList stays in range when the
                // next page is the partly filled last one.
                if((currpage * BackgroundService.displayitems) < mylist.size()){lastind = currpage * BackgroundService.displayitems;}
                else{lastind = mylist.size();}
                pageloadadapter((currpage-1) * BackgroundService.displayitems, lastind,currpage);}
            }
        });
//----------------------------------------------------  
        ShowTable().show();
      vibe = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);       
      }
    //------------------------------------------------------------------
    @Override
 public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater mif = getMenuInflater();
      mif.inflate(R.menu.showtablemenu, menu);
      return super.onCreateOptionsMenu(menu);
     }
     
    @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     switch(item.getItemId()){
     // Only the show-table item is handled: it builds and opens a fresh query dialog. true is
     // returned for every item.
     case R.id.menushowtable:{ShowTable().show();break;}
     default:
     }
   
      return true;
 }
      
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
       //---------------CONFIG CHANGED ------------------------------------
            super.onConfigurationChanged(newConfig);
            WindowManager w = getWindowManager();
            // The open message dialog's width is reset to four fifths of the new display width:
            // 1080 px gives 1080 - 216 = 864 px.
            Display d = w.getDefaultDisplay();Measuredwidth = d.getWidth();Measuredheight = d.getHeight();
            if((showmsgg!=null)&&(showmsgg.isShowing())){
            WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();      
            lp.width=Measuredwidth-Measuredwidth/5;
            showmsgg.getWindow().setAttributes(lp);}
          }
   //------------------------------------------------  
   @Override
   protected void onPause() {
       super.onPause();
       // Clearing the flag keeps the handler from opening dialogs over a paused activity.
       iforeground=false;
   }
   //------------------------------------------------
   @Override
   protected void onResume() {
       super.onResume();
       iforeground=true;
       WindowManager w = getWindowManager();
       // The display size is read here so that dialogs built later match the current orientation.
       Display d = w.getDefaultDisplay();Measuredwidth = d.getWidth();Measuredheight = d.getHeight();
   }
   //------------------------------------------------
   @Override
   protected void onDestroy() {
       super.onDestroy();
       Log.v("RashDrive","Destroyed");
       // A bind still pending from onCreate is cancelled so it cannot run after the activity is
       // gone. Unbinding sends MSG_UNREGISTER_CLIENT first.
       delaybind.removeCallbacks(rundelaybind);
       showtable.dismiss();
       doUnbindService();
   }
   //----------------------------------------- 
   void refreshadapter(){
       // Rebuilds the adapter from the whole list and resets to page 1. With more rows than
       // displayitems, the pager bar is shown and totalpages is the rounded-up quotient: 23 rows
       // with displayitems 10 give 3 pages, and exactly 20 give 2.
       listsize = mylist.size();
       if(listsize > BackgroundService.displayitems){
       pagellbottom.setVisibility(View.VISIBLE);
       if((listsize%BackgroundService.displayitems) > 0){
       totalpages = (listsize/BackgroundService.displayitems) + 1;}else{totalpages = (listsize/BackgroundService.displayitems);}
       pageno.setText("1/"+totalpages);currpage=1;
       pagellbottom.startAnimation(translateanim);
       // Only the first page's rows are bound, and the page buttons swap in other slices later.
       // Eight fields appear per row; latitude and longitude are kept only for the map.
       mSchedule = new SimpleAdapter(context,mylist.subList(0, BackgroundService.displayitems), R.layout.rashdrivechild,
               new String[] {"sno","brake","acceleration", "datetimefrom","datetimeto","speedfrom","speedto","location"},
               new int[] {R.id.rdsno,R.id.rdbrake,R.id.rdacceleration,R.id.rdtimefrom,R.id.rdtimeto,R.id.rdspeedfrom,R.id.rdspeedto,R.id.rdlocation});}else{currpage=1;
               pagellbottom.setVisibility(View.GONE);
               mSchedule = new SimpleAdapter(context,mylist, R.layout.rashdrivechild,
                          new String[] {"sno","brake","acceleration", "datetimefrom","datetimeto","speedfrom","speedto","location"},
                          new int[] {R.id.rdsno,R.id.rdbrake,R.id.rdacceleration,R.id.rdtimefrom,R.id.rdtimeto,R.id.rdspeedfrom,R.id.rdspeedto,R.id.rdlocation});}
         list.setAdapter(mSchedule);
         // The count from MSG_RASHDRIVEINFO marks the end of loading. Until the list reaches that size,
         // the progress bar stays visible.
         if(listsize==totrecords){progresstext.setVisibility(View.VISIBLE);progresstext.setText(getResources().getString(R.string.loadingcomplete));progressbar.setVisibility(View.INVISIBLE);handleprogress.postDelayed(runsetprogressinvisible, 3000);}
            else{progresstext.setVisibility(View.VISIBLE);progresstext.setText(getResources().getString(R.string.stillloadingdata));progressbar.setVisibility(View.VISIBLE);}
       
   }
   //-------------------------------------
   private void pageloadadapter(int start,int end,int pgno){
       // end is exclusive and must not exceed mylist.size(); the callers compute it from currpage
       // and displayitems.
       pageno.setText(pgno+"/"+totalpages);
       mSchedule = new SimpleAdapter(context,mylist.subList(start, end), R.layout.rashdrivechild,
               new String[] {"sno","brake","acceleration", "datetimefrom","datetimeto","speedfrom","speedto","location"},
               new int[] {R.id.rdsno,R.id.rdbrake,R.id.rdacceleration,R.id.rdtimefrom,R.id.rdtimeto,R.id.rdspeedfrom,R.id.rdspeedto,R.id.rdlocation});   
         list.setAdapter(mSchedule);
   }
   //--------------------------------------------
   public void showToast(String msg){Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();}
   //---------------------------------------------------------------------------------------------------
   public Dialog Showmsg(String message){
      
       // Each call builds a new dialog and stores it in showmsgg, so onConfigurationChanged
       // resizes the latest one. Its width is four fifths of Measuredwidth.
       showmsgg = new Dialog(context,R.style.RunesDialog);
       showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title bar
       showmsgg.setContentView(R.layout.showmsgdial);
       WindowManager.LayoutParams lp = showmsgg.getWindow().getAttributes();      
       lp.width=Measuredwidth-Measuredwidth/5;
       showmsgg.getWindow().setAttributes(lp);
       Button ok = (Button) showmsgg.findViewById(R.id.showmsgokbut);
       TextView mmssg = (TextView)showmsgg.findViewById(R.id.showmsgtxt);
       mmssg.setText(message);
       ok.setOnClickListener(new OnClickListener() {           
           public void onClick(View v) {showmsgg.dismiss();}
       });
       return showmsgg;
   }
   //----------------------------------------------------------
   boolean dialogonceshow;
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
       // Any focus change while dialogonceshow is still true finishes the activity; the flag is
       // cleared only when the Show button sends a query.
       if(dialogonceshow){finish();}
       super.onWindowFocusChanged(hasFocus);
   }
   
   //----------------------------------------------------------------
   boolean subuserrestricted = false;Date userdate=null;
  
   public Dialog ShowTable(){
       // Each call builds a new query dialog. Its Show button checks the range and any sub-user
       // limit, then sends the query.
       showtable = new Dialog(context,R.style.RunesDialog);
       showtable.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title bar
       showtable.setContentView(R.layout.showtabledialog);
       
       Button show = (Button) showtable.findViewById(R.id.showtabledialshowbut);
       TextView heading=(TextView)showtable.findViewById(R.id.showtableheading);
       heading.setText(getResources().getString(R.string.harshdriving));
       //------------------------------------------------------------
       TextView speedtxt = (TextView)showtable.findViewById(R.id.showtablespeed);
       TextView vehtxt = (TextView)showtable.findViewById(R.id.showtablevehnotxt);
       final Spinner speedspin = (Spinner)showtable.findViewById(R.id.showtablespeedspinner);
       LinearLayout orderll = (LinearLayout)showtable.findViewById(R.id.showtableorderll);
      
       vehnospinner = (Spinner)showtable.findViewById(R.id.showtablevehnospinner);
       orderll.setVisibility(View.GONE);RadioGroup group;group = (RadioGroup) showtable.findViewById(R.id.showtableorderradioGroup);
       fromtimepick = (TimePicker)showtable.findViewById(R.id.showtabletimefrom);
       fromtimepick.setIs24HourView(false);
       // The from time starts at 0:00, and the to time keeps the picker's default.
       fromtimepick.setCurrentHour(0);
       fromtimepick.setCurrentMinute(0);
       totimepick = (TimePicker)showtable.findViewById(R.id.showtabletimeto);
       totimepick.setIs24HourView(false);
       fromdatepick = (DatePicker)showtable.findViewById(R.id.showtabledatefrom);
       todatepick = (DatePicker)showtable.findViewById(R.id.showtabledateto);
       //-----------------------
       List<String> speedlist = new ArrayList<String>();
       String[] speedarray = getResources().getStringArray(R.array.rashspeed);int iop=0;
       for(iop=0;iop < speedarray.length;iop++){speedlist.add(iop, speedarray[iop]);}
       ArrayAdapter<String> speeddataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, speedlist);
       speeddataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       speedspin.setAdapter(speeddataAdapter);
       // The fourth speed entry (index 3) is preselected.
       speedspin.setSelection(3, true);
       //-----   
      if(!BackgroundService.taxis.isEmpty()){
       //create an adapter to describe how the vehicle list items are displayed.
       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,BackgroundService.taxis);
       //set the spinners adapter to the previously created one.
       dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       vehnospinner.setAdapter(dataAdapter);}
      else{Log.w("RashDrive","called again");showToast(getResources().getString(R.string.failedtoloadvehiclelistrdirectingtologin));
      // With no vehicles loaded there is nothing to query, so the user is sent to LoginActivity
      // and both the dialog and the activity close.
      Intent i = new Intent(context, LoginActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(i);showtable.dismiss();finish();}
       //------------------------------------------------------------------------------------------
       if(userprefs.contains(PREF_SUBUSERACCESSALL)){
           // The sub-user limit applies only when PREF_SUBUSERACCESSALL is present and equals "no"
           // in any case. The stored add date then becomes the earliest allowed from time.
           if(userprefs.getString(PREF_SUBUSERACCESSALL, "yes").equalsIgnoreCase("no")){
               String subuserdate = userprefs.getString(PREF_SUBUSERADDDATE, "1/1/1995 0:0:0 AM");
               // The add date is parsed as month/day/year on a 12-hour clock with an AM/PM marker.
               // US locale makes the marker parse in English.
               SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a",Locale.US);
               subuserrestricted = true;
               try {
                   userdate = dateformat.parse(subuserdate);
                   } catch (Exception e1) {e1.printStackTrace();userdate = new Date();}// an unreadable add date restricts from now on
               if(userdate!=null){long millis = userdate.getTime();
               Log.v("Showtable", "millis before="+millis);//rounded up to the next full minute
               // For example, a time 30500 ms past a minute gives addmillis 30500 and adds 29500
               // ms. A time exactly on a minute adds a full 60000 ms.
               long addmillis = millis%60000;millis = millis + (60000-addmillis);
               Log.v("Showtable", "millis after="+millis+" added="+addmillis);
               userdate.setTime(millis);
               // Date's getYear counts from 1900 and getMonth is 0-based like the DatePicker's
               // month, so only the year needs an offset.
               fromdatepick.init(userdate.getYear()+1900, userdate.getMonth(), userdate.getDate(), null);
               fromtimepick.setCurrentHour(userdate.getHours());
               fromtimepick.setCurrentMinute(userdate.getMinutes());
               Log.i("Alltrips", "table subuser date set");}
               else{Log.i("Alltrips", "table subuser date NOT set");}
           }else{subuserrestricted = false;}}
       //-----------------------
       show.setOnClickListener(new OnClickListener() {           
       public void onClick(View v) {
           // A selected entry equal to "-Select-" counts as no vehicle chosen.
           if(vehnospinner.getSelectedItem().equals("-Select-")){showToast(getResources().getString(R.string.plzselectavehicle));}
           else{
               String vehno=vehnospinner.getSelectedItem().toString();
           // DatePicker months are 0-based, hence the +1.
           String fromdate = String.valueOf(fromdatepick.getMonth()+1)+"/"+fromdatepick.getDayOfMonth()+"/"+fromdatepick.getYear();
           String todate = String.valueOf(todatepick.getMonth()+1)+"/"+todatepick.getDayOfMonth()+"/"+todatepick.getYear();
           // getCurrentHour returns 0 to 23 even on a 12-hour display, so the HH pattern below
           // reads it directly. Minutes are not zero-padded, so 9:05 becomes "9:5:00", which
           // SimpleDateFormat's default lenient parsing accepts.
           String fromtime = String.valueOf(fromtimepick.getCurrentHour())+":"+fromtimepick.getCurrentMinute()+":00";
           String totime = String.valueOf(totimepick.getCurrentHour())+":"+totimepick.getCurrentMinute()+":00";
          String speedvalue = speedspin.getSelectedItem().toString();           
          int ii=0;
          SimpleDateFormat smm = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
          // ii stays 0 if either date fails to parse, and a from equal to to also gives 0. Both
          // get the "from cannot be greater" toast; only a from strictly before to goes on.
          try {Date dfrom = smm.parse(fromdate+" "+fromtime);Date dto = smm.parse(todate+" "+totime);ii=dfrom.compareTo(dto);} catch (ParseException e) {e.printStackTrace();}
          if((ii)<0)
          {
              if(subuserrestricted){
                  // ioi <= 0 means the from time is at or after the sub-user's earliest allowed
                  // time. Otherwise the pickers are reset to that time and the query is refused.
                  int ioi=0;try {Date dfrom = smm.parse(fromdate+" "+fromtime);ioi = userdate.compareTo(dfrom);} catch (ParseException e) {e.printStackTrace();}
                  if(ioi<=0){showToast(vehno+", "+speedvalue+","+fromdate+", "+fromtime+", "+todate+", "+totime);
                  // Resetting gotallvalue makes the first reply batch clear old rows. Clearing
                  // dialogonceshow stops later focus changes from finishing the activity.
                  showtable.dismiss();gotallvalue = false;dialogonceshow=false;
                  // The query is one comma-separated string: device id, the $HarshBrake command,
                  // device id again, vehicle, speed, from and to date-times, then the stored user
                  // name followed by ')'. It reaches the service only while bound and connected.
                  sendMessageToService(BackgroundService.device_id+",$HarshBrake,"+BackgroundService.device_id+","+vehno+","+speedvalue+","+fromdate+" "+fromtime+","+todate+" "+totime+","+userprefs.getString(PREF_USERNAME, "")+")");
                  // The loading dialog stays up until the MSG_RASHDRIVEINFO summary dismisses it.
                  loadingg().show();
                  pagellbottom.startAnimation(translateanim);}
                  else{
                  fromdatepick.init(userdate.getYear()+1900, userdate.getMonth(), userdate.getDate(), null);
                  fromtimepick.setCurrentHour(userdate.getHours());
                  fromtimepick.setCurrentMinute(userdate.getMinutes());
                  showToast(getResources().getString(R.string.sorrythisfeatureisnotavailabletoyou));
                  }
              }else{showToast(vehno+", "+speedvalue+","+fromdate+", "+fromtime+", "+todate+", "+totime);
              showtable.dismiss();gotallvalue = false;dialogonceshow=false;
              // Unrestricted users send the same query with no lower bound on the from time.
              sendMessageToService(BackgroundService.device_id+",$HarshBrake,"+BackgroundService.device_id+","+vehno+","+speedvalue+","+fromdate+" "+fromtime+","+todate+" "+totime+","+userprefs.getString(PREF_USERNAME, "")+")");
              loadingg().show();
              pagellbottom.startAnimation(translateanim);}
          } else{
              showToast(getResources().getString(R.string.thedatetimefromcannotbegreater));}
           }
        }
        });    
       return showtable;
   } 
 //-----------------------------------------------------------------------------------------------------
   public Dialog loadingg(){
    
       // Each call builds a new dialog, and the field keeps the latest one so the summary handler
       // dismisses the one shown.
       loading = new Dialog(context,R.style.RunesDialog);
       loading.requestWindowFeature(Window.FEATURE_NO_TITLE);// hide title bar      
       loading.setContentView(R.layout.progressdial);
       return loading;
   }
//--------------------------------------------------------------------------------------------------------------------------------
   private ServiceConnection mConnection = new ServiceConnection() {
       public void onServiceConnected(ComponentName className, IBinder service) {
           if (service != null) {
               Log.v("RashDrive", "Service comnn binder-> not null"+ service);
               // mService wraps the binder so this activity can send one-way messages to the
               // service.
               mService = new Messenger(service);
           } else {
               Log.e("RashDrive", "Service comnn binder-> null");
           }
           Log.i("RashDrive", "mConnection");
           try {
               // Registers mMessenger as replyTo, so the service can deliver MSG_RASHDRIVE, MSG_RASHDRIVEINFO, MSG_SHOWMSG
               // and MSG_RETRYCONN to this activity.
               Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
               msg.replyTo = mMessenger;mService.send(msg);
           } catch (RemoteException e) {
           }
       }
       //------------------------------------------
       public void onServiceDisconnected(ComponentName className) {
           // With mService null, sendMessageToService and the retry button log and skip until the
           // next connection. mIsBound stays true.
           mService = null;
           // -------------------------------------
          
           Log.w("RashDrive","ServiceDisconnected");
          
       }
       
 };
   
           /**
            * Posted 1500 ms after startService in onCreate and in CheckIfServiceIsRunning;
            * onDestroy removes it if it is still pending.
            */
           final Runnable rundelaybind = new Runnable() {public void run() {Log.v("RashDrive", "binding Service");doBindService();} };
           final Handler delaybind = new Handler();
           /**
            * Resets BackgroundService.stopsending to 0. It is posted 5 s after the retry dialog is
            * answered or cancelled.
            */
           final Runnable rundelaysetretryvalue = new Runnable() {public void run() {Log.v("RashDrive", "delay retry set false");BackgroundService.stopsending=0;} };
           /**
            * Hides the progress bar and clears its text; it is posted 3 s after loading completes.
            */
           final Runnable runsetprogressinvisible = new Runnable() {public void run() {  progressbar.setVisibility(View.GONE);progresstext.setText("");progresstext.setVisibility(View.GONE);}};
           final Handler handleprogress = new Handler();
               
           //------------------SERVICE----------------------------------
           private void CheckIfServiceIsRunning() {
               // Makes the same start-or-bind choice as onCreate.
               if (BackgroundService.isRunning()) {
                   Log.v("RashDrive", "binding Service");
                   doBindService();
               }else{
                   Log.v("RashDrive", "Starting Service");
                   startService(backserviceintent);
                   delaybind.postDelayed(rundelaybind, 1500);
               }
           }
           //-------------------------------------------------------------
           private void sendMessageToService(String valuetosend) {
               // A message is logged and dropped unless the activity is both bound and connected;
               // nothing queues a send made before onServiceConnected.
               if (mIsBound) {
                   Log.i("RashDrive", "Sendtoservice misbound true");
                   if (mService != null) {
                       try {
                           Bundle b = new Bundle();
                           b.putString("Sending", valuetosend);
                           // The payload travels under the key "Sending" in a MSG_SENDSTATUS
                           // message.
                           Message msg = Message.obtain(null,BackgroundService.MSG_SENDSTATUS);//sending data
                           msg.setData(b);
                           mService.send(msg);
                           Log.i("RashDrive", "Sendtoservice trying to send");
                       } catch (RemoteException e) {
                           Log.e("RashDrive", "Sending error ->" + e);
                       }
                   } else {Log.w("RashDrive", "Sendtoservice mservice null");}
               }else {Log.w("RashDrive", "Sendtoservice misbound false");}
           }
           //---------------------------------------------------------------------------------------------
           void doBindService() {
               Log.i("RashDrive", "Binding Service");
               // mIsBound is set right after the bind request, before the connection callback has
               // run.
               bindService(backserviceintent, mConnection, Context.BIND_AUTO_CREATE);mIsBound = true;
           }
           //---------------------------------------
           void doUnbindService() {
               // MSG_UNREGISTER_CLIENT carries the same replyTo Messenger that was used to
               // register. The binding is then released and mIsBound cleared, so a second call
               // does nothing.
               if (mIsBound) {
                   if (mService != null) {
                       try {
                           Message msg = Message.obtain(null,BackgroundService.MSG_UNREGISTER_CLIENT);
                           msg.replyTo = mMessenger;mService.send(msg);
                       } catch (RemoteException e) {}
                   }
                   Log.i("RashDrive", "UnBinding Service");
                   unbindService(mConnection);mIsBound = false;
               }
           }//-----------------------------------------------------------------------------------------------------------------------
           /**
            * Builds the connection retry dialog. retryshowing is set while it exists and cleared
            * by either button or by cancelling it (back key, outside touch).
            */
           public Dialog CreateAlertRetryNW(String title,String message) {
               final Dialog retryconn=new Dialog(context,R.style.RunesDialog);
               retryconn.setContentView(R.layout.retrydialog);
               WindowManager.LayoutParams lp = retryconn.getWindow().getAttributes();
               int shorterside;
               // The width is the shorter display side less a sixth, so it fits in either
               // orientation: 720 x 1280 gives 720 - 120 = 600 px.
               if(Measuredwidth<=Measuredheight){shorterside=Measuredwidth;}else{shorterside=Measuredheight;}
               lp.width=shorterside-shorterside/6;
               retryconn.getWindow().setAttributes(lp);
               retryshowing=true;
               retryconn.setTitle(title);
               Button cancel = (Button) retryconn.findViewById(R.id.conncancelbut);
               Button retry = (Button) retryconn.findViewById(R.id.connretrybut);
               TextView mmssg = (TextView) retryconn.findViewById(R.id.connrertytext);
               mmssg.setText(message);
               retry.setOnClickListener(new OnClickListener() {
                   public void onClick(View v) {
                       // Retry dismisses the dialog and sends MSG_RETRYCONN. The stopsending reset
                       // is scheduled only if that send does not throw.
                       retryconn.dismiss();
                       showToast(getResources().getString(R.string.connecting));
                       retryshowing=false;
                       if (mIsBound) {Log.i("RashDrive", "Sendtoservice misbound true");
                           if (mService != null) {
                               try {
                                   Message msg = Message.obtain(null,BackgroundService.MSG_RETRYCONN);
                                   mService.send(msg);
                                   Log.i("RashDrive", "Sendtoservice trying to send retry conn");
                                   Handler delayretryset = new Handler();delayretryset.postDelayed(rundelaysetretryvalue, 5000);//to set stopsending to 0
                               } catch (RemoteException e) {Log.e("RashDrive", "retry Sending error ->" + e);}
                           } else {Log.w("RashDrive", "Sendtoservice mservice null");}
                       }else {Log.w("RashDrive", "Sendtoservice misbound false");}
                   }
               });
               cancel.setOnClickListener(new OnClickListener() {
                   public void onClick(View v) {
                       // Cancel does not contact the service; it only schedules the stopsending
                       // reset and clears retryshowing.
                       Handler delayretryset = new Handler();delayretryset.postDelayed(rundelaysetretryvalue, 5000);//to set stopsending to 0
                       retryconn.dismiss();retryshowing=false;
                   }
               });
               retryconn.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       // Cancelling does what Cancel does.
                       Handler delayretryset = new Handler();delayretryset.postDelayed(rundelaysetretryvalue, 5000);//to set stopsending to 0
                       retryshowing=false;
                   }
               });
                 return retryconn;
           }//-----------------------------------------------------------------------------------------------------------------------      
}
