/*
 * Robolectric tests of Activity_Recorder as a whole, launched through RecorderStart with mounted
 * storage, an accelerometer and GPS. The content layers are picked by position, so the casts
 * depend on their order. The static helpers fix, shake, touch and draw feed in location and sensor
 * events, touches and renderings, and CameraTest and OverlayTest use them too. The tests follow a
 * fix to the map, markers, track and camera; a shake to the caution and graph; button touches to
 * recording and the gallery; and back to the exit dialog. They also check devices started on
 * resume and released on pause.
 */
package jp.peldeno.maplerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	Activity_Recorder activity;
	ViewGroup content;
	View_Camera camera;
	MapView mapView;
	View_Graph graph;
	View_Operation operation;
	SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

	@Before
	public void launch() {
		activity = RecorderStart.launch();
		content = activity.findViewById(android.R.id.content);
		// The layer order is camera, an invisible layer, a LinearLayout holding the map, the
		// graph, then the operation buttons; moving a layer breaks every index here.
		camera = (View_Camera) content.getChildAt(0);
		mapView = (MapView) ((LinearLayout) content.getChildAt(2)).getChildAt(0);
		graph = (View_Graph) content.getChildAt(3);
		operation = (View_Operation) content.getChildAt(4);
	}

	static void fix(LocationManager locationManager, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		// Idling the main looper delivers anything the fix posted before the caller checks the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void shake(SensorManager sensorManager, float x, float y, float z) {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The event goes to every accelerometer listener registered with the shadow manager,
		// including the activity's.
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static Bitmap draw(View view) {
		// Renders at the view's laid-out size, so the view must already have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void startShowsTheLayersAndResumeStartsTheDevices() {
		assertEquals(5, content.getChildCount());
		assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());
		assertEquals(2, mapView.getOverlays().size());
		assertEquals(280, mapView.getWidth());
		// Resume has registered exactly one sensor listener and one GPS listener.
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// the Gallery button at the top left, the Rec button under it
		Bitmap buttons = draw(operation);
		// The buttons are checked by colour: blue for Gallery at 80,20 and red for Rec at 80,180.
		assertEquals(Color.rgb(0x10, 0x40, 0xC0), buttons.getPixel(80, 20));
		assertEquals(Color.rgb(0xD0, 0x10, 0x10), buttons.getPixel(80, 180));

		// Creating the surface opens the camera, so pause has a device to release.
		camera.surfaceCreated(camera.getHolder());
		Camera device = ReflectionHelpers.getField(camera, "camera");
		shadowOf(Looper.getMainLooper()).idle();
		// Pause unregisters both listeners, releases the camera and clears the keep-screen-on
		// flag.
		activity.onPause();
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(device).isReleased());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void gpsFixCentresTheMapMovesTheMarkerAndGrowsTheTrack() {
		Overlay_Location track = (Overlay_Location) mapView.getOverlays().get(0);
		Overlay_Location position = (Overlay_Location) mapView.getOverlays().get(1);
		// 21 fixes, each 0.001 degrees further north; the last is 35.02, 139.5.
		for (int i = 0; i < 21; i++) {
			fix(locationManager, 35.0 + i * 0.001, 139.5);
		}
		GeoPoint last = new GeoPoint(35020000, 139500000);
		// The latest fix is drawn at x 140, half the 280 px map width, and at mid-height, so the
		// map is centred on it.
		assertEquals(new Point(140, mapView.getHeight() / 2), mapView.getProjection().toPixels(last, null));
		assertEquals(1, position.size());
		assertEquals(35020000, position.createItem(0).getPoint().getLatitudeE6());
		// The track holds 20 items, and its oldest is the second fix at 35.001, while the position
		// overlay holds only the latest fix.
		assertEquals(20, track.size());
		assertEquals(35001000, track.createItem(0).getPoint().getLatitudeE6());
		// The camera keeps the latest position, the one CameraTest finds in the frames' EXIF.
		assertEquals(35.02, camera.dLatitude, 1e-9);
		assertEquals(139.5, camera.dLongitude, 1e-9);
		// the own-position marker (blue) is drawn over the track marker (red)
		assertEquals(Color.rgb(0x00, 0x40, 0xFF), draw(mapView).getPixel(140, mapView.getHeight() / 2 - 10));
	}

	@Test
	public void shakeBeyondTheSensitivityRaisesTheCaution() {
		// A reading of 10, -20, 9.8 stays below the sensitivity, while 0, -26, 0 goes beyond it.
		shake(sensorManager, 10f, -20f, 9.8f);
		assertFalse(camera.isCaution());
		shake(sensorManager, 0f, -26f, 0f);
		assertTrue(camera.isCaution());

		Bitmap screen = draw(operation);
		// During a caution the Gallery button is not drawn; its pixel is fully transparent.
		assertEquals(0, screen.getPixel(80, 20));
		assertEquals(Color.rgb(0xE0, 0x00, 0x00), screen.getPixel(360, 290));
		List<?> samples = ReflectionHelpers.getField(graph, "sensorAcceleroMeter");
		assertEquals(2, samples.size());
		assertEquals(false, ReflectionHelpers.getField(samples.get(0), "bCaution"));
		assertEquals(true, ReflectionHelpers.getField(samples.get(1), "bCaution"));
		// The graph keeps one sample per event, each with its caution flag. Its stored fy is -78
		// for a raw reading of -26, three times the value.
		assertEquals(-78f, (float) ReflectionHelpers.getField(samples.get(1), "fy"), 0f);
	}

	@Test
	public void noCautionWhileRecording() {
		camera.setRecord(true);
		shake(sensorManager, 30f, 0f, 0f);
		// While recording, even a reading of 30 raises no caution, and the graph sample is not
		// flagged.
		assertFalse(camera.isCaution());
		List<?> samples = ReflectionHelpers.getField(graph, "sensorAcceleroMeter");
		assertEquals(false, ReflectionHelpers.getField(samples.get(0), "bCaution"));
	}

	@Test
	public void recButtonStartsARecordingOnlyWhenReleasedOnIt() {
		touch(operation, MotionEvent.ACTION_DOWN, 80, 240);
		touch(operation, MotionEvent.ACTION_MOVE, 400, 240);
		touch(operation, MotionEvent.ACTION_UP, 400, 240);
		// A press on Rec that is dragged off and released at 400,240 does not start a recording.
		assertFalse(camera.isRecord());

		touch(operation, MotionEvent.ACTION_DOWN, 80, 240);
		touch(operation, MotionEvent.ACTION_UP, 80, 240);
		assertTrue(camera.isRecord());
		// Pressing and releasing on Rec starts recording without starting any other activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void galleryButtonOpensTheBackupFolderAndStopsTheCamera() {
		camera.surfaceCreated(camera.getHolder());
		Camera device = ReflectionHelpers.getField(camera, "camera");
		touch(operation, MotionEvent.ACTION_DOWN, 80, 80);
		touch(operation, MotionEvent.ACTION_UP, 80, 80);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_Gallery.class.getName(), intent.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/jp.peldeno.maplerecorder/backup",
				intent.getStringExtra("jp.peldeno.maplerecorder.GallerySelectDirectory"));
		// The camera is released before the gallery opens.
		assertTrue(shadowOf(device).isReleased());
	}

	@Test
	public void backAsksBeforeExiting() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.wanttoexit), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's button handler runs through the main looper, so idling is needed before
		// checking the result; the negative button keeps the activity running.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button finishes the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
