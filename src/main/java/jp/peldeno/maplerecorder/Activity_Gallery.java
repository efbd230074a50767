/*
 * Lists the entries of one folder, named by an intent extra, with small thumbnails, and lets the
 * user open a subfolder as a slide show or delete entries. onCreate starts FileLoadTask, which
 * fills the list field in the background and then binds it to the list view. A single row is
 * deleted through the context menu. Deleting everything goes through FileDeleteTask, which works
 * on a copy of the list and closes the activity when it finishes. Both tasks report into the one
 * dialog field, and when the hierarchy extra is present neither menu offers deletion.
 */
package jp.peldeno.maplerecorder;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Activity_Gallery extends ListActivity {

	private static final String TAG = "jp.peldeno.maplerecorder.Activity_Gallery";
	public static final int MENU_SELECT_DELETE = Menu.FIRST;
	static final int CONTEXT_MENU1_ID = 0;
	static final int CONTEXT_MENU2_ID = 1;
	static final int CONTEXT_MENU3_ID = 2;
	
	/**
	 * Rows shown by the list view; FileLoadTask appends to it, single deletes remove from it, and
	 * a cancelled FileDeleteTask replaces it with its leftover entries.
	 */
	public ArrayList<FileList> list = null;
	/**
	 * Progress dialog shared by both tasks; it stays null when the loaded folder is empty.
	 */
	ProgressDialog dialog;
	/**
	 * Folder icon decoded once in onCreate; each directory row gets its own mutable copy of it.
	 */
	Bitmap bitmapFolder = null;
	/**
	 * Folder whose entries are listed; if it is null the activity closes at start.
	 */
	String szBaseFolderName = null; 
	/**
	 * Only tested for null: when it is set, the context and options menus get no items.
	 */
	String szHierarchy = null;      
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		//
		bitmapFolder = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_list_folder);
		
		// Intentの取得
		Intent intent = getIntent();
		if(intent != null){		
			szBaseFolderName = intent.getStringExtra("jp.peldeno.maplerecorder.GallerySelectDirectory");
			szHierarchy = intent.getStringExtra("jp.peldeno.maplerecorder.GalleryHierarchy");
		}

		// フォルダもしくはパスが不正な場合
		if(szBaseFolderName == null){
			// 存在しない
			Toast.makeText(this, R.string.nosdcard, Toast.LENGTH_LONG).show();
			finish();
		}else{
			// Loading also needs the storage check to pass; otherwise the same no-card message is
			// shown and the activity closes.
			if(Common.checkSdcardWriteReady() == true){
				//ファイルリスト読み込み
				list = new ArrayList<FileList>();
				//
				FileLoadTask task = new FileLoadTask(this, szBaseFolderName);
				//
				task.execute(list);
			}else{
				// 読み込み失敗
				Toast.makeText(this, R.string.nosdcard, Toast.LENGTH_LONG).show();
				finish();
			}			
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// 階層ありの場合はコンテキストメニュー出さない
		if(szHierarchy == null){			
			// contextMenuInfoからselectされた項目の情報を取得
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;   
			
			// 選択されたリストのタイトルを表示
			FileList select = list.get(info.position);
			// The header shows the full path of the long-pressed row, and a single delete entry is
			// offered.
			menu.setHeaderTitle(select.getPath());   
			// メニューを追加
			menu.add(0, CONTEXT_MENU1_ID, 0, R.string.delete);   
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// コンテキストメニューの項目ID取得
		int menuItemID = item.getItemId();
		// The row position indexes list directly, so list must keep the adapter's order.
		FileList selectFile = list.get(info.position);
		File file = new File(selectFile.getPath());

		switch (menuItemID) {
		case CONTEXT_MENU1_ID:
			// Entries named backup, .tmp or rec are refused with a message and left on disk,
			// whatever folder they sit in.
			if(file.getName().equals("backup")){
				Toast.makeText(this, R.string.foldernodelete, Toast.LENGTH_LONG).show();
			}else if(file.getName().equals(".tmp")){
				Toast.makeText(this, R.string.foldernodelete, Toast.LENGTH_LONG).show();
			}else if(file.getName().equals("rec")){
				Toast.makeText(this, R.string.foldernodelete, Toast.LENGTH_LONG).show();
			}else{
				// The row is dropped and a new adapter is bound so the view matches list again.
				Common.delete(file);        			
				// リストから削除
				list.remove(info.position);
				FileListAdapter adapter = new FileListAdapter(getBaseContext(), R.layout.filelist_row, list);
        		setListAdapter(adapter);
			}
			break;
		case CONTEXT_MENU2_ID:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override   
	public boolean onCreateOptionsMenu(Menu menu) {   
		
		Log.d(TAG, "onCreateOptionsMenu");
		// 階層ありの場合はオプションメニュー出さない
		if(szHierarchy == null){		        
			// 追加
			menu.add(0, MENU_SELECT_DELETE, 0, R.string.alldelete)
			.setIcon(android.R.drawable.ic_menu_delete);		
		}
		   
	    return true;
	}
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean bRet = true;
    	
		Log.d(TAG, "onOptionsItemSelected");
		// メニュー選択時
    	switch (item.getItemId()) {
    	// The task is only started for a non-empty list, so its onPreExecute always creates the
    	// dialog that onProgressUpdate uses.
    	case MENU_SELECT_DELETE:
    		// 中身があるとき
    		if(list.size() > 0){
    			// ファイルリスト削除
    			FileDeleteTask task = new FileDeleteTask(this,list);
    			//
    			task.execute(0);		
    		}
    		break;
    	default:
    		// Other ids return false so the platform can handle them.
    		bRet =  false;
    	}
		return bRet;
	}
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {   
	    // The row id, cast to int, is used as the index into list.
	    super.onListItemClick(l, v, position, id);   

		// リストビューからファイル情報を取得
	    File file = new File( list.get((int) id).getPath());
	    // ファイルの時ちょっと遊ぶ
	    if(file.isFile() == true){
	    	
			try {
				ExifInterface exifInterface = new ExifInterface(file.getPath());
		    	
		    	float[] latlng = new float[2];
		    	// getLatLong leaves the zero-filled array unchanged when the file has no GPS tag,
		    	// so such a file shows 0.0 for both values.
		    	exifInterface.getLatLong(latlng);
		    	
			    Toast.makeText(this, file.getPath() + 
		    			" lat = " + String.valueOf(latlng[0]) +
		    			"lon = " + String.valueOf(latlng[1]), Toast.LENGTH_LONG).show(); 				
			} catch (IOException e) {
				// A read failure is only printed; no message is shown to the user.
				e.printStackTrace();
			}			
	    }
	    
	    // A folder with at least one entry opens Activity_SlideShow, passing its path under the
	    // same extra key this activity reads; an empty folder only gets a message.
	    if(file.isDirectory() == true){
	    	File[]filelist = file.listFiles();
	    	if(filelist.length > 0){
	    		//
	    		// スライドショー画面を表示する
	    		Intent intent = new Intent(this, Activity_SlideShow.class);
	    		intent.putExtra("jp.peldeno.maplerecorder.GallerySelectDirectory", file.getPath());
	    		// 次の画面の表示を行う。
	    		try {
	    			startActivity(intent);
	    		} catch (Exception e) {
	    			// A failure to start the next screen is caught and reported instead of ending
	    			// the activity.
	    			Toast.makeText(this, R.string.failurescreenchange, Toast.LENGTH_LONG).show();
	    		}
	    	}else{
	    		Toast.makeText(this, R.string.nofile, Toast.LENGTH_LONG).show();
	    	}
	    }
	}

	// ファイルリスト
	
	protected class FileLoadTask extends AsyncTask<ArrayList<FileList>,Integer,String> implements DialogInterface.OnCancelListener{
		
		String strFolder = "";
		Context context = null;
		// Folder
		File dir = null;
		// FileList
		File [] filelist = null;
		
		/**
		 * The folder is listed and sorted here, on the thread that builds the task, before execute
		 * is called.
		 */
		public FileLoadTask(Context inContext, String strLoadFolder){
			Log.d(TAG, "FileLoadTask::constructor");
			// 読み込むフォルダのパス
			strFolder = strLoadFolder;
			context = inContext;
			// 読み込み元フォルダ
			dir = new File(strFolder);
			// ファイルリスト
			filelist = dir.listFiles();
			// アルファベット順にする
			if(filelist != null){
				// File ordering compares path names, so rows follow the lexical order of their
				// paths.
				Arrays.sort(filelist);
			}
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "FileLoadTask::onPreExecute");
			// The dialog is only created for a non-empty listing; a missing or empty folder loads
			// without one.
			if(dir != null && filelist != null){
				if(filelist.length > 0){
					//
					dialog = new ProgressDialog(context);
					dialog.setTitle(R.string.loadfile);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// The maximum is the entry count, while the values published run from 0 to the
					// count minus one.
					dialog.setMax(filelist.length);
					dialog.setProgress(0);
					dialog.setCancelable(true);
					dialog.setOnCancelListener(this);
					//
					dialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "FileLoadTask::onPostExecute");
			// This also runs for an empty or unreadable folder, binding an empty list.
			FileListAdapter adapter = new FileListAdapter(context, R.layout.filelist_row, list);
    		setListAdapter(adapter);
    		if(dialog != null){
    			dialog.dismiss();
    		}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Published from doInBackground once per entry, so an empty folder (no dialog) never
			// gets here.
			dialog.setProgress(values[0]);
		}
		

		@Override
		protected String doInBackground(ArrayList<FileList>... params) {
			//File Load
			if(dir != null && filelist != null){
				
				for( int i = 0; i < filelist.length; i++ ){
					if(isCancelled() == true){
						break;
					}
					
					FileList saveFileList = new FileList();
					// パス保存
					saveFileList.setPath(filelist[i].getPath());
					// 名前保存
					saveFileList.setDisplayName(filelist[i].getName());
					// 画像(先頭100件のみ)
					Bitmap bitmap;
					// Only the first 100 entries get an image: with 150 entries, indexes 0 to 99
					// get thumbnails and 100 to 149 get none. Each file is decoded at full size
					// and then scaled to 60 by 60 pixels.
					if(100 > i){
						// サムネイル作成
						if(filelist[i].isFile()==true){
							// ビットマップ作成 
							bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filelist[i].getAbsolutePath()), 60, 60);
							saveFileList.setImageData(bitmap);							
						}else{
							// A copy is taken so each directory row holds its own bitmap rather
							// than the shared icon.
							bitmap = bitmapFolder.copy(Bitmap.Config.ARGB_8888, true);
							saveFileList.setImageData(bitmap);
						}						
					}
					// 追加
					params[0].add(saveFileList);	
					// Entries go into the list passed to execute, which is the activity's list
					// field, before progress is published.
					publishProgress(i);
				}
			}			
			return null;
		}
		@Override
		protected void onCancelled() {
			Log.d(TAG, "FileLoadTask::onCancelled");
			if(dialog != null){
				dialog.dismiss();
			}
			// Cancelling the load closes the whole activity instead of showing a partial list.
			finish();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG, "FileLoadTask::onCancell");
			// Back on the dialog cancels the task with interruption; the loop stops at its next
			// isCancelled check and onCancelled runs instead of onPostExecute.
			cancel(true);			
		}
	}
	
	// ファイル削除時処理
	
	protected class FileDeleteTask extends AsyncTask<Integer,Integer,String>implements DialogInterface.OnCancelListener{
		Context context = null;
		ArrayList<FileList> filelist = null;
		
		/**
		 * The task works on its own shallow copy, so removing deleted entries from it leaves the
		 * rows the view shows untouched while it runs.
		 */
		public FileDeleteTask(Context inContext, ArrayList<FileList> inList){
			Log.d(TAG, "FileDeleteTask::Constructor Start inList = " + String.valueOf(inList.size()));
			context = inContext;
			filelist = new ArrayList<FileList>(inList);
			Log.d(TAG, "FileDeleteTask::Constructor End filelistszie = " + String.valueOf(filelist.size()));
		}
		
        @Override
        protected void onPreExecute() {
    		Log.d(TAG, "FileDeleteTask::onPreExecute");
        	if(filelist != null){
    			if(filelist.size() != 0){
    				//
    				dialog = new ProgressDialog(context);
    				dialog.setTitle(R.string.removefile);
    				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    				dialog.setMax(filelist.size());
    				dialog.setCancelable(true);
    				dialog.setOnCancelListener(this);    				
    				dialog.setProgress(0);
    				//
    				dialog.show();
    			}    			
        	}
        }
        
        @Override
        protected void onPostExecute(String result) {
    		Log.d(TAG, "FileDeleteTask::onPostExecute");
        	if(dialog != null){
        		dialog.dismiss();
        	}
			// After a full pass the activity closes, even if some entries could not be deleted.
			finish();
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setProgress(values[0]);
        }
 
		@Override
		protected String doInBackground(Integer... params) {
    		Log.d(TAG, "FileDeleteTask::doInBackground");
        	if(filelist != null){
    			Log.d(TAG, "FileDeleteTask::doInBackground Loop Start filelistszie = " + String.valueOf(filelist.size()));
        		// The loop ends when every entry was tried once or the task is cancelled; an entry
        		// that still exists after deletion stays in the copy, and nSkip steps over it.
        		int nSkip = 0;
        		// With three entries where the second cannot be deleted: i=0 removes the first,
        		// i=1 fails and nSkip becomes 1, i=2 removes the last, and the loop stops because
        		// a size of 1 is not above nSkip 1.
        		for( int i = 0; filelist.size() > nSkip; i++){
    				//
    				if(isCancelled()==true){
            			Log.d(TAG, "FileDeleteTask::doInBackground Loop Cancel filelistszie = " + String.valueOf(filelist.size()));
    					break;
    				}
    				// ---------------- Process 
    				File file = new File(filelist.get(nSkip).getPath());
        			Log.d(TAG, "FileDeleteTask::doInBackground Loop filelistszie = " + filelist.get(nSkip).getPath());
        			// Unlike the context menu, this path protects no names, so backup, .tmp and
        			// rec are deleted as well.
        			if(file.isDirectory() == true){
        				// ディレクトリ削除
        				Common.delete(file);
        				// i counts entries tried, so progress stays within the dialog maximum.
        				publishProgress(i);        				
        			}
        			if(file.isFile() == true){
        				// ファイル削除
        				Common.delete(file);
        				publishProgress(i);        				
        			}
        			// 削除できたらリストからも消す
        			if(file.exists()==false){
        				// リストから削除
        				filelist.remove(nSkip);
        			}else{
        				// The entry still exists, so it stays in the copy and later passes look
        				// one slot further.
        				nSkip++;
        			}
        			Log.d(TAG, "FileDeleteTask::doInBackground Loop filelistszie = " + String.valueOf(filelist.size()));
    				// ---------------- Process
        		}
        	}	
			return null;
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "FileDeleteTask::onCancelled");
			if(dialog != null){
				dialog.dismiss();
			}

			//リストスワップ
			list.clear();
			// The activity's list becomes whatever the copy still holds: entries not yet tried
			// plus any that survived deletion.
			list = new ArrayList<FileList>(filelist);
			
			FileListAdapter adapter = new FileListAdapter(getBaseContext(), R.layout.filelist_row, list);
    		setListAdapter(adapter);

		}
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG, "FileDeleteTask::onCancell");
			// This ends in onCancelled, which keeps the activity open and shows the remaining
			// rows.
			cancel(true);			
		}		
	}

}
