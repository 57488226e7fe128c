/*
 * Each check is split into permissions already granted, which the Request constructor settles, and
 * pending ones, which go through a shared queue. At most one request is current: enqueue starts
 * PermissionActivity for it, and onActivityReady either asks the system or first hands the
 * listener a rationale token. onPermissionsResult or onActivityDestroyed then ends it through
 * finishWithPendingDenied, the single exit. That method denies whatever is still pending, closes
 * the activity, delivers the report and starts the next queued request. The state is static, and
 * the queue and current are guarded by the class lock.
 */
package com.fpt.mywirelesscamera.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.permission.listener.PermissionDeniedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;
import com.fpt.mywirelesscamera.permission.listener.multi.MultiplePermissionsListener;
import com.fpt.mywirelesscamera.permission.listener.single.PermissionListener;
import com.fpt.mywirelesscamera.permission.thread.Thread;
import com.fpt.mywirelesscamera.permission.thread.ThreadFactory;
import com.fpt.mywirelesscamera.permission.thread.WorkerThread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runtime permission requests. Permissions already held are answered at once on the calling
 * thread. Otherwise PermissionActivity asks the system, one request at a time (later ones wait
 * in a queue), and the answer comes back on the calling thread: the UI thread gets it later,
 * a background thread waits for it inside the check call.
 */
public final class Permission {

	private static final int REQUEST_CODE = 42;

	private static Context context;
	private static final IntentProvider intentProvider = new IntentProvider();
	/**
	 * enqueue and token answers are posted here, so queue handling and the system request run on
	 * the UI thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Requests waiting while another holds PermissionActivity; they are served first in, first
	 * out.
	 */
	private static final LinkedList<Request> queue = new LinkedList<>();
	/**
	 * The request now being served, or null; there is at most one.
	 */
	private static Request current;
	/**
	 * The PermissionActivity serving current; it is set in onActivityReady and cleared when the
	 * request finishes.
	 */
	private static Activity activity;

	private Permission() {
	}

	/** Called once by FPTApplication.onCreate; forgets any request of an earlier run. */
	public static void initialize() {
		context = FPTApplication.getAppContext();
		// initialize must run before any check, because the Request constructor and enqueue use
		// context.
		synchronized (Permission.class) {
			queue.clear();
			current = null;
			activity = null;
		}
	}

	public static synchronized boolean isRequestOngoing() {
		return current != null;
	}

	public static void checkPermissions(MultiplePermissionsListener listener, String... permissions) {
		Thread thread = ThreadFactory.makeSameThread();
		final Request request = new Request(new MultiplePermissionListenerThreadDecorator(listener, thread), thread, permissions);
		// When everything is already granted, the report is complete and is delivered without
		// opening PermissionActivity. An empty permission list also ends here.
		if (request.pending.isEmpty()) {
			request.deliver();
		} else {
			handler.post(new Runnable() {
				@Override public void run() {
					enqueue(request);
				}
			});
		}
		thread.loop();
	}

