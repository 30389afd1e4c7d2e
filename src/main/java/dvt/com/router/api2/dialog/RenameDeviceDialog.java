/*
 * Renames the current router through a server request and updates the local copy once the server
 * accepts it. A confirm click checks that the name is non-empty and at most 64 characters, shows a
 * waiting dialog, and calls taskSend. taskSend posts the JSON built by getJSonString through
 * ConnectServerTask. When the reply has Status true, saveDeviceList updates the cached DeviceItem
 * and AppConfig.NOW_NAME, the dialog closes, the OnConfirmListener fires and a toast confirms.
 * Failure codes and network exceptions are turned into warning dialogs. The rename field is
 * written on click and read by both the request builder and the save step.
 */
package dvt.com.router.api2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.OnConfirmListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RenameDeviceDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set on each confirm click; both getJSonString and saveDeviceList read it later, so it must
     * be assigned before taskSend.
     */
    private String rename = "";
    private EditText et_router_name;
    private View view;
    private Button btn_confirm, btn_cancel;
    private AlertDialog warningDialog;
    private Dialog waitingDialog;
    private OnConfirmListener onConfirmListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_rename_device, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        et_router_name = (EditText) view.findViewById(R.id.et_router_name);
    }

    /**
     * Sends the rename request; the reply callback closes the waiting dialog and hides the
     * keyboard before it branches on the result.
     */
    private void taskSend() {
        ConnectServerTask task = new ConnectServerTask();
        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                if (waitingDialog.isShowing() && waitingDialog != null)
                    waitingDialog.dismiss();
                AppTools.hideKeyboard(getActivity());
                if (e == null) {

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // If Status or Message is missing, the JSONException is caught below and
                        // only printed, so no warning appears and the dialog stays open.
                        boolean status = jsonObject.getBoolean("Status");
                        if (status) {
                            // The cache is updated before dismiss and the listener call, so the
                            // listener already sees the new name.
                            saveDeviceList();
                            dismiss();

                            if (onConfirmListener != null) {
                                onConfirmListener.onConfirm();
                            }
                            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                        } else {
                            // Codes 0 and 3 both show the server-failure text and code 1 shows the
                            // illegal-MAC text; any other code shows nothing.
                            int message = jsonObject.getInt("Message");
                            if (message == 0) {
                                showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.EV_server_fail));
                            } else if (message == 1) {
                                showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.MV_illegal_mac));
                            } else if (message == 3) {
                                showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.EV_server_fail));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                } else {
                    // Timeouts and refused connections are reported as server failures; every
                    // other exception is reported as no internet.
                    if (e instanceof SocketTimeoutException) {
                        showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.EV_server_fail));
                    } else if (e instanceof ConnectException) {
                        showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.EV_server_fail));
                    } else {
                        showWarningDialog(getContext().getString(R.string.warning), getContext().getString(R.string.EV_no_internet));
                    }
                }
            }
        });

        task.execute(getJSonString(), "28930", "19372", "45409");
    }

    /**
     * Builds the request body from the action type, the signed-in account, the current MAC and the
     * new name; if a put fails, the error is printed and the partly built object is still
     * returned.
     */
    private String getJSonString() {

        JSONObject data = new JSONObject();
        try {
            data.put("PrivateKey", "YOUR_PRIVATE_KEY");
            data.put("ActionType", "MRDN");
            data.put("Account", AppConfig.NOW_USER_ACCOUNT);
            data.put("Device_Mac", AppConfig.NOW_MAC);
            data.put("Device_name", rename);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * Edits the entry at AppConfig.NOW_MAC_NUMBER, which must be a valid index into
     * DEVICE_LIST_ARRAY. For a local device the localized local-router label is appended, so
     * "Office" is stored as "Office" plus that label, in both the item and NOW_NAME.
     */
    private void saveDeviceList() {
        DeviceItem deviceItem = AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER);
        if (deviceItem.isLocal()) {
            deviceItem.setName(rename.concat(getString(R.string.HV_local_router)));
            AppConfig.NOW_NAME = rename.concat(getString(R.string.HV_local_router));

        } else {
            deviceItem.setName(rename);
            AppConfig.NOW_NAME = rename;
        }
    }

    private void showDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        // The keyboard is hidden so the warning is not covered by it.
        AppTools.hideKeyboard(getActivity());
        warningDialog.show();
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                rename = et_router_name.getText().toString();
                // Validation order: an empty name gives the no-entry error, then the length check
                // runs; 64 characters pass, while 65 give the over-64 error and no request is
                // sent.
                if (rename.equals("")) {
                    showWarningDialog(getString(R.string.error), getString(R.string.MV_no_enter));
                } else {
                    if (rename.length() > 64) {
                        showWarningDialog(getString(R.string.error), getString(R.string.MV_over64));
                    } else {
                        showDialog();
                        taskSend();
                    }
                }
                break;
            case R.id.btn_cancel:
                // The keyboard is hidden before dismissing so it does not stay up over the screen
                // underneath.
                AppTools.hideKeyboard(getActivity());
                dismiss();
                break;
            default:
                break;
        }
    }


}
