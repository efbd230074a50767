/*
 * Draws the current position on a MapView as a translucent filled circle with an outline, its
 * radius given in metres, plus the default marker at its centre. setCurrentLocation stores the
 * values, builds a Location and calls populate, which asks size() and createItem for the single
 * marker item. draw converts the radius from metres to pixels by measuring how many pixels 0.01
 * degrees of longitude spans at the stored point.
 */
package jp.peldeno.maplerecorder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

/*
	機能概要->	：MapView上に現在地を表示
*/

public class Overlay_Circle extends ItemizedOverlay<OverlayItem> {
	private Location	currentLocation;
	private float		fRadius			= 0;
	private int			nAzimuth		= 0;
	private double		dLatitude		= 0;
	private double		dLongitude		= 0;
	public Overlay_Circle(Drawable defaultMarker) {
		super(defaultMarker);
	}
	@Override
	protected OverlayItem createItem(int i) {
		// Map points use integer microdegrees, so degrees are multiplied by 1E6 and truncated.
		GeoPoint gp = new GeoPoint(
				(int) (currentLocation.getLatitude() * 1E6),
				(int) (currentLocation.getLongitude() * 1E6));
		return (new OverlayItem(gp, null, null));
	}
	@Override
	public int size() {
		// currentLocation is set by setCurrentLocation; until then size() stays 0 and no marker item
		// is made.
		if (currentLocation == null) {
            return 0;
		}
		else {
            return 1;
		}
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			// 経度0.01度分の距離とピクセル数から半径の描画サイズを求める
			float[] distance = new float[1];
			// Worked number: near the equator 0.01° of longitude is about 1113 m; if it spans 50
			// px, a 100 m radius becomes 100 × 50 / 1113 ≈ 4.5 px.
			double testLongitude = dLongitude + 0.01;
			Location.distanceBetween(dLatitude, dLongitude, dLatitude, testLongitude, distance);
			GeoPoint gp = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));
			GeoPoint gpTest = new GeoPoint(gp.getLatitudeE6(), (int) (testLongitude * 1E6));
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(gp, null);
			Point pointTest = projection.toPixels(gpTest, null);
			int measure = Math.abs(point.x - pointTest.x);
			// When 0.01° falls within one pixel at low zoom, the circle is skipped and only the
			// marker is drawn.
			if (measure > 0)
			{
				float	fRate = fRadius * measure / distance[0];
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(0x22, 0x33, 0x99, 0xFF));
				canvas.drawCircle(point.x, point.y, fRate, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.argb(0xAA, 0x00, 0x66, 0xFF));
				canvas.drawCircle(point.x, point.y, fRate, paint);
			}
			// The marker is drawn only in the non-shadow pass, so it has no shadow.
			super.draw(canvas, mapView, shadow);
		}
	}
	public void setCurrentLocation(float radius,int azimuth,double latitude,double longitude) {
		fRadius			= radius;
		nAzimuth		= azimuth;
		dLatitude		= latitude;
		dLongitude		= longitude;
		// Built with an empty provider name; only latitude and longitude are used by createItem.
		currentLocation	= new Location("");
		currentLocation.setLatitude(latitude);
		currentLocation.setLongitude(longitude);
		// Must come after currentLocation is set, because populate reads size() and createItem.
		populate();
	}
}
