/*
 * Logs the user in when the home screen first resumes, works out which router the phone is
 * attached to, and publishes the result in the static fields of AppConfig. With a saved account,
 * sendLoginTask asks the server, and resolveLoginResult, saveLoginUserInfo, setUserDevice and
 * setDefaultDevice build and order the device list. Without one, isJCGRouter probes the gateway
 * through isJCGRouterUpdate, getWanMAC and resolveWanMACResult. RouterInfoViewFragment shows the
 * outcome through settingLoginInfoView or setNoConnectNetButton, and its handler is stopped on
 * pause or destroy and restarted on resume. Taps on the three function pages pass through OCL,
 * which waits until that fragment reports it is clickable before opening
 * RouterControllViewActivity.
 */
package dvt.com.router.api2.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peergine.connect.android.pgJniConnect;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.login.VerifyCodeViewActivity;
import dvt.com.router.api2.adapter.home_view.FunctionViewpagerAdapter;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager1;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager2;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager3;
import dvt.com.router.api2.fragment.home_view.OnCheckListener;
import dvt.com.router.api2.fragment.home_view.RouterInfoViewFragment;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.InternetService;
import dvt.com.router.api2.lib.NetworkConnectChangedReceiver;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's page listener so the dots follow the visible page, and as the dismiss
 * listener of warning dialogs raised on the login path.
 */
