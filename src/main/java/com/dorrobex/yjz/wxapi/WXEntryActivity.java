/*
 * Receives callbacks from the WeChat open SDK: onCreate and onNewIntent pass the current intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp on this activity. Requests from WeChat are
 * forwarded to EntranceActivity, either with the delivered intent's extras or with the app
 * extension info wrapped in JSON under "wx_arguments". Responses become a broadcast limited to
 * this app's package, with the action set to the package name plus ".weixinshare". The broadcast
 * carries the error code, type and message, plus fields for the response type. Every path through
 * onResp, and the handled paths through onReq, end by finishing the activity.
 */
package com.dorrobex.yjz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private IWXAPI api;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("Tim", "=========onCreate============");
        String appId = Util.getAppId(getApplicationContext());
        // The api built here is reused by onNewIntent, which Android only calls on an instance
        // that has already gone through onCreate.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e("Tim", "=========onNewIntent============");
        // setIntent makes later getIntent calls, such as the one in goToGetMsg, see this new
        // intent rather than the one that launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("Tim", "=========onReq============");
        try {
            if (req != null) {
                // A get-message request skips JSON building and forwards WeChat's raw extras
                // instead.
                if (req.getType() == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                    goToGetMsg();
                } else {
                    Log.e("Tim", "=========req is not null ============");
                    // Any other request type is taken to be ShowMessageFromWX.Req carrying
                    // a WXAppExtendObject; an exception from these casts goes to the catch below,
                    // which closes this screen.
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
                    if (showReq != null) {
                        Log.e("Tim", "=========showReq is not null ============");
                        WXMediaMessage wxMsg = showReq.message;
                        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

                        String extInfo = obj.extInfo;
                        JSONObject result = new JSONObject();
                        result.put("app_params", extInfo);

                        // miniToApp is a static callback that may not be registered; the same JSON
                        // still reaches EntranceActivity through startMyActivity.
                        if (UzWx.miniToApp != null) {
                            UzWx.miniToApp.success(result, false);
                        }
                        startMyActivity(result);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            finish();
        }
    }

    private void goToGetMsg() {
        Intent intent = new Intent(this, EntranceActivity.class);
        // Copies every extra of the intent WeChat delivered, so EntranceActivity can read the
        // SDK's own fields.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void startMyActivity(JSONObject result) {
        Intent intent = new Intent(this, EntranceActivity.class);
        // With SINGLE_TOP, an EntranceActivity already on top of its task receives the intent in
        // onNewIntent instead of a second copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("wx_arguments", result.toString());
        startActivity(intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim", "=========onResp============");


        // The intent has no component; only the action and package set below decide which
        // receivers get it.
        Intent intent = new Intent();
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg", resp.errStr);


        // For a login (auth) response, the authorization code is added, and the receiver has to
        // exchange it for tokens.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)// 授权
        {
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)// 打开小程序
        {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            intent.putExtra("extMsg", extraData);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE)// 应用模板
        {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            intent.putExtra("templateId", subscribeMsgResp.templateID); //消息模版id
            intent.putExtra("action", subscribeMsgResp.action);
            intent.putExtra("openId", subscribeMsgResp.openId); // openid
            intent.putExtra("reserved", subscribeMsgResp.reserved);// 用户自定义的保留字段
            intent.putExtra("scene", subscribeMsgResp.scene);
        }
        // 设置广播的匹配规则
        intent.setAction(getPackageName() + ".weixinshare");
        // Restricting the package keeps the broadcast inside this app, so other apps registered
        // for the same action never see the code or openId.
        intent.setPackage(getPackageName());
        // 发送广播出去
        sendBroadcast(intent);

        // The switch only logs; the broadcast has already gone out for every error code.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }
        finish();

    }
}
