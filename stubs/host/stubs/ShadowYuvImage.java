// Host stand-in: under Robolectric YuvImage.compressToJpeg has no native part and writes nothing.
// This shadow turns the NV21 preview bytes into a bitmap and writes it with Bitmap.compress, which
// is real in native graphics mode. Registered in robolectric.properties for the tests and the start.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		// Every image is read as NV21 with rows as wide as the image, while real YuvImage also
		// takes YUY2 and strides.
		byte[] data = realImage.getYuvData();
		int width = realImage.getWidth();
		int height = realImage.getHeight();
		int[] pixels = new int[rectangle.width() * rectangle.height()];
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				// NV21: a full-size Y plane, then V and U interleaved for each 2x2 block.
				int yy = (data[y * width + x] & 0xFF) - 16;
				int uv = width * height + (y / 2) * width + (x & ~1);
				int v = (data[uv] & 0xFF) - 128;
				int u = (data[uv + 1] & 0xFF) - 128;
				int r = clamp((298 * yy + 409 * v + 128) >> 8);
				int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * yy + 516 * u + 128) >> 8);
				pixels[(y - rectangle.top) * rectangle.width() + (x - rectangle.left)] = Color.rgb(r, g, b);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
