/*
 * A camera preview surface that saves every preview frame as a JPEG with GPS EXIF tags into a
 * ".tmp" folder on external storage, then either trims or archives those files. The camera is
 * opened in surfaceCreated, sized in surfaceChanged and released in surfaceDestroyed or
 * stopCamera, and frames are only saved between startCamera and stopCamera. listCautionFile
 * records the saved files in order, and index 0 is the first to be dropped or moved. Normally it
 * is cut back to the "before" count; after setCaution or setRecord it grows to the before plus
 * after count, and then every file moves to "backup/<szBackupDate>" and the flags reset.
 */
package jp.peldeno.maplerecorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class View_Camera extends SurfaceView implements SurfaceHolder.Callback{
	
	private final String TAG = "View_Camera";
	MediaRecorder mediaRecorder = null;
	private SurfaceHolder mySurfaceHolder = null;
	private Camera camera = null;
	/**
	 * Filled by surfaceChanged, so getSupportSize returns null until the surface has been sized
	 * once.
	 */
	private List<Camera.Size> sizeSupport;
	private Context context = null;
	
	/**
	 * bRecord and bCaution switch saveRawData from trimming the list to letting it grow until a
	 * backup; the backup clears both.
	 */
	private boolean bRecord = false;
	private boolean bCaution = false;
	/**
	 * Names the backup subfolder; set by setCaution and setRecord and cleared after each backup.
	 */
	private String szBackupDate = null;
	/**
	 * Gate for saveRawData: frames are dropped unless startCamera was called and stopCamera was
	 * not called since.
	 */
	private boolean bMoving = false;
	
	/**
	 * Last position from setLocation, written into each saved frame's EXIF; stays 0.0 until first
	 * set.
	 */
	double dLatitude = 0.0; 
	double dLongitude = 0.0;
	
	/**
	 * One saved frame: full path used for delete and rename, plus the bare file name.
	 */
	protected class clsCautionFile{
		protected String cPathName = null;
		protected String cFileName = null;
		public clsCautionFile(String pathname,String filename)
		{
			cPathName = pathname;
			cFileName = filename;
		}
	}
	
	ProgressDialog dialog;
	
	/**
	 * Ordered list of saved frames; index 0 is the first to be deleted or moved, so entries must
	 * be appended in saving order.
	 */
	protected class clsCautionFileInfo{
		private int nCautionBeforeCount = 50; 	// 事故発生前バックアップ対象枚数
		private int nCautionAfterCount = 50;	// 事故発生後バックアップ対象枚数
		private ArrayList<clsCautionFile> cautionFilelist = null;
		
		public clsCautionFileInfo(Context context)
		{
		    cautionFilelist = new ArrayList<clsCautionFile>();
		    
            DataControl datacontrol = new DataControl(context);
            // The counts from DataControl replace the field defaults of 50.
            nCautionBeforeCount = datacontrol.nPictureBeforeCount;
            nCautionAfterCount = datacontrol.nPictureAfterCount;
		}

		public int getCautionBeforeCount() {
			return nCautionBeforeCount;
		}
		
		/**
		 * Size at which a backup fires, e.g. 50 before + 50 after = 100 entries.
		 */
		public int getCautionTotalCount() {
			return (nCautionBeforeCount + nCautionAfterCount);
		}
		
		public clsCautionFile get(int index)
		{
			return cautionFilelist.get(index);
		}
		
		public void add(clsCautionFile cautionFile)
		{
			if (null == cautionFilelist)
			{
				cautionFilelist = new ArrayList<clsCautionFile>();
			}
			this.cautionFilelist.add(cautionFile);
		}
		
		public int size()
		{
			return this.cautionFilelist.size();
		}
		
		public void remove(int index)
		{
			this.cautionFilelist.remove(index);
		}
		
		public void clear()
		{
			this.cautionFilelist.clear();
		}
	}
	
	private clsCautionFileInfo listCautionFile = null;
	
	/**
	 * Wraps one raw preview buffer in a YuvImage so it can be compressed to JPEG; it reads the
	 * outer camera field, so the camera must still be open.
	 */
	protected class clsSaveInfo{
		protected String cFileName = null;
		double dLatitude = 0;
		double dLongitude = 0;
		YuvImage yuvData = null;
		
		public void setData(String filename,byte[] data,double latitude,double longitude)
		{
			cFileName = filename;
			
			Camera.Parameters parameters = camera.getParameters();
            // Width, height and format come from the current preview parameters, which must match
            // the buffer the callback delivered.
            Camera.Size size = parameters.getPreviewSize();
            yuvData = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);

            dLatitude = latitude;
            dLongitude = longitude;
		}
	}

	public View_Camera(Context context) {
		super(context);
		
		Log.d(TAG,"View_Camera　Constructor");
		
		this.context = context;
		
        mySurfaceHolder = getHolder();
        mySurfaceHolder.addCallback(this);
        // Camera previews on older Android versions need a push-buffer surface; newer versions
        // ignore this type.
        mySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Created before the folder scan below, which appends to it.
        listCautionFile = new clsCautionFileInfo(context);

        // 既存のデータを読み込む
        String strCautionFolderName = null;
        if(Common.checkSdcardWriteReady() == true)
        {
            // Same folder that saveRawData writes to, so files left from an earlier run are picked
            // up here.
            strCautionFolderName = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/.tmp";
            File dir = new File(strCautionFolderName);
            dir.mkdirs();
            File[] filelist = dir.listFiles();
            if(filelist != null)
            {
                // Sorts by path so the list order follows file-name order, making index 0 the
                // first one trimmed below.
                Arrays.sort(filelist);
                for(int i = 0;i < filelist.length;i++)
                {
                    Log.d(TAG, "LoadFile = " + filelist[i].getPath());
                    clsCautionFile cautionFile = new  clsCautionFile(filelist[i].getPath(),filelist[i].getName());
                    this.listCautionFile.add(cautionFile);
                }
            }

            // 事故発生前バックアップ対象枚数を超えた分のファイルを削除する
            while(listCautionFile.getCautionBeforeCount() < listCautionFile.size())
            {
                // Deletes from the front until the size is at most the before count, e.g. 70 files
                // with a count of 50 loses the first 20; an entry is dropped even when its delete
                // fails.
                File fileRemove = new File(listCautionFile.get(0).cPathName);
                if(fileRemove.delete())
                {
                    Log.d(TAG, "Remove File = " + listCautionFile.get(0).cPathName);
                }
                this.listCautionFile.remove(0);
            }
        }
	}
	
	public void setLocation(double latitude,double longitude)
	{
		this.dLatitude = latitude;
		this.dLongitude = longitude;
	}
	
	/**
	 * Starts accumulation; calling it again before the backup only replaces the folder date.
	 */
	public void setCaution()
	{
		this.bCaution = true;
		this.szBackupDate = Common.getNowDate();
	}
	
	public boolean isCaution()
	{
		return bCaution;
	}
	
	/**
	 * Also stamps the backup date; passing false clears only the record flag, so a pending caution
	 * still accumulates.
	 */
	public void setRecord(boolean b)
	{
		this.bRecord = b;
		this.szBackupDate = Common.getNowDate();
	}
	
	public boolean isRecord()
	{
		return bRecord;
	}
	
	/**
	 * Only opens the gate; the camera itself is opened in surfaceCreated.
	 */
	public void startCamera(){
		bMoving = true;
	}
	
	public void stopCamera(){
		bMoving = false;
        if(this.camera != null){
        	// The callback is cleared before stopping and releasing so no frame is delivered for a
        	// released camera; nulling the field makes surfaceDestroyed skip a second release.
        	this.camera.setPreviewCallback(null);
        	this.camera.stopPreview();
        	this.camera.release();
        	this.camera = null;
        }
	}
	
	public List<Camera.Size> getSupportSize(){
		return sizeSupport;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d(TAG,"surfaceCreated");
        // Open the camera
        try {
            // Any failure here is only logged, leaving camera null or half set up for
            // surfaceChanged.
            this.camera = Camera.open();
            this.camera.setPreviewDisplay(mySurfaceHolder);
            this.camera.setPreviewCallback(editPreviewImage);
        }catch (Exception e) {
        	Log.d(TAG,"surfaceCreated Exception = " + e.getMessage());
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(TAG,"surfaceDestroyed");
		try {
			if(this.camera != null){
	        	this.camera.setPreviewCallback(null);
	        	this.camera.stopPreview();
	        	this.camera.release();
	        	this.camera = null;
	        }
		}catch(Exception e){
			Log.d(TAG,"surfaceDestroyed Exception = " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d(TAG,"surfaceChanged");
		try{
			// If the camera failed to open, the null access throws into the catch below and the
			// preview never starts.
			Camera.Parameters parameters = camera.getParameters();
			sizeSupport = parameters.getSupportedPreviewSizes();
			Camera.Size sizePreview;
			int nNumber = 0;
			// Start score; a size is picked only if its score is below 100000, otherwise index 0
			// is used.
			int nSize = 100000;
			for(int i = 0;i < sizeSupport.size(); i++)
			{
				int nTempWidth = 0;
				int nTempHeight = 0;
				int nTempSize = 0;
				Camera.Size size = sizeSupport.get(i);
				nTempWidth = width - size.width;
				nTempHeight = height - size.height;
				// Score is the absolute value of the summed signed differences, so opposite errors
				// cancel: a 1280x720 surface scores 0 for 1280x720, 1000 for 1920x1080 and 16 for
				// 1440x576.
				nTempSize = nTempWidth + nTempHeight;
				if(nTempSize < 0)
				{
					nTempSize = -nTempSize;
				}
				Log.d(TAG,"surfaceChanged SupportSzie = " + String.valueOf(size.width) + " x " + String.valueOf(size.height) + " = " + String.valueOf(nTempSize));
				// Strict comparison keeps the first size among equal scores.
				if(nSize > nTempSize){ 
					nSize = nTempSize;
					nNumber = i;
				}
			}
			ViewGroup.LayoutParams lp = this.getLayoutParams();
			lp.width = width;
			lp.height = height;
			this.setLayoutParams(lp);
			
			sizePreview = sizeSupport.get(nNumber);
			parameters.setPreviewSize(sizePreview.width, sizePreview.height);
			// Parameters must be set before startPreview for the new preview size to take effect.
			camera.setParameters(parameters);
			camera.startPreview();	
		}catch(Exception e){
			Log.d(TAG,"surfaceChanged Exception = " + e.getMessage());
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// カメラのプレビュー画像の受けとり
	//トレビュー画像取得時に呼び出されるメソッド実装
	private final Camera.PreviewCallback editPreviewImage 
	= new Camera.PreviewCallback(){
		public void onPreviewFrame(byte[] data,Camera camera)
		{
		    // Every preview frame is routed to saveRawData.
		    View_Camera.this.saveRawData(data, camera);
		}
	};
	
	public void saveRawData(byte[] data,Camera camera)
	{
        Log.d(TAG,"editPreviewImage::onPreviewFrame Start");

        String strFolderName = null;
        File dest = null;
        
        // 事故発生後撮影した写真の保存を行う
        if(bMoving == false)
        {
            // Frames arriving outside startCamera/stopCamera are dropped without touching the
            // list.
            Log.d(TAG,"editPreviewImage::onPreviewFrame Cancel Moving");
            return;
        }
        if(Common.checkSdcardWriteReady() == false)
        {
            // SDCARDがマウントされてない
            Log.d(TAG,"editPreviewImage::onPreviewFrame Cancel No SD");
            return;
        }
		if(null == data)
		{
			// 画像データが無い
            Log.d(TAG,"editPreviewImage::onPreviewFrame Cancel　No data");
            return;
		}

		// 写真画像保存
		String strFilename = Common.getNowDate() + ".jpg";
		// The file name comes from the current time, so two frames in the same time step share one
		// name and one file.
		strFolderName = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/.tmp";
		clsCautionFile cautionFile = new clsCautionFile(strFolderName + "/" + strFilename,strFilename);
		// The entry is appended before the write, so a frame whose write fails still takes a slot
		// in the list.
		this.listCautionFile.add(cautionFile);
		
		clsSaveInfo saveInfo = new clsSaveInfo();
		// Reads the preview parameters at this moment to build the YuvImage.
		saveInfo.setData(strFolderName + "/" + strFilename, data,dLatitude,dLongitude);

		try {
			FileOutputStream out = new FileOutputStream(saveInfo.cFileName);
		   	// Compresses the whole frame at quality 100.
		   	saveInfo.yuvData.compressToJpeg(new Rect(0, 0, saveInfo.yuvData.getWidth(), saveInfo.yuvData.getHeight()), 100, out);
		   	out.close();

		   	// 位置情報を保存
		   	ExifInterface exifInterface;
		   	// Reopens the written JPEG; the GPS tags are only stored on disk by saveAttributes.
		   	exifInterface = new ExifInterface(saveInfo.cFileName);
		   	String szLatitude = Common.Exif_Location_DoubleToString(saveInfo.dLatitude);
		   	String szLongitude = Common.Exif_Location_DoubleToString(saveInfo.dLongitude);
		   	String szLatitude_ref = Common.Exif_DegreesToLatitude(saveInfo.dLatitude);
		   	String szLongitude_ref = Common.Exif_DegreesToLongitude(saveInfo.dLongitude);
		   	exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, szLatitude);
		   	exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, szLongitude);
		   	exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, szLatitude_ref);
		   	exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, szLongitude_ref);
		   	exifInterface.saveAttributes();
		   	float[] lat_lng = new float [2];
		   	// Reads the tags back for the log line; the array stays zero if none were found.
		   	exifInterface.getLatLong(lat_lng);
		   	Log.d(TAG, "editPreviewImage::onPreviewFrame save Exif " + String.valueOf(lat_lng[0]) + "/" + String.valueOf(lat_lng[1]));
		} 
		catch (FileNotFoundException e) {
             e.printStackTrace();
		} 
		catch (IOException e) {
             e.printStackTrace();
        }
	        
		// Ring-buffer mode: with no caution and no recording, only the newest
		// getCautionBeforeCount() frames are kept. One frame is added per call, so removing at
		// most one per call keeps the size at that count. An entry whose delete fails (its write
		// failed, say) leaves the list all the same.
		if ((false == bCaution) && (false == bRecord))
		{
		    if(listCautionFile.getCautionBeforeCount() < listCautionFile.size())
            {
                // バックアップしない
                File fileRemove = new File(listCautionFile.get(0).cPathName);
                if(fileRemove.delete())
                {
                    Log.d(TAG, "Remove File = " + listCautionFile.get(0).cPathName);
                }
                this.listCautionFile.remove(0);
            }
		}
		else
		{
		    // Accumulate mode: with counts 50 and 50 the list may hold 50 at setCaution, so the
		    // backup runs on the frame that brings it to 100, about 50 frames later; files loaded
		    // at start count too.
		    if(this.listCautionFile.getCautionTotalCount() <= this.listCautionFile.size())
            {
    		    Log.d(TAG, "editPreviewImage::onPreviewFrame Caution backup Start");
    		    // バックアップディレクトリ作成
    		    {
    		        // One subfolder per backup, named by the date taken at setCaution or
    		        // setRecord.
    		        String strDestFolderName = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/backup/" + szBackupDate;
    		        dest = new File(strDestFolderName);
    		        if(!dest.exists())
    		        {
    		            dest.mkdirs();
    		        }
    		    }
    		    // renameTo's result is not checked; the list is cleared whether or not each move
    		    // worked.
    		    for(int i = 0;i < listCautionFile.size();i++)
    		    {
    		        File orifile = new File(listCautionFile.get(i).cPathName);
                	File destFile = new File(dest, orifile.getName());
                	
                	//ファイルを移動する
                	orifile.renameTo(destFile);
    		    }
    		    this.listCautionFile.clear();
                // Back to ring-buffer mode for the following frames.
                this.bCaution = false;
                this.bRecord = false;
                this.szBackupDate = null;
                Log.d(TAG, "editPreviewImage::onPreviewFrame Caution backup End");
            }
		}
        Log.d(TAG, "editPreviewImage::onPreviewFrame End");
    }
}
