/*
 * Robolectric tests of DataControl's persistence. Values written with setData go into the default
 * SharedPreferences and are read back by a separate instance's getData. Because they are stored as
 * strings, a stored value that is not a number makes getData throw NumberFormatException.
 */
package jp.peldeno.maplerecorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataControlTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void setDataSavesTheSevenValuesForTheNextReader() {
		DataControl saved = new DataControl(context);
		saved.nMapView = 0;
		saved.nGraphView = 2;
		saved.nSDcardBar = 3;
		saved.nSensorSensitivity = 70;
		saved.nRecInterval = 5;
		saved.nPictureBeforeCount = 10;
		saved.nPictureAfterCount = 20;
		saved.setData();
		// The value is stored as the string "70", not as an int, which is why a non-number string
		// can reach getData's parsing.
		assertEquals("70", PreferenceManager.getDefaultSharedPreferences(context).getString("SensorSensitivity", null));

		DataControl read = new DataControl(context);
		read.getData();
		assertEquals(0, read.nMapView);
		assertEquals(2, read.nGraphView);
		assertEquals(3, read.nSDcardBar);
		assertEquals(70, read.nSensorSensitivity);
		assertEquals(5, read.nRecInterval);
		assertEquals(10, read.nPictureBeforeCount);
		assertEquals(20, read.nPictureAfterCount);
	}

	@Test(expected = NumberFormatException.class)
	public void aStoredValueThatIsNotANumberThrows() {
		// commit writes synchronously, so the value is in place before getData reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GraphView", "on").commit();
		new DataControl(context).getData();
	}
}
