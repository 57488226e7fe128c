/*
 * Provides a password-gated screen for pointing the app at other API and web addresses. Entering a
 * fixed password swaps the password panel for the URL panel. A switch toggles debug mode, which
 * makes the two address fields editable; turning it off refills them with the built-in addresses
 * from resources. The switch state is stored under "debug". Confirm writes the field values into
 * FPTApplication's static URLs and into the "weburl" and "apiurl" preferences, then closes the
 * host activity. initView restores the stored state every time the view is created.
 */
package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.fpt.mywirelesscamera.fragment.TabFragment;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.ToastUtils;

public class DebugTabFragment extends Fragment implements TabFragment ,View.OnClickListener{

    private View view;
    private EditText etPassword,api,web;
    private Button btnPassword,confirm;
    private Switch swDebug;
    private LinearLayout llUrl,llPassword;
    /**
     * Hold the last addresses taken from the fields or from resources; both start empty.
     */
    private String weburl = "",apiurl = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_debug_tab,container,false);
        initView();
        return view;
    }

    /**
     * Menu selections are ignored on this tab.
     */
    @Override
    public void onMenuItemSelected(int menuID) {

    }

    private void initView(){
        etPassword = (EditText)view.findViewById(R.id.etpassword);
        api = (EditText)view.findViewById(R.id.etapiurl);
        web = (EditText)view.findViewById(R.id.etweburl);
        btnPassword = (Button)view.findViewById(R.id.btnpassword);
        confirm = (Button)view.findViewById(R.id.confirm);
        swDebug = (Switch)view.findViewById(R.id.swdebug);
        llUrl = (LinearLayout)view.findViewById(R.id.llurl);
        llPassword = (LinearLayout)view.findViewById(R.id.llpassword);
        btnPassword.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // The listener is attached before the setChecked call below, so restoring a stored true
        // state also runs it. That makes the fields editable, shows the "opened" toast and writes
        // "debug" again.
        swDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    editTextable(web,true);
                    editTextable(api,true);
                    ToastUtils.showToast("The debug mode has been opened");
                }else {
                    editTextable(web,false);
                    editTextable(api,false);
                    // Turning debug off only refills the fields with the resource defaults.
                    // FPTApplication's URLs and the stored addresses stay as they were until
                    // confirm is pressed.
                    apiurl = getString(R.string.api_url);
                    weburl = getString(R.string.web_url);
                    web.setText(weburl);
                    api.setText(apiurl);
                }
                SharePreferenceUtils.putBoolean("debug",isChecked);
            }
        });
        //set is debug
        if (SharePreferenceUtils.getBoolean("debug")){
            swDebug.setChecked(true);
            editTextable(web,true);
            editTextable(api,true);
            // A stored address replaces the field's text only when it is non-empty; otherwise the
            // field keeps the text it already has.
            if (!TextUtils.isEmpty(SharePreferenceUtils.getString("weburl"))){
                web.setText(SharePreferenceUtils.getString("weburl"));
            }
            if (!TextUtils.isEmpty(SharePreferenceUtils.getString("apiurl"))){
                api.setText(SharePreferenceUtils.getString("apiurl"));
            }
        }else {
            editTextable(web,false);
            editTextable(api,false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnpassword:
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(password)){
                    Toast.makeText(getActivity(),"Please input password",Toast.LENGTH_SHORT).show();
                }else {
                    // The typed text is compared to a fixed literal, ignoring case. A match hides
                    // the password panel and shows the URL panel.
                    if ("sc123456".equalsIgnoreCase(password)){
                        llPassword.setVisibility(View.GONE);
                        llUrl.setVisibility(View.VISIBLE);
                    }else {
                        Toast.makeText(getActivity(),"Please input correct password",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.confirm:
                // Confirm saves whatever the fields hold, whether debug is on or off, and even
                // when a field is empty. The static URLs change at once. FPTApplication.onCreate
                // reads the preferences on the next start, and an empty saved value there falls
                // back to the resource default.
                weburl = web.getText().toString();
                apiurl = api.getText().toString();
                FPTApplication.WEB_URL = weburl;
                FPTApplication.API_URL = apiurl;
                SharePreferenceUtils.putString("weburl",weburl);
                SharePreferenceUtils.putString("apiurl",apiurl);
                getActivity().finish();
                break;
        }
    }

    /**
     * Locking a field turns off focus, touch focus and clicks, so it cannot be edited by the user.
     * Its text stays visible and can still be set in code, as the switch listener does.
     */
    private void editTextable(EditText editText,boolean editable){
        if (!editable){
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setClickable(false);
        }else {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
        }
    }
}
