/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi, libammsdk.jar), which is not served
 * by any registry; only the members this app calls. It is part of the sign-in service stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.security.SecureRandom;

/**
 * Makes the API object. Where the WeChat app would ask its user and answer by starting
 * <app package>.wxapi.WXEntryActivity, this one answers at once: the user agrees, and the answer
 * carries a fresh random auth code.
 */
public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_ERR_CODE = "_wxapi_errcode";
    private static final String EXTRA_TOKEN = "_wxapi_sendauth_resp_token";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled())
                    return false;
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                StringBuilder code = new StringBuilder();
                for (byte b : bytes)
                    code.append(String.format("%02x", b));
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_TOKEN, code.toString());
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(EXTRA_ERR_CODE))
                    return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.token = intent.getStringExtra(EXTRA_TOKEN);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
