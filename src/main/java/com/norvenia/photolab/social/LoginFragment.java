/*
 * Shows the login screen for the active controller. It fills the labels with the controller's name
 * and icon, embeds the controller's own login view when it returns one, and wires the button to
 * click that view. The fragment is retained across activity re-creation, so an autoLogin flag set
 * beforehand survives until the view is built and then fires once.
 */
package com.norvenia.photolab.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvenia.ghongay.R;

public class LoginFragment extends SherlockFragment {

    private SocialController controller;
    /**
     * Set through setAutoLogin before the view is built. onCreateView clears it before simulating
     * the click, so a re-created view does not log in a second time.
     */
    private boolean autoLogin = false;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.social_login, container, false);

        TextView tvLoginName = (TextView) view.findViewById(R.id.tvSocialName);
        Button bLogin = (Button) view.findViewById(android.R.id.button1);

        SocialMainActivity activity = (SocialMainActivity) getActivity();
        controller = activity.getController();

        // Without a controller, the inflated layout is returned with its default texts, the title
        // is not set, and the button has no listener.
        if (controller != null) {
            tvLoginName.setText(getActivity().getString(R.string.social_please_login, getActivity().getString(controller.getNameResId())));
            bLogin.setText(getActivity().getString(R.string.social_login_to, getActivity().getString(controller.getNameResId())));
            bLogin.setCompoundDrawablesWithIntrinsicBounds(controller.getIconResId(), 0, 0, 0);
            bLogin.setCompoundDrawablePadding(20);

            View loginView = controller.createLoginView(inflater);

            if (loginView != null) {
                LinearLayout llLogin = (LinearLayout) view.findViewById(R.id.llLogin);
                llLogin.addView(loginView);
            }

            bLogin.setOnClickListener(new LoginClickListener(this, loginView));

            if (autoLogin) {
                autoLogin = false;
                bLogin.performClick();
            }

            getActivity().setTitle(R.string.social_login);
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        return view;
    }
}
