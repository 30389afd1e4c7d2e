/*
 * Runs the WeChat OAuth login as an Android activity. Shortly after creation it asks the WeChat
 * app for authorization and receives the result through onResp. On success it chains three
 * asynchronous steps: the code is exchanged for an access token and openid, the token fetches the
 * user profile, and thirdRegister posts an RGT request through ConnectServerTask. When the backend
 * accepts, the profile and paired devices go into UserInfoPreferences and the static AppConfig
 * fields before HomeViewActivity opens. Any failure shows a warning dialog whose dismissal
 * finishes the activity. The fields openId and name, plus AppConfig's account values, carry state
 * from one step to the next.
 */
package dvt.com.router.api2.wxapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.peergine.connect.android.pgJniConnect;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so that replies passed to iwxapi.handleIntent come back to onReq
 * and onResp on this instance.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

	private final String TAG = WXEntryActivity.class.getSimpleName();
	
	private IWXAPI iwxapi = null;
	private int connectCount = 0;
	/**
	 * Stays a single space when the profile reply has no nickname field, so the registration
	 * request still carries a value.
	 */
	private String name = " ";
	/**
	 * First set from the token reply, because getUserInfo puts it into its URL; it is then
	 * overwritten by the openid in the profile reply.
	 */
	private String openId;
	
	private String userAccount = "";
	private String userPassword = "";
	
	private String Nick_name;
	private String Phone;
	private String Mail;
	private String Country;
	private int Sex;
	private String Birthday;
	private String Pair_Device;
	private int Constellation;
	
	private AlertDialog warningDialog;
	private Handler mHandler = null;
	/**
	 * When true, getUserInfo stops before thirdRegister; onResp resets it to false on every
	 * successful authorization.
	 */
	private boolean isConnectTimeout = false;
        private boolean isBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The third argument asks the SDK to check the app signature; registerApp below must run
		// before requestWX sends anything.
		iwxapi = WXAPIFactory.createWXAPI(this,WeChatConfig.APP_ID, true);
		setContentView(R.layout.activity_third_login);
		iwxapi.registerApp(WeChatConfig.APP_ID);
		mHandler = new Handler();
		// Runs requestWX once, 250 ms later on the main thread's handler, rather than directly
		// inside onCreate.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(this);
				requestWX();
			}
		}, 250);
		
                isBack = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		// Every code other than ERR_OK hides the progress bar and shows a dialog that finishes the
		// activity when dismissed; only ERR_OK continues the chain.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// 用户拒绝授权
			Log.e(TAG, "ERR_AUTH_DENIED");
			findViewById(R.id.pb).setVisibility(View.INVISIBLE);
			showWarningDialog(getString(R.string.prompt), getString(R.string.EV_wechat_user_cancel));
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// 用户取消
			Log.e(TAG, "ERR_USER_CANCEL");
			findViewById(R.id.pb).setVisibility(View.INVISIBLE);
			showWarningDialog(getString(R.string.prompt), getString(R.string.EV_wechat_user_cancel));
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		case BaseResp.ErrCode.ERR_OK:
			// 用户同意         
			Log.e(TAG, "ERR_USER_OK");
			// For an auth request the response is a SendAuth.Resp, and its token field holds the
			// code that getAccessToken exchanges.
			getAccessToken(((SendAuth.Resp) resp).token);
			isConnectTimeout = false;
			break;
		default:
			Log.e(TAG, "default");
			findViewById(R.id.pb).setVisibility(View.INVISIBLE);
			showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		}
	}
	
	/**
	 * Asks for the snsapi_userinfo scope, which the later userinfo call depends on. The logs only
	 * record whether WeChat is installed and supports the API; sending is not gated on either.
	 */
	private void requestWX() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_login";
		iwxapi.sendReq(req);
		
		Log.d(TAG, "" + iwxapi.isWXAppInstalled());
		Log.d(TAG, "" + iwxapi.isWXAppSupportAPI());
	}

	/**
	 * 获取微信的access_token
	 *
	 * @param code
	 *            用户换取access_token的code，仅在ErrCode为0时有效
	 */
	private void getAccessToken(String code) {
		// The reply must contain both access_token and openid. Its unionid becomes both
		// AppConfig.NOW_USER_ACCOUNT and NOW_USER_PASSWORD, which getJSonString later sends. A
		// reply without unionid throws JSONException, which leads to the error dialog.
		ThirdConnect connect = new ThirdConnect();
		connect.setOnFinishListener(new OnFinishListener() {			
			@Override
			public void onFinish(JSONObject result, Exception e) {
				if(e == null){
					try {
						if(result.has(JSON_KEY_ACCESS_TOKEN) && result.has(JSON_KEY_OPEN_ID)){
							String accessToken = result.getString(JSON_KEY_ACCESS_TOKEN);
							openId = result.getString(JSON_KEY_OPEN_ID);
                            
                                                        AppConfig.NOW_USER_ACCOUNT = result.getString(JSON_KEY_UNIONID);
                                                        AppConfig.NOW_USER_PASSWORD = result.getString(JSON_KEY_UNIONID);
                                                        
							if(accessToken != null){
								getUserInfo(accessToken);
							}else{
								showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
											findViewById(R.id.pb).setVisibility(View.INVISIBLE);
							}
						}else{
							showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
							findViewById(R.id.pb).setVisibility(View.INVISIBLE);
						}
					} catch (JSONException e1) {
						Log.e(TAG, e1.toString());
						showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
						findViewById(R.id.pb).setVisibility(View.INVISIBLE);
					}
				}else {
					showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
					findViewById(R.id.pb).setVisibility(View.INVISIBLE);
				}
			}
		});
		// CODE is literal text inside the URL template. The authorization code is URL-encoded and
		// replaces it; for example, "&code=CODE" becomes "&code=abc" for code abc.
		connect.execute(ACCESS_TOKEN_URL.replace(CODE, WeChatConfig.enCodeUTF8(code)));											
	}

	/**
	 * 获取用户个人信息
	 *
	 * @param accessToken
	 *            微信access_token
	 */
	private void getUserInfo(String accessToken) {
		// The profile reply must contain openid; commas are removed from the nickname before it is
		// stored in name. connectCount is reset here, and thirdRegister runs only when no timeout
		// flag is set.
		ThirdConnect connect = new ThirdConnect();
		connect.setOnFinishListener(new OnFinishListener() {

			@Override
			public void onFinish(JSONObject result, Exception e) {
				if(e == null){
					try {
						if(result.has(JSON_KEY_OPEN_ID)){
							openId = result.getString(JSON_KEY_OPEN_ID);
							if(result.has(JSON_KEY_NICK_NAME))
								name = result.getString(JSON_KEY_NICK_NAME).replace("," , "");
							connectCount = 0;
							
							Log.d(TAG, "openId="+openId);
							Log.d(TAG, "name="+name);
							if(!isConnectTimeout)
								thirdRegister();
						}else{
							showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
											findViewById(R.id.pb).setVisibility(View.INVISIBLE);
						}
					} catch (JSONException e1) {
						Log.e(TAG, e1.toString());
						showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
						findViewById(R.id.pb).setVisibility(View.INVISIBLE);
					}
					
				}else {
					showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
					findViewById(R.id.pb).setVisibility(View.INVISIBLE);
				}
			}
		});
		// The template ends in "access_token=ACCESS_TOKEN&openid=OPEN_ID", so token t and openid o
		// give "access_token=t&openid=o". Unlike the code, these values are inserted without URL
		// encoding.
		connect.execute(USER_INFO_URL.replace(ACCESS_TOKEN, accessToken).replace(OPEN_ID, openId));
	}
    
	private void thirdRegister() {

            // The backend reply decides the outcome. If Status is true the user is logged in: with
            // no Phone key the WeChat nickname and fixed defaults are stored, and with Phone the
            // backend profile and paired devices are stored. If Status is false, Message 1 shows
            // the account-not-exist text and every other value shows the server-fail text.
            ConnectServerTask connect = new ConnectServerTask();
            connect.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
                @Override
                public void onReceive(String receiveMessage, Exception e) {

                    try{

                        if (e == null) {                            
                            JSONObject jsonObject = new JSONObject(receiveMessage);
                            // getBoolean throws if Status is missing, which sends the flow to the
                            // JSONException branch and its error dialog.
                            Boolean Status = jsonObject.getBoolean("Status");
                            if (Status == true) {
                                // Without a Phone key the profile uses country CN, sex 1, birthday
                                // 1990-1-1 and constellation 0, and the in-memory device list is
                                // emptied.
                                if(!jsonObject.has("Phone")){
                                    
                                    UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getApplicationContext());
                                    userInfoPreferences.setUserAccount(AppConfig.NOW_USER_ACCOUNT);
                                    userInfoPreferences.setUserPassword(AppConfig.NOW_USER_PASSWORD);
                                    userInfoPreferences.setUserName(name);
                                    userInfoPreferences.setUserPhone("");
                                    userInfoPreferences.setUserEmail("");
                                    userInfoPreferences.setUserCountry("CN");
                                    userInfoPreferences.setUserSex(1);
                                    userInfoPreferences.setUserBirthday("1990-1-1");
                                    userInfoPreferences.setUserConstellation(0);

                                    AppConfig.NOW_TOTAL_DEVICE = 0;
                                    AppConfig.DEVICE_LIST_ARRAY = new ArrayList<>();
                                }else{
                                    
                                    UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getApplicationContext());
                                    userInfoPreferences.setUserAccount(AppConfig.NOW_USER_ACCOUNT);
                                    userInfoPreferences.setUserPassword(AppConfig.NOW_USER_PASSWORD);
                                    // Every key read here must be present; one missing field
                                    // throws and aborts the whole login with the error dialog.
                                    userInfoPreferences.setUserName(jsonObject.getString("Nick_name"));
                                    userInfoPreferences.setUserPhone(jsonObject.getString("Phone"));
                                    userInfoPreferences.setUserEmail(jsonObject.getString("Mail"));
                                    userInfoPreferences.setUserCountry(jsonObject.getString("Country"));
                                    userInfoPreferences.setUserSex(jsonObject.getInt("Sex"));
                                    userInfoPreferences.setUserBirthday(jsonObject.getString("Birthday"));
                                    userInfoPreferences.setUserConstellation(jsonObject.getInt("Constellation"));

                                    /* 儲存後台傳來的裝置資料 */
                                    ArrayList<DeviceItem> itemArray = new ArrayList<>();

                                    JSONArray deviceListJSONArray;
                                    deviceListJSONArray = jsonObject.getJSONArray("Pair_Device");

                                    // The chained assignment sets both the loop bound and
                                    // AppConfig.NOW_TOTAL_DEVICE to the array length, for example
                                    // 2 for two paired devices.
                                    int arrayCount = AppConfig.NOW_TOTAL_DEVICE = deviceListJSONArray.length();
                                    
                                    for(int i=0;i<arrayCount;i++){
                                        DeviceItem deviceItem = new DeviceItem();
                                        deviceItem.setMac(deviceListJSONArray.getJSONObject(i).getString("Device_Mac"));
                                        deviceItem.setName(deviceListJSONArray.getJSONObject(i).getString("Device_name"));

                                        itemArray.add(deviceItem);
                                    }
                                    AppConfig.DEVICE_LIST_ARRAY = itemArray;
                                    // The raw Pair_Device text is saved as well, and
                                    // setDefaultDevice parses that same string. Each element needs
                                    // both Device_Mac and Device_name.
                                    userInfoPreferences.setDeviceList(jsonObject.getString("Pair_Device"));
                                }
                                // Runs only after preferences and AppConfig hold the new profile.
                                toHome();
                            }else{
                                int mMessage = jsonObject.getInt("Message");
                                if(mMessage == 0)
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                else if(mMessage == 1)
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));
                                else
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                            }
                        }else {
                            showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
                            findViewById(R.id.pb).setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e1){
                        e1.printStackTrace();
                        showWarningDialog(getString(R.string.error), getString(R.string.EV_wechat_error));
                        findViewById(R.id.pb).setVisibility(View.INVISIBLE);
                    }
                }
            });
            connect.execute(getJSonString(),"54430","37362","26429");
	}

    private void toHome(){
        Log.e(TAG, "toHome");
        // Sets the shared static login fields before HomeViewActivity starts. finish then removes
        // this screen from the back stack.
        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
        HomeViewActivity.isFirst = true;

        Intent intent = new Intent();
        intent.setClass(WXEntryActivity.this, HomeViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    
    private String getJSonString() {

	// If the package lookup fails, APP_version stays empty and the request is still built.
	String APP_version = "";
	PackageInfo pinfo;
	try {
		pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
		APP_version = pinfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}

	String OS_version = Build.VERSION.RELEASE;

	String Phone_model = Build.MODEL;

	// Account and Password come from the unionid stored in getAccessToken, so this must run after
	// that step. A JSONException returns whatever fields were added before it.
	JSONObject json = new JSONObject();
	try {
		json.put("PrivateKey", "YOUR_PRIVATE_KEY");
		json.put("ActionType", "RGT");
		json.put("Account", AppConfig.NOW_USER_ACCOUNT);
		json.put("Password", AppConfig.NOW_USER_PASSWORD);
		json.put("Nick_name", name);
		json.put("OS_version", OS_version);
		json.put("Phone_model",Phone_model);
		json.put("APP_version", APP_version);
		json.put("Register_from", "SR");
		json.put("Register_type", WC);

	} catch (JSONException e) {
		e.printStackTrace();
	}

	return json.toString();
    }
    
    /** 取得預設裝置 */
    private void setDefaultDevice(){
        // Makes the first saved device the default and copies its MAC, stored router password and
        // name into AppConfig with index 0. An empty list clears these values. If the list fails
        // to parse, the AppConfig device fields are left unchanged.
        UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getApplicationContext());        
        try {
            JSONArray deviceListJSONArray = new JSONArray(userInfoPreferences.getDeviceList());
            AppConfig.NOW_TOTAL_DEVICE = deviceListJSONArray.length();
            /* 需防至使用者未設置裝置 */
            if(AppConfig.NOW_TOTAL_DEVICE != 0){
                JSONObject defaultDevice = deviceListJSONArray.getJSONObject(0);
                userInfoPreferences.setDefaultDevice(defaultDevice.getString("Device_Mac"));
                AppConfig.NOW_MAC = userInfoPreferences.getDefaultDevice();
                AppConfig.NOW_PASSWORD = userInfoPreferences.getRouterPassword(AppConfig.NOW_MAC);
                AppConfig.NOW_NAME = defaultDevice.getString("Device_name");
                AppConfig.NOW_MAC_NUMBER = 0;
            }else{
                userInfoPreferences.setDefaultDevice("");
                AppConfig.NOW_MAC = userInfoPreferences.getDefaultDevice();
                AppConfig.NOW_PASSWORD = "";
                AppConfig.NOW_NAME = "";
                AppConfig.NOW_MAC_NUMBER = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void setPPtun(){
        /* 初始化PPtun */
        AppConfig.m_Con = new pgJniConnect();
        AppConfig.pptunListener = new PPtunListener(AppConfig.m_Con);
        AppConfig.m_Con.SetEventListener(AppConfig.pptunListener);
        AppMethod.setPPtunee();    
    }
    
    private void showWarningDialog(String title, String msg) {
        // Each call replaces warningDialog and attaches a listener that finishes the activity on
        // dismissal, so every dialog shown through here ends the login screen.
        warningDialog = new ShowWarningDialog(WXEntryActivity.this, title, msg);
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        warningDialog.show();
    }
    
    private void storeInfo(String name, String email) {
		// Both arguments are ignored; the method only opens HomeViewActivity.
		transNextActivity(HomeViewActivity.class);
    }
    
    private void transNextActivity(Class<?> actClass) {
        // Unlike toHome, this starts the activity with no intent flags and leaves AppConfig
        // untouched.
        Intent intent = new Intent(WXEntryActivity.this, actClass);
        startActivity(intent);
        finish();
    }
	
	/**
	 * Local aliases of the WeChatConfig constants used to build the OAuth URLs and read their JSON
	 * replies.
	 */
	private static final String ACCESS_TOKEN_URL = WeChatConfig.ACCESS_TOKEN_URL;
	private static final String USER_INFO_URL = WeChatConfig.USER_INFO_URL;

	private static final String OPEN_ID = WeChatConfig.OPEN_ID;
	private static final String ACCESS_TOKEN = WeChatConfig.ACCESS_TOKEN;
	private static final String CODE = WeChatConfig.CODE;

	private static final String JSON_KEY_OPEN_ID = WeChatConfig.JSON_KEY_OPEN_ID;
	private static final String JSON_KEY_ACCESS_TOKEN = WeChatConfig.JSON_KEY_ACCESS_TOKEN;
	private static final String JSON_KEY_NICK_NAME = WeChatConfig.JSON_KEY_NICK_NAME;
	private static final String JSON_KEY_UNIONID = WeChatConfig.JSON_KEY_UNIONID;
        
        private static final String WC = WeChatConfig.WC;
	
	private void handleIntent(Intent intent) {
        // The SDK parses the intent and calls back onReq or onResp on this activity.
        iwxapi.handleIntent(intent, this);
    }
}
