/*
 * Shows the router's current SSID, rates each Wi-Fi channel from 1 to 13 by how many surveyed
 * networks use it, and lets the user pick one channel or automatic mode and save it to the router.
 * AppConfig.NOW_CONNECT_TYPE selects the transport. With 1, full URLs are written through
 * AppConfig.m_Con and every reply arrives in one listener that steps through pptunCount. With 2,
 * ConnectTask logs in against the gateway IP, reads SSID, site survey and channel, and saves by
 * chaining set, save and a fresh channel read. wifiChannelList, preItem and toSetChannel are
 * shared by the reply handlers, the list clicks and the save button.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.adapter.router_controll_view.WiFiChannelListAdapter;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel
 */
public class WiFiChannelViewFragment extends Fragment implements View.OnClickListener {
    private final String TAG = WiFiChannelViewFragment.class.getSimpleName();

    /**
     * Kept so that callbacks arriving after onViewCreated can still look up widgets with
     * findViewById.
     */
    private View view = null;
    private WiFiChannelListAdapter adapter;

    private String ip = null;

    private ListView listView = null;
    /**
     * Once a survey reply is parsed it holds exactly 13 maps, one per channel 1 to 13 in order,
     * each with the keys "channel", "channelLevel" (1 to 5) and "isSelected" (0 or 1). Row index i
     * therefore holds channel i + 1.
     */
    private List<Map<String, Object>> wifiChannelList = new ArrayList<>();

    private ImageView mask;
    private ImageView img_star1, img_star2, img_star3, img_star4, img_star5;
    private ImageView btn_smart_channel_dot;
    ProgressBar progressBar;



    /**
     * Index of the row currently marked "isSelected" = 1, so the next pick can clear it without
     * scanning the list.
     */
    int preItem = 0;
    /**
     * Reply step for the type 1 listener: 0 expects SSID, 1 the site survey, 2 the channel, 3 the
     * reply to a channel set, 4 the reply to save and restart.
     */
    int pptunCount = 0;
    /**
     * Empty until a channel is read or picked. "0" means automatic; any other value is the channel
     * number as text, sent as-is in the set request.
     */
    private String toSetChannel = "";

    /**
     * At most one dialog is tracked; showWaitingDialog closes the previous one before replacing
     * it.
     */
    private Dialog waitingDialog;

    /**
     * Holds only the most recent ConnectTask assigned by the read methods; the lifecycle callbacks
     * cancel this one. loginRouter, sendChannel and sendSave use their own local tasks.
     */
    ConnectTask task;

    public static WiFiChannelViewFragment newInstance() {
        return new WiFiChannelViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wifi_channel_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;

        // Everything below needs a Context, for the gateway lookup, the dialog and the toasts.
        if (getActivity() != null) {

            // 取得網路閘道ip
            ip = WifiTools.build(getActivity()).getGatewayIP();

            init();

            // Stays up until setConnectChannel or setListView dismisses it, or until a failure
            // branch does.
            showWaitingDialog();

            if (AppConfig.NOW_CONNECT_TYPE == 1) {
                // The listener is set before the three writes. Its pptunCount steps assume the
                // replies come back in write order: SSID, site survey, channel.
                getPPtunListener();
                AppConfig.m_Con.Write(AppConfig.pptunID,
                        "http://router.example/goform/".concat("get.jcg?getType=1&nvramType=rt2860&names=SSID1").getBytes(), 1);
                AppConfig.m_Con.Write(AppConfig.pptunID,
                        "http://router.example/goform/".concat("getWlanSiteSurveyAjax?ra0").getBytes(), 1);
                // Channel is read last because setConnectChannel marks the current channel's row
                // in wifiChannelList, which the survey reply must already have filled.
                AppConfig.m_Con.Write(AppConfig.pptunID,
                        "http://router.example/goform/".concat("get.jcg?getType=1&nvramType=rt2860&names=Channel").getBytes(), 1);

            } else if (AppConfig.NOW_CONNECT_TYPE == 2) {

                // In this mode the reads only start after the login reply is "0".
                loginRouter();
            }
        }
    }

