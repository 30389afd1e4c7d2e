/*
 * Runs the registration screen. When the user leaves a field, a focus listener gives a Toast hint
 * for that field. The confirm button runs a full ordered validation and then sends a JSON
 * registration request through ConnectServerTask. When the reply's Status is true, it records the
 * phone and password in AppConfig, seeds UserInfoPreferences with the nickname, phone and default
 * profile values, and opens VerifyCodeViewActivity. Here showWarningDialog itself closes any
 * waiting dialog that is showing, so the error paths only call it.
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
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own focus listener, so one onFocusChange switch covers all four EditText
 * fields registered in init.
 */
public class RegisterViewActivity extends AppCompatActivity implements EditText.OnFocusChangeListener {

    private EditText et_phone_number;
    private EditText et_password;
    private EditText et_confirm_password;
    private EditText et_nickname;
    private Button btn_confirm;
    /**
     * This shows only while the password length is within 6 to 24. onFocusChange updates it when
     * the password field loses focus.
     */
    private ImageView img_password;
    private ImageView img_confrim_password;
    private String APP_version = "";

    private Dialog waitingDialog;
    private AlertDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_view);

        // init has to run before the click listener is attached, because btn_confirm is first
        // assigned there.
        init();

        btn_confirm.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On failure checkEditText has already shown its own warning, so there is no else
                // branch here.
                if (checkEditText()) {
                    showWaitingDialog();

                    ConnectServerTask connectServerTask = new ConnectServerTask();
                    connectServerTask.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
                        @Override
                        public void onReceive(String data, Exception ex) {
                            if (ex == null) {
                                try {
                                    JSONObject js = new JSONObject(data);
                                    boolean Status = js.getBoolean("Status");

                                    if (Status) { // Status : True, means authentication

                                        // AppConfig receives the account and password only on a
                                        // successful reply, not when the request is sent.
                                        AppConfig.NOW_USER_ACCOUNT = et_phone_number.getText().toString();
                                        AppConfig.NOW_USER_PASSWORD = et_password.getText().toString();
                                        // The waiting dialog is closed here explicitly, because
                                        // this path does not go through showWarningDialog.
                                        waitingDialog.dismiss();
                                        saveUserInfo();
                                        toVerifyCodeView();
                                    } else {
                                        // Code 0 and code 1 each get a warning, and the waiting
                                        // dialog closes inside showWarningDialog.
                                        int Message = js.getInt("Message");
                                        if (Message == 0) { //EV: JSOn string format error
                                            showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                        } else if (Message == 1) { //EV: This account is already been taken
                                            showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_been_exist));
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                }
                            } else {
                                // Timeouts and refused connections both count as a server failure,
                                // and any other exception counts as no internet. In every case
                                // showWarningDialog also closes the waiting dialog.
                                if (ex instanceof SocketTimeoutException) {
                                    // 登入服務連線失敗
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                } else if (ex instanceof ConnectException) {
                                    // 登入服務連線失敗
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                                } else {
                                    // 錯誤，無法連上網路
                                    showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                                }
                            }
                        }
                    });
                    // The registration JSON is the first argument. The three fixed strings are
                    // passed to ConnectServerTask as they are.
                    connectServerTask.execute(getJSonString(), "54430", "37362", "26429");
                }
            }
        });
    }

    /**
     * Looks up the fields and registers the shared focus listener on all four of them. It also
     * reads versionName, which stays "" if the lookup throws NameNotFoundException.
     */
    private void init() {

        et_phone_number = (EditText) findViewById(R.id.et_phone_number);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        et_nickname = (EditText) findViewById(R.id.et_nickname);

        img_password = (ImageView) findViewById(R.id.img_password);
        img_confrim_password = (ImageView) findViewById(R.id.img_confrim_password);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        et_phone_number.setOnFocusChangeListener(this);
        et_password.setOnFocusChangeListener(this);
        et_confirm_password.setOnFocusChangeListener(this);
        et_nickname.setOnFocusChangeListener(this);

        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            APP_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the field values at click time, after checkEditText has accepted them. A JSONException
     * is only printed, and the returned string keeps the fields put before it.
     */
    private String getJSonString() {

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("PrivateKey", "YOUR_REGISTER_PRIVATE_KEY");
            jsObj.put("ActionType", "RGT");
            jsObj.put("Account", et_phone_number.getText().toString());
            jsObj.put("Password", et_password.getText().toString());
            jsObj.put("Nick_name", et_nickname.getText().toString());
            jsObj.put("OS_version", Build.VERSION.RELEASE);
            jsObj.put("Phone_model", Build.MODEL);
            jsObj.put("APP_version", APP_version);
            jsObj.put("Register_from", "SR");
            jsObj.put("Register_type", "CR");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj.toString();
    }

    private void showWaitingDialog() {
        // The dialog cannot be cancelled by the user. The only paths that close it are the success
        // path and showWarningDialog.
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void showWarningDialog(String title, String message) {
        warningDialog = new ShowWarningDialog(this, title, message);
        // During validation failures the waiting dialog may still be null or already closed, which
        // is why both checks are made before dismissing.
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
        warningDialog.show();
    }

    /**
     * finish removes registration from the back stack, so back from the verification screen does
     * not return here.
     */
    private void toVerifyCodeView() {
        Intent intent = new Intent();
        intent.setClass(this, VerifyCodeViewActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Checks run in a fixed order, and only the first failure's warning is shown before returning
     * false. For example, a 10-character phone stops at the phone-format message even if the
     * passwords also differ. With a valid phone and the password "abcdef" against the confirmation
     * "abcdeg", the length check passes and the mismatch message appears.
     */
    private boolean checkEditText() {
        boolean isOK = false;

        String phoneNumber = et_phone_number.getText().toString();
        String password = et_password.getText().toString();
        String confirmPassword = et_confirm_password.getText().toString();
        String nickname = et_nickname.getText().toString();

        if (phoneNumber.isEmpty()) { // EV: Phone number is empty, plz enter your phone number
            showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_enter_phone));
        } else if (phoneNumber.length() != 11) { // EV: Plz enter it correct format
            showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_enter_correct_phone));
        } else if (password.isEmpty() || confirmPassword.isEmpty()) { // EV: Your password or Confirm password is empty,please enter password again
            showWarningDialog(getString(R.string.error), getString(R.string.EV_enter_new_my_password));
        } else {
            // The 6 to 24 bound matches LoginViewActivity's check (longer than 5 and at most 24),
            // so any password accepted here also passes the login format check.
            if (password.length() < 6 || password.length() > 24) { //  EV: Password must contain at least 6 words, maximum 24 characters
                showWarningDialog(getString(R.string.error), getString(R.string.EV_password_length_error));
            } else {
                if (!password.equals(confirmPassword)) { // EV: Confirm password does not equal password
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_confirm_password_error));
                } else {
                    // A nickname must have between 2 and 12 characters inclusive, so a 1-character
                    // or 13-character nickname is rejected.
                    if (nickname.length() < 2 || nickname.length() > 12) { // EV: Nickname must have at least 2 characters, maximum 12 characters
                        showWarningDialog(getString(R.string.error), getString(R.string.EV_nickname_length_error));
                    } else {
                        isOK = true;
                    }
                }
            }
        }
        return isOK;
    }

    // 初始化基本顧客的資訊
    private void saveUserInfo() {
        // Stores the typed nickname and phone along with fixed starting values: an empty email and
        // country, sex 1, birthday "1999/1/1" and constellation 1.
        UserInfoPreferences userInfo = new UserInfoPreferences(getApplicationContext());
        userInfo.setUserName(et_nickname.getText().toString());
        userInfo.setUserPhone(et_phone_number.getText().toString());
        userInfo.setUserEmail("");

        userInfo.setUserCountry("");
        userInfo.setUserSex(1);
        userInfo.setUserBirthday("1999/1/1");
        userInfo.setUserConstellation(1);
    }

    /**
     * Acts only when a field loses focus. These Toasts are hints and never block the confirm
     * button, which runs checkEditText again.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        String showMsg;
        switch (view.getId()) {
            case R.id.et_phone_number:
                if (!hasFocus) {
                    // Uses the same exact-11 length rule as checkEditText. An empty phone also
                    // fails this check.
                    if (et_phone_number.getText().toString().length() != 11) {
                        showMsg = getString(R.string.EV_phone_length_error); // EV: Please Enter a Phone number with 11 numbers
                        Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.et_password:
                if (!hasFocus) {
                    // Uses the same 6 to 24 bounds as checkEditText, and shows or hides the
                    // password checkmark to match the result.
                    if (et_password.getText().toString().length() < 6
                            || et_password.getText().toString().length() > 24) {
                        showMsg = getString(R.string.EV_password_length_error); // EV: Please Enter a Password with at least 6 characters, maximum 24 characters
                        img_password.setVisibility(View.INVISIBLE);
                        Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        img_password.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.et_confirm_password:
                if (!hasFocus) {
                    // An empty confirmation is flagged even when the password is also empty. In
                    // that case the two strings are equal and would otherwise pass the check.
                    if (!et_password.getText().toString().equals(et_confirm_password.getText().toString())
                            || et_confirm_password.getText().toString().isEmpty()) {
                        showMsg = getString(R.string.EV_confirm_password_error); //EV: Confirm password does not equal password
                        img_confrim_password.setVisibility(View.INVISIBLE);
                        Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        img_confrim_password.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.et_nickname:
                if (!hasFocus) {
                    // Uses the same 2 to 12 nickname bounds as checkEditText. It only shows a
                    // Toast, with no checkmark to update.
                    if (et_nickname.getText().toString().length() < 2
                            || et_nickname.getText().toString().length() > 12) {
                        showMsg = getString(R.string.EV_nickname_length_error); // EV : Nickname must have at least 2 characters , maximum 12 characters
                        Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing in this class calls this method. Its public (View) signature is the form
     * android:onClick requires. It works the same way as the login screen's method of the same
     * name.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
