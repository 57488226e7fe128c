/*
 * Collects name, email and password and checks them in order: a non-empty trimmed name, then
 * Validator.isEmail, then a non-empty password. The first check that fails shows a toast. When all
 * pass, it starts a WirelessAPI_Task REGISTER request with this activity as callback.
 * processFinish reads the reply as JSON and opens the prefilled login screen only when ResultCode
 * is 0. Any other code shows and logs the server's ResultMsg, and an empty or unreadable reply
 * shows the no-reply message.
 */
package com.fpt.mywirelesscamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New account: name, email and password are sent with request 21. On success the login screen
 * opens prefilled, with from="register" so it asks the user to confirm the account by email.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, IAsyncResponse {
    private EditText name, email, password;
    private Button register;
    /**
     * The request most recently started; each valid press replaces it.
     */
    private WirelessAPI_Task task;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        register = (Button) findViewById(R.id.register);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            ToastUtils.showToast(getString(R.string.enter_name));
        } else if (!Validator.isEmail(email.getText().toString())) {
            ToastUtils.showToast("Please enter valid email");
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            ToastUtils.showToast("Please enter valid password");
        } else {
            // Email and password are sent as typed, without trimming; only the name is trimmed.
            task = new WirelessAPI_Task(this, email.getText().toString(), password.getText().toString());
            task.name = name.getText().toString().trim();
            task.callback = this;
            task.execute(WirelessAPI_Task.REGISTER);
        }
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // REGISTER sets no result: the reply text decides, and an empty one means no reply at all.
        if (TextUtils.isEmpty(data)) {
            ToastUtils.showToast(getString(R.string.no_reply));
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // A missing or null ResultCode becomes -1 and takes the failure branch. For example,
            // {"ResultMsg":"x"} shows x and logs "Register: -1 - x".
            int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");
            if (rc == 0) {
                Intent it = new Intent(this, LoginActivity.class);
                it.putExtra("email", email.getText().toString());
                it.putExtra("password", password.getText().toString());
                it.putExtra("from", "register");
                // The login screen that opened this one is replaced by the prefilled one.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Finishing removes the form, so back from the login screen does not return to it.
                finish();
            } else {
                // A missing or null message becomes an empty toast and log text.
                String msg = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                ToastUtils.showToast(msg);
                FPTLog.error("Register: " + rc + " - " + msg);
            }
        } catch (JSONException e) {
            ToastUtils.showToast(getString(R.string.no_reply));
            FPTLog.error("Register: " + e.getMessage());
        }
    }
}
