/*
 * Changes the router's login password over one of two transports chosen by
 * AppConfig.NOW_CONNECT_TYPE. Tapping the settings icon reads the three fields into member strings
 * and validates them with checkPassword. A confirmation dialog then starts the sequence: logout,
 * login with the current password, set the new password, then save and reboot. For type 2 each
 * step is a ConnectTask whose listener starts the next task. For type 1 each step is written to
 * the shared tunnel connection, and the listener from getPPtunListener uses pptunConut to know
 * which reply it is reading. On success the new password is stored per router MAC and copied into
 * AppConfig.NOW_PASSWORD.
 */
package dvt.com.router.api2.fragment.manage_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.ShowIconWarningDialog;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.TwoButtonWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.WifiTools;

/**
 * A simple {@link Fragment} subclass.
 */

// 修改登入密碼
public class ChangePasswordViewFragment extends Fragment implements View.OnClickListener{
    /**
     * Read only when the confirm icon is tapped; the strings below then hold their text for the
     * later network steps.
     */
    private EditText et_now_password, et_new_password, et_confirm_password;
    private View view = null;
    private String ip = null;

    /**
     * Filled in onClick before the sequence starts and read later by the callbacks, so they must
     * stay unchanged while a change is in progress.
     */
    private String now_password = "";
    private String new_password = "";
    private String confirm_password = "";

    private int loginResult = 0;
    /**
     * Step counter for the tunnel path: 0 expects the logout reply, 1 the login reply, 2 the
     * set-password reply and 3 the save-and-reboot reply. onConfirm resets it to 0 before writing
     * the logout request.
     */
    private int pptunConut = 0;

    /**
     * Kept in a field so every failure branch and the success dialog can close the same progress
     * dialog.
     */
    private Dialog waitingDialog;
    private AlertDialog warningDialog;

    public static ChangePasswordViewFragment newInstance() {
        ChangePasswordViewFragment fragment = new ChangePasswordViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_password_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        // Gateway IP of the current Wi-Fi network; the ConnectTask path sends every request to
        // this address.
        ip = WifiTools.build(getActivity()).getGatewayIP();
        init();

        // Only the tunnel type registers this fragment's listener on the shared
        // AppConfig.pptunListener; type 2 relies on ConnectTask callbacks instead.
        if(AppConfig.NOW_CONNECT_TYPE == 1){
            getPPtunListener();
        }
    }

    private void init(){
        TextView tv_explain = (TextView)view.findViewById(R.id.tvExplain);
        tv_explain.setText(getString(R.string.ABT_change_password));

        ImageView ibn_action_bar_settings = (ImageView)view.findViewById(R.id.ibnActionBarSettings);
        ibn_action_bar_settings.setOnClickListener(this);
        ImageView ibn_arrow_left = (ImageView)view.findViewById(R.id.ibnActionBarArrowLeft);
        ibn_arrow_left.setOnClickListener(this);

        et_now_password = (EditText)view.findViewById(R.id.et_now_password);
        et_new_password = (EditText)view.findViewById(R.id.et_new_password);
        et_confirm_password = (EditText)view.findViewById(R.id.et_confirm_password);
    }

