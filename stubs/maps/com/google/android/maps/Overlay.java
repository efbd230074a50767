// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// a layer drawn over the map that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
