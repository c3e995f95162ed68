/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which cannot be had here: only
 * the members the app calls, written from its callers. See WXApiStandIn for what it does.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
    public static final int TYPE = 3;

    public static class Req extends BaseReq {
        public Req() {
        }

        public Req(Bundle bundle) {
            fromBundle(bundle);
        }

        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public WXMediaMessage message;

        public int getType() {
            return TYPE;
        }
    }
}
