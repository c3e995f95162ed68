/*
 * Static helpers that query the device's network state. One walks every network interface for the
 * first non-loopback address. Two read the active connection from the connectivity service, and
 * two read the current Wi-Fi connection info from the Wi-Fi service. The methods share no state
 * and need no call order.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtility {

	/**
	 * Returns the host address of the first non-loopback address in enumeration order, which can
	 * be IPv4 or IPv6 since no family is filtered; returns null when all addresses are loopback or
	 * listing interfaces throws SocketException.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}

			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 *            上下文
	 * @return 网络是否可用。true表示可用，false表示不可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cntyManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cntyManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the result is false rather
		// than an exception.
		return networkInfo != null && networkInfo.isAvailable();
	}
	
	/**
	 * 判断当前是否是wifi网络
	 * @param context 上下文
	 * @return 如果是Wifi就是true，不是就是false
	 */
	public static boolean isWifiAvailable(Context context){
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// True only when an active network exists, its type is Wi-Fi and it reports itself
		// available; an active mobile connection gives false.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
				&& true == info.isAvailable()) {
			return true;
		} 
		
		return false;
	}
	
	public static String getWifiMac(Context context){
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		System.out.println(wm.getConnectionInfo().toString());
		String wifiMac = wm.getConnectionInfo().getMacAddress(); 
		
		return wifiMac;
	}
	
	public static String getWifiBSSID(Context context){
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Reads the access point BSSID from the connection info current at the moment of the call.
		String bssid = wm.getConnectionInfo().getBSSID(); 
		
		return bssid;
	}
	
	
}
