/*
 * Binds the router the phone is connected to in two steps. Confirm reads the typed password, shows
 * a waiting dialog and calls checkRouterPassword, which logs in at the gateway IP; only a reply of
 * "0" leads on to bindDevice, which posts a BRD request to the account server. On a true Status,
 * saveDevice records the bind and the password, then the dialog closes and the optional
 * OnConfirmListener runs. Every path closes the waiting dialog, and each failure except an
 * unreadable server reply shows a warning.
 */
package dvt.com.router.api2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.OnConfirmListener;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Describe:Binds the current (local) router to the account: checks the admin password on the
 * router, then sends the bind request (BRD) to the account server.
 * @UI:dialog_enter_router_password2
 */
public class EnterRouterPasswordDialog2 extends DialogFragment implements View.OnClickListener {
    private View view;
    private EditText et_router_password;
    /**
     * The gateway address is read in onViewCreated and is null until then; the login request
     * reuses it.
     */
    private String ip = null;
    /**
     * The password is captured on confirm and used by both the login URL and saveDevice, so the
     * saved password is exactly the one that was checked.
     */
    private String routerPassword = "";
    private Dialog waitingDialog;
    private OnConfirmListener onConfirmListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_enter_router_password2, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // It is read before init wires the buttons, so confirm cannot run while ip is still unset.
        ip = WifiTools.build(getContext()).getGatewayIP();
        init();
    }

    private void init() {
        et_router_password = (EditText) view.findViewById(R.id.et_router_password);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * @Method:checkRouterPassword
     * @Description:Log in to the router with the typed password; "0" means it is right
     **/
    private void checkRouterPassword() {
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // Newlines are stripped, so a reply of "0\n" still counts as success. Any other
                // text that arrives without an exception is treated as a wrong password.
                if (e == null && result.replaceAll("\n", "").equals("0")) {
                    bindDevice();
                } else {
                    dismissWaitingDialog();
                    // A wrong-password message appears if the router answered, and a generic
                    // failure if the request itself failed.
                    showWarningDialog(getString(R.string.warning), getString(e == null ? R.string.EV_password_fail : R.string.fail));
                }
            }
        });
        // Uri.encode percent-escapes the password, so "a&b" is sent as "a%26b" and cannot add a
        // query parameter. An empty field sends "Password=" with nothing after it.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(routerPassword)));
    }

    /**
     * @Method:bindDevice
     * @Description:Ask the account server to bind NOW_MAC to the account
     **/
    private void bindDevice() {
        ConnectServerTask task = new ConnectServerTask();
        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                // The waiting dialog stays up across both requests; it closes only here or after a
                // failed login.
                dismissWaitingDialog();
                AppTools.hideKeyboard(getActivity());
                if (e == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("Status")) {
                            saveDevice();
                            dismiss();
                            if (onConfirmListener != null) {
                                onConfirmListener.onConfirm();
                            }
                        } else {
                            // The server's Message code and HV_already_bound both go to
                            // getRouterRequestWarning to choose the text.
                            showWarningDialog(getString(R.string.warning), getString(
                                    AppMethod.getRouterRequestWarning(jsonObject.getInt("Message"), R.string.HV_already_bound)));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    showWarningDialog(getString(R.string.warning), getString(AppMethod.getNoReplyWarning(e)));
                }
            }
        });
        // The three trailing arguments match the unbind dialog; only the JSON body differs.
        task.execute(getJSonString(), "28930", "19372", "45409");
    }

    private String getJSonString() {
        JSONObject data = new JSONObject();
        try {
            data.put("PrivateKey", "YOUR_PRIVATE_KEY");
            data.put("ActionType", "BRD");
            data.put("Account", AppConfig.NOW_USER_ACCOUNT);
            data.put("Device_Mac", AppConfig.NOW_MAC);
            // the local router's display name carries the "(Local)" suffix; the server gets the bare name
            data.put("Device_name", AppConfig.NOW_NAME.replace(getString(R.string.HV_local_router), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * @Method:saveDevice
     * @Description:Mark the current router bound and keep its password
     **/
    private void saveDevice() {
        // NOW_MAC_NUMBER must be the current router's index in DEVICE_LIST_ARRAY; that entry is
        // marked as added.
        AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER).setAdded(true);
        AppConfig.NOW_PASSWORD = routerPassword;
        // the caller opens ChangeRouterPasswordActivity when this is set; the login above has
        // just shown whether the admin password is empty
        AppConfig.IS_ROUTER_PASSWORD_EMPTY = routerPassword.equals("");
        // The password is stored under the router's MAC, so each router keeps its own saved
        // password.
        new UserInfoPreferences(getContext()).setRouterPassword(AppConfig.NOW_MAC, routerPassword);
    }

    private void showDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    private void showWarningDialog(String title, String content) {
        AlertDialog warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The field is read at tap time, so editing it while the requests run changes
                // neither what is checked nor what is saved.
                routerPassword = et_router_password.getText().toString();
                showDialog();
                checkRouterPassword();
                break;
            case R.id.btn_cancel:
                AppTools.hideKeyboard(getActivity());
                dismiss();
                break;
            default:
                break;
        }
    }
}
