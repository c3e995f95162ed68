/*
 * Wraps the WeChat SDK behind one lazily built instance holding the application context and an
 * IWXAPI registered with the app id. shareImageFile posts an image to the timeline after checking
 * the file exists. shareImage sends to a chat and returns whether the send was accepted.
 * shareImageWithBundle answers a request that WeChat started, and handleIntent lets
 * WXEntryActivity receive callbacks through the same registered API.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import app.util.BitmapHelper;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WechatShareHelper {
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static WechatShareHelper instance;
    private Context context;
    private IWXAPI api;

    private WechatShareHelper(Context context) {
        this.context = context;
        this.registerApp();
    }

    public static WechatShareHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the instance holds no
            // activity; later calls ignore their context argument.
            instance = new WechatShareHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Builds the holder at application start, so the app id is registered before any share. */
    public static void init(Context context) {
        getInstance(context);
    }

    private void registerApp() {
        this.api = WXAPIFactory.createWXAPI(this.context, APP_ID);
        this.api.registerApp(APP_ID);
    }

    public void shareImageFile(String imagePath, String description) {
        this.sendImageFile(imagePath, description, SendMessageToWX.Req.WXSceneTimeline);
    }

    private void sendImageFile(String imagePath, String description, int scene) {
        File file = new File(imagePath);
        // A missing file is only logged; nothing is sent and the caller gets no signal.
        if (!file.exists()) {
            Log.i("Wechat", "image file not exists");
        } else {
            WXImageObject mediaObject = new WXImageObject();
            mediaObject.setImagePath(imagePath);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = mediaObject;
            // thumbData may be null when the thumbnail cannot be decoded or reaches 30 KiB.
            msg.thumbData = this.createThumbnail(imagePath);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = this.buildTransactionId("img");
            req.message = msg;
            req.scene = scene;
            this.api.sendReq(req);
        }
    }

    public boolean shareImage(String imagePath, String description) {
        return this.sendImage(imagePath, description, SendMessageToWX.Req.WXSceneSession);
    }

    private boolean sendImage(String imagePath, String description, int scene) {
        WXImageObject mediaObject = new WXImageObject();
        // No existence check here, unlike sendImageFile, and the transaction is the bare
        // millisecond clock.
        mediaObject.imagePath = imagePath;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = mediaObject;
        msg.description = description;
        msg.thumbData = this.createThumbnail(imagePath);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        return this.api.sendReq(req);
    }

    private byte[] createThumbnail(String imagePath) {
        BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(imagePath);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Ratio of the longer side to 256, truncated: a 1024x768 image gives max(4.0, 3.0) = 4,
        // and a 3000x2000 image gives 11.
        int ratio = (int) Math.max((float) imageSize.width * 1.0F / 256.0F, (float) imageSize.height * 1.0F / 256.0F);

        // smallest power of two that is not below the ratio
        int sampleSize;
        // Doubles from 1 until reaching the ratio: ratio 4 gives 4, ratio 11 gives 16, and ratio 0
        // or 1 keeps 1, so images under 512 px on the longer side decode at full size.
        for (sampleSize = 1; sampleSize < ratio; sampleSize <<= 1) {
            ;
        }

        opt.inSampleSize = sampleSize;
        opt.inPurgeable = true;
        Bitmap tmp = BitmapFactory.decodeFile(imagePath, opt);
        if (tmp != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            tmp.recycle();
            // A JPEG of 30 KiB (30720 bytes) or more is dropped and null returned, as it is when
            // decoding fails.
            if (out.size() < 30 * 1024) {
                return out.toByteArray();
            }
        }

        return null;
    }

    private String buildTransactionId(String type) {
        // A non-null type becomes a prefix, so "img" yields "img" followed by the millisecond
        // clock; null yields the clock alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public int getSupportedContentType() {
        return this.api.getWXAppSupportAPI();
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // WXEntryActivity calls this with itself as handler so WeChat callbacks reach its onReq
        // and onResp.
        return this.api.handleIntent(intent, handler);
    }

    public void shareImageWithBundle(String imagePath, Bundle bundle) {
        WXImageObject mediaObject = new WXImageObject();
        mediaObject.imagePath = imagePath;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = mediaObject;
        msg.thumbData = this.createThumbnail(imagePath);
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        // Rebuilds WeChat's request from the bundle only to copy its transaction, so the response
        // is matched to that request.
        resp.transaction = (new GetMessageFromWX.Req(bundle)).transaction;
        resp.message = msg;
        this.api.sendResp(resp);
    }

    public boolean isWXAppInstalled() {
        return this.api.isWXAppInstalled();
    }
}
