/*
 * Runs one camera-service request off the UI thread and reports the outcome through a callback.
 * The request is chosen by the integer code passed to execute. A constructor stores the inputs
 * that the request reads, and some public fields must also be set before execute. onPreExecute may
 * show a loading dialog. doInBackground dispatches to WirelessAPI and publishes progress text that
 * the dialog shows. onPostExecute or onCancelled then dismisses the dialog and hands the request
 * code, result number and data string to the callback. Several camera commands first call sendSMS,
 * which decides from cached camera settings whether the command also goes out by SMS.
 */
package com.fpt.mywirelesscamera.nettask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.utils.Utilities;
import com.fpt.mywirelesscamera.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Params are the request code (only the first is read), progress values are status strings for the
 * dialog, and the result is a status number.
 */
public class WirelessAPI_Task extends AsyncTask<Integer, String, Integer> {

    private LoadingDialog dialog;
    private LoadingDialog.Builder builder;

    private Context context;

    /**
     * Request codes passed as the first argument to execute. Any other value falls to the switch's
     * default and returns 0 with data left null.
     */
    public static final int Authenticate = 1;
    public static final int ObtainToken = 2;
    public static final int GetStatusReport = 3;
    public static final int RequestStatusReport = 4;
    public static final int CancelStatusReport = 5;
    public static final int InquireStatusReport = 6;
    public static final int GetCameraSettings = 7;
    public static final int GetTimeZones = 8;
    public static final int SaveCameraSettings = 9;
    public static final int InquireSettings = 10;
    public static final int RequestRetrieveSettings = 11;
    public static final int CancelRetrieveSettings = 12;
    public static final int RequestUpdateSettings = 13;
    public static final int CancelUpdateSettings = 14;
    public static final int RequestHiResPhoto = 15;
    public static final int TakePhotoNow = 16;
    public static final int CameraFeatureAction = 17;
    public static final int ValidateVCCamera = 18;
    public static final int RequestPhotoVideo = 19;
    public static final int LOGIN = 20;
    public static final int REGISTER = 21;
    public static final int ADD_CAMERA = 22;
    public static final int FORGOT = 26;
    public static final int GET_CAMERAS = 27;
    public static final int RESET_PASSWORD = 28;
    public static final int CREDIT_HISTORY = 29;
    public static final int PURCHASE_HISTORY = 30;
    public static final int CHANGE_PASSWORD = 31;
    public static final int REMOVE_CAMERA = 32;
    public static final int COMMAND_HISTORY = 33;
    public static final int CANCEL_COMMAND = 34;
    public static final int RESEND_EMAIL = 35;

    /**
     * This is read only in onPostExecute and onCancelled. It must be set before the task
     * finishes; if it is null, the outcome is dropped.
     */
    public IAsyncResponse callback = null;

    /**
     * Set in doInBackground and read by both completion callbacks, so the callback can tell which
     * request finished.
     */
    private int request;
    private int cameraID;
    private int apiAction;
    /**
     * Set only by the photo-ID constructor. RequestHiResPhoto and RequestPhotoVideo loop over it,
     * so those two requests need that constructor.
     */
    private ArrayList<Integer> aPhotoIDs;
    /**
     * CameraFeatureAction calls isEmpty on this, so that request needs the six-argument
     * constructor.
     */
    private String smsValue;
    private String actionDesc;
    /**
     * Set directly by callers before execute. email and passWord feed LOGIN and REGISTER, and name
     * feeds REGISTER. meid feeds ValidateVCCamera and ADD_CAMERA, and is parsed as an int for
     * REMOVE_CAMERA, COMMAND_HISTORY and CANCEL_COMMAND.
     */
    public  String email, passWord, name, code, meid;

    /**
     * Text result handed to the callback. It stays null for requests that never assign it.
     */
    private String data;
    /**
     * RESET_PASSWORD and CHANGE_PASSWORD reuse moduleID, model and cameraSettings as their three
     * string arguments.
     */
    private String model;
    private String cameraSettings;
    /**
     * Only the photo-ID constructor clears this, so those requests run with no dialog.
     */
    private boolean showDialog = true;
    private String moduleID;
    /**
     * Read by GetTimeZones, and passed as the single argument of FORGOT and RESEND_EMAIL.
     */
    private String region;
    public WirelessAPI_Task(Context c){
        this.context = c;
    }

