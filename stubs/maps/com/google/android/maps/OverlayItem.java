// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// one marked point of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	// Title and snippet are not shown by this stand-in.
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
