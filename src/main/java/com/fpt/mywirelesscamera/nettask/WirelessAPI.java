/*
 * Wraps the app's form-POST calls to two server bases, FPTApplication.API_URL and
 * FPTApplication.WEB_URL. Most methods build a list of name/value pairs, mostly encrypted with
 * Encryption.EncryptString, send it through CallAPI (or DownloadAPI for file bodies), and turn the
 * JSON reply into a boolean, int, string or local database update. Most methods first make sure
 * FPTApplication.mobileID is positive, calling AppUtils.getAppMobileId once if it is not, and give
 * up otherwise. Methods taking TryAESKeyOnFail react to result code 901 by calling
 * Encryption.ObtainAESKey and repeating themselves once with the flag false. Photo syncing runs
 * DownloadPhotosForCameras, then getDownloadFileList, then downloadPhotosAndVideos, then
 * downloadPhoto or downloadVideo through DownloadAPI, and finally checksum checks, a Photos row
 * and NotifyServerPhotoDownloaded.
 */
package com.fpt.mywirelesscamera.nettask;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.facebook.stetho.common.LogUtil;
import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything except the data field and GetTimeZones is static, and no HTTP client is kept between
 * calls, because CallAPI and DownloadAPI each create a new DefaultHttpClient per request.
 */
public class WirelessAPI {

    /**
     * Page size the download loop relies on. DownloadPhotosForCameras asks for another list only
     * when a reply holds exactly this many entries, so a reply of 10 entries triggers one more
     * request for the same camera while a reply of 9 ends that camera's loop.
     */
    public final static int MAX_PHOTOS = 10;

    /**
     * Sent verbatim as the Action form field by CameraAction. REQUEST_HIRES_PHOTO and
     * REQUEST_VIDEO are the only two that also add a PhotoID field and, on success, change the
     * local Photos row and broadcast a new-photo message.
     */
    public final static int CAMERA_ACTION_REQUEST_STATUS = 1;
    public final static int CAMERA_ACTION_UPDATE_SETTINGS = 2;
    public final static int CAMERA_ACTION_RETRIEVE_SETTINGS = 3;
    public final static int CAMERA_ACTION_FIRMWARE_UPDATE = 4;
    public final static int CAMERA_ACTION_TAKE_PHOTO = 5;
    public final static int CAMERA_ACTION_REQUEST_HIRES_PHOTO = 6;
    public final static int CAMERA_ACTION_CLOSE_GATE = 7;
    public final static int CAMERA_ACTION_REQUEST_VIDEO = 8;

    /**
     * Sent verbatim as the Task form field by CameraAction. Only CAMERA_TASK_INQUIRY changes how
     * the reply is read, turning the Pending field into a 1 or 0 result, and that comparison
     * ignores case.
     */
    public final static String CAMERA_TASK_ADD = "add";
    public final static String CAMERA_TASK_DELETE = "del";
    public final static String CAMERA_TASK_INQUIRY = "inq";

    /**
     * Written only by GetTimeZones, which resets it to an empty string at the start of every call
     * and fills it with the raw zones text on success, so read it right after that call on the
     * same instance.
     */
    public String data;

    /**
     * Posts to the token endpoint with no form body (CallAPI receives null) and returns the
     * SecurityToken field when ResultCode is 0, or an empty string for no reply, a non-zero code
     * or a JSON error. It neither checks the mobile ID nor repeats on code 901.
     */
    public static String ObtainSecurityToken() {
        String SecurityToken = "";
        JSONObject json;

        json = CallAPI(FPTApplication.API_URL + "/v1/token", null);
        if (json == null) {
            SecurityToken = "";
        } else {
            try {
                int ResultCode;
                String ResultMsg = "";

                // getInt is called without the isNull check used elsewhere, so a reply lacking
                // ResultCode throws JSONException here and ends in the catch below with an empty
                // token.
                ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    SecurityToken = json.getString("SecurityToken");
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("ObtainSecurityToken: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    SecurityToken = "";
                }
            } catch (JSONException e) {
                FPTLog.error("ObtainSecurityToken: " + e.getMessage());
                SecurityToken = "";
            }
        }
        return SecurityToken;
    }

