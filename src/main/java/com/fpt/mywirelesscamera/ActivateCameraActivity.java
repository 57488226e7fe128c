/*
 * Lets the user type or scan a camera MEID and sends it to the server as an add-camera request.
 * The field is prefilled from Settings, and each submitted value is written back there before the
 * request runs. Scanning checks the camera permission first; if it is missing, it is requested and
 * the scanner is started from the permission callback instead. The scanner returns its text under
 * the "BarCode" extra, which fills the field, and the server reply arrives in processFinish as
 * JSON that either closes the screen with a toast or shows an error dialog.
 */
package com.fpt.mywirelesscamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.AddCamera;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Utilities;
import com.google.gson.Gson;

public class ActivateCameraActivity extends AppCompatActivity implements IAsyncResponse {
    private EditText etMEID;
    private ImageView back;
    private View view;
    private MainActivity mainActivity;

    /**
     * Request code matched in onActivityResult to recognise the scanner's result.
     */
    private static final int SCAN_BAR_CODE = 1;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera permission
     * prompt.
     */
    private static final int REQUEST_PERMISSION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_camera);
        TextView view = (TextView) findViewById(R.id.tvBody);

        etMEID = (EditText) findViewById(R.id.etMEID);
        etMEID.setText(Settings.getMEID());
        back = (ImageView) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onActivateClick(View view) {
        // Only exact emptiness is rejected: an empty field shows a validation dialog and sends
        // nothing, while any other text, whitespace included, is stored and sent unchanged.
        if (etMEID.getText().toString().isEmpty()) {
            Utilities.showDialog(this,
                    FPTApplication.getAppContext().getString(R.string.validation_error),
                    FPTApplication.getAppContext().getString(R.string.must_input_meid));
        } else {
            Settings.setMEID(etMEID.getText().toString());
            WirelessAPI_Task task = new WirelessAPI_Task(view.getContext());
            // The callback is set before execute so that the reply is delivered to processFinish
            // on this activity.
            task.callback = this;
            task.meid = etMEID.getText().toString();
            task.execute(WirelessAPI_Task.ADD_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //扫描结果回调
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan overwrites the field, so a cancelled scan keeps whatever the user
        // typed.
        if (requestCode == SCAN_BAR_CODE && resultCode == RESULT_OK) {
            etMEID.setText(data.getStringExtra("BarCode"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // A null or empty reply is ignored: no toast, no dialog, and the screen stays open.
        if (!TextUtils.isEmpty(data)) {
            AddCamera addCamera = new Gson().fromJson(data, AddCamera.class);
            // Result code 0 counts as success, so the server's message is shown as a toast and the
            // activity closes; any other code keeps the screen open and shows the same message
            // field in a dialog with a single OK button.
            if (addCamera.getResultCode() == 0) {
                ToastUtils.showToast(addCamera.getResultMsg());
                finish();
            } else {
                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(this);
                normalDialog.setMessage(addCamera.getResultMsg());
                normalDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                normalDialog.show();
            }
        }
    }

    public void onScanCameraClick(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        // When the permission is missing, the scanner is not started here;
        // onRequestPermissionsResult starts it after the grant, so the user does not have to tap
        // again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);

        } else {
            Intent intent = new Intent(this, ZXingScannerActivity.class);
            startActivityForResult(intent, SCAN_BAR_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // An empty grantResults array, as when the prompt is interrupted, is handled as a
                // denial and only shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ZXingScannerActivity.class);
                    startActivityForResult(intent, SCAN_BAR_CODE);
                } else {
                    ToastUtils.showToast("Please open the permission of the camera");
                }
                break;
            default:
                break;
        }
    }
}