    public WirelessAPI_Task(Context c, int cameraID, String moduleID){
        this.context  = c;
        this.cameraID = cameraID;
        this.moduleID = moduleID;
    }

    // smsValue e.g. "*501#", action is the API action id (1/2 etc)
    public WirelessAPI_Task(Context c, int cameraID, String moduleID, String smsValue, int action, String desc){
        this.context      = c;
        this.cameraID     = cameraID;
        this.moduleID     = moduleID;
        this.smsValue     = smsValue;
        this.apiAction    = action;
        this.actionDesc   = desc;
    }

    public WirelessAPI_Task(Context c, int cameraID, String moduleID, ArrayList<Integer> aPhotoIDs){

        this.context     = c;
        this.cameraID    = cameraID;
        this.moduleID    = moduleID;
        // The list is copied, so later changes to the caller's list do not affect the loops in
        // doInBackground.
        this.aPhotoIDs   = new ArrayList<Integer>(aPhotoIDs);
        this.showDialog  = false; // do not show dialog
    }

    public WirelessAPI_Task(Context c, String email, String passWord){
        this.context    = c;
        this.email      = email;
        this.passWord   = passWord;
    }

    public WirelessAPI_Task(Context c, String moduleID, String model, String cameraSettings){
        this.context        = c;
        this.moduleID       = moduleID;
        this.model          = model;
        this.cameraSettings = cameraSettings;
    }

