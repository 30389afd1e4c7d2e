/*
 * First step of password recovery: it checks that the entered account is exactly 11 characters
 * long, sends a JSON request through ConnectServerTask and, on success, opens step 2 with the
 * account. onClick shows the waiting dialog before taskGetVF starts, and the callback dismisses it
 * before handling anything, so every reply or error ends with it closed. A failed reply is mapped
 * from its numeric Message code to a warning, and transport errors are mapped by exception type.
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

public class ForgetMyPasswordView1Activity extends AppCompatActivity implements View.OnClickListener {

    private Button btn_confirm;                             //  確定按鈕
    private EditText et_account;                            //  帳號輸入區
    /**
     * Set by showWaitingDialog before taskGetVF runs, so it is non-null when the callback
     * dismisses it.
     */
    private Dialog waitingDialog;                           //  等待dialog
    private AlertDialog warningDialog;                      //  警告dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_my_password_view_1);

        init();
    }

    //  初始化   元件
    private void init() {

        ((TextView) findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_forget_my_password));
        ((ImageView) findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);

        et_account = (EditText) findViewById(R.id.et_account);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

    }

    //  取得忘記密碼的第一步資料
    private String getJSonGetVFString() {
        // Built fresh for each request; Account is read from the field at send time, the same text
        // toNext later forwards.
        JSONObject object = new JSONObject();
        try {
            object.put("PrivateKey", "YOUR_PRIVATE_KEY");
            object.put("ActionType", "MAPSMS");
            object.put("Account", et_account.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    //  取得驗證碼
    private void taskGetVF() {
        ConnectServerTask task = new ConnectServerTask();

        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                //  取消dialog
                waitingDialog.dismiss();
                if (e == null) {        //  無錯誤訊息
                    try {
                        JSONObject object = new JSONObject(result);
                        // A true Status moves on to step 2; a false one picks a warning by the
                        // numeric Message code.
                        boolean status = object.getBoolean("Status");
                        if (status) {
                            toNext();
                        } else {
                            int msg = object.getInt("Message");
                            // Codes 0 and 3 show the same server-failure text under the warning
                            // title; codes 1 and 4 use the error title.
                            if (msg == 0) {
                                //  0服務器發生未知錯誤
                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                            } else if (msg == 1) {
                                //  1帳號不存在
                                showWarningDialog(getString(R.string.error), getString(R.string.EV_account_not_exist));
                            } else if (msg == 3) {
                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                            } else if (msg == 4) {
                                //  4超過當天最大發送量
                                showWarningDialog(getString(R.string.error), getString(R.string.EV_more_than_send_count));
                            }
                        }
                    } catch (JSONException e1) {
                        // A reply that is not valid JSON, or lacks Status or Message, is only
                        // logged; the dialog is already closed, so the user stays on this step.
                        e1.printStackTrace();
                    }
                } else {                //  錯誤狀況
                    // Timeouts and refused connections both count as server failure; any other
                    // exception is reported as no internet access.
                    if (e instanceof SocketTimeoutException) {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (e instanceof ConnectException) {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });

        task.execute(getJSonGetVFString(), "11166", "19312", "16779");
    }

    //  顯示等待dialog
    private void showWaitingDialog() {
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    //  顯示警告dialog
    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(this, title, content);
        warningDialog.show();
    }

    //  到第2步驟
    private void toNext() {
        Intent intent = new Intent();
        intent.setClass(this, ForgetMyPasswordView2Activity.class);
        // The account is passed under the "account" extra key; finishing means back from step 2
        // does not return here.
        intent.putExtra("account", et_account.getText().toString());
        startActivity(intent);
        finish();
    }

    //  檢查EDITTEXT是否正確
    private boolean checkEditText() {
        // Only the length is checked: 11 characters passes, while 10 or 12 shows the format
        // warning and sends no request.
        return et_account.getText().toString().length() == 11;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_confirm:
                if (checkEditText()) {
                    // The dialog must exist before taskGetVF, since its callback dismisses it
                    // without a null check.
                    showWaitingDialog();
                    taskGetVF();
                } else {
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_check_format));
                }
                break;

            case R.id.ibnActionBarArrowLeft:
                finish();
                break;
        }
    }
}
