/*
 * Draws a bitmap centred on one map point and moves that point to wherever the map is tapped,
 * passing the new point to the subclass through onTapCrossHair.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/*
	機能概要->	：MapView表示の表面に定点測定アイコンを表示
*/

public abstract class Overlay_CrossHair extends Overlay {

	private Context		context;	// アクティビティ用コンテキスト
	private GeoPoint	mPoint;		// アイコンマーカー座標
	private Bitmap		bitmap;
	private int mOffsetX;
	private int mOffsetY;

	public Overlay_CrossHair(Bitmap bmp, GeoPoint initial, Context ctx) {
		bitmap = bmp;
		// Negative half-size offsets centre the bitmap on the point; a 32×32 bitmap gives −16,
		// −16.
		mOffsetX = 0 - (bmp.getWidth()  / 2);
		mOffsetY = 0 - (bmp.getHeight() / 2);

		context = ctx;
		mPoint = initial;
	}
	
	// 地図タップ時
    public boolean onTap( final GeoPoint p, final MapView mapView )
    {
    	// The point changes before the callback, so the callback and the next draw see the tapped
    	// location; the tap is still passed on to Overlay.
    	mPoint = p;
    	onTapCrossHair( p );
    	return super.onTap( p, mapView );
    }

	// Map表示メイン処理
	@Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (!shadow) {
			Projection projection = mapView.getProjection();
			Point point	= new Point();
			projection.toPixels(mPoint, point);
			point.offset(mOffsetX, mOffsetY);
			canvas.drawBitmap( bitmap, point.x, point.y, null);
		}
    }
	
	// 地図タップ時抽象メソッド
	public abstract void onTapCrossHair( GeoPoint gp );
}
