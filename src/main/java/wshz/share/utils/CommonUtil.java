package wshz.share.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Random;

import wshz.share.ShareParameters;

public class CommonUtil {
	/**
	 * Convert the picture to picture file
	 */
	public static File convertBmp2File(Bitmap bmp, String path) {
		File f = new File(path);
		String sdcardPath = f.getAbsoluteFile().getParent() + File.separator;
		
		CompressFormat format;
		File imgFile;
		// Case is matched only as "png" or "PNG", so "x.Png" gives JPEG; a name without a dot such
		// as "mypng" gives PNG.
		if (path.endsWith("png") || path.endsWith("PNG")) {
			format = CompressFormat.PNG;
			imgFile = new File(sdcardPath + "temp.png");
		} else {
			format = CompressFormat.JPEG;
			imgFile = new File(sdcardPath + "temp.jpg");
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imgFile);
			bmp.compress(format, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		
		return imgFile;
	}

	/**
	 * Convert stream into string
	 */
	public static String convertStream2String(InputStream inputStream) {
		if (inputStream != null) {
			// Line breaks are dropped, so "a\nb" becomes "ab"; bytes are decoded with the platform
			// default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuffer sb = new StringBuffer();
			String line;
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Parses the URL parameters to the Bundle object
	 */
	public static Bundle decodeUrlParams(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				// Keys and values are URL decoded; pairs without exactly one '=' are skipped
				if(v.length != 2) continue;
				params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
			}
		}
		return params;
	}
	
	/**
	 * Generate a random string as "oauth_nonce" oauth specific parameters
	 * 
	 * @param length
	 * 		Number of characters to generate
	 * 
	 * @return String string containing the random characters, the length is Specified by length
	 */
	public static String generateNonce(int length) {

		StringBuffer sb = new StringBuffer();
		// Digits and lower and upper case letters
		StringBuffer base = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		// Each character is drawn uniformly from the 62 in base.
		Random random = new SecureRandom();
		int range = base.length();
		for (int i = 0; i < length; i++) {
			sb.append(base.charAt(random.nextInt(range)));
		}

		return sb.toString();
	}

	/**
	 * Generate a time stamp as " oauth_timestamp " oauth specific parameters
	 * first try to get network time, in case of failure, and change to local time, seconds
	 * 
	 * @return seconds since the epoch
	 */
	public static long generateTimestamp() {

		// Time comes from the response's Date header; only an IOException falls back to local
		// time, and a response without that header gives 0.
		long timestamp = -1;

		try {
			URLConnection uc = new URL("http://open.baidu.com/special/time/").openConnection();
			uc.connect();
			timestamp = uc.getDate();
			timestamp = timestamp / 1000;
		} catch (IOException e) {
			e.printStackTrace();
			timestamp = System.currentTimeMillis() / 1000;
		}

		return timestamp;
	}

	/**
	 * Get the basic collection of parameters, contains 
	 * oauth_signature_method 
	 * oauth_version 
	 * oauth_nonce 
	 * oauth_timestamp
	 * 
	 * @return ShareParameters
	 * 		Collection of basic parameters
	 */
	public static ShareParameters getBasicParams() {
		ShareParameters basicParams = new ShareParameters();

		basicParams.add("oauth_signature_method", "HMAC-SHA1");
		basicParams.add("oauth_timestamp", String.valueOf(generateTimestamp()));
		basicParams.add("oauth_nonce", String.valueOf(generateNonce(32)));
		basicParams.add("oauth_version", "1.0");

		return basicParams;
	}


	/**
	 * Convert the picture to byte stream
	 */
	public static byte[] getBmpBytes(Bitmap bmp, String path) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		CompressFormat format;
		
		if (path.endsWith("png") || path.endsWith("PNG")) {
			format = CompressFormat.PNG;
		} else {
			format = CompressFormat.JPEG;
		}
		
		// Quality 100 is the highest quality
		try {
			bmp.compress(format, 100, byteArrayOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return byteArrayOutputStream.toByteArray();
	}
	
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enInetAddress = networkInterface.getInetAddresses(); enInetAddress.hasMoreElements();) {
					InetAddress inetAddress = enInetAddress.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be
					// IPv6; null when none exists or on SocketException.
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
	
	public static String getMd5(String s) {
		String result = null;
		char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so non-ASCII input can hash differently between
			// platforms.
			digest.update(s.getBytes());
			byte[] bytes = digest.digest();
			
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = bytes[i];
				// The mask removes sign extension for negative bytes: 0xAB gives "a" then "b".
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];            
			}
			result = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	
		return result;
	}
	
	/**
	 * Unlike convertStream2String, a null stream ends in the catch and returns null; line breaks
	 * are dropped and the stream is not closed here.
	 */
	public static String readStringFromStream(InputStream is) {
		try {
			StringBuffer sb = new StringBuffer();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
