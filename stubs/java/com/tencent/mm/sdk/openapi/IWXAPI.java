/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which is not served
 * by any registry; only the members this app calls. It is part of the sign-in service stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
