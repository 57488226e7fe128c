/*
 * Resets a password using a code. The email field is prefilled from the "mail" extra. Reset checks
 * that the email is well formed and that the password, code and confirmation are filled in and
 * match, then sends RESET_PASSWORD with the email, new password and code. processFinish opens
 * LoginActivity on ResultCode 0; otherwise it shows and logs the server's message. Cancel returns
 * to LoginActivity with the email from the extra and finishes this screen.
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

public class ForgotActivity extends AppCompatActivity implements View.OnClickListener, IAsyncResponse{
    private EditText email, code, pwd, confirm;
    private Button reset, cancel;
    private WirelessAPI_Task task;
    /**
     * The email as received in the intent. Cancel passes this value back to login, not the edited
     * field.
     */
    private String mail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        mail = getIntent().getStringExtra("mail");
        email = (EditText)findViewById(R.id.email);
        email.setText(mail);
        code = (EditText)findViewById(R.id.code);
        pwd = (EditText)findViewById(R.id.pwd);
        confirm = (EditText)findViewById(R.id.confirm);
        reset = (Button)findViewById(R.id.reset);
        cancel = (Button)findViewById(R.id.cancel);

        reset.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Created on every click but used only by the cancel branch.
        Intent it = new Intent();
        switch (v.getId()){
            case R.id.reset:
                // The checks stop at the first failure, in the order email, password, code,
                // confirmation. The email must be non-empty and pass Validator.isEmail.
                if (TextUtils.isEmpty(email.getText().toString()) || !Validator.isEmail(email.getText().toString())) {
                    ToastUtils.showToast("Please enter valid email");
                    break;
                }
                if (TextUtils.isEmpty(pwd.getText().toString())) {
                    ToastUtils.showToast("Please enter valid password");
                    break;
                }
                if (TextUtils.isEmpty(code.getText().toString())) {
                    ToastUtils.showToast("Please enter valid code");
                    break;
                }
                if (TextUtils.isEmpty(confirm.getText().toString())) {
                    ToastUtils.showToast("Please enter valid password");
                    break;
                }
                if (!pwd.getText().toString().equals(confirm.getText().toString())){
                    ToastUtils.showToast("Two inconsistencies in cipher input");
                    break;
                }
                // Arguments go in the order email, new password, code. The change-password screen
                // passes email, old password, new password to the same constructor.
                task = new WirelessAPI_Task(this, email.getText().toString(), pwd.getText().toString(), code.getText().toString());
                task.callback = this;
                task.execute(WirelessAPI_Task.RESET_PASSWORD);
                break;
            case R.id.cancel:
                it.setClass(this, LoginActivity.class);
                it.putExtra("email", mail);
                startActivity(it);
                this.finish();
                break;
        }
    }

    @Override
    public void processFinish(int request, int result, String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing or null ResultCode becomes -1 and takes the failure branch, where an
            // absent ResultMsg shows an empty toast.
            int rc = json.isNull("ResultCode")?-1:json.getInt("ResultCode");
            if(rc == 0) {
                // Login receives the typed email and new password under "email" and "password";
                // cancel also uses "email". This activity is not finished here, so it stays on the
                // back stack.
                Intent it = new Intent(this, LoginActivity.class);
                it.putExtra("email", email.getText().toString());
                it.putExtra("password", pwd.getText().toString());
                startActivity(it);
            }
            else {
                String msg = json.isNull("ResultMsg")?"":json.getString("ResultMsg");
                ToastUtils.showToast(msg);
                FPTLog.error("Forgot: " + rc + " - " + msg);
            }
        }
        catch (JSONException e) {
            // Unparseable data is logged, and the user told that no answer came.
            FPTLog.error("Forgot: " + e.getMessage());
            ToastUtils.showToast(getString(R.string.api_error_server_returned_null));
        }
    }
}
