/*
 * Stand-in for the WeChat open SDK's API object. WeChat counts as installed when the package
 * manager knows com.tencent.mm (a test installs it through Robolectric). A request is recorded in
 * SENT and answered at once the way WeChat answers: the app's <package>.wxapi.WXEntryActivity is
 * started with the response in its extras, and handleIntent hands it to onResp (or a request that
 * came in to onReq).
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXApiStandIn implements IWXAPI {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** API level this stand-in answers to, the one that shares to the timeline. */
    static final int SUPPORTED_API = 0x21020001;
    public static final List<Object> SENT = Collections.synchronizedList(new ArrayList<Object>());

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean registerApp(String appId) {
        this.appId = appId;
        return isWXAppInstalled();
    }

    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            return false;
        }
        SENT.add(req);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = req.transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("_wxapi_appid", appId);
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                context.getPackageName() + ".wxapi.WXEntryActivity"));
        intent.putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public boolean sendResp(BaseResp resp) {
        if (!isWXAppInstalled()) {
            return false;
        }
        SENT.add(resp);
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("_wxapi_command_type")) {
            return false;
        }
        int type = extras.getInt("_wxapi_command_type");
        if (extras.containsKey("_wxapi_baseresp_errcode")) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.fromBundle(extras);
            handler.onResp(resp);
        } else if (type == GetMessageFromWX.TYPE) {
            handler.onReq(new GetMessageFromWX.Req(extras));
        } else {
            return false;
        }
        return true;
    }

    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWXAppSupportAPI() {
        return getWXAppSupportAPI() >= SUPPORTED_API;
    }

    public int getWXAppSupportAPI() {
        return isWXAppInstalled() ? SUPPORTED_API : 0;
    }

    public boolean openWXApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        if (intent == null) {
            return false;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
