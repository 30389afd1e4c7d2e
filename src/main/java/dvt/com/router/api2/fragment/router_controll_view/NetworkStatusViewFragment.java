/*
 * Shows a router's network status (connection time, uptime, LAN and WAN MAC and IP, default
 * gateway, DNS) on one screen, fetching each value in one of two ways chosen by
 * AppConfig.NOW_CONNECT_TYPE. In mode 1 it registers a listener on AppConfig.pptunListener and
 * sends requests through AppConfig.m_Con one at a time, each reply triggering the next, with
 * pptunCount tracking the step. In mode 2 it logs in with a ConnectTask against the gateway IP
 * and, once the reply is "0", fires eight independent ConnectTasks whose callbacks fill their own
 * fields. Both paths end in the same set* methods, which parse a reply and write it into a
 * TextView of the inflated layout.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Handles the back arrow click itself, so the fragment is registered as that view's
 * OnClickListener.
 */
public class NetworkStatusViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view kept from onViewCreated; every set* method looks up its TextView through it, so
     * none of them may run before onViewCreated assigns it.
     */
    private View view=null;
    /**
     * Gateway address read from WifiTools when the view is created; it is the target of every
     * ConnectTask in mode 2 and stays null if there was no activity at that point.
     */
    private String ip=null;

    /**
     * Takes no arguments: the fragment reads everything it needs from AppConfig and WifiTools
     * instead of a Bundle.
     */
    public static NetworkStatusViewFragment newInstance() {
        return new NetworkStatusViewFragment();
    }

    public NetworkStatusViewFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_network_status_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored before init() because init and every callback reach their views through this
        // field.
        this.view=view;
        // Without an activity neither WifiTools nor getString can be used, so the fragment stays
        // blank and no request is sent.
        if(getActivity()!=null) {
            WifiTools wifiTools = WifiTools.build(getActivity());
            ip=wifiTools.getGatewayIP();
            init();
        }
    }


    /**
     * Sets the header texts, hides the settings icon, wires the back arrow, then starts loading
     * for the current connection mode; any mode value other than 1 or 2 leaves the status fields
     * as laid out.
     */
    private void init(){


        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_network_status));

        TextView tv_second_title = (TextView) view.findViewById(R.id.tv_second_title);
        tv_second_title.setText(getString(R.string.RCV_network_status));

        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);

        ImageView ibnActionBarArrowLeft = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);

        // The listener is registered before the first write so the reply to it is not missed; this
        // first request asks for the WAN up time, which pptunCount step 0 expects.
        if(AppConfig.NOW_CONNECT_TYPE==1){
            getPPtunListener();
            String url="http://device.example/goform/"+"getWanUpTimeAjax";
            AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
        }


        else if(AppConfig.NOW_CONNECT_TYPE==2) {
            // Mode 2 logs in first; all field requests are issued only from the login callback.
            loginRouter();
        }

    }
    /**
     * Step of the mode-1 request chain: a value of n means n replies have been handled, so the
     * next reply belongs to request n. It starts at 0 once per instance; init() does not reset it.
     */
    private int pptunCount=0;
    /**
     * Each event-4 reply is dispatched by pptunCount: the handler advances the counter, shows the
     * reply, then writes the next URL, so the request order and the case order must match.
     * Example: after the up-time reply at step 0 the counter becomes 1 and the system up-time URL
     * is sent; its reply lands in case 1 and goes to setOpenTime.
     */
    private void getPPtunListener(){
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String data) {
                switch (event)
                {
                    // Events other than 4 are ignored.
                    case 4:
                        // Each answer triggers the next request in the chain
                        switch (pptunCount)
                        {
                            case 0:
                                pptunCount=1;
                                setConnectTime(data);
                                String url="http://device.example/goform/"+"getSysInfoAjax?upTime";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;

                            case 1:
                                pptunCount=2;
                                setOpenTime(data);
                                url="http://device.example/goform/"+"getSysInfoAjax?lanMacAddr";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;

                            case 2:
                                pptunCount=3;
                                setLanMAC(data);
                                // The mode-1 LAN IP URL also names the nvram type, unlike the
                                // mode-2 one; setLanIP strips the "lan_ipaddr=" prefix either way.
                                url="http://device.example/goform/"+"get.jcg?getType=1&nvramType=rt2860&names=lan_ipaddr";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;

                            case 3:
                                pptunCount=4;
                                setLanIP(data);
                                url="http://device.example/goform/"+"getSysInfoAjax?wanMacAddr";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;

                            case 4:
                                pptunCount=5;
                                setWanMAC(data);
                                url="http://device.example/goform/"+"getWanIpAjax";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;
                            case 5:
                                pptunCount=6;
                                setWanIP(data);
                                url="http://device.example/goform/"+"getSysGatewayAjax";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;
                            case 6:
                                pptunCount=7;
                                setDefalutGateway(data);
                                url="http://device.example/goform/"+"getSysDnsAjax?0";
                                AppConfig.m_Con.Write(AppConfig.pptunID,url.getBytes(),1);
                                break;
                            // Last step: the DNS reply is shown and nothing further is sent; the
                            // counter stays at 7, so any later event-4 reply also goes to
                            // setDnsServer.
                            case 7:
                                setDnsServer(data);
                                break;
                        }
                        break;
                }
            }
        });
    }
    /**
     * Sends the login request with the stored password and, on reply "0", starts all eight field
     * requests at once; they may complete in any order since each writes only its own view.
     */
    private void loginRouter(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // Callbacks can arrive after the fragment has been detached; getString and
                // getContext need an attached fragment, so such replies are dropped.
                if(getActivity()==null) return;
                if (e == null){
                    // Newlines are stripped before the exact comparisons below, so "0\n" counts as
                    // "0".
                    String str = result.replaceAll("\n","");
                    if (str.equals("0")){
                        getConnectTime();
                        getOpenTime();
                        getLanMAC();
                        getLanIP();
                        getWanMAC();
                        getWanIP();
                        getDefalutGateway();
                        getDnsServer();
                    }else if (str.equals("2")){
                        dismissWaittingDialog();
                    }
                }else{
                    // On any exception the dialog is closed and a failure toast shown; no field is
                    // requested.
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The password is URL-encoded so characters such as & or = in it cannot break the query
        // string; the user name is fixed in the URL.
        task.execute(ip, "login.jcg?Login=admin&Password=" + Uri.encode(AppConfig.NOW_PASSWORD));
    }

    /**
     * 获取连接时间
     */
    private void getConnectTime(){
        // Requests the WAN up time; the other getters below follow the same pattern with a
        // different path and setter.
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n","");
                    // A reply of "2" is not shown; anything else goes to setConnectTime, which
                    // ignores text that is not a number.
                    if (!str.equals("2"))
                        setConnectTime(str);
                }else{
                    // Connection refusal and timeout show the same failure toast;
                    // IllegalStateException cancels the task without a message, and any other
                    // exception is ignored.
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "getWanUpTimeAjax");
    }

    /**
     * 设置连接时间
     */
    private void setConnectTime(String str){
        // The reply is a count of seconds shown as days, hours and minutes, dropping leftover
        // seconds. Example: "90061" gives 1 day (90061/86400), 3661 left, so 1 hour, 61 left, so 1
        // minute.
        try {
            // Trimmed first so surrounding spaces in a mode-1 reply do not fail parsing; a
            // non-numeric reply throws NumberFormatException, which the catch logs, leaving the
            // field unchanged.
            long time = Long.parseLong(str.trim());
            int day = (int) time/86400;
            int hour = (int) (time % 86400)/3600;
            int minute = (int) ((time % 86400)%3600)/60;
            // Checked because getString throws when the fragment is detached, and this method is
            // also reached from the mode-1 listener, which has no such check of its own.
            if(getActivity()!=null) {
                String text = day + getString(R.string.HV_day) + hour + getString(R.string.HV_hour) + minute + getString(R.string.HV_minute);
                TextView tv_connect_time = (TextView) view.findViewById(R.id.tv_connect_time);
                tv_connect_time.setText(text);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取开机时间
     */
    private void getOpenTime(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n","");
                    if (!str.equals("2"))
                        setOpenTime(str);
                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "getSysInfoAjax?upTime");
    }

    /**
     * 设置开机时间
     */
    private void setOpenTime(String str){
        try {

            // Same day, hour and minute split as setConnectTime; the text is parsed as given, so
            // any surrounding whitespace makes parsing fail, the exception is logged and the field
            // keeps its old text.
            long time = Long.parseLong(str);
            int day = (int) time/86400;
            int hour = (int) (time % 86400)/3600;
            int minute = (int) ((time % 86400)%3600)/60;
            String text = day + getString(R.string.HV_day) + hour + getString(R.string.HV_hour) + minute + getString(R.string.HV_minute);
            TextView tv_open_time = (TextView) view.findViewById(R.id.tv_open_time);
            tv_open_time.setText(text);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取LanMAC
     */
    private void getLanMAC(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n","");
                    if (!str.equals("2"))
                        setLanMAC(str);
                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        // The reply is expected as a run of hex digits, which setLanMAC groups into pairs.
        task.execute(ip, "getSysInfoAjax?lanMacAddr");
    }

    /**
     * 设置LanMAC
     */
    private void setLanMAC(String str){
        // Reads the first 12 characters as six two-character groups joined by colons and
        // upper-cased, e.g. "001122aabbcc" becomes "00:11:22:AA:BB:CC". Input shorter than 12
        // characters throws StringIndexOutOfBoundsException, which is not caught here; characters
        // past the twelfth are dropped.
        String mac = "";
        for (int i=0;i<12;){
            mac += str.substring(i,i+2) + ":";
            i+=2;
        }
        // Cuts the trailing colon added after the last pair.
        mac = mac.substring(0,mac.lastIndexOf(":")).toUpperCase();
        TextView tv_lan_mac = (TextView) view.findViewById(R.id.tv_lan_mac);
        tv_lan_mac.setText(mac);

    }

    /**
     * 获取Lan IP
     */
    private void getLanIP(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n","");
                    if (!str.equals("2"))
                        setLanIP(str);
                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "get.jcg?getType=1&names=lan_ipaddr");
    }

    /**
     * 设置Lan IP
     */
    private void setLanIP(String lan_ip){
        // Removes the "lan_ipaddr=" key and any newline so only the address is shown; a reply
        // without the key is shown as it is.
        lan_ip = lan_ip.replaceAll("lan_ipaddr=","").replaceAll("\n","");
        TextView tv_lan_ip = (TextView) view.findViewById(R.id.tv_lan_ip);
        tv_lan_ip.setText(lan_ip);
    }

    /**
     * 获取WanMAC
     */
    private void getWanMAC(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n","");
                    if (!str.equals("2"))
                        setWanMAC(str);
                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "getSysInfoAjax?wanMacAddr");
    }

    /**
     * 设置WanMAC
     */
    private void setWanMAC(String str){
        // Same pairing as setLanMAC, e.g. "a0b1c2d3e4f5" becomes "A0:B1:C2:D3:E4:F5", with the
        // same 12-character requirement.
        String mac = "";
        for (int i=0;i<12;){
            mac += str.substring(i,i+2) + ":";
            i+=2;
        }
        mac = mac.substring(0,mac.lastIndexOf(":")).toUpperCase();
        TextView tv_wan_mac = (TextView) view.findViewById(R.id.tv_wan_mac);
        tv_wan_mac.setText(mac);

    }

    /**
     * 获取Wan IP
     */
    private void getWanIP(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n", "");
                    // Unlike the MAC and up-time getters there is no "2" check here: the reply
                    // goes straight to setWanIP, which filters its own placeholder values.
                    setWanIP(str);

                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "getWanIpAjax");
    }

    /**
     * 设置Wan IP
     */
    private void setWanIP(String wan_ip){
        if (!wan_ip.equals("-1") && !wan_ip.equals("0.0.0.0")){
            TextView tv_wan_ip = (TextView) view.findViewById(R.id.tv_wan_ip);
            tv_wan_ip.setText(wan_ip);
        }
    }

    /**
     * 获取默认网关
     */
    private void getDefalutGateway(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n", "");
                    setDefalutGateway(str);

                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(ip, "getSysGatewayAjax");
    }

    /**
     * 设置默认网关
     */
    private void setDefalutGateway(String defalutGateway){

        if (!defalutGateway.equals("-1") && !defalutGateway.equals("0.0.0.0")){
            TextView tv_default_gateway = (TextView) view.findViewById(R.id.tv_default_gateway);
            tv_default_gateway.setText(defalutGateway);
        }
    }

    /**
     * 获取DNS服务器
     */
    private void getDnsServer(){
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(getActivity()==null) return;
                if (e == null){
                    String str = result.replaceAll("\n", "");
                    setDnsServer(str);

                }else{
                    if (e instanceof ConnectException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if (e instanceof SocketTimeoutException){
                        Toast.makeText(getContext(), getString(R.string.fail),
                                Toast.LENGTH_SHORT).show();
                    }else if(e instanceof IllegalStateException) {
                        task.cancel(true);
                    }
                }
            }
        });
        // The mode-2 DNS request carries no index suffix, while mode 1 sends "getSysDnsAjax?0".
        task.execute(ip, "getSysDnsAjax");
    }

    /**
     * 设置DNS服务器
     */
    private void setDnsServer(String dns_server){
        // Same filter as setWanIP and setDefalutGateway.
        if (!dns_server.equals("-1") && !dns_server.equals("0.0.0.0")){
            TextView tv_dns_server = (TextView) view.findViewById(R.id.tv_dns_server);
            tv_dns_server.setText(dns_server);
        }
    }

    /**
     * Dialog created by showWaittingDialog; held in a field so dismissWaittingDialog can close it
     * later.
     */
    private Dialog waitingDialog;
    private void showWaittingDialog(){
        // Any dialog still up is closed first, so at most one waiting dialog is showing.
        dismissWaittingDialog();
        waitingDialog = new ShowWaitingDialog(getContext());
        // Neither the back key nor an outside touch closes it; only dismissWaittingDialog does.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog(){
        // Does nothing when no dialog was created or it is already closed.
        if (waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The back arrow closes the whole host activity, not just this fragment.
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
        }
    }
}
