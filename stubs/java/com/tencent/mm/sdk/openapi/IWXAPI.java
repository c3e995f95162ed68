/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which cannot be had here: only
 * the members the app calls, written from its callers. See WXApiStandIn for what it does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean sendResp(BaseResp resp);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    int getWXAppSupportAPI();

    boolean openWXApp();
}
