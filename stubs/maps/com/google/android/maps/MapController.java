// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// keeps the map's centre and zoom level.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Takes any level, while the add-on clamps it.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.invalidate();
		return zoom;
	}

	// Centres the map on the point at once; no animation is played.
	public void animateTo(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}
}
