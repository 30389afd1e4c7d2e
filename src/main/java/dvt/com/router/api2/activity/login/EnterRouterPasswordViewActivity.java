/*
 * Lets the user type the router's admin password, logs in to the Wi-Fi gateway with it, then reads
 * the router's system info to record its model name and MAC before closing. A confirm click reads
 * the password, shows a waiting dialog, resets loginTries and calls getEnterRouter. A "0" reply
 * sets AppConfig.IS_ROUTER_LOGIN and chains to getWanMAC, which parses the reply, stores the data
 * through saveLoginData and finishes. Both requests share ip and routerPassword, and each path
 * that ends the chain dismisses the shared waitingDialog.
 */
package dvt.com.router.api2.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

public class EnterRouterPasswordViewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created by showDialog on each confirm click; every path that ends the login chain checks
     * that it is non-null and showing before dismissing it.
     */
    private Dialog waitingDialog;                    //  等待dialog
    private AlertDialog warningDialog;               //  警告dialog
    /**
     * Gateway address read once in onCreate; both ConnectTask requests are sent to it.
     */
    private String ip = null;                        //  路由器ip
    /**
     * Set from the input field only on confirm, so the value stored by saveLoginData is the same
     * one sent in the login request.
     */
    private String routerPassword = "";              //  路由器密碼
    public static EnterRouterPasswordViewActivity newInstance() {
        return new EnterRouterPasswordViewActivity();
    }

    /**
     * Records which of the two transformation methods the eye button last applied; false matches
     * the masked state that init sets.
     */
    private boolean isPasswordShow = false;          //  密碼可視狀態     是否已顯示
    /**
     * Counts login requests that ended with an exception; reset to 0 on every confirm so each
     * attempt gets its own three tries.
     */
    private int loginTries = 0;                      //  登入失敗重試次數

    private EditText et_router_password;             //  密碼輸入區

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_router_password_view);

        // Read before any click can fire, since getEnterRouter and getWanMAC both send to this
        // address.
        ip = WifiTools.build(this).getGatewayIP();                      //  得到路由器ip

        getWIFI();                              //  得到wifi名稱

        init();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //  初始化元件
    private void init() {
        et_router_password = (EditText) findViewById(R.id.et_router_password);

        et_router_password.setTransformationMethod(PasswordTransformationMethod.getInstance());          //  設定EditText密碼顯示

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_forget_password).setOnClickListener(this);
        findViewById(R.id.ibn_eye).setOnClickListener(this);
    }

    //  得到wifi名稱
    private void getWIFI() {
        String SSID = "";
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off, the label is set to the empty string; otherwise the SSID is shown
        // exactly as getSSID returns it.
        if (mWifiManager.isWifiEnabled()) {

            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            SSID = mWifiInfo.getSSID();

        }

        ((TextView) findViewById(R.id.tv_wifi_name)).setText(SSID);
    }

    //  存密碼
    private void saveLoginData(String mac, String name) {
        //  將所有連接過的路由器資料存入preferences
        UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());            //  得到此app的資料

        // The password is stored per MAC, so each router keeps its own entry, and this MAC becomes
        // the default; the same values are also copied into AppConfig static fields for other
        // screens to read.
        info.setDefaultDevice(mac);                                         //  原本連線的路由器mac存起來

        info.setRouterPassword(mac, routerPassword);                        //  存入路由器密碼

        AppConfig.NOW_MAC = mac;                                            //  將app內當下路由器的mac存起來
        AppConfig.NOW_PASSWORD = routerPassword;                            //  將app內當下路由器的password存起來
        AppConfig.NOW_NAME = name;
    }

    //  登入路由器
    private void getEnterRouter() {
        // A new task is built on every attempt; the retry below calls this method again, which
        // resends the same ip and routerPassword. The password goes through Uri.encode so
        // characters such as & or = in it cannot split the query string.
        ConnectTask task = new ConnectTask();

        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                //  無錯誤訊息
                if (e == null) {
                    // Newlines are stripped before comparing, so a reply of "0\n" counts as
                    // success; any other reply, including an empty one, shows the wrong-password
                    // warning and is not retried.
                    if (result.replaceAll("\n", "").equals("0")) {

                        AppConfig.IS_ROUTER_LOGIN = true;               //  設定登入成功

                        // The waiting dialog stays up here; getWanMAC dismisses it when its own
                        // reply arrives.
                        getWanMAC();                                    //  取得路由器MAC MODULE

                    } else {

                        //  取消dialog
                        if (waitingDialog != null && waitingDialog.isShowing())
                            waitingDialog.dismiss();

                        //  密碼不正確
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_password_fail));

                    }

                    //  有錯誤訊息   重新登入路由器
                } else if (++loginTries < 3) {

                    // The pre-increment allows three requests in total: exceptions take loginTries
                    // to 1 and then 2, both below 3, so the request is retried; the third makes it
                    // 3 and shows the generic failure.
                    getEnterRouter();

                } else {
                    if (waitingDialog != null && waitingDialog.isShowing())
                        waitingDialog.dismiss();
                    showWarningDialog(getString(R.string.warning), getString(R.string.fail));
                }
            }
        });

        //  設定各項參數
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(routerPassword)));
    }

    //  取路由器MAC   MODULE
    private void getWanMAC() {
        // Declared final so the listener can cancel this same task.
        final ConnectTask task = new ConnectTask();

        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                //  取消dialog
                if (waitingDialog != null && waitingDialog.isShowing())
                    waitingDialog.dismiss();

                //  無錯誤訊息
                if (e == null) {
                    // A reply of "2" after newline stripping saves nothing and leaves this screen
                    // open with the dialog closed. Any other reply is read by line position: index
                    // 1 with "modelDisp = " removed gives the name, and index 12 with "macAddr = "
                    // removed gives the MAC.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        String[] tokens = result.split("\n");
                        String name = tokens[1].replaceAll("modelDisp = ", "");         //  路由器名稱
                        String mac = tokens[12].replaceAll("macAddr = ", "");           //  路由器mac

                        // Saving happens before toHome, because toHome only finishes this
                        // activity.
                        saveLoginData(mac, name);                   //  將登入路由資料存入preferences

                        toHome();                                   //到首頁
                    }

                    //  有錯誤訊息
                } else if (e instanceof IllegalStateException) {

                    //  無法處理的錯誤狀態
                    task.cancel(true);

                }
            }
        });

        //  設定各項參數
        task.execute(ip, "getSysInfoAjax");
    }

    //進到Home頁面
    private void toHome() {
        // No activity is started; finishing returns to whatever lies beneath this one in the back
        // stack.
        finish();
    }

    //進到登入頁面
    public void toLoginView() {
        Intent intent = new Intent();
        intent.setClass(EnterRouterPasswordViewActivity.this, LoginViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /*----[Warning Dialog]----*/
    //  顯示dialog
    private void showDialog() {

        waitingDialog = new ShowWaitingDialog(this);
        // Neither back nor an outside touch closes it, so it stays up until the login chain
        // dismisses it.
        waitingDialog.setCancelable(false);             // 可否按下返回鍵
        waitingDialog.setCanceledOnTouchOutside(false); // 可否按旁邊使之消失
        waitingDialog.show();

    }

    //  顯示警告      dialog
    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(this, title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Re-read on each confirm; an empty field is still sent.
                routerPassword = et_router_password.getText().toString();           //  得到密碼
                showDialog();                                                       //  顯示dialog
                // Reset before the first request so failures from an earlier confirm do not
                // shorten this attempt's retries.
                loginTries = 0;
                getEnterRouter();                                                   //  登入路由器
                break;

            case R.id.ibn_eye:
                if (isPasswordShow) {
                    et_router_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isPasswordShow = false;
                } else {
                    // A null transformation method shows the text in plain form; the flag flips so
                    // the next click masks it again.
                    et_router_password.setTransformationMethod(null);
                    isPasswordShow = true;
                }
                break;

            case R.id.btn_forget_password:
                //  忘記密碼
                intent.setClass(EnterRouterPasswordViewActivity.this, ForgetRouterPasswordViewActivity.class);
                // The reset screen opens on top, and this activity stays in the stack beneath it.
                startActivity(intent);
                break;
        }
    }

    /*·---[tool]-----------*/
    //  隱藏鍵盤
    public void hideSoftKeyboardClick(View view) {
        // Takes a View so it can serve as a layout click handler; it hides the keyboard using the
        // decor view's window token.
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
