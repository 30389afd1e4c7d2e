/*
 * Fetches the router's Wi-Fi site survey, lists it, and passes a tapped network to the activity.
 * On view creation it reads the gateway IP, wires the views, shows a waiting dialog and sends one
 * survey request. The request goes over the tunnel when AppConfig.NOW_CONNECT_TYPE is 1, or
 * through ConnectTask when it is 2. Each reply path dismisses the dialog, fills wifiList through
 * addWiFiItem and binds it with setListView. Clicks read wifiList by position, so it must be the
 * list the adapter was built on.
 */
package dvt.com.router.api2.fragment.setup_internet_view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.SetupInternetViewActivity;
import dvt.com.router.api2.adapter.setup_internet_view.WiFiListViewAdapter;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the networks found by the router's site survey. A tap opens SettingWiFiConnect for that
 * network. Each AP has 10 fields: channel, SSID, BSSID, security ("auth/encryption", e.g.
 * "WPA2PSK/AES", or one word such as "NONE"), signal %, and five more that are not used.
 */
public class SettingWiFiViewFragment extends Fragment implements View.OnClickListener {

    private View view = null;

    private String ip = null;

    private ListView listView;
    private List<Map<String, Object>> wifiList = new ArrayList<>();

    private Dialog waitingDialog;

    public static SettingWiFiViewFragment newInstance() {
        return new SettingWiFiViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_wifi_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for init, which finds its widgets through this view.
        this.view = view;

        // set ip
        ip = WifiTools.build(getActivity()).getGatewayIP();

        init();

        showWaittingDialog();

        // For type 1 the listener is registered before Write, so an early reply still finds it.
        // With a type other than 1 or 2 no request is sent.
        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            getPPtunListener();
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router-admin.example/goform/" +
                    "getWlanSiteSurveyAjax?ra0").getBytes(), 1);
        } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
            getWiFiList();
        }
    }

    private void init() {
        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_setting_wifi));

        ImageView ibnSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnSettings.setVisibility(View.INVISIBLE);

        ImageView ibnFinish = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnFinish.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes wifiList directly, which matches the rows because setListView
                // builds the adapter from this same list. addWiFiItem always puts all six keys
                // read here, so no key is missing.
                Map<String, Object> item = wifiList.get(position);
                ((SetupInternetViewActivity) getActivity()).replaceSettingWiFiConnect(
                        item.get("channel").toString(), item.get("name").toString(),
                        item.get("mac").toString(), item.get("auth_mode").toString(),
                        item.get("encryp_type").toString(), item.get("signal").toString());
            }
        });
    }

    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String data) {
                // Only one request is written, so event 4 is always the survey reply.
                if (event == 4) {
                    // Dismissed before parsing, so the dialog closes even when the reply is "2"
                    // and nothing is listed.
                    dismissWaittingDialog();
                    setWiFiListInPPtun(data);
                }
            }
        });
    }

    private void getWiFiList() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // The reply can arrive after the fragment is detached; returning here keeps
                // getString and the Toast from running without a context.
                if (getActivity() == null) return;
                dismissWaittingDialog();
                if (e == null) {
                    // After newlines are removed, a reply of exactly "2" is not parsed and the
                    // list is left as it was.
                    if (!result.replaceAll("\n", "").equals("2")) {
                        setWiFiList(result);
                    }
                } else if (e instanceof IllegalStateException) {
                    // An IllegalStateException only cancels the task, with no toast; any other
                    // exception shows the fail message.
                    task.cancel(true);
                } else {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "getWlanSiteSurveyAjax?ra0");
    }

    /**
     * Over HTTP every field arrives on its own line, so each AP is 10 lines in a row.
     */
    private void setWiFiList(String result) {
        final int size = 10;
        String[] lines = result.split("\n");
        // A fresh list, so a later reply replaces the old entries instead of adding to them.
        wifiList = new ArrayList<>();
        // Integer division drops an incomplete last group. For example, 25 lines give 2 APs
        // (indexes 0–9 and 10–19), and the last 5 lines are ignored. Only the first five of each
        // ten lines are read.
        for (int i = 0; i < lines.length / size; i++) {
            addWiFiItem(lines[i * size], lines[i * size + 1], lines[i * size + 2],
                    lines[i * size + 3], lines[i * size + 4]);
        }
        setListView();
    }

    /**
     * Over pptun each AP is one line whose fields are separated by ";".
     */
    private void setWiFiListInPPtun(String result) {
        // Compared as is, without removing newlines as the HTTP path does.
        if (result.equals("2"))
            return;

        String[] lines = result.split("\n");
        wifiList = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split(";");
            // Lines with fewer than five fields are skipped; an empty line is one empty field.
            // Extra fields are ignored.
            if (fields.length >= 5)
                addWiFiItem(fields[0], fields[1], fields[2], fields[3], fields[4]);
        }
        setListView();
    }

    private void addWiFiItem(String channel, String ssid, String bssid, String security, String signal) {
        // "WPA2PSK/AES" gives auth "WPA2PSK" and encryption "AES"; a single word such as "NONE"
        // is used for both.
        String[] sec = security.trim().split("/");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("channel", channel.trim());
        hashMap.put("name", ssid.trim());
        hashMap.put("mac", bssid.trim());
        hashMap.put("auth_mode", sec[0]);
        // An empty security string splits into one empty part, so both values are empty. "A/B/C"
        // keeps only A and B.
        hashMap.put("encryp_type", sec.length > 1 ? sec[1] : sec[0]);
        hashMap.put("signal", signal.trim());
        wifiList.add(hashMap);
    }

    private void setListView() {
        // A new adapter on each call, built on the list wifiList holds at that moment.
        listView.setAdapter(new WiFiListViewAdapter(getContext(), wifiList));
    }

    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        // Back and outside touches do not close it; only dismissWaittingDialog does.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        // The null check covers a call before any dialog exists, and isShowing skips one that is
        // already closed.
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
        }
    }
}
