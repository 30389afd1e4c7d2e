/*
 * Second step of a password reset: it shows the account passed in the "account" intent extra, lets
 * the user type a verification code, and sends either a new-code request (MAPSMS) or the typed
 * code (MAPFVF) to the server through ConnectServerTask. A Handler loop ticks once a second and
 * counts resendTime down from 60; only when it reaches 0 does it show and enable the resend
 * button, and a successful resend request starts the loop again. Each click first shows a modal
 * waiting dialog. Each reply path dismisses that dialog and then either shows a warning or, for an
 * accepted code, opens ForgetMyPasswordView3Activity with the same account and closes this screen.
 */
package dvt.com.router.api2.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetMyPasswordView2Activity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_verify_code;
    private TextView tv_account, tv_resend_second;
    private LinearLayout ll_resend_countdown, ll_resend_button;
    private Button btn_resend, btn_confirm;
    private Handler handler;
    private String account;
    /**
     * Seconds left before resending is allowed. The countdown shows this value with an "s" suffix
     * and stops at 0; a successful resend resets it to 60.
     */
    private int resendTime = 60;

    /**
     * Created anew by each showWaitingDialog call. The reply handlers and showWarningDialog
     * dereference it, so showWaitingDialog has to run before either task is started.
     */
    private Dialog waitingDialog;
    /**
     * Holds the most recently shown warning; each showWarningDialog call replaces it.
     */
    private AlertDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_my_password_view_2);

        init();
        // Starts the first countdown at once. init must run first because it creates the handler
        // used here.
        handler.post(runResendVFCount);
    }

    private void init() {
        // The account from the previous screen is displayed, sent with both requests and forwarded
        // to the next step.
        account = getIntent().getStringExtra("account");

        TextView tvExplain = (TextView)findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_forget_my_password));

        ImageView ibnActionBarArrowLeft = (ImageView)findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        ImageView ibnActionBarSettings = (ImageView)findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);

        btn_resend = (Button)findViewById(R.id.btn_resend);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_resend.setOnClickListener(this);
        // View.setOnClickListener makes a view clickable, so resend can only be disabled after its
        // listener is set; otherwise it would start out active.
        btn_resend.setClickable(false);

        et_verify_code = (EditText)findViewById(R.id.et_verify_code);
        tv_account = (TextView)findViewById(R.id.tv_account);
        tv_resend_second = (TextView)findViewById(R.id.tv_resend_second);
        ll_resend_countdown = (LinearLayout)findViewById(R.id.ll_resend_countdown);
        ll_resend_button = (LinearLayout)findViewById(R.id.ll_resend_button);

        tv_account.setText(account);

        // Created after the views are bound; onCreate uses it right after init returns, and the
        // countdown runnable posts itself back through it.
        handler = new Handler();
    }

    /**
     * Builds the request for a new verification code from a fixed PrivateKey, action MAPSMS and
     * the account. A JSONException from put is only logged, so a partly filled object can still be
     * returned.
     */
    private String getJSonGetVFString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("PrivateKey", "YOUR_PRIVATE_KEY");
            obj.put("ActionType", "MAPSMS");
            obj.put("Account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Builds the code-check request with the same fields as the resend request, action MAPFVF and
     * VF_code. VF_code is read from the input at call time, so an empty field is sent as an empty
     * string.
     */
    private String getJSonSendString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("PrivateKey", "YOUR_PRIVATE_KEY");
            obj.put("ActionType", "MAPFVF");
            obj.put("Account", account);
            obj.put("VF_code", et_verify_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Asks the server to send a new code. The listener receives either the reply text with a null
     * exception or a non-null exception, and acts on the reply's Status flag.
     */
    private void taskGetVF() {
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

                            // An accepted resend restarts the cycle: the resend button is hidden
                            // and unclickable, the countdown is visible, resendTime is back at 60
                            // and the runnable is posted again, so the button returns about 60
                            // seconds later.
                            btn_resend.setClickable(false);
                            ll_resend_countdown.setVisibility(View.VISIBLE);
                            ll_resend_button.setVisibility(View.INVISIBLE);
                            resendTime = 60;
                            handler.post(runResendVFCount);
                            btn_resend.setTextColor(getResources().getColor(R.color.colorSecondText));
                        } else {
                            if (waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            // On failure, Message holds a numeric error code. Only 0, 1 and 4
                            // produce a warning; any other code leaves the screen as it is, with
                            // the waiting dialog closed.
                            int errorCode = jsonObject.getInt("Message");

                            if (errorCode == 0) { // 伺服器錯誤
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_server_fail));
                            } else if (errorCode == 1) { // 帳號不存在
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_account_not_exist));
                            } else if (errorCode == 4) { // 發送次數過多
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_more_than_send_count));
                            }
                        }
                    } catch (JSONException jEx) {
                        // Unparsable text, or a missing Status or Message key, ends up here.
                        // showWarningDialog also closes the waiting dialog.
                        jEx.printStackTrace();
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    }
                } else {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    // Every transport exception is reported as missing internet; this request does
                    // not single out timeouts.
                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                }
            }
        });
        // The JSON body is passed to ConnectServerTask followed by three fixed strings.
        connectServerTask.execute(getJSonGetVFString(), "11166", "19312", "16779");
    }

    /**
     * Submits the typed code. A true Status moves on to the password step; otherwise the reply's
     * error code picks the warning.
     */
    private void taskSendVF() {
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
                            // The known codes here are 0, 1 and 2; any other code shows nothing
                            // after the waiting dialog closes.
                            int errorCode = jsonObject.getInt("Message");

                            if (errorCode == 0) { // 伺服器錯誤
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_server_fail));
                            } else if (errorCode == 1) { // 帳號不存在
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_account_not_exist));
                            } else if (errorCode == 2) { // VF Code 錯誤
                                showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                                        ForgetMyPasswordView2Activity.this.getString(R.string.EV_vf_code_error));
                            }
                        }
                    } catch (JSONException jEx) {
                        jEx.printStackTrace();
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    }
                } else if (e instanceof SocketTimeoutException) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    // Timeouts here, and refused connections in the next branch, are reported as a
                    // server failure. Only other exceptions reach the no-internet message.
                    showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                            ForgetMyPasswordView2Activity.this.getString(R.string.EV_server_fail));
                } else if (e instanceof ConnectException) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    showWarningDialog(ForgetMyPasswordView2Activity.this.getString(R.string.warning),
                            ForgetMyPasswordView2Activity.this.getString(R.string.EV_server_fail));
                } else {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                }
            }
        });
        connectServerTask.execute(getJSonSendString(), "11166", "19312", "16779");
    }

    // Counts down once per second until the resend button is enabled again
    private Runnable runResendVFCount = new Runnable() {
        // Each run shows the current value, decrements it and posts itself again. Starting from
        // 60, the label reads 60s, 59s … 1s, and the 61st run, about 60 seconds after the first,
        // finds 0 and switches to the resend button.
        public void run() {
            if (resendTime == 0) {
                ll_resend_countdown.setVisibility(View.INVISIBLE);
                ll_resend_button.setVisibility(View.VISIBLE);
                btn_resend.setClickable(true);
                btn_resend.setTextColor(Color.WHITE);
                // Drops any pending copy of this runnable, so no further tick runs until a
                // successful resend posts it again.
                handler.removeCallbacks(this);
            } else {
                String time = resendTime + "s";
                tv_resend_second.setText(time);
                resendTime--;
                handler.postDelayed(runResendVFCount, 1000);
            }
        }
    };

    private void showWaitingDialog() {
        // Each call replaces the field with a new dialog. Back presses and outside taps cannot
        // cancel it, so only the reply handlers close it.
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(this, title, content);
        // Closing the waiting dialog here covers paths, such as a JSON parse error, that do not
        // dismiss it themselves.
        waitingDialog.dismiss();
        warningDialog.show();
    }

    /**
     * Passes the account on to the password step and finishes this screen, so pressing back from
     * the next step does not return here.
     */
    private void toNext() {
        Intent intent = new Intent();
        intent.setClass(this, ForgetMyPasswordView3Activity.class);
        intent.putExtra("account", account);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The back arrow closes the screen. Resend and confirm each show the waiting dialog before
        // starting their request, which their reply handlers rely on.
        switch (view.getId()) {
            case R.id.ibnActionBarArrowLeft:
                finish();
                break;
            case R.id.btn_resend:
                showWaitingDialog();
                taskGetVF();
                break;
            case R.id.btn_confirm:
                showWaitingDialog();
                taskSendVF();
                break;
            default:
                break;
        }
    }
}
