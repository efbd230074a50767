/*
 * Shows the files of one folder one at a time, in sorted path order, and stops on the last one.
 * onCreate reads the folder from the intent extra. If the folder is missing, unreadable or empty,
 * it shows a toast and finishes; otherwise it sorts the list and sets a new ImageView as the whole
 * screen. onResume and onPause start and stop the engine, whose update reads and advances the
 * shared nIndex.
 */
package jp.peldeno.maplerecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

/*
	機能概要->	：フォルダ内の画像を名前順に1枚ずつ表示するスライドショー
				最後の画像で停止する
*/

public class Activity_SlideShow extends Activity {

	private static final String TAG = "jp.peldeno.maplerecorder.Activity_SlideShow";

	ImageView imageView = null;
	File[] filelist = null;
	int nIndex = 0;

	// LoopEngineの周期ごとに次の画像を表示
	private LoopEngine loopEngine = new LoopEngine()
	{
		@Override
		public void update()
		{
			// nIndex is always a valid index here, because it only grows while it is below the
			// last index.
			imageView.setImageBitmap(BitmapFactory.decodeFile(filelist[nIndex].getPath()));
			if(nIndex < filelist.length - 1)
			{
				nIndex++;
			}
			else
			{
				// On the last file nIndex stays where it is and the engine stops, so the last
				// image stays on screen. With a single file, the first update shows it and then
				// stops.
				stop();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Intentの取得
		Intent intent = getIntent();
		String szFolderName = intent.getStringExtra("jp.peldeno.maplerecorder.GallerySelectDirectory");
		if(szFolderName != null)
		{
			filelist = new File(szFolderName).listFiles();
		}
		// フォルダが無い、読めない、空の場合
		if(filelist == null || filelist.length == 0)
		{
			// Set to null so that the check in onResume treats an empty listing the same way as a
			// missing one.
			filelist = null;
			Toast.makeText(this, R.string.nofile, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// アルファベット順にする
		Arrays.sort(filelist);

		imageView = new ImageView(this);
		setContentView(imageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(filelist != null)
		{
			loopEngine.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		loopEngine.stop();
	}
}
