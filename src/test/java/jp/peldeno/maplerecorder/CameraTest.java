/*
 * Robolectric tests of View_Camera's frame recording. Frames pushed through the shadow camera's
 * preview callback are stored as JPEGs in the .tmp folder under external storage, and each carries
 * the latest GPS fix in its EXIF. The tests check several things: the folder keeps the newest 30
 * frames; after a shake raises the caution, frames run on to 80 and then move together into a
 * folder under backup; a new View_Camera trims leftover files; and a preview size suited to the
 * surface is chosen. open must run before frames, because frames reads the device that open
 * stores.
 */
package jp.peldeno.maplerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	Activity_Recorder activity;
	View_Camera camera;
	Camera device;
	File tmp;

	@Before
	public void launch() {
		activity = RecorderStart.launch();
		// The private viewCamera field is read by reflection. It is null when the view could not
		// be created, as the failing-surface test shows.
		camera = ReflectionHelpers.getField(activity, "viewCamera");
		tmp = new File(Environment.getExternalStorageDirectory(), "jp.peldeno.maplerecorder/.tmp");
	}

	// Opens the camera on the surface, offering these preview sizes.
	void open(int width, int height, int... sizes) {
		// These callbacks are called directly. After surfaceCreated, the view's private camera
		// field holds the opened device.
		camera.surfaceCreated(camera.getHolder());
		device = ReflectionHelpers.getField(camera, "camera");
		Camera.Parameters parameters = device.getParameters();
		ShadowCamera.ShadowParameters shadow = shadowOf(parameters);
		// Clears the shadow's default sizes so that only the given pairs are offered. sizes holds
		// width,height pairs, so its length must be even.
		shadow.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) {
			shadow.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		device.setParameters(parameters);
		// surfaceChanged receives the surface size, from which the view picks its preview size and
		// starts the preview.
		camera.surfaceChanged(camera.getHolder(), 0, width, height);
	}

	// One NV21 frame of the preview size, a millisecond after the last.
	void frames(int count) throws InterruptedException {
		Camera.Size size = device.getParameters().getPreviewSize();
		for (int i = 0; i < count; i++) {
			// Keeps each frame at least a millisecond after the previous one, matching the
			// millisecond resolution of Common.getNowDate.
			Thread.sleep(1);
			// NV21 uses 12 bits per pixel: a full Y plane plus a half-size VU plane. A 64x48 frame
			// therefore needs 64*48*3/2 = 4608 bytes.
			byte[] data = new byte[size.width * size.height * 3 / 2];
			Arrays.fill(data, (byte) (40 + i));
			shadowOf(device).invokePreviewCallback(data);
		}
	}

	static String[] names(File dir) {
		String[] names = dir.list();
		// File.list returns names in no set order, so they are sorted; the last name is then read
		// as the newest frame.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void framesAreSavedWithTheFixAndTheRingKeepsTheNewest30() throws Exception {
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		RecorderTest.fix(locationManager, 35.681236, 139.767125);
		open(320, 240, 64, 48, 32, 24);
		frames(1);
		File first = tmp.listFiles()[0];
		// With a 320x240 surface and 64x48 and 32x24 on offer, the frame comes out 64 wide.
		assertEquals(64, BitmapFactory.decodeFile(first.getPath()).getWidth());
		float[] latLong = new float[2];
		assertTrue(new ExifInterface(first.getPath()).getLatLong(latLong));
		assertEquals(35.681236f, latLong[0], 1e-5f);
		assertEquals(139.767125f, latLong[1], 1e-5f);

		RecorderTest.fix(locationManager, -33.856784, -151.215297);
		// This makes 35 frames in all, so the five oldest, including the first, are dropped, and
		// the newest carries the second fix.
		frames(34);
		String[] kept = names(tmp);
		assertEquals(30, kept.length);
		File newest = new File(tmp, kept[29]);
		new ExifInterface(newest.getPath()).getLatLong(latLong);
		assertEquals(-33.856784f, latLong[0], 1e-5f);
		assertEquals(-151.215297f, latLong[1], 1e-5f);
		assertFalse(Arrays.asList(kept).contains(first.getName()));

		// the oldest frame is gone (its write failed, say): the ring still keeps 30
		assertTrue(new File(tmp, kept[0]).delete());
		frames(3);
		// The 29 remaining files plus 3 new frames are trimmed back to 30, which works only if the
		// trim counts the files actually on disk.
		assertEquals(30, tmp.list().length);
	}

	@Test
	public void afterACautionFramesGoOnTo80AndMoveToTheBackup() throws Exception {
		open(64, 48, 64, 48);
		frames(40);
		String[] before = names(tmp);
		RecorderTest.shake(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class), 30f, 0f, 0f);
		// 40 frames trimmed to 30, plus 49 after the shake, gives 79. While the caution holds,
		// nothing is trimmed.
		frames(49);
		assertEquals(79, tmp.list().length);
		assertTrue(camera.isCaution());

		// The 80th frame completes the set: all 80 move into one backup folder, .tmp is emptied
		// and the caution clears.
		frames(1);
		File[] backups = new File(tmp.getParentFile(), "backup").listFiles();
		assertEquals(1, backups.length);
		String[] saved = names(backups[0]);
		assertEquals(80, saved.length);
		// The first 30 saved frames are exactly the ring's contents at the moment of the shake.
		assertArrayEquals(before, Arrays.copyOf(saved, 30));
		assertEquals(0, tmp.list().length);
		assertFalse(camera.isCaution());

		// After the backup the ordinary 30-frame ring applies again.
		frames(31);
		assertEquals(30, tmp.list().length);
	}

	@Test
	public void aNewCameraTrimsTheOlderFramesTo30() throws Exception {
		// the oldest entry is a folder that is not empty, so it cannot be deleted
		assertTrue(new File(tmp, "20251231/frames").mkdirs());
		for (int i = 0; i < 35; i++) {
			assertTrue(new File(tmp, String.format("20260101_000000_%03d.jpg", i)).createNewFile());
		}
		// Constructing the view is enough to trigger the trim.
		new View_Camera(activity);
		String[] kept = names(tmp);
		// There are 36 entries, so the six oldest are tried. The folder cannot be deleted and
		// nothing else is deleted in its place, so 31 remain, with 005 now the oldest file.
		assertEquals(31, kept.length);
		assertEquals("20251231", kept[0]);
		assertEquals("20260101_000000_005.jpg", kept[1]);
	}

	@Implements(SurfaceView.class)
	public static class ShadowSurfaceViewThatFails extends ShadowSurfaceView {
		@Implementation
		protected SurfaceHolder getHolder() {
			// Because getHolder throws, View_Camera cannot be built and the activity runs without
			// a camera view.
			throw new IllegalStateException("no camera");
		}
	}

	// when View_Camera cannot be made: the other layers show, and resume, a fix and pause go on
	@Test
	@Config(shadows = ShadowSurfaceViewThatFails.class)
	public void withoutACameraViewTheRecorderStillRuns() {
		assertNull(camera);
		// The toast shows the exception's message after a "Camera = " prefix.
		assertEquals("Camera = no camera", ShadowToast.getTextOfLatestToast());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// There are four children instead of the five in RecorderTest, because the camera layer is
		// missing.
		assertEquals(4, content.getChildCount());
		RecorderTest.fix(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class), 35.0, 139.5);
		activity.onPause();
		activity.onResume();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void thePreviewSizeNearestTheSurfaceIsChosen() {
		open(700, 500, 176, 144, 1280, 720, 640, 480, 320, 240);
		Camera.Size size = device.getParameters().getPreviewSize();
		// Of the offered sizes, 640x480 is the closest to the 700x500 surface in both width and
		// height.
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		assertTrue(shadowOf(device).isPreviewing());
	}
}
