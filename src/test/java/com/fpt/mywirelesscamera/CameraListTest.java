/*
 * Drives the camera list, add and remove, access code and status report screens through
 * Robolectric against the camera server that AppTestBase starts in this JVM, then checks what the
 * screens show, what the app's local database holds and what the server recorded. Most tests begin
 * with twoCameras() or cameras(...), which log a fresh account in and authenticate access codes;
 * openHome(n) then builds NewMainActivity and waits until its DragSortListView shows n cameras
 * that each have a status date. The fields mainController and list are filled by openHome, and the
 * row, layout, popup, drag and positionOf helpers read them, so those helpers need openHome to
 * have run in the same test. Rows are reached by measuring and laying out the window at 720x1280
 * before reading list children. The two tests that change camera 103's settings put them back in a
 * finally block through restore103, so later tests find the camera as the server seeded it.
 */
package com.fpt.mywirelesscamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.dragsort.DragSortListView;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera list, access codes and status report, driven through the screens
 * against the stand-in server. Access code 1001/ABCD1234 opens North Feeder (101) and Creek
 * Crossing (102); 1002/WXYZ9876 opens camera 103.
 */
public class CameraListTest extends AppTestBase {
    /**
     * Controller of the main screen under test, set by openHome or directly by a test; layout()
     * and drag() use its window, and lifecycle calls on it simulate leaving and returning.
     */
    private ActivityController<NewMainActivity> mainController;
    /**
     * The main screen's camera list, set only by openHome; row(), rowText(), positionOf() and
     * adapterChangedFrom() dereference it, so calling them before openHome throws a
     * NullPointerException.
     */
    private DragSortListView list;

    // ---------- camera list ----------

    /** The icon for the battery level the last status report stored (it drains as the stand-in's cameras check in). */
    private static int batteryIcon(int cameraID) {
        // Reads the battery column straight from the app's SQLite database through its shared
        // helper, so the expected icon follows whatever level the last report stored instead of a
        // fixed value.
        android.database.Cursor c = com.fpt.mywirelesscamera.dbmodels.FPTDBHelper.getInstance(FPTApplication.getAppContext())
                .getReadableDatabase().rawQuery("select battery from cameras where _id = ?", new String[]{"" + cameraID});
        // The result of moveToFirst is not checked: the camera row must already exist, or getInt
        // throws.
        c.moveToFirst();
        int level = c.getInt(0);
        c.close();
        // Levels 1 to 5 map to battery1..battery5 by index level - 1; level 3 gives index 2,
        // battery3. A level of 0 or above 5 throws ArrayIndexOutOfBoundsException.
        return new int[]{R.drawable.battery1, R.drawable.battery2, R.drawable.battery3, R.drawable.battery4, R.drawable.battery5}[level - 1];
    }

    @Test
    public void listShowsStatusIconsThumbnailsAndMarkViewedClearsNewMarks() throws Exception {
        // Access code 1001/ABCD1234 gives this account cameras 101 and 102.
        twoCameras();
        // Turned on before the download service runs; the thumbnail and new-photo checks below
        // rely on photos being fetched here.
        Settings.setNewPhotoAutoDownload(true);
        // Runs the service's onHandleIntent on this thread, so the photos are stored before the
        // main screen opens.
        runDownloadService();
        // Waits for both cameras, each with a status date, before any row is read.
        NewMainActivity main = openHome(2);

        // sorted by description; the status report (3) gave battery/signal levels and volts
        assertEquals("Creek Crossing", rowText(0, R.id.tvCameraDesc));
        assertEquals("North Feeder", rowText(1, R.id.tvCameraDesc));
        // The info line joins the model and the camera id with " - ".
        assertEquals("GC-V4Gb - 101", rowText(1, R.id.tvCameraInfo));
        // Volts change as the cameras drain, so only the shape is checked: digits, one decimal
        // digit, then "v", as in 12.4v.
        assertTrue(rowText(1, R.id.tvVolts).matches("\\d+\\.\\dv"));
        // The expected icon comes from the stored battery level, not a constant.
        assertEquals(batteryIcon(101), resId(row(1).findViewById(R.id.ivBattery)));
        assertEquals(R.drawable.signal3, resId(row(1).findViewById(R.id.ivSignal)));
        // Row 0 is Creek Crossing, whose signal level differs from North Feeder's.
        assertEquals(R.drawable.signal5, resId(row(0).findViewById(R.id.ivSignal)));
        // three downloaded photos as thumbnails, then empty slots; all three are new
        assertTrue(((ImageView) row(1).findViewById(R.id.ivRecentPhoto1)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) row(1).findViewById(R.id.ivRecentPhoto3)).getDrawable() instanceof BitmapDrawable);
        // Only three photos were downloaded, so the fourth slot keeps the no_photo resource.
        assertEquals(R.drawable.no_photo, resId(row(1).findViewById(R.id.ivRecentPhoto4)));
        // The corner tip shows the camera's count of new photos.
        assertEquals("3", rowText(1, R.id.tvCornerTips));
        // Written to target/screens/camera_list.png for a look by eye; nothing asserts on it.
        screenshot(main, "camera_list");

