/*
 * Lets a signed-in user change the account password. onCreate wires the back and change buttons.
 * onClick checks the three fields and, when they pass, starts a CHANGE_PASSWORD WirelessAPI_Task
 * with the stored email and the old and new passwords. The task's reply comes back through
 * processFinish: on ResultCode 0 it opens LoginActivity with the email and closes this screen;
 * otherwise it shows and logs the server's message.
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
import android.widget.ImageView;

import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener, IAsyncResponse{
    private ImageView back;
    private EditText old, new_pwd, confirm;
    private Button change;
    /**
     * Holds the latest request; each tap on change that passes validation replaces it with a new
     * task.
     */
    private WirelessAPI_Task task;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        back = (ImageView)findViewById(R.id.back);
        old = (EditText)findViewById(R.id.old_pwd);
        new_pwd = (EditText)findViewById(R.id.new_pwd);
        confirm = (EditText)findViewById(R.id.confirm_pwd);
        change = (Button)findViewById(R.id.change);

        back.setOnClickListener(this);
        change.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                this.finish();
                break;
            case R.id.change:
                // The checks run in field order, and the first failure shows a toast and leaves
                // the switch, so no request is sent. Only emptiness is tested, so text made of
                // spaces counts as filled.
                if (TextUtils.isEmpty(old.getText().toString())){
                    ToastUtils.showToast("Please enter old password");
                    break;
                }
                if (TextUtils.isEmpty(new_pwd.getText().toString())){
                    ToastUtils.showToast("Please enter new password");
                    break;
                }
                if (TextUtils.isEmpty(confirm.getText().toString())){
                    ToastUtils.showToast("Please enter confirm password");
                    break;
                }
                // The comparison is exact and case-sensitive: "abc" against "abc " or "ABC" fails
                // and stops the request.
                if (!new_pwd.getText().toString().equals(confirm.getText().toString())){
                    ToastUtils.showToast("Two inconsistencies in cipher input");
                    break;
                }
                task = new WirelessAPI_Task(this, SharePreferenceUtils.getString("email"), old.getText().toString(), new_pwd.getText().toString());
                // Registers this activity as the receiver of the reply before the task is started.
                task.callback = this;
                task.execute(WirelessAPI_Task.CHANGE_PASSWORD);
                break;
        }
    }

    @Override
    public void processFinish(int request, int result, String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing or null ResultCode becomes -1, which takes the failure branch. For
            // example, {"ResultMsg":"x"} shows "x", and an absent ResultMsg shows an empty toast.
            int rc = json.isNull("ResultCode")?-1:json.getInt("ResultCode");
            if(rc == 0) {
                ToastUtils.showToast("success");
                Intent it = new Intent(this, LoginActivity.class);
                // Login is opened with the email stored in preferences so the user can sign in
                // again with the new password. finish removes this screen from the back stack.
                it.putExtra("email", SharePreferenceUtils.getString("email"));
                startActivity(it);
                this.finish();
            }
            else {
                String msg = json.isNull("ResultMsg")?"":json.getString("ResultMsg");
                ToastUtils.showToast(msg);
                FPTLog.error("Change Password: " + rc + " - " + msg);
            }
        }
        catch (JSONException e) {
            // Unparseable data is logged, and the user told that no answer came.
            FPTLog.error("Change Password: " + e.getMessage());
            ToastUtils.showToast(getString(R.string.api_error_server_returned_null));
        }
    }
}
