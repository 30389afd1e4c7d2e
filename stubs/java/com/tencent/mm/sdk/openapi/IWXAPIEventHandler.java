/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which is not served
 * by any registry; only the members this app calls. It is part of the sign-in service stand-in.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
