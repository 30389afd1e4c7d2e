/*
 * Shows the second home page of router functions and maps each tap to a function code: "4" for
 * data flow, "5" for the Wi-Fi timer, "6" for the Wi-Fi channel and "7" for network status. Views
 * are bound and both preference files opened in onCreateView. A tap acts only with a device MAC
 * set and the router logged in. It then stores page index 1 under "index" in HomeData and sends
 * the code to the OnCheckListener for connect type 1, or starts RouterControllViewActivity for
 * type 2.
 */
package dvt.com.router.api2.fragment.home_view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

public class FunctionViewPager2 extends Fragment implements View.OnClickListener {
    private SharedPreferences settings,settings2;
    private String Data="HomeData",Data2="LoginData",de="";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view= inflater.inflate(R.layout.viewpager_function_item2, container, false);
        ll_data_flow = (LinearLayout) view.findViewById(R.id.ll_data_flow);
        ll_wifi_timer = (LinearLayout) view.findViewById(R.id.ll_wifi_timer);
        ll_wifi_channel = (LinearLayout) view.findViewById(R.id.ll_wifi_channel);
        ll_network_status = (LinearLayout) view.findViewById(R.id.ll_network_status);
        ll_data_flow.setOnClickListener(this);
        ll_wifi_timer.setOnClickListener(this);
        ll_wifi_channel.setOnClickListener(this);
        ll_network_status.setOnClickListener(this);
        settings = getActivity().getSharedPreferences(Data, Context.MODE_PRIVATE);
        settings2 = getActivity().getSharedPreferences(Data2, Context.MODE_PRIVATE);
        de = settings2.getString("defaultDevice","");
        return view;
    }

    View view =null;
    LinearLayout ll_data_flow,ll_wifi_timer,ll_wifi_channel,ll_network_status;

    @Override
    public void onClick(View v) {
        String function="-1";

        // An empty NOW_MAC leads only to the add-device toast. A set MAC without router login
        // makes the tap do nothing at all.
        if(!AppConfig.NOW_MAC.equals("")) {
            if(AppConfig.IS_ROUTER_LOGIN){
                Intent intent=new Intent();
                settings.edit().putInt("index",1).apply();
                switch (v.getId()){
                    case R.id.ll_data_flow:
                        function="4";
                        break;
                    case R.id.ll_wifi_timer:
                        function="5";
                        break;
                    case R.id.ll_wifi_channel:
                        // The channel item is refused with a toast when AppConfig.IS_WIRELESS is
                        // set, which leaves the code at "-1" so nothing is dispatched.
                        if(AppConfig.IS_WIRELESS){
                            Toast.makeText(getContext(), getString(R.string.HV_is_wireless), Toast.LENGTH_SHORT).show();
                            function="-1";
                        }else {
                            function="6";
                        }
                        break;
                    case R.id.ll_network_status:
                        function="7";
                        break;
                }

                // A "-1" code, including one from an unknown view id, skips both branches, as does
                // any connect type other than 1 or 2. With type 1 and no listener, the tap is
                // dropped.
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
     * Every code on this page opens RouterControllViewActivity, with the code carried in the
     * "function" extra.
     */
    private void replaceFunction(String function){
        Intent intent=new Intent();
        intent.setClass(getContext(),RouterControllViewActivity.class);
        intent.putExtra("function",function);

        startActivity(intent);
    }

    public static FunctionViewPager2 newInstance() {
        FunctionViewPager2 f = new FunctionViewPager2();
        return f;
    }

}
