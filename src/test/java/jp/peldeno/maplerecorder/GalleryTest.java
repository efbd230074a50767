/*
 * Robolectric tests of Activity_Gallery and Activity_SlideShow using real files under the emulated
 * external storage. jpeg builds small images tagged through Common's EXIF helpers. open starts an
 * activity on a folder through the GallerySelectDirectory extra and drains the main looper. The
 * tests cover the sorted list with thumbnails, clicks on files and folders, slide-show order and
 * stop, single deletion and deletion of everything. AsyncTasks run inline unless a test installs a
 * different executor, so loading and deleting have finished once the looper is idle.
 */
package jp.peldeno.maplerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	static final String EXTRA = "jp.peldeno.maplerecorder.GallerySelectDirectory";
	File backup;

	@Before
	public void storage() {
		// Each test starts with mounted storage and an existing backup folder; one test switches
		// the storage off afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backup = new File(Environment.getExternalStorageDirectory(), "jp.peldeno.maplerecorder/backup");
		backup.mkdirs();
		// Runs each AsyncTask's background work at once on the calling thread; what the task posts
		// to the main thread waits for the looper to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// A 120x80 JPEG of one colour, with a GPS position in its EXIF.
	static File jpeg(File dir, String name, int color, double latitude, double longitude) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// At JPEG quality 90, colours come back only close to the original, so the tests compare
		// channels against thresholds.
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// The magnitude and the hemisphere letter are written separately; without the reference
		// tags, a negative position would read back as positive.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Common.Exif_Location_DoubleToString(latitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, Common.Exif_DegreesToLatitude(latitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Common.Exif_Location_DoubleToString(longitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, Common.Exif_DegreesToLongitude(longitude));
		exif.saveAttributes();
		return file;
	}

	static <T extends Activity> T open(Class<T> type, File dir) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(EXTRA, dir.getPath());
		// setup takes the activity through create, start and resume, which starts the gallery's
		// loading task.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs what the task posted back to the main thread, so the list is filled when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static List<String> names(Activity_Gallery gallery) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < gallery.getListAdapter().getCount(); i++) {
			// Collects each item's display name in adapter order, so tests can check the list
			// order.
			names.add(((FileList) gallery.getListAdapter().getItem(i)).getDisplayName());
		}
		return names;
	}

	static int pixel(Activity slideShow) {
		// The slide show's only content child is its ImageView, and 60,40 is the centre of a
		// 120x80 image.
		ImageView view = (ImageView) ((ViewGroup) slideShow.findViewById(android.R.id.content)).getChildAt(0);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(60, 40);
	}

	static void longPressDelete(Activity_Gallery gallery, int position) {
		// A RoboMenuItem carries no menu info of its own, so getMenuInfo is overridden to report
		// the long-pressed position, as a list's context menu would.
		gallery.onContextItemSelected(new RoboMenuItem(Activity_Gallery.CONTEXT_MENU1_ID) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void listsTheEntriesInNameOrderWithThumbnails() throws Exception {
		jpeg(backup, "b.jpg", Color.RED, 35.5, 139.25);
		new File(backup, "c").mkdir();
		jpeg(backup, "a.jpg", Color.BLUE, 35.5, 139.25);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		// The latest dialog is the loading progress dialog, already dismissed once the looper was
		// idled.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(gallery.getString(R.string.loadfile), shadowOf(progress).getTitle());
		assertFalse(progress.isShowing());

		// The folder c is sorted by name among the files, and a.jpg comes first even though it was
		// written last.
		assertEquals(List.of("a.jpg", "b.jpg", "c"), names(gallery));
		Bitmap thumb = gallery.list.get(1).getImageData();
		// The 120x80 source becomes a 60x60 thumbnail, sampled at its centre.
		assertEquals(60, thumb.getWidth());
		assertEquals(60, thumb.getHeight());
		// JPEG shifts colours slightly, hence the tolerance of 8 on the red channel.
		assertEquals(0xFF, Color.red(thumb.getPixel(30, 30)), 8);
		// A folder entry gets an exact flat colour instead of a decoded image.
		assertEquals(Color.rgb(0xE0, 0xB0, 0x40), gallery.list.get(2).getImageData().getPixel(30, 30));
	}

	@Test
	public void withoutAFolderOrStorageTheGalleryCloses() {
		// With no extra at all, the gallery shows the same nosdcard toast and closes.
		Activity_Gallery gallery = Robolectric.buildActivity(Activity_Gallery.class).create().get();
		assertEquals(gallery.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(gallery.isFinishing());

		// With storage removed, even a valid folder extra does not keep the gallery open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowToast.reset();
		gallery = open(Activity_Gallery.class, backup);
		assertEquals(gallery.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void clickingAFileToastsItsPosition() throws Exception {
		File file = jpeg(backup, "a.jpg", Color.RED, -35.5, -139.25);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		gallery.getListView().performItemClick(null, 0, 0);
		// The toast joins path, latitude and longitude with no separator. 35.5 and 139.25
		// round-trip exactly because they have whole minutes and zero seconds: 35/1,30/1,0/1000
		// and 139/1,15/1,0/1000.
		assertEquals(file.getPath() + " lat = -35.5lon = -139.25", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clickingAnEmptyFolderToastsNofile() {
		new File(backup, "empty").mkdir();
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		// An empty folder is refused with a toast and no slide show is started.
		gallery.getListView().performItemClick(null, 0, 0);
		assertEquals(gallery.getString(R.string.nofile), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void clickingAFolderPlaysItsFramesInOrderAndStopsOnTheLast() throws Exception {
		File folder = new File(backup, "20260101_000000_000");
		jpeg(folder, "3.jpg", Color.BLUE, 0, 0);
		jpeg(folder, "1.jpg", Color.RED, 0, 0);
		// Written in the order 3, 1, 2; the slide show's sort must show 1, 2, 3.
		jpeg(folder, "2.jpg", Color.GREEN, 0, 0);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		gallery.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		// Clicking a folder passes its path in the same extra that the slide show reads.
		assertEquals(folder.getPath(), intent.getStringExtra(EXTRA));

		Activity slideShow = Robolectric.buildActivity(Activity_SlideShow.class, intent).setup().get();
		// 1.jpg, the red one, is on screen right after setup.
		assertTrue(Color.red(pixel(slideShow)) > 200);
		// Each 100 ms of looper time moves on one image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Color.green(pixel(slideShow)) > 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Color.blue(pixel(slideShow)) > 200);
		// A further second past the last image changes nothing, and the looper is left idle, so
		// the stopped engine has nothing queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(Color.blue(pixel(slideShow)) > 200);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void anEmptyFolderClosesTheSlideShow() {
		// backup is empty here, so listFiles gives an empty array and onCreate finishes with the
		// nofile toast.
		Activity slideShow = open(Activity_SlideShow.class, backup);
		assertEquals(slideShow.getString(R.string.nofile), ShadowToast.getTextOfLatestToast());
		assertTrue(slideShow.isFinishing());
	}

	@Test
	public void deleteRemovesOneEntryButNotTheAppFolders() throws Exception {
		jpeg(new File(backup, "20260101_000000_000"), "1.jpg", Color.RED, 0, 0);
		File base = backup.getParentFile();
		new File(base, ".tmp").mkdir();
		new File(base, "rec").mkdir();
		Activity_Gallery gallery = open(Activity_Gallery.class, base);
		// The app's base folder lists .tmp, backup and rec. Each of them refuses deletion with the
		// foldernodelete toast and stays listed.
		assertEquals(List.of(".tmp", "backup", "rec"), names(gallery));
		for (int i = 0; i < 3; i++) {
			longPressDelete(gallery, i);
			assertEquals(gallery.getString(R.string.foldernodelete), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(3, names(gallery).size());

		gallery = open(Activity_Gallery.class, backup);
		longPressDelete(gallery, 0);
		// Inside backup, the only entry is a frame folder with a file in it; it is deleted
		// together with its contents, and the list empties.
		assertEquals(0, backup.list().length);
		assertEquals(0, gallery.getListAdapter().getCount());
	}

	@Test
	public void deleteAllEmptiesTheFolderAndCloses() throws Exception {
		jpeg(new File(backup, "20260101_000000_000"), "1.jpg", Color.RED, 0, 0);
		jpeg(backup, "a.jpg", Color.RED, 0, 0);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		// Deleting everything shows a dialog titled removefile. Idling delivers the task's end,
		// after which the folder is empty and the gallery finishes.
		shadowOf(gallery).clickMenuItem(Activity_Gallery.MENU_SELECT_DELETE);
		assertEquals(gallery.getString(R.string.removefile), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, backup.list().length);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void deleteAllPassesOverALockedEntryAndCloses() throws Exception {
		File locked = jpeg(backup, "a.jpg", Color.RED, 0, 0);
		jpeg(backup, "b.jpg", Color.RED, 0, 0);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		List<Thread> workers = new ArrayList<Thread>();
		// Each task gets its own daemon thread here. If deletion never finishes on the locked
		// file, join times out and the test fails instead of hanging.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		});
		// locked (immutable): not even root can delete it; the task runs on a worker so that a spin fails the test
		assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor());
		try {
			shadowOf(gallery).clickMenuItem(Activity_Gallery.MENU_SELECT_DELETE);
			// Waits up to 10 s. A worker that is still alive means the task kept retrying the file
			// it could not delete.
			workers.get(0).join(10000);
			assertFalse(workers.get(0).isAlive());
		} finally {
			// Unlocked in finally so the file can be removed later even if an assertion failed.
			new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Only the locked file remains; b.jpg was deleted, and the gallery still finishes.
		assertEquals(List.of("a.jpg"), List.of(backup.list()));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void cancellingDeleteAllLeavesTheRestListed() throws Exception {
		jpeg(backup, "a.jpg", Color.RED, 0, 0);
		jpeg(backup, "b.jpg", Color.RED, 0, 0);
		Activity_Gallery gallery = open(Activity_Gallery.class, backup);
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Tasks are only queued here, so the cancel happens before any background work runs.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		shadowOf(gallery).clickMenuItem(Activity_Gallery.MENU_SELECT_DELETE);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		waiting.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the dialog before the queued work runs leaves both files on disk and both
		// entries listed, and the gallery stays open.
		assertEquals(List.of("a.jpg", "b.jpg"), names(gallery));
		assertEquals(2, backup.list().length);
		assertFalse(gallery.isFinishing());
	}
}
