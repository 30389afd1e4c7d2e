/*
 * Reads each radio's TxPower from the router, shows it on one switch, and on confirm writes the
 * switch's value back and saves with a wireless restart. NOW_CONNECT_TYPE picks the transport.
 * Type 1 writes goform URLs over the shared pptun connection, and every reply goes to one listener
 * whose pptunCount field says which request it answers. Type 2 makes ConnectTask HTTP calls to the
 * gateway IP and starts each next call from the previous callback. Both follow the same order: set
 * 2.4G, set 5G, save 2.4G, save 5G, leaving out the 5G steps without HAS_5G_WIFI.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Enhance Wi-Fi: one switch for the transmit power (nvram TxPower). On means full power (100),
 * off means TX_POWER_NORMAL. The 5G radio (rtdev) is read and written alongside 2.4G (rt2860)
 * when AppConfig.HAS_5G_WIFI; the switch shows on only when every radio is at full power.
 */
public class EnhanceWiFiViewFragment extends Fragment implements View.OnClickListener {
    /**
     * A read counts as enhanced only when the value is exactly "100". Any other value,
     * TX_POWER_NORMAL included, leaves that radio's flag false.
     */
    private static final String TX_POWER_ENHANCE = "100";
    private static final String TX_POWER_NORMAL = "60";

    private View view = null;

    private String ip = null;

    private Dialog waitingDialog;

    private SwitchButton sw_enhance;

    /**
     * isEnhance5 starts true so that, without a 5G radio, the switch follows 2.4G alone. With 5G,
     * the rtdev read overwrites it.
     */
    private boolean isEnhance24 = false, isEnhance5 = true;

    /**
     * Step of the pptun listener's state machine. Value 2 has no case, so replies that arrive
     * while it is 2 are ignored.
     */
    private int pptunCount = 0;

    public static EnhanceWiFiViewFragment newInstance() {
        return new EnhanceWiFiViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enhance_wifi_view, container, false);

        // Used only by the HTTP calls of connect type 2.
        ip = WifiTools.build(getActivity()).getGatewayIP();

        init();