    /**
     * Returns the server-assigned MobileID, or 0 when the registration id is empty, its encrypted
     * form is empty, no reply arrives, the code is non-zero or parsing fails. The MobileID
     * argument only decides whether FPTApplication.eMobileID is included; the int itself is never
     * sent.
     */
    public static int RegisterMobileDevice(int MobileID, String GCMRegistartionID, int AppVersion, boolean TryAESKeyOnFail) {
        int ResultCode;
        int InternalCode = 0;
        String eDeviceToken;
        String ResultMsg = "";
        JSONObject json;
        List<NameValuePair> nvps;


        // An empty registration id skips the request altogether and the method returns 0.
        if (!GCMRegistartionID.isEmpty()) {
            eDeviceToken = Encryption.EncryptString(GCMRegistartionID);
            // An empty result from EncryptString is treated as a failure to prepare the token, so
            // nothing is posted and 0 is returned.
            if (!eDeviceToken.isEmpty()) {
                // The capacity 2 is only an initial size hint; the list grows to hold the nine or
                // ten fields added below, and the same hint recurs in every method of this class.
                nvps = new ArrayList<NameValuePair>(2);

                nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
                if (MobileID > 0)
                    nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));

                nvps.add(new BasicNameValuePair("AppVersion", String.valueOf(AppVersion)));
                nvps.add(new BasicNameValuePair("DeviceType", "Android"));
                nvps.add(new BasicNameValuePair("DeviceToken", eDeviceToken));
                // Device details from android.os.Build are sent in plain text; only the token and
                // the application and mobile ids are encrypted.
                nvps.add(new BasicNameValuePair("OSVersion", Build.VERSION.RELEASE));
                nvps.add(new BasicNameValuePair("Manufacturer", Build.MANUFACTURER));
                nvps.add(new BasicNameValuePair("Model", Build.MODEL));
                nvps.add(new BasicNameValuePair("Brand", Build.BRAND));
                nvps.add(new BasicNameValuePair("Serial", Build.SERIAL));
                json = CallAPI(FPTApplication.API_URL + "/v1/mobile/register", nvps);
                if (json == null) {
                    InternalCode = 0;
                } else {
                    try {
                        if (json.isNull("ResultCode"))
                            ResultCode = -1;
                        else
                            ResultCode = json.getInt("ResultCode");

                        if (ResultCode == 0) {
                            // A success reply without a MobileID field leaves the result at 0,
                            // which the caller cannot tell apart from a failure.
                            if (!json.isNull("MobileID"))
                                InternalCode = json.getInt("MobileID");
                        } else if (ResultCode == 901 && TryAESKeyOnFail) {
                            // Fetches a fresh AES key and re-runs the whole registration once with
                            // TryAESKeyOnFail false, so a second 901 falls into the logging branch
                            // instead of recursing again. The same one-retry rule applies to every
                            // method with this flag.
                            Encryption.ObtainAESKey();
                            InternalCode = RegisterMobileDevice(MobileID, GCMRegistartionID, AppVersion, false);
                        } else {
                            if (json.isNull("ResultMsg"))
                                ResultMsg = "";
                            else
                                ResultMsg = json.getString("ResultMsg");

                            FPTLog.error("RegisterMobileDevice: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                            InternalCode = 0;
                        }
                    } catch (JSONException e) {
                        FPTLog.error("RegisterMobileDevice: " + e.getMessage());
                        InternalCode = 0;
                    }
                }
            }
        }
        return InternalCode;
    }

    /**
     * Sends the whole credentials array as one encrypted string. On ResultCode 0 it imports the
     * AccessStatus and Cameras arrays into local tables, clears the need-to-authenticate setting
     * and returns true; any other outcome returns false.
     */
    public static boolean Authenticate(JSONArray accessCredentials, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;
        String encryptedCredentials;

        // When no mobile ID is cached, AppUtils.getAppMobileId is called once to fill
        // FPTApplication.mobileID; if it is still zero or negative the request is never sent.
        // Nearly every method below opens with this same guard.
        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        // toString on the JSONArray yields its compact JSON text, and that whole text is what gets
        // encrypted into the Credentials field.
        encryptedCredentials = Encryption.EncryptString(accessCredentials.toString());
        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("Credentials", encryptedCredentials));

        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/authenticate", nvps);
        if (json != null) {
            try {
                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    String json_string;
                    // AccessStatus is read as text and parsed again into a JSONArray; a null or
                    // empty value skips updateAccessStatus entirely rather than passing an empty
                    // array.
                    if (json.isNull("AccessStatus")) {
                        json_string = "";
                    } else {
                        json_string = json.getString("AccessStatus");
                    }
                    if (!json_string.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(json_string);
                        AccessCodes accessCodes = new AccessCodes(FPTApplication.getAppContext());
                        accessCodes.updateAccessStatus(jsonArray);
                    }
                    if (json.isNull("Cameras")) {
                        json_string = "";
                    } else {
                        json_string = json.getString("Cameras");
                    }

                    if (!json_string.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(json_string);
                        Cameras cameras = new Cameras(FPTApplication.getAppContext());
                        cameras.importCameras(jsonArray);
                    }
                    // Reached only after both optional imports finished without a JSONException; a
                    // parse failure in either one skips this and returns false.
                    Settings.setNeedToAuthenticate(false);
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    // The repeated call re-encrypts the credentials with the newly obtained key
                    // before posting them again.
                    Encryption.ObtainAESKey();
                    InternalCode = Authenticate(accessCredentials, false);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("Authenticate: " + String.valueOf(ResultCode) + " - " + ResultMsg);

                    InternalCode = false;
                }
            } catch (JSONException e) {
                FPTLog.error("Authenticate: " + e.getMessage());
                InternalCode = false;
            }
        }
        return InternalCode;
    }

    /**
     * Returns the raw response JSON as text, or "" when there is no mobile ID or no response.
     * ResultCode is checked here only for 901, so callers must read it.
     */
    public static String login(String userID, String passWord, boolean TryAESKeyOnFail) {
        // The 901 branch below returns the retried call's result directly, so the first reply text
        // is discarded.
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);

        // Unlike Authenticate, this form has no ApplicationID; it sends the encrypted e-mail and
        // password together with ClientID and ClientSecret taken from FPTApplication, also
        // encrypted.
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("Email", Encryption.EncryptString(userID)));
        nvps.add(new BasicNameValuePair("Password", Encryption.EncryptString(passWord)));
        nvps.add(new BasicNameValuePair("ClientID", Encryption.EncryptString(FPTApplication.ClientID)));
        nvps.add(new BasicNameValuePair("ClientSecret", Encryption.EncryptString(FPTApplication.ClientSecret)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/login", nvps);
        if (json != null) {
            // optInt with default -1 means a missing or non-numeric ResultCode never triggers the
            // retry; every other code, errors included, is returned as the full JSON text for the
            // caller to read.
            if (json.optInt("ResultCode", -1) == 901 && TryAESKeyOnFail) {
                Encryption.ObtainAESKey();
                return login(userID, passWord, false);
            }
            InternalCode = json.toString();
        }

        return InternalCode;
    }

    /**
     * Fetches the account's cameras and imports them on code 0. The full reply text is returned
     * whatever the code; an empty string only means no mobile ID or no reply.
     */
    public static String getCameras() {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        // The UserID preference is read at call time and encrypted; every later WEB_URL camera and
        // account call reads it the same way, so it must already hold the account's id.
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/get-cameras", nvps);
        if (json != null) {
            try {
                int ResultCode;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    String json_string;
                    if (json.isNull("Cameras")) {
                        json_string = "";
                    } else {
                        json_string = json.getString("Cameras");
                    }

                    if (!json_string.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(json_string);
                        Cameras cameras = new Cameras(FPTApplication.getAppContext());
                        cameras.importCameras(jsonArray);
                    }
                    // Clears the need-to-authenticate flag only on code 0, as Authenticate does.
                    Settings.setNeedToAuthenticate(false);

                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("GetCameras: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                }
            } catch (JSONException e) {
                FPTLog.error("GetCameras: " + e.getMessage());
            }
            // Assigned after the try block, so the reply text is returned even when parsing the
            // Cameras array threw a JSONException.
            InternalCode = json.toString();
        }

        return InternalCode;

    }

    /**
     * Returns the reply text on any ResultCode, logging non-zero ones; an empty string means no
     * mobile ID, no reply, or a JSONException while reading ResultCode or ResultMsg.
     */
    public static String getCreditHistory() {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/account/credit-history", nvps);
        if (json == null) {
            return InternalCode;
        } else {

            try {
                int ResultCode;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = json.toString();
                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("getCreditHistory: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("getCreditHistory: " + e.getMessage());
            }
        }

        return InternalCode;

    }

    /**
     * Same shape as getCreditHistory against the purchase-history endpoint: reply text on any
     * code, empty string on no mobile ID, no reply or a parse failure.
     */
    public static String getPurchaseHistory() {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/account/purchase-history", nvps);
        if (json == null) {
            return InternalCode;
        } else {

            try {
                int ResultCode;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = json.toString();
                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("getPurchaseHistory: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("getPurchaseHistory: " + e.getMessage());
            }

        }

        return InternalCode;

    }

    /**
     * Requests a password-reset mail and returns the raw reply text without reading ResultCode, so
     * the caller decides success; an empty string means no mobile ID or no reply.
     */
    public static String forgot(String email) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        // The e-mail is posted as given, without EncryptString, unlike the other account calls.
        nvps.add(new BasicNameValuePair("email", email));
        json = CallAPI(FPTApplication.WEB_URL + "/api/auth/request-reset-password", nvps);
        if (json == null) {
            return InternalCode;
        } else {
            InternalCode = json.toString();
        }

        return InternalCode;
    }


    /**
     * Returns the raw reply text with no ResultCode handling, or an empty string for no mobile ID
     * or no reply.
     */
    public static String resetPassword(String email, String password, String code) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("email", Encryption.EncryptString(email)));
        nvps.add(new BasicNameValuePair("code", Encryption.EncryptString(code)));
        nvps.add(new BasicNameValuePair("password", Encryption.EncryptString(password)));
        // The new password is encrypted and sent twice, as password and password2, so both
        // confirmation fields always match.
        nvps.add(new BasicNameValuePair("password2", Encryption.EncryptString(password)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/auth/reset-password", nvps);
        if (json == null) {
            return InternalCode;
        } else {
            InternalCode = json.toString();
        }

        return InternalCode;
    }

    /**
     * Sends the e-mail, old password and new password (twice, as password and password2), all
     * encrypted, and returns the raw reply text, or an empty string for no mobile ID or no reply.
     */
    public static String changePassword(String email, String oldPassword, String password) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("email", Encryption.EncryptString(email)));
        nvps.add(new BasicNameValuePair("oldPassword", Encryption.EncryptString(oldPassword)));
        nvps.add(new BasicNameValuePair("password", Encryption.EncryptString(password)));
        nvps.add(new BasicNameValuePair("password2", Encryption.EncryptString(password)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/auth/change-password", nvps);
        if (json == null) {
            return InternalCode;
        } else {
            InternalCode = json.toString();
        }

        return InternalCode;
    }

    /**
     * Posts a new account and returns the reply text from either ResultCode branch, so the caller
     * must read ResultCode itself; an empty string means no mobile ID, no reply or a JSON error.
     */
    public static String register(Context context, String fullName, String userID, String passWord) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);


        nvps.add(new BasicNameValuePair("FirstName", fullName));
        nvps.add(new BasicNameValuePair("LastName", fullName));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        // E-mail and password are encrypted while the name fields go in plain text.
        nvps.add(new BasicNameValuePair("Email", Encryption.EncryptString(userID)));
        nvps.add(new BasicNameValuePair("Password", Encryption.EncryptString(passWord)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/register", nvps);
        if (json == null) {
            InternalCode = "";
        } else {
            try {
                int ResultCode;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = json.toString();

                } else {
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("register: " + e.getMessage());
                InternalCode = "";
            }
        }

        return InternalCode;

    }

    /**
     * The meid argument is sent as ModuleID. Returns the response text, or "" when there is no
     * response or a parse error.
     */
    public static String addCamera(String meid, boolean TryAESKeyOnFail) {
        int ResultCode;
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("ModuleID", Encryption.EncryptString(meid)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/add-camera", nvps);
        if (json != null) {
            try {
                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = json.toString();

                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    // The retried call's text replaces this reply, so the caller sees only the
                    // second attempt's outcome.
                    InternalCode = addCamera(meid, false);
                } else {
                    String ResultMsg = "";
                    // The reply text is kept for failure codes too, so the caller can show the
                    // server's ResultMsg; only a JSONException turns the result into an empty
                    // string.
                    InternalCode = json.toString();
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("addCamera: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                }
            } catch (JSONException e) {
                InternalCode = "";
                FPTLog.error("addCamera: " + e.getMessage());
            }
        }

        return InternalCode;

    }

    /**
     * Removes a camera on the server and, only when the server answers code 0, deletes the local
     * row with Cameras.deleteCameraByID. Any other code returns the reply text and leaves the
     * local row in place.
     */
    public static String removeCamera(int cameraID) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        // The int id is turned into text by concatenation before encryption, giving the same
        // digits String.valueOf produces elsewhere.
        nvps.add(new BasicNameValuePair("CameraID", Encryption.EncryptString("" + cameraID)));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));

        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/remove-camera", nvps);
        if (json == null) {
            InternalCode = "";
        } else {
            try {

                int ResultCode;
                String ResultMsg;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    // Deleting after the success check keeps the camera visible locally whenever
                    // the server did not confirm the removal or could not be reached.
                    Cameras.deleteCameraByID(cameraID);
                    InternalCode = json.toString();

                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("removeCamera: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("removeCamera: " + e.getMessage());
                InternalCode = "";
            }
        }

        return InternalCode;

    }

    /**
     * cameraID is sent as CameraID. Returns the response text, or "" when there is no response or a
     * parse error.
     */
    public static String getCommandHistory(int cameraID) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", Encryption.EncryptString("" + cameraID)));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/get-camera-command-history", nvps);
        if (json == null) {
            InternalCode = "";
        } else {
            try {

                int ResultCode;
                String ResultMsg;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {

                    InternalCode = json.toString();

                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("CommandHistory: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("CommandHistory: " + e.getMessage());
                InternalCode = "";
            }
        }

        return InternalCode;

    }

    /**
     * Asks the server to cancel one queued command by its action id. Returns the reply text on any
     * code and an empty string on no mobile ID, no reply or a JSON error; there is no 901 retry
     * here.
     */
    public static String cancelCommandAction(int actionID) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;
        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("ActionID", Encryption.EncryptString("" + actionID)));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/cancel-camera-command-action", nvps);
        if (json == null) {
            InternalCode = "";
        } else {
            try {

                int ResultCode;
                String ResultMsg;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = json.toString();

                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("cancelCommandAction: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("cancelCommandAction: " + e.getMessage());
                InternalCode = "";
            }
        }

        return InternalCode;

    }


    /**
     * Asks for the activation mail to be sent again to the encrypted e-mail; returns the reply
     * text on any code and an empty string on no mobile ID, no reply or a JSON error.
     */
    public static String resendEmail(String email) {
        String InternalCode = "";
        JSONObject json;
        List<NameValuePair> nvps;


        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        nvps = new ArrayList<NameValuePair>(2);

        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("Email", Encryption.EncryptString(email)));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/resend-activation-mail", nvps);
        if (json == null) {
            InternalCode = "";
        } else {
            try {
                int ResultCode;
                String ResultMsg;

                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {

                    InternalCode = json.toString();

                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("resendEmail: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = json.toString();
                }
            } catch (JSONException e) {
                FPTLog.error("resendEmail: " + e.getMessage());
                InternalCode = "";
            }
        }

        return InternalCode;

    }


    /**
     * Runs DownloadStatusReport, with the 901 retry enabled, for each row the Cameras query
     * returns for CameraID. It returns true whenever a mobile ID exists, whatever the individual
     * status requests returned.
     */
    public static boolean DownloadStatusReportForCameras(int CameraID) {
        Cursor cur;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return false;
        }

        Cameras cameras = new Cameras(FPTApplication.getAppContext());
        // The cursor must expose _id and module_id columns, which become the CameraID and ModuleID
        // of each status request.
        cur = cameras.getCameras(CameraID);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            // Each row's result is ignored; a failing camera only leaves a log line or an
            // access-denied broadcast and the loop continues with the next row.
            DownloadStatusReport(cur.getInt(cur.getColumnIndex("_id")),
                    cur.getString(cur.getColumnIndex("module_id")),
                    true);
            cur.moveToNext();
        }
        cur.close();
        return true;
    }

    /**
     * Returns 0 when the server accepts the MEID, the server's own non-zero ResultCode when it
     * refuses, and -1 for no mobile ID, no reply, a missing ResultCode or a JSON error, so callers
     * can react to the specific refusal code.
     */
    public static int ValidateVCCamera(String meid, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        int InternalCode = -1;
        JSONObject json;
        List<NameValuePair> nvps;
        String eMEID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        // The MEID is encrypted once and posted to the API_URL endpoint under the field MEID,
        // alongside the encrypted application and mobile ids.
        eMEID = Encryption.EncryptString(meid);
        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("MEID", eMEID));
        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/validatevccamera", nvps);
        if (json == null) {
            InternalCode = -1;
        } else {
            try {
                if (json.isNull("ResultCode")) {
                    ResultCode = -1;
                } else {
                    ResultCode = json.getInt("ResultCode");
                }

                if (ResultCode == 0) {
                    InternalCode = ResultCode;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = ValidateVCCamera(meid, false);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");
                    FPTLog.error("ValidateVCCamera: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    // The server's code is passed through unchanged, so any value other than 0 and
                    // -1 comes straight from the reply.
                    InternalCode = ResultCode;
                }
            } catch (JSONException e) {
                FPTLog.error("ValidateVCCamera: " + e.getMessage());
                InternalCode = -1;
            }
        }

        return InternalCode;
    }

    /**
     * Fetches one camera's status and, on code 0, hands the whole reply object to
     * Cameras.updateStatus for the local CameraID and returns true. Code 906 broadcasts an
     * access-denied message for that camera without logging; every other failure is logged; both
     * return false.
     */
    public static boolean DownloadStatusReport(int CameraID, String ModuleID, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);
        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("UserID", Encryption.EncryptString(SharePreferenceUtils.getString("UserID"))));
        json = CallAPI(FPTApplication.WEB_URL + "/api/mobile/get-camera-status", nvps);
        if (json != null) {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    // The full reply object is passed, not a sub-field, so Cameras.updateStatus
                    // picks whatever status fields it needs from it.
                    Cameras.updateStatus(json, CameraID);
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = DownloadStatusReport(CameraID, ModuleID, false);
                } else if (ResultCode == 906) {
                    // No log line is written for 906; the broadcast is the only trace of the
                    // refusal.
                    Utilities.broadcastAccessDeniedMessage(CameraID);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("DownloadStatusReport: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                }
            } catch (JSONException e) {
                FPTLog.error("DownloadStatusReport: " + e.getMessage());
            }
        }
        return InternalCode;
    }

    /**
     * Downloads pending photos for one camera when CameraID is positive, or for every local camera
     * when it is zero or negative, page by page, and manages the progress notification and badge.
     * Returns false for no mobile ID or unwritable storage and true otherwise, even if single
     * downloads failed.
     */
    public static boolean DownloadPhotosForCameras(int CameraID, boolean ManuallyStarted) {
        boolean InternalCode = true;
        Cursor cur;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return false;
        }

        // The storage error dialog is broadcast only while FPTApplication.hasShownAccessError is
        // false, and the flag is set first, so later calls stay silent while it remains true.
        if (!StorageAccess.isExternalStorageWritable()) {
            InternalCode = false;
            if (!FPTApplication.hasShownAccessError) {
                FPTApplication.hasShownAccessError = true;
                FPTLog.error("DownloadPhotosForCameras: " + FPTApplication.getAppContext().getString(R.string.api_error501_unable_to_write));
                Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), "SD Card Error", FPTApplication.getAppContext().getString(R.string.api_error501_unable_to_write));
            }
        } else {
            if (CameraID <= 0) {
                cur = (new Cameras(FPTApplication.getAppContext())).getCameras();
            } else {
                cur = (new Cameras(FPTApplication.getAppContext())).getCameras(CameraID);
            }
            // Turns false with the first non-null photo list, so the downloading notification is
            // posted once per run; the finally block also reads it to decide whether that
            // notification must be cancelled.
            boolean startNotification = true;
            try {
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    boolean LeaveOnServer;
                    boolean downloadedPhotos;

                    int local_camera_id = cur.getInt(cur.getColumnIndex("_id"));

                    // A camera is processed when the user started the sync or its auto-download
                    // setting is on; otherwise no list request is made for it.
                    if ((ManuallyStarted) || (Settings.getAutoDownload(local_camera_id))) {
                        downloadedPhotos = false;
                        // keep fetching while the server returns a full page of photos
                        do {
                            JSONArray photoList = getDownloadFileList(local_camera_id, cur.getString(cur.getColumnIndex("module_id")), true);
                            if (photoList != null) {
                                if (startNotification) {
                                    startNotification = false;
                                    String text = FPTApplication.getAppContext().getString(R.string.api_downloading_photos_from_app_id);
                                    text = text.replace("[app_id]", FPTApplication.applicationID);
                                    Utilities.sendDownloadNotification(FPTApplication.getAppContext().getString(R.string.api_photo_download), text, false);
                                }
                                // Example: a list of exactly 10 entries sets LeaveOnServer, so
                                // after downloading them the list is fetched again; a list of 7
                                // entries ends the loop after this page.
                                if (photoList.length() == MAX_PHOTOS) {
                                    LeaveOnServer = true;
                                } else {
                                    LeaveOnServer = false;
                                }
                                // module_id is read again from the cursor for each page because
                                // the cursor stays on the same row until moveToNext below.
                                downloadPhotosAndVideos(local_camera_id, cur.getString(cur.getColumnIndex("module_id")), photoList);
                                downloadedPhotos = true;
                            } else {
                                // A null list also stands for errors and code 906, so a failing
                                // camera ends its loop after one request rather than retrying.
                                LeaveOnServer = false;
                            }
                        } while (LeaveOnServer);
                        // moveToNext is called in both branches of the outer if; leaving it out of
                        // either would repeat the same camera endlessly.
                        cur.moveToNext();
                        // Sent once per camera after all its pages, with photo id 0 rather than a
                        // specific photo, and only if at least one list came back non-null.
                        if (downloadedPhotos)
                            Utilities.broadcastNewPhotoMessage(FPTApplication.getAppContext(), local_camera_id, 0);
                    } else {
                        // Only when a single camera was requested and its auto-download is off, a
                        // new-photo notification with the camera's description is shown instead of
                        // downloading.
                        if (CameraID > 0) {
                            String text = FPTApplication.getAppContext().getString(R.string.api_new_photo);
                            Utilities.sendNewPhotoNotification(text.replace("[camera_description]", cur.getString(cur.getColumnIndex("description"))));
                        }
                        cur.moveToNext();
                    }
                }
            } finally {
                cur.close();
                // photoCount comes from the same Settings counter that downloadPhotosAndVideos
                // raises with incPhotoDownloadCount for each stored file; a positive value sets
                // the app badge and posts a final notification.
                int photoCount = Settings.getPhotoDownloadCount();
                if (photoCount > 0) {
                    Utilities.SetBadge(photoCount);
                    String s = "";
                    // Example: photoCount 1 leaves the [s] placeholder empty while 3 fills it with
                    // s; [photo_count] and [app_id] in the string resource are replaced the same
                    // way.
                    if (photoCount > 1) s = "s";
                    String text = FPTApplication.getAppContext().getString(R.string.api_photos_downloaded);
                    text = text.replace("[photo_count]", String.valueOf(photoCount)).replace("[s]", s).replace("[app_id]", FPTApplication.applicationID);
                    Utilities.sendDownloadNotification(
                            FPTApplication.getAppContext().getString(R.string.api_photo_downloaded),
                            text,
                            true);
                } else {
                    // With no counted photos, the downloading notification and badge are removed
                    // only if that notification was actually posted during this run.
                    if (!startNotification) {
                        Utilities.cancelNotification(Utilities.DOWNLOADING_NOTIFICATION_ID);
                        Utilities.RemoveBadge();
                    }
                }
            }
        }
        return InternalCode;
    }


    /**
     * Returns the Photos array for one camera, or null for no mobile ID, no reply, a non-zero
     * code, code 906 after an access-denied broadcast, or a JSON error. A code-0 reply whose
     * Photos value is null or empty also yields null, which the caller treats like a final page.
     */
    public static JSONArray getDownloadFileList(int CameraID, String ModuleID, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        JSONArray InternalCode = null;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return null;
        }
        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));

        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/downloadphotolist", nvps);
        if (json == null) {
            InternalCode = null;

        } else {
            // The whole reply is written to the info log before parsing, so each list request
            // leaves a trace even when it succeeds.
            FPTLog.info(json.toString());
            try {
                String jsonstring = "";
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    if (json.isNull("Photos"))
                        jsonstring = "";
                    else
                        jsonstring = json.getString("Photos");

                    if (!jsonstring.isEmpty()) {
                        // Photos is read as text and parsed again, so an array or a JSON-array
                        // string in the reply both produce the same JSONArray.
                        InternalCode = new JSONArray(jsonstring);

                    }
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = getDownloadFileList(CameraID, ModuleID, false);
                } else if (ResultCode == 906) {
                    InternalCode = null;
                    Utilities.broadcastAccessDeniedMessage(CameraID);
                } else if (ResultCode != 1) {
                    // result code 1 is returned without an error being logged
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("DownloadPhotoList: " + String.valueOf(ResultCode) + " - " + ResultMsg);

                    InternalCode = null;
                }
            } catch (JSONException e) {
                FPTLog.error("DownloadPhotoList: " + e.getMessage());
                InternalCode = null;
            }
        }

        return InternalCode;
    }

    /**
     * For each list entry this downloads the file, checks its MD5 against the server's Checksum,
     * decrypts it when marked encrypted, adds the Photos row, notifies the server, builds a tiny
     * preview and updates the progress notification. Each entry has its own try, so one bad entry
     * is logged and the loop moves on.
     */
    public static void downloadPhotosAndVideos(int local_camera_id, String ModuleID, JSONArray photoList) {
        int photoID;
        boolean downloadSuccessful, encrypted;
        int tries;
        String checksum = "", downloadFileName, localChecksum;
        boolean AutoDownloadHiRes;
        String DateTaken;
        int Jdate;
        String videoFlag = "";
        int photoType;


        // The same one-time storage error guard as in DownloadPhotosForCameras; nothing is
        // downloaded when storage is not writable.
        if (!StorageAccess.isExternalStorageWritable()) {
            if (!FPTApplication.hasShownAccessError) {
                FPTApplication.hasShownAccessError = true;
                FPTLog.error("DownloadPhotos: " + FPTApplication.getAppContext().getString(R.string.api_error501_unable_to_write));
                Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), FPTApplication.getAppContext().getString(R.string.api_sd_card_error), FPTApplication.getAppContext().getString(R.string.api_error501_unable_to_write));
            }
        } else {
            for (int i = 0; i < photoList.length(); i++) {
                try {
                    JSONObject photo = photoList.getJSONObject(i);
                    if (photo != null) {
                        photoID = photo.getInt("PhotoID");
                        // encrypted holds the server's "Encrypted" flag. When it is true, the file
                        // is stored under the encrypted name, and DecryptPhoto writes the plain
                        // file only after a successful download.
                        encrypted = photo.getBoolean("Encrypted");
                        checksum = photo.getString("Checksum");
                        // The entry's HiRes value is used three times: as the download request's
                        // HiRes flag, as the Photos row's flag and as the flag sent with the
                        // downloaded notice.
                        AutoDownloadHiRes = photo.getBoolean("HiRes");
                        // Entries without FileType are treated as photos (type 1); any other value
                        // takes the video branch below.
                        photoType = 1;
                        if (photo.has("FileType"))
                            photoType = photo.getInt("FileType");
                        // Reset for each entry so a HaveVideo value from the previous entry does
                        // not carry over to one that lacks the field.
                        videoFlag = "";
                        if (photo.has("HaveVideo"))
                            videoFlag = photo.getString("HaveVideo");
                        // Up to two attempts, but only a checksum mismatch uses the second; a
                        // failed download or a match sets tries to 0 at once. Example: mismatch
                        // then match succeeds on attempt two, while two mismatches leave
                        // downloadSuccessful false and the entry is skipped.
                        tries = 2;
                        downloadSuccessful = false;
                        while (tries > 0) {
                            if (photoType == 1) {
                                if (downloadPhoto(local_camera_id, ModuleID, photoID, encrypted, AutoDownloadHiRes, true)) {
                                    // An empty Checksum field skips verification and accepts the
                                    // file as downloaded.
                                    if (!checksum.isEmpty()) {
                                        // The MD5 is taken of the file as stored, which is the
                                        // encrypted-name file when encrypted is true, so the
                                        // server's checksum is compared against that stored form.
                                        downloadFileName = StorageAccess.getPhotoFileName(local_camera_id, photoID, encrypted);
                                        localChecksum = Encryption.getFileMD5(downloadFileName);
                                        // Letter case in the two checksum strings is ignored, so
                                        // upper- and lower-case hex digests still match.
                                        if (checksum.equalsIgnoreCase(localChecksum)) {
                                            downloadSuccessful = true;
                                            tries = 0;
                                        } else {
                                            tries--;
                                            FPTLog.error("DownloadPhotos: Checksum failed: " + checksum + " - " + localChecksum);
                                        }
                                    } else {
                                        downloadSuccessful = true;
                                        tries = 0;
                                    }
                                } else {
                                    tries = 0;
                                }
                            } else {
                                if (downloadVideo(local_camera_id, ModuleID, photoID, encrypted, true)) {
                                    if (!checksum.isEmpty()) {
                                        downloadFileName = StorageAccess.getVideoFileName(local_camera_id, photoID, encrypted);
                                        localChecksum = Encryption.getFileMD5(downloadFileName);
                                        if (checksum.equalsIgnoreCase(localChecksum)) {
                                            downloadSuccessful = true;
                                            // The cover image is fetched only after a verified
                                            // video, and its result is not checked, so a missing
                                            // cover does not fail the entry.
                                            downloadVideoCoverImage(local_camera_id, ModuleID, photoID, encrypted, true);
                                            tries = 0;
                                        } else {
                                            tries--;
                                            FPTLog.error("DownloadPhotos: Checksum failed: " + checksum + " - " + localChecksum);
                                        }
                                    } else {
                                        downloadSuccessful = true;
                                        tries = 0;
                                    }
                                } else {
                                    tries = 0;
                                }
                            }
                        }
                        if (downloadSuccessful) {
                            // The server is told the file was downloaded only after decryption,
                            // date parsing and the Photos row are done. If any of these steps
                            // throws, the catch below logs it, and the server offers the photo
                            // again later.
                            if (encrypted) {
                                String photoFileName = StorageAccess.getPhotoFileName(local_camera_id, photoID, false);
                                String encPhotoFileName = StorageAccess.getPhotoFileName(local_camera_id, photoID, true);
                                // DecryptPhoto reads the encrypted-name file and writes the
                                // plain-name file, with ModuleID and the raw DateTaken text as
                                // further inputs.
                                Encryption.DecryptPhoto(encPhotoFileName, photoFileName, ModuleID, photo.getString("DateTaken"));
                            }
                            String s = photo.getString("DateTaken");
                            // DateTaken arrives as compact digits: characters 0-3 become the year,
                            // 4-5 the month, 6-7 the day, 8-9 the hour, 10-11 the minute and the
                            // rest the seconds. A value shorter than 12 characters throws
                            // StringIndexOutOfBoundsException, caught by the general handler
                            // below.
                            DateTaken = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " " + s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12);
                            // Jdate is the numeric form of the same timestamp from
                            // Utilities.stringToJDate, stored next to the text date in the Photos
                            // row.
                            Jdate = Utilities.stringToJDate("yyyy-MM-dd HH:mm:ss", DateTaken);
                            Photos.add(photoID, local_camera_id, DateTaken, Jdate, AutoDownloadHiRes, photoType, videoFlag, encrypted);
                            // The notify result is not checked; the local row stays and the photo
                            // is counted even if the server was not told.
                            NotifyServerPhotoDownloaded(local_camera_id, ModuleID, photoID, AutoDownloadHiRes, true);
                            StorageAccess.createTinyPhoto(local_camera_id, photoID);
                            // incPhotoDownloadCount returns the new running total, which fills the
                            // progress text; the notification is posted with the final flag false
                            // while downloading continues.
                            int photoCount = Settings.incPhotoDownloadCount();
                            String suffix = "";
                            if (photoCount > 1) suffix = "s";
                            String text = FPTApplication.getAppContext().getString(R.string.api_photos_downloaded);
                            text = text.replace("[photo_count]", String.valueOf(photoCount)).replace("[s]", suffix).replace("[app_id]", FPTApplication.applicationID);
                            Utilities.sendDownloadNotification(
                                    FPTApplication.getAppContext().getString(R.string.api_photo_download),
                                    text,
                                    false);
                        }
                    } else {
                        // A null entry is logged with its index and skipped; the remaining entries
                        // are still processed.
                        FPTLog.error("DownloadPhotos: null json photo entry in server response [" + String.valueOf(i) + "]");
                    }
                } catch (JSONException e) {
                    // JSONException covers a missing PhotoID, Encrypted, Checksum, HiRes or
                    // DateTaken; any other exception, such as a short date string, reaches the
                    // second handler. Either way the server is not told about that photo.
                    FPTLog.error("DownloadPhotos (e1): " + e.getMessage());
                } catch (Exception e) {
                    FPTLog.error("DownloadPhotos (e2):" + e.getMessage());
                }
            }
        }
    }

    /**
     * Requests one photo through DownloadAPI, which writes the body to the file
     * StorageAccess.createPhotoFile gives for this camera, photo id and encrypted flag, and
     * answers with a synthetic code 0. Codes other than 0, 901 and 906 are logged and shown in the
     * download notification with the server's message.
     */
    public static boolean downloadPhoto(int CameraID, String ModuleID, int PhotoID, boolean encrypted, boolean AutoDownloadHiRes, boolean TryAESKeyOnFail) {
        int ResultCode;
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID, ePhotoID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);
        ePhotoID = Encryption.EncryptString(String.valueOf(PhotoID));

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("PhotoID", ePhotoID));
        // HiRes is sent as the literal text true or false, not encrypted.
        nvps.add(new BasicNameValuePair("HiRes", AutoDownloadHiRes ? "true" : "false"));

        // DownloadAPI chooses the target file by the reply's content type, not by this endpoint,
        // and returns the parsed JSON only when the server answered with application/json.
        json = DownloadAPI(FPTApplication.API_URL + "/v1/mobile/downloadphoto", nvps, CameraID, PhotoID, encrypted);
        if (json == null) {
            InternalCode = false;
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = downloadPhoto(CameraID, ModuleID, PhotoID, encrypted, AutoDownloadHiRes, false);
                } else if (ResultCode == 906) {
                    Utilities.broadcastAccessDeniedMessage(CameraID);
                    InternalCode = false;
                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("DownloadPhoto: " + String.valueOf(ResultCode) + " - " + ResultMsg + "\n Camera ID: " + String.valueOf(CameraID) + " Photo ID: " + String.valueOf(PhotoID));
                    InternalCode = false;
                    Utilities.sendDownloadNotification(FPTApplication.getAppContext().getString(R.string.api_photo_download),
                            FPTApplication.getAppContext().getString(R.string.api_error_downloading_photo) + String.valueOf(ResultCode) + " - " + ResultMsg, true);
                }
            } catch (JSONException e) {
                FPTLog.error("DownloadPhoto (e): " + e.getMessage());
                InternalCode = false;
            }
        }

        return InternalCode;
    }

    /**
     * Same flow as downloadPhoto for the downloadvideo endpoint, without a HiRes field. A
     * video/quicktime reply is written to the file StorageAccess.createVideoFile provides; an
     * image/jpeg or octet-stream reply would go to the photo file instead.
     */
    public static boolean downloadVideo(int CameraID, String ModuleID, int PhotoID, boolean encrypted, boolean TryAESKeyOnFail) {
        int ResultCode;
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID, ePhotoID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);
        ePhotoID = Encryption.EncryptString(String.valueOf(PhotoID));

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("PhotoID", ePhotoID));

        // Returns true only when DownloadAPI stored a file or the server sent a JSON reply with
        // code 0.
        json = DownloadAPI(FPTApplication.API_URL + "/v1/mobile/downloadvideo", nvps, CameraID, PhotoID, encrypted);
        if (json == null) {
            InternalCode = false;
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = downloadVideo(CameraID, ModuleID, PhotoID, encrypted, false);
                } else if (ResultCode == 906) {
                    Utilities.broadcastAccessDeniedMessage(CameraID);
                    InternalCode = false;
                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("DownloadPhoto: " + String.valueOf(ResultCode) + " - " + ResultMsg + "\n Camera ID: " + String.valueOf(CameraID) + " Photo ID: " + String.valueOf(PhotoID));
                    InternalCode = false;
                    Utilities.sendDownloadNotification(FPTApplication.getAppContext().getString(R.string.api_photo_download),
                            FPTApplication.getAppContext().getString(R.string.api_error_downloading_photo) + String.valueOf(ResultCode) + " - " + ResultMsg, true);
                }
            } catch (JSONException e) {
                FPTLog.error("DownloadPhoto (e): " + e.getMessage());
                InternalCode = false;
            }
        }

        return InternalCode;
    }

    /**
     * Fetches a video's cover image; a jpeg or octet-stream reply is written to the photo file for
     * the same camera and photo id. Codes other than 0, 901 and 906 return false without a log
     * line or notification.
     */
    public static boolean downloadVideoCoverImage(int CameraID, String ModuleID, int PhotoID, boolean encrypted, boolean TryAESKeyOnFail) {
        int ResultCode;
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID, ePhotoID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);
        ePhotoID = Encryption.EncryptString(String.valueOf(PhotoID));

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("PhotoID", ePhotoID));

        json = DownloadAPI(FPTApplication.API_URL + "/v1/mobile/downloadvideocoverimage", nvps, CameraID, PhotoID, encrypted);
        if (json == null) {
            InternalCode = false;
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                // A code-0 result here means the cover image file was stored, since a JSON success
                // reply is only produced by DownloadAPI after writing a file or parsing the
                // server's own text.
                if (ResultCode == 0) {
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = downloadVideoCoverImage(CameraID, ModuleID, PhotoID, encrypted, false);
                } else if (ResultCode == 906) {
                    Utilities.broadcastAccessDeniedMessage(CameraID);
                    InternalCode = false;
                }
            } catch (JSONException e) {
                FPTLog.error("DownloadPhoto (e): " + e.getMessage());
                InternalCode = false;
            }
        }

        return InternalCode;
    }

    /**
     * Tells the server one photo was stored, with the same HiRes flag used for the download, and
     * returns true on code 0. downloadPhotosAndVideos calls it only after decryption, date parsing
     * and the Photos row succeeded.
     */
    public static boolean NotifyServerPhotoDownloaded(int CameraID, String ModuleID, int PhotoID, boolean AutoDownloadHiRes, boolean TryAESKeyOnFail) {
        int ResultCode;
        boolean InternalCode = false;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID, ePhotoID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return InternalCode;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);
        ePhotoID = Encryption.EncryptString(String.valueOf(PhotoID));

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("PhotoID", ePhotoID));
        nvps.add(new BasicNameValuePair("HiRes", AutoDownloadHiRes ? "true" : "false"));

        // A plain CallAPI request, since this reply carries only JSON and no file body.
        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/photodownloaded", nvps);
        if (json == null) {
            InternalCode = false;
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    InternalCode = true;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = NotifyServerPhotoDownloaded(CameraID, ModuleID, PhotoID, AutoDownloadHiRes, false);
                } else {
                    String ResultMsg;
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");
                    FPTLog.error("NotifyServerPhotoDownloaded: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    InternalCode = false;
                }
            } catch (JSONException e) {
                FPTLog.error("NotifyServerPhotoDownloaded: (e)" + e.getMessage());
                InternalCode = true;
            }
        }

        return InternalCode;
    }

    /**
     * Posts the form and branches on the reply's Content-Type: application/json is parsed and
     * returned, application/octet-stream or image/jpeg is streamed into the photo file, and
     * video/quicktime into the video file, each then answered with a synthetic code-0 object so
     * callers treat both cases alike. Any other type, a non-200 status, an uncreatable file or an
     * exception gives null.
     */
    public static JSONObject DownloadAPI(String url, List<NameValuePair> nvps, int CameraID, int PhotoID, boolean encrypted) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost;
        String errTag;
        JSONObject json = null;
        ByteArrayOutputStream responseOutputStream;

        // errTag is the URL with the API_URL prefix cut off and is used only in log text.
        errTag = url.substring(FPTApplication.API_URL.length());

        try {
            httpPost = new HttpPost(url);
            if (nvps != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            }
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity response_entity = response.getEntity();
                Header ctype = response_entity.getContentType();
                BufferedInputStream bis;
                BufferedOutputStream bos;
                // Content types are compared as exact strings, so a value carrying extra
                // parameters matches no branch and the method returns null.
                if (ctype.getValue().equals("application/json")) {
                    responseOutputStream = new ByteArrayOutputStream();
                    // The JSON body is buffered fully in memory before parsing, and toString
                    // decodes it with the platform default charset.
                    response.getEntity().writeTo(responseOutputStream);
                    responseOutputStream.close();
                    String responseString = responseOutputStream.toString();
                    try {
                        json = new JSONObject(responseString);
                    } catch (JSONException e) {
                        FPTLog.error("DownloadAPI (e1) JSON Exception");
                        FPTLog.error(errTag + " Error: " + e.getMessage());
                        json = null;
                    }
                } else if ((ctype.getValue().equals("application/octet-stream")) || (ctype.getValue().equals("image/jpeg"))) {
                    bis = new BufferedInputStream(response_entity.getContent());
                    // createPhotoFile gets the encrypted flag, so the same flag later picks the
                    // matching name in getPhotoFileName for the checksum check.
                    File file = StorageAccess.createPhotoFile(CameraID, PhotoID, encrypted);
                    if (file == null) {
                        json = null; // the local file could not be created
                    } else {
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        int inbyte;
                        try {
                            // Bytes are copied one at a time through the buffered streams; the
                            // finally closes both streams even when reading or writing throws, and
                            // the IOException then reaches the outer catch.
                            while ((inbyte = bis.read()) != -1)
                                bos.write(inbyte);
                        } finally {
                            bis.close();
                            bos.close();
                        }
                        // The synthetic reply lets downloadPhoto, downloadVideo and
                        // downloadVideoCoverImage treat a stored file exactly like a JSON reply
                        // with code 0.
                        json = new JSONObject("{\"ResultCode\":0,\"ResultMsg\":\"Successful\"}");
                    }
                } else if (ctype.getValue().equals("video/quicktime")) {
                    bis = new BufferedInputStream(response_entity.getContent());
                    File file = StorageAccess.createVideoFile(CameraID, PhotoID, encrypted);
                    if (file == null) {
                        json = null; // the local file could not be created
                    } else {
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        int inbyte;
                        try {
                            while ((inbyte = bis.read()) != -1)
                                bos.write(inbyte);
                        } finally {
                            bis.close();
                            bos.close();
                        }
                        json = new JSONObject("{\"ResultCode\":0,\"ResultMsg\":\"Successful\"}");
                    }
                } else {
                    json = null;
                }
            } else {
                // On a non-200 status the content stream is closed to release the connection
                // before returning null.
                response.getEntity().getContent().close();
                broadcastDownloadError("DownloadAPI", "Http Error", errTag + " Status: " + statusLine.getReasonPhrase());
                json = null;
            }
        } catch (JSONException e) {
            // This catch covers failures building the synthetic success object; protocol and IO
            // failures below are logged through broadcastDownloadError and also return null.
            FPTLog.error("DownloadAPI (e2) JSON Exception");
            FPTLog.error(errTag + " Error: " + e.getMessage());
            json = null;
        } catch (ClientProtocolException e) {
            broadcastDownloadError("DownloadAPI (e3)", "Protocol Exception", errTag + " Error: " + e.getMessage());
            json = null;
        } catch (IOException e) {
            broadcastDownloadError("DownloadAPI (e4)", "IO Exception", errTag + " Error: " + e.getMessage());
            json = null;
        }

        return json;
    }

    /**
     * Queues a camera command. For Task inq it returns 1 when the server reports Pending as True
     * and 0 otherwise; for other tasks 1 on success; and -1 for no mobile ID, no reply, a server
     * error or a JSON error.
     */
    public static int CameraAction(int CameraID, String ModuleID, int Action, String Task, int PhotoID, boolean TryAESKeyOnFail, boolean SMSSent) {
        int ResultCode;
        String ResultMsg = "";
        int InternalCode = -1;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return -1;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        // Action and Task go in plain text; only the camera and module ids are encrypted.
        nvps.add(new BasicNameValuePair("Action", String.valueOf(Action)));
        nvps.add(new BasicNameValuePair("Task", Task));
        // SMSSent is sent as the literal text true or false.
        nvps.add(new BasicNameValuePair("SMSSent", SMSSent ? "true" : "false"));
        // Only include the Photo ID for certain actions.
        if (Action == CAMERA_ACTION_REQUEST_HIRES_PHOTO || Action == CAMERA_ACTION_REQUEST_VIDEO)
            nvps.add(new BasicNameValuePair("PhotoID", String.valueOf(PhotoID)));

        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/cameraaction", nvps);
        if (json == null) {
            InternalCode = -1;
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    // An inquiry only reads the pending state; it never changes local Photos rows,
                    // even for hi-res or video actions.
                    if (Task.equalsIgnoreCase(CAMERA_TASK_INQUIRY)) {
                        String Pending;
                        if (json.isNull("Pending"))
                            Pending = "";
                        else
                            Pending = json.getString("Pending");
                        // A missing or null Pending field becomes an empty string, which does not
                        // equal True, so the result is 0.
                        InternalCode = Pending.equalsIgnoreCase("True") ? 1 : 0;
                    } else {
                        if (Action == CAMERA_ACTION_REQUEST_HIRES_PHOTO) {
                            // On success a hi-res request sets the photo's HD value to -1 and a
                            // video request sets its video flag to Z; both then broadcast a
                            // new-photo message naming CameraID and PhotoID.
                            Photos.setHD(PhotoID, -1);
                            Utilities.broadcastNewPhotoMessage(FPTApplication.getAppContext(), CameraID, PhotoID);
                        } else if (Action == CAMERA_ACTION_REQUEST_VIDEO) {
                            Photos.setVideo(PhotoID, "Z");
                            Utilities.broadcastNewPhotoMessage(FPTApplication.getAppContext(), CameraID, PhotoID);
                        }

                        InternalCode = 1;
                    }
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = CameraAction(CameraID, ModuleID, Action, Task, PhotoID, false, SMSSent);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("CameraAction: " + String.valueOf(ResultCode) + " - " + ResultMsg);

                    InternalCode = -1;
                }
            } catch (JSONException e) {
                FPTLog.error("CameraAction: " + e.getMessage());
                InternalCode = -1;
            }
        }

        return InternalCode;
    }

    /**
     * Fetches a camera's Settings and Features and stores both through Cameras.saveSettings and
     * Cameras.saveFeatures, returning 1; returns -1 for no mobile ID, no reply, a server error or
     * a JSON error.
     */
    public static int GetCameraSettings(int CameraID, String ModuleID, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        int InternalCode = -1;
        JSONObject json;
        List<NameValuePair> nvps;

        String eCameraID, eModuleID;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return -1;
        }

        eCameraID = Encryption.EncryptString(String.valueOf(CameraID));
        eModuleID = Encryption.EncryptString(ModuleID);

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("CameraID", eCameraID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));

        json = CallAPI(FPTApplication.API_URL + "/v1/mobile/getsettings", nvps);
        if (json == null) {
            InternalCode = -1;
        } else {
            try {
                String json_string;
                String features;
                // The whole reply is also written through Stetho's LogUtil under the tag json
                // before parsing.
                LogUtil.e("json", json);
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    if (json.isNull("Features"))
                        features = "";
                    else
                        features = json.getString("Features");

                    if (json.isNull("Settings"))
                        json_string = "";
                    else
                        json_string = json.getString("Settings");

                    // A null Settings or Features field is passed to the save calls as an empty
                    // string.
                    Cameras.saveSettings(CameraID, json_string);

                    Cameras.saveFeatures(CameraID, features);

                    InternalCode = 1;
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalCode = GetCameraSettings(CameraID, ModuleID, false);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("GetCameraSettings: " + String.valueOf(ResultCode) + " - " + ResultMsg);

                    InternalCode = -1;
                }
            } catch (JSONException e) {
                FPTLog.error("GetCameraSettings: " + e.getMessage());
                InternalCode = -1;
            }
        }

        return InternalCode;
    }

    /**
     * Instance method: returns 1 and leaves the zones text in data on success, -1 otherwise. It
     * needs a positive mobile ID already cached, without calling getAppMobileId, and a non-blank
     * regionId; when either is missing no request is sent and -1 is returned.
     */
    public int GetTimeZones(String regionId, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        int InternalCode = -1;
        JSONObject json;
        List<NameValuePair> nvps;
        data = "";
        // regionId is trimmed only for this emptiness test; the untrimmed value is what gets
        // posted as Region, in plain text.
        if (FPTApplication.mobileID > 0 && !regionId.trim().isEmpty()) {
            nvps = new ArrayList<NameValuePair>(2);
            nvps.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            nvps.add(new BasicNameValuePair("Region", regionId));

            json = CallAPI(FPTApplication.API_URL + "/v1/mobile/gettimezones", nvps);
            if (json == null) {
                InternalCode = -1;
            } else {
                try {
                    if (json.isNull("ResultCode"))
                        ResultCode = -1;
                    else
                        ResultCode = json.getInt("ResultCode");

                    if (ResultCode == 0) {
                        if (json.isNull("zones"))
                            data = "";
                        else
                            data = json.getString("zones");

                        InternalCode = 1;
                    } else if (ResultCode == 901 && TryAESKeyOnFail) {
                        Encryption.ObtainAESKey();
                        // The retry runs on this same instance, so the retried call clears data
                        // again and fills it with its own zones.
                        InternalCode = GetTimeZones(regionId, false);
                    } else {
                        if (json.isNull("ResultMsg"))
                            ResultMsg = "";
                        else
                            ResultMsg = json.getString("ResultMsg");

                        FPTLog.error("GetCameraSettings: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                        InternalCode = -1;
                    }
                } catch (JSONException e) {
                    FPTLog.error("GetCameraSettings: " + e.getMessage());
                    InternalCode = -1;
                }
            }
        }
        return InternalCode;
    }


    /**
     * Returns an error text rather than a code: an empty string on success, the localized
     * not-registered or null-reply message, code and message joined for a server error, or
     * Exception plus the message for a JSON error. ModuleID and Model are encrypted while
     * CameraSettings is posted as given.
     */
    public static String SaveCameraSettings(String ModuleID, String Model, String CameraSettings, boolean TryAESKeyOnFail) {
        int ResultCode;
        String ResultMsg = "";
        String InternalMessage;
        JSONObject json;
        List<NameValuePair> nvps;

        String eModuleID, eModel;

        if (FPTApplication.mobileID <= 0) {
            AppUtils.getAppMobileId();
            if (FPTApplication.mobileID <= 0)
                return FPTApplication.getAppContext().getString(R.string.api_error_mobile_not_registered);
        }

        eModuleID = Encryption.EncryptString(ModuleID);
        eModel = Encryption.EncryptString(Model);

        nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
        nvps.add(new BasicNameValuePair("ModuleID", eModuleID));
        nvps.add(new BasicNameValuePair("Model", eModel));
        nvps.add(new BasicNameValuePair("CameraSettings", CameraSettings));

        json = CallAPI(FPTApplication.API_URL + "/v1/camera/putsettings", nvps);
        if (json == null) {
            InternalMessage = FPTApplication.getAppContext().getString(R.string.api_error_server_returned_null);
        } else {
            try {
                if (json.isNull("ResultCode"))
                    ResultCode = -1;
                else
                    ResultCode = json.getInt("ResultCode");

                if (ResultCode == 0) {
                    InternalMessage = "";
                } else if (ResultCode == 901 && TryAESKeyOnFail) {
                    Encryption.ObtainAESKey();
                    InternalMessage = SaveCameraSettings(ModuleID, Model, CameraSettings, false);
                } else {
                    if (json.isNull("ResultMsg"))
                        ResultMsg = "";
                    else
                        ResultMsg = json.getString("ResultMsg");

                    FPTLog.error("SaveCameraSettings: " + String.valueOf(ResultCode) + " - " + ResultMsg);
                    // Example: ResultCode 5 with ResultMsg Invalid produces the text 5 - Invalid,
                    // which the caller can show directly.
                    InternalMessage = String.valueOf(ResultCode) + " - " + ResultMsg;
                }
            } catch (JSONException e) {
                FPTLog.error("SaveCameraSettings: " + e.getMessage());
                InternalMessage = "Exception: " + e.getMessage();
            }
        }

        return InternalMessage;
    }

    /**
     * Posts a URL-encoded form, or an empty POST when nvps is null, with 12-second connect and
     * read timeouts, and returns the parsed JSON object for a 200 reply. A null response part,
     * non-200 status, invalid JSON, protocol error or IO error is logged and gives null, so
     * callers only need a null check.
     */
    public static JSONObject CallAPI(String url, List<NameValuePair> nvps) {
        HttpClient httpClient;
        HttpPost httpPost;
        String errTag;
        JSONObject json;

        // errTag strips as many characters as API_URL has and is used only in log text.
        errTag = url.substring(FPTApplication.API_URL.length());
        // TimeOut for http 12s
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 12000);
        HttpConnectionParams.setSoTimeout(httpParameters, 12000);
        httpClient = new DefaultHttpClient(httpParameters);
        try {
            httpPost = new HttpPost(url);
            if (httpPost == null) {
                FPTLog.error("CallAPI: unable to create HttpPost");
                return null;
            }

            if (nvps != null) {
                // UrlEncodedFormEntity encodes the pairs as a form body; its encoding failure is
                // an IOException, handled by the last catch.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            }
            HttpResponse response = httpClient.execute(httpPost);
            if (response == null) {
                broadcastDownloadError("CallAPI", "WirelessAPI", errTag + "\n Unexpected null response from server.");
                return null;
            }

            StatusLine statusLine = response.getStatusLine();

            if (statusLine == null) {
                broadcastDownloadError("CallAPI", "WirelessAPI", errTag + "\n Unexpected null StatusLine response from server.");
                // Closing the content stream releases the connection before giving up on a reply
                // without a status line.
                response.getEntity().getContent().close();
                return null;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                FPTLog.error("CallAPI: Unable to extract HttpEntity from response from server.");
                return null;
            }
            // Only status 200 is parsed; every other status is logged with its reason phrase and
            // the body is discarded.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
                entity.writeTo(responseOutputStream);
                responseOutputStream.close();
                String responseString = responseOutputStream.toString();
                try {
                    // Success returns from inside the try, so the shared json variable is only
                    // assigned on failure paths and always ends as null.
                    return new JSONObject(responseString);
                } catch (JSONException e) {
                    FPTLog.error("CallAPI (e1) JSON Exception");
                    FPTLog.error(errTag + "\n Error: " + e.getMessage());
                    json = null;
                }
            } else {
                broadcastDownloadError("CallAPI", "Http Error", errTag + "\n Status: " + statusLine.getReasonPhrase());
                // Closing the content stream releases the connection; a null stream is logged and
                // null returned without closing anything.
                InputStream is = entity.getContent();
                if (is == null) {
                    FPTLog.error("CallAPI: Unable to close connection to server.");
                    return null;
                }
                is.close();
                json = null;
            }
        } catch (ClientProtocolException e) {
            broadcastDownloadError("CallAPI (e2)", "Protocol Exception", errTag + "\n Error: " + e.getMessage());
            json = null;
        } catch (IOException e) {
            broadcastDownloadError("CallAPI (e3)", "IO Exception", errTag + "\n Error: " + e.getMessage());
            json = null;
        }

        return json;
    }

    /**
     * Writes a single error log line made of calledFrom and message; nothing is broadcast.
     */
    private static void broadcastDownloadError(String calledFrom, String title, String message) {
        FPTLog.error(calledFrom + ": " + message);
    }
}
