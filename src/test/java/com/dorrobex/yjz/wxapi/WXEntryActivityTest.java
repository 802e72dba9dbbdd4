/*
 * Runs WXEntryActivity under Robolectric through the SDK's own message path and checks how it
 * handles each kind of message. Responses must end in exactly one broadcast, action
 * "<package>.weixinshare", limited to the app's own package and carrying type, errCode and fields
 * specific to each response type. ShowMessageFromWX and GetMessageFromWX requests must start
 * EntranceActivity instead. WeChat.send consumes the launch of WXEntryActivity itself, so any
 * started activity left afterwards was started by the activity.
 */
package com.dorrobex.yjz.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private static Application app;

    @Before
    public void newApp() {
        // Fetched again before each test because Robolectric makes a new Application per test; a
        // stale one would still hold the previous test's broadcasts and started activities.
        app = RuntimeEnvironment.getApplication();
    }

    private static Bundle bundle(BaseResp resp) {
        Bundle message = new Bundle();
        // toBundle writes the response under the SDK's bundle keys, which is the form WeChat.send
        // expects.
        resp.toBundle(message);
        return message;
    }

    /** Sends the message, and returns the one broadcast it led to after checking its common extras. */
    private static Intent broadcastFor(Bundle message, int type, int errCode) {
        WeChat.send(message);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast: a second one would mean the same message was announced twice.
        assertEquals(1, broadcasts.size());
        Intent broadcast = broadcasts.get(0);
        assertEquals(app.getPackageName() + ".weixinshare", broadcast.getAction());
        // The package is set on the intent, so only the app itself can receive the broadcast.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        // The defaults, 0 and 99, match no expected value (the tests expect types 1, 19 and 18 and
        // codes ERR_OK and ERR_USER_CANCEL), so a missing extra fails the check instead of passing
        // by chance.
        assertEquals(type, broadcast.getIntExtra("type", 0));
        assertEquals(errCode, broadcast.getIntExtra("errCode", 99));
        return broadcast;
    }

    @Test
    public void signInResponseBroadcastsItsCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        resp.errStr = "ok";
        // errCode is left at the response's default, ERR_OK. errStr and code should pass through
        // under the keys msg and code.
        Intent broadcast = broadcastFor(bundle(resp), 1, BaseResp.ErrCode.ERR_OK);
        assertEquals("ok", broadcast.getStringExtra("msg"));
        assertEquals("auth-code", broadcast.getStringExtra("code"));
    }

    @Test
    public void miniProgramResponseBroadcastsItsExtMsg() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"from\":\"mini\"}";
        // A non-zero code is set to show that errCode is passed through and not reset.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Intent broadcast = broadcastFor(bundle(resp), 19, BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("{\"from\":\"mini\"}", broadcast.getStringExtra("extMsg"));
    }

    @Test
    public void subscribeMessageResponseBroadcastsItsFields() {
        // WeChat sends this response inside a ShowMessageFromWX request, which the SDK unpacks.
        Intent broadcast = broadcastFor(WeChat.showMessage("", "weixin://subscribe?wx_internal_resptype=subscribemessage"
                + "&ret=0&openid=open-id&template_id=tpl&scene=7&action=confirm&reserved=mine"), 18, 0);
        // The SDK unpacks messageExt's query, so template_id, openid and scene come out as
        // templateId, openId and an int scene of 7, while action and reserved keep their names.
        assertEquals("tpl", broadcast.getStringExtra("templateId"));
        assertEquals("confirm", broadcast.getStringExtra("action"));
        assertEquals("open-id", broadcast.getStringExtra("openId"));
        assertEquals("mine", broadcast.getStringExtra("reserved"));
        assertEquals(7, broadcast.getIntExtra("scene", 0));
        // Although it arrives as a ShowMessageFromWX request, a subscribe response must start no
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static Intent entrance() {
        // Takes the next started activity, the one WXEntryActivity started after WeChat.send took
        // the activity's own launch, and checks that it is EntranceActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showMessageCallsMiniToAppAndStartsTheEngine() throws Exception {
        final List<JSONObject> callbacks = new ArrayList<>();
        // UzWx.miniToApp is a static hook. While it is set, the activity also hands it the
        // request's extInfo under app_params.
        UzWx.miniToApp = new UZModuleContext(new JSONObject(), app, new UZModuleContext.Callback() {
            @Override
            public void onResult(JSONObject ret, JSONObject err, boolean delete) {
                callbacks.add(ret);
            }
        });
        WeChat.send(WeChat.showMessage("page=home", null));
        assertEquals("page=home", callbacks.get(0).getString("app_params"));
        Intent intent = entrance();
        // SINGLE_TOP and NEW_TASK together are expected, because the start comes from the app's
        // Application, not from another activity.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // The same app_params is expected again inside wx_arguments, as a JSON string.
        assertEquals("{\"app_params\":\"page=home\"}", intent.getStringExtra("wx_arguments"));

        // Set back to null to show that the engine still starts when no callback is registered;
        // this also stops the hook reaching later tests.
        UzWx.miniToApp = null;
        WeChat.send(WeChat.showMessage("page=cart", null));
        assertEquals("{\"app_params\":\"page=cart\"}", entrance().getStringExtra("wx_arguments"));
    }

    @Test
    public void getMessageRequestStartsTheEngineWithTheLaunchingExtras() {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.lang = "zh_CN";
        Bundle message = new Bundle();
        req.toBundle(message);
        // The SDK does not know this extra, so finding it on the started intent shows the
        // launching extras are copied over as they are.
        message.putString("own_extra", "kept");
        Intent launching = WeChat.send(message);

        Intent intent = entrance();
        assertEquals("kept", intent.getStringExtra("own_extra"));
        // Equal key sets mean no extra was added or dropped on the way to EntranceActivity.
        assertEquals(launching.getExtras().keySet(), intent.getExtras().keySet());
        // Only one activity may be started per request.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
