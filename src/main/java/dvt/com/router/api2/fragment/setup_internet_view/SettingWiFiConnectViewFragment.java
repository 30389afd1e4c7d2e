/*
 * Configures the router to join a scanned network as an AP client, using the channel, SSID, BSSID,
 * auth mode, encryption type and signal passed to newInstance plus a password typed by the user.
 * Confirming reads eight WAN settings from the router, writes them back unchanged, sends the
 * AP-client settings, switches ApCliMode to 1, waits, then sends save;restartApcli and opens the
 * result screen through SetupInternetViewActivity. The order of steps differs by path: type 1
 * switches ApCliMode right after the read and before the WAN and AP-client writes, while type 2
 * writes WAN, then AP-client, then ApCliMode. Every step of both paths closes the shared waiting
 * dialog when it fails.
 */
package dvt.com.router.api2.fragment.setup_internet_view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.SetupInternetViewActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the chosen network's settings to the router. Type 1 does it as a chain of pptun writes
 * driven by step. Type 2 does it as a chain of ConnectTask callbacks.
 */
public class SettingWiFiConnectViewFragment extends Fragment implements View.OnClickListener {

    private View view;

    /**
     * Gateway IP of the current Wi-Fi network; it is the first parameter of every ConnectTask on
     * the type 2 path.
     */
    private String ip = null;

    /**
     * These are static and set by newInstance, and again from its arguments when the view is
     * created (the statics are empty after the system restarts the process). init reads WifiName
     * and Signal, so they must be set before it.
     */
    private static String Channel, WifiName, Mac, AuthMode, EncrypType, Signal;

    /**
     * wifiPassword is captured from the text field on confirm, and getCommand reads it later, so
     * it must be set before either chain starts.
     */
    private String wifiSignalStrength, wifiPassword;

    /**
     * These start as DHCP and empty strings and are replaced by setConnectInfo from the router's
     * reply; getWanConnectionModeCommand sends them back.
     */
    private String wanConnectionMode = "DHCP";
    private String pppoe_account = "", pppoe_password = "", static_ip = "", static_submask = "",
            static_default = "", static_dns = "", static_sec_dns = "";
    /**
     * Receives the same value as pppoe_password in setConnectInfo.
     */
    private String pppoe_password_confrim;

    /**
     * showFail and the final reply handlers call isShowing without a null check, so they rely on
     * onClick having created the dialog before any chain starts.
     */
    private Dialog waitingDialog;

    private EditText et_wifi_password;
    /**
     * Starts false to match the password mask that init applies.
     */
    private boolean isPasswordShow = false;

    /**
     * Used by the type 1 path only: 0 to 4 names the reply expected next. It is also written from
     * the Timer thread in sleep.
     */
    private int step = 0;
    private Handler handler = null;

    /**
     * The same six values are packed into the arguments in the order channel, wifi, mac, auth,
     * encry, signal; onViewCreated reads them back by index 0 to 5, so both orders must stay in
     * step.
     */
    public static SettingWiFiConnectViewFragment newInstance(String channel, String wifi, String mac,
                                                             String auth, String encry, String signal) {
        Channel = channel;
        WifiName = wifi;
        Mac = mac;
        AuthMode = auth;
        EncrypType = encry;
        Signal = signal;

        SettingWiFiConnectViewFragment fragment = new SettingWiFiConnectViewFragment();
        Bundle args = new Bundle();
        args.putStringArray("network", new String[]{channel, wifi, mac, auth, encry, signal});
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_wifi_connect_view,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;

        // set ip
        ip = WifiTools.build(getActivity()).getGatewayIP();

        // getArguments is non-null only when the fragment was built through newInstance.
        String[] network = getArguments().getStringArray("network");
        Channel = network[0];
        WifiName = network[1];
        Mac = network[2];
        AuthMode = network[3];
        EncrypType = network[4];
        Signal = network[5];
        // init runs after the statics are restored, because it reads WifiName and Signal.
        init();
    }

