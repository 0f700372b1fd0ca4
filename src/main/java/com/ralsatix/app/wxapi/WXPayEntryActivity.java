/*
 * Receives WeChat SDK callbacks and records payment outcomes. Each launch or new intent is passed
 * to the SDK using the appId stored in the plugin's callback state, and the SDK may then call
 * onResp, which writes the returned order data and error code back into that same state. The
 * activity finishes after every intent it handles.
 */
package com.ralsatix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsatix.app.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes a later getIntent return this newest callback rather than the
        // launching one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        String appId = WechatPayPlugin.callbackState(this).getString("appId", null);
        // Without a stored appId or an intent, nothing is dispatched, but the activity still
        // finishes.
        if (appId != null && intent != null) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId, true);
            try {
                api.handleIntent(intent, this);
            } catch (RuntimeException ignored) {
            } finally {
                // Detach runs even when handleIntent throws.
                api.detach();
            }
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are stored; other response types are ignored.
        if (resp instanceof PayResp) {
            PayResp payResp = (PayResp) resp;
            WechatPayPlugin.callbackState(this).edit()
                .putString("returnedOrder", payResp.extData)
                .putInt("result", payResp.errCode).apply();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }
}
