// Stand-in for the Google Maps v1 class MapView, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Draws a plain background, then its overlays, then its child views placed at their GeoPoints. */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Empty here, so no zoom buttons appear; in Maps v1 this turns on the built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Also a no-op, unlike Maps v1, which shows the zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(90, 110, 80) : Color.rgb(235, 230, 220));
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, true);
		}
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** Offers the event to the overlays, topmost first, and keeps the gesture. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTouchEvent(event, this)) {
				break;
			}
		}
		// Touches never pan or zoom the map in this stub, unlike the Maps v1 MapView.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/** Centres each child on its GeoPoint (only CENTER alignment is used). */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			projection.toPixels(((LayoutParams) child.getLayoutParams()).point, pt);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(pt.x - w / 2, pt.y - h / 2, pt.x - w / 2 + w, pt.y - h / 2 + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int CENTER = 17;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
