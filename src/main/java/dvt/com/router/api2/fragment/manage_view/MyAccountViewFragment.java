/*
 * Shows the account page with entries for user info and logout. The back arrow and the user info
 * entry ask the hosting ManageViewActivity to swap fragments. Logout clears stored login data
 * through UserInfoPreferences, sets the global status to NOT_LOGIN and sets
 * HomeViewActivity.isFirst. It then starts HomeViewActivity and finishes this activity.
 */
package dvt.com.router.api2.fragment.manage_view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyAccountViewFragment extends Fragment implements View.OnClickListener{
    private View view = null;
    private SharedPreferences settings;
    /**
     * Name of the preferences file that init opens.
     */
    private String Data = "LoginData";

    public static MyAccountViewFragment newInstance() {
        MyAccountViewFragment fragment = new MyAccountViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_account_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        init();
    }

    private void init(){
        TextView tv_explain = (TextView)view.findViewById(R.id.tvExplain);
        tv_explain.setText(getString(R.string.ABT_my_account));

        ((ImageView)view.findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);
        ((ImageView)view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((RelativeLayout)view.findViewById(R.id.rl_user_info)).setOnClickListener(this);
        ((RelativeLayout)view.findViewById(R.id.rl_logout)).setOnClickListener(this);

        // MODE_PRIVATE restricts the file to this app.
        settings = getActivity().getSharedPreferences(Data, Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        // Created on every click but used only by the logout branch.
        Intent intent = new Intent();

        switch (v.getId()){
            case R.id.ibnActionBarArrowLeft:
                ((ManageViewActivity)getActivity()).replaceManageIndex();
                break;
            case R.id.rl_user_info:
                ((ManageViewActivity)getActivity()).replaceUserInfo();

                break;
            case R.id.rl_logout:
                Toast.makeText(getContext(), getString(R.string.MV_logout_message), Toast.LENGTH_SHORT).show();

                UserInfoPreferences userInfoPreferences = new UserInfoPreferences(getContext());
                userInfoPreferences.clearLogout();

                AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
                HomeViewActivity.isFirst = true;


                intent.setClass(getActivity(), HomeViewActivity.class);
                // setFlags replaces every flag set so far, so the FLAG_ACTIVITY_SINGLE_TOP added
                // just before is dropped and only FLAG_ACTIVITY_CLEAR_TOP reaches startActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Finishes this activity explicitly, because CLEAR_TOP removes only activities
                // above an existing HomeViewActivity instance.
                getActivity().finish();

                break;
        }
    }
}