    /**************************PPTUN**************************/
    private void getPPtunListener(){
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int what, String result) {
                // Only replies tagged 4 are handled as request results; tag 1 and any other tag do
                // nothing here.
                switch (what){
                    case 1:

                        break;
                    case 4:{
                        // A reply of "0" moves to the next request; any other reply stops the
                        // sequence, closes the waiting dialog and shows a toast. Example: logout
                        // returns "0", so pptunConut becomes 1 and the login request with the
                        // encoded current password is written.
                        switch (pptunConut){
                            case 0:
                                if(result.equals("0")){
                                    pptunConut = 1;
                                    // Uri.encode escapes the password so characters such as & or =
                                    // in it cannot split the query string.
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://tunnel.example/goform/" + "login.jcg?Login=admin&Password=" + Uri.encode(now_password)).getBytes(), 1);
                                }else{
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                if(result.equals("0")){
                                    pptunConut = 2;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://tunnel.example/goform/" + "set.jcg?Password=" + Uri.encode(new_password)).getBytes(), 1);
                                }else{
                                    dismissWaittingDialog();
                                    // A failed login here means the current password was rejected,
                                    // hence the password-error message instead of the generic
                                    // failure.
                                    Toast.makeText(getContext(), getString(R.string.MV_password_error), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                if(result.equals("0")){
                                    pptunConut = 3;
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://tunnel.example/goform/" + "cmd.jcg?cmd=save;reboot").getBytes(), 1);
                                }else{
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Final step: the dialog is closed whatever the reply, and only a "0"
                            // reply stores the new password.
                            case 3:
                                dismissWaittingDialog();
                                if(result.equals("0")){
                                    saveSharedPreferences();
                                    Toast.makeText(getContext(), getString(R.string.MV_change_succss), Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getContext(), getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:break;
                        }
                    }break;
                    default:break;
                }
            }
        });
    }

    /**
     * First step of the direct path. Once the request completes without an exception, loginRouter
     * runs whatever the reply text is.
     */
    private void logout(){
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                // Stops if the fragment was detached while the request ran, since getString and
                // getContext need an attached fragment.
                if(getActivity() == null) return;
                if(exception == null){
                    // Newlines are stripped so a reply such as "0\n" compares equal to "0".
                    result = result.replaceAll("\n", "");
                    if(result.equals("0")){
                        loginRouter();
                    }else{
                        loginRouter();
                    }
                }else if(exception instanceof IllegalStateException){
                    task.cancel(true);
                }else{
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(ip, "logout.jcg");
    }

    private void loginRouter(){
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if(getActivity() == null) return;
                if(exception == null){
                    result = result.replaceAll("\n", "");

                    if(result.equals("0")){ // login成功
                        changePassword();
                    }else{ // login失敗
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.MV_password_error), Toast.LENGTH_SHORT).show();
                    }
                }else if(exception instanceof IllegalStateException){
                    task.cancel(true);
                }else{
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Logs in as admin with the current password; a "0" reply leads to changePassword.
        task.execute(ip, "login.jcg?Login=admin&Password=" + Uri.encode(now_password));
    }

    private void changePassword(){
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if(getActivity() == null) return;
                if(exception == null){
                    result = result.replaceAll("\n", "");

                    if(result.equals("0")){
                        sendSave();
                    }else{
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                    }
                }else if(exception instanceof IllegalStateException){
                    task.cancel(true);
                }else{
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The new password is sent URL-encoded; a "0" reply leads to sendSave.
        task.execute(ip, "set.jcg?Password=" + Uri.encode(new_password));
    }

    private void sendSave(){
        ConnectTask saveTask = new ConnectTask();
        saveTask.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception exception) {
                if(getActivity() == null) return;
                // Closed before the result is checked because this is the last step of the direct
                // path.
                dismissWaittingDialog();

                if(exception == null){
                    result = result.replaceAll("\n", "");

                    if(result.equals("0")){
                        // On success the new password is stored, a success dialog replaces the
                        // waiting one, and the global login status becomes NOT_LOGIN.
                        saveSharedPreferences();
                        showIconWarningDialog(getString(R.string.ABT_change_password), getString(R.string.MV_change_succss), R.drawable.icon_setting_success);
                        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                    }else{
                        Toast.makeText(getContext(), getString(R.string.MV_change_fail), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveTask.execute(ip, "cmd.jcg?cmd=save;reboot");
    }

    /**
     * Returns true only when the new password is non-empty and equals the confirmation; otherwise
     * a toast explains why. Example: new "abc" with confirm "abd" shows the not-same toast and
     * returns false.
     */
    private boolean checkPassword(){
        boolean result = false;

        if (!new_password.equals("")) {
            if (new_password.equals(confirm_password)) {
                result = true;
            } else
                Toast.makeText(getContext(), getString(R.string.MV_password_is_not_same), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.MV_no_enter), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Neither back nor an outside touch can cancel it, so it stays up while requests are pending
     * until dismissWaittingDialog closes it.
     */
    private void showWaittingDialog(){
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog(){
        // Does nothing if no dialog was created or it is already closed.
        if(waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }
    }

    /**
     * Closes any waiting dialog before showing the result dialog so the two never overlap.
     */
    private void showIconWarningDialog(String title, String content, int res_id){
        warningDialog = new ShowIconWarningDialog(getContext(), title, content, res_id);
        warningDialog.setCanceledOnTouchOutside(false);

        if(waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }

        warningDialog.show();
    }

    /**
     * Stores the new password under the current router MAC, then reads it back into
     * AppConfig.NOW_PASSWORD so the in-memory value matches the stored one.
     */
    private void saveSharedPreferences(){
        UserInfoPreferences info = new UserInfoPreferences(getContext());
        info.setRouterPassword(AppConfig.NOW_MAC, new_password);
        AppConfig.NOW_PASSWORD = info.getRouterPassword(AppConfig.NOW_MAC);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibnActionBarArrowLeft:
                ((ManageViewActivity) getActivity()).replaceManageIndex();
                break;
            case R.id.ibnActionBarSettings:
                // Field values are captured at tap time; edits made afterwards do not affect a
                // sequence already started.
                now_password = et_now_password.getText().toString();
                new_password = et_new_password.getText().toString();
                confirm_password = et_confirm_password.getText().toString();

                if(checkPassword()){
                    TwoButtonWarningDialog twoButtonWarningDialog = new TwoButtonWarningDialog(getContext(), getString(R.string.warning), getString(R.string.MV_change_password_message));
                    twoButtonWarningDialog.setOnButtonClickListener(new OnTwoButtonClickListener() {
                        @Override
                        public void onConfirm() {
                            // Hides the keyboard before the waiting dialog appears.
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et_confirm_password.getWindowToken(), 0);

                            showWaittingDialog();

                            // Type 1 writes the logout through the tunnel and lets the listener
                            // drive the remaining steps, with pptunConut reset so the first reply
                            // is read as the logout result. Type 2 starts the ConnectTask chain.
                            if(AppConfig.NOW_CONNECT_TYPE == 1){
                                pptunConut = 0;
                                AppConfig.m_Con.Write(AppConfig.pptunID, ("http://tunnel.example/goform/" + "logout.jcg").getBytes(), 1);
                            }else if(AppConfig.NOW_CONNECT_TYPE == 2){
                                logout();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    twoButtonWarningDialog.show();
                }

                break;
        }
    }
}
