/*
 * onViewCreated fills the form from one get.jcg read. Over pptun (type 1) the listener handles the
 * reply while step is 0; over HTTP (type 2) getConnectInfo handles it. A save runs check, then a
 * confirmation dialog, then a set.jcg carrying all eight values, and finally
 * setApCliMode;save;reboot. Over pptun, step 1 and step 2 mark those last two requests; over HTTP,
 * sendWanConnectionModeSetting chains into sendSave. The value fields hold the last values read or
 * entered, and getWanConnectionModeCommand uses them on both paths.
 */
package dvt.com.router.api2.fragment.setup_internet_view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.SetupInternetViewActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.WifiTools;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * Sets the wired WAN type: DHCP, PPPoE (account and password) or static IP (IP, mask, gateway,
 * DNS1, DNS2). The current values are read on entry and every value is sent back on save, as
 * SettingWiFiConnectViewFragment does. The save also turns repeater mode off (ApCliMode=0, the
 * reverse of SettingWiFiConnectViewFragment), so the WAN is the cable again. Type 1 chains pptun
 * writes driven by step; type 2 chains ConnectTask callbacks.
 */
public class SettingEthernetViewFragment extends Fragment implements View.OnClickListener {

    private View view;

    /**
     * Gateway IP, used only by the ConnectTask calls of type 2.
     */
    private String ip = null;

    /**
     * The defaults stay in place when the read fails or replies "2", so the form opens as DHCP
     * with empty fields.
     */
    private String wanConnectionMode = "DHCP";
    private String pppoe_account = "", pppoe_password = "", static_ip = "", static_submask = "",
            static_default = "", static_dns = "", static_sec_dns = "";

    private RadioGroup rg_wan_type;
    private LinearLayout ll_pppoe, ll_static;
    private EditText et_pppoe_user, et_pppoe_password, et_static_ip, et_static_mask,
            et_static_gateway, et_static_dns1, et_static_dns2;

    private Dialog waitingDialog;

    /**
     * Tells the pptun listener which request the next reply answers.
     */
    private int step = 0;

