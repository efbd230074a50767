// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// a position in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int nLatitudeE6;
	private final int nLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		nLatitudeE6 = latitudeE6;
		nLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return nLatitudeE6;
	}

	public int getLongitudeE6() {
		return nLongitudeE6;
	}
}
