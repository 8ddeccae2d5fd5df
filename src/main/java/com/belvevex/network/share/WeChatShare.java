/*
 * Sends a bitmap to a single chat through the WeChat SDK's IWXAPI, which is held in a static
 * field. init must run first, because isWeChatInstalled and shareImage use that field directly and
 * throw a NullPointerException while it is unset. shareImage wraps the bitmap in an image object,
 * then in a media message, then in a send request tagged with a time-based transaction id.
 */
package com.belvevex.network.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShare {

    private static IWXAPI api;

    public static void init(Context context) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    public static void shareImage(Bitmap bitmap) {
        // A null bitmap sends nothing and reports nothing back.
        if (bitmap == null) {
            return;
        }
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // The id is the type followed by the millisecond clock, so "img" gives "img" plus digits,
        // and a null type gives the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
