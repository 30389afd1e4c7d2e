/*
 * Runs the login screen for a phone-number account. It checks the typed phone and password
 * locally, sends them as a JSON request through ConnectServerTask, and branches on the JSON reply.
 * When Status and VF_state are both true, it stores the credentials and the paired-device list in
 * UserInfoPreferences and the static AppConfig fields, makes the first device the default, creates
 * the pgJniConnect objects and opens HomeViewActivity. When VF_state is false, it sends a second
 * request and opens VerifyCodeViewActivity. The waiting dialog shown by onClick must exist before
 * either request starts, because the reply callbacks dismiss it directly.
 */
package dvt.com.router.api2.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peergine.connect.android.pgJniConnect;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.wxapi.WXEntryActivity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so the one onClick switch serves every button and the
 * back arrow registered in init.
 */
public class LoginViewActivity extends AppCompatActivity implements Button.OnClickListener {

    private final String TAG = LoginViewActivity.class.getSimpleName();

    private EditText et_phone;
    private EditText et_password;
    /**
     * This stays "" if the package lookup in init fails, and is then sent as "" in the login JSON.
     */
    private String APP_version = "";

    /**
     * showWaitingDialog replaces this on each login attempt. The reply callbacks call dismiss on
     * it without a null check, so a request may only start after showWaitingDialog has run.
     */
    private Dialog waitingDialog;
    private AlertDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_view);

        init();
    }

    /**
     * The EditText fields looked up here are read later by checkEditText, getJSonString and the
     * reply callback. This must therefore run in onCreate before any click can arrive.
     */
    private void init() {
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        Button btn_register = (Button) findViewById(R.id.btn_register);
        Button btn_forget_password = (Button) findViewById(R.id.btn_forget_password);
        LinearLayout btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);

        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_forget_password.setOnClickListener(this);
        btn_wechat.setOnClickListener(this);

        ImageView imageView_back = (ImageView) findViewById(R.id.ibnActionBarArrowLeft);
        imageView_back.setOnClickListener(this);

        // Reads this app's own versionName. On NameNotFoundException the exception is only printed
        // and APP_version keeps its empty default.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            APP_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides building the request, this copies the typed phone and password into
     * AppConfig.NOW_USER_ACCOUNT and NOW_USER_PASSWORD. getJSonGetVFString later reads that
     * account, so taskGetVF depends on this having run first. A JSONException is only printed, and
     * the returned string holds whatever fields were put before the failure.
     */
    private String getJSonString() {

        // Default login
        AppConfig.NOW_USER_ACCOUNT = et_phone.getText().toString();
        AppConfig.NOW_USER_PASSWORD = et_password.getText().toString();

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("PrivateKey", "YOUR_LOGIN_PRIVATE_KEY");
            jsObj.put("ActionType", "LG");
            jsObj.put("Account", AppConfig.NOW_USER_ACCOUNT);
            jsObj.put("Password", AppConfig.NOW_USER_PASSWORD);
            jsObj.put("OS_version", Build.VERSION.RELEASE);
            jsObj.put("Phone_model", Build.MODEL);
            jsObj.put("APP_version", APP_version);
            jsObj.put("Login_from", "SR");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj.toString();
    }

    /**
     * Registers the reply listener before calling execute, so the listener is in place when the
     * result is delivered. The listener receives either the reply text or the exception that ended
     * the request.
     */
    private void taskSend() {
        ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String data, Exception ex) {
                if (ex == null) { // There is no exception error
                    try {

                        JSONObject js = new JSONObject(data);
                        // A missing or non-boolean Status throws JSONException, which falls to the
                        // catch below and shows the server-failure warning.
                        boolean Status = js.getBoolean("Status");

                        if (Status) { // Status : True, means authentication

                            // Selects between finishing the login here (true) and switching to the
                            // SMS verification-code flow through taskGetVF (false).
                            boolean VF_state = js.getBoolean("VF_state");

                            UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getApplicationContext());

                            if (VF_state) { // 驗證狀態 : 不變狀態 : True

                                //// Write User account & password ; Router list in shared pre
                                userInfoPreferences.setUserAccount(et_phone.getText().toString());
                                userInfoPreferences.setUserPassword(et_password.getText().toString());

                                //// Write Device list array ;  Save in AppConfig & shared pre.
                                ArrayList<DeviceItem> deviceItems = new ArrayList<>();
                                // Each element must hold Device_Mac and Device_name. Otherwise a
                                // JSONException leaves the loop, after the account and password
                                // above are already saved, and the catch shows the server-failure
                                // warning instead of opening home.
                                JSONArray jsonArray = js.getJSONArray("Pair_Device");

                                // For example, a Pair_Device array with two entries sets the count
                                // to 2, and the loop builds DeviceItems for indexes 0 and 1.
                                // setDefaultDevice sets this count again from the stored copy.
                                AppConfig.NOW_TOTAL_DEVICE = jsonArray.length();

                                for (int i = 0; i < AppConfig.NOW_TOTAL_DEVICE; i++) {
                                    DeviceItem deviceItem = new DeviceItem();
                                    deviceItem.setMac(jsonArray.getJSONObject(i).getString("Device_Mac"));
                                    deviceItem.setName(jsonArray.getJSONObject(i).getString("Device_name"));
                                    deviceItems.add(deviceItem);
                                }

                                AppConfig.DEVICE_LIST_ARRAY = deviceItems;

                                // Stores the raw JSON text of the array. The setDefaultDevice call
                                // that follows re-parses this stored copy, so this write must come
                                // before it.
                                userInfoPreferences.setDeviceList(js.getString("Pair_Device"));

                                //// Set default device's mac & password
                                setDefaultDevice();

                                //// Start setting PPtun
                                setPPtun();

                                //// Change info between place holder sending and java sending

                                AppConfig.NOW_CONNECT_TYPE = 1; // java sending...

                                //// To home view activiy.
                                toHome();

                            } else { // 驗證狀態 : 不變狀態 : False, 此後登用手機號碼驗證碼登入APP
                                // The waiting dialog stays on screen through this second request,
                                // and its callback is responsible for dismissing it.
                                taskGetVF();
                            }


                        } else { // Status : False

                            waitingDialog.dismiss();

                            // The waiting dialog is already dismissed at this point, so each code
                            // below only needs to show its warning.
                            int Message = js.getInt("Message");

                            if (Message == 0) { // JSON格式錯誤

                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));

                            } else if (Message == 1) { // 無此帳號

                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));

                            } else if (Message == 2) { // 密碼錯誤

                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_password_fail));

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        waitingDialog.dismiss();
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    }
                } else {
                    // Timeouts and refused connections both count as a server failure. Any other
                    // exception is reported as having no internet connection.
                    if (ex instanceof SocketTimeoutException) {
                        waitingDialog.dismiss();
                        // 登入服務連線失敗
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (ex instanceof ConnectException) {
                        waitingDialog.dismiss();
                        // 登入服務連線失敗
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        waitingDialog.dismiss();
                        // 錯誤，無法連上網路
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });
        // The request JSON is the first argument. The three fixed strings are passed to
        // ConnectServerTask as they are.
        connectServerTask.execute(getJSonString(), "36924", "61432", "56723");
    }


    /**
     * Asks the server for a verification code for AppConfig.NOW_USER_ACCOUNT. An empty reply or a
     * Status of true opens the verification screen. A false Status shows a warning chosen by the
     * Message code.
     */
    private void taskGetVF() {
        ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String data, Exception ex) {
                if (ex == null) {
                    // An empty reply body is handled like a successful one and goes straight to
                    // the verification screen without any JSON parsing.
                    if (data.isEmpty()) {
                        waitingDialog.dismiss();
                        toVF();
                    } else {
                        try {

                            JSONObject js = new JSONObject(data);
                            boolean Status = js.getBoolean("Status");

                            if (!Status) {
                                int Message = js.getInt("Message");

                                if (Message == 0) { // JSON格式錯誤
                                    waitingDialog.dismiss();
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));

                                } else if (Message == 1) { // 無此帳號
                                    waitingDialog.dismiss();
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));

                                } else if (Message == 3) { // 超過驗證碼發送次數

                                    waitingDialog.dismiss();
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_more_than_send_count));
                                }
                            } else {
                                waitingDialog.dismiss();
                                toVF();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            waitingDialog.dismiss();
                            showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                        }
                    }
                } else {
                    if (ex instanceof SocketTimeoutException) {
                        waitingDialog.dismiss();
                        // 登入服務連線失敗
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (ex instanceof ConnectException) {
                        waitingDialog.dismiss();
                        // 登入服務連線失敗
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        waitingDialog.dismiss();
                        // 錯誤，無法連上網路
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });
        // Uses the same fixed string for all three extra arguments, unlike the login request.
        connectServerTask.execute(getJSonGetVFString(), "51130", "51130", "51130");
    }


    /**
     * This must follow getJSonString, because it sends the account that getJSonString stored in
     * AppConfig rather than reading the EditText.
     */
    private String getJSonGetVFString() {

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("PrivateKey", "YOUR_VERIFY_CODE_PRIVATE_KEY");
            jsObj.put("ActionType", "ASMS");
            jsObj.put("Account", AppConfig.NOW_USER_ACCOUNT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj.toString();
    }

    /**
     * Re-parses the device list saved in preferences and makes its first entry the default. For a
     * stored list like [{Device_Mac:A,…},{Device_Mac:B,…}], NOW_MAC becomes A, NOW_NAME becomes
     * A's name and NOW_MAC_NUMBER becomes 0. An empty list sets the default MAC, password and name
     * to "" and the index to 0. A parse failure is only printed and leaves AppConfig as it was.
     */
    private void setDefaultDevice() {

        UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getApplicationContext());

        try {

            JSONArray jsonArray = new JSONArray(userInfoPreferences.getDeviceList());
            AppConfig.NOW_TOTAL_DEVICE = jsonArray.length();

            if (jsonArray.length() != 0) { // 路由器數量不為0時，設定預設路由器

                JSONObject jsonObject = jsonArray.getJSONObject(0);
                userInfoPreferences.setDefaultDevice(jsonObject.getString("Device_Mac"));

                // The MAC is read back from preferences after being written, and that value is the
                // key used to look up the router password stored for it.
                AppConfig.NOW_MAC = userInfoPreferences.getDefaultDevice();
                AppConfig.NOW_PASSWORD = userInfoPreferences.getRouterPassword(AppConfig.NOW_MAC);
                AppConfig.NOW_NAME = jsonObject.getString("Device_name");
                AppConfig.NOW_MAC_NUMBER = 0;

            } else {
                // Set default mac to null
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

    /**
     * Each login creates a new pgJniConnect and stores it in AppConfig.m_Con. It wraps that
     * connection in a PPtunListener and registers the listener before AppMethod.setPPtunee runs,
     * so events raised from that point have a handler.
     */
    private void setPPtun() {

        AppConfig.m_Con = new pgJniConnect();
        AppConfig.pptunListener = new PPtunListener(AppConfig.m_Con);
        AppConfig.m_Con.SetEventListener(AppConfig.pptunListener);
        AppMethod.setPPtunee();
    }


    /**
     * Setting HomeViewActivity.isFirst to true makes the next HomeViewActivity run its first-time
     * setup. The waiting dialog is dismissed before finish so it does not outlive this activity's
     * window.
     */
    private void toHome() {

        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;

        HomeViewActivity.isFirst = true; //for Home view init
        Intent intent = new Intent();
        intent.setClass(LoginViewActivity.this, HomeViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }

        finish();
    }

    /**
     * finish removes the login screen, so pressing back on the verification screen does not return
     * here.
     */
    private void toVF() {
        Intent intent = new Intent();
        intent.setClass(this, VerifyCodeViewActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch. The only paths that close it are
     * the reply callbacks and toHome.
     */
    private void showWaitingDialog() {
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * Unlike the registration screen's version, this does not close the waiting dialog. Every
     * caller here dismisses it first.
     */
    private void showWarningDialog(String title, String message) {
        warningDialog = new ShowWarningDialog(this, title, message);
        warningDialog.show();
    }

    /**
     * The phone must be exactly 11 characters, and the password 6 to 24 characters inclusive. For
     * example, a 5-character password fails, 6 passes and 25 fails. Only lengths are checked, not
     * the characters themselves.
     */
    private boolean checkEditText() {
        boolean isOK = false;
        boolean isPhoneOK = false;
        boolean isPasswordOK = false;

        EditText phone = et_phone;
        EditText password = et_password;

        if (phone.getText().toString().length() == 11) {
            isPhoneOK = true;
        }
        if (password.getText().toString().length() > 5 && password.getText().toString().length() <= 24) {
            isPasswordOK = true;
        }
        if (isPhoneOK && isPasswordOK) {
            isOK = true;
        }
        return isOK;
    }


    /**
     * A single Intent is created per click and is only given a target in the branches that
     * navigate.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {

            case R.id.btn_login: // 登入 Button

                // The waiting dialog is shown before taskSend, which the reply callbacks rely on
                // to find a dialog they can dismiss.
                if (checkEditText()) { // 輸入內容無誤
                    // send login data to server , get json string
                    showWaitingDialog();
                    taskSend();

                } else { // 輸入內容有誤
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_check_format));
                }
                break;

            case R.id.btn_register: // 註冊帳號 Button

                // This screen is not finished here, so back from registration returns to login.
                // The same holds for forgot-password and WeChat.
                intent.setClass(LoginViewActivity.this, RegisterViewActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_forget_password: // 忘記密碼 Button

                intent.setClass(LoginViewActivity.this, ForgetMyPasswordView1Activity.class);
                startActivity(intent);
                break;

            case R.id.btn_wechat: // 微信登入 Button

                if (checkWeChatInstalled()) {
                    intent.setClass(LoginViewActivity.this, WXEntryActivity.class);
                    startActivity(intent);
                } else {
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_no_install_wechat));
                }

                break;

            case R.id.ibnActionBarArrowLeft: // ImageButton : 返回鍵
                finish();
                break;
        }
    }

    /**
     * Compares every installed package's name with one fixed package name and returns true if any
     * matches. The loop does not stop early, so it visits the whole list.
     */
    private boolean checkWeChatInstalled() {

        boolean installed = false;

        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            if (packageInfo.packageName.equals("com.tencent.mm")) {
                installed = true;
            }
        }
        return installed;
    }

    /**
     * Nothing in this class calls this method. Its public (View) signature is the form a layout's
     * android:onClick attribute requires. It hides the soft keyboard using the decor view's window
     * token, and HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
