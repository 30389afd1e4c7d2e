/*
 * Builds the manage home menu. init wires each menu button, enables renaming only when the
 * selected device in AppConfig.DEVICE_LIST_ARRAY is marked added, and restyles the account button
 * when the user is not logged in. getConnectName puts the current device name in the subtitle and
 * runs again after a rename. Menu taps open another ManageViewActivity with a page code in the
 * "manage" extra, start the login activity, open an external web page, or show a toast.
 */
package dvt.com.router.api2.fragment.manage_view;

import android.app.AlertDialog;
import android.content.Intent;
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
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.activity.login.LoginViewActivity;
import dvt.com.router.api2.dialog.RenameDeviceDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnConfirmListener;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.WifiTools;

/**
 * A simple {@link Fragment} subclass.
 */
public class ManageHomeViewFragment extends Fragment implements View.OnClickListener{
    private View view = null;
    private String ip = null;

    private AlertDialog warningDialog;

    public static ManageHomeViewFragment newInstance() {
        ManageHomeViewFragment fragment = new ManageHomeViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manage_home_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        ip = WifiTools.build(getActivity()).getGatewayIP();
        init();
        getConnectName();
    }

    private void init(){
        TextView tv_explain = (TextView)view.findViewById(R.id.tvExplain);
        tv_explain.setText(getString(R.string.ABT_setting_home));

        ((ImageView)view.findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);
        ((Button)view.findViewById(R.id.btn_my_account)).setOnClickListener(this);
        ((ImageView)view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_change_router_password)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_jcg_official)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_share_friend)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_question)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btn_about)).setOnClickListener(this);

        // The null and empty checks come first so get(NOW_MAC_NUMBER) is reached only on a
        // non-empty list. When renaming is not allowed the button gets no click listener and is
        // only greyed through its text color.
        if(AppConfig.DEVICE_LIST_ARRAY != null && !AppConfig.DEVICE_LIST_ARRAY.isEmpty() && AppConfig.DEVICE_LIST_ARRAY.get(AppConfig.NOW_MAC_NUMBER).isAdded()){
            ((Button)view.findViewById(R.id.btn_rename_device)).setOnClickListener(this);
        }else{
            ((Button)view.findViewById(R.id.btn_rename_device)).setTextColor(getResources().getColor(R.color.colorSecond3));
        }

        // Logged-in users keep the default account button, while not-logged-in users see a login
        // prompt with a different text, color and background.
        if(AppConfig.LOGIN_STATUS == Status.LOGGED_IN){

        }else if(AppConfig.LOGIN_STATUS == Status.NOT_LOGIN){
            ((Button)view.findViewById(R.id.btn_my_account)).setTextColor(getResources().getColor(R.color.colorMainBackground));
            ((Button)view.findViewById(R.id.btn_my_account)).setText(getString(R.string.MV_no_login));
            ((Button)view.findViewById(R.id.btn_my_account)).setBackgroundResource(R.drawable.btn_manage_login);
        }
    }

    private void getConnectName(){
        TextView tv_second_title = (TextView)view.findViewById(R.id.tv_second_title);
        // Reads AppConfig.NOW_NAME on every call, so calling it again after a rename shows the new
        // name.
        tv_second_title.setText(getString(R.string.MV_now_connect).concat(AppConfig.NOW_NAME));
    }

    /**
     * Starts a new ManageViewActivity with the given page code in the "manage" extra, then
     * finishes the current activity so it is not left underneath on the back stack.
     */
    private void intentManage(String manage){
        Intent intent = new Intent();
        intent.setClass(getContext(), ManageViewActivity.class);
        intent.putExtra("manage", manage);
        startActivity(intent);

        getActivity().finish();
    }

    private void openJCGWebsite(){
        // Any failure, such as no app being able to handle the view intent, is printed and
        // otherwise ignored.
        try {
            Intent ie=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
            startActivity(ie);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 常見問題
    private void openCommonQuestionWebsite(){
        try {
            Intent ie=new Intent(Intent.ACTION_VIEW, Uri.parse("http://bbs.vendor.example/index.php/group/show/id-36"));
            startActivity(ie);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_my_account:
                // A logged-in user goes to page code "1". A not-logged-in user is sent to the
                // login screen without this activity finishing. Any other status does nothing.
                if(AppConfig.LOGIN_STATUS == Status.LOGGED_IN){
                    intentManage("1");
                }else if(AppConfig.LOGIN_STATUS == Status.NOT_LOGIN){
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LoginViewActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
            case R.id.btn_rename_device:
                RenameDeviceDialog renameDeviceDialog = new RenameDeviceDialog();
                renameDeviceDialog.setOnConfirmListener(new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        getConnectName();
                    }
                });

                renameDeviceDialog.show(getFragmentManager(), "renameDialog");
                break;
            case R.id.btn_change_router_password:
                // Each menu button passes its own page code to intentManage, which
                // ManageViewActivity receives in the "manage" extra.
                intentManage("5");
                break;
            case R.id.btn_jcg_official:
                openJCGWebsite();
                break;
            case R.id.btn_share_friend:
                Toast.makeText(view.getContext(), getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_question:
                openCommonQuestionWebsite();
                break;
            case R.id.btn_about:
                intentManage("7");
                break;
            default:break;
        }
    }

    private void showWarningDialog(String title, String content){
        warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.show();
    }
}
