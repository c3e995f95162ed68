/*
 * Receives WeChat callbacks: onCreate hands the launching intent to the shared WechatShareHelper,
 * which dispatches it to onReq or onResp here. A request from WeChat is forwarded with every extra
 * to CaptureActivity, and a response is only printed.
 */
package milero.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import milero.activity.CaptureActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private WechatShareHelper wechatHelper;

    public void initHelper() {
        wechatHelper = WechatShareHelper.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light);
        initHelper();
        wechatHelper.handleIntent(getIntent(), this);
        // finish() runs right after dispatch, so this activity only routes the callback and does
        // not stay on screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Bundle bundle = getIntent().getExtras();
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, WechatUtil.WECHAT_ID);
    }

    @Override
    public void onResp(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        System.out.println(bundle.toString());
    }
}
