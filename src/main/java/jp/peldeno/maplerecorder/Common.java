/*
 * Static helpers used across the app: external storage state and space, recursive deletion, a
 * timestamp whose name order is its time order, and conversion of signed decimal degrees for EXIF
 * GPS tags. Exif_Location_DoubleToString writes only the magnitude. The two reference methods
 * supply the sign as a hemisphere letter, and zero counts as N or E.
 */
package jp.peldeno.maplerecorder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
	機能概要->	：共通処理
				SDカードの状態、ファイル削除、日時文字列、Exif位置情報の変換
*/

public class Common {

	public static final boolean DEBUG = false;

	// SDカードが書き込み可能か
	public static boolean checkSdcardWriteReady()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getSdcardTotalSpace()
	{
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}

	public static long getSdcardFreeSpace()
	{
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}

	// ファイル、もしくはフォルダを中身ごと削除
	public static void delete(File file)
	{
		// listFiles returns null for a plain file or an unreadable folder, so only listable
		// folders recurse. Children go first because File.delete fails on a non-empty folder.
		// Failures are not reported.
		File[] filelist = file.listFiles();
		if(filelist != null)
		{
			for(int i = 0;i < filelist.length;i++)
			{
				delete(filelist[i]);
			}
		}
		file.delete();
	}

	// 現在日時(ミリ秒まで、名前順が時間順になる固定長)
	public static String getNowDate()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	// 度をExifの緯度経度表記(度/1,分/1,秒*1000/1000)にする
	public static String Exif_Location_DoubleToString(double dValue)
	{
		dValue = Math.abs(dValue);
		int nDegrees = (int)dValue;
		dValue = (dValue - nDegrees) * 60;
		int nMinutes = (int)dValue;
		// Example for 35.681236: the degrees are 35, the minutes are 0.681236*60 = 40.87416, so
		// 40, and the seconds are 0.87416*60*1000 = 52449.6, rounded to 52450. The result is
		// "35/1,40/1,52450/1000".
		long lSeconds = Math.round((dValue - nMinutes) * 60 * 1000);
		return nDegrees + "/1," + nMinutes + "/1," + lSeconds + "/1000";
	}

	public static String Exif_DegreesToLatitude(double dValue)
	{
		return (dValue < 0) ? "S" : "N";
	}

	public static String Exif_DegreesToLongitude(double dValue)
	{
		return (dValue < 0) ? "W" : "E";
	}
}
