/*
 * Wraps the WeChat open API in one process-wide object that shares local image files to a chat or
 * to the timeline and answers image requests that come from WeChat. The first getInstance call
 * creates the IWXAPI from the application context and registers the app ID, and every other method
 * relies on that API object. Each share builds an image object from the file path, wraps it in a
 * media message with a JPEG thumbnail from getThumbData, and sends it in a request that carries a
 * time-based transaction id and a scene value.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.utils.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信分享功能，提供最简洁的接口
 * 
 */
public class Wechat {
	private static final String TAG = "Wechat";

	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	
	/**微信缩略图的尺寸 */
	private static final int THUMB_SIZE = 150;

	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static Wechat mWechat;
	/** IWXAPI是第三方app和微信通信的openapi接口*/
	private IWXAPI mWXApi;		
	/** 上下文 */
	private Context mContext;			

	private Wechat(Context context) {
		mContext = context;
		init();
	}

	public static Wechat getInstance(Context context) {
		if (mWechat == null) {
			// The application context is stored rather than the caller's, so an activity or dialog
			// passed in is not retained; later calls ignore their context argument.
			mWechat = new Wechat(context.getApplicationContext());
		}
		return mWechat;
	}

	private void init() {
		mWXApi = WXAPIFactory.createWXAPI(mContext, WechatUtil.APP_ID);
		/**将该app注册到微信*/
		mWXApi.registerApp(WechatUtil.APP_ID);
		
	}

	public boolean openWechat() {
		return mWXApi.openWXApp();
	}

	/** 
	 * 分享照片给朋友
	 * */
	public boolean shareToFriend(String imgPath, String text) {
		// Returns whether sendReq accepted the request; this path does not check that the file
		// exists, unlike shareToGroup.
		return share(imgPath, text, SendMessageToWX.Req.WXSceneSession);
	}

	/**
	 * 分享照片给朋友圈
	 * */
	public void shareToGroup(String imgPath, String text) {
		// Goes through shareImage, which checks that the file exists and sets no description, so
		// text does not reach the message on this path.
		shareImage(imgPath, text, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * 通过IWXAPI接口发送消息到微信客户端
	 * 发送图片经过两步，1，发送图片对象，2，发送消息,指定发送目标
	 * 
	 * @param imgPath  图片文件路径 
	 * @param text 图片描述
	 * @param scene 分享目标 
	 */
	private boolean share(String imgPath, String text, int scene) {
		WXImageObject wxImageObject = new WXImageObject();
		wxImageObject.imagePath = imgPath;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = wxImageObject;/**发送的消息对象**/
		msg.description = text;
		msg.thumbData = getThumbData(imgPath);	/*微信设置缩略图**/
		
		/**
		 *  Req 第三方app向微信客户端发送一个Req请请求类。
		 *  当微信处理完该Req后，会回调到{@link com.tencent.mm.sdk.openapi.IWXAPIEventHandler} 
		 */
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());  /**作为事务的唯一id**/
		req.message = msg;
		req.scene = scene;
		return mWXApi.sendReq(req);
	}

	/**
	 * 发送图片
	 * @param imgPath 图片文件路径
	 * @param text 图片描述
	 * @param scene 分享目标
	 */
	private void shareImage(String imgPath, String text, int scene) {
		File file = new File(imgPath);
		// A missing file is only logged; nothing is sent and the caller gets no indication.
		if (!file.exists()) {
			Log.i(TAG, "image file not exists");
		} else {
			/**初始化图片对象并设置路径**/
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imgPath);

			/**根据图片对象生成微信消息并设置缩略图**/
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.thumbData = getThumbData(imgPath);

			/**生成网络请求的setMessage数据参数**/
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = scene;
			mWXApi.sendReq(req);
		}
	}

	private String buildTransaction(String type) {
		// With a type, the id is the type followed by the current millisecond count, for example
		// "img" plus the millis; a null type gives the millis alone.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	/**
	 * 生成微信缩略图，压缩后大小须小于30K，否则返回null
	 */
	private byte[] getThumbData(String imgPath) {
		BitmapHelper.Size size = BitmapHelper.getImageSize(imgPath);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Truncated ratio of the larger side to 256 pixels, which the loop raises to a power of
		// two for inSampleSize. For 1024x768 the scale is 4 and i ends at 4, decoding about
		// 256x192; for 600x300 the scale is 2; sides under 512 give 0 or 1, so i stays 1 and the
		// image is decoded at full size.
		int scale = (int) Math.max(size.width * 1.0f / 256, size.height * 1.0f
				/ 256);
		int i = 1;
		while (i < scale) {
			i = i << 1;
		}
		opt.inSampleSize = i;
		opt.inPurgeable = true;

		byte[] retBytes = null;
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opt);
		if (bitmap != null) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			// The bitmap is freed right after compression, since only the JPEG bytes are needed
			// afterwards.
			bitmap.recycle();
			// A thumbnail of 30 KB or more is discarded and null is returned, so the message goes
			// out without thumbData.
			if (baos.size() < 30 * 1024) {
				retBytes = baos.toByteArray();
			}
		}
		return retBytes;
	}

	/**获取微信支持的API**/
	public int getWXAppSupportAPI() {
		return mWXApi.getWXAppSupportAPI();
	}

	/**
	 * 判断当前微信版本是否支持开放API
	 */
	public boolean isWXAppSupportAPI() {
		return mWXApi.isWXAppSupportAPI();
	}

	public boolean handleWeChatIntent(Intent intent, IWXAPIEventHandler handler) {
		// Passes an intent delivered by WeChat to the SDK, which reports what it finds to the
		// given event handler.
		return mWXApi.handleIntent(intent, handler);
	}

	public void responseWeChat(String imgPath, Bundle extraBundle) {
		WXImageObject wxImageObject = new WXImageObject();
		wxImageObject.imagePath = imgPath;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = wxImageObject;
		msg.thumbData = getThumbData(imgPath);
		
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		// The request is rebuilt from the extras only to copy its transaction into the response,
		// so WeChat can match this reply to the request it sent.
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(extraBundle);
		resp.transaction = req.transaction;
		resp.message = msg;
		mWXApi.sendResp(resp);
	}
}
