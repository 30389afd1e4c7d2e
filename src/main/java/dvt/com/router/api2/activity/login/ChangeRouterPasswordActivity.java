/*
 * Lets the user enter a new router password, then sets it on the router, saves and triggers a
 * reboot. After the two entries match and the user confirms a warning, the same four-request
 * sequence (logout, login, set password, save and reboot) runs over one of two transports chosen
 * by AppConfig.NOW_CONNECT_TYPE. Type 1 writes goform URLs through the shared AppConfig.m_Con
 * tunnel and advances a step counter inside the tunnel listener. Type 2 chains ConnectTask calls
 * against the gateway IP. Apart from the type 2 logout reply, each step needs the router's reply
 * to be "0" before the next request goes out, and a non-"0" reply dismisses the waiting dialog and
 * shows a toast. On success the new password is stored per router MAC and the activity closes.
 */
package dvt.com.router.api2.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

public class ChangeRouterPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_new_password, et_confirm_password;
    /**
     * Created fresh on each confirm. dismissWaittingDialog tolerates it being null or already
     * hidden.
     */
    private Dialog waitingDialog;

    /**
     * Read from the inputs on each confirm tap. new_password is later sent to the router and
     * stored, so it must hold the confirmed value before the request chain starts.
     */
    private String new_password = "", confirm_password = "";
    /**
     * Step index for the tunnel path: 0 waits for the logout reply, 1 for login, 2 for the
     * password set, and 3 for save and reboot. onConfirm resets it to 0 before the first write.
     */
    private int pptunConut = 0;
    /**
     * Gateway IP of the current Wi-Fi network, used as the host for every ConnectTask request on
     * the type 2 path.
     */
    private String ip = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_router_password);
        ip = WifiTools.build(ChangeRouterPasswordActivity.this).getGatewayIP();
        init();
        // The tunnel listener is registered only for type 1. It is set here in onCreate so that it
        // is already in place when onConfirm writes the first request.
        if (AppConfig.NOW_CONNECT_TYPE == 1)
            getPPtunListener();
    }

    /**
     * Back is swallowed. With the action-bar arrow also hidden, the screen closes only through
     * finish() after a successful save.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Hides both action-bar buttons and shows the current router name from AppConfig.NOW_NAME.
     */
    private void init() {
        (findViewById(R.id.ibnActionBarArrowLeft)).setVisibility(View.INVISIBLE);
        (findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tvExplain)).setText(AppConfig.NOW_NAME);
        (findViewById(R.id.btn_confirm)).setOnClickListener(this);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
    }

    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {

            @Override
            public void onReceive(int iType, String value) {
                // Only result type 4 is acted on, and all other types are ignored. value is the
                // router's reply, with "0" meaning success.
                if (iType != 1) {
                    if (iType == 4) {
                        // Each success bumps the counter and writes the next URL. Every reply
                        // arrives through this same callback, so the counter tells which request
                        // it answers. Example: after the logout reply "0", the counter becomes 1
                        // and the login URL is written, so the next "0" leads to the password set.
                        switch (pptunConut) {
                            case 0:
                                if (value.equals("0")) {
                                    pptunConut = 1;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("login.jcg?Login=admin&Password=").getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                if (value.equals("0")) {
                                    pptunConut = 2;
                                    // The password is URL-encoded before it is appended to the
                                    // query, the same as on the ConnectTask path.
                                    AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("set.jcg?Password=").concat(encodeQueryValue(new_password)).getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_password_error), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                if (value.equals("0")) {
                                    pptunConut = 3;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("cmd.jcg?cmd=save;reboot").getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Final reply, for save and reboot. The dialog is dismissed whatever
                            // the outcome, and unlike sendSave this path leaves
                            // AppConfig.LOGIN_STATUS unchanged.
                            case 3:
                                dismissWaittingDialog();
                                if (value.equals("0")) {
                                    saveSharedPreferences();
                                    Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_succss), Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * First step of the type 2 chain. Whatever the logout reply text, a reply without an exception
     * always moves on to loginRouter.
     */
    private void logout() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
                                     @Override
                                     public void onFinish(String result, Exception e) {

                                         if (null == e) {
                                             result = result.replaceAll("\n", "");
                                             if (result.equals("0"))
                                                 loginRouter();
                                             else
                                                 loginRouter();
                                         } else if (e instanceof IllegalStateException) {
                                             // On IllegalStateException the task is cancelled and
                                             // no toast is shown. Any other exception ends the
                                             // chain with the generic failure toast.
                                             task.cancel(true);
                                         } else {
                                             dismissWaittingDialog();
                                             Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                 }
        );
        task.execute(ip, "logout.jcg");
    }

    /**
     * Logs in as admin with the query shown. Only a "0" reply leads to changePassword, and any
     * other reply shows the password-error toast.
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
                                     @Override
                                     public void onFinish(String result, Exception e) {
                                         if (null == e) {
                                             // Removing newlines lets a reply such as "0\n" count
                                             // as success.
                                             result = result.replaceAll("\n", "");
                                             if (result.equals("0"))
                                                 changePassword();
                                             else {
                                                 dismissWaittingDialog();
                                                 Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_password_error), Toast.LENGTH_SHORT).show();
                                             }
                                         } else if (e instanceof IllegalStateException) {
                                             task.cancel(true);
                                         } else {
                                             dismissWaittingDialog();
                                             Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                 }
        );
        task.execute(ip, "login.jcg?Login=admin&Password=");
    }

    /**
     * Sends the encoded new password. A "0" reply moves on to sendSave.
     */
    private void changePassword() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
                                     @Override
                                     public void onFinish(String result, Exception e) {
                                         if (null == e) {
                                             result = result.replaceAll("\n", "");
                                             if (result.equals("0"))
                                                 sendSave();
                                             else {
                                                 dismissWaittingDialog();
                                                 Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                             }
                                         } else if (e instanceof IllegalStateException) {
                                             task.cancel(true);
                                         } else {
                                             dismissWaittingDialog();
                                             Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                         }
                                     }
                                 }
        );
        task.execute(ip, "set.jcg?Password=".concat(encodeQueryValue(new_password)));
    }

    /**
     * Percent-encodes the value for a query string, so characters such as & or spaces cannot split
     * the request; e.g. "a b&c" becomes "a+b%26c". Java always supports UTF-8, so the checked
     * exception is only rewrapped as an unchecked one.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendSave() {
        ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
                                         @Override
                                         public void onFinish(String result, Exception e) {
                                             // The dialog is dismissed first because this is the
                                             // last request in the chain, whatever its result.
                                             dismissWaittingDialog();
                                             if (null == e) {
                                                 result = result.replaceAll("\n", "");
                                                 if (result.equals("0")) {
                                                     // On success the password is stored,
                                                     // AppConfig.LOGIN_STATUS is set to NOT_LOGIN, and
                                                     // the activity closes.
                                                     saveSharedPreferences();
                                                     Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_succss), Toast.LENGTH_SHORT).show();
                                                     AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                                                     finish();
                                                 } else {
                                                     Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                                 }
                                             } else {
                                                 Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                             }
                                         }
                                     }
        );
        saveTask.execute(ip, "cmd.jcg?cmd=save;reboot");
    }

    /**
     * Returns true only when the new password is non-empty and identical to the confirmation. For
     * example, "abc" and "abd" fail with the mismatch toast, and an empty new password fails with
     * the no-entry toast before any comparison.
     */
    private boolean checkPassword() {
        boolean result = false;
        if (!new_password.equals("")) {
            if (new_password.equals(confirm_password))
                result = true;
            else
                Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_password_is_not_same), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(ChangeRouterPasswordActivity.this, getString(R.string.MV_no_enter), Toast.LENGTH_SHORT).show();
        return result;
    }

    /**
     * Made non-cancelable so that back or a touch outside cannot dismiss it while requests are in
     * flight. A new dialog is created each time.
     */
    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(ChangeRouterPasswordActivity.this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Stores the password under the current router's MAC, then reads it back into
     * AppConfig.NOW_PASSWORD so the in-memory copy matches what was saved.
     */
    private void saveSharedPreferences() {
        UserInfoPreferences info = new UserInfoPreferences(ChangeRouterPasswordActivity.this);
        info.setRouterPassword(AppConfig.NOW_MAC, new_password);
        AppConfig.NOW_PASSWORD = info.getRouterPassword(AppConfig.NOW_MAC);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The inputs are copied into fields here because the request chain and
                // saveSharedPreferences read new_password later.
                new_password = et_new_password.getText().toString();
                confirm_password = et_confirm_password.getText().toString();
                if (checkPassword()) {
                    // The change goes ahead only after the user confirms this warning, and cancel
                    // does nothing.
                    TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(ChangeRouterPasswordActivity.this,
                            getString(R.string.warning), getString(R.string.MV_change_password_message));
                    twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            AppTools.hideKeyboard(ChangeRouterPasswordActivity.this);
                            showWaittingDialog();
                            // Type 1 resets the tunnel step counter and writes the logout URL; its
                            // reply is handled by the listener set in onCreate. Type 2 starts the
                            // ConnectTask chain, and any other connect type sends no request.
                            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                                pptunConut = 0;
                                AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("logout.jcg").getBytes(), 1);

                            }
                            //本地  logout登出  login輸入帳號 set改密碼  save存檔
                            else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                                logout();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    twoButtonWarningDialog.show();
                }
                break;
        }
    }
}
