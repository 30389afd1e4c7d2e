/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which is not served
 * by any registry; only the members this app calls. It is part of the sign-in service stand-in.
 */
package com.tencent.mm.sdk.openapi;

/** An answer from WeChat. */
public abstract class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
