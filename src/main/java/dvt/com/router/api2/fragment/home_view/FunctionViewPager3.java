/*
 * Shows the third home page and keeps its USB item's look in step with AppConfig.HAS_USB_BUILT.
 * While the fragment is resumed, a receiver listens for the usb_enable action and calls
 * changeUsbManageEnable, which fades or restores the USB icon and label through the view held in a
 * static field. Taps follow the same rules as the other pages: a set device MAC and a router login
 * are required, and page index 2 is stored in HomeData. The code then goes to the OnCheckListener
 * for connect type 1, or RouterControllViewActivity is started for type 2.
 */
package dvt.com.router.api2.fragment.home_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

/**
 * Third home page: enhance Wi-Fi ("8"), restart router ("9") and the USB disk's NAS manager ("10").
 */
public class FunctionViewPager3 extends Fragment implements View.OnClickListener {
    private SharedPreferences settings,settings2;
    private String Data="HomeData",Data2="LoginData",de="";
    private UsbManageEnableReceiver receiver;

    LinearLayout ll_enhance_wifi,ll_restart_router,ll_usb_controll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.viewpager_function_item3, container, false);
        ll_enhance_wifi = (LinearLayout) view.findViewById(R.id.ll_enhance_wifi);
        ll_restart_router = (LinearLayout) view.findViewById(R.id.ll_restart_router);
        ll_usb_controll = (LinearLayout) view.findViewById(R.id.ll_usb_control);
        ll_enhance_wifi.setOnClickListener(this);
        ll_restart_router.setOnClickListener(this);
        ll_usb_controll.setOnClickListener(this);
        settings = getActivity().getSharedPreferences(Data, Context.MODE_PRIVATE);
        settings2 = getActivity().getSharedPreferences(Data2, Context.MODE_PRIVATE);
        de = settings2.getString("defaultDevice","");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is registered on every resume and unregistered in onPause, so broadcasts
        // are handled only while the page is resumed, and each registration is released before the
        // next one is made.
        setReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must pair with setReceiver in onResume, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(receiver);
    }

    private void setReceiver(){
        receiver=new UsbManageEnableReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("dvt.com.router.api2.RIVF.usb_enable");
        getContext().registerReceiver(receiver,filter);
    }

    public class UsbManageEnableReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check repeats it before the
            // view is touched.
            if(intent.getAction().equals("dvt.com.router.api2.RIVF.usb_enable")){
                changeUsbManageEnable();
            }
        }
    }

    /**
     * Static so that the static changeUsbManageEnable can reach it. It holds the most recently
     * created page view and is null before the first onCreateView.
     */
    private static View view=null;

    /**
     * When HAS_USB_BUILT is true, the USB icon and label are shown at full opacity; when it is
     * false, they fade to 20%. Nothing happens if no view has been created yet.
     */
    public static void changeUsbManageEnable(){
        if(view!=null){
            if(AppConfig.HAS_USB_BUILT){
                ((ImageView)view.findViewById(R.id.img_usb_control)).setAlpha(1f);
                ((TextView)view.findViewById(R.id.tv_usb_control)).setAlpha(1f);
            }else {
                ((ImageView)view.findViewById(R.id.img_usb_control)).setAlpha(0.2f);
                ((TextView)view.findViewById(R.id.tv_usb_control)).setAlpha(0.2f);
            }
        }
    }

    @Override
    public void onClick(View v) {
        String function="-1";

        if(!AppConfig.NOW_MAC.equals("")) {
            if(AppConfig.IS_ROUTER_LOGIN){
                Intent intent=new Intent();
                // Records in the HomeData preferences that the tap came from the third page, index
                // 2, before the code is chosen.
                settings.edit().putInt("index",2).apply();
                switch (v.getId()){
                    case R.id.ll_restart_router:
                        function="9";
                        break;
                    case R.id.ll_enhance_wifi:
                        function="8";
                        break;
                    // The USB item opens the NAS manager (USB_MANAGE), whatever HAS_USB_BUILT says.
                    case R.id.ll_usb_control:
                        function="10";
                        break;
                }

                // The code stays "-1" only for view ids outside the switch. Connect type 1
                // forwards the code to the listener if one is set, and type 2 opens the activity.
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
     * Every code on this page opens RouterControllViewActivity with the code in the "function"
     * extra.
     */
    private void replaceFunction(String function){
        Intent intent=new Intent();
        intent.setClass(getContext(),RouterControllViewActivity.class);
        intent.putExtra("function",function);

        startActivity(intent);
    }

    public static FunctionViewPager3 newInstance() {
        FunctionViewPager3 f = new FunctionViewPager3();
        return f;
    }
}
