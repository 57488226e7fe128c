package com.fpt.mywirelesscamera.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Blank screen that Permission opens to put the system's permission dialog up and hands the
 * answer back to it; it closes itself once the request is answered.
 */
public class PermissionActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Permission.onActivityReady(this);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onPermissionsResult(this, permissions, grantResults);
	}

	@Override protected void onDestroy() {
		Permission.onActivityDestroyed(this);
		super.onDestroy();
	}
}
