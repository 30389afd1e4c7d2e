/*
 * Screen for reading and editing a router's guest Wi-Fi: whether it is on, its SSID, its auth and
 * encryption pair, and its passphrase. AppConfig.NOW_CONNECT_TYPE picks the transport. Type 1
 * writes request strings through AppConfig.m_Con and handles the replies in the pptun listener,
 * stepping through them with pptunCount. Type 2 logs in with ConnectTask against the gateway IP
 * and then issues follow-up requests. Replies are parsed by setWiFiInfo into the shared fields and
 * widgets. The settings button validates with check, asks for confirmation, sends the command
 * built by getCommandGuestWiFi and then a save-and-reboot command.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.expand_view.GuestWiFiSettingExpandView;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class GuestWiFiSettingViewFragment extends Fragment implements View.OnClickListener {
    private View view = null;

    /**
     * Gateway address from WifiTools, set in onCreateView. Every ConnectTask request in this
     * screen is sent to this host.
     */
    private String ip = null;                                                                       //IP Address

    private GuestWiFiSettingExpandView guestWiFiSettingExpandView;                                  //展開View
    private Dialog waitingDialog;                                                                   //顯示等待
    private AlertDialog warningDialog;                                                              //顯示警告

    //展開View的控件
    private EditText et_wifiName, et_wifiPassword;
    private SwitchButton wifiPasswordSwitch;
    private SwitchButton wifiSwitch;

    //旗標
    private boolean isWiFiOpen, isWiFiPasswordOpen;

    /**
     * Empty until filled from the router reply in setWiFiInfo. check overwrites them from the text
     * fields just before a command is built.
     */
    private String wifiName = "", wifiPassword = "";                                                //wifiName、password

    /**
     * Default auth mode, replaced by the first of two semicolon-separated AuthMode values from the
     * router. It is sent back unchanged as the first half of the AuthMode pair, and the password
     * switch picks the second half.
     */
    private String AuthMode24 = "WPAPSKWPA2PSK";
    /**
     * Same rule as AuthMode24, applied to the first half of the EncrypType pair.
     */
    private String EncrypType24 = "AES";

    /**
     * Step counter for type 1 replies: 0 waits for the initial read, 1 for the reply to the set
     * command, 2 for the reply to save;reboot.
     */
    private int pptunCount = 0;

    public static GuestWiFiSettingViewFragment newInstance() {
        return new GuestWiFiSettingViewFragment();
    }

    /**
     * expandViewInit and init run before any request because setWiFiInfo writes into the widgets
     * they look up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_guest_wifi_setting_view, container, false);

        ip = WifiTools.build(getActivity()).getGatewayIP();

        guestWiFiSettingExpandView = (GuestWiFiSettingExpandView) view.findViewById(R.id.guestWiFiSettingExpandView);

        expandViewInit(guestWiFiSettingExpandView);
        init();

        // Opened before either transport starts. The reply handlers close it.
        showWaittingDialog();

        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            // The listener is registered before the Write so the read's reply is handled at step
            // 0.
            getPPtunListener();
            // The five names are requested in this order, and setWiFiInfo reads the reply by line
            // index, so the two must stay in step.
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + "get.jcg?getType=1&nvramType=rt2860&names=BssidNum;SSID2;AuthMode;EncrypType;WPAPSK2").getBytes(), 1);
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            loginRouter();
        }

        return view;
    }

    /**
     * pptun Listener
     */
    private void getPPtunListener() {

        // Replies of type 1 are ignored. Type 4 replies carry the router's answer and are
        // dispatched by pptunCount.
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int type, String result) {
                if (type == 1)
                    return;
                else if (type == 4) {
                    switch (pptunCount) {
                        case 0:
                            setWiFiInfo(result);
                            dismissWaittingDialog();
                            pptunCount = 1;
                            break;

                        case 1:
                            // Only "0" from the set command chains the save;reboot write. Any
                            // other reply closes the dialog and shows a failure message.
                            if (result.equals("0")) {
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + "cmd.jcg?cmd=save;reboot").getBytes(), 1);
                            } else {
                                dismissWaittingDialog();
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            pptunCount = 2;
                            break;

                        case 2:
                            dismissWaittingDialog();
                            if (result.equals("0")) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            // Returns to step 1 so that another press of the settings button
                            // follows the same set-then-save path.
                            pptunCount = 1;
                            break;
                    }
                }
            }
        });
    }

    /**
     * 登入路由器
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                // If the fragment is no longer attached, UI work is skipped, since getString and
                // getContext need an activity.
                if (getActivity() == null) return;
                if (exception == null) {
                    // Newlines are stripped so that a reply such as "0\n" still compares equal to
                    // "0".
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {//Login Success
                        getWiFiInfo();
                    } else if (result.equals("2")) {//Login Fail
                        dismissWaittingDialog();
                    }
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The password is URL-encoded so characters like & or spaces survive the query string. The
        // user name is fixed as admin.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD)));
    }

    /**
     * WiFi
     */
    private void getWiFiInfo() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                // The dialog is closed before branching, so both success and every exception path
                // close it.
                dismissWaittingDialog();
                if (exception == null) {
                    setWiFiInfo(result);
                } else if (exception instanceof ConnectException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (exception instanceof SocketTimeoutException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&nvramType=rt2860&names=BssidNum;SSID2;AuthMode;EncrypType;WPAPSK2");
    }

    /**
     * 顯示主view
     */
    private void setWiFiInfo(String result) {
        // A reply that is just "2" leaves all fields and widgets unchanged.
        if (result.replaceAll("\n", "").equals("2")) return;
        try {
            // Five lines are expected in request order. A shorter reply throws an index exception
            // that is caught below, keeping whatever was parsed before it, and the widgets are
            // still filled.
            String[] lines = result.split("\n");
            // BssidNum=1 means the guest SSID is off. Any other value turns it on, so "BssidNum=2"
            // gives true.
            isWiFiOpen = !lines[0].replace("BssidNum=", "").equals("1");
            wifiName = lines[1].replace("SSID2=", "");

            // Example: "AuthMode=WPA2PSK;OPEN" splits into [WPA2PSK, OPEN], which sets the
            // password flag false and AuthMode24 to WPA2PSK. A single value leaves AuthMode24 as
            // is and the password flag on.
            String[] authModes = lines[2].replace("AuthMode=", "").split(";");
            if (authModes.length == 2) {
                isWiFiPasswordOpen = !authModes[1].equals("OPEN");
                AuthMode24 = authModes[0];
            } else {
                isWiFiPasswordOpen = true;
            }

            // Example: "EncrypType=AES;NONE" sets EncrypType24 to AES. Anything but two parts
            // keeps the current value.
            String[] encrypTypes = lines[3].replace("EncrypType=", "").split(";");
            if (encrypTypes.length == 2) {
                EncrypType24 = encrypTypes[0];
            }

            wifiPassword = lines[4].replace("WPAPSK2=", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the on state is pushed to the switch and expand view; when off, the switch is left
        // as it is. Checking the switch also runs OCCL, which expands the view and sets isWiFiOpen
        // again.
        if (isWiFiOpen) {
            wifiSwitch.setChecked(isWiFiOpen);
            guestWiFiSettingExpandView.expand();
        }

        et_wifiName.setText(wifiName);
        et_wifiPassword.setText(wifiPassword);
        wifiPasswordSwitch.setChecked(isWiFiPasswordOpen);
        // The password field is editable only while the password flag is on, so an open network's
        // stored passphrase is shown but locked.
        et_wifiPassword.setEnabled(isWiFiPasswordOpen);
        et_wifiPassword.setFocusableInTouchMode(isWiFiPasswordOpen);
    }

    /**
     * 展開的View
     */
    private void expandViewInit(View view) {
        // These widgets live inside the expand view, not the fragment root. The password switch
        // shares OCCL with the guest switch.
        et_wifiName = (EditText) view.findViewById(R.id.et_wifi_name);
        et_wifiPassword = (EditText) view.findViewById(R.id.et_wifi_password);
        wifiPasswordSwitch = (SwitchButton) view.findViewById(R.id.sw_wifi_password);
        wifiPasswordSwitch.setOnCheckedChangeListener(OCCL);
    }

    /**
     * Init
     */
    private void init() {
        // The guest on/off switch is in the fragment root view, so it stays visible while the
        // expand view is collapsed.
        wifiSwitch = (SwitchButton) view.findViewById(R.id.sw_guest);
        wifiSwitch.setOnCheckedChangeListener(OCCL);

        ((ImageView) view.findViewById(R.id.ibnActionBarSettings)).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_guest_wifi_setting));
    }

    /**
     * 取得送出訊息
     */
    private String getCommandGuestWiFi() {
        // BssidNum 2 turns the guest SSID on and 1 turns it off, mirroring the parse in
        // setWiFiInfo.
        String command = "set.jcg?nvramType=rt2860&BssidNum=";
        if (isWiFiOpen) command += "2";
        else command += "1";
        // Example: on, name "Guest A", AuthMode24 WPA2PSK, EncrypType24 AES, password on gives
        // "set.jcg?nvramType=rt2860&BssidNum=2&SSID2=Guest%20A&guestIfList=ra1&AuthMode=WPA2PSK;WPAPSKWPA2PSK&EncrypType=AES;AES&WPAPSK2=…".
        command += "&SSID2=" + Uri.encode(wifiName) + "&guestIfList=ra1&AuthMode=" + AuthMode24;
        // The second value of each pair is the guest's setting. WPAPSK2 is sent in both branches,
        // so a stored passphrase is kept when the password is turned off.
        if (isWiFiPasswordOpen) {
            command += ";WPAPSKWPA2PSK" + "&EncrypType=" + EncrypType24 + ";AES" + "&WPAPSK2=" + Uri.encode(wifiPassword);
        } else {
            command += ";OPEN" + "&EncrypType=" + EncrypType24 + ";NONE" + "&WPAPSK2=" + Uri.encode(wifiPassword);
        }
        return command;
    }

    /**
     * NVRAM
     */
    private void sendGuestWiFi() {
        // The first step of the type 2 save. On "0" it chains sendSave and leaves the waiting
        // dialog open across both requests; every other outcome closes it.
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        sendSave();
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (exception instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (exception instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, getCommandGuestWiFi());
    }

    /**
     * 儲存
     */
    private void sendSave() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                // Closed up front, so every outcome of the save request, including exceptions,
                // ends the wait.
                dismissWaittingDialog();
                if (exception == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (exception instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (exception instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Persists the new settings and restarts the router.
        task.execute(ip, "cmd.jcg?cmd=save;reboot");
    }

    /**
     * 檢察文字框
     */
    private boolean check() {
        // Text fields are copied into the shared fields here, because getCommandGuestWiFi reads
        // the fields rather than the widgets.
        wifiName = et_wifiName.getText().toString();
        wifiPassword = et_wifiPassword.getText().toString();
        if (wifiName.equals("")) {
            Toast.makeText(getContext(), getString(R.string.RCV_enter_wifi_name_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else if ((isWiFiPasswordOpen || !wifiPassword.isEmpty()) && wifiPassword.length() < 8) {
            Toast.makeText(getContext(), getString(R.string.RCV_enter_password_over8), Toast.LENGTH_SHORT).show();
            return false;
        } else return true;
    }

    /**
     * SwitchCheck Listener
     */
    private CompoundButton.OnCheckedChangeListener OCCL = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // One listener serves both switches, so the view id picks which flag to update.
            switch (buttonView.getId()) {
                case R.id.sw_guest:
                    if (isChecked) {
                        guestWiFiSettingExpandView.expand();
                        isWiFiOpen = true;
                    } else {
                        guestWiFiSettingExpandView.collapse();
                        isWiFiOpen = false;
                    }
                    break;

                case R.id.sw_wifi_password:
                    // The flag decides whether getCommandGuestWiFi sends WPAPSKWPA2PSK;AES or
                    // OPEN;NONE as the guest's pair.
                    isWiFiPasswordOpen = isChecked;

                    et_wifiPassword.setEnabled(isChecked);
                    et_wifiPassword.setFocusableInTouchMode(isChecked);
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Any earlier dialog is closed first, because the field only tracks the newest one. Back and
     * outside taps cannot close it.
     */
    private void showWaittingDialog() {
        dismissWaittingDialog();
        waitingDialog = new ShowWaitingDialog(getContext());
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
     * The waiting dialog is closed before the warning is shown so the two never overlap.
     */
    private void showWarningDialog(String title, String message) {
        warningDialog = new ShowWarningDialog(getContext(), title, message);
        warningDialog.setCanceledOnTouchOutside(false);
        dismissWaittingDialog();
        warningDialog.show();
    }

    /**
     * The back arrow finishes the host activity. The settings button validates the fields, then
     * asks for confirmation before sending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;

            case R.id.ibnActionBarSettings:
                if (check()) {
                    TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(), getString(R.string.warning), getString(R.string.MV_change_password_message));
                    twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            showWaittingDialog();
                            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                                // Set to 1 so that the reply to this set command is handled by
                                // step 1 of the pptun listener, which then chains the save.
                                pptunCount = 1;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + getCommandGuestWiFi()).getBytes(), 1);
                            } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                                sendGuestWiFi();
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
