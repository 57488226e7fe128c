/*
 * Builds the account tab from a menu of links that start account activities and a container that
 * can hold the access codes fragment that NewMainActivity.getAuthFragment returns. showAccessCodes
 * always flips the menu and the container together, so exactly one of them shows. Which one shows
 * depends only on whether the container holds a child fragment, so a rebuilt view reads that back
 * from the child fragment manager. onKeyDown is not a Fragment callback, so back reaches it only
 * when the host activity forwards the key.
 */
package com.fpt.mywirelesscamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;

/**
 * Account tab of the main screen: account options (change password), credits, purchase history
 * and the camera access codes screen, which opens inside this tab. Back closes the access codes
 * screen, or else returns to the devices tab.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Views from the current layout; every onCreateView replaces them, and showAccessCodes needs
     * them set before it runs.
     */
    private View menu, authContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        menu = view.findViewById(R.id.account_menu);
        authContainer = view.findViewById(R.id.account_auth);
        ((TextView) view.findViewById(R.id.account_email)).setText(SharePreferenceUtils.getString("email"));
        view.findViewById(R.id.account_options).setOnClickListener(this);
        view.findViewById(R.id.check_credits).setOnClickListener(this);
        view.findViewById(R.id.purchase_history).setOnClickListener(this);
        view.findViewById(R.id.access_codes).setOnClickListener(this);
        // The access codes screen stays open when this page is rebuilt.
        showAccessCodes(getChildFragmentManager().findFragmentById(R.id.account_auth) != null);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_options:
                startActivity(new Intent(getActivity(), AccountOptionActivity.class));
                break;
            case R.id.check_credits:
                startActivity(new Intent(getActivity(), CheckCreditsActivity.class));
                break;
            case R.id.purchase_history:
                startActivity(new Intent(getActivity(), PurchaseHistoryActivity.class));
                break;
            case R.id.access_codes:
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.account_auth, ((NewMainActivity) getActivity()).getAuthFragment())
                        .commitNow();
                // commitNow attaches the fragment before this returns, so the container never
                // shows empty.
                showAccessCodes(true);
                break;
        }
    }

    private void showAccessCodes(boolean show) {
        menu.setVisibility(show ? View.GONE : View.VISIBLE);
        authContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Ignores every key but back. If the access codes fragment is present, back removes it and
     * shows the menu again. Otherwise back leaves this tab through gotoHome.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        Fragment auth = getChildFragmentManager().findFragmentById(R.id.account_auth);
        if (auth != null) {
            // commitNow removes the fragment at once, so a second back finds no fragment and goes
            // home.
            getChildFragmentManager().beginTransaction().remove(auth).commitNow();
            showAccessCodes(false);
        } else {
            ((NewMainActivity) getActivity()).gotoHome();
        }
    }
}
