/*
 * Watches connectivity broadcasts and, while the background service has a context, compares the
 * active network's type with BackgroundService.prevnetwork. A different type sets
 * BackgroundService.serviceconnectionchanged for the service to act on. No active network, or a
 * prevnetwork of -10, leaves the flag untouched.
 */
package com.sollatec.vts.roadmaster_new;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {

// flags the background service when the active network type differs from the previous one
	@Override
	public void onReceive(Context context, Intent intent) {
		if(BackgroundService.context!=null)
			{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetInfo!=null)
			{
			// While prevnetwork holds -10 no comparison is made and the flag is left as it is.
			if(BackgroundService.prevnetwork!=(-10))
			{
				if(BackgroundService.prevnetwork==activeNetInfo.getType())
		    	{
		    		Log.i("Connectchange", "same nett type");
		    	}
		    	else
		    	{
		    		Log.w("Connectchange", "SET SERVICECONNCHANGED = true");
		    		BackgroundService.serviceconnectionchanged=true;
		    		
		    	}
		    }
			}
		}
		else
		{
			Log.w("VTS connchange receiver", "Backservice context null");
		}
	}
}
