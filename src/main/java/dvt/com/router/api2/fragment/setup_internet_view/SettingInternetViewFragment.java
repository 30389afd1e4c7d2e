/*
 * Offers a choice between Ethernet and Wi-Fi internet setup inside SetupInternetViewActivity. The
 * Ethernet row always opens the activity's Ethernet screen. The Wi-Fi row opens the Wi-Fi screen
 * directly when AppConfig.IS_WIRELESS is set. Otherwise it shows a waiting dialog and asks the
 * router for its WAN status: connect type 2 sends the request through a ConnectTask to the gateway
 * IP, and type 1 writes it to the pptun connection, with the answer arriving in the listener
 * registered in onCreateView. Both paths close the dialog, then open the Wi-Fi screen on a reply
 * of "0" or show a toast for any other reply.
 */
package dvt.com.router.api2.fragment.setup_internet_view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SettingInternetViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the inflated layout; it is assigned before init runs, because init looks up every
     * child view through it.
     */
    private View view = null;

    private RelativeLayout rl_setting_ethernet, rl_setting_wifi;

    /**
     * Gateway IP of the current Wi-Fi network, read once per view creation and passed as the first
     * ConnectTask parameter.
     */
    private String ip = null;

    /**
     * Created only when the Wi-Fi row is tapped, so both reply handlers check it for null before
     * dismissing it.
     */
    private Dialog waitingDialog;

    public static SettingInternetViewFragment newInstance() {
        return new SettingInternetViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting_internet_view, container, false);

        // set ip
        ip = WifiTools.build(getActivity()).getGatewayIP();

        // The listener is registered on the shared AppConfig.pptunListener at view creation, so it
        // is in place before onClick writes the status request.
        if (AppConfig.NOW_CONNECT_TYPE == 1)
            getPPtunListener();

        init();

        return view;
    }

    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String data) {
                // Only event 4 is handled; event 1 and any other event do nothing.
                switch (event) {
                    case 1:
                        break;

                    case 4:
                        if ((waitingDialog != null) && waitingDialog.isShowing())
                            waitingDialog.dismiss();

                        // The pptun reply is compared as received, without the newline stripping
                        // that the ConnectTask path applies.
                        if (data.equals("0"))
                            ((SetupInternetViewActivity) getActivity()).replaceSettingWiFi();
                        else
                            Toast.makeText(getContext(), getString(R.string.SIV_is_not_in_wireless), Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        });
    }

    private void init() {
        rl_setting_ethernet = (RelativeLayout) view.findViewById(R.id.rl_setting_ethernet);
        rl_setting_wifi = (RelativeLayout) view.findViewById(R.id.rl_setting_wifi);

        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_setting_internet));

        ImageView ibnSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnSettings.setVisibility(View.INVISIBLE);

        ImageView ibnFinish = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnFinish.setOnClickListener(this);

        rl_setting_ethernet.setOnClickListener(this);
        rl_setting_wifi.setOnClickListener(this);
    }

    private void getWanStatus() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // The task ends asynchronously; if the fragment has been detached meanwhile,
                // getActivity is null and the activity cast and toast below are skipped.
                if (getActivity() == null) return;
                if ((waitingDialog != null) && waitingDialog.isShowing())
                    waitingDialog.dismiss();
                // On error, only an IllegalStateException cancels the task; any other exception
                // leaves the dialog closed and shows nothing.
                if (e == null) {
                    // Newlines are removed first, so a reply of "0\n" still matches "0".
                    if (result.replaceAll("\n", "").equals("0"))
                        ((SetupInternetViewActivity) getActivity()).replaceSettingWiFi();
                    else
                        Toast.makeText(getContext(), getString(R.string.SIV_is_not_in_wireless), Toast.LENGTH_SHORT).show();
                } else if (e instanceof IllegalStateException)
                    task.cancel(true);
            }
        });
        // The same command name is the one the type 1 path writes to pptun.
        task.execute(ip, "getWanStatusAjax");
    }

    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        // The dialog cannot be cancelled by the user; only the reply handlers close it.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
            case R.id.rl_setting_ethernet:
                ((SetupInternetViewActivity) getActivity()).replaceSettingEthernet();
                break;
            case R.id.rl_setting_wifi:
                // 是否准备好無線網路
                if (!AppConfig.IS_WIRELESS) {
                    // The dialog is shown before the request is sent, so it already exists when a
                    // reply comes back.
                    showWaittingDialog();
                    if (AppConfig.NOW_CONNECT_TYPE == 2)
                        getWanStatus();
                    else if (AppConfig.NOW_CONNECT_TYPE == 1)
                        AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                                "getWanStatusAjax").getBytes(), 1);
                } else
                    ((SetupInternetViewActivity) getActivity()).replaceSettingWiFi();
                break;
        }
    }
}
