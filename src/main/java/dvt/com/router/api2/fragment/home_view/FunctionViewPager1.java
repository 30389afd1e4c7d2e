/*
 * Shows the first home page of router functions and turns a tap into a function code: "1" for the
 * internet setting item, "2" for Wi-Fi, "3" for guest Wi-Fi and "11" for the user list. A tap acts
 * only when a device MAC is set and the router is logged in. It then stores page index 0 in the
 * HomeData preferences and either passes the code to an OnCheckListener (connect type 1) or opens
 * the matching activity itself (connect type 2). The inflated view is also kept in a static field,
 * so changeSettingInternetEnable can dim the internet item from outside the fragment.
 */
package dvt.com.router.api2.fragment.home_view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.activity.SetupInternetViewActivity;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

public class FunctionViewPager1 extends Fragment implements View.OnClickListener {
    private final String TAG=FunctionViewPager1.class.getSimpleName();

    private SharedPreferences settings;
    /**
     * Name of the SharedPreferences file that receives the page index on each tap made while
     * logged in.
     */
    private String Data="HomeData";
    /**
     * Static so that the static changeSettingInternetEnable can reach the latest inflated view; it
     * stays null until onViewCreated runs.
     */
    private static View view=null;

    public static FunctionViewPager1 newInstance() {
        return new FunctionViewPager1();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_function_item1, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FunctionViewPager1.view=view;
        ll_setting_internet = (LinearLayout) view.findViewById(R.id.ll_setting_internet);
        ll_wifi_setting = (LinearLayout) view.findViewById(R.id.ll_wifi_setting);
        ll_guest_wifi_setting = (LinearLayout) view.findViewById(R.id.ll_guest_wifi_setting);
        ll_user_list = (LinearLayout) view.findViewById(R.id.ll_user_list);

        ll_setting_internet.setOnClickListener(this);
        ll_wifi_setting.setOnClickListener(this);
        ll_guest_wifi_setting.setOnClickListener(this);
        ll_user_list.setOnClickListener(this);

        settings = getActivity().getSharedPreferences(Data, Context.MODE_PRIVATE);
    }

    private LinearLayout ll_setting_internet;
    private ImageView img_setting_internet;
    private LinearLayout ll_wifi_setting;
    private ImageView img_wifi_setting;
    private LinearLayout ll_guest_wifi_setting;
    private ImageView img_guest_wifi_setting;
    private LinearLayout ll_user_list;
    private ImageView img_user_list;

    /**
     * True when AppConfig.NOW_MAC equals the address from WifiTools getMacAddress, or either of
     * the get5GMacAddress(4) and get5GMacAddress(-4) results. If any call throws, the exception is
     * logged and the result stays false.
     */
    private boolean checkIsIntranet() {
        boolean b = false;
        try {
            if (!AppConfig.NOW_MAC.equals(WifiTools.build(getActivity()).getMacAddress()) && !AppConfig.NOW_MAC.equals(WifiTools.build(getActivity()).get5GMacAddress(4)) &&
                    !AppConfig.NOW_MAC.equals(WifiTools.build(getActivity()).get5GMacAddress(-4))) {
                b = false;
            } else {
                b = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return b;
    }


    /**
     * Connect type 1 fades the internet item's icon and label to 20% opacity and type 2 restores
     * them to full. Any other type, or a view that does not exist yet, leaves them unchanged.
     */
    public static void changeSettingInternetEnable() {
        if(view!=null) {
            if(AppConfig.NOW_CONNECT_TYPE ==1){
                ((ImageView) view.findViewById(R.id.img_setting_internet)).setAlpha(0.2f);
                ((TextView)view.findViewById(R.id.tv_setting_internet)).setAlpha(0.2f);

            }else if(AppConfig.NOW_CONNECT_TYPE ==2){
                ((ImageView) view.findViewById(R.id.img_setting_internet)).setAlpha(1f);
                ((TextView)view.findViewById(R.id.tv_setting_internet)).setAlpha(1f);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // "-1" means no action. The code keeps this value for an unknown view id or a failed
        // intranet check, and the dispatch below skips it.
        String function="-1";

        if(!AppConfig.NOW_MAC.equals("")) {
            if(AppConfig.IS_ROUTER_LOGIN){
                Intent intent=new Intent();
                // The index is written on every tap while logged in, including taps that end in
                // the intranet warning.
                settings.edit().putInt("index",0).apply();
                switch (v.getId()){
                    case R.id.ll_setting_internet:
                        // Internet setup is allowed only when checkIsIntranet matches. Otherwise a
                        // warning dialog that ignores outside touches is shown and nothing is
                        // dispatched.
                        if(checkIsIntranet())
                            function="1";
                        else {
                            function = "-1";
                            AlertDialog warningDialog = new ShowWarningDialog(getContext(), getString(R.string.warning), getString(R.string.HV_plz_connect_intranet_router));
                            warningDialog.setCanceledOnTouchOutside(false);
                            warningDialog.show();
                        }
                        break;
                    case R.id.ll_wifi_setting:
                        function="2";
                        break;
                    case R.id.ll_guest_wifi_setting:
                        function="3";
                        break;
                    case R.id.ll_user_list:
                        function="11";
                        break;
                }

                // Connect type 1 hands the code to the listener and type 2 starts the screen
                // directly; any other type does nothing. With type 1 and no listener set, the tap
                // is dropped.
                if(AppConfig.NOW_CONNECT_TYPE ==1&&!function.equals("-1")){
                    if(listener!=null)
                        listener.OnCheck(function);
                }else if(AppConfig.NOW_CONNECT_TYPE ==2&&!function.equals("-1")){
                    replaceFunction(function);
                }

            }
        }else {
            Toast.makeText(getContext(), getString(R.string.HV_please_add_device), Toast.LENGTH_SHORT).show();
        }
    }

    private OnCheckListener listener =null;
    public void setOnCheckListener(OnCheckListener listener){
        this.listener=listener;
    }

    /**
     * Code "1" opens SetupInternetViewActivity with the extra fragment="1"; every other code opens
     * RouterControllViewActivity with the code in the "function" extra.
     */
    private void replaceFunction(String function){
        Intent intent=new Intent();

        if(function.equals("1")){
            intent.setClass(getContext(),SetupInternetViewActivity.class);
            intent.putExtra("fragment","1");
        }else{
            intent.setClass(getContext(),RouterControllViewActivity.class);
            intent.putExtra("function",function);
        }
        startActivity(intent);
    }
}
