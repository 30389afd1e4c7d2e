/*
 * Shows a static about screen inside the manage activity. After the layout is inflated,
 * onViewCreated keeps the root view, sets the header text, hides the settings icon and fills in
 * the installed app's version name from the package manager. The back arrow is the only wired
 * button, and it asks the hosting ManageViewActivity to swap back to the manage index.
 */
package dvt.com.router.api2.fragment.manage_view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.ManageViewActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutViewFragment extends Fragment implements View.OnClickListener {
    private final String TAG = AboutViewFragment.class.getSimpleName();
    /**
     * Root view saved in onViewCreated. init and displayAppVersionName find their widgets through
     * it, so they must run only after it is set.
     */
    private View view = null;

    public static AboutViewFragment newInstance() {
        AboutViewFragment fragment = new AboutViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        init();
        displayAppVersionName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The cast assumes the host is ManageViewActivity; any other host would throw
            // ClassCastException here.
            case R.id.ibnActionBarArrowLeft:
                ((ManageViewActivity)getActivity()).replaceManageIndex();
                break;
            default:break;
        }
    }



    private void init(){
        TextView tv_explain = (TextView)view.findViewById(R.id.tvExplain);
        tv_explain.setText(getString(R.string.ABT_about));

        ((ImageView)view.findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);

        ImageView ibn_arrow_left = (ImageView)view.findViewById(R.id.ibnActionBarArrowLeft);
        ibn_arrow_left.setOnClickListener(this);
    }

    private void displayAppVersionName() {
        try {
            // Flags 0 asks for basic package info only, which already carries versionName. If the
            // lookup fails the exception is printed and the version text keeps its layout default.
            PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pkgInfo.versionName;
            TextView tv = (TextView)view.findViewById(R.id.tvAppVersionName);
            tv.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
