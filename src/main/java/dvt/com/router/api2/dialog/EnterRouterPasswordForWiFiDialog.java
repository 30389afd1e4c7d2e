/*
 * Asks for the router password, logs in to the current gateway, and on success reads the router's
 * system info to save its MAC and model name. A confirm click stores the typed password, shows a
 * non-cancelable waiting dialog, and calls getEnterRouter. On a "0" reply that chains to
 * getWanMAC, which calls saveLoginData and then toHome. The fields ip, routerPassword,
 * waitingDialog and loginTries are shared across these steps and their asynchronous callbacks. The
 * owner learns the outcome through OnTwoButtonClickListener: onConfirm after a saved login,
 * onCancel when the user backs out.
 */
package dvt.com.router.api2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.login.ForgetRouterPasswordViewActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

/**
 * @Describe:輸入密碼對話框 (先輸入密碼後再判斷加入wifi名稱後與router連結)
 * @Dependent:OnTwoButtonClickListener
 * @UI:dialog_enter_router_password1
 */
public class EnterRouterPasswordForWiFiDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    private EditText et_router_password;
    private Button btn_confirm;
    private Button btn_cancel;
    private Button btn_forget_password;
    private TextView tv_name;
    private final String TAG = EnterRouterPasswordForWiFiDialog.class.getSimpleName();
    /**
     * Gateway address set in onViewCreated; both requests are sent to this host.
     */
    private String ip = null;
    /**
     * Captured from the text field on each confirm click; used in the login query and then saved
     * per MAC.
     */
    private String routerPassword = "";
    private Dialog waitingDialog;
    private AlertDialog warningDialog;
    private OnTwoButtonClickListener onTwoButtonClickListener;
    private boolean isPasswordShow = false;
    /**
     * Counts login attempts that ended with an exception; reset to 0 on every confirm so earlier
     * failures do not shorten the next round.
     */
    private int loginTries = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_enter_router_password1, container);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before any request can be made, so both tasks target the gateway of the network the
        // phone is on when the dialog opens.
        ip = WifiTools.build(getContext()).getGatewayIP();
        init();
        // Must run after init, because init assigns tv_name, which getWIFI writes to.
        getWIFI();
    }

    /**
     * @Method:init
     * @Description:初始化UI
     **/
    private void init() {
        et_router_password = (EditText) view.findViewById(R.id.et_router_password);
        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_forget_password = (Button) view.findViewById(R.id.btn_forget_password);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_forget_password.setOnClickListener(this);
    }

    /**
     * @Method:getWIFI
     * @Description:獲取當前連結WIFI的名稱
     **/
    private void getWIFI() {
        String SSID = "";

        WifiManager mWifiManager = (WifiManager) getContext()
                .getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi disabled the SSID stays empty, so the label is cleared rather than showing a
        // stale name.
        if (mWifiManager.isWifiEnabled()) {
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            SSID = mWifiInfo.getSSID();
        }
        tv_name.setText(SSID);
    }

    /**
     * @Method:saveLoginData
     * @Description:保存router的登入資料
     **/
    private void saveLoginData(String mac, String name) {
        UserInfoPreferences info = new UserInfoPreferences(getContext());
        info.setDefaultDevice(mac);
        info.setRouterPassword(mac, routerPassword);
        AppConfig.NOW_MAC = mac;
        AppConfig.NOW_PASSWORD = routerPassword;
        AppConfig.NOW_NAME = name;
    }

    /**
     * @Method:getEnterRouter
     * @Description:輸入router的密碼並且連結AP
     **/
    private void getEnterRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                if (e == null) {

                    // Stripping newlines lets a reply such as "0\n" still count as success.
                    if (result.replaceAll("\n", "").equals("0")) {
                        AppConfig.IS_ROUTER_LOGIN = true;
                        // The waiting dialog is left open here because getWanMAC dismisses it when
                        // its own reply arrives.
                        getWanMAC();
                    } else {
                        if (waitingDialog != null && waitingDialog.isShowing())
                            waitingDialog.dismiss();
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_password_fail));
                    }
                } else if (++loginTries < 3) {
                    getEnterRouter();
                } else {
                    if (waitingDialog != null && waitingDialog.isShowing())
                        waitingDialog.dismiss();
                    showWarningDialog(getString(R.string.warning), getString(R.string.fail));
                }
            }
        });
        // The password is URL-encoded so characters such as & or = cannot break the query string.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(routerPassword)));
    }

    /**
     * @Method:getWanMAC
     * @Description:獲取WanMAC並且做保存動作
     **/
    private void getWanMAC() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                // Runs first on every outcome, so the waiting dialog closes even when nothing is
                // saved.
                if (waitingDialog != null && waitingDialog.isShowing())
                    waitingDialog.dismiss();
                if (e == null) {
                    // A reply of exactly "2" after newline removal skips saving and leaves this
                    // dialog open.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        String resultStr = result.split("\n")[1];
                        String name = resultStr.replaceAll("modelDisp = ", "");
                        String resultMAC = result.split("\n")[12];
                        String mac = resultMAC.replaceAll("macAddr = ", "");
                        saveLoginData(mac, name);
                        toHome();
                    }
                } else if (e instanceof IllegalStateException) {
                    task.cancel(true);
                }
            }
        });
        task.execute(ip, "getSysInfoAjax");
    }

    /**
     * @Method:toHome
     * @Description:對話框結束交給首頁後結束
     **/
    private void toHome() {
        // The listener is notified before dismiss, while the fragment is still attached.
        if (onTwoButtonClickListener != null) {
            onTwoButtonClickListener.onConfirm();
        }
        dismiss();
    }

    /**
     * @Method:setOnTwoButtonClickListener
     * @Description:設置對話框動作的監聽器
     **/
    public void setOnTwoButtonClickListener(OnTwoButtonClickListener onTwoButtonClickListener) {
        this.onTwoButtonClickListener = onTwoButtonClickListener;
    }

    /**
     * @Method:showDialog
     * @Description:顯示等待對話框
     **/
    private void showDialog() {
        // The reference is kept so the task callbacks can dismiss it; cancelling is disabled so
        // the user cannot leave it while a request runs.
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();

    }

    /**
     * @Method:showWarningDialog
     * @Description:顯示資訊對話框
     **/
    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                routerPassword = et_router_password.getText().toString();
                showDialog();
                // Reset before the first call so the retry count in getEnterRouter starts fresh.
                loginTries = 0;
                getEnterRouter();
                break;

            case R.id.btn_cancel:
                // Dismisses first, then reports the cancel to the owner.
                dismiss();
                if (onTwoButtonClickListener != null) {
                    onTwoButtonClickListener.onCancel();
                }
                break;

            case R.id.btn_forget_password:
                Intent intent = new Intent();
                intent.setClass(getContext(), ForgetRouterPasswordViewActivity.class);
                startActivity(intent);
                break;

            case R.id.ibn_eye:
                // isPasswordShow tracks the current mode: a null transformation shows plain text,
                // and the password transformation masks it again.
                if (isPasswordShow) {
                    et_router_password.setTransformationMethod(PasswordTransformationMethod.getInstance());//此密碼是隱性
                    isPasswordShow = false;
                } else {
                    et_router_password.setTransformationMethod(null);
                    isPasswordShow = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * @Method:hideSoftKeyboardClick
     * @Description:隱藏鍵盤
     **/
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(
                    getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
