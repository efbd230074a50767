/*
 * Runs a recorder screen that stacks a camera view, a debug text panel, a map, a sensor graph and
 * an operation view in one window. onCreate builds these layers one by one, each inside its own
 * try block, so a view that fails to build leaves its field null and shows a toast. onResume
 * starts accelerometer updates, location updates and the camera, and onPause stops them again.
 * Each location fix recenters the map, moves the current-position icon, extends the trail overlay
 * and is passed to the camera view. Each accelerometer event feeds the graph and, while the camera
 * is not recording, can raise a caution on the camera view.
 */
package jp.peldeno.maplerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class Activity_Recorder extends MapActivity
{
	private final String TAG = "jp.peldeno.maplerecorder.Activity_Recorder";

	private View_Camera viewCamera = null;
	private View_Operation viewOperation = null;
	private View_Graph viewGraph = null;
	private LinearLayout layoutMap = null;
	private LinearLayout layoutDisplay = null;
	private MapView mapView = null;
	private MapController mapController = null;
	private Overlay_Location myPointOverlay = null;
	/**
	 * Trail overlay; onLocationChanged adds a point to it on every fix and nothing in this class
	 * clears it.
	 */
	private Overlay_Location locusPointOverlay = null;
    Drawable myLocation_icon = null;
    Drawable locusLocation_icon = null;

    SensorManager sensorManager = null;
    /**
     * Wall-clock time in ms of the previous sensor event, 0 until the first event arrives; only
     * the debug interval display uses it.
     */
    private long lSensorIntervalTime = 0;
    /**
     * Caution threshold, applied as a band of plus and minus this value around the doubled axis
     * readings; it is 50 until onResume loads the value from DataControl.
     */
    private int nSensorSensitivity = 50;

	LocationManager locationManager = null;
	/**
	 * Holds the provider chosen in startLocationManager, and is overwritten by whichever provider
	 * a listener callback reports.
	 */
	private String cProvider = "";

	/**
	 * Gap in pixels used for the map margin, the space between map and graph, and the height split
	 * in onCreate.
	 */
	public static final int DISPLAY_SPACE = 20;
	public static final int MENU_SELECT_END = 10;
	public static final int MENU_SELECT_SETTING = Menu.FIRST;
	public static final int MENU_SELECT_ABOUT = Menu.FIRST + 1;
	public static final int MENU_SELECT_GALLERY = Menu.FIRST + 2;
	public static final int MENU_SELECT_TEST = 99;

	TextView textSensorTotal = null;
	TextView textSdcardSpace = null;
	TextView textSensorInterval = null;
	TextView View4 = null;
	TextView View5 = null;
	TextView View6 = null;
	TextView View7 = null;
	TextView View8 = null;
	TextView View9 = null;
	TextView View10 = null;
	TextView View11 = null;
	TextView View12 = null;

	// サービス関連
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			Log.d(TAG, "locationListener::onLocationChanged Start");
			double dNowLatitude = location.getLatitude();
			double dNowLongitude = location.getLongitude();
            // GeoPoint takes integer microdegrees, so a latitude of 35.681236 becomes 35681236;
            // the int cast truncates toward zero.
            GeoPoint point = new GeoPoint((int)(dNowLatitude * 1E6), (int)(dNowLongitude * 1E6));

            // 中心点の変更と自分の表示位置変更と線の移動
            mapController.animateTo(point);
            // The same point goes to the current-position overlay and to the trail overlay; the
            // trail overlay was added to the map first, so it is drawn beneath the
            // current-position icon.
            myPointOverlay.setIcon(point, "");
            locusPointOverlay.addIcon(point, "");
        	if(viewCamera != null)
        	{
        		// The camera view receives plain degrees, not the microdegree values used for the
        		// map.
        		viewCamera.setLocation(dNowLatitude, dNowLongitude);
        	}
        	Log.d(TAG, "locationListener::onLocationChanged End");
		}
		@Override
		public void onProviderDisabled(String provider)
		{
			// The provider callbacks only record the provider name; they do not request updates
			// again or change the map.
			cProvider = provider;
		}
		@Override
		public void onProviderEnabled(String provider)
		{
			cProvider = provider;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			cProvider = provider;
		}

	};

	/**
	 * Called at SENSOR_DELAY_UI rate while registered between onResume and onPause; event.values
	 * holds the three accelerometer axes.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
    		// If Debug Sd Card Space
    		if(Common.DEBUG)
    		{
        		long lMax = Common.getSdcardTotalSpace();
        		long lValue = Common.getSdcardFreeSpace();
        		String cInfo = "Sd Card = " + String.valueOf(lValue) + " / " + String.valueOf(lMax);
        		textSdcardSpace.setText(cInfo);
    		}

    		// If Debug
    		if(Common.DEBUG)
    		{
        		// Get Sensor interval
        		long lNowTime = System.currentTimeMillis();
        		float fSec = 0;
        		// The first event shows 0.000 because there is no earlier time yet; events at 1000
        		// ms and 1067 ms give (1067 - 1000) / 1000 = 0.067.
        		if( 0 < lSensorIntervalTime )
        		{
        			fSec = (lNowTime - lSensorIntervalTime) / 1000F;
        		}
        		lSensorIntervalTime = lNowTime;
            	// %05.3f pads to at least five characters, so 0.067 prints as "0.067" and 12.5 as
            	// "12.500".
            	String cInterval = String.format("%05.3f Sec", fSec);

            	String cInfo = "Sensor Interval = " + cInterval;
        		textSensorInterval.setText(cInfo);
    		}

    		// Sensor Data
        	float fx = event.values[0];
        	float fy = event.values[1];
        	float fz = event.values[2];
        	// Signed sum of the three axes, so readings of opposite sign cancel; it is only shown
        	// as text.
        	float fTotal = (fx + fy + fz);
        	String cSensorTotal = String.format("%05.3f Sec", fTotal);

        	// Caution
        	String cInfo = "Sensor Total = " + cSensorTotal;
    		textSensorTotal.setText(cInfo);
    		boolean bCaution = false;
    		if( viewCamera != null )
    		{
    			// The caution check runs only while the camera view is not recording; otherwise
    			// bCaution stays false for the graph.
    			if( ! viewCamera.isRecord() )
    			{
    				// With the default sensitivity of 50 the band is -50 to 50, tested against
    				// doubled readings in isCaution.
    				bCaution = isCaution(nSensorSensitivity, -nSensorSensitivity, fx, fy, fz);
    				if(bCaution)
    				{
    					viewCamera.setCaution();
    				}
    			}
    		}

    		// Graph
    		viewGraph.setSensorData(fx, fy, fz, 3, bCaution);
    	}
    };

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// View Setting
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		int nWidth = disp.getWidth();
		int nHeight = disp.getHeight();
		// Splits the height into two equal panes after three DISPLAY_SPACE gaps; an 800 px display
		// gives (800 - 60) / 2 = 370.
		int nchildScreenHeight = (nHeight - (DISPLAY_SPACE * 3)) / 2;

		// Set Map
        try
        {
	        LinearLayout.LayoutParams lpMap = null;

            // Map
            if(Common.DEBUG)
            {
	            mapView = new MapView(this, "YOUR_DEBUG_MAPS_API_KEY");
            }
            else
            {
	            mapView = new MapView(this, "YOUR_RELEASE_MAPS_API_KEY");
            }
	    	mapView.setBuiltInZoomControls(true);
			mapController = mapView.getController();
		    mapController.setZoom(18);
		    mapView.setVisibility(View.VISIBLE);
		    // The overlay list is live; adding to it below puts the overlays on the map.
		    List<Overlay> overlays = mapView.getOverlays();

		    // Locate Icon
	        Resources res = getResources();
	        Bitmap bmp_myLocation = BitmapFactory.decodeResource(res, R.drawable.ic_point_blue);
	        // The current-position icon is scaled to 40x40 and the trail icon to 20x20; false
	        // turns off filtering while scaling.
	        Bitmap bmp_myLocation_resized = Bitmap.createScaledBitmap(bmp_myLocation, 40, 40, false);
	        myLocation_icon = new BitmapDrawable(bmp_myLocation_resized);
	        bmp_myLocation = BitmapFactory.decodeResource(res, R.drawable.ic_point_red);
	        bmp_myLocation_resized = Bitmap.createScaledBitmap(bmp_myLocation, 20, 20, false);
	        locusLocation_icon = new BitmapDrawable(bmp_myLocation_resized);

	        // Overlay
		    myPointOverlay = new Overlay_Location(myLocation_icon, this)
		    {
		    	@Override
		    	public void onTapIconItem(OverlayItem item)
		    	{
		    	}
		    };
		    locusPointOverlay = new Overlay_Location(locusLocation_icon, this)
		    {
		    	@Override
		    	public void onTapIconItem(OverlayItem item)
		    	{
		    	}
		    };
		    // Overlays draw in list order, so the trail goes in first and the current-position
		    // icon is drawn on top of it.
		    overlays.add(locusPointOverlay);
		    overlays.add(myPointOverlay);

		    // Linear layout
			layoutMap = new LinearLayout(this);
			layoutMap.setOrientation(LinearLayout.VERTICAL);
			// With an 800 px display the map pane is 280 wide and 370 high, starting 20 px from
			// the top and ending at 390.
			lpMap = new LinearLayout.LayoutParams(280, nchildScreenHeight);
			lpMap.topMargin = DISPLAY_SPACE;
			// Right-aligns the 280 px map with a DISPLAY_SPACE gap from the right edge; the graph
			// below uses the same x.
			lpMap.leftMargin = nWidth - 280 - DISPLAY_SPACE;
			mapView.setLayoutParams(lpMap);
		    layoutMap.addView(mapView, 0);
		}
        catch(Error e)
        {
        	// Error is caught as well as Exception, so a failure while loading the map is reported
        	// and onCreate carries on with whatever was built so far.
        	Toast.makeText(this, "Map = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "Map = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Create Camera View
		try
		{
			viewCamera = new View_Camera(this);
		}
        catch(Error e)
        {
        	Toast.makeText(this, "Camera = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "Camera = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Create Graph View
        try
        {
			viewGraph = new View_Graph(this);
			// The graph uses the map's x and size; its y is 370 + 20 + 20 = 410 on an 800 px
			// display, 20 px below the map's bottom edge at 390.
			viewGraph.setGraphScreen(nWidth - 280 - DISPLAY_SPACE, nchildScreenHeight + DISPLAY_SPACE + DISPLAY_SPACE, 280F, nchildScreenHeight);
        }
        catch(Error e)
        {
        	Toast.makeText(this, "Camera = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "Camera = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // 各種表示領域作成
        layoutDisplay = new LinearLayout(this);
        layoutDisplay.setOrientation(LinearLayout.VERTICAL);
        layoutDisplay.setGravity( Gravity.LEFT | Gravity.BOTTOM );
        textSensorTotal = new TextView(this);
        textSensorTotal.setWidth(200);
        textSensorTotal.setTextSize(20);
        textSensorTotal.setTextColor(Color.WHITE);
        // ARGB black with alpha 0xD0, so whatever lies beneath the text views shows through
        // slightly.
        textSensorTotal.setBackgroundColor(0xD0000000);
        textSdcardSpace = new TextView(this);
        textSdcardSpace.setWidth(200);
        textSdcardSpace.setTextSize(20);
        textSdcardSpace.setTextColor(Color.WHITE);
        textSdcardSpace.setBackgroundColor(0xD0000000);
        textSensorInterval = new TextView(this);
        textSensorInterval.setWidth(200);
        textSensorInterval.setTextSize(20);
        textSensorInterval.setTextColor(Color.WHITE);
        textSensorInterval.setBackgroundColor(0xD0000000);
        layoutDisplay.addView(textSensorTotal, 0);
        layoutDisplay.addView(textSdcardSpace, 1);
        layoutDisplay.addView(textSensorInterval, 2);

        // Create Operation View
		try
		{
	        viewOperation = new View_Operation(this);
	        // The operation view starts at the top-left corner, with 60 and the full display
	        // height passed for its width and height.
	        viewOperation.setSeekBarScreen(0.0F, 0.0F, 60, nHeight, View_Operation.DirectionType.E_HEIGHT);
	        // Receives viewCamera even if camera creation failed above, in which case the field is
	        // still null.
	        viewOperation.setViewCamera(viewCamera);
		}
        catch(Error e)
        {
        	Toast.makeText(this, "Operation = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "Operation = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        try
        {
	        // Linear Join
	        if(viewCamera != null)
	        {
	        	// Each addContentView layers a view over the ones added before it, so the camera
	        	// is at the bottom and the operation view is drawn on top of all others.
	        	addContentView(viewCamera, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        }
	        addContentView(layoutDisplay, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        addContentView(layoutMap, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        addContentView(viewGraph, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        addContentView(viewOperation, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
        catch(Error e)
        {
        	Toast.makeText(this, "Layer coupling = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        	Toast.makeText(this, "Layer coupling = " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Debug info is shown only in debug builds
        if(Common.DEBUG)
        {
        	layoutDisplay.setVisibility(View.VISIBLE);
        }
        else
        {
        	// INVISIBLE still keeps the text views laid out, and the sensor listener keeps
        	// updating textSensorTotal.
        	layoutDisplay.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 押下時の処理
		if( event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Only the back key's down event is intercepted; all other keys fall through to the
			// default dispatch.
			switch(event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(R.string.wanttoexit);
				alertDialogBuilder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							finish();
						}
					});
				alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
						}
					});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Returning false without calling super keeps this down event from the default
				// back handling, so the activity closes only through the dialog's Exit button.
				return false;
			}
		}

		// Every other key and action, including the back key's up event, goes to default dispatch.
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		// MapActivity requires this method; returning false reports that no route is shown.
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");

		// Sensor Manager Start
		startSensorManager();

		// Location Manager Start
		startLocationManager();

		// Start Camera
		if(viewCamera != null)
		{
			// Started after the sensor and location listeners are registered, and skipped when
			// camera creation failed.
			viewCamera.startCamera();
		}

		// Screen On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set Setting
		DataControl datacontrol = new DataControl(getBaseContext());
		// Read after the sensor listener is already registered, so an event that arrives first
		// still uses the previous value, which is 50 on the first resume.
		nSensorSensitivity = datacontrol.nSensorSensitivity;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");

		// Stop Camera
		if(viewCamera != null)
		{
			// onPause stops the camera before it unregisters the sensor and location listeners.
			viewCamera.stopCamera();
		}

		// Manager End
		stopSensorManager();
		stopLocationManager();

		// Screen Off
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		Log.d(TAG, "onCreateOptionsMenu");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected");
		// Stays true for every ID that is handled, including MENU_SELECT_SETTING, whose case does
		// nothing; unknown IDs return false so the framework keeps handling them.
		boolean blnResult = true;
		switch(item.getItemId())
		{
		case MENU_SELECT_SETTING:
			break;
		case MENU_SELECT_GALLERY:
			Intent intent_Gallery = new Intent(this, Activity_Gallery.class);
			try
			{
				startActivity(intent_Gallery);
			}
			catch(Exception e)
			{
				// If the gallery activity fails to start, the exception is caught and a toast is
				// shown instead of the app crashing.
				Toast msg = Toast.makeText(this, R.string.failurescreenchange, Toast.LENGTH_LONG);
				msg.show();
			}
			break;
		case MENU_SELECT_END:
			this.finish();
			break;
		default:
			blnResult = false;
			break;
		}
		return blnResult;
	}

	private void startLocationManager()
	{
		int nMinTime = 0;
		// A minimum time of 0 with a minimum distance of 50 means a fix is delivered only after
		// about 50 m of movement, however soon it comes.
		float fMinDistance = 50F;

		if (locationManager == null)
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_LOW);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(true);
		// Passing true limits the choice to enabled providers that meet low accuracy, low power,
		// no cost and speed reporting; if none qualifies the result is null.
		cProvider = locationManager.getBestProvider(criteria, true);
		if(cProvider == null)
		{
			cProvider = LocationManager.NETWORK_PROVIDER;
		}

		// Called on every onResume; the matching removeUpdates in onPause keeps the listener from
		// being registered more than once at a time.
		locationManager.requestLocationUpdates(cProvider, nMinTime, fMinDistance, locationListener);
	}

	private void stopLocationManager()
	{
		if(locationManager != null)
		{
			// removeUpdates detaches the listener from every provider it was registered with,
			// whichever provider was chosen.
			locationManager.removeUpdates(locationListener);
		}
	}

	private void startSensorManager()
	{
		if (sensorManager == null)
		{
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
		// Registers for the default accelerometer only; stopSensorManager undoes this in onPause.
		sensorManager.registerListener(
				sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
	}

	private void stopSensorManager()
	{
		if(sensorManager != null)
		{
			// Unregistering without naming a sensor removes the listener from all sensors.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	private boolean isCaution(float fMaxThreshold, float fMinThreshold, float fx, float fy, float fz)
	{
		boolean bResult = false;

		// Doubling is the same as testing the raw reading against half the threshold: with a
		// threshold of 50, fx = 26 gives 52 > 50 and triggers, while 9.8 gives 19.6 and does not.
		fx *= 2;
		fy *= 2;
		fz *= 2;
		// いずれかの軸がしきい値を超えたら発動
		if ( fMaxThreshold < fx || fMaxThreshold < fy || fMaxThreshold < fz )
		{
			bResult = true;
		}
		// This test cannot clear a true result from the test above, so a breach of either bound on
		// any axis is enough.
		if ( fMinThreshold > fx || fMinThreshold > fy || fMinThreshold > fz )
		{
			bResult = true;
		}

		return bResult;
	}
}