        // a launcher that shows badges; a new photo arrives and the badge counts it
        ResolveInfo launcher = new ResolveInfo();
        // A resolver entry for BADGE_COUNT_UPDATE makes the package manager report a launcher that
        // takes badges; badge() then reads the count from the broadcasts sent.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        // After this check-in of North Feeder's module, the next download run leaves a badge count
        // of 1.
        server.checkIn("A10000491F0001", 1);
        runDownloadService();
        assertEquals(1, badge());
        // row menu -> mark all as viewed -> Cancel leaves the badge, OK marks this camera only
        pick(popup(1), R.id.markAllAsViewed);
        // The negative button cancels, so the badge count stays at 1.
        clickDialog("Mark the photos of North Feeder", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, badge());
        pick(popup(1), R.id.markAllAsViewed);
        // The positive button clears only this camera: 101 drops to 0 new photos while 102 keeps
        // its 3.
        clickDialog("Mark the photos of North Feeder", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, row(1).findViewById(R.id.tvCornerTips).getVisibility());
        assertEquals(0, Photos.getNewPhotoCount(101));
        assertEquals(3, Photos.getNewPhotoCount(102));
        // "All" clears every camera's marks
        pick(popup(0), R.id.markAllAsViewed);
        // The neutral button is "All" and clears every camera.
        clickDialog("Mark the photos of Creek Crossing", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, Photos.getNewPhotoCount(102));
        assertEquals(0, badge());
        // Clearing all also resets the download counter kept in Settings.
        assertEquals(0, Settings.getPhotoDownloadCount());
    }

    /** The count of the last badge broadcast to the launcher. */
    private int badge() {
        // Broadcasts are scanned newest first so the latest badge update wins; counts 1 then 0
        // sent give 0. The result is -1 when no badge broadcast was sent or it lacks the extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void noCamerasOnTheAccountShowsTheNoCameraDialog() throws Exception {
        // Logged in with no access codes authenticated, so the account has no cameras.
        loggedIn();
        mainController = Robolectric.buildActivity(NewMainActivity.class).setup();
        waitDialog("There's currently no camera on your account.");
    }

    @Test
    public void editDoesNothingWhileTheListCouldNotBeFetched() throws Exception {
        twoCameras();
        // the phone is offline: the server can't be reached
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            FPTApplication.WEB_URL = "http://localhost:" + closed.getLocalPort();
        }
        mainController = Robolectric.buildActivity(NewMainActivity.class).setup();
        // The failed fetch leaves the list empty, which brings up the no-camera dialog.
        waitDialog("There's currently no camera on your account.");
        // With no list loaded, Edit must not switch to Done nor show the stop button.
        click(mainController.get().findViewById(R.id.edit));
        assertEquals("Edit", ((TextView) mainController.get().findViewById(R.id.edit)).getText().toString());
        assertEquals(View.GONE, mainController.get().findViewById(R.id.stop).getVisibility());
    }

    @Test
    public void dragOrderSurvivesLeavingAndReturning() throws Exception {
        twoCameras();
        NewMainActivity main = openHome(2);
        // Edit mode turns the button into Done and shows each row's drag handle.
        click(main.findViewById(R.id.edit));
        assertEquals("Done", ((TextView) main.findViewById(R.id.edit)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.drag_handle).getVisibility());

        // drag North Feeder by its handle above Creek Crossing
        drag(row(1).findViewById(R.id.drag_handle), row(0));
        assertEquals("North Feeder", rowText(0, R.id.tvCameraDesc));

        // leave and come back: the list is fetched and imported again, the order stays
        Object before = list.getInputAdapter();
        // Pause and stop, then start and resume, as leaving the screen and coming back would.
        mainController.pause().stop();
        mainController.start().resume();
        waitUntil(adapterChangedFrom(before));
        // Extra idle time lets the rows bind before their text is read.
        idle(200);
        assertEquals("North Feeder", rowText(0, R.id.tvCameraDesc));
        assertEquals("Creek Crossing", rowText(1, R.id.tvCameraDesc));
    }

    @Test
    public void stopMovesACameraToInactiveAndTheInactiveListBringsItBack() throws Exception {
        twoCameras();
        NewMainActivity main = openHome(2);
        click(main.findViewById(R.id.edit));
        // Ticks the first row, Creek Crossing, in edit mode.
        click(row(0).findViewById(R.id.camera_detail_checkbox));
        // the ticked row's view, reused for the other camera, shows it unticked, and ticked again on its own
        View reused = list.getAdapter().getView(1, row(0), list);
        assertFalse(((CheckBox) reused.findViewById(R.id.camera_detail_checkbox)).isChecked());
        assertTrue(((CheckBox) list.getAdapter().getView(0, reused, list).findViewById(R.id.camera_detail_checkbox)).isChecked());
        // Stop takes the ticked camera off the active list, leaving one.
        click(main.findViewById(R.id.stop));
        assertEquals(1, list.getInputAdapter().getCount());
        assertEquals("North Feeder", rowText(0, R.id.tvCameraDesc));

        click(main.findViewById(R.id.inactive));
        // open() waits for the InactiveActivity intent the inactive button started, then builds
        // the activity from it.
        InactiveActivity inactive = open(InactiveActivity.class);
        ListView rows = (ListView) inactive.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        assertEquals("Creek Crossing", ((TextView) row.findViewById(R.id.tvCameraDesc)).getText().toString());
        CheckBox receive = (CheckBox) row.findViewById(R.id.checkbox);
        // Ticking the box turns its label into Receiving Photos.
        click(receive);
        assertEquals("Receiving Photos", receive.getText().toString());
        // the list draws its row again: it still shows the camera as ticked
        rows.setAdapter(rows.getAdapter());
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        receive = (CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(receive.isChecked());
        assertEquals("Receiving Photos", receive.getText().toString());
        // The back button finishes the inactive screen.
        inactive.findViewById(R.id.back).performClick();
        assertTrue(inactive.isFinishing());

        Object before = list.getInputAdapter();
        // Resuming the main screen refetches the list, and the camera brought back makes two
        // again.
        mainController.pause().resume();
        waitUntil(adapterChangedFrom(before));
        assertEquals(2, list.getInputAdapter().getCount());
    }

    // ---------- add, remove ----------

    @Test
    public void addByTypedMeidThenRemove() throws Exception {
        // Taken before login: a camera whose owner on the server is 0.
        String meid = freeMeid();
        twoCameras();
        NewMainActivity main = openHome(2);
        click(main.findViewById(R.id.add));
        ActivateCameraActivity activate = open(ActivateCameraActivity.class);
        ((EditText) activate.findViewById(R.id.etMEID)).setText(meid);
        // The activate button has no id in its layout, so it is found by its text.
        click(button(activate, R.string.activate_button));
        // Success shows a toast and finishes the activation screen.
        waitToastWith("was added to your account");
        assertTrue(activate.isFinishing());

        Object before = list.getInputAdapter();
        // Resuming refetches the list, which now holds three cameras.
        mainController.pause().resume();
        waitUntil(adapterChangedFrom(before));
        assertEquals(3, list.getInputAdapter().getCount());

        // remove it again from its row menu
        int position = positionOf(Cameras.getDescription(cameraIdOf(meid)));
        pick(popup(position), R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation carries its message as the dialog title.
        assertEquals("This camera will be deleted.", shadowOf(confirm).getTitle().toString());
        before = list.getInputAdapter();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(adapterChangedFrom(before));
        assertEquals(2, list.getInputAdapter().getCount());
        // The server shows no owner for the removed camera afterwards, so it is free again.
        assertEquals(0, owner(meid));
    }

    @Test
    public void removeRefusedByTheServerKeepsTheCamera() throws Exception {
        twoCameras();
        openHome(2);
        // the server no longer lets this phone use the cameras (no access codes any more)
        assertTrue(WirelessAPI.Authenticate(new JSONArray(), true));
        pick(popup(positionOf("North Feeder")), R.id.delete);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitToastWith("Access to North Feeder is denied");
        // The refused remove leaves both cameras in the list.
        assertEquals(2, list.getInputAdapter().getCount());
    }

    @Test
    public void addByScanFillsTheMeidFromTheBarcode() throws Exception {
        loggedIn();
        String meid = freeMeid();
        ActivateCameraActivity activate = Robolectric.buildActivity(ActivateCameraActivity.class).setup().get();

        // without the camera permission the scanner does not open
        click(button(activate, R.string.activate_scan));
        // Feeds a denied CAMERA result straight to the activity, as the system's answer to a
        // permission request would.
        activate.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        assertEquals("Please open the permission of the camera", ShadowToast.getTextOfLatestToast());

        // With the permission granted, the scan button starts ZXingScannerActivity for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(button(activate, R.string.activate_scan));
        Intent scan = shadowOf(activate).getNextStartedActivityForResult().intent;
        assertEquals(ZXingScannerActivity.class.getName(), scan.getComponent().getClassName());
        ZXingScannerActivity scanner = Robolectric.buildActivity(ZXingScannerActivity.class, scan).setup().get();
        idle(100);
        // the device decodes a barcode and hands it to the scanner view's handler
        ZXingScannerView view = (ZXingScannerView) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // The result handler is a private field of ZXingScannerView, so reflection reaches it and
        // hands it a decoded CODE_128 result holding the MEID, as the decoder would.
        java.lang.reflect.Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(view)).handleResult(new Result(meid, null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Delivers the scanner's result intent back to the activation screen, which fills the MEID
        // field from it.
        shadowOf(activate).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(meid, ((EditText) activate.findViewById(R.id.etMEID)).getText().toString());
        click(button(activate, R.string.activate_button));
        waitToastWith("was added to your account");
        assertTrue(owner(meid) > 0);
        // Removes the added camera through the API; parsing the answer as a JSONObject makes a
        // non-JSON reply fail the test.
        new JSONObject(WirelessAPI.removeCamera(cameraIdOf(meid)));
    }

    @Test
    public void unknownOrMissingMeidShowsAMessage() throws Exception {
        loggedIn();
        ActivateCameraActivity activate = Robolectric.buildActivity(ActivateCameraActivity.class).setup().get();
        ((EditText) activate.findViewById(R.id.etMEID)).setText("");
        click(button(activate, R.string.activate_button));
        waitDialog("MEID");
        ((EditText) activate.findViewById(R.id.etMEID)).setText("NOSUCHMEID");
        click(button(activate, R.string.activate_button));
        waitDialog("No camera has the MEID NOSUCHMEID");
        assertFalse(activate.isFinishing());
    }

    // ---------- take photo, feature action ----------

    @Test
    public void takePhotoNowOpensTheSmsComposer() throws Exception {
        // Only access code 1002/WXYZ9876, which gives camera 103.
        cameras("1002/WXYZ9876");
        // A ready SIM state is set before the screen opens.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        NewMainActivity main = openHome(1);
        // Before SMS is set up, take-photo-now is hidden in the row menu.
        assertFalse(popup(0).getMenu().findItem(R.id.takePhotoNow).isVisible());

        // the phone settings tab sends this camera's commands by SMS
        rowSwitch((ListView) phoneSettingsTab(main).findViewById(R.id.lvCameras), "GC-M3Gb - A10000491F0003").performClick();
        click(main, R.id.device);
        // its settings screen: SMS Control always, Update; the camera checks in and takes the update
        pick(popup(0), R.id.cameraSettings);
        NewCameraSettingsActivity settings = open(NewCameraSettingsActivity.class);
        // settle() waits until no loading dialog has shown for five idle rounds in a row.
        settle();
        ((Spinner) control(settings, "SMS Control")).setSelection(1);
        settings.findViewById(R.id.btnUpdateSettings).performClick();
        // yes() presses the positive button of the confirmation that the update opens.
        yes();
        settle();
        // Camera 103 checks in so it takes the pending update; refresh then reloads the screen's
        // settings.
        server.checkIn("A10000491F0003", 0);
        shadowOf(settings).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnUpdateSettings).getVisibility());
        settings.finish();

        PopupMenu popup = popup(0);
        // Once the camera has SMS Control, take-photo-now shows.
        assertTrue(popup.getMenu().findItem(R.id.takePhotoNow).isVisible());
        pick(popup, R.id.takePhotoNow);
        // The composer intent carries the camera's number in its smsto data and the command text
        // in the sms_body extra.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5555550103", sms.getDataString());
        assertEquals("*500#", sms.getStringExtra("sms_body"));
    }

    @Test
    public void featureItemAsksTheCameraForItsAction() throws Exception {
        twoCameras();
        server.checkIn("A10000491F0001", 0);   // nothing pending for North Feeder
        openHome(2);
        PopupMenu popup = popup(positionOf("North Feeder"));
        // Item 5000's title is checked before it is picked.
        MenuItem feature = popup.getMenu().findItem(5000);
        assertEquals("Request Status Report", feature.getTitle().toString());
        pick(popup, 5000);
        // Done when the server's newest command for 101 is Status Report with status 1.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject first = history(101).optJSONObject(0);
                return first != null && first.getInt("status") == 1 && "Status Report".equals(first.getString("action"));
            }
        });
    }

    // ---------- access codes ----------

    @Test
    public void accessCodesAddEditDeleteAndAuthenticate() throws Exception {
        loggedIn();
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idle(200);
        // Auth and then access_codes switch the main screen to its list of codes.
        click(main.findViewById(R.id.auth));
        click(main.findViewById(R.id.access_codes));
        idle(200);
        // no codes yet: the add dialog opens by itself
        enterCode("1001", "ABCD1234");
        final ListView codes = (ListView) main.findViewById(R.id.lvMain);
        // Authentication brought both cameras into the local table and turned the code's text to
        // the ValidItem colour.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Cameras.getCameraCount() == 2 && codeColor(codes, 0) == app.getResources().getColor(R.color.ValidItem);
            }
        });

        // an unknown code is shown as invalid, the valid one stays valid
        shadowOf(main).clickMenuItem(R.id.add_auth);
        idle(0);
        enterCode("1001", "WRONG");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return codes.getAdapter().getCount() == 2
                        && codeColor(codes, 1) == app.getResources().getColor(R.color.InvalidItem);
            }
        });
        // The first code keeps its valid colour while the wrong one is marked invalid.
        assertEquals(app.getResources().getColor(R.color.ValidItem), codeColor(codes, 0));
        screenshot(main, "access_codes");

        // edit the wrong one into 1002/WXYZ9876: it becomes valid and its camera arrives
        select(codes, 1);
        shadowOf(main).clickMenuItem(R.id.edit_auth);
        idle(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WRONG", ((EditText) edit.findViewById(R.id.edtAccessCode)).getText().toString());
        enterCode("1002", "WXYZ9876");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the selected row shows a valid code in white on its highlight
                return Cameras.getCameraCount() == 3 && codeColor(codes, 1) == Color.WHITE;
            }
        });

        // delete the first: one code left
        select(codes, 0);
        shadowOf(main).clickMenuItem(R.id.delete_auth);
        idle(0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return codes.getAdapter().getCount() == 1;
            }
        });
        assertEquals("1002", ((TextView) codeRow(codes, 0).findViewById(R.id.tvAcctID)).getText().toString());
        // The local AccessCodes table holds the one code left.
        assertEquals(1, new AccessCodes(app).count());
    }

    // ---------- status report ----------

    @Test
    public void statusReportShowsTheServersValues() throws Exception {
        twoCameras();
        openHome(2);
        // tapping a row's battery icon opens its status report
        click(row(positionOf("North Feeder")).findViewById(R.id.ivBattery));
        StatusRptActivity status = open(StatusRptActivity.class);
        idle(200);
        // Every value shown comes from the server's status report for North Feeder.
        assertEquals("North Feeder", text(status, R.id.tvCameraDesc));
        assertEquals("A10000491F0001", text(status, R.id.tvModuleID));
        assertEquals("100.64.7.101", text(status, R.id.tvIPAddress));
        assertEquals("16C", text(status, R.id.tvTemp));
        // Only the shape of the volts is checked, for the same reason as on the list.
        assertTrue(text(status, R.id.tvVolts).matches("\\d+\\.\\d volts"));
        assertEquals("31.25GB", text(status, R.id.tvCardSize));
        assertEquals(batteryIcon(101), resId(status.findViewById(R.id.ivBattery)));
        assertEquals(R.drawable.signal3, resId(status.findViewById(R.id.ivSignal)));
        screenshot(status, "status_report");

        // tapping the camera name offers the other cameras; picking one shows its report
        click(status.findViewById(R.id.tvCameraDesc));
        // The latest dialog is a CameraDialog, whose listView field is read directly.
        CameraDialog dialog = (CameraDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.listView.getAdapter().getCount());
        // Clicking the view built for position 0 picks Creek Crossing, selects 102 and closes the
        // dialog.
        click(dialog.listView.getAdapter().getView(0, null, dialog.listView));
        assertFalse(dialog.isShowing());
        assertEquals(102, Settings.getSelectedCameraID());
        assertEquals("Creek Crossing", text(status, R.id.tvCameraDesc));
        assertEquals("100.64.7.102", text(status, R.id.tvIPAddress));
        // the menu's "Select camera" offers them too
        shadowOf(status).clickMenuItem(R.id.selectCamera);
        // A new dialog is showing, not the one already closed.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requestAddsAPendingCommandAndCancelMarksItCancelled() throws Exception {
        twoCameras();
        server.checkIn("A10000491F0002", 0);   // nothing pending for Creek Crossing
        // Fills the local tables with status reports before the screen opens, so it has data for
        // the selected camera.
        WirelessAPI.DownloadStatusReportForCameras(0);
        // The status screen opens on the camera stored as selected.
        Settings.setSelectedCameraID(102);
        final StatusRptActivity status = Robolectric.buildActivity(StatusRptActivity.class).setup().get();
        idle(300);
        assertEquals("Creek Crossing", text(status, R.id.tvCameraDesc));

        // The request item queues a command; the wait ends when the server lists it with status 1.
        shadowOf(status).clickMenuItem(R.id.request);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject first = history(102).optJSONObject(0);
                return first != null && first.getInt("status") == 1;
            }
        });
        // Refresh reloads the command list; the wait ends when its first row reads Pending.
        shadowOf(status).clickMenuItem(R.id.refresh);
        final ListView commands = (ListView) status.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return commands.getAdapter() != null && commands.getAdapter().getCount() > 0
                        && "Pending".equals(commandText(commands, 0, R.id.status));
            }
        });
        // Builds the row view fresh from the adapter instead of reading a laid-out child.
        View pending = commands.getAdapter().getView(0, null, commands);
        assertEquals("Status Report", ((TextView) pending.findViewById(R.id.action)).getText().toString());
        Button cancel = (Button) pending.findViewById(R.id.cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        // Cancel brings a toast, turns the row's status to Cancelled and hides its cancel button.
        click(cancel);
        waitToastWith("Status Report cancelled");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Cancelled".equals(commandText(commands, 0, R.id.status));
            }
        });
        assertEquals(View.GONE, commands.getAdapter().getView(0, null, commands).findViewById(R.id.cancel).getVisibility());
        screenshot(status, "command_history");
    }

    // ---------- helpers ----------

    /** Opens the main screen and waits until the camera list shows this many cameras. */
    private NewMainActivity openHome(final int cameras) throws Exception {
        mainController = Robolectric.buildActivity(NewMainActivity.class).setup();
        list = (DragSortListView) mainController.get().findViewById(R.id.lvCameras);
        // Waits for the adapter, its count, the local camera table's count and a status date on
        // every active camera, so rows are read only after the status report is imported.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getInputAdapter() != null && list.getInputAdapter().getCount() == cameras
                        && Cameras.getCameraCount() == cameras && hasStatus();
            }
        });
        idle(300);
        return mainController.get();
    }

    private static boolean hasStatus() {
        // Counts active cameras whose status_date is still null; none means every active camera
        // has a report.
        android.database.Cursor c = new Cameras(RuntimeEnvironment.getApplication()).getCameras("(active = 1) and (status_date is null)", null, null, null);
        boolean none = c.getCount() == 0;
        c.close();
        return none;
    }

    /**
     * Compares by identity: any new input adapter object counts as a change, even one holding the
     * same rows.
     */
    private Callable<Boolean> adapterChangedFrom(final Object before) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getInputAdapter() != before;
            }
        };
    }

    /**
     * Lays the window out, then turns an adapter position into a child index; with first visible
     * position 0, position 1 is child 1. A row outside the laid-out window gives null.
     */
    private View row(int position) {
        layout();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Scans adapter positions and lays the window out for each through rowText.
     */
    private int positionOf(String description) {
        for (int i = 0; i < list.getInputAdapter().getCount(); i++) {
            if (description.equals(rowText(i, R.id.tvCameraDesc))) {
                return i;
            }
        }
        // fail throws, so the -1 below is never returned.
        fail(description + " not listed");
        return -1;
    }

    /**
     * Measures the whole window at exactly 720x1280 and lays it out, so the list makes child views
     * for the rows that fit.
     */
    private void layout() {
        View root = mainController.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Opens a row's popup menu with its menu button. */
    private PopupMenu popup(int position) {
        // Taps the row's menu button and returns the popup it opened.
        click(row(position).findViewById(R.id.ibPopupMenu));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Drags the row of this handle, as a finger would, onto the target row. */
    private void drag(View handle, View target) {
        // Touch events go to the decor view in window coordinates: down at the handle's centre,
        // ending 2 pixels below the target row's top.
        View root = mainController.get().getWindow().getDecorView();
        int[] at = new int[2];
        int[] to = new int[2];
        handle.getLocationInWindow(at);
        target.getLocationInWindow(to);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float toY = to[1] + 2;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, walk y linearly; from y 300 to toY 102, move 5 is at 201. The up
        // event follows at 240 ms.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, x, toY, 0));
        // the drop settles over its animation time
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Runs what the advanced clock made due, then lays the rows out in their new order.
        idle(0);
        layout();
    }

    /**
     * Calls the popup's click listener with the item directly, as a tap would, without touching
     * the shown menu.
     */
    private static void pick(PopupMenu popup, int id) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle(0);
    }

    /**
     * Compares images by the resource their drawable was created from, not by pixels.
     */
    private static int resId(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    /** Types an account ID and access code into the open entry dialog and confirms it. */
    private static void enterCode(String acct, String code) {
        // Uses the latest alert dialog, so the entry dialog has to be the newest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.edtAcctID)).setText(acct);
        ((EditText) dialog.findViewById(R.id.edtAccessCode)).setText(code);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Lays out the whole window before reading a child; the child is null for a row not laid out,
     * which codeColor turns into 0 so waitUntil keeps polling.
     */
    private static View codeRow(ListView codes, int position) {
        View root = codes.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return codes.getChildAt(position);
    }

    private static int codeColor(ListView codes, int position) {
        View row = codeRow(codes, position);
        return row == null ? 0 : ((TextView) row.findViewById(R.id.tvAccessCode)).getCurrentTextColor();
    }

    private static void select(ListView codes, int position) {
        View row = codeRow(codes, position);
        // performItemClick passes the row, its position and the adapter's item id, as a tap on the
        // row would.
        codes.performItemClick(row, position, codes.getAdapter().getItemId(position));
        idle(0);
    }

    /**
     * Binds a fresh row view each call, so the text follows the adapter's current data.
     */
    private static String commandText(ListView commands, int position, int id) {
        return ((TextView) commands.getAdapter().getView(position, null, commands).findViewById(id)).getText().toString();
    }

    /** The camera's command history at the server, newest first. */
    private static JSONArray history(int cameraID) throws Exception {
        // Index 0 of this array is the newest command.
        return new JSONObject(WirelessAPI.getCommandHistory(cameraID)).getJSONArray("CommandHistory");
    }

    @Test
    public void featureGoesBySmsForARealTimeCameraWhoseSettingsAreNotYetHere() throws Exception {
        cameras("1002/WXYZ9876");
        // READ_PHONE_STATE and SEND_SMS are granted so the app can send the command itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        try {
            // An empty reply from SaveCameraSettings counts as success here.
            assertTrue(WirelessAPI.SaveCameraSettings("A10000491F0003", "GC-M3Gb", "{\"realtime\":\"Y\"}", true).isEmpty());
            assertEquals("Sent by SMS, waiting for the camera", pickStatusReportOn103().getString("camera_message"));
            // The text the app sent is read from SmsManager's last sent message.
            assertEquals("*501#", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        } finally {
            // Runs even when an assertion fails, so camera 103 is restored for later tests.
            restore103();
        }
    }

    @Test
    public void realTimeCameraWithNoPhoneNumberSaysSoAndSendsByData() throws Exception {
        cameras("1002/WXYZ9876");
        try {
            // Real-time on with an empty phone number.
            assertTrue(WirelessAPI.SaveCameraSettings("A10000491F0003", "GC-M3Gb", "{\"realtime\":\"Y\",\"phone\":\"\"}", true).isEmpty());
            // Queues an action for camera 103 through the API and expects 1 back before it checks
            // in.
            assertEquals(1, WirelessAPI.CameraAction(103, "A10000491F0003", 2, "add", 0, true, false));
            server.checkIn("A10000491F0003", 0);
            assertEquals("Waiting for the camera to check in", pickStatusReportOn103().getString("camera_message"));
            // The app also says that no phone number is assigned.
            waitDialog("No phone number is assigned");
        } finally {
            restore103();
        }
    }

    /** Turns SMS on for camera 103 on the phone settings tab, picks its Request Status Report; the command made. */
    private JSONObject pickStatusReportOn103() throws Exception {
        // Only camera 103 is listed, so its row is position 0.
        NewMainActivity main = openHome(1);
        rowSwitch((ListView) phoneSettingsTab(main).findViewById(R.id.lvCameras), "GC-M3Gb - A10000491F0003").performClick();
        click(main, R.id.device);
        pick(popup(0), 5000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject first = history(103).optJSONObject(0);
                return first != null && first.getInt("status") == 1 && "Status Report".equals(first.getString("action"));
            }
        });
        // Reads the history again after the wait and returns its newest entry.
        return history(103).getJSONObject(0);
    }

    /** Puts camera 103's seeded settings back and lets it check in, so later tests find it as seeded. */
    private static void restore103() throws Exception {
        // Puts back real-time N and the seeded number, queues the same action and lets the camera
        // check in so it takes the change.
        WirelessAPI.SaveCameraSettings("A10000491F0003", "GC-M3Gb", "{\"realtime\":\"N\",\"phone\":\"5555550103\"}", true);
        WirelessAPI.CameraAction(103, "A10000491F0003", 2, "add", 0, true, false);
        server.checkIn("A10000491F0003", 0);
    }

    @Test
    public void accessCodesKeepAnOpenAddDialog() throws Exception {
        loggedIn();
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        idle(200);
        click(controller.get().findViewById(R.id.auth));
        click(controller.get().findViewById(R.id.access_codes));
        idle(200);
        // the add dialog that opened by itself comes back with what was typed after a recreate
        AlertDialog add = entryDialog();
        ((EditText) add.findViewById(R.id.edtAcctID)).setText("1001");
        ((EditText) add.findViewById(R.id.edtAccessCode)).setText("ABCD1234");
        // recreate destroys and rebuilds the activity; the entry dialog must come back as a new
        // object that still holds the typed text.
        controller.recreate();
        idle(200);
        AlertDialog again = entryDialog();
        assertTrue(again != add);
        assertEquals("1001", ((EditText) again.findViewById(R.id.edtAcctID)).getText().toString());
        assertEquals("ABCD1234", ((EditText) again.findViewById(R.id.edtAccessCode)).getText().toString());
        // Confirming the restored dialog authenticates the code, which gives two cameras.
        click(again.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Cameras.getCameraCount() == 2;
            }
        });
    }

    /** The newest open access code entry dialog (other dialogs may open after it). */
    private static AlertDialog entryDialog() {
        // Keeps the last matching shown dialog, so the newest entry dialog wins when several hold
        // an access-code field.
        AlertDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.edtAccessCode) != null) {
                found = (AlertDialog) d;
            }
        }
        assertNotNull(found);
        return found;
    }
}
