// Stand-in for the Google Maps v1 class MyLocationOverlay, written for this app.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	/**
	 * Ignores its arguments and never shows a location, unlike Maps v1.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
