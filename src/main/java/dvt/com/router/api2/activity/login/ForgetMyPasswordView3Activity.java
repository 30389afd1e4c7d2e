/*
 * Third step of the password reset: it takes the account from the "account" intent extra and
 * checks that the new password and its confirmation match and are 6 to 11 characters long. Only
 * then does it show a modal waiting dialog and send an MAP request with the account and password
 * through ConnectServerTask. A true Status in the reply opens ForgetMyPasswordView4Activity with
 * the same account and closes this screen. Known error codes, unparsable replies and connection
 * errors close the waiting dialog and show a warning.
 */
package dvt.com.router.api2.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetMyPasswordView3Activity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_password, et_confirm_password;
    private TextView tv_account;
    private Button btn_confirm;
    /**
     * Read once in init and used for the display, the request body and the next screen's extra.
     */
    private String account;

    /**
     * Exists only after showWaitingDialog has run. Every reply path dismisses it directly, because
     * showWarningDialog in this class does not.
     */
    private Dialog waitingDialog;
    private AlertDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_my_password_view_3);
        init();
    }

    private void init() {
        account = getIntent().getStringExtra("account");

        TextView tvExplain = (TextView)findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_forget_my_password));

        ImageView ibnActionBarArrowLeft = (ImageView)findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        ImageView ibnActionBarSettings = (ImageView)findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);

        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        et_password = (EditText)findViewById(R.id.et_password);
        et_confirm_password = (EditText)findViewById(R.id.et_confirm_password);
        tv_account = (TextView)findViewById(R.id.tv_account);
        tv_account.setText(account);
    }

    /**
     * Builds the reset request from action MAP, the account and the new password text; the
     * confirmation field is not sent. A JSONException from put is only logged, and the object is
     * returned as far as it got.
     */
    private String getJSonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("PrivateKey", "YOUR_PRIVATE_KEY");
            obj.put("ActionType", "MAP");
            obj.put("Account", account);
            obj.put("Password", et_password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Sends the new password. After reading the Status flag, the handler either moves on or reads
     * the numeric Message code.
     */
    private void task() {
        ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String message, Exception e) {
                if (e == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        boolean Status = jsonObject.getBoolean("Status");

                        if (Status) {
                            if (waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            toNext();
                        } else {
                            if (waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            // Only codes 0 and 1 are mapped to a warning; any other code just
                            // closes the waiting dialog.
                            int errorCode = jsonObject.getInt("Message");

                            if (errorCode == 0) { // 伺服器錯誤
                                showWarningDialog(ForgetMyPasswordView3Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView3Activity.this.getString(R.string.EV_server_fail));
                            } else if (errorCode == 1) { // 帳號不存在
                                showWarningDialog(ForgetMyPasswordView3Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView3Activity.this.getString(R.string.EV_account_not_exist));
                            }
                        }
                    } catch (JSONException jEx) {
                        jEx.printStackTrace();
                        // This screen's showWarningDialog leaves the waiting dialog open, so it is
                        // dismissed here first.
                        if (waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    }
                } else if (e instanceof SocketTimeoutException) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    // Timeouts and refused connections are reported as server failures; all other
                    // exceptions show the no-internet message.
                    showWarningDialog(ForgetMyPasswordView3Activity.this.getString(R.string.warning),
                            ForgetMyPasswordView3Activity.this.getString(R.string.EV_server_fail));
                } else if (e instanceof ConnectException) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    showWarningDialog(ForgetMyPasswordView3Activity.this.getString(R.string.warning),
                            ForgetMyPasswordView3Activity.this.getString(R.string.EV_server_fail));
                } else {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                }
            }
        });
        // The JSON body is followed by the same three fixed strings as the verification-code
        // requests.
        connectServerTask.execute(getJSonString(), "11166", "19312", "16779");
    }

    private void showWaitingDialog() {
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * Only builds and shows the warning, which outside taps cannot close. Callers close the
     * waiting dialog themselves, and the format check calls this when no request is pending.
     */
    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(this, title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    /**
     * Hands the account to the final confirmation screen and finishes this one, so it is left off
     * the back stack.
     */
    private void toNext() {
        Intent intent = new Intent();
        intent.setClass(this, ForgetMyPasswordView4Activity.class);
        intent.putExtra("account", account);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibnActionBarArrowLeft:
                finish();
                break;
            case R.id.btn_confirm:
                // Password must be 6-11 characters and match the confirmation
                if (et_password.getText().toString().length() >= 6
                        && et_password.getText().toString().length() <= 11
                        && et_password.getText().toString().equals(et_confirm_password.getText().toString())) {
                    // For example, "abc123" with the same confirmation passes, while a
                    // 12-character password or a mismatch shows the format error without
                    // contacting the server.
                    showWaitingDialog();
                    task();
                } else {
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_check_format));
                }
                break;
            default:
                break;
        }
    }
}