        showWaittingDialog();

        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            // The listener is set and pptunCount is still 0 before the writes, so the first reply
            // is taken as 2.4G and the next as 5G. This assumes the replies come back in write
            // order.
            getPPtunListener();
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                    "get.jcg?getType=1&nvramType=rt2860&names=TxPower").getBytes(), 1);
            if (AppConfig.HAS_5G_WIFI)
                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                        "get.jcg?getType=1&nvramType=rtdev&names=TxPower").getBytes(), 1);
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            loginRouter();
        }

        return view;
    }

    /**
     * pptun Listener. Steps: 0 read 2.4G, 1 read 5G, 2 idle, 3 set 2.4G, 4 set 5G, 5 save 2.4G,
     * 6 save 5G.
     */
    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int type, String result) {
                // Only event type 4 carries a request's reply; every other event is ignored.
                if (type == 4) {
                    switch (pptunCount) {
                        case 0:
                            setTxPowerInfo("rt2860", result);
                            if (AppConfig.HAS_5G_WIFI) {
                                pptunCount = 1;
                            } else {
                                pptunCount = 2;
                                dismissWaittingDialog();
                            }
                            break;

                        case 1:
                            setTxPowerInfo("rtdev", result);
                            pptunCount = 2;
                            dismissWaittingDialog();
                            break;

                        case 3:
                            // Any reply other than "0" stops the chain here. showFail sets
                            // pptunCount to 2, so later replies fall through.
                            if (!result.equals("0")) {
                                showFail();
                            } else if (AppConfig.HAS_5G_WIFI) {
                                pptunCount = 4;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                        getCommand("rtdev")).getBytes(), 1);
                            } else {
                                pptunCount = 5;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                        "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860").getBytes(), 1);
                            }
                            break;

                        case 4:
                            if (!result.equals("0")) {
                                showFail();
                            } else {
                                pptunCount = 5;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                        "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860").getBytes(), 1);
                            }
                            break;

                        case 5:
                            if (!result.equals("0")) {
                                showFail();
                            } else if (AppConfig.HAS_5G_WIFI) {
                                pptunCount = 6;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                        "cmd.jcg?cmd=save;restartWireless&nvramType=rtdev").getBytes(), 1);
                            } else {
                                showSuccess();
                            }
                            break;

                        case 6:
                            if (result.equals("0"))
                                showSuccess();
                            else
                                showFail();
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
                if (getActivity() == null) return;
                if (exception == null) {
                    // Newlines are stripped so that a reply such as "0\n" still matches "0".
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {//Login Success
                        // Both reads start at once without waiting for each other. getTxPower
                        // closes the dialog on the rtdev reply, or on the only reply when there is
                        // no 5G.
                        getTxPower("rt2860");
                        if (AppConfig.HAS_5G_WIFI)
                            getTxPower("rtdev");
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
        // The password is URI-encoded so that characters such as & or = cannot split the query.
        // The user name is always admin.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD)));
    }

    /**
     * Reads TxPower of one radio: "rt2860" (2.4G) or "rtdev" (5G). The dialog closes with the
     * last read.
     */
    private void getTxPower(final String nvramType) {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {
                    setTxPowerInfo(nvramType, result);
                    // With 5G, the rt2860 reply leaves the dialog open for the rtdev read.
                    if (nvramType.equals("rtdev") || !AppConfig.HAS_5G_WIFI)
                        dismissWaittingDialog();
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
        task.execute(ip, "get.jcg?getType=1&nvramType=".concat(nvramType).concat("&names=TxPower"));
    }

    /**
     * Shows the reply "TxPower=<v>" on the switch; a "2" reply changes nothing.
     */
    private void setTxPowerInfo(String nvramType, String result) {
        if (result.replaceAll("\n", "").equals("2")) return;

        // For example, "TxPower=100\n" becomes "100" and gives true, while "TxPower=60" gives
        // false.
        boolean isEnhance = result.replaceAll("\n", "").replace("TxPower=", "").equals(TX_POWER_ENHANCE);
        if (nvramType.equals("rtdev"))
            isEnhance5 = isEnhance;
        else
            isEnhance24 = isEnhance;

        // Both flags must be true. With 2.4G at 100 and 5G at 60 the switch shows off, and saving
        // while off writes 60 to both radios.
        sw_enhance.setChecked(isEnhance24 && isEnhance5);
    }

    /**
     * Init
     */
    private void init() {
        sw_enhance = (SwitchButton) view.findViewById(R.id.sw_enhance);

        ((ImageView) view.findViewById(R.id.ibnActionBarSettings)).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_enhance_wifi));
    }

    private String getCommand(String nvramType) {
        // The switch is read when each request is built, and every radio gets the same value.
        String txPower = sw_enhance.isChecked() ? TX_POWER_ENHANCE : TX_POWER_NORMAL;
        return "set.jcg?nvramType=".concat(nvramType).concat("&TxPower=").concat(txPower);
    }

    /**
     * Order: set rt2860, [set rtdev], save rt2860, [save rtdev]; each needs "0".
     */
    private void sendTxPower(final String nvramType) {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {
                    result = result.replaceAll("\n", "");
                    if (!result.equals("0")) {
                        showFail();
                    } else if (nvramType.equals("rt2860") && AppConfig.HAS_5G_WIFI) {
                        sendTxPower("rtdev");
                    } else {
                        sendSave("rt2860");
                    }
                } else if (exception instanceof ConnectException) {
                    showFail();
                } else if (exception instanceof SocketTimeoutException) {
                    showFail();
                } else {
                    // Other exceptions also cancel the task before failure is reported.
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, getCommand(nvramType));
    }

    /**
     * 儲存並重啟無線
     */
    private void sendSave(final String nvramType) {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {
                    result = result.replaceAll("\n", "");
                    if (!result.equals("0")) {
                        showFail();
                    } else if (nvramType.equals("rt2860") && AppConfig.HAS_5G_WIFI) {
                        sendSave("rtdev");
                    } else {
                        showSuccess();
                    }
                } else if (exception instanceof ConnectException) {
                    showFail();
                } else if (exception instanceof SocketTimeoutException) {
                    showFail();
                } else {
                    task.cancel(true);
                    showFail();
                }
            }
        });
        task.execute(ip, "cmd.jcg?cmd=save;restartWireless&nvramType=".concat(nvramType));
    }

    private void showSuccess() {
        // Resetting to 2 ends the pptun sequence, so stray replies are ignored; this is harmless
        // on the HTTP path. showFail does the same.
        pptunCount = 2;
        dismissWaittingDialog();
        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
    }

    private void showFail() {
        pptunCount = 2;
        dismissWaittingDialog();
        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
    }

    private void showWaittingDialog() {
        // The earlier dialog is closed first, so a save started while one is open does not leave
        // it orphaned on screen.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;

            case R.id.ibnActionBarSettings:
                // Saving restarts the Wi-Fi, so the user confirms first, as in
                // WiFiSettingViewFragment.
                TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(),
                        getString(R.string.prompt), getString(R.string.RCV_wifi_restart_message));
                twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        showWaittingDialog();
                        if (AppConfig.NOW_CONNECT_TYPE == 1) {
                            // pptunCount is set before the write so that the listener handles the
                            // reply as the 2.4G set.
                            pptunCount = 3;
                            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                    getCommand("rt2860")).getBytes(), 1);
                        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                            // The HTTP chain runs entirely through the ConnectTask callbacks of
                            // sendTxPower and sendSave.
                            sendTxPower("rt2860");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                twoButtonWarningDialog.show();
                break;
        }
    }
}
