/*
 * Screen that lets the user restart the connected router or send it a loadDefault command, each
 * only after a two-button warning dialog is confirmed. onViewCreated reads the gateway IP and
 * picks a transport from AppConfig.NOW_CONNECT_TYPE: 1 writes command URLs into the shared tunnel
 * connection and listens for its replies, and 2 sends HTTP requests through ConnectTask to the
 * gateway after a login request. Both transports feed the same two result handlers, which close
 * the waiting dialog and show a toast. The field pptunCount is what routes a tunnel reply to the
 * right handler. A successful loadDefault also rewrites the global device list and current-router
 * fields through saveDeviceList.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.TwoButtonIconWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class RestartRouterViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated; init and getConnectName look up their widgets through it.
     */
    private View view = null;
    /**
     * Gateway IP read from WifiTools; it is the target of every ConnectTask request in local mode.
     */
    private String ip = null;
    /**
     * Replaced by a new dialog on each confirm; closed by the result handlers and by every failure
     * branch.
     */
    private Dialog waitingDialog;
    /**
     * 0 after a restart write, 1 after a loadDefault write. The tunnel listener reads it to pick
     * the result handler; because it starts at 0, a reply that arrives before any write goes to
     * the restart handler.
     */
    private int pptunCount = 0;


    public RestartRouterViewFragment() {
    }

    /**
     * Takes no arguments, so no Bundle is attached.
     */
    public static RestartRouterViewFragment newInstance() {
        RestartRouterViewFragment fragment = new RestartRouterViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_restart_router_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // The IP is read before any command can be sent, so the later HTTP requests always have a
        // target.
        WifiTools wifi = WifiTools.build(getActivity());
        ip = wifi.getGatewayIP();
        init();
        // Any connect type other than 1 or 2 neither registers the tunnel listener nor logs in.
        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            getPPtunListener();
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            loginRouter();
        }
    }

    private void getPPtunListener() {
        // The callback receives every tunnel event, but only event 4 is acted on.
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int eventPPtun, String result) {
                // event 4 carries the reply to the command written last
                if (eventPPtun == 4) {
                    // pptunCount is set in onConfirm just before the Write, so the reply reaches
                    // the handler for the command that was sent. Values other than 0 or 1 are
                    // ignored.
                    switch (pptunCount) {
                        case 0:
                            resolveRestartRouterResult(result);
                            break;
                        case 1:
                            resolveRebootRouterResult(result);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Hides the settings icon and routes the back arrow and both command buttons to onClick.
     */
    private void init() {
        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_restart_router));

        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);
        ImageView ibnActionBarArrowLeft = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        Button btnRestart = (Button) view.findViewById(R.id.ll_restart_router);
        btnRestart.setOnClickListener(this);
        Button btnReboot = (Button) view.findViewById(R.id.ll_reboot);
        btnReboot.setOnClickListener(this);

        getConnectName();
    }

    private void getConnectName() {
        // Title text is the "now connect" label followed directly by the current router name.
        String connectRouter = getString(R.string.MV_now_connect).concat(AppConfig.NOW_NAME);
        TextView tv_second_title = (TextView) view.findViewById(R.id.tv_second_title);
        tv_second_title.setText(connectRouter);
    }

    /**
     * Logs in as admin with the stored password before any local command is sent.
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                // If the fragment has been detached by the time the reply arrives, nothing is
                // done, because getString and getContext need an attached fragment.
                if (getActivity() == null) return;
                if (exception == null) {   //loginRouter success
                    dismissWaittingDialog();
                    // Newlines are stripped so a reply such as "0\n" compares equal to "0".
                    String errorCode = result.replaceAll("\n", "");
                    if (errorCode.equals("0")) {

                    } else if (!errorCode.equals("2")) {

                    }
                } else {                    //loginRouter fail
                    dismissWaittingDialog();
                    // On failure the task is cancelled and a generic fail toast is shown.
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The password is URL-encoded so characters like '&' or spaces stay inside the Password
        // value; for example "a&b" is sent as "a%26b".
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD)));
    }

    /**
     * Sends cmd=reboot over HTTP; the trimmed reply goes to the same handler as the tunnel reply.
     */
    private void sendRestartRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {//send success
                    String errorCode = result.replaceAll("\n", "");
                    resolveRestartRouterResult(errorCode);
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
        // The restart command is sent only here and from the tunnel branch of onConfirm.
        task.execute(ip, "cmd.jcg?cmd=reboot");
    }

    /**
     * Guarded so it can run before any dialog exists or after one has already closed.
     */
    private void dismissWaittingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Shared by the HTTP and tunnel paths. Only the exact string "0" counts as success; any other
     * reply, for example "1", shows the fail message.
     */
    private void resolveRestartRouterResult(String result) {
        if (waitingDialog.isShowing())
            waitingDialog.dismiss();
        String message;
        if (result.equals("0"))
            message = getString(R.string.RCV_restart_success);
        else
            message = getString(R.string.RCV_restart_fail);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as sendRestartRouter, but it sends cmd=loadDefault and routes the reply to
     * resolveRebootRouterResult.
     */
    private void sendReboot() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if (getActivity() == null) return;
                if (exception == null) {//send success
                    String errorCode = result.replaceAll("\n", "");
                    resolveRebootRouterResult(errorCode);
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
        task.execute(ip, "cmd.jcg?cmd=loadDefault");
    }

    /**
     * A "0" reply shows the success toast and calls saveDeviceList; any other reply shows the fail
     * toast and leaves the device list unchanged.
     */
    private void resolveRebootRouterResult(String result) {
        dismissWaittingDialog();
        String message;
        if (result.equals("0")) {
            message = getString(R.string.RCV_reboot_success);
            saveDeviceList(getContext());
        } else
            message = getString(R.string.RCV_reboot_fail);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A local router stays in the list as unbound; a remote one is dropped and the next router
     * becomes the current one. Also used when a router is unbound (DeleteDeviceDialog).
     */
    public static void saveDeviceList(Context context) {

        // Assumes AppConfig.NOW_MAC_NUMBER is a valid index into DEVICE_LIST_ARRAY.
        UserInfoPreferences userInfoPreferences = new UserInfoPreferences(context);

        DeviceItem deviceItem = AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER);
        // A local entry stays in the list and is only flagged as not added, so none of the
        // current-router fields change.
        if (deviceItem.isLocal()) {
            deviceItem.setAdded(false);
        } else {
            // A remote entry is removed, and the later entries shift down one index.
            AppConfig.DEVICE_LIST_ARRAY.remove(AppConfig.NOW_MAC_NUMBER);
            // With no routers left, the current-router fields are cleared and the tunnel is
            // closed.
            if (AppConfig.DEVICE_LIST_ARRAY.size() == 0) {
                //no more device
                AppConfig.NOW_MAC = "";
                AppConfig.NOW_NAME = "";
                AppConfig.NOW_PASSWORD = "";
                AppConfig.NOW_TOTAL_DEVICE = 0;
                AppConfig.NOW_MAC_NUMBER = 0;
                AppConfig.m_Con.Close(AppConfig.pptunID);
            } else {
                // The first remaining router becomes current, and its password is loaded from
                // preferences by its MAC. For example, removing index 1 from three remote routers
                // leaves two; the router at index 0 becomes current and NOW_TOTAL_DEVICE becomes
                // 2.
                DeviceItem nextDevice = AppConfig.DEVICE_LIST_ARRAY.get(0);
                AppConfig.NOW_MAC = nextDevice.getMac();
                AppConfig.NOW_NAME = nextDevice.getName();
                AppConfig.NOW_PASSWORD = userInfoPreferences.getRouterPassword(AppConfig.NOW_MAC);
                AppConfig.NOW_TOTAL_DEVICE = AppConfig.DEVICE_LIST_ARRAY.size();
                AppConfig.NOW_MAC_NUMBER = 0;
                // Any tunnel from the previous remote connection is closed before the connect type
                // is switched.
                if (AppConfig.NOW_CONNECT_TYPE == 1) {
                    AppConfig.m_Con.Close(AppConfig.pptunID);
                }
                // A local next router only switches to type 2. A remote one sets up the tunnel,
                // sets type 1, and then opens a connection to its MAC.
                if (nextDevice.isLocal()) {    //local connect type
                    AppConfig.NOW_CONNECT_TYPE = 2;
                } else {//remote connect type
                    AppMethod.setPPtun();
                    AppConfig.NOW_CONNECT_TYPE = 1;
                    AppConfig.m_Con.Open(AppConfig.NOW_MAC);
                }
            }
        }
    }

    /**
     * Type 1 asks to confirm a restart and type 2 a loadDefault; any other value shows nothing.
     * Cancelling does nothing.
     */
    private void showWaringDialog(int warningType) {
        if (warningType == 1) {
            TwoButtonIconWarningDialog twoButtonIconWarningDialog =
                    new TwoButtonIconWarningDialog(
                            getContext(),
                            getString(R.string.RCV_restart_router),
                            getString(R.string.RCV_sure_to_restart),
                            R.drawable.warning_icon);
            twoButtonIconWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                @Override
                public void onConfirm() {
                    // The waiting dialog is shown before the command is sent, so a reply always
                    // finds a dialog to close.
                    showWaittingDialog();
                    if (AppConfig.NOW_CONNECT_TYPE == 1) {
                        // Set before the Write so the tunnel listener sends this reply to the
                        // restart handler.
                        pptunCount = 0;
                        String url = "http://router.example/goform/".concat("cmd.jcg?cmd=reboot");
                        // The command URL is sent as raw bytes over the current tunnel ID.
                        AppConfig.m_Con.Write(AppConfig.pptunID, url.getBytes(), 1);
                    } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                        sendRestartRouter();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            twoButtonIconWarningDialog.show();
        } else if (warningType == 2) {
            TwoButtonIconWarningDialog twoButtonIconWarningDialog =
                    new TwoButtonIconWarningDialog(
                            getContext(),
                            getString(R.string.RCV_reboot),
                            getString(R.string.RCV_sure_to_reboot),
                            R.drawable.warning_icon);
            twoButtonIconWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                @Override
                public void onConfirm() {
                    showWaittingDialog();
                    if (AppConfig.NOW_CONNECT_TYPE == 1) {
                        // Set before the Write so the tunnel listener sends this reply to
                        // resolveRebootRouterResult.
                        pptunCount = 1;
                        String url = "http://router.example/goform/".concat("cmd.jcg?cmd=loadDefault");
                        AppConfig.m_Con.Write(AppConfig.pptunID, url.getBytes(), 1);
                    } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                        sendReboot();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            twoButtonIconWarningDialog.show();
        }
    }

    /**
     * Each call builds a fresh dialog that cannot be cancelled by back press or an outside touch.
     * It can only be closed by code.
     */
    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * The back arrow finishes the host activity, and the two command buttons open their
     * confirmation dialogs.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;

            case R.id.ll_restart_router://restart router
                showWaringDialog(1);
                break;

            case R.id.ll_reboot: //reboot router
                showWaringDialog(2);
                break;

            default:
                break;
        }
    }
}
