/*
 * Loads and saves seven user settings in the app's default SharedPreferences, kept as strings and
 * mirrored in public int fields that callers read and write directly. getData parses each stored
 * string into its field, using a default when the key is absent. setData writes every field back
 * as a string, commits, then reloads through getData. The constructor only gets the preferences,
 * so until getData is called the fields hold their initial values, not the saved ones.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/*
	機能概要->	：MapleTouch情報処理クラス
				オプション設定情報の取得、セーブを行う。
*/

public class DataControl {

	/**
	 * Keys in the preferences file; each value is stored as a decimal string, not as an int.
	 */
	public static final String MY_DATA_SETTING_MAPVIEW = "MapView";
	public static final String MY_DATA_SETTING_GRAPHVIEW = "GraphView";
	public static final String MY_DATA_SETTING_RECINTERVAL = "RecInterval";
	public static final String MY_DATA_SETTING_SDCARDBAR = "SDcardBar";
	public static final String MY_DATA_SETTING_SENSORSENSITIVITY = "SensorSensitivity";
	public static final String MY_DATA_SETTING_PICTUREBEFORECOUNT = "PictureBeforeCount";
	public static final String MY_DATA_SETTING_PICTUREAFTERCOUNT = "PictureAfterCount";
    private static final String TAG = "jp.peldeno.mapletouch.MapleTouchDataControl";	// コード追跡用タグ
    private SharedPreferences   sp;
    
    //////////////////////////////////////////////////////
    // ユーザー設定変数
    //////////////////////////////////////////////////////
    public  int nMapView = 1;
    public  int nGraphView = 1;
    public  int nSDcardBar = 1;
    public  int nSensorSensitivity = 50;
    public  int nRecInterval = 0;
    public  int nPictureBeforeCount = 30;
    public  int nPictureAfterCount	= 50;
    //////////////////////////////////////////////////////
    // コンストラクタ
    // 機能概要->	：SharedPreferencesクラスのインスタンス生成のみ
    //////////////////////////////////////////////////////
    DataControl(Context ctx) {
    	// Default preferences of the context's app, so other screens using the same file see these
    	// keys.
    	sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    //////////////////////////////////////////////////////
    // 機能概要->	：MapleTouch保存済み設定情報を取得
    //////////////////////////////////////////////////////
    public void getData() {
    	Log.d( TAG, "getData" );
        // As with the later keys, the default string matches the field initialiser;
        // Integer.valueOf throws NumberFormatException if a stored string is not a decimal
        // integer, for example an empty one.
        nMapView =  Integer.valueOf(sp.getString(MY_DATA_SETTING_MAPVIEW, "1"));
        nGraphView =  Integer.valueOf(sp.getString(MY_DATA_SETTING_GRAPHVIEW, "1"));
        nSDcardBar =  Integer.valueOf(sp.getString(MY_DATA_SETTING_SDCARDBAR, "1"));
        nSensorSensitivity =  Integer.valueOf(sp.getString(MY_DATA_SETTING_SENSORSENSITIVITY, "50"));
        // The read defaults match the field initialisers (0, 30, 50), so an unset key keeps the
        // initial value.
        nRecInterval =  Integer.valueOf(sp.getString(MY_DATA_SETTING_RECINTERVAL, "0"));
        nPictureBeforeCount =  Integer.valueOf(sp.getString(MY_DATA_SETTING_PICTUREBEFORECOUNT, "30"));
        nPictureAfterCount =  Integer.valueOf(sp.getString(MY_DATA_SETTING_PICTUREAFTERCOUNT, "50"));
    }
    //////////////////////////////////////////////////////
    // 機能概要->	：MapleTouch設定情報を保存
    //////////////////////////////////////////////////////
    public void setData() {
    	Log.d( TAG, "setData" );
        // Nothing is written to storage until commit below; all seven puts land together.
        SharedPreferences.Editor ed = sp.edit();

            ed.putString(MY_DATA_SETTING_MAPVIEW, String.valueOf(nMapView));
            ed.putString(MY_DATA_SETTING_GRAPHVIEW, String.valueOf(nGraphView));
            ed.putString(MY_DATA_SETTING_SDCARDBAR, String.valueOf(nSDcardBar));
            ed.putString(MY_DATA_SETTING_SENSORSENSITIVITY, String.valueOf(nSensorSensitivity));
            ed.putString(MY_DATA_SETTING_RECINTERVAL, String.valueOf(nRecInterval));
            ed.putString(MY_DATA_SETTING_PICTUREBEFORECOUNT, String.valueOf(nPictureBeforeCount));
            ed.putString(MY_DATA_SETTING_PICTUREAFTERCOUNT, String.valueOf(nPictureAfterCount));
            // commit writes synchronously and returns whether it succeeded; the result is not
            // checked, so the reload that follows reads whatever the preferences then hold.
            ed.commit();
            getData();      // 設定後、読み込み直す
    }
	
}
