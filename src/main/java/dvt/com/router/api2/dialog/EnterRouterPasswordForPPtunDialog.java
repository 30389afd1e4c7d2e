/*
 * Password prompt for a router reached through the tunnel rather than the local network. Confirm
 * stores the typed password in AppConfig.NOW_PASSWORD and in UserInfoPreferences under NOW_MAC. It
 * then writes a login URL to the tunnel AppConfig.pptunID on AppConfig.m_Con, calls onConfirm and
 * closes; the reply is never read here. Cancel closes the dialog and calls onCancel, and the
 * forget-password button opens the help page.
 */
package dvt.com.router.api2.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.login.ForgetRouterPasswordViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.OnTwoButtonClickListener;
import dvt.com.router.api2.lib.UserInfoPreferences;

/**
 * @Describe:Router password dialog for a remote router: stores the password and sends the login
 * through the tunnel. The caller's tunnel listener handles the reply.
 * @Dependent:OnTwoButtonClickListener
 * @UI:dialog_enter_router_password1
 */
public class EnterRouterPasswordForPPtunDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    private EditText et_router_password;
    private OnTwoButtonClickListener onTwoButtonClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_enter_router_password1, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        et_router_password = (EditText) view.findViewById(R.id.et_router_password);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_forget_password = (Button) view.findViewById(R.id.btn_forget_password);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_forget_password.setOnClickListener(this);
        // The name shows which router the password is for, taken from the shared current-router
        // name.
        tv_name.setText(AppConfig.NOW_NAME);
    }

    public void setOnTwoButtonClickListener(OnTwoButtonClickListener onTwoButtonClickListener) {
        this.onTwoButtonClickListener = onTwoButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                String routerPassword = et_router_password.getText().toString();
                // The password is saved before the login is sent, so the stored value is whatever
                // was typed, whether or not the router accepts it.
                AppConfig.NOW_PASSWORD = routerPassword;
                new UserInfoPreferences(getContext()).setRouterPassword(AppConfig.NOW_MAC, routerPassword);
                // The whole URL, router host included, goes through the tunnel as bytes. The
                // password is percent-encoded as in the local login, so "a&b" becomes "a%26b".
                AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/".concat("login.jcg?Login=admin&Password=").concat(Uri.encode(routerPassword)).getBytes(), 1);
                if (onTwoButtonClickListener != null) {
                    // onConfirm runs after Write returns and before the dialog closes.
                    onTwoButtonClickListener.onConfirm();
                }
                dismiss();
                break;

            case R.id.btn_cancel:
                // Here the dialog closes before onCancel, the reverse of the confirm order.
                dismiss();
                if (onTwoButtonClickListener != null) {
                    onTwoButtonClickListener.onCancel();
                }
                break;

            case R.id.btn_forget_password:
                Intent intent = new Intent();
                intent.setClass(getContext(), ForgetRouterPasswordViewActivity.class);
                // The dialog is not dismissed, so it is still there when the user comes back from
                // the help page.
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
