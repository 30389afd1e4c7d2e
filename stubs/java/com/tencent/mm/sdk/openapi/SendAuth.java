/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which is not served
 * by any registry; only the members this app calls. It is part of the sign-in service stand-in.
 */
package com.tencent.mm.sdk.openapi;

/** The sign-in (OAuth) request and its answer, which carries the auth code in token. */
public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String token;
    }
}
