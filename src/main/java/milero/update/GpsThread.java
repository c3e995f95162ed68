/*
 * Looks up a device location on its own Looper thread and reports it for an image path. run takes
 * the last known fix from the best enabled provider and immediately posts ACTION_GPS_FINISH with a
 * map of imagePath, longitude and latitude. If no fix was cached, that message carries
 * Double.MAX_VALUE for both coordinates. The thread then keeps its looper running until the first
 * update arrives, when the listener writes the coordinates into the image through
 * ImageManager.addExif and quits the looper.
 */
package milero.update;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alletro.ImageManager;

import java.util.HashMap;
import java.util.Map;

public class GpsThread extends Thread {
	private Context context;
	private String imagePath;
	public static final int ACTION_GPS_FINISH = 12001;
	private Handler handler;
	private LocationManager mLocationManager;
	private CustomLocationListener mLocationListener;
	/**
	 * Double.MAX_VALUE marks a coordinate for which no fix has been obtained.
	 */
	private double longitude = Double.MAX_VALUE;
	private double latitude = Double.MAX_VALUE;
	private Location location;
	
	public GpsThread(Context context,String imagePath,Handler handler){
		this.context=context;
		this.imagePath=imagePath;
		this.handler=handler;
	}
	
	public void run(){
		// A looper is prepared so that the location updates requested on this thread are delivered
		// to this thread.
		Looper.prepare();
		// 获得当前LBS模块
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new CustomLocationListener();
		// 设置定位方式:定位精度,成本,速度,方向
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true, only enabled providers are considered; the result is null when
		// none match, and the thread then posts sentinel coordinates and ends.
		String provider = mLocationManager.getBestProvider(criteria, true);
		// 获得上一次定位地址，如果成功，定位
		if (provider != null) {
			location = mLocationManager.getLastKnownLocation(provider);
		}
		// 如果没有获得位置，定位
		if (location == null && provider != null) {
			// Updates are requested at most every 2000 ms and after at least 10 m of movement.
			mLocationManager.requestLocationUpdates(provider, 2 * 1000, 10, mLocationListener);
		}
		// The message is sent before any new fix can arrive, so a later fix reaches only the image
		// file and never the handler.
		Message m = handler.obtainMessage();
		m.what=GpsThread.ACTION_GPS_FINISH;
		Map<String, Object> map = new HashMap<String, Object>();
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		Log.i("GpsThread", "run,longitude=" + longitude + " latitude=" + latitude);
		map.put("imagePath", imagePath);
		map.put("longitude", longitude);
		map.put("latitude", latitude);
		m.obj = map;
		handler.sendMessage(m);
		if (location == null && provider != null) {
			// This blocks until the listener calls quit, and only then can run return.
			Looper.loop();
		} else {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	/**
	 * Callbacks run on the GpsThread looper, so Looper.myLooper() inside them returns the looper
	 * that run is blocked in.
	 */
	private class CustomLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			Log.i("GpsThread", "onLocationChanged,longitude=" + longitude + " latitude=" + latitude);
			ImageManager.addExif(imagePath, 0, longitude, latitude);
			// Removing the listener and quitting the looper lets run return, which ends the thread
			// after the first fix.
			mLocationManager.removeUpdates(this);
			Looper.myLooper().quit();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
