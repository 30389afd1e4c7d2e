/*
 * Drives the verification-code step of login: a countdown keeps the resend button disabled, and
 * two server calls either request a new code or check the typed one. Both calls follow the same
 * path: onClick opens a blocking waiting dialog, a ConnectServerTask sends a JSON request, and its
 * listener parses the reply. On success the listener either restarts the countdown or saves the
 * account and opens the home screen; on failure it swaps the waiting dialog for a warning dialog.
 * The handler, resendTime and waitingDialog are shared between these paths, and showWaitingDialog
 * must run before any dialog helper dismisses waitingDialog.
 */
package dvt.com.router.api2.activity.login;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.ShowIconWarningDialog;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeViewActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = VerifyCodeViewActivity.class.getSimpleName();

    /**
     * Seconds left before a resend is allowed; runResendVFCount counts it down and it is reset to
     * 60 whenever a code is sent.
     */
    private int resendTime = 60;
    private Handler handler;
    private Dialog waitingDialog;
    private AlertDialog warningDialog;
    private EditText et_verify_code;
    private Button btn_confirm, btn_resend;
    private RelativeLayout rl_resend_hint;
    /**
     * Slides the resend hint down by the animate_position dimension, holds it there, and brings it
     * back to 0 over 4000 ms.
     */
    ObjectAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_code_view);

        init();
    }

    /**
     * Left empty so Back does nothing and the user cannot leave this screen without verifying.
     */
    @Override
    public void onBackPressed() {
    }

    private void init() {
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_resend = (Button) findViewById(R.id.btn_resend);
        rl_resend_hint = (RelativeLayout) findViewById(R.id.rl_resend_hint);

        btn_confirm.setOnClickListener(this);
        btn_resend.setOnClickListener(this);

        // Created on the main thread, so the countdown runnable it posts can update the button
        // text directly.
        handler = new Handler();

        // Keyframes 0, d, d, d, 0 spread over 4000 ms give about 1 s moving down, 2 s held, and 1
        // s back up.
        animator = ObjectAnimator.ofFloat(rl_resend_hint, View.TRANSLATION_Y,
                0f, getResources().getDimension(R.dimen.animate_position), getResources().getDimension(R.dimen.animate_position), getResources().getDimension(R.dimen.animate_position)
                , 0f);
        animator.setDuration(4000);

        //set Resend Button disable
        btn_resend.setClickable(false);
        resendTime = 60;
        // A code is treated as already sent on entry, so the first countdown starts at once.
        handler.post(runResendVFCount);
    }

    //  the code is sent: the resend waits 60 s again
    private void codeSent() {
        // Closes the waiting dialog that onClick opened before taskGetVF started.
        waitingDialog.dismiss();

        //set Resend Button disable
        btn_resend.setClickable(false);
        resendTime = 60;
        // This can only run after a resend, and resend is clickable only once the count has
        // reached 0, so no earlier countdown is still posted.
        handler.post(runResendVFCount);

        showIconWarningDialog(getString(R.string.prompt), getString(R.string.EV_verify_code_sent), R.drawable.icon_setting_success);
    }

    /**
     * Ticks once a second: with resendTime 60 it shows the label with (60) down to (1) over 60
     * runs, then on the 61st run it finds 0 and unlocks the button.
     */
    private Runnable runResendVFCount = new Runnable() {
        @Override
        public void run() {
            if (resendTime == 0) {
                btn_resend.setClickable(true);

                btn_resend.setText(getString(R.string.EV_btn_resend));

                // Drops any pending copy of this runnable so the countdown stops at 0.
                handler.removeCallbacks(this);
            } else {
                String resend_text = getString(R.string.EV_btn_resend).concat(" (" + resendTime + ")");
                btn_resend.setText(resend_text);
                // Decrements after showing the value, so the label never shows (0).
                resendTime--;
                handler.postDelayed(runResendVFCount, 1000);
            }
        }
    };

    /**
     * Builds the request that asks the server to send a new code (action ASMS) for the account
     * held in AppConfig.
     */
    private String getJSonGetVFString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PrivateKey", "YOUR_PRIVATE_KEY");
            jsonObject.put("ActionType", "ASMS");
            jsonObject.put("Account", AppConfig.NOW_USER_ACCOUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Builds the check request (action AVF), adding the typed code as the raw EditText text; an
     * empty field sends an empty string.
     */
    private String getJSonSendString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PrivateKey", "YOUR_PRIVATE_KEY");
            jsonObject.put("ActionType", "AVF");
            jsonObject.put("Account", AppConfig.NOW_USER_ACCOUNT);
            jsonObject.put("VF_code", et_verify_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void taskGetVF() {
        final ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String returnMsg,
                                  Exception exception) {
                //check msg
                if (exception == null) {
                    // An empty reply is taken as success and handled just like Status true.
                    if (!returnMsg.isEmpty()) {
                        try {
                            JSONObject jo = new JSONObject(returnMsg);

                            boolean is_success = jo.getBoolean("Status");

                            if (!is_success) {
                                // On failure the server's Message field holds an integer code, and
                                // each handled code picks a warning text.
                                int connect_err = jo.getInt("Message");

                                switch (connect_err) {
                                    case 0:
                                        //show failed
                                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                        break;
                                    case 1:
                                        //account does not exist
                                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));
                                        break;
                                    case 3:
                                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_more_than_send_count));
                                        break;
                                }
                            } else {
                                codeSent();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                        }
                    } else {
                        codeSent();
                    }
                } else {
                    // Timeouts and refused connections count as server failures; any other
                    // exception is reported as no internet.
                    if (exception instanceof SocketTimeoutException) {
                        //show failed
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (exception instanceof ConnectException) {
                        //show failed
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        //exception
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });
        // Sends the JSON as the first argument, followed by three fixed string arguments that both
        // tasks pass unchanged.
        connectServerTask.execute(getJSonGetVFString(), "51130", "16972", "28409");
    }

    private void taskSendVF() {
        final ConnectServerTask connectServerTask = new ConnectServerTask();
        connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String returnMsg,
                                  Exception exception) {
                //check msg
                if (exception == null) {
                    // Unlike taskGetVF there is no empty-reply shortcut here: an empty reply fails
                    // to parse and ends in the server-failure warning.
                    try {
                        JSONObject jo = new JSONObject(returnMsg);

                        boolean is_success = jo.getBoolean("Status");

                        if (is_success) {
                            // The waiting dialog is dismissed here because the success path shows
                            // a Toast, not a dialog.
                            waitingDialog.dismiss();

                            // Credentials are stored only after the server confirms the code,
                            // before the home screen opens.
                            saveUserInfo();
                            Toast.makeText(VerifyCodeViewActivity.this, getString(R.string.success),
                                    Toast.LENGTH_SHORT).show();
                            toHomeView();
                        } else {
                            int connect_err = jo.getInt("Message");

                            switch (connect_err) {
                                case 0:
                                    //show failed
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                    break;
                                case 1:
                                    //account does not exist
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));
                                    break;
                                // Code 2 (wrong code) is handled only here, since only the check
                                // call compares a typed code.
                                case 2:
                                    //verify code error
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_vf_code_error));
                                    break;
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    }
                } else {
                    if (exception instanceof SocketTimeoutException) {
                        //show failed
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (exception instanceof ConnectException) {
                        //show failed
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        //exception
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });
        connectServerTask.execute(getJSonSendString(), "51130", "16972", "28409");
    }

    /**
     * Copies the account and password from AppConfig into persistent preferences so they are kept
     * as the default login.
     */
    private void saveUserInfo() {
        UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());
        //save default account
        info.setUserAccount(AppConfig.NOW_USER_ACCOUNT);
        info.setUserPassword(AppConfig.NOW_USER_PASSWORD);
    }

    /**
     * Not cancelable by Back or by outside touches, so it stays up until a reply handler dismisses
     * it.
     */
    private void showWaitingDialog() {
        waitingDialog = new ShowWaitingDialog(VerifyCodeViewActivity.this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * Replaces the waiting dialog with a warning and keeps the newest one in warningDialog; it
     * needs waitingDialog already set by showWaitingDialog.
     */
    private void showWarningDialog(String tile, String content) {
        warningDialog = new ShowWarningDialog(VerifyCodeViewActivity.this, tile, content);
        waitingDialog.dismiss();
        warningDialog.show();
    }

    private void showIconWarningDialog(String tile, String content, int myDrawable) {
        warningDialog = new ShowIconWarningDialog(VerifyCodeViewActivity.this, tile, content, myDrawable);
        waitingDialog.dismiss();
        warningDialog.show();
    }

    /**
     * Sets the connect type to 2, then starts the home screen and finishes this one so it is
     * removed from the back stack.
     */
    private void toHomeView() {
        AppConfig.NOW_CONNECT_TYPE = 2;
        Intent intent = new Intent();
        intent.setClass(VerifyCodeViewActivity.this, HomeViewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both buttons open the waiting dialog before starting their task, which the reply
        // handlers rely on when they dismiss it.
        switch (v.getId()) {
            case R.id.btn_confirm:
                showWaitingDialog();
                taskSendVF();
                break;
            case R.id.btn_resend:
                showWaitingDialog();
                taskGetVF();
                break;
            default:
                break;
        }
    }


    /**
     * Hides the soft keyboard using the decor view's window token; the View argument is not used.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) this.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
