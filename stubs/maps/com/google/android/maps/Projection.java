// Stand-in for the Google Maps v1 class Projection, written for this app.
package com.google.android.maps;

import android.graphics.Point;

/** Linear projection: 256 * 2^zoom / 360 pixels per degree on both axes, map centre at the view's centre. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = 256 * Math.pow(2, mapView.zoom) / 360 / 1E6;
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}
}
