/*
 * Shows the final screen of the Wi-Fi connection setup, where both action bar buttons return to
 * HomeViewActivity and close this activity. The layout is inflated in onCreateView and kept in
 * onViewCreated, and then init sets the explanation text and attaches one shared click listener.
 */
package dvt.com.router.api2.fragment.setup_internet_view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;

public class SettingWiFiConnectResultViewFragment extends Fragment {

    private View view;

    public static SettingWiFiConnectResultViewFragment newInstance() {
        return new SettingWiFiConnectResultViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_wifi_connect_result_view,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is stored before init, because init finds its children through this field.
        this.view = view;

        init();
    }

    private void init() {
        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_setting_wifi_connect_result));

        ImageView ibnFinish = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnFinish.setOnClickListener(OCL);
        ImageView ibnSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnSettings.setOnClickListener(OCL);
    }

    /**
     * Shared by both action bar buttons; the two cases fall through to the same navigation.
     */
    private View.OnClickListener OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.ibnActionBarSettings:
                case R.id.ibnActionBarArrowLeft:
                    intent.setClass(getContext(), HomeViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // CLEAR_TOP removes any activities above an existing HomeViewActivity in the
                    // task, and the finish call below also closes the current activity.
                    startActivity(intent);
                    getActivity().finish();
                    break;
            }
        }
    };
}
