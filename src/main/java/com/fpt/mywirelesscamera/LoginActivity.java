/*
 * Lets a user sign in by email and password, and offers registration, a support page and a
 * password reset. onCreate fills the fields from the launching intent's extras or from the saved
 * email, then wires every button to onClick. login checks the input and starts a WirelessAPI_Task
 * with this activity as its callback. The LOGIN, FORGOT and RESEND_EMAIL requests each come back
 * through processFinish, which parses the JSON reply by its ResultCode. Two fields carry state
 * across these calls: times counts failed logins until the reset dialog appears, and mail holds
 * the reset address that is passed on to ForgotActivity.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener,IAsyncResponse{
    private Button login, register,support;
    /**
     * Most recently started request; its callback is set to this activity before execute so the
     * reply reaches processFinish.
     */
    private WirelessAPI_Task task;
    private EditText email, password;
    private TextView forgot;
    /**
     * mail and pwd first hold the launching intent's extras, and mail is later overwritten with
     * the address typed into the reset dialog; from is compared only with "register".
     */
    private String mail, pwd,from;
    /**
     * Count of failed login replies; at 3 or more each further failure shows the reset dialog, and
     * either button of that dialog sets it back to 0.
     */
    private int times;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mail = getIntent().getStringExtra("email");
        pwd  = getIntent().getStringExtra("password");
        from = getIntent().getStringExtra("from");
        email = findViewById(R.id.email);
        // A non-empty email extra takes priority over the address saved under "email" after the
        // last successful login in processFinish.
        if (!TextUtils.isEmpty(mail)) {
            email.setText(mail);
        } else {
            email.setText(SharePreferenceUtils.getString("email"));
        }
        password = findViewById(R.id.password);
        // The password field is filled only from the extra; no stored password is read.
        if (!TextUtils.isEmpty(pwd)) {
            password.setText(pwd);
        }
        // A null or any other value of from skips the thank-you dialog.
        if (!TextUtils.isEmpty(from) && "register".equals(from)) {
            showMessageDialog("Thank you!","Please check your email to complete your account registration.");
        }
        login = findViewById(R.id.login);
        register = findViewById(R.id.register);
        support = findViewById(R.id.support);
        forgot = findViewById(R.id.forgot);
        login.setOnClickListener(this);
        register.setOnClickListener(this);
        support.setOnClickListener(this);
        forgot.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four views share this listener, so the view id picks the action.
        switch (v.getId()) {
            case R.id.register:
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
            case R.id.forgot:
                showResetPasswordDialog();
                break;
            case R.id.login:
                login(email.getText().toString(), password.getText().toString());
                break;
            case R.id.support:
                // Opens the setup guide URI in an app that handles ACTION_VIEW for it.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://support.example/2018/04/27/setup-guide");
                intent.setData(content_url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The email is checked first, so an empty or malformed address gets the email toast even when
     * the password is also empty. Only when both checks pass is the LOGIN request started, and its
     * reply is handled in processFinish.
     */
    private void login(String mail, String pwd) {
        if (!TextUtils.isEmpty(mail) && Validator.isEmail(mail)) {
            if (TextUtils.isEmpty(pwd)) {
                ToastUtils.showToast("Please enter valid password");
            } else {
                task = new WirelessAPI_Task(LoginActivity.this, mail, pwd);
                // The callback must be set before execute so the finished task can report back to
                // processFinish.
                task.callback = LoginActivity.this;
                task.execute(WirelessAPI_Task.LOGIN);
            }
        } else {
            ToastUtils.showToast("Please enter valid email");
        }
    }

    @Override
    public void processFinish(int request, int result, String data) {
        int rc;
        JSONObject json;
        switch (request) {
            // The FORGOT reply is parsed whatever result says; a reply that is not valid JSON ends
            // in the catch, which logs it and shows the server error toast.
            case WirelessAPI_Task.FORGOT:
                try {
                    json = new JSONObject(data);
                    if (!json.isNull("ResultCode")) {
                        rc = json.getInt("ResultCode");
                    } else {
                        rc = -1;
                    }
                    if (rc == 0) {
                        showEmailSentDialog();
                    } else {
                        String msg;
                        if (json.isNull("ResultMsg")) {
                            msg = "";
                        } else {
                            msg = json.getString("ResultMsg");
                        }
                        ToastUtils.showToast(msg);
                        FPTLog.error("Forgot: " + rc + " - " + msg);
                    }
                } catch (JSONException e) {
                    FPTLog.error("Forgot: " + e.getMessage());
                    ToastUtils.showToast(getString(R.string.api_error_server_returned_null));
                }
                break;
            case WirelessAPI_Task.LOGIN:
                // Only result 1 leads to parsing the reply; any other result shows the
                // invalid-credentials toast and counts as a failed attempt.
                if(result == 1) {
                    try {
                        json = new JSONObject(data);
                        if (!json.isNull("ResultCode")) {
                            rc = json.getInt("ResultCode");
                        } else {
                            rc = -1;
                        }
                        if (rc == 0) {
                            String at;
                            if (json.isNull("AccessToken")) {
                                at = "";
                            } else {
                                at = json.getString("AccessToken");
                            }
                            String uid;
                            if (json.isNull("UserID")) {
                                uid = "";
                            } else {
                                uid = json.getString("UserID");
                            }
                            // A success is acted on only with a non-empty access token. The token,
                            // the user id and the typed email are saved, so the next visit to this
                            // screen prefills that email. Then the main screen opens and this
                            // activity finishes so Back does not return here.
                            if (!TextUtils.isEmpty(at)) {
                                SharePreferenceUtils.putString("AccessToken", at);
                                SharePreferenceUtils.putString("UserID", uid);
                                SharePreferenceUtils.putString("email", email.getText().toString());
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, NewMainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else if (rc == 905){
                            AlertDialog.Builder normalDialog = new AlertDialog.Builder(LoginActivity.this);
                            String msg;
                            if (json.isNull("ResultMsg")) {
                                msg = "";
                            } else {
                                msg = json.getString("ResultMsg");
                            }
                            //dialog message
                            normalDialog.setMessage(msg);
                            normalDialog.setPositiveButton("Resend Verification Email",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Uses the constructor that takes only the email; the
                                            // reply arrives in the RESEND_EMAIL branch.
                                            WirelessAPI_Task task = new WirelessAPI_Task(LoginActivity.this,email.getText().toString());
                                            task.callback = LoginActivity.this;
                                            task.execute(WirelessAPI_Task.RESEND_EMAIL);
                                        }
                                    });
                            normalDialog.show();
                        } else {
                            String msg;
                            if (json.isNull("ResultMsg")) {
                                msg = "";
                            } else {
                                msg = json.getString("ResultMsg");
                            }
                            ToastUtils.showToast(msg);
                            FPTLog.error("Login: " + rc + " - " + msg);
                            // Any other code counts as a failed attempt. For example, the third
                            // failure makes times 3 and opens the reset dialog, and so does every
                            // later failure until a dialog button resets the count.
                            times++;
                            if(times >= 3) {
                                showResetPasswordDialog();
                            }
                        }
                    } catch (JSONException e) {
                        FPTLog.error("Login: " + e.getMessage());
                    }
                } else {
                    ToastUtils.showToast("Invalid email or password");
                    times++;
                    if(times >= 3) {
                        showResetPasswordDialog();
                    }
                }
                break;
            case WirelessAPI_Task.RESEND_EMAIL:
                try {
                    json = new JSONObject(data);
                    if (!json.isNull("ResultCode")) {
                        rc = json.getInt("ResultCode");
                    } else {
                        rc = -1;
                    }
                    // Success is confirmed with a dialog; a failure toasts the server message and
                    // logs it with its code.
                    if(rc == 0) {
                        showMessageDialog("","New activation link has been sent.Please check your email.");
                    } else {
                        String msg;
                        if (json.isNull("ResultMsg")) {
                            msg = "";
                        } else {
                            msg = json.getString("ResultMsg");
                        }
                        ToastUtils.showToast(msg);
                        FPTLog.error("RESEND_EMAIL: " + rc + " - " + msg);
                    }
                } catch (JSONException e) {
                    FPTLog.error("RESEND_EMAIL: " + e.getMessage());
                    ToastUtils.showToast(getString(R.string.api_error_server_returned_null));
                }
                break;
        }
    }

    /**
     * Suggests registering when the address may be wrong; Register opens RegisterActivity, while
     * Cancel replaces this dialog with one that points to customer support.
     */
    private void showCheckEmailDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(LoginActivity.this);
        //dialog message
        normalDialog.setMessage("Please make sure to enter correct email address or Register New Account");
        normalDialog.setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        normalDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showMessageDialog("","If you forgot your email account,please contact Customer Support");
                    }
                });
        normalDialog.show();
    }

    /**
     * Dialog with a single OK button, used for the registration thank-you, the resend confirmation
     * and the support hint; callers pass an empty title where none is wanted.
     */
    private void showMessageDialog(String title,String content) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(LoginActivity.this);
        //dialog title
        normalDialog.setTitle(title);
        //dialog content
        normalDialog.setMessage(content);
        normalDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        normalDialog.show();
    }

    private void showResetPasswordDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(LoginActivity.this);
        normalDialog.setMessage("Do you want to reset your password?");
        // The dialog's own input, prefilled with the login email when one is typed, so the user
        // can confirm or change the address to reset.
        final EditText et = new EditText(this);
        if (!TextUtils.isEmpty(email.getText().toString())) {
            et.setText(email.getText().toString());
        }
        normalDialog.setView(et);
        normalDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mail is kept so showEmailSentDialog can pass the same address to ForgotActivity.
                mail = et.getText().toString();
                // The FORGOT request uses the address-only constructor; its reply reaches the
                // FORGOT branch of processFinish, which calls showEmailSentDialog on code 0.
                task = new WirelessAPI_Task(LoginActivity.this,mail);
                task.callback = LoginActivity.this;
                task.execute(WirelessAPI_Task.FORGOT);
                // Both buttons clear the failure count, so the dialog comes back only after three
                // more failures.
                times = 0;
                dialog.dismiss();
            }
        });
        normalDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                times = 0;
                dialog.dismiss();
            }
        });
        normalDialog.show();
    }

    /**
     * Shown after a successful reset request. OK opens ForgotActivity with the reset address in
     * the "mail" extra and finishes this screen.
     */
    private void showEmailSentDialog() {
        //Dialog
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(LoginActivity.this);
        //dialog title
        normalDialog.setTitle("Email Sent!");
        //dialog message
        normalDialog.setMessage("Please check your email for instruction to reset your password.");
        normalDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LoginActivity.this,ForgotActivity.class);
                intent.putExtra("mail",mail);
                startActivity(intent);
                finish();
            }
        });
        normalDialog.show();
    }

}
