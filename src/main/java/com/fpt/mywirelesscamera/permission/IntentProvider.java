/*
 * Wraps explicit Intent construction for a context and target class in an instance method.
 */
package com.fpt.mywirelesscamera.permission;

import android.content.Context;
import android.content.Intent;

class IntentProvider {

	public Intent get(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}

}