    public WirelessAPI_Task(Context c, String region){
        this.context = c;
        this.region  = region;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When no dialog is built, dialog stays null; the null checks in the other callbacks then
        // skip all dialog work.
        if (showDialog) {
            // Not cancelable, so the user cannot close it while the request runs. It closes only
            // in onPostExecute or onCancelled.
            builder = new LoadingDialog.Builder(context)
                    .setMessage("loading...")
                    .setCancelable(false)
                    .setCancelOutside(false);

            dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Stays 0 for requests that never assign it, such as Authenticate, ObtainToken,
        // GetStatusReport, REGISTER, ADD_CAMERA and the meid-based calls. Those report only
        // through data.
        int result         = 0;
        // execute must be given at least one value. This read sits outside the try, so an empty
        // call would throw past the handler.
        this.request       = params[0];
        // Always true in this class; every WirelessAPI call that takes the flag receives true.
        boolean tryAESKeyOnFail = true;
        boolean smsSent       = false;

        try {

            switch (request) {
                case Authenticate:
                    // Progress text comes from the application context's resources, not the
                    // context passed in, which is used for the dialog and the database.
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_authenticating));
                    AccessCodes ac     = new AccessCodes(context);
                    JSONArray   access = ac.getAllAsJsonArray();
                    WirelessAPI.Authenticate(access, tryAESKeyOnFail);

                    break;
                case ObtainToken:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_obtaining_security));
                    WirelessAPI.ObtainSecurityToken();
                    break;
                case GetStatusReport:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_downloading_latest));
                    WirelessAPI.DownloadStatusReportForCameras(0);
                    break;
                case RequestStatusReport:
                    // sendSMS runs first. The data call is still made, with smsSent telling it
                    // whether the SMS path was taken.
                    smsSent = sendSMS("*501#", FPTApplication.getAppContext().getString(R.string.api_task_send_status_report), this.cameraID);
                    result  = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, WirelessAPI.CAMERA_TASK_ADD, 0, tryAESKeyOnFail, smsSent);
                    break;
                case CancelStatusReport:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_canceling_status_report));
                    result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, WirelessAPI.CAMERA_TASK_DELETE, 0, tryAESKeyOnFail, false);
                    break;
                case InquireStatusReport:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_inquiring_status_report));
                    result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, WirelessAPI.CAMERA_TASK_INQUIRY, 0, tryAESKeyOnFail, false);
                    break;
                case GetCameraSettings:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_retrieving_settings_from_server));
                    result = WirelessAPI.GetCameraSettings(this.cameraID, this.moduleID, tryAESKeyOnFail);
                    break;
                case GetTimeZones:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_retrieving_time_zone));
                    WirelessAPI wapi = new WirelessAPI();
                    result = wapi.GetTimeZones(region, tryAESKeyOnFail);
                    // The time-zone text is copied from the instance only on result 1; otherwise
                    // data stays null.
                    if (result == 1) {
                        data = wapi.data;
                    }
                    break;
                case SaveCameraSettings:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_saving_settings));
                    data = WirelessAPI.SaveCameraSettings(this.moduleID, this.model, this.cameraSettings, tryAESKeyOnFail);
                    // An empty returned string means success (1). Any other text means failure
                    // (-1), and that text stays in data for the callback.
                    if (data.isEmpty()) {
                        result = 1;
                    }
                    else {
                        result = -1;
                    }
                    break;

                case InquireSettings:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_inquiring_settings_request));
                    result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, WirelessAPI.CAMERA_TASK_INQUIRY, 0, tryAESKeyOnFail, false);
                    // Two inquiries are combined. If the retrieve inquiry returns nonzero, that
                    // value is the result and no second call is made. If it returns 0, the update
                    // inquiry runs; its 1 becomes 2, so the caller can tell which action is
                    // pending. For example, retrieve 0 and update 1 gives 2, while retrieve 0 and
                    // update 0 gives 0.
                    if (result == 0){
                        // nothing pending for action 3, inquire action 2
                        result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, WirelessAPI.CAMERA_TASK_INQUIRY, 0, tryAESKeyOnFail, false);
                        if (result == 1){
                            result = 2;
                        }
                    }

                    break;
                case RequestRetrieveSettings:
                    smsSent = sendSMS("*501#", FPTApplication.getAppContext().getString(R.string.api_task_send_settings), this.cameraID);
                    result  = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, WirelessAPI.CAMERA_TASK_ADD, 0, tryAESKeyOnFail, smsSent);
                    break;

                case CancelRetrieveSettings:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_canceling_settings_request));
                    result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, WirelessAPI.CAMERA_TASK_DELETE, 0, tryAESKeyOnFail, false);
                    break;

                case RequestUpdateSettings:
                    smsSent = sendSMS("*501#", FPTApplication.getAppContext().getString(R.string.api_task_update_its_settings), this.cameraID);
                    result  = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, WirelessAPI.CAMERA_TASK_ADD, 0, tryAESKeyOnFail, smsSent);
                    break;

                case CancelUpdateSettings:
                    publishProgress(FPTApplication.getAppContext().getString(R.string.api_task_canceling_camera_update));
                    result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, WirelessAPI.CAMERA_TASK_DELETE, 0, tryAESKeyOnFail, false);
                    break;
                case RequestHiResPhoto:
                    // One SMS decision covers every photo in the list.
                    smsSent = sendSMS("*501#", FPTApplication.getAppContext().getString(R.string.api_task_request_hd_photo), this.cameraID);
                    // result keeps only the last item's outcome. With an empty list, result stays
                    // 0, but the SMS step above has already run.
                    for (int i = 0; i < this.aPhotoIDs.size(); i++) {
                        int itemID = this.aPhotoIDs.get(i);
                        result     = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_HIRES_PHOTO, WirelessAPI.CAMERA_TASK_ADD, itemID, tryAESKeyOnFail, smsSent);
                    }
                    break;
                case TakePhotoNow:
                    smsSent = sendSMS("*500#", FPTApplication.getAppContext().getString(R.string.api_task_take_photo_now), this.cameraID);
                    result  = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_TAKE_PHOTO, WirelessAPI.CAMERA_TASK_ADD, 0, tryAESKeyOnFail, smsSent);
                    break;
                case CameraFeatureAction:
                    // The SMS step runs only when a code was given, and the data call only when
                    // apiAction is positive. With apiAction 0, the result stays 0.
                    if (!this.smsValue.isEmpty()) {
                        smsSent = sendSMS(this.smsValue, this.actionDesc, this.cameraID);
                    }
                    if (this.apiAction > 0) {
                        result = WirelessAPI.CameraAction(this.cameraID, this.moduleID, this.apiAction, WirelessAPI.CAMERA_TASK_ADD, 0, tryAESKeyOnFail, smsSent);
                    }
                    break;
                case  ValidateVCCamera:
                    result = WirelessAPI.ValidateVCCamera(this.meid, tryAESKeyOnFail);
                    break;
                case RequestPhotoVideo:
                    // sendSMS is never called here, so smsSent stays false and every item is
                    // requested by data.
                    for (int i = 0; i < this.aPhotoIDs.size(); i++) {
                        int itemID = this.aPhotoIDs.get(i);
                        result     = WirelessAPI.CameraAction(this.cameraID, this.moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_VIDEO, WirelessAPI.CAMERA_TASK_ADD, itemID, tryAESKeyOnFail, smsSent);
                    }
                    break;
                case LOGIN:
                    publishProgress("Login...");
                    data = WirelessAPI.login(email, passWord, tryAESKeyOnFail);
                    // An empty login reply maps to -1; any other reply maps to 1 and is left in
                    // data.
                    if (data.isEmpty())result = -1;
                    else result = 1;
                    break;
                case REGISTER:
                    data = WirelessAPI.register(context, name, email, passWord);
                    break;
                case ADD_CAMERA:
                    data = WirelessAPI.addCamera(meid, tryAESKeyOnFail);
                    break;
                case FORGOT:
                    data = WirelessAPI.forgot(region);
                    if (data.isEmpty())result = -1;
                    else result = 1;
                    break;
                case RESEND_EMAIL:
                    data = WirelessAPI.resendEmail(region);
                    break;
                case GET_CAMERAS:
                    publishProgress("Get Cameras...");
                    data = WirelessAPI.getCameras();
                    if (data.isEmpty())result = -1;
                    else result = 1;
                    break;
                case RESET_PASSWORD:
                    data = WirelessAPI.resetPassword(moduleID, model, cameraSettings);
                    if (data.isEmpty()) result = -1;
                    else result = 1;
                    break;
                case CHANGE_PASSWORD:
                    data = WirelessAPI.changePassword(moduleID, model, cameraSettings);
                    if (data.isEmpty()) result = -1;
                    else result = 1;
                    break;
                case REMOVE_CAMERA:
                    // meid must hold a decimal number here. Otherwise parseInt throws, the catch
                    // logs it, and result stays 0 with data unchanged.
                    data =  WirelessAPI.removeCamera(Integer.parseInt(meid));
                    break;
                case COMMAND_HISTORY:
                    data =  WirelessAPI.getCommandHistory(Integer.parseInt(meid));
                    break;
                case CANCEL_COMMAND:
                    data =  WirelessAPI.cancelCommandAction(Integer.parseInt(meid));
                    break;
                case CREDIT_HISTORY:
                    data = WirelessAPI.getCreditHistory();
                    if (data.isEmpty()) result = -1;
                    else result = 1;
                    break;

                case PURCHASE_HISTORY:
                    data = WirelessAPI.getPurchaseHistory();
                    if (data.isEmpty()) result = -1;
                    else result = 1;
                    break;

                default:
                    break;
            }
        }
        catch (Exception e){
            // Any failure is only logged. result keeps the last value assigned before the throw,
            // and data may still be null.
            Log.e(FPTApplication.applicationID, "WirelessAPI_Task.doInBackground: " + e.getMessage());
        }

        // When cancelled, the returned value goes to the framework's onCancelled(Integer), whose
        // default calls onCancelled() below; onPostExecute is not called.
        if (isCancelled()){result = -999; }
        return result;
    }


    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Guarded because the dialog is null when showDialog was false.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (callback != null){
            // The callback always runs after the dialog is dismissed, on the UI thread.
            callback.processFinish(request, result, data);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (dialog != null && dialog.isShowing()) {
            // Only the first published string is shown. Progress published while no dialog exists
            // is dropped.
            builder.setContent(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task gets no onPostExecute: its dialog is closed and the callback told here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null){
            // data holds whatever doInBackground assigned before the cancel was seen.
            callback.processFinish(request, -999, data);
        }
    }

    // returns true when the command was sent by SMS
    private boolean sendSMS(String smsCode, String displayAction, int cameraID){
        // Becomes true only if the device can send SMS, the camera is flagged for SMS, the
        // realtime setting is on, and a phone number is stored.
        boolean doSendSMS  = false;
        String phoneNbr    = "";
        boolean sendBySMS  =  false;
        // check if realtime is enabled. if yes, send by SMS, otherwise by data

        try{
            // This first read only checks whether settings are cached. If they are not, they are
            // fetched here, on this background thread, before they are read again.
            Cursor tryCamera = new Cameras(context).getCameraSettings(cameraID);
            String trySettings = "";
            // A null or empty cursor leaves trySettings empty, which triggers the fetch below.
            if (tryCamera != null && tryCamera.getCount() > 0) {
                trySettings = tryCamera.getString(tryCamera.getColumnIndex("settings"));
            }
            if (tryCamera != null) tryCamera.close();
            // if no settings are available yet, let's get them now
            if (TextUtils.isEmpty(trySettings)) {
                // The module ID is looked up from the camera ID rather than taken from
                // this.moduleID. The fetch is expected to refresh the cached settings read next.
                WirelessAPI.GetCameraSettings(cameraID, Cameras.getModuleID(cameraID), true);
            }
            // If this read fails, for example because no row came back, the exception is swallowed
            // below and the command goes by data.
            Cursor camera = new Cameras(context).getCameraSettings(cameraID);
            String settings = camera.getString(camera.getColumnIndex("settings"));
            camera.close();
            // Parsing runs only when settings were found or fetched. Otherwise sendBySMS stays
            // false and the command goes by data.
            if (!TextUtils.isEmpty(settings)) {
                // For example, a setting with token_id "realtime" and value "N" gives false, while
                // any other value such as "Y" gives true. The loop stops at the first realtime
                // entry, and if none exists sendBySMS stays false.
                JSONArray jsonSettings = new JSONArray(settings);
                for (int i = 0; i < jsonSettings.length(); i++) {
                    JSONObject settingFld = jsonSettings.getJSONObject(i);
                    String token = settingFld.getString("token_id");
                    if ("realtime".equalsIgnoreCase(token)) {
                        String values = settingFld.getString("value");
                        if ("N".equalsIgnoreCase(values)) {
                            sendBySMS = false;
                            break;
                        }
                        sendBySMS = true;
                        break;
                    }
                }
            }
        }catch (Exception e){}

        // All three checks must pass before a phone number is even looked up.
        if (Utilities.CanSendSMS()) {
           if (Cameras.getSendSMS(cameraID) && sendBySMS){
                // get phone number
                phoneNbr = Cameras.getPhone(cameraID);
                if (phoneNbr.isEmpty()){
                    // no phone number; the dialog is made on the UI thread, not this worker
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Utilities.showDialog(context, FPTApplication.getAppContext().getString(R.string.api_task_no_phone_number),
                                    FPTApplication.getAppContext().getString(R.string.api_task_no_number_assigned));
                        }
                    });
                }
                else{
                    doSendSMS = true;
                }
            }
        }

        if (doSendSMS) {
            // send command by SMS

            String msg = FPTApplication.getAppContext().getString(R.string.api_task_sending_sms_action);
            // The "[action]" placeholder in the resource text is replaced with displayAction, so
            // the dialog names the command being sent.
            msg        = msg.replace("[action]", displayAction);
            publishProgress(msg);
            // The progress text is published before the SMS is sent, so the dialog already shows
            // the SMS message while it goes out.
            Utilities.SendSMS(phoneNbr, smsCode);

        } else {
            // send command by data
            String msg = FPTApplication.getAppContext().getString(R.string.api_task_requesting_camera_to_action);
            msg        = msg.replace("[action]", displayAction);
            publishProgress(msg);
        }

        // The caller passes this to the data call as smsSent. False covers both "not eligible" and
        // "no phone number".
        return doSendSMS;
    }
}
