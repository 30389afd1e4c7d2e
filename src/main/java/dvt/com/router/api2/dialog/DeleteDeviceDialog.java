/*
 * Confirmation dialog that unbinds the current router from the signed-in account. Confirm shows a
 * non-cancellable waiting dialog, and taskSend then posts a URD request built from
 * AppConfig.NOW_USER_ACCOUNT and AppConfig.NOW_MAC. Its callback always closes the waiting dialog
 * first. On a true Status it saves the device list, closes itself and calls the optional
 * OnConfirmListener; otherwise a warning dialog shows the reason.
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

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.router_controll_view.RestartRouterViewFragment;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.OnConfirmListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Describe:Asks whether to unbind the current router and sends the unbind request (URD) to the
 * account server.
 * @UI:dialog_delete_device
 */
public class DeleteDeviceDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    private Dialog waitingDialog;
    private OnConfirmListener onConfirmListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no title and a transparent window background, only the layout's own background is
        // drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_delete_device, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are found through the view kept from onCreateView, which is the same view
        // passed in here.
        Button btn_confirm = (Button) this.view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) this.view.findViewById(R.id.btn_cancel);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    private void taskSend() {
        ConnectServerTask task = new ConnectServerTask();
        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                // The check makes the dismiss call harmless if the waiting dialog is already gone.
                if (waitingDialog != null && waitingDialog.isShowing())
                    waitingDialog.dismiss();
                if (e == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only a true Status counts as success; false routes the server's numeric
                        // Message to a warning.
                        if (jsonObject.getBoolean("Status")) {
                            RestartRouterViewFragment.saveDeviceList(getContext());
                            dismiss();
                            if (onConfirmListener != null) {
                                onConfirmListener.onConfirm();
                            }
                        } else {
                            // The server's Message code and HV_not_bound both go to
                            // getRouterRequestWarning, which returns the string resource to show.
                            showWarningDialog(getString(R.string.warning), getString(
                                    AppMethod.getRouterRequestWarning(jsonObject.getInt("Message"), R.string.HV_not_bound)));
                        }
                    } catch (JSONException e1) {
                        // A reply that is not JSON, or lacks Status or Message, ends here. The
                        // waiting dialog is already closed, and no warning appears.
                        e1.printStackTrace();
                    }
                } else {
                    // A request that failed carries its exception here; getNoReplyWarning picks
                    // the text from it.
                    showWarningDialog(getString(R.string.warning), getString(AppMethod.getNoReplyWarning(e)));
                }
            }
        });
        // The JSON body comes first. The three numeric strings go to ConnectServerTask unchanged,
        // and the bind dialog passes the same three.
        task.execute(getJSonString(), "28930", "19372", "45409");
    }

    private String getJSonString() {
        JSONObject data = new JSONObject();
        try {
            data.put("PrivateKey", "YOUR_PRIVATE_KEY");
            // URD selects the unbind action. The bind dialog sends BRD with these fields plus
            // Device_name.
            data.put("ActionType", "URD");
            data.put("Account", AppConfig.NOW_USER_ACCOUNT);
            data.put("Device_Mac", AppConfig.NOW_MAC);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    private void showDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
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
                // The waiting dialog is shown before the request and is modal and non-cancellable,
                // so it blocks further taps until the reply arrives.
                showDialog();
                taskSend();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