    /**
     * Installs the single reply handler for type 1. Each event 4 reply is handled according to
     * pptunCount, which then advances, so the same callback serves the initial reads and the later
     * set and save round trips.
     */
    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String result) {
                // Replies with any other event code are ignored and do not advance the step.
                if (event == 4) {
                    switch (pptunCount) {
                        case 0:
                            pptunCount = 1;
                            // A "2" reply leaves the SSID label unchanged, but the step still
                            // advances so the next reply is read as the survey.
                            if (!result.equals("2"))
                                setConnectSSID(result);
                            break;
                        case 1:
                            pptunCount = 2;
                            // This only rebuilds wifiChannelList; the rows appear once the channel
                            // reply calls setListView.
                            setWiFiChannelItemInPPtun(result);
                            break;
                        case 2:
                            pptunCount = 3;
                            setConnectChannel(result);
                            break;
                        case 3:
                            // Step 3 is only entered by the save button. A "0" reply sends the
                            // save-and-restart command, and its reply lands in step 4.
                            if (result.equals("0")) {
                                pptunCount = 4;
                                AppConfig.m_Con.Write(AppConfig.pptunID,
                                        "http://router.example/goform/".concat("cmd.jcg?cmd=save;restartWireless&nvramType=rt2860").getBytes(), 1);
                            } else {
                                dismissWaittingDialog();
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 4:
                            dismissWaittingDialog();
                            if (result.equals("0")) {

                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();

                                // The label is set from toSetChannel here instead of being re-read
                                // as in type 2; "0" shows the automatic text.
                                if (toSetChannel.equals("0"))
                                    ((TextView) view.findViewById(R.id.tv_channel)).setText(getString(R.string.RCV_auto));
                                else
                                    ((TextView) view.findViewById(R.id.tv_channel)).setText(toSetChannel);
                            } else
                                Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();

                            // The step returns to 2, so a later reply arriving without a new save
                            // press is parsed as a channel reply. Pressing save sets it to 3
                            // again.
                            pptunCount = 2;
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the task held in the field is cancelled; tasks kept in locals by loginRouter,
        // sendChannel and sendSave are not reached here.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is detached before cancelling, so a late result is not passed to this
        // fragment's handler once its view is gone.
        if (task != null && !task.isCancelled()) {
            task.setOnFinishListener(null);
            task.cancel(true);
        }
        // Tearing down this view also closes the hosting activity.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If onDestroyView already cancelled the task, isCancelled() is true and this block is
        // skipped.
        if (task != null && !task.isCancelled()) {
            task.setOnFinishListener(null);
            task.cancel(true);
        }
        getActivity().finish();
    }

    /**
     * view initialization
     */
    private void init() {

        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_wifi_channel));

        // The settings icon, the back arrow and the automatic-channel row all route to onClick.
        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setOnClickListener(this);

        (view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);

        (view.findViewById(R.id.rl_smart_channel)).setOnClickListener(this);

        // Shown over the list in automatic mode, together with disabling the list.
        mask = (ImageView) view.findViewById(R.id.mask);

        listView = (ListView) view.findViewById(R.id.listView);

        // The five stars show the current channel's level from convertLevel: level n fills the
        // first n with the first star image.
        img_star1 = (ImageView) view.findViewById(R.id.img_star1);
        img_star2 = (ImageView) view.findViewById(R.id.img_star2);
        img_star3 = (ImageView) view.findViewById(R.id.img_star3);
        img_star4 = (ImageView) view.findViewById(R.id.img_star4);
        img_star5 = (ImageView) view.findViewById(R.id.img_star5);

        btn_smart_channel_dot = (ImageView) view.findViewById(R.id.btn_smart_channel_dot);
    }

    /**
     * login route
     */
    private void loginRouter() {
        // A local task, so the field is left for the reads that follow.
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    // 移除"\n"
                    String s = result.replaceAll("\n", "");
                    // After a "0" login reply the three reads start together. Each reassigns the
                    // task field, which ends up holding the last one, the channel read.
                    if (s.equals("0")) {

                        getConnectSSID();
                        getWiFiChannelItem();
                        getConnectChannel();

                    } else if (s.equals("2")) {
                        // A "2" login reply only closes the dialog; no toast is shown and no read
                        // is made.
                        dismissWaittingDialog();
                    }
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The password is URI-encoded so characters such as & or = cannot break the query string.
        task.execute(ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD)));
    }

    /**
     * get current ssid
     */
    private void getConnectSSID() {
        task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    // 移除"\n"
                    String s = result.replaceAll("\n", "");
                    // The "2" check uses the trimmed text, but the raw reply is passed on;
                    // setConnectSSID strips newlines itself.
                    if (!s.equals("2")) {
                        setConnectSSID(result);
                    }
                } else if (ex instanceof ConnectException) {
                    // Connection refused, timeout and any other exception all end the same way for
                    // the user: the dialog closes and a failure toast appears.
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
        task.execute(ip, "get.jcg?getType=1&nvramType=rt2860&names=SSID1");
    }

    /**
     * setting current ssid
     */
    private void setConnectSSID(String result) {
        // Takes the part after the first "="; for example "SSID1=HomeNet\n" gives "HomeNet". The
        // reply must contain "=", or indexing [1] throws.
        String s = result.split("=")[1].replaceAll("\n", "");
        ((TextView) view.findViewById(R.id.tv_wifi_name)).setText(s);
    }

    /**
     * get current channel
     */
    private void getConnectChannel() {
        task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {
                    // No "2" check here; setConnectChannel handles that case and shows the failure
                    // toast itself.
                    setConnectChannel(result);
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
        task.execute(ip, "get.jcg?getType=1&nvramType=rt2860&names=Channel");
    }

    /**
     * setting current channel
     */
    private void setConnectChannel(String result) {
        // The trimmed copy is used only for the "2" test; the value itself is split from the raw
        // reply. For example, "Channel=6\n" gives "6".
        String s = result.replaceAll("\n", "");
        if (!s.equals("2")) {

            String[] nameValue = result.split("=");
            s = nameValue[1].replaceAll("\n", "");
            // Storing the current channel here lets the save button resend it unchanged, even
            // before the user picks a row.
            toSetChannel = s;

            // "0" is automatic mode: the label shows the automatic text, all five stars take the
            // first image, and the list is masked and disabled.
            if (s.equals("0")) {
                s = getString(R.string.RCV_auto);

                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                img_star2.setImageResource(R.drawable.wifi_channel_star1);
                img_star3.setImageResource(R.drawable.wifi_channel_star1);
                img_star4.setImageResource(R.drawable.wifi_channel_star1);
                img_star5.setImageResource(R.drawable.wifi_channel_star1);

                mask.setVisibility(View.VISIBLE);
                listView.setClickable(false);
                listView.setEnabled(false);

            } else {
                mask.setVisibility(View.INVISIBLE);
                listView.setClickable(true);
                listView.setEnabled(true);

                // Manual mode: all stars are first reset to the second image, so only the matched
                // row's level below fills them again.
                btn_smart_channel_dot.setImageResource(R.drawable.wifi_channel_unselet);
                for (ImageView star : new ImageView[]{img_star1, img_star2, img_star3, img_star4, img_star5})
                    star.setImageResource(R.drawable.wifi_channel_star2);

                // Finds the row whose channel equals the router's channel. If none matches, for
                // example when the survey left the list empty, no row is marked and no star is
                // filled.
                for (int i = 0; i < wifiChannelList.size(); i++) {
                    if (Integer.parseInt(s) == Integer.parseInt(wifiChannelList.get(i).get("channel").toString())) {
                        int level = Integer.parseInt(wifiChannelList.get(i).get("channelLevel").toString());
                        wifiChannelList.get(i).put("isSelected", 1);
                        preItem = i;

                        // Level n fills the first n stars; for example, level 3 fills stars 1 to 3
                        // and leaves 4 and 5 as reset above.
                        switch (level) {
                            case 1:
                                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                                break;
                            case 2:
                                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                                img_star2.setImageResource(R.drawable.wifi_channel_star1);
                                break;
                            case 3:
                                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                                img_star2.setImageResource(R.drawable.wifi_channel_star1);
                                img_star3.setImageResource(R.drawable.wifi_channel_star1);
                                break;
                            case 4:
                                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                                img_star2.setImageResource(R.drawable.wifi_channel_star1);
                                img_star3.setImageResource(R.drawable.wifi_channel_star1);
                                img_star4.setImageResource(R.drawable.wifi_channel_star1);
                                break;
                            case 5:
                                img_star1.setImageResource(R.drawable.wifi_channel_star1);
                                img_star2.setImageResource(R.drawable.wifi_channel_star1);
                                img_star3.setImageResource(R.drawable.wifi_channel_star1);
                                img_star4.setImageResource(R.drawable.wifi_channel_star1);
                                img_star5.setImageResource(R.drawable.wifi_channel_star1);
                                break;
                        }
                    }
                }
            }

            ((TextView) view.findViewById(R.id.tv_channel)).setText(s);

            // Rebuilding the adapter here makes the "isSelected" mark set above visible.
            setListView();

            dismissWaittingDialog();
        } else {
            dismissWaittingDialog();
            Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * get signal rate in 1-13
     */
    private void getWiFiChannelItem() {
        task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {

                    // 移除"\n"
                    String s = result.replaceAll("\n", "");
                    if (!s.equals("2")) {
                        setWiFiChannelItem(result);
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
        task.execute(ip, "getWlanSiteSurveyAjax?ra0");
    }

    /**
     * Settings  signal rate in 1-13
     */
    private void setWiFiChannelItem(String result) {
        // One counter per channel 1 to 13, at index channel - 1.
        final int[] channel = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Each surveyed network takes 10 consecutive lines, and the first of those lines is its
        // channel number.
        final int size = 10;
        String[] lines = result.split("\n");
        // Integer division drops any trailing partial record; for example, 25 lines give 2
        // records, whose channels are read from lines[0] and lines[10].
        for (int i = 0; i < lines.length / size; i++) {
            int c = Integer.parseInt(lines[i * size + 0]);
            // Channels outside 1 to 13 are not counted.
            if (c > 0 && c <= 13) {
                channel[c - 1]++;
            }
        }

        // A new list replaces the old one, so adapters built earlier keep the previous list until
        // setListView builds a new adapter.
        wifiChannelList = new ArrayList<>();
        for (int i = 0; i < channel.length; i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("channel", (i + 1));
            hashMap.put("channelLevel", convertLevel(channel[i]));
            hashMap.put("isSelected", 0);
            wifiChannelList.add(hashMap);
        }
    }

    private void setWiFiChannelItemInPPtun(String result) {
        // A "2" reply leaves the previous wifiChannelList in place.
        if(result.equals("2"))
            return;

        final int[] channel = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // "".split("\n") yields one empty string, which Integer.parseInt would reject. An empty
        // reply therefore gives zero records, every count stays 0, and every channel gets level 5.
        String[] lines = result.isEmpty() ? new String[0] : result.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // In this reply each line is one network, with ';'-separated fields whose first field
            // is the channel, for example "6;...".
            String[] fields = lines[i].split(";");
            int c = Integer.parseInt(fields[0]);
            if (c > 0 && c <= 13) {
                channel[c - 1]++;
            }
        }

        wifiChannelList = new ArrayList<>();
        for (int i = 0; i < channel.length; i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("channel", (i + 1));
            hashMap.put("channelLevel", convertLevel(channel[i]));
            hashMap.put("isSelected", 0);
            wifiChannelList.add(hashMap);
        }
    }

    /**
     * 設定ListView
     */
    private void setListView() {
        // A no-op if the dialog is already closed, because dismissWaittingDialog checks isShowing.
        dismissWaittingDialog();
        // A new adapter is bound to the current wifiChannelList each time, since that field may
        // have been replaced by a new list.
        adapter = new WiFiChannelListAdapter(getContext(), wifiChannelList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the single selection mark from the previous row to the tapped one. Because
                // preItem starts at 0, the first tap clears row 0, which is harmless.
                wifiChannelList.get(preItem).put("isSelected", 0);
                wifiChannelList.get(position).put("isSelected", 1);
                preItem = position;
                // Row i holds channel i + 1, so tapping the fourth row stores "4" for the next
                // save.
                toSetChannel = wifiChannelList.get(position).get("channel").toString();

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 轉換等級
     */
    private int convertLevel(int count) {
        final int LEVEL_1 = 1;
        final int LEVEL_2 = 2;
        final int LEVEL_3 = 3;
        final int LEVEL_4 = 4;
        final int LEVEL_5 = 5;

        int level;
        // Fewer networks on a channel give more stars. Counts 0–1 give level 5, 2–3 level 4, 4–5
        // level 3 and 6–7 level 2; for example, 3 networks give level 4.
        switch (count) {
            case 0:
            case 1:
                level = LEVEL_5;
                break;
            case 2:
            case 3:
                level = LEVEL_4;
                break;
            case 4:
            case 5:
                level = LEVEL_3;
                break;
            case 6:
            case 7:
                level = LEVEL_2;
                break;
            // Any count from 8 up, and any negative count, gives level 1.
            default:
                level = LEVEL_1;
                break;
        }

        return level;
    }

    /**
     * send Channel setting router
     */
    private void sendChannel(String ch) {
        // ch is appended unencoded; "0" requests automatic mode.
        String s = "set.jcg?nvramType=rt2860&Channel=".concat(ch);
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;
                if (ex == null) {

                    // 移除"\n"
                    String s = result.replaceAll("\n", "");
                    // Any reply other than "2" moves on to the save step; the dialog stays up
                    // until sendSave finishes.
                    if (!s.equals("2")) {
                        sendSave();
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
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, s);

    }

    /**
     * 儲存並重新連線
     */
    private void sendSave() {
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception ex) {
                if (getActivity() == null) return;

                // The dialog is closed before the outcome is checked. The later dismiss calls in
                // the error branches are then no-ops.
                dismissWaittingDialog();

                if (ex == null) {
                    // 移除"\n"
                    String s = result.replaceAll("\n", "");
                    if (s.equals("0")) {
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();

                        // The channel is re-read so that the label, stars, mask and row mark
                        // reflect what the router now reports. That read shows no dialog of its
                        // own.
                        getConnectChannel();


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
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "cmd.jcg?cmd=save;restartWireless&nvramType=rt2860");
    }

    private void showWaitingDialog() {
        // Closes any dialog still showing, so a repeated call never leaves an earlier dialog open
        // that nothing can dismiss.
        dismissWaittingDialog();
        waitingDialog = new ShowWaitingDialog(getContext());
        // The user cannot close it; only dismissWaittingDialog does, after a reply or failure.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        // The isShowing check makes repeated calls harmless, which matters because several reply
        // paths call this method more than once.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Going back ends the hosting activity; onDestroyView then cancels any pending task.
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;

            case R.id.ibnActionBarSettings:
                // No channel read or picked yet: there is nothing to save.
                if (toSetChannel.equals("")) break;
                showWaitingDialog();

                if (AppConfig.NOW_CONNECT_TYPE == 1) {
                    // The step is set before the write, so the set reply is handled by step 3,
                    // which then sends save and restart.
                    pptunCount = 3;
                    AppConfig.m_Con.Write(AppConfig.pptunID,
                            "http://router.example/goform/".concat("set.jcg?nvramType=rt2860&Channel=".concat(toSetChannel)).getBytes(), 1);
                } else if (AppConfig.NOW_CONNECT_TYPE == 2) {
                    // The type 2 chain is sendChannel, then sendSave, then getConnectChannel.
                    sendChannel(toSetChannel);
                }
                break;

            case R.id.rl_smart_channel:
                // The list's clickable state doubles as the mode flag: clickable means manual, so
                // this press switches to automatic.
                if (listView.isClickable()) {
                    btn_smart_channel_dot.setImageResource(R.drawable.wifi_channel_seleted);

                    // This needs a filled wifiChannelList, since preItem is used as an index into
                    // it.
                    wifiChannelList.get(preItem).put("isSelected", 0);
                    toSetChannel = "0";
                    // Rebuilt so the cleared mark disappears; the mask and disabled state then
                    // block picks while in automatic mode.
                    setListView();

                    mask.setVisibility(View.VISIBLE);
                    listView.setClickable(false);
                    listView.setEnabled(false);
                } else {
                    // Leaving automatic mode only unmasks the list. toSetChannel stays "0" and no
                    // row is marked until the user taps one.
                    btn_smart_channel_dot.setImageResource(R.drawable.wifi_channel_unselet);

                    mask.setVisibility(View.INVISIBLE);
                    listView.setClickable(true);
                    listView.setEnabled(true);
                }

                break;

            default:
                break;
        }
    }
}
