/*
 * Acts as WeChat for tests. send tags the bundle as a message, has the SDK's MMessageActV2 build
 * the intent that launches WXEntryActivity, takes that intent back from Robolectric's record of
 * started activities, and creates the activity with it, so the message is handled in onCreate.
 * showMessage builds the request bundles that send then delivers.
 */
package com.dorrobex.yjz.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does WeChat's part: sends a response's or request's bundle to the app in the SDK's own message
 * format, and starts WXEntryActivity with the intent that makes.
 */
public class WeChat {
    /** message: the bundle a response's or request's toBundle filled; returns the intent sent. */
    public static Intent send(Bundle message) {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the SDK's message token value under its token key, alongside the request or
        // response fields.
        message.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        // content is sent together with the bundle; the appid in it is left empty.
        args.content = "weixin://sendresp?appid=";
        args.bundle = message;
        args.launchMode = 0;
        MMessageActV2.send(app, args);
        // Robolectric only records a started activity and does not run it, so the intent is taken
        // back here and the activity is built by hand. Taking it also removes it from the record,
        // so a caller's next getNextStartedActivity sees only what WXEntryActivity started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // create() runs onCreate only; the activity is never started or resumed.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        return intent;
    }

    /**
     * WeChat opening the app with a message: an app extension object with extInfo, and messageExt
     * (where WeChat puts some responses, such as a subscribe message's).
     */
    public static Bundle showMessage(String extInfo, String messageExt) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The cast picks which constructor receives the null second argument.
        req.message = new WXMediaMessage(new WXAppExtendObject(extInfo, (String) null));
        req.message.messageExt = messageExt;
        Bundle message = new Bundle();
        req.toBundle(message);
        return message;
    }
}
