/*
 * Collects a MEID, typed or scanned, and validates it with the server before opening the
 * activation browser. One click handler serves the back arrow, the scan icon and the submit
 * button. The scan path asks for camera permission first and, once it is granted, starts the
 * scanner, whose "BarCode" result fills the field. Submitting stores the MEID in Settings and runs
 * a ValidateVCCamera task, and processFinish turns its numeric result into either an
 * ActivateCameraBrowserActivity launch or an error dialog.
 */
package com.fpt.mywirelesscamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

public class AddCameraActivity extends AppCompatActivity implements View.OnClickListener, IAsyncResponse {
    private ImageView back;
    private ImageView barcode;
    private Button button;
    private EditText code;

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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);
        back = (ImageView) findViewById(R.id.back);
        barcode = (ImageView) findViewById(R.id.barcode);
        code = (EditText) findViewById(R.id.meid);
        button = (Button) findViewById(R.id.button);
        back.setOnClickListener(this);
        barcode.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.button:
                onActivateClick();
                break;
            case R.id.barcode:
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);
                // Without the permission, the scanner is not started here;
                // onRequestPermissionsResult starts it after the grant.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
                } else {
                    onScanCameraClick();
                }
                break;
        }
    }

    private void onActivateClick() {
        // Only an empty field is rejected, with a validation dialog and no request.
        if (code.getText().toString().isEmpty()) {
            Utilities.showDialog(this,
                    FPTApplication.getAppContext().getString(R.string.validation_error),
                    FPTApplication.getAppContext().getString(R.string.must_input_meid));
        } else {
            // The MEID is saved before the request, so it stays stored even when validation later
            // fails.
            Settings.setMEID(code.getText().toString());
            WirelessAPI_Task task = new WirelessAPI_Task(this);
            // Setting the callback before execute routes the task's result to processFinish here.
            task.callback = this;
            task.meid = code.getText().toString();
            task.execute(WirelessAPI_Task.ValidateVCCamera);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 结果回调
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCAN_BAR_CODE:
                    code.setText(data.getStringExtra("BarCode"));
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // Only the numeric result is used here, and data is ignored. Both 0 and 905 open the
        // browser with the MEID read again from the field: 0 sets IsVerizonConnect to true, which
        // selects the POST route, and 905 sets it to false, which selects the URL-path route.
        if (result == 0 || result == 905) {
            Intent intent = new Intent(this, ActivateCameraBrowserActivity.class);
            intent.putExtra("MEID", code.getText().toString());
            intent.putExtra("IsVerizonConnect", result == 0);
            startActivity(intent);
        } else {
            String errorMsg;
            // Code 904 maps to the invalid_meid text, and any other code, for example 500, shows
            // the error_code string followed by " 500".
            if (result == 904) {
                errorMsg = FPTApplication.getAppContext().getString(R.string.invalid_meid);
            } else {
                errorMsg = FPTApplication.getAppContext().getString(R.string.error_code) + " " + String.valueOf(result);
            }
            Utilities.showDialog(this,
                    FPTApplication.getAppContext().getString(R.string.validation_error),
                    errorMsg);
        }
    }

    private void onScanCameraClick() {
        Intent intent = new Intent(this, ZXingScannerActivity.class);
        startActivityForResult(intent, SCAN_BAR_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // An empty grantResults array is handled as a denial, so the toast is shown and
                // the scanner is not opened.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onScanCameraClick();
                } else {
                    ToastUtils.showToast("Please open the permission of the camera");
                }
                break;
            default:
                break;
        }

    }
}
