// Stand-in for the Google Maps v1 class MapActivity, written for this app.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
