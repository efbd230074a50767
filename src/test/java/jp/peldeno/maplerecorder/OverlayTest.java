/*
 * Robolectric tests of the three map overlays on a 200x200 MapView centred on 0,0 at zoom 18.
 * Overlay_Location icons are set, added, tapped, removed and cleared. Overlay_Circle draws its
 * marker and an accuracy circle. Overlay_CrossHair moves to a tap and reports the point. Each test
 * compares pixels of RecorderTest.draw's rendering against the background colour and collects tap
 * callbacks in taps.
 */
package jp.peldeno.maplerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the overlays on a 200x200 map centred on 0,0 at zoom 18
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	/**
	 * The colour of an empty map in these renderings; a pixel of this colour means nothing was
	 * drawn there.
	 */
	static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xD8);
	Context context = RuntimeEnvironment.getApplication();
	MapView map;
	List<Object> taps = new ArrayList<Object>();

	@Before
	public void map() {
		map = new MapView(context, "");
		map.layout(0, 0, 200, 200);
		map.getController().setZoom(18);
		// Centring 0,0 puts it at pixel 100,100, the reference for every pixel position below.
		map.getController().animateTo(new GeoPoint(0, 0));
	}

	Bitmap square(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	void tap(int x, int y) {
		// A single ACTION_UP at x,y is what these tests use as a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void locationIconsAreSetAddedTappedRemovedAndCleared() {
		Overlay_Location icons = new Overlay_Location(new BitmapDrawable(context.getResources(), square(10, Color.RED)), context) {
			@Override
			public void onTapIconItem(OverlayItem item) {
				taps.add(item);
			}
		};
		map.getOverlays().add(icons);
		// The point 50 px left of the centre, so an icon there is drawn around x 50.
		GeoPoint west = map.getProjection().fromPixels(50, 100);
		icons.setIcon(new GeoPoint(0, 0), "");
		icons.addIcon(west, "");
		icons.addIcon(new GeoPoint(0, 0), "");
		// Sampled 5 px above each point, inside the 10 px icon.
		assertEquals(Color.RED, RecorderTest.draw(map).getPixel(100, 95));
		assertEquals(Color.RED, RecorderTest.draw(map).getPixel(50, 95));

		tap(50, 95);
		assertEquals(1, taps.size());
		// The tap at the west icon reports that item, whose point is the very GeoPoint object that
		// was added.
		assertSame(west, ((OverlayItem) taps.get(0)).getPoint());

		// Index 0 is the west icon here: after removing it, only the centre is still drawn.
		icons.removeIcon(0);
		assertEquals(BACKGROUND, RecorderTest.draw(map).getPixel(50, 95));
		assertEquals(Color.RED, RecorderTest.draw(map).getPixel(100, 95));
		icons.clearIcon();
		assertEquals(BACKGROUND, RecorderTest.draw(map).getPixel(100, 95));
	}

	@Test
	public void circleDrawsItsMarkerAndTheAccuracyRadiusAtThePosition() {
		BitmapDrawable marker = new BitmapDrawable(context.getResources(), square(6, Color.BLUE));
		marker.setBounds(-3, -3, 3, 3);
		Overlay_Circle circle = new Overlay_Circle(marker);
		map.getOverlays().add(circle);
		// 50 m at the equator is about 84 px at zoom 18
		circle.setCurrentLocation(50f, 0, 0.0, 0.0);
		Bitmap drawn = RecorderTest.draw(map);
		// The marker covers the centre. 70 px east is inside the roughly 84 px radius with a
		// bluish fill, while 90 px east is outside and untouched.
		assertEquals(Color.BLUE, drawn.getPixel(100, 100));
		int inside = drawn.getPixel(170, 100);
		assertNotEquals(BACKGROUND, inside);
		assertTrue(Color.blue(inside) > Color.red(inside));
		assertEquals(BACKGROUND, drawn.getPixel(190, 100));
	}

	@Test
	public void crossHairMovesToTheTappedPointAndReportsIt() {
		// The cross hair starts at 0,0, the map's centre.
		map.getOverlays().add(new Overlay_CrossHair(square(10, Color.GREEN), new GeoPoint(0, 0), context) {
			@Override
			public void onTapCrossHair(GeoPoint gp) {
				taps.add(gp);
			}
		});
		assertEquals(Color.GREEN, RecorderTest.draw(map).getPixel(100, 100));
		tap(40, 150);
		GeoPoint p = (GeoPoint) taps.get(0);
		// 40,150 lies left of and below the centre, so both latitude and longitude are negative.
		assertTrue(p.getLatitudeE6() < 0 && p.getLongitudeE6() < 0);
		Bitmap drawn = RecorderTest.draw(map);
		assertEquals(Color.GREEN, drawn.getPixel(40, 150));
		// The cross hair is redrawn only at the tap; the centre shows background again.
		assertEquals(BACKGROUND, drawn.getPixel(100, 100));
	}
}
