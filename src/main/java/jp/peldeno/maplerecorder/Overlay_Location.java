/*
 * Keeps marker items in listItems for an ItemizedOverlay and forwards a tap on a marker to the
 * subclass's onTapIconItem. setIcon shows a single marker; addIcon keeps a trail of at most the 20
 * most recent points in listGeoPoint and rebuilds every marker from it. Each change calls populate
 * so the map reads the new list.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/*
	機能概要->	：MapView上にGPSの位置をアイコンで表示、タップに対する制御
				ListDataをArrayList<OverlayItem>で保持
				抽象クラスなので、そのまま使用することはできない
*/

public abstract class Overlay_Location extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> listItems = new ArrayList<OverlayItem>();
	/**
	 * Upper bound on the trail; a larger value keeps more points and markers.
	 */
	private	int						nGeoPointMaxCount		= 20;		// ルート表示の表示数
	private ArrayList<GeoPoint>		listGeoPoint 			= new ArrayList<GeoPoint>();
	private Context context;
	public Overlay_Location(Drawable defaultMarker, Context context) {
		// Sets the marker bounds so its bottom centre sits on the point.
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		// Called with the empty list so the overlay starts in a valid state before any item is
		// added.
		populate();
	}
	protected OverlayItem createItem(int i) {
		return listItems.get(i);
	}
	public int size()
	{
		return listItems.size();
	}
	// タップ
	protected boolean onTap(int index)
	{
		OverlayItem item = listItems.get(index);
		onTapIconItem(item);
		return true;
	}
	
	public void addOverlayItem(OverlayItem overlay)
	{
		listItems.add(overlay);
		populate();
	}
	public void clearIcon()
	{
		listItems.clear();
		listGeoPoint.clear();
		populate();
	}
	public void removeIcon(int index)
	{
		// Only the empty case is guarded; an index outside the list still throws.
		if (!listItems.isEmpty()) {
			// Only listItems changes; the point stays in listGeoPoint and returns on the next
			// addIcon.
			listItems.remove(index);
		}
		populate();
	}
	// アイコン表示
	public void setIcon(GeoPoint gp, String cId) {
		// listGeoPoint is kept, so a later addIcon brings back the whole trail plus the new point.
		listItems.clear();
		addOverlayItem(new OverlayItem(gp, cId, ""));
		populate();
	}
	public void addIcon(GeoPoint gp, String cId) {
		listItems.clear();
		listGeoPoint.add(gp);
		// With 20 points stored, adding a 21st drops the oldest, and all 20 markers are rebuilt
		// with the same cId as title.
		if (listGeoPoint.size() > nGeoPointMaxCount)
		{
			listGeoPoint.remove(0);
		}
		for (int i = 0; i < listGeoPoint.size(); i++) {
			addOverlayItem(new OverlayItem(listGeoPoint.get(i), cId, ""));
		}
		populate();
	}
	// タップ時抽象メソッド
	public abstract void onTapIconItem(OverlayItem item);
}
