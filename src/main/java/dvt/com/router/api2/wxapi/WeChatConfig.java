/*
 * Holds the WeChat app credentials, the OAuth URL templates with their literal placeholder words,
 * the JSON key names read from the replies, the register type sent to the backend, and a helper
 * that URL-encodes a value as UTF-8.
 */
package dvt.com.router.api2.wxapi;

import java.net.URLEncoder;

public class WeChatConfig {
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	
	/**
	 * getAccessToken replaces the literal word CODE in this template.
	 */
	public static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=CODE" + "&grant_type=authorization_code";
	
	/**
	 * ACCESS_TOKEN and OPEN_ID here are literal words that getUserInfo replaces.
	 */
	public static final String USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPEN_ID";
	
	public static final String OPEN_ID = "OPEN_ID";
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String CODE = "CODE";
	
	public static final String JSON_KEY_OPEN_ID = "openid";
	public static final String JSON_KEY_ACCESS_TOKEN = "access_token";
	public static final String JSON_KEY_NICK_NAME = "nickname";
	public static final String JSON_KEY_UNIONID = "unionid";
        
        public static final String WC = "WC";


	public static String enCodeUTF8(String desc) {
		// If encoding throws, the input is returned unencoded.
		try {
			desc = URLEncoder.encode(desc, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return desc;
	}
}
