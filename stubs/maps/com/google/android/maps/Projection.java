// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// Web-Mercator projection of a world 256 * 2^zoom pixels wide, the map's centre at the view's centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Projection is a concrete class here, bound to one MapView, whereas the Maps add-on declares
 * Projection as an interface that MapView.getProjection() returns.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getController().zoom);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize();
	}

	private double worldY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getController().center;
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - worldX(center.getLongitudeE6() / 1E6) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - worldY(center.getLatitudeE6() / 1E6) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getController().center;
		double wx = worldX(center.getLongitudeE6() / 1E6) + x - mapView.getWidth() / 2.0;
		double wy = worldY(center.getLatitudeE6() / 1E6) + y - mapView.getHeight() / 2.0;
		double longitude = wx / worldSize() * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}
