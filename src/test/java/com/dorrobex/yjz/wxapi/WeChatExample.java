/*
 * Sends each kind of message WeChat can send: sign-in, share and mini-program responses, a
 * subscribe response wrapped in a request, ShowMessageFromWX and GetMessageFromWX. It asserts
 * nothing and prints what each one led to: broadcasts for responses and the started activity for
 * requests. The system properties code, extMsg and extInfo replace the default inputs, so other
 * values can be tried without editing the code.
 */
package com.dorrobex.yjz.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends WXEntryActivity what WeChat sends an app, and prints what each message led to.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatExample {
    /**
     * Read when the test instance is made, which JUnit does for each test, so it is the current
     * test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Prints each extra as an indented "key = value" line; bundle.get returns the value whatever
     * its type. An intent without extras gives null from getExtras, and the loop then throws.
     */
    private static String extras(Intent intent) {
        StringBuilder extras = new StringBuilder();
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            extras.append("\n    ").append(key).append(" = ").append(bundle.get(key));
        }
        return extras.toString();
    }

    private void respond(String what, BaseResp resp) {
        Bundle message = new Bundle();
        // toBundle writes the response under the SDK's keys before the bundle is sent.
        resp.toBundle(message);
        printBroadcasts(what, message);
    }

    private void printBroadcasts(String what, Bundle message) {
        WeChat.send(message);
        // Lists every broadcast recorded since the last clear.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println(what + " -> broadcast " + broadcast.getAction() + " to package "
                    + broadcast.getPackage() + extras(broadcast));
        }
        // Cleared so the next message's printout shows only its own broadcasts.
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void run() throws Exception {
        SendAuth.Resp signIn = new SendAuth.Resp();
        // Running with -Dcode=... sends another sign-in code; without it, "sign-in-code" is used.
        signIn.code = System.getProperty("code", "sign-in-code");
        respond("sign-in response", signIn);

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // The cancel code and its errStr show how a failed share is reported.
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        share.errStr = "cancelled by the user";
        respond("share response", share);

        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = System.getProperty("extMsg", "{\"from\":\"mini program\"}");
        respond("mini program response", mini);

        // WeChat sends a subscribe message's response inside a ShowMessageFromWX request.
        printBroadcasts("subscribe message response", WeChat.showMessage("", "weixin://subscribe?"
                + "wx_internal_resptype=subscribemessage&ret=0&openid=open-id&template_id=template-id"
                + "&scene=1000&action=confirm&reserved=reserved"));

        // Registering the hook makes the ShowMessageFromWX below also print the ret that the
        // activity passes to it. It stays registered after the run.
        UzWx.miniToApp = new UZModuleContext(new JSONObject(), app, new UZModuleContext.Callback() {
            @Override
            public void onResult(JSONObject ret, JSONObject err, boolean delete) {
                System.out.println("ShowMessageFromWX -> UzWx.miniToApp callback " + ret);
            }
        });
        // extInfo defaults to "page=home&id=42".
        WeChat.send(WeChat.showMessage(System.getProperty("extInfo", "page=home&id=42"), null));
        // WeChat.send already took WXEntryActivity's own launch, so this is the activity the
        // request started.
        Intent entrance = shadowOf(app).getNextStartedActivity();
        // Flags are printed in hex so their set bits can be compared with Intent's FLAG constants.
        System.out.println("ShowMessageFromWX -> starts " + entrance.getComponent().getClassName()
                + " with flags 0x" + Integer.toHexString(entrance.getFlags())
                + ", wx_arguments = " + entrance.getStringExtra("wx_arguments"));

        GetMessageFromWX.Req get = new GetMessageFromWX.Req();
        get.lang = "zh_CN";
        Bundle message = new Bundle();
        get.toBundle(message);
        // This extra is unknown to the SDK, so its presence in the printout shows that launching
        // extras are passed on.
        message.putString("own_extra", "from WeChat");
        WeChat.send(message);
        entrance = shadowOf(app).getNextStartedActivity();
        System.out.println("GetMessageFromWX (type 3) -> starts " + entrance.getComponent().getClassName()
                + " with extras" + extras(entrance));
    }
}
