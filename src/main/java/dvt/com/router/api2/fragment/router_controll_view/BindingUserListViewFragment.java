/*
 * Fetches the accounts bound to the current router and lists them. onViewCreated looks up the
 * widgets, opens a waiting dialog that cannot be cancelled, and starts a ConnectServerTask
 * carrying a GBU JSON request built from AppConfig's current account and MAC. The reply callback
 * closes the dialog, then either fills the ListView from the Bound_User array or shows a warning
 * dialog. That warning is chosen from the server's Message code or from the exception. The back
 * arrow finishes the host activity, and the settings icon is hidden.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.adapter.router_controll_view.BindingUserList;
import dvt.com.router.api2.adapter.router_controll_view.BindingUserListAdapter;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the accounts bound to the current router, read from the account server (GBU).
 */
public class BindingUserListViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view stored by onViewCreated before init runs; init finds every widget through it, so
     * that order must be kept.
     */
    private View view;
    /**
     * Shown before the request is sent and closed only in the reply callback.
     */
    private Dialog waitingDialog;
    private ListView listView;

    public static BindingUserListViewFragment newInstance() {
        return new BindingUserListViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_binding_user_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        init();
        showWaittingDialog();
        getBindingUserList();
    }

    private void init() {
        TextView tvExplain = (TextView) view.findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_binding_user_list));

        ImageView ibnActionBarArrowLeft = (ImageView) view.findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        ImageView ibnActionBarSettings = (ImageView) view.findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);

        listView = (ListView) view.findViewById(R.id.listView);
    }

    private void getBindingUserList() {
        ConnectServerTask task = new ConnectServerTask();
        task.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String result, Exception e) {
                // The reply can arrive after the fragment has left its activity, when getString
                // and dialogs have no context to use, so the callback stops here without touching
                // the UI.
                if (getActivity() == null) return;
                dismissWaittingDialog();
                if (e == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A true Status means the list is in Bound_User. A false one carries a
                        // numeric Message, which AppMethod turns into a string resource together
                        // with R.string.HV_not_bound.
                        if (jsonObject.getBoolean("Status")) {
                            setBindingUserList(jsonObject.getJSONArray("Bound_User"));
                        } else {
                            showWarningDialog(getString(R.string.warning), getString(
                                    AppMethod.getRouterRequestWarning(jsonObject.getInt("Message"), R.string.HV_not_bound)));
                        }
                    } catch (JSONException e1) {
                        // A malformed reply or a missing key is only logged. The dialog is already
                        // closed, so the screen stays with an empty list and no message.
                        e1.printStackTrace();
                    }
                } else {
                    showWarningDialog(getString(R.string.warning), getString(AppMethod.getNoReplyWarning(e)));
                }
            }
        });
        // The JSON body goes first, followed by three fixed arguments that ConnectServerTask
        // takes.
        task.execute(getJSonString(), "28930", "19372", "45409");
    }

    /**
     * A JSONException from put is only logged, so the caller still gets whatever keys were added
     * before it.
     */
    private String getJSonString() {
        JSONObject data = new JSONObject();
        try {
            data.put("PrivateKey", "YOUR_PRIVATE_KEY");
            data.put("ActionType", "GBU");
            data.put("Account", AppConfig.NOW_USER_ACCOUNT);
            data.put("Device_Mac", AppConfig.NOW_MAC);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * An entry without Account or Bind_time throws JSONException into the caller's catch, so no
     * list is shown. An empty array gives an empty adapter. For example,
     * {"Nick_name":"","Account":"a1","Bind_time":"t"} is listed as a1.
     */
    private void setBindingUserList(JSONArray users) throws JSONException {
        ArrayList<BindingUserList> list = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            BindingUserList item = new BindingUserList();
            // accounts without a nickname are shown by their account name
            String name = user.optString("Nick_name");
            item.setName(name.equals("") ? user.getString("Account") : name);
            item.setTime(user.getString("Bind_time"));
            list.add(item);
        }
        // A new adapter replaces any earlier one, so each call shows only this reply's users.
        listView.setAdapter(new BindingUserListAdapter(getContext(), list));
    }

    private void showWaittingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        // Back and outside touches cannot close it, so only the reply callback does.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void dismissWaittingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    private void showWarningDialog(String title, String content) {
        AlertDialog warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
