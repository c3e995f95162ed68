/*
 * Looks up addresses near a coordinate on background AsyncTasks and reports them to a
 * caller-supplied Handler. Each public call cancels the previous task of the same kind before
 * starting a new one, so only the latest request of each kind can deliver results. Results arrive
 * as message 2, with the list under the "locations" key of the message's Bundle; a socket timeout
 * in the plain lookup also posts message 4. The handler can be swapped with setHandler, and each
 * task reads mHandler only when it reports, so the handler set at that moment receives the
 * message.
 */
package milero.activity.share.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.location.GeoAddress;
import com.location.GeoHelper;
import com.location.GeoProviderType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 获取位置信息
 *
 */
public class LocationFetcher {
	private static final String LOG_TAG = "FYH-LocationFetcher";
	
	private Handler mHandler;
	private GeoHelper mGeoHelper;
	
	public LocationFetcher(Context context, Handler resultHandler) {
		mHandler = resultHandler;
		// Both task kinds share this single helper instance for their lookups.
		mGeoHelper =GeoHelper.getGeoHelperInstance(GeoProviderType.GOOGLE);
	}
	
	public void setHandler(Handler resultHandler){
		mHandler = resultHandler;
	}
	private AsyncGetArroundLocationTask mAsyncGetArroundLocationTask;
	private AsyncSearchArroundLocationTask mAsyncSearchArroundLocationTask;
	
	public void asyncGetArroundLocation(double latitude, double longitude){
		if(mAsyncGetArroundLocationTask != null){
			// cancel(true) may interrupt the running lookup, and a cancelled AsyncTask skips
			// onPostExecute, so a superseded request never posts message 2.
			mAsyncGetArroundLocationTask.cancel(true);
		}
		mAsyncGetArroundLocationTask = new AsyncGetArroundLocationTask();
		mAsyncGetArroundLocationTask.execute(latitude, longitude);
	}
	
	public void asyncSearchArroundLocation(double latitude, double longitude,String keyword){
		if(mAsyncSearchArroundLocationTask != null){
			mAsyncSearchArroundLocationTask.cancel(true);
		}
		
		mAsyncSearchArroundLocationTask = new AsyncSearchArroundLocationTask();
		// AsyncTask takes one parameter type, so the coordinates travel as strings beside the
		// keyword and are parsed back to doubles in doInBackground.
		mAsyncSearchArroundLocationTask.execute(String.valueOf(latitude),String.valueOf(longitude),keyword);
		
	}
	/**
	 * 
	 * 输入关键字 搜索周边位置
	 *
	 */
	private class AsyncSearchArroundLocationTask extends AsyncTask<String, Integer, ArrayList<GeoAddress>> {

		//传入三个字符串参数   纬度、经度、关键字
		@Override
		protected ArrayList<GeoAddress> doInBackground(String... params) { 
			double latitude = Double.valueOf(params[0]);
			double longitude = Double.valueOf(params[1]);
			String keyWord =params[2];

			//按关键字和位置信息搜索周边地址
			return mGeoHelper.getAroundAddresses(latitude,longitude,keyWord, 1000, null);
		}
			@Override
		protected void onPostExecute(ArrayList<GeoAddress> result) {
			super.onPostExecute(result);
			// A null list posts nothing here, unlike the plain lookup task, which posts message 2
			// even with a null result.
			if (result != null && mHandler != null) {
				Message msg = mHandler.obtainMessage(2);
				Bundle data = new Bundle();
				data.putParcelableArrayList("locations", result);
				msg.setData(data);
				msg.sendToTarget();
			}
		}

	}
	
	
	private class AsyncGetArroundLocationTask extends AsyncTask<Double, Integer, ArrayList<GeoAddress>> {

		@Override
		protected ArrayList<GeoAddress> doInBackground(Double... params) { //传入latitude和longitude两个double参数
			
			double latitude = params[0];
			double longitude = params[1];
			ArrayList<GeoAddress> locations = null;
			// The default locale string is passed as the language argument; the keyword search
			// passes null there instead.
			String language =  Locale.getDefault().toString();
			try {				
				//调用google地图的接口
				locations = mGeoHelper.getAroundAddresses(latitude, longitude, 1000, language);
			} catch (SocketTimeoutException e) {

				//超时通知
				if (mHandler != null) {
					// Sent from the background thread; locations stays null, so onPostExecute
					// still follows with message 2 carrying a null list.
					Message msg = mHandler.obtainMessage(4);
					Bundle data = new Bundle();
					msg.setData(data);
					msg.sendToTarget();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return locations;
		}

		@Override
		protected void onPostExecute(ArrayList<GeoAddress> result) {
			super.onPostExecute(result);
			// There is no null check on result, so a failed or timed-out lookup still posts
			// message 2 with a null list.
			if (mHandler != null) {
				//发信息到message queue
				Message msg = mHandler.obtainMessage(2);
				Bundle data = new Bundle();
				data.putParcelableArrayList("locations", result);
				msg.setData(data);
				msg.sendToTarget();
			}
		}

	}
}
