/*
 * Static helpers for an Android camera app: broadcasting intents under one action with a type
 * extra, posting and cancelling system notifications under three fixed IDs, integer dates built
 * from year and day of year, byte-size text, dialogs, toasts, screen metrics, SMS sending gated by
 * two permission checks, and launcher badge counts. Many helpers take their Context from
 * FPTApplication.getAppContext() rather than a parameter, so that application context must exist
 * before they are called. Status report notifications work with per-camera counters kept through
 * Cameras: sending increments a counter and lists every camera whose counter is above zero, and
 * cancelling clears those counters. Cancelling the download notification also resets the stored
 * photo download count and removes the badge.
 */
package com.fpt.mywirelesscamera.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.NewMainActivity;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.permission.Permission;
import com.fpt.mywirelesscamera.permission.SimplePermissionListener;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;
import com.fpt.mywirelesscamera.permission.listener.single.CompositePermissionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Utilities {

    /**
     * Each notification kind has its own ID, so posting again with the same ID replaces that
     * kind's earlier notification instead of adding another, and cancelling one ID leaves the
     * other kinds in place.
     */
    public static final int NEW_PHOTO_NOTIFICATION_ID = 100;
    public static final int NEW_STATUS_REPORT_NOTIFICATION_ID = 200;
    public static final int DOWNLOADING_NOTIFICATION_ID = 300;

    public static final String INTENT_BROADCAST_RECREATEMAIN = "broad.main.recreate";

    /*** Used by Notification Providers and Receivers ***/
    public static final String INTENT_SERVICE_NOTIFICATION = "Intent Service Notification";
    /**
     * Extra keys shared by the broadcast helpers; the BROADCAST_TYPE extra holds one of the BT_
     * values, which tells a receiver of INTENT_SERVICE_NOTIFICATION which other extras the intent
     * carries.
     */
    public static final String BROADCAST_TYPE = "Broadcast Type";
    public static final String CAMERA_ID = "Camera ID";
    public static final String PHOTO_ID = "Photo ID";
    public static final String BT_NEW_PHOTO = "New Photo";
    public static final String BT_NEW_STATUS_RPT = "New Status Report";
    public static final String BT_SHOW_DIALOG = "Show Dialog";
    public static final String BT_ACCESS_DENIED = "Access Denied";

    public static final String NEW_PHOTO_DOWNLOAD = "New Photo Download";

    public static final String TITLE = "Title";
    public static final String MESSAGE = "Message";

    //------------------------------------------------------------------------------------------------
    //intent broadcast key value vars:
    //------------------------------------------------------------------------------------------------
    // Message = the message to display
    // Broadcast Type = Show Dialog
    // Title (optional) = Title of the dialog

    public static void broadcastDialogMessage(Context ctx, String title, String message) {
        // The broadcast is an implicit intent identified only by its action, so any receiver
        // registered for INTENT_SERVICE_NOTIFICATION gets it.
        Intent intent = new Intent(INTENT_SERVICE_NOTIFICATION);
        intent.putExtra(BROADCAST_TYPE, BT_SHOW_DIALOG);
        intent.putExtra(TITLE, title);
        intent.putExtra(MESSAGE, message);
        ctx.sendBroadcast(intent);
    }

    public static void broadcastNewPhotoMessage(Context ctx, int cameraID, int photoID) {
        Intent intent = new Intent(INTENT_SERVICE_NOTIFICATION);
        intent.putExtra(BROADCAST_TYPE, BT_NEW_PHOTO);
        intent.putExtra(CAMERA_ID, cameraID);
        intent.putExtra(PHOTO_ID, photoID);
        ctx.sendBroadcast(intent);
    }

    public static void broadcastNewStatusRptMessage(Context ctx, int cameraID) {
        Intent intent = new Intent(INTENT_SERVICE_NOTIFICATION);
        intent.putExtra(BROADCAST_TYPE, BT_NEW_STATUS_RPT);
        intent.putExtra(CAMERA_ID, cameraID);
        ctx.sendBroadcast(intent);
    }

    /**
     * The need-to-authenticate flag is set on every call, before the early returns, so it is
     * stored even when no broadcast is sent. The broadcast then goes out at most once per day:
     * with a stored last date of 2014317, a call on 2014317 returns early, while a call on 2014318
     * stores the new date and sends.
     */
    public static void broadcastAccessDeniedMessage(int cameraID) {
        Settings.setNeedToAuthenticate(true);
        if (FPTApplication.mainActivity == null) return; //app not running in memory
        if (getCurrentJDate() <= Settings.getLastAccessDeniedDate()) return; //message already sent
        Settings.setLastAccessDeniedDate(getCurrentJDate());
        Intent intent = new Intent(INTENT_SERVICE_NOTIFICATION);
        intent.putExtra(BROADCAST_TYPE, BT_ACCESS_DENIED);
        intent.putExtra(CAMERA_ID, cameraID);
        FPTApplication.mainActivity.sendBroadcast(intent);
    }

    public static void sendNewStatusReportNotification(int cameraID) {

        //Increment # of pending notifications for this camera:
        Cameras cameras = new Cameras(FPTApplication.getAppContext());
        // The counter is incremented before the query below, so the camera that just reported is
        // already included in the list of cameras with pending reports.
        cameras.incNotifications(cameraID, "status_rpt_notifications");

        //get all cameras with notifications:
        Cursor cameraCursor = cameras.getCameras("status_rpt_notifications > 0", null, null, null);

        //build notification message from camera descriptions:
        String message = "";
        int cameraCount = 0;
        if (cameraCursor != null) {
            cameraCount = cameraCursor.getCount();
            while (cameraCursor.isAfterLast() == false) {
                // Each description ends with a space and CRLF, so the big-text style shows one
                // camera per line.
                message += cameraCursor.getString(cameraCursor.getColumnIndex("description")) + " \r\n";
                cameraCursor.moveToNext();
            }
            cameraCursor.close();
        }

        // The plural follows the number of rows found, for example two cameras give "New Camera
        // Status Reports Received".
        String title = "New Camera Status Report" + (cameraCount > 1 ? "s" : "") + " Received";
        sendNotification(NEW_STATUS_REPORT_NOTIFICATION_ID, title, message);
    }

    public static void sendNewPhotoNotification(String message) {
        String title = "New " + FPTApplication.applicationID + " Photo Available";
        sendNotification(NEW_PHOTO_NOTIFICATION_ID, title, message);
    }

    /**
     * Shared builder for the photo and status report notifications: tapping opens NewMainActivity,
     * auto-cancel removes the notification once tapped, and the default notification sound plays.
     */
    private static void sendNotification(int notificationID, String title, String message) {

        Context context = FPTApplication.getAppContext();

        //setup intent to launch notification:
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, NewMainActivity.class), 0);

        //build notification:
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mBuilder.setAutoCancel(true);

        //issue notification:
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    /**
     * Posted repeatedly under the same ID while downloading, each call replaces the previous one.
     * While not finished it shows the download_animation icon with no sound; once all pictures are
     * downloaded it switches to the static icon and plays the notification sound.
     */
    public static void sendDownloadNotification(String title, String message, boolean allPicturesDownloaded) {

        Context context = FPTApplication.getAppContext();

        //setup intent to launch notification:
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, NewMainActivity.class), 0);

        //build notification:
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        if (allPicturesDownloaded) {
            mBuilder.setSmallIcon(getNotificationIcon());
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);
        } else
            mBuilder.setSmallIcon(R.drawable.download_animation);

        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        // With max 0, passing true shows an indeterminate progress bar during the download, and
        // passing false removes the bar once everything is downloaded.
        mBuilder.setProgress(0, 0, !allPicturesDownloaded);

        //issue notification:
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(DOWNLOADING_NOTIFICATION_ID, mBuilder.build());
    }

    private static int getNotificationIcon() {
        // From Lollipop (API 21) on, small notification icons are drawn as white silhouettes, so a
        // separate notification drawable is chosen there instead of the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification : R.drawable.ic_launcher;
    }

    public static void cancelNewStatusReportNotification() {
        cancelNotification(NEW_STATUS_REPORT_NOTIFICATION_ID);
        // Resetting the counters makes the next status report list only the cameras that report
        // after this point.
        new Cameras(FPTApplication.getAppContext()).clearNotifications("status_rpt_notifications");
    }

    public static void cancelNewPhotoNotification() {
        cancelNotification(NEW_PHOTO_NOTIFICATION_ID);
        new Cameras(FPTApplication.getAppContext()).clearNotifications("photo_notifications");
    }

    public static void cancelDownloadNotification() {
        cancelNotification(DOWNLOADING_NOTIFICATION_ID);
        // The stored download count restarts at zero and the launcher badge goes away together
        // with the notification.
        Settings.setPhotoDownloadCount(0);
        RemoveBadge();
    }

    public static void cancelNotification(int notificationID) {
        Context context = FPTApplication.getAppContext();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationID);
    }

    //Use this function to get the Current Julian Date for use wherever
    public static int getCurrentJDate() {
        Calendar cal = Calendar.getInstance();
        return calendarToJDate(cal);
    }

    //Use this function to get Today + NumDays Julian Date (i.e. 7 days from today) for use wherever
    public static int getTodayPlusDaysJDate(int NumDays) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over months and years, so on 30 December 2014 (day 364) adding 7 days
        // gives 6 January 2015 and the result 2015006.
        cal.add(Calendar.DATE, NumDays);
        return calendarToJDate(cal);
    }

    /**
     * The pattern follows SimpleDateFormat rules. A date that cannot be parsed is logged and gives
     * 0, which compares lower than any real date.
     */
    public static int stringToJDate(String format, String date) {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            cal.setTime(sdf.parse(date));
            return calendarToJDate(cal);
        } catch (ParseException e) {
            FPTLog.error("Utilities.stringToJDate: " + e.getMessage());
            return 0;
        }
    }


    /*** calendarToJDate ************************************************************************************
     * Given a Calendar object, the function returns the Julian Date in the format YYYYDDD (year followed by
     * the 3-digit day of the year, i.e. 2014317 for 13 November 2014), or 0 if it cannot be built.
     ********************************************************************************************************/

    public static int calendarToJDate(Calendar cal) {
        // The day of year is zero-padded to three digits, so the value always has the year
        // followed by exactly three day digits. For example, year 2015 and day 5 give "2015005",
        // that is 2015005. Because the day never reaches 1000, comparing two such ints orders them
        // by calendar date.
        String jd = String.valueOf(cal.get(Calendar.YEAR));
        jd += String.format("%03d", cal.get(Calendar.DAY_OF_YEAR));
        try {
            return Integer.parseInt(jd);
        } catch (NumberFormatException e) {
            FPTLog.error("Utilities.calendarToJDate: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Thresholds are strict "greater than", so a value equal to one falls into the smaller unit.
     * For example, 1536000 is greater than 1024000, and 1536000 / 1024000 gives "1.50MB". 2048
     * gives "2.00K", while exactly 1024 gives "1024.0bytes", because String.valueOf on a double
     * keeps the ".0".
     */
    public static String getDiskSize(double diskSize) {

        try {
            String size;
            double gig = 1.024E09;
            double meg = 1.024E06;
            double kil = 1024;
            if (diskSize > gig) {
                double diskSizeD = diskSize / gig;
                size = String.format("%.2f", diskSizeD) + "GB";
            } else if (diskSize > meg) {
                double diskSizeD = diskSize / meg;
                size = String.format("%.2f", diskSizeD) + "MB";
            } else if (diskSize > kil) {
                double diskSizeD = diskSize / kil;
                size = String.format("%.2f", diskSizeD) + "K";
            } else {
                size = String.valueOf(diskSize) + "bytes";
            }
            return size;
        } catch (Exception e) {
            FPTLog.error("Utilities.getDiskSize: " + e.getMessage());
            try {
                return "";
            } catch (Exception ee) {
                return "";
            }
        }
    }

    public static boolean isConnectedToWiFi() {
        Context context = FPTApplication.getAppContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network's state is checked, so a device online through mobile data still
        // returns false.
        NetworkInfo mWiFi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWiFi.isConnected();
    }

    public static void showDialog(Context ctx, String title, String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle(title);
        adb.setMessage(message);
        // The dialog cannot be cancelled with back or an outside tap, so only the OK button closes
        // it. Its listener is empty because a dialog button click dismisses the dialog by default.
        adb.setCancelable(false);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.show();
    }

    public static void showQuickTip(Context ctx, String tip) {
        final Dialog dlgQuickTip = new Dialog(ctx);
        dlgQuickTip.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgQuickTip.setContentView(R.layout.quick_tip_dialog);
        final TextView tvTip = (TextView) dlgQuickTip.findViewById(R.id.tvTip);
        final TextView btnClose = (TextView) dlgQuickTip.findViewById(R.id.btnClose);
        tvTip.setText(tip);
        dlgQuickTip.setCancelable(false);
        final Window window = dlgQuickTip.getWindow();
        // The 320 by 320 dp window is converted to pixels for the current screen density, for
        // example 640 by 640 pixels at density 2.0. Because the dialog is not cancelable, the
        // close button is the only way to dismiss it.
        window.setLayout(DIPtoPixels(320), DIPtoPixels(320));
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlgQuickTip.dismiss();
            }
        });
        dlgQuickTip.show();
    }

    public static int DIPtoPixels(int dpVal) {
        // The cast truncates the scaled value toward zero, for example 5 dp at density 1.5 gives
        // 7.5 and returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, FPTApplication.getAppContext().getResources().getDisplayMetrics());
    }

    public static int getScreenWidthInDP(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixels are divided by density and rounded to the nearest dp, for example 1080 pixels at
        // density 3.0 give 360.
        return Math.round(displaymetrics.widthPixels / displaymetrics.density);
    }

    public static int getScreenHeightInDP(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return Math.round(displaymetrics.heightPixels / displaymetrics.density);
    }

    public static String getScreenDimensionsInDP(Activity activity) {
        // The result reads like "360dp X 640dp", width first.
        return String.valueOf(getScreenWidthInDP(activity)) + "dp X " +
                        String.valueOf(getScreenHeightInDP(activity)) + "dp";
    }

    public static void ToastShort(String msg) {
        Context context = FPTApplication.getAppContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void ToastLong(String msg) {
        Context context = FPTApplication.getAppContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean CanSendSMS() {
        Context context = FPTApplication.getAppContext();
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True whenever the device reports any phone radio type. No SIM state or SMS permission is
        // checked here.
        return (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The two permission checks are nested, so SEND_SMS is requested only after READ_PHONE_STATE
     * has been granted, and the message is sent only when both are granted. The null arguments use
     * the default service center and request no sent or delivery callbacks.
     */
    public static void SendSMS(final String phoneNbr, final String message) {

        //check for read phone state permission:
        Permission.checkPermission(new CompositePermissionListener(new SimplePermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                //check for send sms permission:
                Permission.checkPermission(new CompositePermissionListener(new SimplePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        SmsManager smsManager = SmsManager.getDefault();
                        smsManager.sendTextMessage(phoneNbr, null, message, null, null);
                    }
                }), Manifest.permission.SEND_SMS);
            }
        }), Manifest.permission.READ_PHONE_STATE);
    }

    public static void SetBadge(int num) {
        // ShortcutBadger shows the given number on the launcher icon; cancelDownloadNotification
        // clears it again through RemoveBadge.
        ShortcutBadger.applyCount(FPTApplication.getAppContext(), num);
    }
    public static void RemoveBadge() {
        ShortcutBadger.removeCount(FPTApplication.getAppContext());
    }

}