    public static SettingEthernetViewFragment newInstance() {
        return new SettingEthernetViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_ethernet_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;

        // set ip
        ip = WifiTools.build(getActivity()).getGatewayIP();

        init();

        showWaittingDialog();

        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            // The listener is in place and step is 0 before the read is written, so its reply lands
            // in case 0.
            getPPtunListener();
            step = 0;
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                    "get.jcg?getType=1&names=wanConnectionMode;wan_pppoe_user;wan_pppoe_pass;wan_ipaddr;wan_netmask;wan_gateway;wan_primary_dns;wan_secondary_dns").getBytes(), 1);
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            getConnectInfo();
        }
    }

    private void init() {
        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_setting_ethernet));

        ImageView ibnFinish = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnFinish.setOnClickListener(this);
        ImageView ibnSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnSettings.setOnClickListener(this);

        ll_pppoe = (LinearLayout) view.findViewById(R.id.ll_pppoe);
        ll_static = (LinearLayout) view.findViewById(R.id.ll_static);

        et_pppoe_user = (EditText) view.findViewById(R.id.et_pppoe_user);
        et_pppoe_password = (EditText) view.findViewById(R.id.et_pppoe_password);
        et_static_ip = (EditText) view.findViewById(R.id.et_static_ip);
        et_static_mask = (EditText) view.findViewById(R.id.et_static_mask);
        et_static_gateway = (EditText) view.findViewById(R.id.et_static_gateway);
        et_static_dns1 = (EditText) view.findViewById(R.id.et_static_dns1);
        et_static_dns2 = (EditText) view.findViewById(R.id.et_static_dns2);

        rg_wan_type = (RadioGroup) view.findViewById(R.id.rg_wan_type);
        // The listener is attached before check(R.id.rb_dhcp), so that first check already hides
        // both the PPPoE and static panels.
        rg_wan_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the fields of the chosen type are shown.
                ll_pppoe.setVisibility(checkedId == R.id.rb_pppoe ? View.VISIBLE : View.GONE);
                ll_static.setVisibility(checkedId == R.id.rb_static ? View.VISIBLE : View.GONE);
            }
        });
        rg_wan_type.check(R.id.rb_dhcp);
        step = 0;
    }

    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String data) {
                switch (event) {
                    // Event 1 is ignored; only event 4 carries the reply to a written request.
                    case 1:
                        break;
                    case 4:
                        // step tracks which request the reply belongs to: 0 read, 1 set, 2 save.
                        switch (step) {
                            case 0:
                                dismissWaittingDialog();
                                // The dialog closes whatever the result. A "2" reply leaves the
                                // default form in place.
                                if (!data.equals("2")) {
                                    setConnectInfo(data);
                                    showConnectInfo();
                                }
                                break;
                            case 1:
                                if (data.equals("0")) {
                                    // step moves on before the write, so the save reply is handled
                                    // in case 2.
                                    step = 2;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                            "cmd.jcg?cmd=setApCliMode;save;reboot&ApCliMode=0").getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                dismissWaittingDialog();
                                // Here the save needs a "0" reply to count as done, while the HTTP
                                // sendSave accepts anything but "2".
                                if (data.equals("0")) {
                                    backToHome();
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

    private void getConnectInfo() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                // Closed before the result is checked, so every outcome ends the wait.
                dismissWaittingDialog();
                if (e == null) {
                    // A "2" reply leaves the defaults (DHCP, empty fields) on screen.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        setConnectInfo(result);
                        showConnectInfo();
                    }
                } else if (e instanceof IllegalStateException) {
                    task.cancel(true);
                } else {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&names=wanConnectionMode;wan_pppoe_user;wan_pppoe_pass;wan_ipaddr;wan_netmask;wan_gateway;wan_primary_dns;wan_secondary_dns");
    }

    /**
     * Expects the eight "name=value" lines in the order requested, as
     * SettingWiFiConnectViewFragment.setConnectInfo does.
     */
    private void setConnectInfo(String result) {
        try {
            // For example, "wanConnectionMode=PPPOE\nwan_pppoe_user=u1\n..." gives
            // wanConnectionMode "PPPOE" and pppoe_account "u1". With fewer than eight lines the
            // index throws and the catch logs it. Fields before the missing line keep their new
            // values, and later ones keep their old values.
            String[] tokens = result.split("\n");
            wanConnectionMode = tokens[0].replaceAll("wanConnectionMode=", "");
            pppoe_account = tokens[1].replaceAll("wan_pppoe_user=", "");
            pppoe_password = tokens[2].replaceAll("wan_pppoe_pass=", "");
            static_ip = tokens[3].replaceAll("wan_ipaddr=", "");
            static_submask = tokens[4].replaceAll("wan_netmask=", "");
            static_default = tokens[5].replaceAll("wan_gateway=", "");
            static_dns = tokens[6].replaceAll("wan_primary_dns=", "");
            static_sec_dns = tokens[7].replaceAll("wan_secondary_dns=", "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void showConnectInfo() {
        // contains is used, so a mode holding PPPOE or STATIC matches. Any other mode, including
        // an empty one, falls back to DHCP. Each check also runs the visibility listener.
        if (wanConnectionMode.contains("PPPOE"))
            rg_wan_type.check(R.id.rb_pppoe);
        else if (wanConnectionMode.contains("STATIC"))
            rg_wan_type.check(R.id.rb_static);
        else
            rg_wan_type.check(R.id.rb_dhcp);

        et_pppoe_user.setText(pppoe_account);
        et_pppoe_password.setText(pppoe_password);
        et_static_ip.setText(static_ip);
        et_static_mask.setText(static_submask);
        et_static_gateway.setText(static_default);
        et_static_dns1.setText(static_dns);
        et_static_dns2.setText(static_sec_dns);
    }

    /**
     * Takes the chosen type and all fields from the screen. Returns false, with a toast, when a
     * field the chosen type needs is empty (the secondary DNS is optional).
     */
    private boolean check() {
        // Every field is read, whatever the type, and all of them are sent, so the hidden panels'
        // values go back as they were typed or loaded.
        pppoe_account = et_pppoe_user.getText().toString();
        pppoe_password = et_pppoe_password.getText().toString();
        static_ip = et_static_ip.getText().toString();
        static_submask = et_static_mask.getText().toString();
        static_default = et_static_gateway.getText().toString();
        static_dns = et_static_dns1.getText().toString();
        static_sec_dns = et_static_dns2.getText().toString();

        boolean isFilled = true;
        // For example, static with only DNS2 empty passes. PPPoE with an empty password fails, and
        // DHCP needs nothing.
        switch (rg_wan_type.getCheckedRadioButtonId()) {
            case R.id.rb_pppoe:
                wanConnectionMode = "PPPOE";
                isFilled = !pppoe_account.equals("") && !pppoe_password.equals("");
                break;
            case R.id.rb_static:
                wanConnectionMode = "STATIC";
                isFilled = !static_ip.equals("") && !static_submask.equals("")
                        && !static_default.equals("") && !static_dns.equals("");
                break;
            default:
                wanConnectionMode = "DHCP";
                break;
        }

        if (!isFilled)
            Toast.makeText(getContext(), getString(R.string.MV_no_enter), Toast.LENGTH_SHORT).show();
        return isFilled;
    }

    private static String encodeParam(String value) {
        try {
            // Each value is encoded so that &, = or spaces stay inside its own parameter; for
            // example, "a&b" becomes "a%26b". Every Java platform supports UTF-8, so the catch is
            // not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getWanConnectionModeCommand() {
        String command = "set.jcg?wanConnectionMode=";
        // All eight parameters are always sent in this order. DHCP with empty fields gives
        // "set.jcg?wanConnectionMode=DHCP&wan_pppoe_user=&..." with every other value empty.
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

    private void sendWanConnectionModeSetting() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    // Only a "0" reply moves on to the save. The dialog stays open through
                    // sendSave, which closes it.
                    if (result.replaceAll("\n", "").equals("0"))
                        sendSave();
                    else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof IllegalStateException) {
                    task.cancel(true);
                } else {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, getWanConnectionModeCommand());
    }

    private void sendSave() {
        final ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                dismissWaittingDialog();
                if (e == null) {
                    // Any reply other than "2" counts as success here, an empty one included.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        backToHome();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof SocketException) {
                    // The router restarts, so a dropped connection counts as done, as in
                    // SettingWiFiConnectViewFragment.sendSave.
                    backToHome();
                } else if (e instanceof IllegalStateException) {
                    saveTask.cancel(true);
                } else {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This is the same command that the pptun path writes at step 2.
        saveTask.execute(ip, "cmd.jcg?cmd=setApCliMode;save;reboot&ApCliMode=0");
    }

    /**
     * Shows the success toast and returns to HomeViewActivity the way
     * SettingWiFiConnectResultViewFragment does.
     */
    private void backToHome() {
        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setClass(getContext(), HomeViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The host activity is finished so that Back does not return to the form after the reboot.
        getActivity().finish();
    }

    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarSettings:
                // check runs first, so the dialog appears only when the fields are complete. It
                // also loads the values that getWanConnectionModeCommand sends.
                if (check()) {
                    // The save reboots the router, so the user confirms first, as in
                    // GuestWiFiSettingViewFragment.
                    TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(),
                            getString(R.string.warning), getString(R.string.MV_change_password_message));
                    twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            showWaittingDialog();
                            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                                // step is set before the write, so the listener handles the reply
                                // as the set request.
                                step = 1;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                        getWanConnectionModeCommand()).getBytes(), 1);
                            } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                                sendWanConnectionModeSetting();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    twoButtonWarningDialog.show();
                }
                break;
            case R.id.ibnActionBarArrowLeft:
                ((SetupInternetViewActivity) getActivity()).replaceSettingInternet();
                break;
        }
    }
}
