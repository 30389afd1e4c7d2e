/*
 * Shows the hosts currently online and a blacklist of MAC entries, both read from the router at
 * the gateway address. The user can toggle per-host speed limits and move hosts between the two
 * lists in memory, and both lists are written back when the settings button is pressed.
 * AppConfig.NOW_CONNECT_TYPE picks the transport. With 1, commands go through AppConfig.m_Con and
 * every reply reaches one pptunListener callback that tells steps apart by pptunCount; with 2,
 * each command is a ConnectTask whose finish callback starts the next one. Loading reads the
 * online list and then the blacklist; saving sends the QoS list, the 2.4G blacklist and a save,
 * then the second band's blacklist and a save when AppConfig.HAS_5G_WIFI is set.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.adapter.router_controll_view.DataFlowBlackIPList;
import dvt.com.router.api2.adapter.router_controll_view.DataFlowBlackListAdapter;
import dvt.com.router.api2.adapter.router_controll_view.DataFlowOnlineList;
import dvt.com.router.api2.adapter.router_controll_view.DataFlowOnlineListAdapter;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.SpeedLimitDialog;
import dvt.com.router.api2.dialog.TwoButtonIconWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DataFlowViewFragment extends Fragment implements View.OnClickListener {

    private final String TAG = DataFlowViewFragment.class.getSimpleName();
    private View view;

    /**
     * Gateway IP of the current Wi-Fi network, read once in onViewCreated; every ConnectTask is
     * executed against this address, even if the network changes while the fragment stays open.
     */
    private String ip = null;
    private Dialog waitingDialog;
    /**
     * This device's Wi-Fi MAC in upper case, compared with each online entry's MAC to flag the
     * user's own host.
     */
    private String selfMac;

    /**
     * Backing list of the online adapter, refilled on each online reply and read by getQosCommand,
     * so its order is the order in which hosts are sent to the router.
     */
    private ArrayList<DataFlowOnlineList> dataFlowOnlineList = new ArrayList<>();
    /**
     * Backing list of the blacklist adapter. The black button appends to it, the recovery button
     * removes from it, and getBlackCommand serialises all of it, so its contents are what a save
     * sends.
     */
    private ArrayList<DataFlowBlackIPList> dataFlowBlackIPList = new ArrayList<>();

    private ListView listView_online = null;
    private ListView listView_black = null;

    private DataFlowOnlineListAdapter onlineListAdapter;
    private DataFlowBlackListAdapter blackListAdapter;
    /**
     * Step counter for the pptun reply handler: 0 and 1 are the two load replies, 2 to 6 the save
     * replies. Each step sets the next value before writing its command, because the single
     * listener has no other way to tell one reply from another.
     */
    private int pptunCount = 0;

    public static DataFlowViewFragment newInstance() {
        return new DataFlowViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_flow_view, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field so init can look up the views after onCreateView has returned.
        this.view = view;
        //防止 Activity kill 掉在執行 init
        if (getActivity() != null) {
            ip = WifiTools.build(getActivity()).getGatewayIP();
            // Read before any request is sent, since setDataFlowOnlineList compares every parsed
            // MAC with selfMac.
            selfMac = getMacAddress(getContext());
            init();

            // The dialog cannot be cancelled by the user and stays up until a load reply or a
            // failure calls dismissWaittingDialog.
            showWaittingDialog();
            //登入
            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                // The listener is installed before the first write so the getHostInfoAjax reply is
                // handled as step 0, with pptunCount still at its initial 0.
                getPPtunListener();

                String cmd = "getHostInfoAjax?1";
                // The pptun path sends a full URL as bytes, whereas the direct path gives
                // ConnectTask only the gateway IP and the command string; every Write in this
                // class passes pptunID and 1.
                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + cmd).getBytes(), 1);
            } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                // The direct path must log in first; both list requests are started from the login
                // callback.
                loginRouter();
            }
        }
    }


    /**
     * Sets the header texts and click listeners and caches the two ListViews; it has to run before
     * any adapter is set, because setOnlineListAdapter and setBlackListAdapter use the cached
     * views.
     */
    private void init() {

        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_data_flow));

        TextView tv_second_title = (TextView) view.findViewById(R.id.tv_second_title);
        tv_second_title.setText(getString(R.string.RCV_online_list));


        TextView tv_black_title = (TextView) view.findViewById(R.id.tv_black_title);
        tv_black_title.setText(getString(R.string.RCV_black_list));

        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setOnClickListener(this);

        ImageView ibnActionBarArrowLeft = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);


        listView_online = (ListView) view.findViewById(R.id.listView_online);
        listView_black = (ListView) view.findViewById(R.id.listView_black);


    }

    private void getPPtunListener() {

        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String message) {
                // Only event 4 carries a command reply here; event 1 is ignored and any other
                // event matches no case.
                switch (event) {
                    case 1:
                        break;
                    case 4:

                        // In steps 0 and 1 the message is list data; from step 2 on it is a status
                        // where "0" continues the chain and anything else ends it with a failure
                        // toast.
                        switch (pptunCount) {
                            case 0: //第一步，取得 Online
                                String getBlackList = "get.jcg?getType=1&nvramType=rt2860&names=AccessControlHostList0";
                                // A reply of "-1", "" or "2" counts as no online data; the adapter
                                // is still set so an empty list appears, and the blacklist is
                                // requested in either case.
                                if (!message.equals("-1") && !message.equals("") && !message.equals("2")) {
                                    setDataFlowOnlineList(message);
                                } else if (getActivity() != null) {
                                    setOnlineListAdapter();
                                }
                                // Set before the write so the blacklist reply is handled by case
                                // 1.
                                pptunCount = 1;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + getBlackList).getBytes(), 1);
                                break;
                            case 1: //第二步，取得 Black

                                // This step ends loading; pptunCount then stays 1 until the
                                // settings button sets it to 2.
                                dismissWaittingDialog();
                                if (!message.equals("2")) {
                                    setDataFlowBlackList(message);
                                } else if (getActivity() != null) {
                                    setBlackListAdapter();
                                }
                                break;
                            case 2: //第三步，Qos
                                if (message.equals("0")) {
                                    pptunCount = 3;
                                    // Once the QoS reply succeeds, the 2.4G blacklist is sent and
                                    // its reply lands in case 3.
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + getBlackCommand(true)).getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 3: //第四步，Black2.4
                                if (message.equals("0")) {
                                    pptunCount = 4;
                                    String cmd = "cmd.jcg?cmd=save;restartWirelessAcl;restartQos&nvramType=rt2860";
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + cmd).getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 4: //第五步，Save 2.4
                                if (message.equals("0")) {
                                    // With a second band, the step moves to 5 now and sleep sends
                                    // that band's blacklist one second later, its reply landing in
                                    // case 5; without it, the save ends here.
                                    if (AppConfig.HAS_5G_WIFI) {
                                        //等待1秒後送出 Black5
                                        pptunCount = 5;
                                        sleep();
                                    } else {
                                        dismissWaittingDialog();
                                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 5: //第六步，Black5
                                if (message.equals("0")) {
                                    pptunCount = 6;
                                    String cmd = "cmd.jcg?cmd=save;restartWirelessAcl;restartQos&nvramType=rtdev";
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + cmd).getBytes(), 1);
                                } else {
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 6: //第七步，Save 5G
                                // The last step closes the dialog whatever the reply; only the
                                // toast depends on it.
                                dismissWaittingDialog();
                                if (message.equals("0")) {
                                    Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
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
     * WIFI登入
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                // The fragment may have been detached while the request ran; in that case nothing
                // is touched, since getString and getContext need an attached fragment.
                if (getActivity() == null) return;
                if (e == null) {
                    String result = message.replaceAll("\n", "");
                    // "0" starts both list requests at once as separate tasks, so the two lists
                    // can fill in either order, and whichever parser finishes dismisses the
                    // dialog. "2" only closes the dialog; any other reply changes nothing.
                    if (result.equals("0")) {
                        //取得 ONLINE
                        getDataFlowOnline();
                        //取得 black
                        getDataFlowBlack();
                    } else if (result.equals("2")) {

                        dismissWaittingDialog();

                    }
                } else {
                    //提醒有問題
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The password is Uri-encoded so characters such as & or = inside it cannot split the
        // query string.
        String loginCmd = "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD));
        task.execute(ip, loginCmd);
    }

    /**
     * 取得 Online
     */
    private void getDataFlowOnline() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    // Newlines are stripped before parsing; a reply of "2" leaves the online list
                    // as it was.
                    String result = message.replaceAll("\n", "");
                    if (!result.equals("2")) {
                        setDataFlowOnlineList(result);
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        String getData = "getHostInfoAjax?1";
        task.execute(ip, getData);
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so each of the callbacks that
     * can finish a load or a save may call it.
     */
    private void dismissWaittingDialog() {
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    private void setDataFlowOnlineList(String message) {
        String[] data = message.split(";");

        // Cleared first so each reply replaces the earlier contents rather than adding to them.
        dataFlowOnlineList.clear();

        for (String aData : data) {
            String[] detail = aData.split(",");
            DataFlowOnlineList onlineList = new DataFlowOnlineList();

            onlineList.setHost(detail[0]);
            onlineList.setIp(detail[1]);
            onlineList.setMac(detail[2]);
            onlineList.setLimitUpload(detail[3]);
            onlineList.setLimitDownload(detail[4]);
            onlineList.setUpload(detail[5]);
            onlineList.setDownload(detail[6]);
            onlineList.setType(detail[7]);

            // A host counts as limited when either limit field is non-empty.
            if (onlineList.getLimitDownload().equals("") && onlineList.getLimitUpload().equals("")) {
                onlineList.setIsLimited(false);
            } else {
                onlineList.setIsLimited(true);
            }

            // The comparison is exact and case-sensitive, which is why selfMac is upper-cased.
            if (onlineList.getMac().equals(selfMac)) {
                onlineList.setIsSelf(true);
            } else {
                onlineList.setIsSelf(false);
            }
            // Blacklist state is not taken from this reply; each parsed host starts as not
            // blacked, even when its MAC is already on the blacklist.
            onlineList.setIsBlacked(false);
            dataFlowOnlineList.add(onlineList);

        }
        //防止 Activity kill 掉在執行 ListView
        if (getActivity() != null) {
            // A new adapter is built on every parse.
            setOnlineListAdapter();
        }
        dismissWaittingDialog();
    }

    /**
     * 取得 black
     */
    private void getDataFlowBlack() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    // The raw message is compared with "2" here without stripping newlines;
                    // setDataFlowBlackList strips them itself.
                    if (!message.equals("2")) {
                        setDataFlowBlackList(message);
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        String getBlackList = "get.jcg?getType=1&nvramType=rt2860&names=AccessControlHostList0";
        task.execute(ip, getBlackList);
    }

    private void setDataFlowBlackList(String message) {
        String[] nameValue = message.replaceAll("\n", "").split("=");

        // A reply with nothing after "=" (for example "X=", which splits to one element because
        // the trailing empty string is dropped) keeps the old list; only the adapter is rebuilt.
        if (nameValue.length > 1) {
            dataFlowBlackIPList.clear();
            String[] blackArray = nameValue[1].split(";");
            for (String ipList : blackArray) {

                String[] ipListDetail = ipList.split(",");
                DataFlowBlackIPList blackIPList = new DataFlowBlackIPList();
                blackIPList.setMac(ipListDetail[0]);
                blackIPList.setIp(ipListDetail[2]);
                blackIPList.setHost(ipListDetail[1]);
                blackIPList.setType(ipListDetail[3]);
                dataFlowBlackIPList.add(blackIPList);
            }

        }
        //防止 Activity kill 掉在執行 ListView
        if (getActivity() != null) {
            setBlackListAdapter();
        }
        dismissWaittingDialog();

    }


    private void setOnlineListAdapter() {
        // The adapter is built over the shared list each time. The listeners below change
        // dataFlowOnlineList and dataFlowBlackIPList in memory only; the router sees the changes
        // on the next save.
        onlineListAdapter = new DataFlowOnlineListAdapter(getContext(), dataFlowOnlineList);
        listView_online.setAdapter(onlineListAdapter);

        onlineListAdapter.setOnClickLimitSwitchListener(new DataFlowOnlineListAdapter.OnClickLimitSwitchListener() {
            @Override
            public void onClick(String ip, String host, String mac, boolean isCheck, final int pos) {
                // Turning the switch on opens the limit dialog; turning it off clears both limits
                // at once, so getQosCommand sends this host with empty values.
                if (isCheck) {
                    showSpeedLimitDialog(pos);
                } else {
                    dataFlowOnlineList.get(pos).setIsLimited(false);
                    dataFlowOnlineList.get(pos).setLimitUpload("");
                    dataFlowOnlineList.get(pos).setLimitDownload("");
                    onlineListAdapter.notifyDataSetChanged();
                }
            }
        });

        onlineListAdapter.setOnClickBlackButtonListener(new DataFlowOnlineListAdapter.OnClickBlackButtonListener() {
            @Override
            public void onClick(final String ip, final String host, final String mac, final String type, final int pos) {
                // Blacking the user's own host shows a separate warning and marks the new entry
                // isSelf; apart from that, both branches add the same entry.
                if (dataFlowOnlineList.get(pos).isSelf()) {
                    TwoButtonIconWarningDialog twoButtonIconWarningDialog = new TwoButtonIconWarningDialog(getContext(), getString(R.string.warning), getString(R.string.RCV_self_add_warning), R.drawable.icon_back_user);
                    twoButtonIconWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            DataFlowBlackIPList blackIPList = new DataFlowBlackIPList();
                            blackIPList.setHost(host);
                            blackIPList.setIp(ip);
                            blackIPList.setMac(mac);
                            blackIPList.setType(type);
                            blackIPList.setIsSelf(true);
                            // The entry is appended without checking whether its MAC is already on
                            // the blacklist.
                            dataFlowBlackIPList.add(blackIPList);
                            dataFlowOnlineList.get(pos).setIsBlacked(true);
                            onlineListAdapter.notifyDataSetChanged();
                            blackListAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    twoButtonIconWarningDialog.show();
                } else {
                    TwoButtonIconWarningDialog twoButtonIconWarningDialog = new TwoButtonIconWarningDialog(getContext(), getString(R.string.warning), getString(R.string.RCV_sure_add_black), R.drawable.icon_back_user);
                    twoButtonIconWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            DataFlowBlackIPList blackIPList = new DataFlowBlackIPList();
                            blackIPList.setHost(host);
                            blackIPList.setIp(ip);
                            blackIPList.setMac(mac);
                            blackIPList.setType(type);
                            blackIPList.setIsSelf(false);
                            dataFlowBlackIPList.add(blackIPList);
                            dataFlowOnlineList.get(pos).setIsBlacked(true);
                            onlineListAdapter.notifyDataSetChanged();
                            blackListAdapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    twoButtonIconWarningDialog.show();
                }

            }
        });
    }

    private void setBlackListAdapter() {
        blackListAdapter = new DataFlowBlackListAdapter(getContext(), dataFlowBlackIPList);
        listView_black.setAdapter(blackListAdapter);
        blackListAdapter.setOnClickRecoveryButtonListener(new DataFlowBlackListAdapter.OnClickRecoveryButtonListener() {
            @Override
            public void onClick(String ip, String host, String mac, int pos) {
                // Every online host whose MAC matches the clicked entry is un-blacked before the
                // entry is removed, because the lookup reads dataFlowBlackIPList.get(pos).
                for (int i = 0; i < dataFlowOnlineList.size(); i++) {

                    if (dataFlowOnlineList.get(i).getMac().equals(dataFlowBlackIPList.get(pos).getMac())) {
                        dataFlowOnlineList.get(i).setIsBlacked(false);
                    }

                }
                dataFlowBlackIPList.remove(pos);
                onlineListAdapter.notifyDataSetChanged();
                blackListAdapter.notifyDataSetChanged();
            }
        });

    }


    private void showSpeedLimitDialog(final int pos) {
        SpeedLimitDialog speedLimitDialog = new SpeedLimitDialog();
        speedLimitDialog.setCancelable(false);
        speedLimitDialog.setOnSetSpeedLimit(new SpeedLimitDialog.OnSetSpeedLimit() {
            @Override
            public void onSetLimit(String upload, String download) {
                // Two empty values turn the limit off but keep the earlier limit strings;
                // getQosCommand ignores them while isLimited is false.
                if (upload.equals("") && download.equals("")) {
                    dataFlowOnlineList.get(pos).setIsLimited(false);
                } else {
                    dataFlowOnlineList.get(pos).setIsLimited(true);
                    dataFlowOnlineList.get(pos).setLimitUpload(upload);
                    dataFlowOnlineList.get(pos).setLimitDownload(download);
                }
                AppTools.hideKeyboard(getActivity());
                onlineListAdapter.notifyDataSetChanged();
            }
        });
        speedLimitDialog.show(getFragmentManager(), "speedLimitDialog");
    }

    /**
     * First step of the direct-path save. Each callback starts the next step only on a "0" reply:
     * sendQos, sendBlack24, sendSave24, then sendBlack5 and sendSave5 when HAS_5G_WIFI is set.
     */
    private void sendQos() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (message.replaceAll("\n", "").equals("0")) {
                        sendBlack24();

                    } else {
                        if (waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });

        String cmd = getQosCommand();
        task.execute(ip, cmd);

    }

    private void sendBlack24() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (message.replaceAll("\n", "").equals("0")) {
                        sendSave24();
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // true selects the 2.4G form of the command.
        String cmd = getBlackCommand(true);

        task.execute(ip, cmd);
    }

    private void sendBlack5() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if (message.replaceAll("\n", "").equals("0")) {
                        sendSave5();
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // false selects the second band's form of the command.
        String cmd = getBlackCommand(false);

        task.execute(ip, cmd);
    }

    private void sendSave24() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    String result = message.replaceAll("\n", "");
                    if (result.equals("0")) {
                        // The 5G steps run only when the router has a second band; otherwise this
                        // reply completes the save.
                        if (AppConfig.HAS_5G_WIFI) {
                            sendBlack5();
                        } else {
                            dismissWaittingDialog();
                            if (result.equals("0")) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        String saveCmd = "cmd.jcg?cmd=save;restartWirelessAcl;restartQos&nvramType=rt2860";

        task.execute(ip, saveCmd);
    }

    private void sendSave5() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String message, Exception e) {
                if (getActivity() == null) return;
                // This is the last step, so the dialog is closed before any outcome is shown.
                dismissWaittingDialog();
                if (e == null) {
                    if (message.replaceAll("\n", "").equals("0")) {
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                } else if (e instanceof SocketTimeoutException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        String saveCmd = "cmd.jcg?cmd=save;restartWirelessAcl;restartQos&nvramType=rtdev";
        task.execute(ip, saveCmd);

    }

    private String getQosCommand() {
        String cmd = "set.jcg?QoSEnable=2&IpQosList=";
        int totalLength = dataFlowOnlineList.size();
        int count = 0;

        for (int i = 0; i < totalLength; i++) {
            if (dataFlowOnlineList.get(i).isLimited()) {
                cmd = cmd.concat(dataFlowOnlineList.get(i).getIp()).concat(",")
                        .concat(dataFlowOnlineList.get(i).getLimitUpload()).concat(",")
                        .concat(dataFlowOnlineList.get(i).getLimitDownload()).concat(";");
                count++;

            } else {
                cmd = cmd.concat(dataFlowOnlineList.get(i).getIp()).concat(",")
                        .concat("").concat(",")
                        .concat("").concat(";");
                count++;
            }
        }
        // count grows once per host in both branches, so it equals the list size; only a non-empty
        // list leaves a trailing ";" to cut. With no hosts the command ends at "IpQosList=".
        if (count != 0) {
            cmd = cmd.substring(0, cmd.length() - 1);
        }

        return cmd;
    }

    private String getBlackCommand(boolean is24G) {
        String cmd;
        String policy = "&AccessPolicy";
        String accessControlList = "&AccessControlList";
        String accessControlHostList = "&AccessControlHostList";

        if (is24G) {
            cmd = "set.jcg?nvramType=rt2860&AccessPolicy0=2&AccessControlList0=";
        } else {
            cmd = "set.jcg?nvramType=rtdev&AccessPolicy0=2&AccessControlList0=";
        }
        int totalLength = dataFlowBlackIPList.size();

        if (totalLength != 0) {
            for (int i = 0; i < totalLength; i++) {
                cmd = cmd.concat(dataFlowBlackIPList.get(i).getMac()).concat(";");
            }
            // Each loop leaves a trailing ";", which substring drops before the next parameter is
            // appended; this relies on totalLength being non-zero in this branch.
            cmd = cmd.substring(0, cmd.length() - 1).concat(accessControlHostList).concat("0=");

            for (int i = 0; i < totalLength; i++) {
                // The host name is Uri-encoded because a ",", ";", "&" or "=" in it would
                // otherwise break the field or parameter layout.
                cmd = cmd.concat(dataFlowBlackIPList.get(i).getMac()).concat(",")
                        .concat(Uri.encode(dataFlowBlackIPList.get(i).getHost())).concat(",")
                        .concat(dataFlowBlackIPList.get(i).getIp()).concat(",")
                        .concat(dataFlowBlackIPList.get(i).getType()).concat(";");
            }
            cmd = cmd.substring(0, cmd.length() - 1)
                    .concat(policy).concat("1=2").concat(accessControlList).concat("1=");

            for (int i = 0; i < totalLength; i++) {
                cmd = cmd.concat(dataFlowBlackIPList.get(i).getMac()).concat(";");
            }
            cmd = cmd.substring(0, cmd.length() - 1).concat(accessControlHostList).concat("1=");
            for (int i = 0; i < totalLength; i++) {
                cmd = cmd.concat(dataFlowBlackIPList.get(i).getMac()).concat(",")
                        .concat(Uri.encode(dataFlowBlackIPList.get(i).getHost())).concat(",")
                        .concat(dataFlowBlackIPList.get(i).getIp()).concat(",")
                        .concat(dataFlowBlackIPList.get(i).getType()).concat(";");
            }
            cmd = cmd.substring(0, cmd.length() - 1);
        } else {
            // With an empty blacklist, all four list parameters are sent with empty values and
            // AccessPolicy1 is still set to 2.
            cmd = cmd.concat(accessControlHostList).concat("0=")
                    .concat(policy).concat("1=").concat("2").concat(accessControlList).concat("1=")
                    .concat(accessControlHostList).concat("1=");
        }

        return cmd;
    }

    /**
     * Sends the second band's blacklist one second after the 2.4G save reply; the reply is handled
     * as step 5 because pptunCount was set to 5 before this call. The write runs on the Timer's
     * own thread, not the main thread.
     */
    private void sleep() {
        Timer timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                String cmd = getBlackCommand(false);
                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + cmd).getBytes(), 1);
            }
        };

        timer.schedule(task, 1000);
    }

    /**
     * Each call creates a new dialog and stores it in the field, so dismissWaittingDialog acts on
     * the latest one.
     */
    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();

        // Upper-casing with Locale.US keeps the result independent of the device's locale.
        macAddress = macAddress.toUpperCase(Locale.US);

        return macAddress;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                // The back arrow closes the hosting activity.
                getActivity().finish();
                break;
            case R.id.ibnActionBarSettings:
                // The save sends both lists whole: until both are read it would wipe the router's.
                if (onlineListAdapter == null || blackListAdapter == null) break;
                showWaittingDialog();

                if (AppConfig.NOW_CONNECT_TYPE == 1) {
                    // Step 2 of the pptun handler expects the QoS reply, which starts the rest of
                    // the save chain.
                    pptunCount = 2;
                    String sendQos = getQosCommand();
                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/" + sendQos).getBytes(), 1);
                } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                    sendQos();
                }
                break;
        }

    }


}
