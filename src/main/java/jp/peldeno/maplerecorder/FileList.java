/*
 * Holds one row of the file list: a thumbnail bitmap, a display name and a path, each null until
 * set. FileListAdapter shows only the bitmap and the display name.
 */
package jp.peldeno.maplerecorder;

import android.graphics.Bitmap;

/*
	機能概要->	：ファイル一覧用リストデータ
				ファイル名、サムネイル画像保持変数を用意
*/

public class FileList {
    private Bitmap  imageData;
    private String  szDisplayName;
    private String  szPath;
    
    public FileList()
    {
    }    
    public void setImageData(Bitmap b)
    {
    	imageData = b;
    }
    public Bitmap getImageData()
    {
    	return imageData;
    }    
    public void setPath(String s)
    {
    	szPath = s;
    }
    public String getPath()
    {
    	return szPath;
    }    
    public void setDisplayName(String s)
    {
    	szDisplayName = s;
    }
    public String getDisplayName()
    {
    	return szDisplayName;
    }
}
