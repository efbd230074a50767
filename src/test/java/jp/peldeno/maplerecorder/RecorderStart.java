package jp.peldeno.maplerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric plays the device (mounted storage, an accelerometer, an enabled GPS
 * provider), launches Activity_Recorder in landscape (robolectric.properties) and writes what the
 * screen shows to target/recorder.png. Not one of the tests: run it with mvn -q test -Dtest=RecorderStart.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderStart {
	/** The host's part, also for the tests: the device, then Activity_Recorder set up. */
	static Activity_Recorder launch() {
		// The recorder's folders live on external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// The accelerometer is added so that getDefaultSensor finds one and the recorder can
		// register its listener.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The GPS provider is enabled so the recorder can register for location updates.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// setup() runs create, start, resume and the first layout, so the views have sizes.
		return Robolectric.buildActivity(Activity_Recorder.class).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity_Recorder activity = launch();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero size would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/recorder.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Activity_Recorder started; its screen is in target/recorder.png");
	}
}
