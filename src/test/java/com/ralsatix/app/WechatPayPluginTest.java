/*
 * Tests the WechatPay plugin with no WeChat app installed. pay rejects an incomplete order with
 * one message, and otherwise refuses with the missing-app message. lastReturn reports the last
 * recorded result. The entry test feeds WXPayEntryActivity a cancel through the SDK's own message
 * channel and reads it back through lastReturn.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.ralsatix.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The SDK's classes carry no stack map frames; instrumenting them lets the JVM verify them.
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
@RunWith(RobolectricTestRunner.class)
public class WechatPayPluginTest {
  /**
   * Overrides are key, value pairs applied over a full valid order. A null value removes the key
   * and any other replaces it, so order("partnerid", "") blanks only partnerid.
   */
  private static JSObject order(String... overrides) {
    JSObject o = TestPage.json("appid", "wx0123456789abcdef", "partnerid", "1900000109",
        "prepayid", "wx2017033010242291fcfe0db70013231072", "package", "Sign=WXPay",
        "noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "timestamp", "1490840662",
        "sign", "oR9d8PuhnIc+YZ8cBHFCwfgpaK9gd7vaRvkYD7rthRAZ", "orderId", "order-42");
    for (int i = 0; i < overrides.length; i += 2) {
      if (overrides[i + 1] == null) o.remove(overrides[i]);
      else o.put(overrides[i], overrides[i + 1]);
    }
    return o;
  }

  @Test
  public void payWithoutWechatAppIsRefusedAndLastReturnStaysEmpty() {
    TestPage page = TestPage.start();
    JSObject error = page.call("WechatPay", "pay", order()).await().error;
    assertEquals("请安装或更新微信后重试", error.getString("message"));
    JSObject last = page.call("WechatPay", "lastReturn", null).ok();
    // With nothing recorded, lastReturn still resolves, with an empty orderId and code -99.
    assertEquals("", last.getString("orderId"));
    assertEquals(-99, (int) last.getInteger("code"));
  }

  @Test
  public void entryActivityRecordsTheResultWechatHandsItAndFinishes() {
    TestPage page = TestPage.start();
    // What pay stores before it hands the order to WeChat.
    WechatPayPlugin.callbackState(page.activity).edit().putString("appId", "wx0123456789abcdef").apply();
    // WeChat answers through the SDK's own message channel: the user cancelled.
    PayResp resp = new PayResp();
    // The cancel code and extData come back through lastReturn below as code -2 and orderId
    // "order-42".
    resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
    resp.extData = "order-42";
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = page.activity.getPackageName();
    args.targetClassName = WXPayEntryActivity.class.getName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    // send builds the intent and starts it, and Robolectric records the intent instead of
    // launching it, so the next line can take it.
    assertTrue(MMessageActV2.send(page.activity, args));
    Intent fromWechat = shadowOf(page.activity).getNextStartedActivity();

    // create() alone is enough: the activity handles the intent and is already finishing when it
    // returns.
    WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).create().get();
    assertTrue(entry.isFinishing());
    JSObject last = page.call("WechatPay", "lastReturn", null).ok();
    assertEquals("order-42", last.getString("orderId"));
    assertEquals(-2, (int) last.getInteger("code"));
  }

  @Test
  public void payArgumentChecks() {
    TestPage page = TestPage.start();
    // appid, prepayid, noncestr and sign are tried missing, and partnerid and timestamp empty.
    // package is tried both missing and with a value other than the valid order's.
    String[][] refused = {{"appid", null}, {"partnerid", ""}, {"prepayid", null}, {"noncestr", null},
        {"timestamp", ""}, {"sign", null}, {"package", "prepay_id=wx20"}, {"package", null}, {"orderId", null}};
    for (String[] change : refused) {
      JSObject error = page.call("WechatPay", "pay", order(change)).await().error;
      // The changed key is the failure message, so an order that got through names its field.
      assertEquals(change[0], "微信支付参数无效", error.getString("message"));
    }
    // An empty orderId still counts as given: the order goes on to WeChat, which is missing here.
    assertEquals("请安装或更新微信后重试",
        page.call("WechatPay", "pay", order("orderId", "")).await().error.getString("message"));
  }
}