    private void init() {
        TextView tvWifiName = (TextView) view.findViewById(R.id.tv_wifi_name);
        tvWifiName.setText(WifiName);

        TextView tvWifiSignalStrength = (TextView) view.findViewById(R.id.tv_wifi_signal_strength);
        // Signal is shown as a percentage, so "80" is displayed as "80%".
        tvWifiSignalStrength.setText(Signal.concat("%"));

        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_setting_wifi_connect));

        TextView tvSecondTitle = (TextView) view.findViewById(R.id.tv_second_title);
        tvSecondTitle.setText(getString(R.string.ABT_setting_wifi_connect));

        TextView tvConnectMessage = (TextView) view.findViewById(R.id.tv_connect_message);
        // Every occurrence of "SS" in the string resource is replaced with the SSID.
        tvConnectMessage.setText(getString(R.string.SIV_wifi_content).replace("SS", WifiName));

        ImageView ibnFinish = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnFinish.setOnClickListener(this);
        ImageView ibnSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnSettings.setOnClickListener(this);

        RelativeLayout ibnEye = (RelativeLayout) view.findViewById(R.id.ibn_eye);
        ibnEye.setOnClickListener(this);
        et_wifi_password = (EditText) view.findViewById(R.id.et_wifi_password);
        et_wifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Reset on every view creation, so a rebuilt view never resumes a half-finished sequence.
        step = 0;
    }

    /**
     * Each case checks the reply, then sets the next step before writing the next command, so the
     * answer to that command is handled by the following case.
     */
    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String data) {
                switch (event) {
                    case 1:
                        break;
                    case 4:
                        // step tracks which part of the setup sequence the response belongs to
                        switch (step) {
                            case 0:
                                // The reply to the WAN read is accepted as long as it is not
                                // exactly "2", and is then parsed into the WAN fields.
                                if (!data.equals("2")) {
                                    step = 1;
                                    setConnectInfo(data);
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                            "cmd.jcg?cmd=setApCliMode&ApCliMode=1").getBytes(), 1);
                                } else {
                                    showFail();
                                }
                                break;
                            case 1: // 切換無線模式
                                if (data.equals("0")) {
                                    step = 2;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                            getWanConnectionModeCommand()).getBytes(), 1);
                                } else {
                                    showFail();
                                }
                                break;
                            case 2:
                                if (data.equals("0")) {
                                    step = 3;
                                    setConnectInfo(data);
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                            getCommand()).getBytes(), 1);
                                } else {
                                    showFail();
                                }
                                break;
                            // The reply to the AP-client settings is not checked; any reply moves
                            // on to the timed save.
                            case 3:
                                step = 4;
                                sleep();
                                break;
                            case 4:
                                // The dialog closes before the outcome is checked, so it closes on
                                // success and on failure.
                                if (waitingDialog.isShowing())
                                    waitingDialog.dismiss();
                                if (data.equals("0")) {
                                    ((SetupInternetViewActivity) getActivity())
                                            .replaceSettingWiFiConnectResult();
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Normalizes the static AuthMode in place, so later calls see the new value. For example,
     * "WPAPSKWPA2PSK" becomes "WPA2PSK", "OPEN" or "SHARED" becomes "WEPAUTO", and any other value
     * is kept. Each value is URL-encoded, so the SSID "My Net&1" is sent as "My+Net%261".
     */
    private String getCommand() {
        if (AuthMode.contains("WPA2PSK"))
            AuthMode = "WPA2PSK";
        else if (AuthMode.contains("OPEN") || AuthMode.contains("SHARED"))
            AuthMode = "WEPAUTO";
        String command = "set.jcg?nvramType=rt2860&Channel=";

        command = (command.concat(encodeParam(Channel)).concat("&ApCliEnable=1")).concat("&ApCliSsid=")
                .concat(encodeParam(WifiName)).concat("&ApCliBssid=").concat(encodeParam(Mac))
                .concat("&ApCliAuthMode=").concat(encodeParam(AuthMode)).concat("&ApCliEncrypType=").concat(encodeParam(EncrypType))
                .concat("&ApCliWPAPSK=").concat(encodeParam(wifiPassword)).concat("&ApCliDefaultKeyID=1");

        return command;
    }

    /**
     * Java platforms are required to support UTF-8, so the checked exception is rethrown unchecked
     * rather than declared.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Third type 2 step: any reply except "2" continues to the ApCliMode switch, and "2" or an
     * exception ends the chain through showFail.
     */
    private void sendSettingWiFi() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (!result.replaceAll("\n", "").equals("2")) {
                        sendChangeApCliMode();
                    } else {
                        showFail();
                    }
                } else {
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, getCommand());
    }

    /**
     * First type 2 step; an exception also ends the chain through showFail.
     */
    private void getConnectInfo() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    // The read is parsed and the chain continues only when the reply is not "2".
                    // Otherwise the chain stops here and the dialog is closed.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        setConnectInfo(result);
                        sendWanConnectionModeSetting();
                    } else {
                        showFail();
                    }
                } else {
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&names=wanConnectionMode;wan_pppoe_user;wan_pppoe_pass;wan_ipaddr;wan_netmask;wan_gateway;wan_primary_dns;wan_secondary_dns");
    }

    private void setConnectInfo(String result) {
        try {
            String[] tokens = result.split("\n");
            // 儲存資訊
            wanConnectionMode = tokens[0].replaceAll("wanConnectionMode=", "");
            pppoe_account = tokens[1].replaceAll("wan_pppoe_user=", "");
            pppoe_password = tokens[2].replaceAll("wan_pppoe_pass=", "");
            pppoe_password_confrim = tokens[2].replaceAll("wan_pppoe_pass=", "");
            static_ip = tokens[3].replaceAll("wan_ipaddr=", "");
            static_submask = tokens[4].replaceAll("wan_netmask=", "");
            static_default = tokens[5].replaceAll("wan_gateway=", "");
            static_dns = tokens[6].replaceAll("wan_primary_dns=", "");
            static_sec_dns = tokens[7].replaceAll("wan_secondary_dns=", "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // 連線方式（DHCP、固定ip）
    private void sendWanConnectionModeSetting() {
        // Second type 2 step: only an exact "0" continues, which is stricter than the not-"2"
        // checks in the other steps.
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (result.replaceAll("\n", "").equals("0"))
                        sendSettingWiFi(); // 設定wifi 連線資訊
                    else {
                        showFail();
                    }
                } else {
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, getWanConnectionModeCommand());
    }

    /**
     * Rebuilds a set request from the values setConnectInfo read, so the router gets its own WAN
     * settings back. For example, DHCP with all other fields empty gives
     * "set.jcg?wanConnectionMode=DHCP&wan_pppoe_user=&wan_pppoe_pass=..." with empty values.
     */
    private String getWanConnectionModeCommand() {
        String command = "set.jcg?wanConnectionMode=";
        command = command.concat(encodeParam(wanConnectionMode))
                .concat("&wan_pppoe_user=").concat(encodeParam(pppoe_account))
                .concat("&wan_pppoe_pass=").concat(encodeParam(pppoe_password))
                .concat("&wan_ipaddr=").concat(encodeParam(static_ip))
                .concat("&wan_netmask=").concat(encodeParam(static_submask))
                .concat("&wan_gateway=").concat(encodeParam(static_default))
                .concat("&wan_primary_dns=").concat(encodeParam(static_dns))
                .concat("&wan_secondary_dns=").concat(encodeParam(static_sec_dns));

        return command;
    }

    /**
     * Fourth type 2 step: any reply except "2" starts the timed save, and "2" or an exception ends
     * the chain through showFail.
     */
    private void sendChangeApCliMode() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (!result.replaceAll("\n", "").equals("2")) {
                        sleep();
                    } else {
                        showFail();
                    }
                } else {
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, "cmd.jcg?cmd=setApCliMode&ApCliMode=1");
    }

    /**
     * Last type 2 step. The dialog closes first, and then a reply other than "2" opens the result
     * screen. A SocketException opens the result screen as well, an IllegalStateException cancels
     * the task without a message, and any other exception shows nothing.
     */
    private void sendSave() {
        final ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (waitingDialog.isShowing())
                    waitingDialog.dismiss();
                if (e == null) {
                    if (!result.replaceAll("\n", "").equals("2")) {
                        ((SetupInternetViewActivity) getActivity())
                                .replaceSettingWiFiConnectResult();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof SocketException) {
                    ((SetupInternetViewActivity) getActivity())
                            .replaceSettingWiFiConnectResult();
                } else if (e instanceof IllegalStateException)
                    saveTask.cancel(true);
            }
        });
        saveTask.execute(ip, "cmd.jcg?cmd=save;restartApcli&nvramType=rt2860");
    }

    private void showWaittingDialog() {
        // Not cancellable by the user, so only the chain's handlers close it.
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    // ends the wait with the failure
    private void showFail() {
        if (waitingDialog.isShowing())
            waitingDialog.dismiss();
        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
    }

    // waits 10 seconds, then saves the settings and restarts the AP client
    private void sleep() {
        // The TimerTask runs on the Timer's own background thread, so the type 1 write and the
        // type 2 ConnectTask start there rather than on the main thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (AppConfig.NOW_CONNECT_TYPE == 1) {
                    // step is set before the write so the save reply is handled by case 4.
                    step = 4;
                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                            "cmd.jcg?cmd=save;restartApcli&nvramType=rt2860").getBytes(), 1);
                } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                    sendSave();
                }
            }
        };
        timer.schedule(task, 10 * 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarSettings:
                // The password is read when confirm is tapped; an empty field stops here with a
                // toast, so no request is sent.
                wifiPassword = et_wifi_password.getText().toString();
                if (!wifiPassword.equals("")) {
                    showWaittingDialog();

                    if (AppConfig.NOW_CONNECT_TYPE == 1) {
                        // The listener is registered and step is reset to 0 before the first write,
                        // so the first reply starts the sequence from the beginning.
                        getPPtunListener();
                        // Setting step here as well as in init covers a second confirm on the same
                        // view.
                        step = 0;
                        AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                "get.jcg?getType=1&names=wanConnectionMode;wan_pppoe_user;wan_pppoe_pass;wan_ipaddr;wan_netmask;wan_gateway;wan_primary_dns;wan_secondary_dns").getBytes(), 1);
                    } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                        handler = new Handler();
                        getConnectInfo(); // 獲取連線資訊
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.RCV_enter_wifi_password),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ibn_eye:
                // Switches between the masked and plain display by setting or clearing the
                // transformation method, and keeps the flag in step with it.
                if (isPasswordShow) {
                    et_wifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isPasswordShow = false;
                } else {
                    et_wifi_password.setTransformationMethod(null);
                    isPasswordShow = true;
                }
                break;
            // Back returns to the Wi-Fi screen through the activity instead of finishing it.
            case R.id.ibnActionBarArrowLeft:
                ((SetupInternetViewActivity) getActivity())
                        .replaceSettingWiFi();
                break;
        }
    }


}
