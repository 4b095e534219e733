/*
 * Shows one vehicle position on a MapView, read from the intent's lonn and latt extras, with a
 * marker that pops up speed and location when tapped. onCreate decodes the extras, stores the
 * point in the static p, oldp and pt, centers the map at zoom 16 and adds a SitesOverlay. The
 * overlay's constructor reads p, so p must be set first. Touching the map reveals a return button
 * that hides itself three seconds after the last touch-up or press; pressing it recenters the map
 * on the original point. Without extras only a message dialog appears, and its OK closes the
 * activity.
 */
package com.sollatec.vts.roadmaster_new;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OnlyMapActivity extends MapActivity
{
	private com.google.android.maps.MapView map = null;
	MapController mc;
	/**
	 * Shared with SitesOverlay; cleared at each onCreate so a point from an earlier launch is not
	 * reused.
	 */
	static GeoPoint p,oldp,pt;
	
	SitesOverlay ssol;
	Drawable marker;
	Context context;
	Vibrator vibe;
	ImageButton goback;
	boolean hideshow,gotdetail;
	Animation fadeAnimation ;
	Dialog showmsgg;
	/**
	 * type picks the extras read: 0 and 2 use speed, 1 uses speedto and speedfrom.
	 */
	int elon=0,elat=0,type=0;
	String speed="",location="",speedto="",speedfrom="";
	int Measuredwidth = 0;
	int Measuredheight = 0;
	TextView mapheading;
	Button back;
    Handler hideback=new Handler();
    /**
     * Posted with a three-second delay; every repost first removes the pending one, so only the
     * latest touch counts.
     */
    Runnable runnhide=new Runnable() {
		
		@Override
		public void run() {
			hideshow=false;
			goback.setVisibility(View.INVISIBLE);
		}
	};
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		oldp=null;
		pt=null;
		p=null;
	
		setContentView(R.layout.onlymap);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		TextView titlebar=(TextView)findViewById(R.id.titlebartitle);
    	titlebar.setText(getResources().getString(R.string.title_activity_main)+" v"+BackgroundService.versionname);
    	titlebar.setSelected(true);
		context=this;
		
		map = (com.google.android.maps.MapView)findViewById(R.id.map_view);
		mapheading=(TextView)findViewById(R.id.onlymaptexthead);
		mc=map.getController();
		vibe=(Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);
		back=(Button)findViewById(R.id.mapback);
		goback=(ImageButton)findViewById(R.id.goback);
		
		goback.setVisibility(View.INVISIBLE);
		hideshow=false;
		fadeAnimation = AnimationUtils.loadAnimation(context,R.anim.showalpha);
		
		
		Intent intent = getIntent();
		
		if(intent.getExtras()!=null)
		{
		// Appending an empty string turns a missing extra into the text null, which parseDouble
		// rejects, so both extras are expected to be numeric strings.
		elon=getconvertedval(intent.getStringExtra("lonn")+"");
		elat=getconvertedval(intent.getStringExtra("latt")+"");
		String heading=intent.getStringExtra("heading");
		type=intent.getIntExtra("type", 0);
		if (type==0 || type==2) 
		{
			speed=intent.getStringExtra("speed");
		}
		else if(type==1)
		{
			speedto=intent.getStringExtra("speedto");
			speedfrom=intent.getStringExtra("speedfrom");
		}
		location=intent.getStringExtra("location");
		gotdetail=true;
				
		p = new GeoPoint(elat, elon);
		mapheading.setText(heading);
		
		if (type==2)
		{
			// For type 2 the status extra chooses the marker: the text true, in any letter case,
			// gives green; anything else, including null, gives red.
			boolean stat=Boolean.parseBoolean(intent.getStringExtra("status"));
			if (stat) 
			{
			marker= getResources().getDrawable(R.drawable.sgreenb);		
			}
			else
			{
				marker= getResources().getDrawable(R.drawable.sredb);
			}
		}
		else {
		marker= getResources().getDrawable(R.drawable.sredb);
		}
		// Bounds are set before the overlay first uses the drawable; draw later recenters them
		// with boundCenter.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),marker.getIntrinsicHeight());
		pt=oldp=p;
		 
		mc.animateTo(p);
		mc.setZoom(16);
		map.invalidate();
		ssol=new SitesOverlay(marker, false);
		map.getOverlays().add(ssol);
		}
		else
		{
			Showmsg(getResources().getString(R.string.locationdatanotloaded),true).show();
			gotdetail=false;
		}
		map.setBuiltInZoomControls(true);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				vibe.vibrate(10);
				finish();
				
			}
		});
		goback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				vibe.vibrate(10);
				hideback.removeCallbacks(runnhide);
				// Pressing return restarts the hide timer just as a touch-up does.
				hideback.postDelayed(runnhide, 3000);
				ssol.callinggoback();
				
			}
		});
		
	}
	  // converts degrees to microdegrees for GeoPoint
	  int getconvertedval(String l)
     {
	     int straigh=0;
	     // Scales degrees to the integer microdegrees GeoPoint expects, so 12.3456789 becomes
	     // 12345678; the cast truncates toward zero.
	     double dl=Double.parseDouble(l);
		 dl=dl*1000000;
		 straigh= (int)dl;
	     return straigh;
     }
	@Override
	protected boolean isRouteDisplayed() {
		
		return false;
	}
	private class SitesOverlay extends ItemizedOverlay<OverlayItem>
	{
		private Drawable marker=null;
		boolean movable=false;
		List<OverlayItem> items=null;
		OverlayItem myLoc=null;
		public SitesOverlay(Drawable marker,boolean move)
		{
			super(marker);
			
			this.marker=marker;
			movable=move; 
			items=new ArrayList<OverlayItem>();
			  myLoc=new OverlayItem(p, getResources().getString(R.string.vehicleslocation)
				, "");
			  items.add(myLoc);
			 populate();
		}
		@Override
		protected OverlayItem createItem(int i) {
			
			return(items.get(i));
		}
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView)
		{
			// Down shows the return button and fades it in only when it was hidden; up restarts
			// the hide timer and tests the touch against each item.
			boolean handled=false;
			int action = event.getAction();
			int xx = (int) event.getX();
			int yy = (int) event.getY();
			
			if (action==MotionEvent.ACTION_DOWN) 
			{
				
				goback.setVisibility(View.VISIBLE);
				
				if (!hideshow) 
				{
					goback.startAnimation(fadeAnimation);				
					
					
				}
			
				hideshow=true;
			
				
			}
			if (action==MotionEvent.ACTION_UP) 
			{
				hideback.removeCallbacks(runnhide);
				hideback.postDelayed(runnhide, 3000);
			Iterator<OverlayItem> iterat=items.iterator();
			while(iterat.hasNext())
			{
				OverlayItem nextval=iterat.next();
				
				
				Point itemPoint=new Point();
				itemPoint.x=0;
				itemPoint.y=0;
				Log.w("MAp touch", nextval.toString()+" "+nextval.getPoint());
				map.getProjection().toPixels(nextval.getPoint(), itemPoint);
				
				// hitTest takes coordinates relative to the item's screen point, so the touch is
				// offset by the projected position; the first hit shows the details and stops the
				// search.
				if(hitTest(nextval, marker, xx-itemPoint.x, yy-itemPoint.y))
				{
					
					
					
					// Same type split as onCreate: any type other than 0 and 2 shows the from and
					// to speeds.
					if (type==0 || type==2) 
					{
					showToast(getResources().getString(R.string.speed)+": "+speed+" "+getResources().getString(R.string.kmph)+"\n"+
							getResources().getString(R.string.location)+": "+location);
					}
					else
					{
						showToast(getResources().getString(R.string.speedto)+": "+speedto+" "+getResources().getString(R.string.kmph)+"\n"+
								getResources().getString(R.string.speedfrom)+": "+speedfrom+" "+getResources().getString(R.string.kmph)+"\n"+
								getResources().getString(R.string.location)+": "+location);
					}
					
					vibe.vibrate(15);
				
					break;
				}
				
			}
			}	
				// The touch is always passed on so map panning still works; the result is whatever
				// the superclass reports.
				handled|=super.onTouchEvent(event, mapView);
			
			 return handled;
		}
		@Override
		public void draw(Canvas canvas, MapView mapView,
		            boolean shadow) 
		{
		        // Passes false for shadow on every call, so the marker is drawn without a shadow.
		        super.draw(canvas, mapView, false);
		       
		        boundCenter(marker);
		        
		}
	
		public int size() {
			
			return items.size();
		}
		public void callinggoback()
		{
			
		    	// Resets pt to oldp, the point taken from the intent, and animates back to it.
		    	pt =oldp;
		    
				mc.animateTo(pt);
				map.invalidate();
			
		}

	}	
/**
 * close decides whether OK also finishes the activity; onCreate passes true when no location data
 * arrived.
 */
public Dialog Showmsg(String message,final boolean close)
	{
	
		showmsgg=new Dialog( context,R.style.RunesDialog);
		showmsgg.requestWindowFeature(Window.FEATURE_NO_TITLE);
  	  showmsgg.setContentView(R.layout.showmsgdial);
  	  Button ok=(Button)showmsgg.findViewById(R.id.showmsgokbut);
  	  
  	  TextView mmssg=(TextView) showmsgg.findViewById(R.id.showmsgtxt);
  	  mmssg.setText(message);
  	ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (close) 
				{

					showmsgg.dismiss();
					finish();
				}
				else
				{
					showmsgg.dismiss();
				}
				
				
			}
		});
  	 return showmsgg;
	}
	public void showToast(String msg)   // to show toast
    {
    	    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    	
    }
}
