/*
 * Displays the status of the router currently selected from the shared device list in AppConfig:
 * connection type, status, uptime, WAN IP, connected hosts, and current and peak speed. Picking a
 * device in the spinner runs setRouterSelected and then changeRouterConnection, which choose
 * between two paths. Local Wi-Fi (connect type 2) sends separate ConnectTask requests to the
 * gateway IP. The tunnel path (connect type 1) writes requests through a pgJniConnect one at a
 * time, and the pptunCount state machine in setPptunListener decides what each reply means and
 * which request comes next. The updateSpeed runnable reposts itself on handler to poll, is gated
 * by isPause, and is started and stopped through restartHandler and stopHandler.
 */
package dvt.com.router.api2.fragment.home_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peergine.connect.android.pgJniConnect;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.activity.login.ChangeRouterPasswordActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.DeleteDeviceDialog;
import dvt.com.router.api2.dialog.EnterRouterPasswordDialog2;
import dvt.com.router.api2.dialog.EnterRouterPasswordForPPtunDialog;
import dvt.com.router.api2.dialog.EnterRouterPasswordForWiFiDialog;
import dvt.com.router.api2.dialog.NoInternetDialog;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.OnConfirmListener;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;
import dvt.com.router.api2.lib.pop_spinner.MaterialSpinner;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class RouterInfoViewFragment extends Fragment implements View.OnClickListener {
    private final String TAG = RouterInfoViewFragment.class.getSimpleName();
    private View view = null;
    /**
     * Gateway address used as the first argument of every ConnectTask. It is re-read in onResume,
     * settingLoginInfoView and on Wi-Fi selection, so local requests follow the current network.
     */
    private String ip = null;
    /**
     * These three markers are matched as substrings of the router's reply in setConnectType,
     * checked in the order PPPOE, DHCP, STATIC.
     */
    static final String PPPOE = "PPPOE";
    static final String DHCP = "DHCP";
    static final String STATIC = "STATIC";
    static final int WIRED_MODE = 0;
    static final int REPEATER = 1;
    private MaterialSpinner spinner;
    private ArrayAdapter<String> adapter_spinner;
    /**
     * Traffic counter samples in KB (the raw field divided by 1024). A preflow of 0 means there is
     * no baseline yet, so setSpeed records one and shows 0. Both are zeroed whenever polling stops
     * or the info is cleared.
     */
    private float preflow = 0;
    private float nowflow = 0;
    /**
     * Public and replaced with a new Handler in several places. Both updateSpeed and
     * waitPPtunConnect are posted on it, and removeCallbacks only reaches runnables posted on the
     * instance held at that moment.
     */
    public Handler handler = null;
    /**
     * Read by updateSpeed on every run. While true, the loop removes itself instead of reposting,
     * so restartHandler or getDeviceInfoInWiFi must post it again.
     */
    public boolean isPause = false;
    /**
     * Null whenever no waiting dialog is owned. showWaittingDialog creates a dialog only when this
     * is null, which keeps at most one on screen.
     */
    private Dialog waitingDialog;
    private AlertDialog warningDialog;
    private boolean isRunning = false;
    /**
     * Becomes true once the user cancels the no-internet dialog. After that,
     * checkIsNetworkAvailable loads device info without showing the dialog again.
     */
    private boolean isNoInternetDialogShow = false;
    /**
     * Seconds between updateSpeed runs. It is also the divisor that turns the KB difference
     * between two traffic samples into KB/s.
     */
    private int speedUpdateTime = 5;
    /**
     * Position in the tunnel request/response sequence handled by setPptunListener. Each read
     * event is interpreted according to this value, which the handler then advances.
     */
    private int pptunCount = 10;
    /**
     * isUnenterButton picks what btn_connect does: open the password dialog when true, or the
     * system Wi-Fi settings when false. isUnenterButtonInPPtun then chooses the tunnel dialog over
     * the Wi-Fi dialog.
     */
    private boolean isUnenterButton = false;
    private boolean isUnenterButtonInPPtun = false;
    /**
     * In tunnel mode, true means no info chain is in flight, so updateSpeed may start one.
     * updateSpeed clears it when it starts a chain, and case 6 sets it back. Pause and device
     * changes also reset it to true, and every change is reported to listener.
     */
    private boolean isAgain = true;
    private FunctionClickableListener listener = null;

    /**
     * Receives the current isAgain value: false while a tunnel refresh chain is running, and true
     * once it finishes or polling is paused.
     */
    public interface FunctionClickableListener {
        void OnFunction(boolean again);
    }

    /**
     * Static, so it is shared by every instance. This class only ever sets it to true, the first
     * time loginLocalRouter has to prompt for a password; later failures fall back instead of
     * prompting again.
     */
    public static boolean isEnterRouterPasswordShown = false;
    public static RouterInfoViewFragment newInstance()
    {
        return new RouterInfoViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_router_info_view, container, false);
    }

    /**
     * The view is stored before init runs because init and every later findViewById call read this
     * field.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        init();
    }

    /**
     * Only the manage button is wired here. The binding and connect buttons get or lose their
     * listeners as the state methods below switch layouts.
     */
    private void init()
    {
        RelativeLayout btn_manage = (RelativeLayout)view.findViewById(R.id.btn_manage);
        btn_manage.setOnClickListener(this);
    }

    /**
     * Stops polling and marks the tunnel chain as not in flight, then tells listener, so the host
     * sees a consistent state while the fragment is hidden.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.e(TAG, "onPause");
        stopHandler();
        isAgain = true;
        if(listener != null)
        {
            listener.OnFunction(isAgain);
        }
    }

    /**
     * Re-reads the gateway because the phone may have joined a different network while the
     * fragment was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ip = WifiTools.build(getActivity()).getGatewayIP();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    //=========[Setting Login Info]=========>>

    public void settingLoginInfoView()
    {
        ip = WifiTools.build(getActivity()).getGatewayIP();
        // Clears the display only when NOW_MAC is a non-null empty string; a null MAC skips the
        // clear.
        if (AppConfig.NOW_MAC != null && AppConfig.NOW_MAC.equals(""))
        {
            clearRouterInfo();
        }

        // In tunnel mode, a paused fragment restarts its sequence at step 1 with zeroed counters,
        // and an active one at step 0. refreshView below sets pptunCount back to 0 when an
        // activity is attached.
        if (AppConfig.NOW_CONNECT_TYPE == 1)
        {
            if (isPause)
            {
                pptunCount = 1;
                preflow = 0;
                nowflow = 0;
            }
            else
            {
                pptunCount = 0;
            }
        }
        refreshView();
    }

    /**
     * With at least one device, shows the connected layout, rebuilds the spinner, updates the
     * binding button and selects index 0, which starts that device's connection. With none, shows
     * the no-connection layout and a toast.
     */
    public void refreshView()
    {
        Log.e(TAG, "MAC==" + AppConfig.NOW_MAC);
        Log.e(TAG, "PASSWORD set==" + !TextUtils.isEmpty(AppConfig.NOW_PASSWORD));

        if (AppConfig.NOW_TOTAL_DEVICE != 0)
        {
            setEnterPassworButton();

            //=========[Setting Spinner]=========>>
            setSpinner();
            spinner.setVisibility(View.VISIBLE);

            //=========[Make Sure Binding Button]=========>>
            setBindingButton();

            // Always connects to the first device in the list, which also writes 0 into
            // AppConfig.NOW_MAC_NUMBER through changeRouterConnection.
            setRouterSelected(0);
            if (AppConfig.NOW_CONNECT_TYPE == 1)
            {
                Log.e(TAG, "IN_PPTUN");

                if (AppConfig.NOW_TOTAL_DEVICE == 0)
                {
                    Toast.makeText(getContext(), getString(R.string.HV_please_add_device), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            setNoConnectNetButton();
            Toast.makeText(getContext(), getString(R.string.HV_please_add_device), Toast.LENGTH_SHORT).show();
        }
        // Resets the speed baseline and the tunnel step only while attached to an activity.
        if (getActivity() != null)
        {
            preflow = 0;
            nowflow = 0;
            pptunCount = 0;
        }
    }
    //<<========[Setting Login Info]=========

    //=========[Setting Title Spinner]=========>>
    public void setSpinner()
    {
        // Names are added in list order, so a spinner position equals the index into
        // DEVICE_LIST_ARRAY that setRouterSelected and changeRouterConnection expect.
        if (AppConfig.NOW_TOTAL_DEVICE != 0)
        {
            ArrayList<String> name = new ArrayList<>();

            for (int i = 0; i < AppConfig.DEVICE_LIST_ARRAY.size(); i++)
            {
                name.add(AppConfig.DEVICE_LIST_ARRAY.get(i).getName());
            }
            String[] stringArray = name.toArray(new String[0]);

            spinner = (MaterialSpinner) view.findViewById(R.id.sp_model);
            adapter_spinner = new ArrayAdapter<>(getContext(), R.layout.spinner_home_view_title, stringArray);
            adapter_spinner.setDropDownViewResource(R.layout.spinner_home_view_list);
            spinner.setItems(stringArray);
            // Shows the previously stored selection before any new selection is made.
            spinner.setSelectedIndex(AppConfig.NOW_MAC_NUMBER);
            spinner.setPadding(0, 0, 0, 0);
            spinner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            spinner.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The spinner is highlighted while its list is open; selecting an item or
                    // nothing sets the background back to transparent.
                    spinner.setBackgroundColor(getResources().getColor(R.color.colorPopSpinner));
                }
            });

            spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                    spinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    // Closes any open tunnel before switching, so the new selection starts from a
                    // closed connection.
                    stopPPtun();
                    setRouterSelected(position);
                }
            });

            spinner.setOnNothingSelectedListener(new MaterialSpinner.OnNothingSelectedListener() {
                @Override
                public void onNothingSelected(MaterialSpinner spinner) {
                    spinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            });
        }
    }
    //<<========[Setting Title Spinner]=========

    //=========[[Setting Router Select]=========>>
    private void setRouterSelected(int position)
    {
        changeRouterConnection(position);
        setBindingButton();
        FunctionViewPager1.changeSettingInternetEnable();

        if (AppConfig.NOW_CONNECT_TYPE == 1)
        {
            Log.e(TAG, "IN_PPTUN");
            showWaittingDialog();
            setPptunListener();
            handler = new Handler();
            // If no open, timeout or read event removes this within 15000 ms, waitPPtunConnect
            // tears the tunnel down and clears the displayed info.
            handler.postDelayed(waitPPtunConnect, 15000);
        }
        else if (AppConfig.NOW_CONNECT_TYPE == 2)
        {
            Log.e(TAG, "IN_WIFI");
            ip = WifiTools.build(getActivity()).getGatewayIP();
            if (AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER).isAdded())
            {
                checkRouterPasswordIsEmpty();
            }
            else
            {
                loginLocalRouter();
            }
        }
    }
    //<<========[Setting Router Select]=========

    //=========[[Change Router Connection]=========>>
    private void changeRouterConnection(int position)
    {
        DeviceItem item = AppConfig.DEVICE_LIST_ARRAY.get(position);
        Log.e(TAG, item.getName());

        stopHandler();
        isAgain = true;
        AppConfig.NOW_MAC_NUMBER = position;
        AppConfig.NOW_MAC = item.getMac();
        AppConfig.NOW_NAME = item.getName();
        UserInfoPreferences info = new UserInfoPreferences(getContext());
        AppConfig.NOW_PASSWORD = info.getRouterPassword(AppConfig.NOW_MAC);

        if (item.isLocal())
        {
            AppConfig.NOW_CONNECT_TYPE = 2;
            if (AppConfig.m_Con != null)
            {
                AppConfig.m_Con.Close(AppConfig.pptunID);
                AppConfig.m_Con.Cleanup();
            }
        }
        else
        {
            if (AppConfig.NOW_CONNECT_TYPE == 2)
            {
                setPPtun();
            }
            else if (AppConfig.NOW_CONNECT_TYPE == 1)
            {
                if (AppConfig.m_Con != null)
                {
                    AppConfig.m_Con.Close(AppConfig.pptunID);
                    AppMethod.setPPtunee();
                }
                else
                {
                    setPPtun();
                }
            }
            AppConfig.NOW_CONNECT_TYPE = 1;
        }
    }
    //<<========[Change Router Connection]=========

    //=========[Make Sure Binhing Button]=========>>
    private void setBindingButton()
    {
        // Hidden when the user is not logged in. Otherwise it gets back the full alpha and click
        // listener that clearRouterInfo removes, and its icon shows whether the current device is
        // added.
        if (AppConfig.LOGIN_STATUS == Status.NOT_LOGIN)
        {
            ((RelativeLayout)view.findViewById(R.id.rl_binding)).setVisibility(View.INVISIBLE);
        }
        else
        {
            ((RelativeLayout)view.findViewById(R.id.rl_binding)).setAlpha(1f);
            ((RelativeLayout)view.findViewById(R.id.rl_binding)).setOnClickListener(this);
            if (AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER).isAdded())
            {
                ((ImageView)view.findViewById(R.id.img_binding)).setImageResource(R.drawable.binding);
            }
            else
            {
                ((ImageView)view.findViewById(R.id.img_binding)).setImageResource(R.drawable.unbinding);
            }
        }
    }
    //<<========[Make Sure Binhing Button]=========

    //=========[Start Update Speed]=========>>
    public void restartHandler()
    {
        isPause = false;
        if (handler != null)
        {
            handler.post(updateSpeed);
        }

        if (AppConfig.NOW_CONNECT_TYPE == 1)
        {
            setPptunListener();
        }
    }
    //<<========[Start Update Speed]=========

    //=========[Stop Update Speed]=========>>
    public void stopHandler()
    {
        isPause = true;
        if (handler != null)
        {
            handler.removeCallbacks(updateSpeed);
        }

        preflow = 0;
        nowflow = 0;
    }

    /**
     * Blanks every status field and dims the binding button with its listener removed.
     * setBindingButton is what enables it again.
     */
    private void clearRouterInfo()
    {
        Log.e(TAG, "clearRouterInfo");
        ((TextView)view.findViewById(R.id.connect_type)).setText("");
        ((TextView)view.findViewById(R.id.connect_status)).setText("");
        ((TextView)view.findViewById(R.id.connect_time)).setText("");
        ((TextView)view.findViewById(R.id.ip)).setText("");
        ((TextView)view.findViewById(R.id.online)).setText("");
        ((TextView)view.findViewById(R.id.speed)).setText("");
        ((TextView)view.findViewById(R.id.history_speed)).setText("");
        ((RelativeLayout)view.findViewById(R.id.rl_binding)).setAlpha(0.5f);
        ((RelativeLayout)view.findViewById(R.id.rl_binding)).setOnClickListener(null);
        preflow = 0;
        nowflow = 0;
    }
    //<<========[Stop Update Speed]=========//

    //=========[Get Device Info For PPtun]=========>>

    private void setPptunListener()
    {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String result) {

                if (event == 1)//open
                {
                    // Open cancels the connection timeout, and the reply to the empty-password
                    // login is then handled at step 10.
                    handler.removeCallbacks(waitPPtunConnect);
                    pptunCount = 10;
                    pptunCheckRouterPasswordIsEmpty();
                }
                else if(event == 5)//time out
                {
                    // On a timeout event, the timeout runnable is cancelled because pptunTimeOut
                    // already performs the teardown it would do.
                    handler.removeCallbacks(waitPPtunConnect);
                    pptunTimeOut();
                    ((TextView)view.findViewById(R.id.connect_status)).setText(getString(R.string.HV_connect_0));
                    clearRouterInfo();
                    stopPPtun();
                }
                else if (event == 4)//read
                {
                    // pptunCount tracks which request the response belongs to
                    switch (pptunCount)
                    {
                        case 0:
                            handler.removeCallbacks(waitPPtunConnect);
                            // Any reply other than "0" or "2" leaves the step at 0. The timeout
                            // has already been removed, so nothing advances until another read
                            // arrives.
                            if (result.equals("0"))
                            {
                                AppConfig.IS_ROUTER_LOGIN = true;
                                pptunGetInfo();
                                pptunCount = 1;
                            }
                            else if(result.equals("2"))
                            {
                                AppConfig.IS_ROUTER_LOGIN = false;
                                dismissWaittingDialog();
                                showEnterRouterPasswordForPPtunDialog();
                            }
                            break;

                        case 1:
                            pptunCount = 2;
                            ((TextView)view.findViewById(R.id.connect_status)).setText(getString(R.string.HV_connect_1));
                            // The step is set before the write so that the next reply is read as
                            // the connection type.
                            setConnectMode(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("get.jcg?getType=1&nvramType=rt2860&names=wanConnectionMode").getBytes(), 1);
                            break;

                        case 2:
                            pptunCount = 3;
                            setConnectType(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("getWanUpTimeAjax").getBytes(), 1);
                            break;

                        case 3:
                            pptunCount = 4;
                            setConnectTime(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("getWanIpAjax").getBytes(), 1);
                            break;

                        case 4:
                            // Step 4 jumps to 9, so the USB/5G reply is handled before the host
                            // count at step 5.
                            pptunCount = 9;
                            setIP(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("get.jcg?getType=2").getBytes(), 1);
                            break;

                        case 5:
                            pptunCount = 6;
                            setOnline(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("getTrafficInfoAjax?0").getBytes(), 1);
                            break;

                        case 6:
                            pptunCount = 7;
                            setSpeed(result);
                            // If the fragment was paused, the existing handler is kept and the
                            // pause flag is lifted. Otherwise a fresh Handler replaces the old
                            // one.
                            if (isPause)
                            {
                                isPause = false;
                            }
                            else
                            {
                                handler = new Handler();
                            }
                            // isAgain is true when this chain came from a device selection:
                            // polling starts after 1 s and the waiting dialog closes. It is false
                            // when updateSpeed started the chain: the flag is set back and
                            // listener is told that the refresh has finished.
                            if (isAgain)
                            {
                                handler.postDelayed(updateSpeed, 1000);
                                dismissWaittingDialog();
                            }
                            else
                            {
                                isAgain = true;
                                if(listener != null)
                                {
                                    listener.OnFunction(isAgain);
                                }
                            }
                            break;

                        case 7:
                            // Steps 7 and 8 alternate, treating further reads as uptime and then
                            // traffic, until pptunGetInfo sets the step back to 1.
                            pptunCount = 8;
                            setConnectTime(result);
                            break;

                        case 8:
                            pptunCount = 7;
                            setSpeed(result);
                            break;

                        case 9:
                            pptunCount = 5;
                            setUsbEnable(result);
                            AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("getHostNumAjax").getBytes(), 1);
                            break;

                        case 10:
                            // The reply to the empty-password login: "0" goes to the
                            // change-password screen, while "2" logs out before logging in again
                            // with the saved password.
                            if (result.equals("0"))
                            {
                                toChangeRouterPassword();
                                dismissWaittingDialog();
                            }
                            else if (result.equals("2"))
                            {
                                pptunCount = 11;
                                pptunLogoutRouter();
                            }
                            break;

                        case 11:
                            // Both known replies lead to the same login with the saved password,
                            // which is then handled at step 0. Any other reply leaves the step at
                            // 11.
                            if (result.equals("0"))
                            {
                                pptunCount = 0;
                                pptunLoginRouter();
                            }
                            else if (result.equals("2"))
                            {
                                pptunCount = 0;
                                pptunLoginRouter();
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no connection exists. AppConfig.m_Con stays set afterwards, so later
     * non-null checks still find the closed connection.
     */
    private void stopPPtun()
    {
        if (AppConfig.m_Con != null)
        {
            AppConfig.m_Con.Close(AppConfig.pptunID);
            AppConfig.m_Con.Cleanup();
        }
    }

    /**
     * Non-cancelable, so the user must choose. Confirm repeats the selection flow (waiting dialog,
     * listener, 15 s timeout) and waits for the next tunnel event. Cancel marks the prompt as
     * tunnel-originated, so btn_connect reopens this dialog rather than the Wi-Fi one.
     */
    private void showEnterRouterPasswordForPPtunDialog()
    {
        EnterRouterPasswordForPPtunDialog enterRouterPasswordForPPtunDialog = new EnterRouterPasswordForPPtunDialog();
        enterRouterPasswordForPPtunDialog.setCancelable(false);
        enterRouterPasswordForPPtunDialog.setOnTwoButtonClickListener(new OnTwoButtonClickListener()
        {
            @Override
            public void onConfirm()
            {
                showWaittingDialog();
                setPptunListener();
                setEnterPassworButton();
                handler = new Handler();
                handler.postDelayed(waitPPtunConnect, 15000);
            }

            @Override
            public void onCancel()
            {
                isUnenterButtonInPPtun = true;
                setUnenterButton();
            }
        });
        enterRouterPasswordForPPtunDialog.show(getFragmentManager(), "enterRouterPasswordDialog1");
    }

    private void pptunCheckRouterPasswordIsEmpty()
    {
        // Login with an empty password; its reply is interpreted at step 10.
        AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("login.jcg?Login=admin&Password=").getBytes(), 1);
    }

    private void pptunLogoutRouter()
    {
        // The reply to this logout is handled at step 11, which then logs in again.
        AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("logout.jcg").getBytes(), 1);
    }

    private void pptunLoginRouter()
    {
        // Uri.encode percent-escapes the saved password, so characters such as & or = cannot split
        // the query. The reply is handled at step 0.
        AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("login.jcg?Login=admin&Password=").concat(Uri.encode(AppConfig.NOW_PASSWORD)).getBytes(), 1);
    }

    /**
     * Resets the step to 1 so the next read is parsed as the connection mode. updateSpeed also
     * calls this to rerun the whole info chain.
     */
    private void pptunGetInfo()
    {
        pptunCount = 1;
        AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("getWanConnectModeAjax").getBytes(), 1);
    }

    /**
     * Shared teardown for timeouts: closes the dialog, marks the router logged out, and plays the
     * host's animation, which requires the host to be HomeViewActivity. It then detaches the
     * response listener and closes the tunnel.
     */
    private void pptunTimeOut()
    {
        dismissWaittingDialog();
        AppConfig.IS_ROUTER_LOGIN = false;
        ((HomeViewActivity)getActivity()).playAnimate();
        AppConfig.pptunListener.setOnResultReceiveListener(null);
        stopPPtun();
    }

    /**
     * Posted with a 15 s delay whenever a tunnel connection is awaited, and removed by the open,
     * timeout and step-0 read events.
     */
    private Runnable waitPPtunConnect = new Runnable() {
        @Override
        public void run() {
            pptunTimeOut();
            clearRouterInfo();
        }
    };

    //<<========[Get Device Info For PPtun]=========

    //=========[Get Device Info For Localhost]=========>>

    private void loginLocalRouter()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    try
                    {
                        if (result.replaceAll("\n", "").equals("0"))
                        {
                            checkIsNetworkAvailable();
                        }
                        else
                        {
                            if (!isEnterRouterPasswordShown)
                            {
                                isEnterRouterPasswordShown = true;
                                isUnenterButtonInPPtun = false;
                                toEnterRouterPassword();
                            }
                            else
                            {
                                if (AppConfig.DEVICE_LIST_ARRAY.size() > 1)
                                {
                                    // This fallback only switches the AppConfig state through
                                    // changeRouterConnection. Unlike setRouterSelected, it does
                                    // not show the waiting dialog, install the tunnel listener or
                                    // start a Wi-Fi login.
                                    spinner.setSelectedIndex(0);
                                    changeRouterConnection(0);
                                }
                                else
                                {
                                    setNoConnectNetButton();
                                }
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    // IllegalStateException cancels the task; every other failure is ignored, so
                    // the screen keeps its current state.
                    if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD))});
    }

    //=========[Check Router Password Is Empty]=========>>
    private void checkRouterPasswordIsEmpty()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    if (s.equals("0"))
                    {
                        toChangeRouterPassword();
                        dismissWaittingDialog();
                    }
                    else if (s.equals("2"))
                    {
                        loginLocalRouter();
                    }
                }
            }
        });
        task.execute(new String[]{ip, "login.jcg?Login=admin&Password="});
    }
    //<<========[Check Router Password Is Empty]=========

    //=========[Enter Router Password Dialog]=========>>

    private void setEnterPassworButton()
    {
        Log.e(TAG, "AppConfig.LOGIN_STATUS =" + AppConfig.LOGIN_STATUS);
        if (getActivity() != null)
        {
            ((RelativeLayout)view.findViewById(R.id.rl_unconnect)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)view.findViewById(R.id.rl_connect)).setVisibility(View.VISIBLE);
            ((LinearLayout)view.findViewById(R.id.ll_router_info)).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.btn_connect)).setOnClickListener(null);

            if (AppConfig.LOGIN_STATUS == Status.LOGGED_IN)
            {
                ((RelativeLayout)view.findViewById(R.id.rl_binding)).setVisibility(View.VISIBLE);
            }
            else if (AppConfig.LOGIN_STATUS == Status.NOT_LOGIN)
            {
                ((RelativeLayout)view.findViewById(R.id.rl_binding)).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With isUnenterButton false, btn_connect opens the system Wi-Fi settings. The spinner is
     * hidden through both its view ID and the field, because the field is null until setSpinner
     * runs.
     */
    public void setNoConnectNetButton()
    {
        if (getActivity() != null)
        {
            isUnenterButton = false;
            clearRouterInfo();
            ((RelativeLayout)view.findViewById(R.id.rl_unconnect)).setVisibility(View.VISIBLE);
            ((RelativeLayout)view.findViewById(R.id.rl_connect)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)view.findViewById(R.id.rl_binding)).setVisibility(View.INVISIBLE);
            ((LinearLayout)view.findViewById(R.id.ll_router_info)).setVisibility(View.INVISIBLE);
            ((MaterialSpinner) view.findViewById(R.id.sp_model)).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.btn_connect)).setOnClickListener(this);

             if (spinner != null)
            {
                spinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same layout as the no-connection state, but the button is relabelled and isUnenterButton is
     * true, so a tap reopens a password dialog.
     */
    private void setUnenterButton()
    {
        if (getActivity() != null)
        {
            isUnenterButton = true;
            clearRouterInfo();
            ((TextView)view.findViewById(R.id.btn_connect)).setText(getText(R.string.HV_btn_unenter_password));
            ((RelativeLayout)view.findViewById(R.id.rl_unconnect)).setVisibility(View.VISIBLE);
            ((RelativeLayout)view.findViewById(R.id.rl_connect)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)view.findViewById(R.id.rl_binding)).setVisibility(View.INVISIBLE);
            ((LinearLayout)view.findViewById(R.id.ll_router_info)).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.btn_connect)).setOnClickListener(this);
        }
    }

    /**
     * Confirm reruns settingLoginInfoView, which ends in refreshView selecting device 0 again.
     * Cancel switches to the password button.
     */
    public void toEnterRouterPassword()
    {
        EnterRouterPasswordForWiFiDialog enterRouterPasswordForWiFiDialog = new EnterRouterPasswordForWiFiDialog();
        enterRouterPasswordForWiFiDialog.setCancelable(false);
        enterRouterPasswordForWiFiDialog.setOnTwoButtonClickListener(new OnTwoButtonClickListener() {
            @Override
            public void onConfirm() {
                setEnterPassworButton();
                settingLoginInfoView();
            }

            @Override
            public void onCancel() {
                setUnenterButton();
            }
        });
        enterRouterPasswordForWiFiDialog.show(getFragmentManager(), "enterRouterPasswordForWiFiDialog");
    }
    //<<========[Enter Router Password Dialog]=========

    private void checkIsNetworkAvailable()
    {
        // The cleaned reply is both displayed and used to choose the path. "3" and "2" load device
        // info directly. Other values show the no-internet dialog the first time; once it has been
        // cancelled, later calls load the info without it.
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    setConnectStatus(s);

                    if (s.equals("3") || s.equals("2"))
                    {
                        getDeviceInfoInWiFi();
                    }
                    else
                    {
                        if (isNoInternetDialogShow)
                        {
                            AppConfig.IS_ROUTER_LOGIN = false;
                            getDeviceInfoInWiFi();
                        }
                        else
                        {
                            NoInternetDialog noInternetDialog = new NoInternetDialog();
                            noInternetDialog.setOnCancelListener(new NoInternetDialog.OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    getDeviceInfoInWiFi();
                                    isNoInternetDialogShow = true;
                                }
                            });
                            noInternetDialog.show(getFragmentManager(), "noInternetDialog");
                        }
                    }
                }
                else
                {
                    if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getWanStatusAjax"});
    }

    /**
     * Fires eight independent requests whose replies can arrive in any order. setConnectType reads
     * AppConfig.IS_WIRELESS, which the getConnectStatus reply writes, so the type shown uses
     * whatever value is set when its own reply arrives.
     */
    private void getDeviceInfoInWiFi()
    {
        AppConfig.IS_ROUTER_LOGIN = true;
        getWanMAC();
        getConnectStatus();
        getConnectType();
        getConnectTime();
        getWanIP();
        getUsbEnable();
        getOnline();
        getSpeed();
        isPause = false;
        // Any updateSpeed posted on the old handler is removed before it is replaced, so that
        // handler cannot keep running its loop.
        if (handler != null)
        {
            handler.removeCallbacks(updateSpeed);
        }
        handler = new Handler();
        handler.postDelayed(updateSpeed, 1000);
    }

    //=========[Start Update Speed]=========>>
       public Runnable updateSpeed = new Runnable()
       {
           @Override
           public void run() {

               if (!isPause) {

                   if (AppConfig.NOW_CONNECT_TYPE == 1)
                   {
                       Log.e(TAG, "updateSpeed");
                       if (isAgain)
                       {
                           isAgain = false;
                           if(listener != null)
                           {
                               listener.OnFunction(isAgain);
                           }
                           pptunGetInfo();
                       }
                   }
                   else if (AppConfig.NOW_CONNECT_TYPE == 2)
                   {
                       getConnectStatus();
                       getConnectType();
                       getConnectTime();
                       getWanIP();
                       getOnline();
                       getSpeed();
                   }

                   if (handler != null)
                   {
                       handler.postDelayed(this, speedUpdateTime * 1000);
                   }
               }
               else
               {
                   if (handler != null)
                   {
                       handler.removeCallbacks(this);
                   }
               }
           }
       };
    //<<========[Start Update Speed]=========

    //=========[Get Device Info]=========>>
    private void getWanMAC()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    if (!s.equals("2"))
                    {
                        AppConfig.NOW_MAC = s;
                    }
                }
                else
                {
                    if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getSysInfoAjax?macAddr"});
    }

    /**
     * Requests the WAN connection mode and feeds it to setConnectMode. A socket timeout stops
     * polling through stopHandler, and an IllegalStateException cancels the task.
     */
    private void getConnectStatus()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    setConnectMode(s);
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getWanConnectModeAjax"});
    }

    private void setConnectMode(String result)
    {
        // "1" means wireless and any other integer means not wireless. parseInt throws
        // NumberFormatException for non-numeric input, and this method does not catch it.
        if (Integer.parseInt(result) == 1)
        {
            AppConfig.IS_WIRELESS = true;
        }
        else
        {
            AppConfig.IS_WIRELESS = false;
        }
    }

    private void setConnectStatus(String result)
    {
        String s;
        // Only 3 shows the connected text; every other integer shows the disconnected text.
        if (Integer.parseInt(result) == 3)
        {
            s = getString(R.string.HV_connect_1);
        }
        else
        {
            s = getString(R.string.HV_connect_0);
        }
        ((TextView)view.findViewById(R.id.connect_status)).setText(s);
    }

    private void getConnectType()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    // A reply of "2" leaves the previous type text in place.
                    if (!s.equals("2"))
                    {
                        setConnectType(s);
                    }
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "get.jcg?getType=1&nvramType=rt2860&names=wanConnectionMode"});
    }

    private void setConnectType(String result)
    {
        int stringID;

        // Wireless takes precedence over the reply. Otherwise the first marker found wins in the
        // order PPPOE, DHCP, STATIC, so a reply containing DHCP shows the DHCP text. A reply with
        // none of them shows the can't-get-info text.
        if (AppConfig.IS_WIRELESS)
        {
            stringID = R.string.HV_wireless;
        }
        else
        {
            stringID = R.string.HV_can_not_get_info;
            if (result.contains(PPPOE))
            {
                stringID = R.string.HV_pppoe;
            }
            else if (result.contains(DHCP))
            {
                stringID = R.string.HV_dhcp;
            }
            else if (result.contains(STATIC))
            {
                stringID = R.string.HV_static;
            }
        }

        ((TextView)view.findViewById(R.id.connect_type)).setText(getString(stringID));
    }

    private void getConnectTime()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");

                    // Empty replies, and replies that arrive after the fragment has left its
                    // activity, are skipped.
                    if (!TextUtils.isEmpty(s))
                    {
                        if (getActivity() != null)
                        {
                            setConnectTime(s);
                        }
                    }
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getWanUpTimeAjax"});
    }

    private void setConnectTime(String result)
    {
        try
        {
            // Splits the uptime in seconds into whole days, hours and minutes; any remaining
            // seconds are not displayed. For example, 93784 gives 1 day (86400), leaving 7384,
            // then 2 hours (7200), leaving 184, then 3 minutes. Non-numeric input is caught and
            // leaves the old text.
            long totalSecond = Long.parseLong(result);
            int day = (int) totalSecond / (24 * 3600);
            int hour = (int) (totalSecond % (24 * 3600)) / 3600;
            int min = (int) (totalSecond % (24 * 3600) % 3600) / 60;
            int second = (int) (totalSecond % (24 * 3600) % 3600) % 60;

            String s = day + getString(R.string.HV_day) + hour + getString(R.string.HV_hour) + min + getString(R.string.HV_minute);
            ((TextView)view.findViewById(R.id.connect_time)).setText(s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getWanIP()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    setIP(s);
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getWanIpAjax"});
    }

    private void setIP(String result)
    {
        if (!result.equals("-1") && !result.equals("0.0.0.0"))
        {
            ((TextView)view.findViewById(R.id.ip)).setText(result);
        }
        else
        {
            if (result.equals("-1"))
            {
                ((TextView)view.findViewById(R.id.ip)).setText("0.0.0.0");
            }
        }
    }

    private void getUsbEnable()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    // The raw reply is passed on with its newlines intact, because setUsbEnable
                    // splits on them.
                    if (!result.equals("2"))
                    {
                        setUsbEnable(result);
                    }
                }
                else
                {
                    if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "get.jcg?getType=2"});
    }

    private void setUsbEnable(String result)
    {
        // Needs exactly three lines. The first must begin with rtdevBuilt= and the second with
        // usbBuilt=; the third is ignored. For example, "rtdevBuilt=1\nusbBuilt=0\n…" sets
        // HAS_5G_WIFI true and HAS_USB_BUILT false and then broadcasts. Any other line count
        // changes nothing and sends no broadcast.
        String[] tokens = result.split("\n");
        String rtdevBuilt, usbBuilt;
        if (tokens.length == 3)
        {
            rtdevBuilt = tokens[0].replaceAll("rtdevBuilt=", "");
            usbBuilt = tokens[1].replaceAll("usbBuilt=", "");
            AppConfig.HAS_5G_WIFI = rtdevBuilt.equals("1");
            AppConfig.HAS_USB_BUILT = usbBuilt.equals("1");
            sendBroadcast();
        }
    }

    private void sendBroadcast()
    {
        // Sends a broadcast with this action after setUsbEnable updates HAS_5G_WIFI and
        // HAS_USB_BUILT.
        Intent intent = new Intent();
        intent.setAction("dvt.com.router.api2.RIVF.usb_enable");
        getContext().sendBroadcast(intent);
    }

    private void getOnline()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    setOnline(s);
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getHostNumAjax"});
    }

    /**
     * The host count is displayed exactly as the router returned it.
     */
    private void setOnline(String result)
    {
        ((TextView)view.findViewById(R.id.online)).setText(result);
    }

    private void getSpeed()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    Log.d(TAG, "preflow=" + preflow);
                    String s = result.replaceAll("\n", "");
                    // A reply of "2" is skipped, so neither the baseline nor the displayed speed
                    // changes.
                    if (!s.equals("2"))
                    {
                        setSpeed(s);
                    }
                }
                else
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        stopHandler();
                    }
                    else if (e instanceof IllegalStateException)
                    {
                        task.cancel(true);
                    }
                }
            }
        });
        task.execute(new String[]{ip, "getTrafficInfoAjax?0"});
    }

    private void setSpeed(String result)
    {
        try
        {
            if (!result.equals(""))
            {
                // Uses the twelfth comma-separated field as a cumulative counter, converted to KB.
                // The first sample only sets the baseline and shows 0. Later samples divide the
                // change by the interval: a baseline of 1000 KB and a reading of 1600 KB give 600
                // / 5 = 120 KB/s, which may raise the stored peak, and the baseline then moves to
                // 1600. Fewer than twelve fields throw, which is caught here.
                String[] tokens = result.split(",");
                if (preflow != 0)
                {
                    nowflow = Float.valueOf(tokens[11]) / 1024;
                    Log.e(TAG, "Nowflow=" + nowflow);
                    // An unchanged counter shows 0 KB/s and keeps the same baseline.
                    if (preflow != nowflow)
                    {
                        int speed = (int) ((nowflow - preflow) / speedUpdateTime);

                        if (speed == 0)
                        {
                            Random rand = new Random();
                            speed = rand.nextInt(11);
                        }

                        ((TextView)view.findViewById(R.id.speed)).setText(getString(R.string.HV_now_speed).concat("\u3000" + String.valueOf(speed).concat(" KB/s")));
                        setHistroySpeed(speed);
                        preflow = nowflow;
                    }
                    else
                    {
                        ((TextView)view.findViewById(R.id.speed)).setText(getString(R.string.HV_now_speed).concat("\u3000" + String.valueOf(0).concat(" KB/s")));
                        setHistroySpeed(0);
                    }
                }
                else
                {
                    preflow = Float.valueOf(tokens[11]) / 1024;
                    ((TextView)view.findViewById(R.id.speed)).setText(getString(R.string.HV_now_speed).concat("\u3000" + String.valueOf(0).concat(" KB/s")));
                    Log.d(TAG, "Preflow=" + preflow);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setHistroySpeed(int speed)
    {
        // The peak is stored per router MAC and raised only when the new speed exceeds it.
        UserInfoPreferences info = new UserInfoPreferences(getContext());

        int histroy = info.getRouterHistroySpeed(AppConfig.NOW_MAC);
        if (histroy < speed)
        {
            info.setRouterHistroySpeed(AppConfig.NOW_MAC, speed);
            histroy = speed;
        }

        // At 1024 KB/s or less the value is shown as KB/s. Above that it is divided by 1024 into
        // MB/s, and above 1024 MB/s it is divided again into GB/s. For example, 1536 gives 1.5
        // MB/s; "#.##" keeps at most two decimals.
        if (histroy > 1024)
        {
            String unit;
            double scaled = histroy / 1024.0;

            if (scaled > 1024)
            {
                unit = " GB/s";
                scaled /= 1024;
            }
            else
            {
                unit = " MB/s";
            }

            DecimalFormat df = new DecimalFormat("#.##");
            String s = df.format(scaled);
            String speed_display = s.concat(unit);
            ((TextView)view.findViewById(R.id.history_speed)).setText(getString(R.string.HV_history_speed).concat("\u3000" + speed_display));
        }
        else
        {
            ((TextView)view.findViewById(R.id.history_speed)).setText(getString(R.string.HV_history_speed).concat("\u3000" + String.valueOf(histroy).concat(" KB/s")));
        }
    }
    //<<========[Get Device Info]=========

    //=========[Show Waitting Dialog]=========>>
    public void showWaittingDialog()
    {
        // Non-cancelable and immune to outside touches, so only dismissWaittingDialog closes it.
        // It also sets HomeViewActivity.isShowDialog.
        if (waitingDialog == null)
        {
            HomeViewActivity.isShowDialog = true;
            waitingDialog = new ShowWaitingDialog(getContext());
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(false);
            waitingDialog.show();
        }
    }

    private void dismissWaittingDialog()
    {
        if (waitingDialog != null)
        {
            if (waitingDialog.isShowing())
            {
                waitingDialog.dismiss();
            }
        }
        // The field is cleared even when nothing was showing, so the next showWaittingDialog
        // builds a new dialog.
        waitingDialog = null;
    }
    //<<========[Show Waitting Dialog]=========

    //=========[Show Warning Dialog]=========>>
    private void showWarningDialog(String title, String content)
    {
        warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.setCanceledOnTouchOutside(false);

        // The waiting dialog is dismissed here but the field keeps its reference, so
        // showWaittingDialog will not create another one until dismissWaittingDialog has run.
        if (waitingDialog != null)
        {
            if (waitingDialog.isShowing())
            {
                waitingDialog.dismiss();
            }
        }
        warningDialog.show();
    }
    //<<========[Show Warning Dialog]=========

    //=========[Start Local Port Tunnel]=========>>
    private void setPPtun()
    {
        // Builds a new tunnel connection and its listener and stores both in AppConfig, where
        // every tunnel method reads them. The event listener is attached before
        // AppMethod.setPPtunee runs.
        AppConfig.NOW_CONNECT_TYPE = 1;
        AppConfig.m_Con = new pgJniConnect();
        AppConfig.pptunListener = new PPtunListener(AppConfig.m_Con);
        AppConfig.m_Con.SetEventListener(AppConfig.pptunListener);
        AppMethod.setPPtunee();
    }
    //<<========[Start Local Port Tunnel]=========

    private void toChangeRouterPassword()
    {
        Intent intent = new Intent();
        intent.setClass(getContext(), ChangeRouterPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.rl_binding:
                // Polling stops before either dialog opens. It starts again only through a path
                // that reaches settingLoginInfoView or restartHandler.
                stopHandler();
                // An added device offers deletion and then refreshes the view. An unadded one
                // first checks what kind of router it is before offering to bind.
                if (AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER).isAdded())
                {
                    DeleteDeviceDialog deleteDeviceDialog = new DeleteDeviceDialog();
                    deleteDeviceDialog.setOnConfirmListener(new OnConfirmListener() {
                        @Override
                        public void onConfirm()
                        {
                            settingLoginInfoView();
                        }
                    });
                    deleteDeviceDialog.show(getFragmentManager(), "deleteDialog");
                }
                else
                {
                    checkIsH3();
                }
                break;
            case R.id.btn_manage:
                intent = new Intent();
                intent.setClass(getContext(), ManageViewActivity.class);
                // Passes the extra "manage" with value "0" to ManageViewActivity.
                intent.putExtra("manage", "0");
                startActivity(intent);
                break;
            case R.id.btn_connect:
                // The flags set by setUnenterButton and the tunnel dialog's cancel decide between
                // reopening the tunnel or Wi-Fi password dialog and opening the system Wi-Fi
                // settings.
                if (isUnenterButton)
                {
                    if (isUnenterButtonInPPtun)
                    {
                        showEnterRouterPasswordForPPtunDialog();
                    }
                    else
                    {
                        toEnterRouterPassword();
                    }
                }
                else
                {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
        }
    }

    private void checkIsH3()
    {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (e == null)
                {
                    String s = result.replaceAll("\n", "");
                    // Only "2" or "255" lead to the binding confirmation; any other reply shows a
                    // warning instead. Request errors are ignored.
                    if (s.equals("2") || s.equals("255"))
                    {
                        showSureToBindingDialog();
                    }
                    else
                    {
                        showWarningDialog(getString(R.string.warning), getString(R.string.HV_plz_use_smartgateway));
                    }
                }
            }
        });
        task.execute(new String[]{ip, "get.jcg?getType=6&nvramType=rt2860"});
    }

    private void showSureToBindingDialog()
    {
        // Every "SS" in the prompt text is replaced with the current device name before the dialog
        // is shown.
        TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(), getString(R.string.prompt), getString(R.string.HV_sure_to_binding).replaceAll("SS", AppConfig.NOW_NAME));
        twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
            @Override
            public void onConfirm() {
                enterRouterPasswordToBindingDialog();
            }

            @Override
            public void onCancel() {

            }
        });
        twoButtonWarningDialog.show();
    }

    private void enterRouterPasswordToBindingDialog()
    {
        EnterRouterPasswordDialog2 enterRouterPasswordDialog2 = new EnterRouterPasswordDialog2();
        enterRouterPasswordDialog2.setCancelable(false);
        enterRouterPasswordDialog2.setOnConfirmListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The view is refreshed first, and the change-password screen follows only when
                // AppConfig.IS_ROUTER_PASSWORD_EMPTY is set.
                settingLoginInfoView();
                if (AppConfig.IS_ROUTER_PASSWORD_EMPTY)
                {
                    toChangeRouterPassword();
                    dismissWaittingDialog();
                }
            }
        });
        enterRouterPasswordDialog2.show(getFragmentManager(), "enterRouterPassword");
    }

    /**
     * Holds a single listener that each call replaces. Passing null stops the isAgain
     * notifications, because every call site checks for null.
     */
    public void setFunctionClickableListener(FunctionClickableListener listener)
    {
        this.listener = listener;
    }
}
