/*
 * Shows and edits the router's 2.4G wireless settings, and its 5G settings when
 * AppConfig.HAS_5G_WIFI is set: network name, password, password on or off, and hidden SSID. On
 * start it shows a waiting dialog and loads the current values in one of two ways. For connect
 * type 1 it writes get requests through AppConfig.m_Con; for type 2 it logs in and sends
 * ConnectTask requests to the gateway IP. Saving runs check(), then sends the set command for each
 * band and then save-and-restart commands. In type 1 the pptunCount state in the shared listener
 * steps through this chain; in type 2 nested task callbacks do. The waiting dialog stays open
 * through each chain and is closed on the last reply or on a failure.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.expand_view.WiFi24ExpandView;
import dvt.com.router.api2.expand_view.WiFi5ExpandView;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Also the click listener for the header rows and action bar icons. onClick sends every click here
 * through one switch on the view id.
 */
public class WiFiSettingViewFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so that init() and onClick can look up children of the inflated layout after
     * onCreateView returns.
     */
    private View view = null;

    /**
     * Gateway address from WifiTools, set in onViewCreated. Every ConnectTask request in this
     * class is sent to this host.
     */
    private String ip = null;
    private RelativeLayout rl_wifi24, rl_wifi5;
    private WiFi24ExpandView wiFi24ExpandView;
    private WiFi5ExpandView wiFi5ExpandView;
    private EditText et_wifi24Name, et_wifi24Password, et_wifi5Name, et_wifi5Password;
    private SwitchButton sw_wifi24Password, sw_wifi5Password, sw_wifi24Hiden, sw_wifi5Hiden;
    private AlertDialog warningDialog;
    private Dialog waitingDialog;

    /**
     * Step counter for the type-1 reply listener. Each reply with event 4 is handled by the case
     * that matches the current value, which then moves it on. Loading uses 0 to 2, saving with 5G
     * uses 2 to 5, and saving without 5G uses 7 and 8.
     */
    private int pptunCount = 0;

    /**
     * Whether each band's password is turned on. These are set from the parsed reply or from the
     * switch listeners, and they decide both the check() password rule and the AuthMode and
     * EncrypType values that are sent.
     */
    private boolean isWiFi24PasswordOpen = false, isWiFi5PasswordOpen = false;
    private boolean isWiFi24Hiden, isWiFi5Hiden;

    /**
     * Last values read from the router or from the edit fields. check() refreshes them from the
     * inputs right before any set command is built.
     */
    private String wifi24Name = "", wifi5Name = "", wifi24Password = "", wifi5Password = "";
    /**
     * Second part of a semicolon-separated AuthMode or EncrypType reply. It is stored as read and
     * added back after the chosen value when the set command is built, so that part is written
     * back unchanged.
     */
    private String guest24AuthMode = "", guest5AuthMode = "", guest24EncrypType = "", guest5EncrypType = "";

    public static WiFiSettingViewFragment newInstance() {
        return new WiFiSettingViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is attached by the fragment manager rather
        // than by inflate.
        view = inflater.inflate(R.layout.fragment_wifi_setting_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, before any request is sent, because loginRouter and every other task use it
        // as the target host.
        ip = WifiTools.build(getActivity()).getGatewayIP();
        wiFi24ExpandView = (WiFi24ExpandView) view.findViewById(R.id.wifi24ExpandView);
        wiFi5ExpandView = (WiFi5ExpandView) view.findViewById(R.id.wifi5ExpandView);
        // init() must run first because it wires the header rows. expandViewInit then finds the
        // edit fields and switches that the reply parsers write into.
        init();
        expandViewInit(wiFi24ExpandView, wiFi5ExpandView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shown before any request goes out. The reply handlers that finish loading, or any
        // failure, close it.
        showWaittingDialog();

        // Type 1 talks through AppConfig.m_Con; type 2 uses HTTP tasks against the gateway. Any
        // other value sends nothing, and the waiting dialog stays up.
        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            // The listener is registered before the writes so that it can receive their replies.
            // With pptunCount at 0, the first reply is parsed as 2.4G (rt2860) and the second as
            // 5G (rtdev), so this depends on replies coming back in write order.
            getPPtunListener();
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                    "get.jcg?getType=1&nvramType=rt2860&names=SSID1;WPAPSK1;AuthMode;EncrypType;HideSSID").getBytes(), 1);
            if (AppConfig.HAS_5G_WIFI)
                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                        "get.jcg?getType=1&nvramType=rtdev&names=SSID1;WPAPSK1;AuthMode;EncrypType;HideSSID").getBytes(), 1);
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            loginRouter();
        }
    }

    /**
     * Installs the single reply callback used for type-1 traffic. Because it replaces whatever
     * listener AppConfig.pptunListener held before, all loading and saving in this fragment run
     * through this one switch.
     */
    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String msg) {
                // Only events with code 4 move the state machine. Every other event is ignored and
                // leaves pptunCount unchanged.
                if (event == 4) {
                    switch (pptunCount) {
                        case 0:
                            setWiFi24Info(msg);
                            pptunCount = 1;
                            // With no 5G band, no second reply is expected, so loading ends here.
                            if (!AppConfig.HAS_5G_WIFI)
                                dismissWaittingDialog();
                            break;
                        case 1:
                            setWiFi5Info(msg);
                            pptunCount = 2;
                            dismissWaittingDialog();
                            break;
                        // Save chain with 5G: the reply to the 2.4G set command arrives here, and
                        // the 5G set command is sent next. The reply content is not examined at
                        // this step.
                        case 2:
                            pptunCount = 3;
                            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                    getCommand5WiFi()).getBytes(), 1);
                            break;
                        // Reply to the 5G set command. Both save-and-restart commands are written
                        // together, and their two replies arrive in cases 4 and 5.
                        case 3:
                            pptunCount = 4;
                            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                    "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860").getBytes(), 1);
                            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                    "cmd.jcg?cmd=save;restartWireless&nvramType=rtdev").getBytes(), 1);
                            break;
                        // First save reply: the counter moves on and nothing is shown.
                        case 4:
                            pptunCount = 5;
                            break;
                        // Second save reply: "0" counts as success, and anything else shows the
                        // fail toast. Resetting to 2 lets the next Save press in onConfirm start
                        // the same chain again.
                        case 5:
                            if (waitingDialog.isShowing())
                                waitingDialog.dismiss();
                            if (msg.equals("0")) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            pptunCount = 2;
                            break;
                        // Save chain without 5G: after the 2.4G set reply, only the rt2860
                        // save-and-restart is sent.
                        case 7:
                            pptunCount = 8;
                            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                    "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860").getBytes(), 1);
                            break;
                        case 8:
                            dismissWaittingDialog();
                            if (msg.equals("0")) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            // Reset to 7 so that a later save runs this 2.4G-only chain again.
                            pptunCount = 7;
                            break;
                    }
                }
            }
        });
    }

    /**
     * Wires the two band header rows and the two action bar icons to onClick, and fills the
     * explanation text.
     */
    private void init() {
        rl_wifi24 = (RelativeLayout) view.findViewById(R.id.rl_wifi24);
        rl_wifi24.setOnClickListener(this);
        rl_wifi5 = (RelativeLayout) view.findViewById(R.id.rl_wifi5);
        rl_wifi5.setOnClickListener(this);

        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ImageView ibnActionBarArrowLeft = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarSettings.setOnClickListener(this);
        ibnActionBarArrowLeft.setOnClickListener(this);

        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_wifi_setting));
    }

    /**
     * Both expand views use the same child ids, so each lookup is scoped to its own panel. For
     * example, R.id.et_wifi_name finds the 2.4G field in wifi24View and the 5G field in wifi5View.
     */
    private void expandViewInit(View wifi24View, View wifi5View) {
        et_wifi24Name = (EditText) wifi24View.findViewById(R.id.et_wifi_name);
        et_wifi24Password = (EditText) wifi24View.findViewById(R.id.et_wifi_password);
        et_wifi5Name = (EditText) wifi5View.findViewById(R.id.et_wifi_name);
        et_wifi5Password = (EditText) wifi5View.findViewById(R.id.et_wifi_password);

        sw_wifi24Password = (SwitchButton) wifi24View.findViewById(R.id.sw_wifi_password);
        sw_wifi24Hiden = (SwitchButton) wifi24View.findViewById(R.id.sw_wifi_hiden);
        sw_wifi5Password = (SwitchButton) wifi5View.findViewById(R.id.sw_wifi_password);
        sw_wifi5Hiden = (SwitchButton) wifi5View.findViewById(R.id.sw_wifi_hiden);
        // The two bands need separate listeners because their switches share ids. Inside a
        // listener, the id only says which switch changed, not which band it belongs to.
        sw_wifi24Password.setOnCheckedChangeListener(OCCL1);
        sw_wifi24Hiden.setOnCheckedChangeListener(OCCL1);
        sw_wifi5Password.setOnCheckedChangeListener(OCCL2);
        sw_wifi5Hiden.setOnCheckedChangeListener(OCCL2);
    }

    /**
     * Listener for the 2.4G switches. The password switch also turns editing of the 2.4G password
     * field on or off, so a field that is switched off cannot be typed into.
     */
    private CompoundButton.OnCheckedChangeListener OCCL1 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sw_wifi_password:
                    isWiFi24PasswordOpen = isChecked;
                    et_wifi24Password.setEnabled(isChecked);
                    et_wifi24Password.setFocusableInTouchMode(isChecked);
                    break;
                case R.id.sw_wifi_hiden:
                    isWiFi24Hiden = isChecked;
                    break;
            }
        }
    };
    /**
     * Listener for the 5G switches, matching OCCL1 but writing the 5G flags and the 5G password
     * field.
     */
    private CompoundButton.OnCheckedChangeListener OCCL2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sw_wifi_password:
                    isWiFi5PasswordOpen = isChecked;
                    et_wifi5Password.setEnabled(isChecked);
                    et_wifi5Password.setFocusableInTouchMode(isChecked);
                    break;
                case R.id.sw_wifi_hiden:
                    isWiFi5Hiden = isChecked;
                    break;
            }
        }
    };

    /**
     * Type-2 start of loading: logs in with the stored password, then fetches each band. The fetch
     * tasks close the waiting dialog when they finish.
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                // A reply can arrive after the fragment is detached. Without an activity,
                // getString and getContext cannot be used, so the callback stops here.
                if (getActivity() == null) return;
                if (ex == null) {
                    // Line breaks are stripped before comparing, so a reply of "0\n" matches "0".
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        // Login Success
                        getWiFi24Info();
                        // The 2.4G and 5G fetches run as separate tasks. Only the 5G fetch closes
                        // the dialog when 5G exists; otherwise getWiFi24Info closes it.
                        if (AppConfig.HAS_5G_WIFI)
                            getWiFi5Info();
                    } else if (result.equals("2")) {
                        // Password Error
                        dismissWaittingDialog();
                    }
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Uri.encode percent-encodes the password, so characters such as & or spaces cannot break
        // the query string.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD)));
    }

    /**
     * Fetches name, password, auth mode, encryption type and hidden flag for the rt2860 (2.4G)
     * settings and passes the reply to setWiFi24Info.
     */
    private void getWiFi24Info() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    setWiFi24Info(result);
                    // When 5G exists, the dialog is left open for getWiFi5Info to close.
                    if (!AppConfig.HAS_5G_WIFI)
                        dismissWaittingDialog();
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    // Connect and timeout failures only close the dialog and show a toast. Any
                    // other exception also cancels the task.
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&nvramType=rt2860&names=SSID1;WPAPSK1;AuthMode;EncrypType;HideSSID");
    }

    /**
     * Parses a five-line name=value reply. For example,
     * "SSID1=Home\nWPAPSK1=abcdefgh\nAuthMode=WPAPSKWPA2PSK;OPEN\nEncrypType=AES;NONE\nHideSSID=0;0"
     * gives the name Home, password abcdefgh, password on, guest24AuthMode "OPEN",
     * guest24EncrypType "NONE", and not hidden.
     */
    private void setWiFi24Info(String results) {
        // A reply that reads "2" once line breaks are removed is skipped completely: neither the
        // fields nor the panel change.
        if (!results.replaceAll("\n", "").equals("2")) {
            try {
                String[] result = results.split("\n");
                wifi24Name = result[0].replace("SSID1=", "");
                wifi24Password = result[1].replace("WPAPSK1=", "");


                String[] AuthMode = result[2].split(";");
                if (AuthMode.length > 1) {
                    // Only the first AuthMode part decides the switch: any value other than OPEN
                    // means the password is on.
                    isWiFi24PasswordOpen = !AuthMode[0].replace("AuthMode=", "").equals("OPEN");
                    guest24AuthMode = AuthMode[1];
                } else {
                    // A single AuthMode value with no semicolon is always treated as password on,
                    // even when that value is OPEN, and the stored second part is left as it was.
                    isWiFi24PasswordOpen = true;
                }

                String[] EncrypType = result[3].split(";");
                if (EncrypType.length > 1) {
                    guest24EncrypType = EncrypType[1];
                }

                // Only the exact text "0;0" means visible. For example, "1;0" or a single "0" both
                // set hidden.
                isWiFi24Hiden = !result[4].replace("HideSSID=", "").equals("0;0");

            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even after a parse error, so the panel always shows whatever the fields
            // hold at this point. Setting the switches also fires OCCL1, which writes the same
            // values back.
            et_wifi24Name.setText(wifi24Name);
            et_wifi24Password.setText(wifi24Password);
            sw_wifi24Password.setChecked(isWiFi24PasswordOpen);
            sw_wifi24Hiden.setChecked(isWiFi24Hiden);
            et_wifi24Password.setEnabled(isWiFi24PasswordOpen);
            et_wifi24Password.setFocusableInTouchMode(isWiFi24PasswordOpen);
        }
    }

    /**
     * Fetches the same keys for the rtdev (5G) settings. On success it always closes the waiting
     * dialog, because it is the last fetch in the type-2 load.
     */
    private void getWiFi5Info() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    setWiFi5Info(result);
                    dismissWaittingDialog();
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&nvramType=rtdev&names=SSID1;WPAPSK1;AuthMode;EncrypType;HideSSID");
    }

    /**
     * Same parsing as setWiFi24Info, applied to the 5G fields and panel, with the same rules for
     * "2", single-part AuthMode and the "0;0" hidden test.
     */
    private void setWiFi5Info(String results) {
        if (!results.replaceAll("\n", "").equals("2")) {
            try {
                String[] result = results.split("\n");
                wifi5Name = result[0].replace("SSID1=", "");
                wifi5Password = result[1].replace("WPAPSK1=", "");

                String[] AuthMode = result[2].split(";");
                if (AuthMode.length > 1) {
                    isWiFi5PasswordOpen = !AuthMode[0].replace("AuthMode=", "").equals("OPEN");
                    guest5AuthMode = AuthMode[1];
                } else {
                    isWiFi5PasswordOpen = true;
                }

                String[] EncrypType = result[3].split(";");
                if (EncrypType.length > 1) {
                    guest5EncrypType = EncrypType[1];
                }

                if (result[4].replace("HideSSID=", "").equals("0;0"))
                    isWiFi5Hiden = false;
                else
                    isWiFi5Hiden = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            et_wifi5Name.setText(wifi5Name);
            et_wifi5Password.setText(wifi5Password);
            sw_wifi5Password.setChecked(isWiFi5PasswordOpen);
            sw_wifi5Hiden.setChecked(isWiFi5Hiden);
            et_wifi5Password.setEnabled(isWiFi5PasswordOpen);
            et_wifi5Password.setFocusableInTouchMode(isWiFi5PasswordOpen);
        }
    }

    /**
     * Each failed check shows its own warning dialog and adds nothing to the count. For example, a
     * 2.4G password "abc" with the switch on returns 3, so onConfirm sends nothing.
     */
    private int check() {    //reads the inputs and returns how many checks passed, 4 means all
        int r = 0;
        wifi24Name = et_wifi24Name.getText().toString();
        wifi24Password = et_wifi24Password.getText().toString();
        wifi5Name = et_wifi5Name.getText().toString();
        wifi5Password = et_wifi5Password.getText().toString();
        if (wifi24Name.equals("")) {
            showWarningDialog(getString(R.string.error), "2.4G " + getString(R.string.RCV_enter_wifi_name_not_empty));
        } else {
            r++;
        }
        // When the router has no 5G band, this check always passes, whatever the 5G name field
        // holds.
        if (AppConfig.HAS_5G_WIFI && wifi5Name.equals("")) {
            showWarningDialog(getString(R.string.error), "5G " + getString(R.string.RCV_enter_wifi_name_not_empty));
        } else {
            r++;
        }
        if (isWiFi24PasswordOpen) {
            // An empty password passes, and so does one of 8 or more characters; lengths 1 to 7
            // fail. This check is skipped when the switch is off.
            if (wifi24Password.isEmpty() || wifi24Password.length() >= 8) {
                r++;
            } else {
                showWarningDialog(getString(R.string.error), "2.4G " + getString(R.string.RCV_enter_password_over8));
            }
        } else {
            r++;
        }
        // This depends on the switch flag only, not on HAS_5G_WIFI.
        if (isWiFi5PasswordOpen) {
            if (wifi5Password.isEmpty() || wifi5Password.length() >= 8) {
                r++;
            } else {
                showWarningDialog(getString(R.string.error), "5G " + getString(R.string.RCV_enter_password_over8));
            }
        } else {
            r++;
        }
        return r;
    }

    /**
     * Builds the rt2860 set query from the fields. For example, name "My Net", password on, guest
     * parts "OPEN" and "NONE", password "abcdefgh" and not hidden give
     * set.jcg?nvramType=rt2860&SSID1=My%20Net&AuthMode=WPAPSKWPA2PSK;OPEN&EncrypType=AES;NONE&WPAPSK1=abcdefgh&HideSSID=0;0.
     */
    private String getCommand24WiFi() {
        String command = "set.jcg?nvramType=rt2860&SSID1=" + Uri.encode(wifi24Name);
        if (isWiFi24PasswordOpen) {
            //有密碼
            command = command + "&AuthMode=WPAPSKWPA2PSK";
        } else {
            //沒有密碼
            command = command + "&AuthMode=OPEN";
        }
        // The stored second part is added back after a semicolon, so only the first auth value
        // follows the switch.
        if (!guest24AuthMode.equals("")) {
            command = command + ";" + guest24AuthMode;
        }
        if (isWiFi24PasswordOpen) {
            //有密碼
            command = command + "&EncrypType=AES";
        } else {
            //沒有密碼
            command = command + "&EncrypType=NONE";
        }
        if (!guest24EncrypType.equals(""))
            command = command + ";" + guest24EncrypType;
        // The password is sent even when the switch is off, encoded the same way as the name.
        command = command + "&WPAPSK1=" + Uri.encode(wifi24Password);
        if (isWiFi24Hiden) {
            // Hidden writes "1;0"; setWiFi24Info reads any value other than "0;0" as hidden.
            command = command + "&HideSSID=1;0";
        } else {
            command = command + "&HideSSID=0;0";
        }
        return command;
    }

    /**
     * Type-2 save step one: sends the 2.4G set command. On a "0" reply it moves to the 5G set
     * command, or straight to the 2.4G save when there is no 5G band.
     */
    private void sand24WiFi() {
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        if (AppConfig.HAS_5G_WIFI)
                            send5WiFi();
                        else
                            sendSave24();
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), "2.4G WiFi" + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, getCommand24WiFi());
    }

    /**
     * Sends save-and-restart for rt2860. With 5G it then hands off to sendSave5 and leaves the
     * dialog open; without 5G this reply ends the chain with the result toast.
     */
    private void sendSave24() {
        final ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        if (AppConfig.HAS_5G_WIFI)
                            sendSave5();
                        else if (result.equals("0")) {
                            dismissWaittingDialog();
                            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    saveTask.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This runs after both set commands have succeeded, so the save order is: 2.4G set, 5G
        // set, 2.4G save, 5G save.
        saveTask.execute(ip, "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860");
    }

    /**
     * Builds the rtdev set query with the same rules and layout as getCommand24WiFi, using the 5G
     * fields and guest parts.
     */
    private String getCommand5WiFi() {
        String command = "set.jcg?nvramType=rtdev&SSID1=" + Uri.encode(wifi5Name);
        if (isWiFi5PasswordOpen) {
            //有密碼
            command = command + "&AuthMode=WPAPSKWPA2PSK";
        } else {
            //沒有密碼
            command = command + "&AuthMode=OPEN";
        }
        if (!guest5AuthMode.equals("")) {
            command = command + ";" + guest5AuthMode;
        }
        if (isWiFi5PasswordOpen) {
            //有密碼
            command = command + "&EncrypType=AES";
        } else {
            //沒有密碼
            command = command + "&EncrypType=NONE";
        }
        if (!guest5EncrypType.equals(""))
            command = command + ";" + guest5EncrypType;
        command = command + "&WPAPSK1=" + Uri.encode(wifi5Password);
        if (isWiFi5Hiden) {
            command = command + "&HideSSID=1;0";
        } else {
            command = command + "&HideSSID=0;0";
        }

        return command;
    }

    /**
     * Type-2 save step two: sends the 5G set command, and on a "0" reply goes on to the 2.4G save.
     */
    private void send5WiFi() {
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        sendSave24();
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), "5G WiFi" + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, getCommand5WiFi());
    }

    /**
     * Last step of the type-2 chain with 5G: sends save-and-restart for rtdev and shows the
     * overall result toast.
     */
    private void sendSave5() {
        final ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                // The dialog is closed as soon as the reply arrives, before the result is checked.
                // waitingDialog is always set here because onConfirm shows it before the chain
                // starts.
                if (waitingDialog.isShowing())
                    waitingDialog.dismiss();
                if (ex == null) {
                    result = result.replaceAll("\n", "");
                    if (result.equals("0")) {
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (ex instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (ex instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    saveTask.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveTask.execute(ip, "cmd.jcg?cmd=save;restartWireless&nvramType=rtdev");
    }

    /**
     * The waiting dialog is closed first so the warning is not covered by it. Each call replaces
     * the dialog held in warningDialog.
     */
    private void showWarningDialog(String title, String Message) {
        dismissWaittingDialog();
        warningDialog = new ShowWarningDialog(getContext(), title, Message);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    /**
     * Not cancelable and not closed by outside touches, so only the code paths that call
     * dismissWaittingDialog, or close waitingDialog directly, remove it.
     */
    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        // This can run before any waiting dialog was ever created, for example on a login reply,
        // so null is allowed.
        if (waitingDialog != null) {
            if (waitingDialog.isShowing())
                waitingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Runs on every click, so the keyboard opened by the edit fields closes before a dialog
        // appears or a panel changes.
        hideSoftKeyboardClick();
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
            case R.id.ibnActionBarSettings:
                // The save request runs only after the user confirms the wireless restart prompt.
                // Cancel does nothing.
                TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(), getString(R.string.prompt), getString(R.string.RCV_wifi_restart_message));
                twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        // Only a score of 4, meaning every check passed, starts a save. check()
                        // has already shown a warning for each failure.
                        if (check() == 4) {
                            showWaittingDialog();
                            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                                if (AppConfig.HAS_5G_WIFI) {
                                    // The counter is set before the write so that the reply to the
                                    // 2.4G set lands in case 2 (5G chain) or case 7 (2.4G only).
                                    pptunCount = 2;
                                } else {
                                    pptunCount = 7;
                                }
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" +
                                        getCommand24WiFi()).getBytes(), 1);
                            } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                                sand24WiFi();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                twoButtonWarningDialog.show();
                break;
            // The panels act like an accordion: tapping a row toggles it and always collapses the
            // other band. The arrow turns 90 degrees while its panel is open.
            case R.id.rl_wifi24:
                if (wiFi24ExpandView.isExpand()) {
                    wiFi24ExpandView.collapse();
                    ((ImageView) view.findViewById(R.id.img_wifi24_arrow)).setRotation(0);
                } else {
                    wiFi24ExpandView.expand();
                    ((ImageView) view.findViewById(R.id.img_wifi24_arrow)).setRotation(90);
                }
                if (wiFi5ExpandView.isExpand()) {
                    wiFi5ExpandView.collapse();
                    ((ImageView) view.findViewById(R.id.img_wifi5_arrow)).setRotation(0);
                }
                break;
            case R.id.rl_wifi5:
                // The 5G panel opens only on routers with a 5G band; otherwise the tap just shows
                // a notice.
                if (AppConfig.HAS_5G_WIFI) {
                    if (wiFi5ExpandView.isExpand()) {
                        wiFi5ExpandView.collapse();
                        ((ImageView) view.findViewById(R.id.img_wifi5_arrow)).setRotation(0);
                    } else {
                        wiFi5ExpandView.expand();
                        ((ImageView) view.findViewById(R.id.img_wifi5_arrow)).setRotation(90);
                    }
                    if (wiFi24ExpandView.isExpand()) {
                        wiFi24ExpandView.collapse();
                        ((ImageView) view.findViewById(R.id.img_wifi24_arrow)).setRotation(0);
                    }
                } else {
                    Toast.makeText(getContext(), getText(R.string.RCV_not_have_5G_wifi), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * fuction : 隱藏軟體鍵盤
     */
    public void hideSoftKeyboardClick() {
        // getSystemService can return null, hence the check. The token of the activity's decor
        // view lets the keyboard be hidden whichever field has focus.
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
