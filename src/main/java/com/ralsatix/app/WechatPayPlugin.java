/*
 * Starts a payment through the WeChat SDK from fields passed by the web layer and reports the last
 * stored payment return. pay resolves as soon as the request is handed to the app, not when
 * payment finishes, and before sending it clears the previous return in the shared preferences.
 * lastReturn later reads the order id and result code stored there, defaulting to "" and -99.
 */
package com.ralsatix.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {
  public static SharedPreferences callbackState(Context context) {
    return context.getSharedPreferences("wechat-pay-return", Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void pay(PluginCall call) {
    PayReq request = new PayReq();
    request.appId = call.getString("appid");
    request.partnerId = call.getString("partnerid");
    request.prepayId = call.getString("prepayid");
    request.packageValue = call.getString("package");
    request.nonceStr = call.getString("noncestr");
    request.timeStamp = call.getString("timestamp");
    request.sign = call.getString("sign");
    // The order id travels in extData and must be present, and the package field must be exactly
    // "Sign=WXPay".
    request.extData = call.getString("orderId");
    if (!request.checkArgs() || !"Sign=WXPay".equals(request.packageValue) || request.extData == null) {
      call.reject("微信支付参数无效");
      return;
    }
    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), request.appId, true);
    try {
      // The app must be installed and must report a supported API level of at least this constant.
      if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < 0x22000001) {
        call.reject("请安装或更新微信后重试");
        return;
      }
      callbackState(getContext()).edit().putString("appId", request.appId).remove("returnedOrder").remove("result").apply();
      if (!api.registerApp(request.appId) || !api.sendReq(request)) {
        call.reject("未能打开微信支付");
        return;
      }
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("未能打开微信支付", error);
    } finally {
      // Runs on every exit from the try, including the early rejects, so the api instance is
      // released each time.
      api.detach();
    }
  }

  @PluginMethod
  public void lastReturn(PluginCall call) {
    SharedPreferences state = callbackState(getContext());
    JSObject value = new JSObject();
    value.put("orderId", state.getString("returnedOrder", ""));
    value.put("code", state.getInt("result", -99));
    call.resolve(value);
  }
}
