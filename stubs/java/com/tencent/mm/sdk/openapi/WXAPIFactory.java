/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which cannot be had here: only
 * the members the app calls, written from its callers. See WXApiStandIn for what it does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiStandIn(context, appId);
    }
}