	public static void checkPermission(final PermissionListener listener, String permission) {
		checkPermissions(new MultiplePermissionsListener() {
			@Override public void onPermissionsChecked(MultiplePermissionsReport report) {
				if (report.areAllPermissionsGranted()) {
					// A single permission gives exactly one entry in one of the two lists, so
					// get(0) finds it.
					listener.onPermissionGranted(report.getGrantedPermissionResponses().get(0));
				} else {
					listener.onPermissionDenied(report.getDeniedPermissionResponses().get(0));
				}
			}

			@Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
				listener.onPermissionRationaleShouldBeShown(permissions.get(0), token);
			}
		}, permission);
	}

	// The methods below run on the UI thread.

	private static void enqueue(Request request) {
		synchronized (Permission.class) {
			// Another request holds PermissionActivity, so this one waits until
			// finishWithPendingDenied polls it.
			if (current != null) {
				queue.add(request);
				return;
			}
			current = request;
		}
		// context is the application context, and starting an activity from outside an activity
		// needs FLAG_ACTIVITY_NEW_TASK.
		Intent intent = intentProvider.get(context, PermissionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** PermissionActivity is up: show the rationale when the system advises it, else ask. */
	static void onActivityReady(Activity permissionActivity) {
		// An activity opened with no open request has nothing to ask and closes at once.
		if (current == null) {
			permissionActivity.finish();
			return;
		}
		activity = permissionActivity;
		final Request request = current;
		List<PermissionRequest> rationale = new ArrayList<>();
		for (String permission : request.pending) {
			// Only pending permissions are checked; one rationale entry is added per advised
			// permission, and a single token serves them all.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				rationale.add(new PermissionRequest());
			}
		}
		if (rationale.isEmpty()) {
			askSystem(request);
		} else {
			// Either token answer is posted to the UI handler, so the listener may call it from
			// any thread.
			request.listener.onPermissionRationaleShouldBeShown(rationale, new PermissionToken() {
				@Override public void continuePermissionRequest() {
					answerToken(request, true);
				}

				@Override public void cancelPermissionRequest() {
					answerToken(request, false);
				}
			});
		}
	}

	private static void answerToken(final Request request, final boolean proceed) {
		handler.post(new Runnable() {
			@Override public void run() {
				// Only the first answer counts, and only while the request is still open.
				if (request != current || request.asked) return;
				if (proceed) {
					askSystem(request);
				} else {
					finishWithPendingDenied();
				}
			}
		});
	}

	private static void askSystem(Request request) {
		// Set before the dialog goes up, so that any token answer arriving later is ignored.
		request.asked = true;
		ActivityCompat.requestPermissions(activity, request.pending.toArray(new String[0]), REQUEST_CODE);
	}

	/** The system's answer, passed on by PermissionActivity. */
	static void onPermissionsResult(Activity permissionActivity, String[] permissions, int[] grantResults) {
		// Drops a result that arrives after the request ended or that comes from an activity other
		// than the one that asked.
		if (current == null || permissionActivity != activity) return;
		for (int i = 0; i < permissions.length; i++) {
			// A permission with no matching grant entry counts as denied.
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				current.report.addGrantedPermissionResponse(new PermissionGrantedResponse());
			} else {
				current.report.addDeniedPermissionResponse(new PermissionDeniedResponse());
			}
			// pending is left holding only unanswered permissions, which are then denied.
			current.pending.remove(permissions[i]);
		}
		// An empty answer (the request was interrupted) leaves permissions pending: they count as denied.
		finishWithPendingDenied();
	}

	/** PermissionActivity went away; whatever got no answer counts as denied. */
	static void onActivityDestroyed(Activity permissionActivity) {
		// After finishWithPendingDenied closes the activity, its onDestroy finds activity cleared
		// and does nothing, so a request is never finished twice.
		if (current != null && permissionActivity == activity) {
			finishWithPendingDenied();
		}
	}

	private static void finishWithPendingDenied() {
		// Every caller has already checked that current is open.
		Request request = current;
		for (String permission : request.pending) {
			request.report.addDeniedPermissionResponse(new PermissionDeniedResponse());
		}
		request.pending.clear();
		Activity done = activity;
		activity = null;
		Request next;
		// This lock is shared with enqueue, initialize and isRequestOngoing, which may be called
		// from another thread.
		synchronized (Permission.class) {
			current = null;
			next = queue.poll();
		}
		// An activity that is already being destroyed is not finished again.
		if (done != null && !done.isFinishing()) {
			done.finish();
		}
		// The report is delivered after current is cleared, so isRequestOngoing is false during
		// the callback. The next queued request starts only after delivery.
		request.deliver();
		if (next != null) {
			enqueue(next);
		}
	}

	private static final class Request {
		final MultiplePermissionsListener listener;
		final Thread thread;
		final List<String> pending = new ArrayList<>();
		final MultiplePermissionsReport report = new MultiplePermissionsReport();
		boolean asked;

		/**
		 * Already-granted permissions are settled here on the calling thread; only the rest can
		 * reach the system dialog.
		 */
		Request(MultiplePermissionsListener listener, Thread thread, String... permissions) {
			this.listener = listener;
			this.thread = thread;
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
					report.addGrantedPermissionResponse(new PermissionGrantedResponse());
				} else {
					pending.add(permission);
				}
			}
		}

		void deliver() {
			listener.onPermissionsChecked(report);
			// Only a WorkerThread is quit once its report is delivered; other thread types are
			// left as they are.
			if (thread instanceof WorkerThread) {
				((WorkerThread) thread).quit();
			}
		}
	}
}