public class HomeViewActivity extends AppCompatActivity
        implements
        ViewPager.OnPageChangeListener,
        DialogInterface.OnDismissListener
{

    private final String TAG = HomeViewActivity.class.getSimpleName();
    public static Activity ActivityA;
    private ViewPager mViewPager;
    /**
     * Static, so a recreated activity shares it; while true, the next onResume runs a full login
     * instead of only restarting the fragment handler.
     */
    public static boolean isFirst = true;
    private List<Fragment> viewList = new ArrayList<>();
    private FunctionViewpagerAdapter adapter;
    private RouterInfoViewFragment routerInfoViewFragment;
    public RelativeLayout rl_internet_hint;
    private Dialog waitingDialog;
    private AlertDialog warningDialog;
    private SharedPreferences settings;
    private String ip = null;
    /**
     * Index of the visible function page, stored under "index" in the "HomeData" preferences and
     * reset to 0 there in onDestroy.
     */
    private int index = 0;
    private FragmentTransaction ft = null;
    /**
     * isExit is true after the first back press, until timetask clears it; hasTask is set by that
     * task.
     */
    private boolean isExit=false;
    private boolean hasTask=false;
    private TimerTask timetask;
    private Timer timerExit = new Timer();//定時器
    private ConnectionChangeReceiver connectionChangeReceiver;
    private ObjectAnimator animator;
    /**
     * Function tapped last, kept so that it can be opened later if the router fragment was not yet
     * clickable at tap time.
     */
    private String  toFunction = "0";
    /**
     * True while a tap is waiting for the router fragment to become clickable.
     */
    private boolean isFunctionClick = false;
    private boolean isClick = false;
    /**
     * Set to true whenever a waiting or warning dialog is shown; within this class it is reset
     * only in onCreate.
     */
    public static boolean isShowDialog = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_view);

        Log.e(TAG, "onCreate");
        // Static flags outlive the activity, so they are reset here to force a login on the coming
        // onResume.
        isFirst = true;
        isShowDialog = false;
        startConnectionChangeReceiver();
        init();
        // Gateway address that every ConnectTask request below is sent to; login() reads it again
        // before a local probe.
        ip = WifiTools.build(this).getGatewayIP();

    }


    private void startConnectionChangeReceiver() {
        connectionChangeReceiver = new ConnectionChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dvt.com.router.api2.connection_change");
        registerReceiver(connectionChangeReceiver, filter);
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connection-change broadcast forces a fresh login: NOT_LOGIN is needed to get past
            // the guard in login(), and polling stops first so stale data is not shown.
            if (intent.getAction().equals("dvt.com.router.api2.connection_change")){
                routerInfoViewFragment.stopHandler();
                AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                isFirst = true;
                login();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops InternetService, so each resume starts it again if it is not already
        // running.
        if (!isServiceRunning(InternetService.class)) startInternetService();
        // In the LOGGING_IN state neither branch runs, so the handler stays stopped until a later
        // resume.
        if(isFirst){
            isFirst = false;
            login();
        }else if (AppConfig.LOGIN_STATUS == Status.LOGGED_IN){
            Log.e(TAG, "" + AppConfig.LOGIN_STATUS);
            routerInfoViewFragment.setSpinner();
            routerInfoViewFragment.restartHandler();
        }else if (AppConfig.LOGIN_STATUS == Status.NOT_LOGIN){
            routerInfoViewFragment.restartHandler();
        }
    }

    private void login(){
        // Enables the manifest receiver component; it is disabled again in onDestroy and on exit
        // from onBackPressed.
        startNetworkConnectChangedReceiver();
        Log.e(TAG, String.valueOf(AppConfig.LOGIN_STATUS));
        // Only NOT_LOGIN proceeds. Setting LOGGING_IN before the async task makes a second call
        // during the request do nothing.
        if (AppConfig.LOGIN_STATUS == Status.NOT_LOGIN){
            if (isAutoLogin()){
                showWaittingDialog();
                AppConfig.LOGIN_STATUS = Status.LOGGING_IN;
                sendLoginTask();
            }else{
                // With no saved account, only the router on the current Wi-Fi is probed, with
                // isLogin false.
                ip = WifiTools.build(this).getGatewayIP();
                isJCGRouter(false);
            }
            routerInfoViewFragment.restartHandler();
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Resets the stored page so the next onCreate opens on the first page.
        settings.edit().putInt("index", 0).apply();
        stopPPtun();
        routerInfoViewFragment.stopHandler();
        stopNetworkConnectChangedReceiver();
        unregisterReceiver(connectionChangeReceiver);
        super.onDestroy();
    }

    private void stopPPtun(){
        // m_Con is created only in setPPtun; when it is null there is no tunnel to close.
        if (AppConfig.m_Con != null){
            AppConfig.m_Con.Close(AppConfig.pptunID);
            AppConfig.m_Con.Cleanup();
        }
    }

    private void startNetworkConnectChangedReceiver(){
        ComponentName receiver = new ComponentName(this,
                NetworkConnectChangedReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void stopNetworkConnectChangedReceiver(){
        ComponentName receiver = new ComponentName(this,
                NetworkConnectChangedReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void stopInternetService(){
        Intent stopIntent = new Intent(this, InternetService.class);
        stopService(stopIntent);
    }

    @Override
    protected void onPause() {
        // Saves NOW_MAC as the default device, which setDefaultDevice later moves to the front
        // when no local router is found.
        routerInfoViewFragment.stopHandler();
        stopInternetService();
        saveDefaultDevice();
        super.onPause();
    }

    private void saveDefaultDevice(){
        UserInfoPreferences info = new UserInfoPreferences(this);
        info.setDefaultDevice(AppConfig.NOW_MAC);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and schedules timetask to clear isExit after 2000 ms; a
        // second press before then exits.
        if (!isExit){
            isExit = true;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            if(!hasTask){
                timerExit.schedule(timetask, 2000);
            }
        }else {
            // killProcess ends the process right after finish(), so the cleanup from onDestroy is
            // done here first.
            stopPPtun();
            stopInternetService();
            stopNetworkConnectChangedReceiver();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    private void sendAppDestroyBroadcast(){
        Intent intent = new Intent();
        intent.setAction("dvt.com.router.api2.app_destroy");
        sendBroadcast(intent);
    }

    /**
     * Plays the hint slide built in setHintAnimate; it is public so that other classes can trigger
     * it.
     */
    public void playAnimate(){
        animator.start();
    }

    /**
     * The order matters: getIndex calls setCurrentItem on the pager created in setViewPager, and
     * setViewPagerDot reads the index loaded by getIndex.
     */
    private void init(){
        setViewPager();
        setHintAnimate();
        getIndex();
        setViewPagerDot();

        /*設置定時器*/
        timetask = new TimerTask() {
            @Override
            public void run() {
                isExit = false;
                hasTask = true;
            }
        };
    }

    private void startInternetService(){
        Intent intent = new Intent(this, InternetService.class);
        startService(intent);
    }

    /**
     * 判断指定的服务是否正在运行
     * @param serviceClass 服务类
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is made by comparing fully
        // qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private void setHintAnimate(){
        rl_internet_hint = (RelativeLayout) findViewById(R.id.rl_internet_hint);
        float pos = getResources().getDimension(R.dimen.animate_position);
        // Six evenly spaced keyframes over 6000 ms give five 1200 ms segments: the hint slides
        // down to pos by 1200 ms, holds until 4800 ms, then returns to 0 by 6000 ms.
        animator = ObjectAnimator.ofFloat(rl_internet_hint, View.TRANSLATION_Y, 0, pos, pos, pos, pos, 0);
        animator.setDuration(6000);
    }

    private void setViewPager(){

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        FunctionViewPager1 viewPager1 = FunctionViewPager1.newInstance();
        FunctionViewPager2 viewPager2 = FunctionViewPager2.newInstance();
        FunctionViewPager3 viewPager3 = FunctionViewPager3.newInstance();

        // All three pages report taps to the same OCL, so one pending function is shared among
        // them.
        viewPager1.setOnCheckListener(OCL);
        viewPager2.setOnCheckListener(OCL);
        viewPager3.setOnCheckListener(OCL);

        viewList.add(viewPager1);
        viewList.add(viewPager2);
        viewList.add(viewPager3);

        // Pages follow list order 0, 1, 2, which matches viewpager_dot_1 to viewpager_dot_3.
        adapter = new FunctionViewpagerAdapter(getSupportFragmentManager(), viewList);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);


        ft = getSupportFragmentManager().beginTransaction();
        routerInfoViewFragment = new RouterInfoViewFragment();

        // When the fragment becomes clickable and a tap is waiting, the stored function opens now
        // and the waiting dialog that OCL showed is removed.
        routerInfoViewFragment.setFunctionClickableListener
                (new RouterInfoViewFragment.FunctionClickableListener()
        {
            @Override
            public void OnFunction(boolean click) {
                isClick = click;
                if (click){
                    if (isFunctionClick) {
                        replaceFunction(toFunction);
                        dissmissWaittingDialog();
                        isFunctionClick = false;
                    }
                }
            }
        });

        ft.replace(R.id.fragmentUP, routerInfoViewFragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        ft.commitAllowingStateLoss();
    }

    private void getIndex(){
        String data = "HomeData";
        settings = getSharedPreferences(data, MODE_PRIVATE);
        index = settings.getInt("index", 0);
        mViewPager.setCurrentItem(index);
    }

    private void setViewPagerDot() {
        ((ImageView) findViewById(R.id.viewpager_dot_1)).setAlpha((float)0.3);
        ((ImageView) findViewById(R.id.viewpager_dot_2)).setAlpha((float)0.3);
        ((ImageView) findViewById(R.id.viewpager_dot_3)).setAlpha((float)0.3);
        // Every dot is dimmed to 0.3 and then only the current one is set to full alpha; an index
        // outside 0 to 2 leaves all three dim.
        if (index == 0) {
            ((ImageView) findViewById(R.id.viewpager_dot_1)).setAlpha((float) 1);
        } else if (index == 1) {
            ((ImageView) findViewById(R.id.viewpager_dot_2)).setAlpha((float) 1);
        } else if (index == 2) {
            ((ImageView) findViewById(R.id.viewpager_dot_3)).setAlpha((float) 1);
        }
    }

    private boolean isAutoLogin(){
        UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());
        AppConfig.NOW_USER_ACCOUNT = info.getUserAccount();
        AppConfig.NOW_USER_PASSWORD = info.getUserPassword();
        // Also copies the saved account and password into AppConfig; an empty account means a
        // local probe is used instead of a server login.
        return !AppConfig.NOW_USER_ACCOUNT.equals("");
    }

    private void sendLoginTask(){
        ConnectServerTask task = new ConnectServerTask();
        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                dissmissWaittingDialog();
                // After a timeout, the warning is shown with isLogin true, so dismissing it runs
                // isJCGRouter(false); any other error probes the local router at once.
                if (e == null){
                    resolveLoginResult(result);
                }else{
                    //開啟warning Dialog並且click後連結不上網路，連結紅色燈號
                    if (e instanceof SocketTimeoutException){
                        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                        showWarningDialog(getString(R.string.warning),
                                getString(R.string.EV_server_fail), true);
                    }else if (e instanceof ConnectException){
                        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                        isJCGRouter(false);
                    }else {
                        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                        isJCGRouter(false);
                    }
                }
            }
        });
        task.execute(new String[]{AppMethod.getLoginJSonString(), "36924", "61432", "56723"});
    }

    private void resolveLoginResult(String result){
        try {
            JSONObject object = new JSONObject(result);
            // Status true with VF_state true saves the profile and logs in, and VF_state false
            // sends the user to code verification. Status false picks a warning by Message 0, 1 or
            // 2; other values show nothing. A malformed reply is only printed.
            boolean status = object.getBoolean("Status");
            if (status) {
                boolean VF_state = object.getBoolean("VF_state");
                if (VF_state) {
                    // saveLoginUserInfo already builds the device list and chooses the current
                    // router before LOGGED_IN is set here.
                    saveLoginUserInfo(object);
                    AppConfig.LOGIN_STATUS = Status.LOGGED_IN;
                    dissmissWaittingDialog();
                } else {
                    AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                    toVerifyCodeView();
                }
            } else {
                AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                int msg = object.getInt("Message");
                if (msg == 0)
                    showWarningDialog(getString(R.string.warning),
                            getString(R.string.EV_server_fail), true);
                else if (msg == 1)
                    showWarningDialog(getString(R.string.warning),
                            getString(R.string.EV_account_not_exist), true);
                else if (msg == 2)
                    showWarningDialog(getString(R.string.warning),
                            getString(R.string.EV_password_fail), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any missing or mistyped field throws and skips the rest, including setUserDevice, so the
     * device list is then not rebuilt.
     */
    private void saveLoginUserInfo(JSONObject object){
        try {
            UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());
            info.setUserName(object.getString("Nick_name"));
            info.setUserPhone(object.getString("Phone"));
            info.setUserEmail(object.getString("Mail"));
            info.setUserCountry(object.getString("Country"));
            info.setUserSex(object.getInt("Sex"));
            info.setUserBirthday(object.getString("Birthday"));
            info.setUserConstellation(object.getInt("Constellation"));

            setUserDevice(object, info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUserDevice(JSONObject object, UserInfoPreferences info) throws JSONException {
        ArrayList<DeviceItem> deviceItem = new ArrayList<>();
        JSONArray array = object.getJSONArray("Pair_Device");
        int len = array.length();
        // These start as empty strings so the comparisons in the loop can still run when reading
        // the addresses throws.
        String localMAC = "", localMAC5_1 = "", localMAC5_2 = "";
        boolean hasLocal = false;
        try {
            localMAC = WifiTools.build(this).getMacAddress();
            localMAC5_1 = WifiTools.build(this).get5GMacAddress(4);
            localMAC5_2 = WifiTools.build(this).get5GMacAddress(-4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < len; i ++){
            DeviceItem item = new DeviceItem();
            item.setMac(array.getJSONObject(i).getString("Device_Mac"));
            item.setName(array.getJSONObject(i).getString("Device_name"));
            item.setAdded(true);
            // A paired router counts as local when its Device_Mac equals any of the three
            // addresses read from WifiTools; it is marked local and its name gets the local-router
            // suffix.
            if (localMAC.equals(item.getMac())
                    || localMAC5_1.equals(item.getMac())
                    || localMAC5_2.equals(item.getMac())){
                item.setLocal(true);
                item.setName(array.getJSONObject(i).getString("Device_name") + getString(R.string.HV_local_router));
                hasLocal = true;
                AppConfig.NOW_MAC_NUMBER = i;
            } else {
                item.setLocal(false);
            }
            deviceItem.add(item);
        }
        // Replaces the shared device list; each entry here comes from the account and has added
        // set to true.
        AppConfig.DEVICE_LIST_ARRAY = deviceItem;

        // The raw Pair_Device JSON text is stored, not the DeviceItem list built above.
        info.setDeviceList(object.getString("Pair_Device"));

        // When no paired router is local, the gateway is probed with isLogin true, which may
        // append it to the list before ordering; otherwise the list is ordered now.
        if (!hasLocal){
            showWaittingDialog();
            isJCGRouter(true);
        }else{
            setDefaultDevice();
        }
    }

    private void setHomeViewDeviceWhenHasLocalWhichNotAddedToDeviceList(){
        if (routerInfoViewFragment != null)
            routerInfoViewFragment.settingLoginInfoView();
    }

    private void setDefaultDevice(){
        int len = AppConfig.DEVICE_LIST_ARRAY.size();
        AppConfig.NOW_TOTAL_DEVICE =  len;
        if (len != 0) {
            UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());

            int i = 0;
            // The first local entry is swapped into slot 0 and the loop stops; before that, an
            // entry matching the saved default is swapped into slot 0. Example: with [A, B
            // default, C local], i=1 gives [B, A, C] and i=2 gives [C, A, B], so the local router
            // wins.
            for (i = 0; i < len ; i ++) {
                DeviceItem deviceItem = AppConfig.DEVICE_LIST_ARRAY.get(i);
                if (deviceItem.isLocal()){
                    DeviceItem routerLocal = deviceItem;
                    DeviceItem routerFirst = AppConfig.DEVICE_LIST_ARRAY.get(0);
                    AppConfig.DEVICE_LIST_ARRAY.set(0, routerLocal);
                    AppConfig.DEVICE_LIST_ARRAY.set(i, routerFirst);
                    break;
                }else{
                    if (deviceItem.getMac().equals(info.getDefaultDevice())){
                        DeviceItem routerDefault = deviceItem;
                        DeviceItem routerFirst = AppConfig.DEVICE_LIST_ARRAY.get(0);
                        AppConfig.DEVICE_LIST_ARRAY.set(0, routerDefault);
                        AppConfig.DEVICE_LIST_ARRAY.set(i, routerFirst);
                    }
                }
            }
            // Slot 0 becomes the current router, and its password is read from the per-MAC store
            // in UserInfoPreferences.
            DeviceItem router = AppConfig.DEVICE_LIST_ARRAY.get(0);
            AppConfig.NOW_MAC = router.getMac();
            AppConfig.NOW_NAME = router.getName();
            AppConfig.NOW_MAC_NUMBER = 0;
            AppConfig.NOW_PASSWORD = info.getRouterPassword(AppConfig.NOW_MAC);
            // A local router in front sets connect type 2 and LOGGED_IN directly; otherwise type 1
            // is set.
            if (router.isLocal()) {
                AppConfig.NOW_CONNECT_TYPE = 2;
                //要設定Login View
                if (routerInfoViewFragment != null) {
                    Log.e(TAG, "1");
                    AppConfig.LOGIN_STATUS = Status.LOGGED_IN;
                    routerInfoViewFragment.settingLoginInfoView();
                }
            } else {
                AppConfig.NOW_CONNECT_TYPE = 1;
                setHomeViewDeviceWhenHasLocalWhichNotAddedToDeviceList();
            }
        } else {
            // An empty list clears every current-router field so the fragment shows that no device
            // exists.
            AppConfig.NOW_MAC = "";
            AppConfig.NOW_NAME = "";
            AppConfig.NOW_PASSWORD = "";
            AppConfig.NOW_MAC_NUMBER = 0;
            AppConfig.NOW_TOTAL_DEVICE =  0;
            AppConfig.NOW_CONNECT_TYPE = 2;
            if (routerInfoViewFragment != null)
                routerInfoViewFragment.settingLoginInfoView();
        }
    }

    private boolean isWifiEnabled(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        SupplicantState s = wifiInf.getSupplicantState();
        // Any supplicant state other than DISCONNECTED counts as connected; for example, SCANNING
        // returns true.
        return s != SupplicantState.DISCONNECTED;
    }

    /**
     * The prefix of the address from getMacAddress picks the path: the first prefix queries the
     * gateway, and any other address shows a warning off the login path or simply orders the
     * account's list on it.
     */
    private void isJCGRouter(final boolean isLogin){

        try {
            String mac = WifiTools.build(this).getMacAddress();
            if (mac.startsWith("045fa7")){

                isJCGRouterUpdate(isLogin);

            }else if (!isLogin) {
                // The warning appears only while Wi-Fi is not disconnected; the second prefix
                // selects the guest-network message.
                if (isWifiEnabled(this)) {
                    Log.e(TAG, mac);
                    if (mac.startsWith("065fa7")) {
                        showWarningDialog(getString(R.string.error),
                                getString(R.string.EV_guest_wifi_error), false);
                    } else {
                        showWarningDialog(getString(R.string.error),
                                getString(R.string.EV_not_jcg_wifi), false);
                    }
                }
                // Clears the current router and empties the shared list so that no earlier router
                // stays selected.
                AppConfig.IS_CONNECT_NET = false;
                AppConfig.NOW_NAME = "";
                AppConfig.NOW_MAC = "";
                AppConfig.NOW_MAC_NUMBER = 0;
                AppConfig.NOW_PASSWORD = "";
                AppConfig.DEVICE_LIST_ARRAY.clear();

                routerInfoViewFragment.setNoConnectNetButton();
            }else{
                setDefaultDevice();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If reading the address throws, the login path still orders the account's routers;
            // otherwise the current router is reset, but DEVICE_LIST_ARRAY is left as it is.
            if (isLogin){
                setDefaultDevice();
            }else{
                AppConfig.IS_CONNECT_NET = false;
                AppConfig.NOW_NAME = "";
                AppConfig.NOW_MAC = "";
                AppConfig.NOW_MAC_NUMBER = 0;
                AppConfig.NOW_PASSWORD = "";
                routerInfoViewFragment.setNoConnectNetButton();
            }
        }

    }

    /**
     * Sends a login request with the admin user and an empty password to the gateway. The
     * newline-stripped replies "0" and "2" both go on to getWanMAC and differ only in
     * IS_ROUTER_PASSWORD_EMPTY; any other reply, a null result or an error ends the probe.
     */
    private void isJCGRouterUpdate(final boolean isLogin){
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                dissmissWaittingDialog();
                if (e==null){
                    if (result != null){
                        // Line breaks are removed before comparing, so a reply of "0\n" matches
                        // "0".
                        String s = result.replaceAll("\n", "");
                        if(s.equals("0")){
                            // getWanMAC only starts a task, so the flag below is still set before
                            // that reply is handled.
                            getWanMAC(isLogin);
                            AppConfig.IS_ROUTER_PASSWORD_EMPTY = true;
                        }else if (s.equals("2")){
                            AppConfig.IS_ROUTER_PASSWORD_EMPTY = false;
                            getWanMAC(isLogin);
                        }else{
                            if (!isLogin){
                                showWarningDialog(getString(R.string.error),
                                        getString(R.string.EV_not_update_jcg_wifi), false);
                                AppConfig.IS_CONNECT_NET = false;
                                routerInfoViewFragment.setNoConnectNetButton();
                            }else{
                                setDefaultDevice();
                            }

                        }
                    }else{
                        if (!isLogin){
                            AppConfig.IS_CONNECT_NET = false;
                            routerInfoViewFragment.setNoConnectNetButton();
                        }else {
                            setDefaultDevice();
                        }
                    }
                }else{
                    if (!isLogin){
                        showWarningDialog(getString(R.string.error),
                                getString(R.string.EV_not_update_jcg_wifi), false);
                        AppConfig.IS_CONNECT_NET = false;
                        routerInfoViewFragment.setNoConnectNetButton();
                    }else {
                        setDefaultDevice();
                    }
                }
            }
        });
        // Arguments are the host first and then the request path.
        task.execute(new String[]{ip, "login.jcg?Login=admin&Password="});
    }

    private void getWanMAC(final boolean isLogin){
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                dissmissWaittingDialog();
                if (e == null){
                    resolveWanMACResult(result, isLogin);
                }else {
                    // Only IllegalStateException cancels the task. Off the login path other errors
                    // leave state as it is and show nothing; on it the account's routers are still
                    // set up, as after a failed probe in isJCGRouterUpdate.
                    if (e instanceof IllegalStateException){
                        task.cancel(true);
                    }
                    if (isLogin){
                        setDefaultDevice();
                    }
                }
            }
        });
        // Asks the gateway for system information, which resolveWanMACResult parses.
        task.execute(new String[]{ip, "getSysInfoAjax"});
    }

    private void resolveWanMACResult(String result, boolean isLogin){
        if (!result.replaceAll("\n", "").equals("2")) {
            String[] tokens = result.split("\n");
            String name = tokens[1].replaceAll("modelDisp = ", "");
            String mac = tokens[12].replaceAll("macAddr = ", "");
            UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());
            AppConfig.NOW_MAC = mac;
            AppConfig.NOW_PASSWORD = info.getRouterPassword(mac);
            AppConfig.NOW_NAME = name + getString(R.string.HV_local_router);

            // The login path appends this router as local and reorders, which puts it in slot 0.
            // Otherwise it becomes the only entry, marked as not added to the account.
            if (isLogin) {
                addLocalRouterToDeviceList();
                setDefaultDevice();
            }else{
                ArrayList<DeviceItem> deviceItem = new ArrayList<>();
                DeviceItem item = new DeviceItem();
                item.setMac(AppConfig.NOW_MAC);
                item.setName(AppConfig.NOW_NAME);
                item.setAdded(false);
                item.setLocal(true);
                deviceItem.add(item);
                AppConfig.DEVICE_LIST_ARRAY = deviceItem;
                AppConfig.NOW_MAC_NUMBER = 0;
                AppConfig.NOW_TOTAL_DEVICE =  1;

                if (routerInfoViewFragment != null)
                    routerInfoViewFragment.settingLoginInfoView();
            }

        }
    }

    /**
     * Appended with added set to false, since the account does not own it; setDefaultDevice then
     * moves it to the front because it is local.
     */
    private void addLocalRouterToDeviceList(){
        DeviceItem item = new DeviceItem();
        item.setMac(AppConfig.NOW_MAC);
        item.setName(AppConfig.NOW_NAME);
        item.setAdded(false);
        item.setLocal(true);
        AppConfig.DEVICE_LIST_ARRAY.add(item);
    }

    /**
     * Stores the tunnel connection and its listener in AppConfig, where stopPPtun later closes
     * them, and sets connect type 1.
     */
    private void setPPtun(){
        AppConfig.NOW_CONNECT_TYPE = 1;
        AppConfig.m_Con = new pgJniConnect();
        AppConfig.pptunListener = new PPtunListener(AppConfig.m_Con);
        AppConfig.m_Con.SetEventListener(AppConfig.pptunListener);
        AppMethod.setPPtunee();
    }

    private void showWaittingDialog(){
        // Dismissing any earlier dialog first keeps only one waiting dialog on screen; it cannot
        // be cancelled, so it stays until a task callback removes it.
        dissmissWaittingDialog();
        isShowDialog = true;
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dissmissWaittingDialog(){
        // isShowDialog is left true after a dismiss.
        if (waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }
    }

    private void showWarningDialog(String title, String content, boolean isLogin){
        dissmissWaittingDialog();
        if (warningDialog != null && warningDialog.isShowing()){
            warningDialog.dismiss();
        }
        isShowDialog = true;
        warningDialog = new ShowWarningDialog(this, title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        // With isLogin true, dismissing the warning calls onDismiss, which goes on to the local
        // probe; with false, dismissing does nothing more.
        if (isLogin) warningDialog.setOnDismissListener(this);
        else warningDialog.setOnDismissListener(null);
        // Only a warning dialog shown here triggers onDismiss.
        if (getApplicationContext() != null) warningDialog.show();
    }

    private void toVerifyCodeView(){
        Intent intent = new Intent();
        intent.setClass(this, VerifyCodeViewActivity.class);
        startActivity(intent);
        // finish() removes the home screen, so Back from verification does not return to it.
        finish();
    }

    /**
     * A tap opens the function right away when the router fragment is clickable. Otherwise it
     * shows the waiting dialog and leaves the opening to OnFunction(true).
     */
    private OnCheckListener OCL = new OnCheckListener() {
        @Override
        public void OnCheck(String function) {
            toFunction = function;
            if (isClick){
                replaceFunction(toFunction);
                isFunctionClick = false;
            }else{
                showWaittingDialog();
                isFunctionClick = true;
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Besides moving the dot, this refreshes the static enable state on pages 1 and 3 each
        // time a page is selected.
        index = position;
        setViewPagerDot();
        FunctionViewPager1.changeSettingInternetEnable();
        FunctionViewPager3.changeUsbManageEnable();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs only for warnings raised with isLogin true, so a failed server login ends in a
        // local probe.
        isJCGRouter(false);
    }


    /**
     * The chosen function string is passed as the "function" extra and starts a new activity each
     * time.
     */
    public void replaceFunction(String function){
        Intent intent = new Intent();
        intent.setClass(this, RouterControllViewActivity.class);
        intent.putExtra("function", function);
        startActivity(intent);
    }

}
