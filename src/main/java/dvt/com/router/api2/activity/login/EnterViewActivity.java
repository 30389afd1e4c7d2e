/*
 * Entry screen that, on devices running API 23 or later, first makes sure external-storage write
 * permission is granted, then waits 1.5 s and routes the user. If the agreement has not been read,
 * it opens the welcome screen; otherwise it asks CheckUpdateTask for the latest version. A newer
 * version is offered through a dialog that depends on whether Wi-Fi is connected, downloaded with
 * DownloadUpdateTask and handed to the package installer; every other outcome, including errors,
 * goes to HomeViewActivity. The isRequestPermissionsResult flag connects the permission callback
 * to the onResume that follows it, and warningDialog is shared so dismiss listeners and onPause
 * act on the most recent warning.
 */
package dvt.com.router.api2.activity.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.asynctask.CheckUpdateTask;
import dvt.com.router.api2.asynctask.DownloadUpdateTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.UserInfoPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EnterViewActivity extends AppCompatActivity {

    /**
     * Assigned by showWarningDialog; doNext and showUpdateDialogWhenInWIFI attach a dismiss
     * listener right after that call, and onPause closes it.
     */
    private AlertDialog warningDialog;           //  警告dialog

    private Dialog waitingDialog;                //  等待dialog

    private final String TAG = EnterViewActivity.class.getSimpleName();

    //  重新檢查權限狀態
    private boolean isRequestPermissionsResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //動態權限處理並延遲後進入下一頁

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android calls onRequestPermissionsResult before the resume that follows the
            // permission prompt, so the flag makes that one resume skip the check, and clearing it
            // lets the next resume check again.
            if (!isRequestPermissionsResult) {
                checkPermission();
            } else {
                isRequestPermissionsResult = false;
            }
        } else {
            // Below API 23, permissions are granted at install time, so the screen goes straight
            // to the delay.
            sleep();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes a showing warning when the screen leaves the foreground; dismissing also fires
        // any listener attached to it.
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
    }

    /*---[tool]-----------------------*/
    //  得到app版本
    private String getAppVersionInfo() {
        // Stays empty if the package lookup fails; the version name is also stored in
        // AppConfig.APP_VERSION as a side effect.
        String APP_version = "";
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_version = pkgInfo.versionName;
            AppConfig.APP_VERSION = APP_version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return APP_version;
    }

    /*---[動態權限] 檢查----------------------------------*/
    @TargetApi(23)
    private void checkPermission(){
        // Request code 100 is the one doNext matches; when the permission is already granted, no
        // prompt appears and the delay starts at once.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //未取得權限，向使用者要求允許權限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        } else {
            sleep();
        }
    }

    //  權限要求結果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Set before doNext so the resume that follows skips checkPermission once.
        isRequestPermissionsResult = true;
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // Other request codes and an empty result array do nothing here.
        if (requestCode == 100 && grantResults.length > 0) {
            Log.e(TAG, grantResults[0] + " " + (grantResults[0] == PackageManager.PERMISSION_GRANTED));
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                sleep();
            }else{
                showWarningDialog(getString(R.string.error), getString(R.string.EV_permission_deny));
                // By the time the user closes this warning, the resume after the prompt has
                // already cleared the flag, so this direct onResume call runs checkPermission and
                // asks for the permission again.
                warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onResume();
                    }
                });
            }
        }
    }

    //  睡
    private void sleep() {

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkIsFirst();
            }
        };

        // Runs checkIsFirst once after 1500 ms; a new Timer is made each time this is reached.
        timer.schedule(timerTask, 1500);
    }

    //  檢查是否第一次進入
    private void checkIsFirst() {

        //  讀取sharePreference
        UserInfoPreferences info = new UserInfoPreferences(getApplicationContext());

        //  檢查是否第一次打開此程式
        //  第一次開啟   到開始頁面
        if (!info.getIsAgreementRead()) {

            // Only starts the welcome screen; this activity is not finished here.
            toWelcomeView();                        //  到歡迎頁面

            //  並非第一次開啟
        } else {

            checkUpdate();                          //  檢查更新

        }
    }

    //進到第一次開啟的歡迎頁面
    public void toWelcomeView() {
        Intent intent = new Intent();
        intent.setClass(this, WelcomeViewActivity.class);
        startActivity(intent);
    }


    /*---[網路連線] 檢查更新-------------------------*/
    private void checkUpdate() {

        CheckUpdateTask checkUpdateTask = new CheckUpdateTask();

        //  設定接收更新資料
        checkUpdateTask.setOnFinishListener(new CheckUpdateTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // Any failure of the update check skips updating and goes straight home.
                if(e == null){
                    //  解析資料
                    resolveUpdateInfo(result);
                }else{
                    toHome();
                }
            }
        });

        checkUpdateTask.execute();
    }

    private void resolveUpdateInfo(String result) {

        try{
            // Expects a JSON object with "version", and with "url" when "size" is present; a
            // missing key or a badly formed version throws, and the catch below sends the user
            // home.
            JSONObject object = new JSONObject(result);
            int version_new = versionNumber(object.getString("version"));
            int version_now = versionNumber(getAppVersionInfo());

            // Without "size", no update is offered even if the version is newer.
            if(object.has("size")){
                String size = object.getString("size");
                // Only a strictly newer version prompts; an equal or older one goes home.
                if(version_new > version_now){
                    // A COMPLETED supplicant state counts as Wi-Fi and gets the plain prompt;
                    // anything else gets the prompt that also states the download size.
                    if(isWifiEnabled(getApplicationContext())){
                        showUpdateDialogWhenInWIFI(object.getString("url"));
                    }else{
                        showUpdateDialogWhenIn4G(object.getString("url"), size);
                    }
                }else{
                    toHome();
                }
            }else{
                toHome();
            }
        }catch (Exception e){
            e.printStackTrace();
            toHome();
        }
    }

    //  x.y.z as one number that compares as the version does
    private int versionNumber(String version) {
        // Example: 1.2.3 gives (1*1000+2)*1000+3 = 1002003, and 1.10.0 gives 1010000, which is
        // above 1.9.9 at 1009009. The ordering holds while the second and third parts stay below
        // 1000; fewer than three parts or non-digit text throws.
        String[] parts = version.split("\\.");
        return (Integer.parseInt(parts[0]) * 1000 + Integer.parseInt(parts[1])) * 1000 + Integer.parseInt(parts[2]);
    }

    private void showUpdateDialogWhenIn4G(final String url, String size) {

        // The size string replaces the "SS" token in the size message, which is appended to the
        // general update message.
        TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(this,
                getString(R.string.prompt),
                getString(R.string.EV_update_message).concat(getString(R.string.EV_update_size_message).replace("SS", size)));
        twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
            @Override
            public void onConfirm() {
                downloadUpdate(url);
            }

            @Override
            public void onCancel() {
                // Declining finishes this activity without calling toHome.
                finish();
            }

        });
        twoButtonWarningDialog.show();
    }


    private void showUpdateDialogWhenInWIFI(final String url) {
        // On Wi-Fi the user gets no choice: however the warning is closed, its dismiss listener
        // starts the download.
        showWarningDialog(getString(R.string.prompt), getString(R.string.EV_update_message));
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                downloadUpdate(url);
            }
        });
    }

    private void downloadUpdate(String url){

        DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask(this);

        //  下載完成後開啟安裝畫面
        downloadUpdateTask.setOnFinishListener(new DownloadUpdateTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if(e == null){
                    // On success, the package installer is opened on a fixed path under the shared
                    // Download folder; the result string is not used. A download error goes home
                    // instead.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.parse("file:///sdcard/Download/SmartRouter2.apk"), "application/vnd.android.package-archive");
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }else{
                    toHome();
                }
            }
        });

        downloadUpdateTask.execute(url);
    }

    private boolean isWifiEnabled(Context context){
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // True only when the current connection's supplicant state is COMPLETED; Wi-Fi that is
        // switched on but not connected gives false.
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        SupplicantState s = wifiInf.getSupplicantState();
        return (s == SupplicantState.COMPLETED);
    }

    //  到首頁
    private void toHome() {

        //  設定連線類型
        AppConfig.NOW_CONNECT_TYPE = 2;

        // Runs after the connection type is set; this activity finishes so back from home does not
        // return here.
        Intent intent = new Intent();
        intent.setClass(this, HomeViewActivity.class);
        startActivity(intent);
        finish();
    }

    //  顯示等待dialog
    private void showDialog() {
        waitingDialog = new ShowWaitingDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    //  顯示警告dialog
    private void showWarningDialog(String title, String content) {
        // The field is replaced on every call, so onPause and the listeners always act on the most
        // recent warning.
        warningDialog = new ShowWarningDialog(this, title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

}
