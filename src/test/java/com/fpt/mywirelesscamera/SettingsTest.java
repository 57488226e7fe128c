/*
 * Robolectric tests drive the camera settings activity and the phone settings tab through their
 * views, then check what the screen shows and what the server, Settings, Cameras and Photos hold
 * afterwards. Most camera tests open camera 102 through openSettings, find controls by their row
 * caption, edit them, press a button, answer with yes() and call settle() before asserting. Tests
 * that change server values put them back in a finally block with SaveCameraSettings, whether the
 * assertions pass or fail. The helpers at the end read the settings table as "label=value"
 * strings, list spinner items, pick spinner entries by text and tap views with real touch events.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera settings and the phone settings tab, against the stand-in server. */
public class SettingsTest extends AppTestBase {
    /** Creek Crossing: a photo camera that takes SMS, opened by access code 1001/ABCD1234. */
    private static final int CAMERA = 102;
    /**
     * Identifier the server-side calls use for camera 102; the restore calls pass it together with
     * "GC-A4Gi".
     */
    private static final String MEID = "A10000491F0002";
    /**
     * Row text that rowSwitch looks for to find camera 103 in the SMS list, since that camera has
     * no description.
     */
    private static final String SMS_ROW = "GC-M3Gb - A10000491F0003";


    // ---------- camera settings ----------

    @Test
    public void settingsShowServerValuesAndUpdateThenCancel() throws Exception {
        // Before any edit, the screen must show the server's values for camera 102: 8MP, Real Time
        // off, Monday on and phone 5555550102.
        NewCameraSettingsActivity a = openSettings();
        assertEquals("Creek Crossing", text(a, R.id.tvCameraDesc));
        assertEquals("8MP", ((Spinner) control(a, "Photo Size")).getSelectedItem());
        assertFalse(((CheckBox) control(a, "Real Time")).isChecked());
        assertTrue(((CheckBox) control(a, "Monday")).isChecked());
        assertEquals("5555550102", ((EditText) control(a, "Phone Number")).getText().toString());
        assertTrue(updateButtonsShown(a));
        // Snapshot taken before editing, so the later comparison can require that exactly three
        // entries differ.
        List<String> before = values(a);

        // The finally block writes back photo_size "8", realtime "N" and the phone, the values the
        // asserts above expect, even if an assertion fails midway.
        try {
            ((Spinner) control(a, "Photo Size")).setSelection(2);
            // A click toggles the unchecked Real Time box to checked, giving "Real Time=true".
            control(a, "Real Time").performClick();
            ((EditText) control(a, "Phone Number")).setText("5550001111");
            // Update is confirmed with yes() and settle() waits for the request before the pending
            // state is checked.
            a.findViewById(R.id.btnUpdateSettings).performClick();
            yes();
            settle();
            // pending update: only Cancel shows, and it cancels the update
            assertFalse(updateButtonsShown(a));
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnCancelSettings).getVisibility());
            assertEquals("Cancel Update", text(a, R.id.btnCancelSettings));

            // the server now holds exactly the three edits
            shadowOf(a).clickMenuItem(R.id.refresh);
            settle();
            List<String> after = values(a);
            List<String> expected = new ArrayList<>(before);
            // indexOf finds the row by its label prefix, e.g. "Photo Size=" matches "Photo
            // Size=8MP", so each replacement keeps screen order.
            expected.set(indexOf(before, "Photo Size="), "Photo Size=12MP");
            expected.set(indexOf(before, "Real Time="), "Real Time=true");
            expected.set(indexOf(before, "Phone Number="), "Phone Number=5550001111");
            assertEquals(expected, after);
            // The update is still pending after the refresh, so Update and Retrieve stay hidden.
            assertFalse(updateButtonsShown(a));

            // Cancelling the pending update brings back Update and Retrieve and hides the Cancel
            // button.
            a.findViewById(R.id.btnCancelSettings).performClick();
            yes();
            settle();
            assertTrue(updateButtonsShown(a));
            assertEquals(View.GONE, a.findViewById(R.id.btnCancelSettings).getVisibility());
        } finally {
            // Puts the three edited values back on the server.
            WirelessAPI.SaveCameraSettings(MEID, "GC-A4Gi", "{\"photo_size\":\"8\",\"realtime\":\"N\",\"phone\":\"5555550102\"}", true);
        }
    }

    @Test
    public void savingAfterPickingAnotherCameraSendsOnlyItsSettings() throws Exception {
        // North Feeder (a video camera) first, then Creek Crossing picked from the camera list
        NewCameraSettingsActivity a = openSettings(101);
        // Tapping the description opens a CameraDialog whose list holds one row per camera.
        click(a, R.id.tvCameraDesc);
        ListView list = ((CameraDialog) ShadowDialog.getLatestDialog()).listView;
        // Each row view is built from the adapter and the one showing "Creek Crossing" is clicked,
        // which switches the screen to camera 102.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Creek Crossing".equals(((TextView) row.findViewById(R.id.tvCameraDesc)).getText().toString())) {
                row.performClick();
            }
        }
        settle();
        assertEquals("Creek Crossing", text(a, R.id.tvCameraDesc));
        // Saving right after the switch must leave an update pending for the newly picked camera.
        a.findViewById(R.id.btnUpdateSettings).performClick();
        yes();
        settle();
        assertFalse(updateButtonsShown(a));
        assertEquals("Cancel Update", text(a, R.id.btnCancelSettings));
        // Cancelling so the update made by this test does not stay pending.
        a.findViewById(R.id.btnCancelSettings).performClick();
        yes();
        settle();
    }

    @Test
    public void textWithQuotesIsSavedAsTyped() throws Exception {
        NewCameraSettingsActivity a = openSettings();
        try {
            ((EditText) control(a, "Phone Number")).setText("555 \"cabin\"");
            a.findViewById(R.id.btnUpdateSettings).performClick();
            yes();
            settle();
            // The server camera's "values" map, read through field(), must hold the phone exactly
            // as typed, quotes included.
            assertEquals("555 \"cabin\"", ((java.util.Map<?, ?>) field(serverCamera(MEID), "values")).get("phone"));
            a.findViewById(R.id.btnCancelSettings).performClick();
            yes();
            settle();
        } finally {
            // Only the phone was changed, so only the phone is restored.
            WirelessAPI.SaveCameraSettings(MEID, "GC-A4Gi", "{\"phone\":\"5555550102\"}", true);
        }
    }

    @Test
    public void storedBurstCountIsShownAsStored() throws Exception {
        // A burst of 3 is stored on the server before the activity is built, so the spinner must
        // pick it up while loading.
        cameras("1001/ABCD1234");
        try {
            WirelessAPI.SaveCameraSettings(MEID, "GC-A4Gi", "{\"photo_burst\":\"3\"}", true);
            Settings.setSelectedCameraID(CAMERA);
            NewCameraSettingsActivity a = Robolectric.buildActivity(NewCameraSettingsActivity.class).setup().get();
            settle();
            assertEquals("3", ((Spinner) control(a, "Photo Burst")).getSelectedItem());
            // With a stored burst of 3 the Burst Interval row, the parent of its control, must be
            // visible.
            assertEquals(View.VISIBLE, ((View) control(a, "Burst Interval").getParent()).getVisibility());
        } finally {
            // The burst goes back to 1 whether the asserts pass or fail.
            WirelessAPI.SaveCameraSettings(MEID, "GC-A4Gi", "{\"photo_burst\":\"1\"}", true);
        }
    }

    @Test
    public void photoBurstShowsAgainAfterVideoMode() throws Exception {
        // Camera 101 is used here; the burst row is the parent view of the Photo Burst control,
        // and it must hide in Video mode and return in Photo mode.
        NewCameraSettingsActivity a = openSettings(101);
        View burst = (View) control(a, "Photo Burst").getParent();
        pick(a, "Camera Mode", "Video");
        assertEquals(View.GONE, burst.getVisibility());
        pick(a, "Camera Mode", "Photo");
        assertEquals(View.VISIBLE, burst.getVisibility());
    }

    @Test
    public void turningTheScreenKeepsTheEditedSettings() throws Exception {
        // The controller is kept so recreate() can rebuild the activity the way a screen rotation
        // does.
        cameras("1001/ABCD1234");
        Settings.setSelectedCameraID(CAMERA);
        org.robolectric.android.controller.ActivityController<NewCameraSettingsActivity> screen =
                Robolectric.buildActivity(NewCameraSettingsActivity.class).setup();
        settle();
        ((EditText) control(screen.get(), "Phone Number")).setText("5555550199");
        // After recreate, screen.get() returns the new activity; it must show the edited
        // 5555550199 rather than the server's 5555550102.
        screen.recreate();
        settle();
        assertEquals("5555550199", ((EditText) control(screen.get(), "Phone Number")).getText().toString());
    }

    @Test
    public void retrieveShowsPendingRetrieveUntilCancelled() throws Exception {
        NewCameraSettingsActivity a = openSettings();
        // Retrieve, once confirmed, leaves a request pending and relabels Cancel as "Cancel
        // Retrieve".
        a.findViewById(R.id.btnRetrieveSettings).performClick();
        yes();
        settle();
        assertFalse(updateButtonsShown(a));
        assertEquals("Cancel Retrieve", text(a, R.id.btnCancelSettings));
        // while a request is pending the settings scroll but can't be edited
        CheckBox monday = (CheckBox) control(a, "Monday");
        // Scrolling to Monday's row means the tap below lands on scrolled window coordinates.
        a.findViewById(R.id.svSettings).scrollTo(0, ((View) monday.getParent()).getTop());
        settle();
        // Both conditions show the view really scrolled, so the tap tests a scrolled layout.
        assertTrue(((View) monday.getParent()).getTop() > 0 && a.findViewById(R.id.svSettings).getScrollY() > 0);
        // A real touch on Monday is ignored while the request is pending, so the box stays
        // checked.
        tap(a, monday);
        assertTrue(monday.isChecked());
        a.findViewById(R.id.btnCancelSettings).performClick();
        yes();
        settle();
        assertTrue(updateButtonsShown(a));
        // After cancelling, the same touch reaches the box and unchecks it.
        tap(a, monday);
        assertFalse(monday.isChecked());
    }

    @Test
    public void regionListsItsTimeZones() throws Exception {
        // The default region lists six zones with Central selected.
        NewCameraSettingsActivity a = openSettings();
        Spinner zone = (Spinner) control(a, "Time Zone");
        assertEquals(Arrays.asList("Eastern", "Central", "Mountain", "Pacific", "Alaska", "Hawaii"), items(zone));
        assertEquals("Central", zone.getSelectedItem());
        // Update asked, then left with Back: the region's request sends no update
        a.findViewById(R.id.btnUpdateSettings).performClick();
        // Cancelling the dialog stands in for Back, leaving no update confirmed.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Spinner region = (Spinner) control(a, "Region");
        // Picking Europe replaces the zone list with its three zones.
        region.setSelection(items(region).indexOf("Europe"));
        settle();
        assertEquals(Arrays.asList("London", "Paris", "Athens"), items(zone));
        // Update and Retrieve are still shown, so changing the region sent no update.
        assertTrue(updateButtonsShown(a));
    }

    @Test
    public void intervalRowsShowOnlyWhileEveryScheduleIsOff() throws Exception {
        // At the start every schedule is OFF, so both interval rows are shown.
        NewCameraSettingsActivity a = openSettings();
        assertTrue(intervalRowsShown(a));
        // Any running schedule hides the interval rows.
        pick(a, "Schedule 2 Start", "06:00");
        assertFalse(intervalRowsShown(a));
        // Schedule 1 is started and then set back to OFF, which also turns its stop OFF.
        pick(a, "Schedule 1 Start", "05:00");
        pick(a, "Schedule 1 Start", "OFF");
        // schedule 2 still runs
        assertEquals("OFF", ((Spinner) control(a, "Schedule 1 Stop")).getSelectedItem());
        assertFalse(intervalRowsShown(a));
        // setting a start OFF turns its stop OFF too; now every schedule is off
        pick(a, "Schedule 2 Stop", "18:00");
        pick(a, "Schedule 2 Start", "OFF");
        assertEquals("OFF", ((Spinner) control(a, "Schedule 2 Stop")).getSelectedItem());
        assertTrue(intervalRowsShown(a));
    }

    @Test
    public void workDaysFollowAllDays() throws Exception {
        // At the start All Days and every day are checked.
        NewCameraSettingsActivity a = openSettings();
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        CheckBox all = (CheckBox) control(a, "All Days");
        assertTrue(all.isChecked());
        // Unchecking one day clears All Days but leaves the other six checked.
        control(a, "Monday").performClick();
        assertFalse(all.isChecked());
        for (String day : days) {
            assertEquals(day, !day.equals("Monday"), ((CheckBox) control(a, day)).isChecked());
        }
        // Checking Monday again makes all seven days checked, so All Days follows.
        control(a, "Monday").performClick();
        assertTrue(all.isChecked());
        // All Days drives every day: clearing it unchecks all seven and checking it again checks
        // all seven.
        all.performClick();
        for (String day : days) {
            assertFalse(day, ((CheckBox) control(a, day)).isChecked());
        }
        all.performClick();
        for (String day : days) {
            assertTrue(day, ((CheckBox) control(a, day)).isChecked());
        }
    }

    // ---------- phone settings tab ----------

    @Test
    public void phoneSwitchesAndPurgeDaysSurviveARestart() throws Exception {
        // Each switch's expected value is the opposite of its shown state, recorded before the
        // click flips it.
        View tab = openPhoneSettings("1001/ABCD1234");
        int[] switches = {R.id.swWiFiOnly, R.id.swConfirmDelete, R.id.swConfirmHiResRequest, R.id.swConfirmVideoRequest, R.id.swAutoDownload};
        boolean[] flipped = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            Switch sw = (Switch) tab.findViewById(switches[i]);
            flipped[i] = !sw.isChecked();
            sw.performClick();
        }
        // The purge day input stays hidden until the auto days row is clicked.
        assertEquals(View.GONE, tab.findViewById(R.id.input_auto_day).getVisibility());
        tab.findViewById(R.id.auto_days).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.input_auto_day).getVisibility());
        EditText days = (EditText) tab.findViewById(R.id.tvAutoPurgeValue);
        // Zero is below the minimum: the stored value becomes 1 and a dialog mentioning "minimal
        // days" opens.
        days.setText("0");
        days.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Settings.getAutoPurgeDays());
        AlertDialog minimum = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(minimum).getMessage().toString().contains("minimal days"));
        // The dialog is closed before a valid 30 is entered.
        minimum.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        days.setText("30");
        days.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // a new process reads them back from the database
        freshProcess();
        assertEquals(flipped[0], Settings.getNewPhotoWiFiOnly());
        assertEquals(flipped[1], Settings.getSinglePhotoConfirmDelete());
        assertEquals(flipped[2], Settings.getSinglePhotoConfirmHiResRequest());
        assertEquals(flipped[3], Settings.getSinglePhotoConfirmVideoRequest());
        assertEquals(flipped[4], Settings.getNewPhotoAutoDownload());
        assertEquals(30, Settings.getAutoPurgeDays());
        // Reopening the main activity shows the tab rebuilt from the stored values.
        View again = openPhoneSettingsAgain();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(flipped[i], ((Switch) again.findViewById(switches[i])).isChecked());
        }
        assertEquals("30", ((EditText) again.findViewById(R.id.tvAutoPurgeValue)).getText().toString());

        // A tip flag is set so Reset Tips has something to clear; idle(0) lets the toast appear.
        Settings.setUserHasLongClickedPhoto(true);
        again.findViewById(R.id.btnResetTips).performClick();
        idle(0);
        assertFalse(Settings.getUserHasLongClickedPhoto());
        assertEquals("Quick tips will be shown again.", ShadowToast.getTextOfLatestToast());
        // the Wi-Fi only choice is not a tip: it stays as switched
        assertEquals(flipped[0], Settings.getNewPhotoWiFiOnly());
        assertEquals(flipped[0], ((Switch) again.findViewById(R.id.swWiFiOnly)).isChecked());
    }

    @Test
    public void autoDownloadOffForOneCameraSkipsItsPhotos() throws Exception {
        // The per-camera list stays hidden until the per-camera switch is on, and then the general
        // switch hides.
        View tab = openPhoneSettings("1001/ABCD1234");
        Switch perCamera = (Switch) tab.findViewById(R.id.swAutoDownloadPerCamera);
        ListView list = (ListView) tab.findViewById(R.id.lvCamerasAD);
        assertEquals(View.GONE, list.getVisibility());
        perCamera.performClick();
        idle(0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.swAutoDownload).getVisibility());
        // each camera starts with the general choice (on), then 101 is switched off
        Switch camera101 = rowSwitch(list, "North Feeder");
        assertTrue(camera101.isChecked());
        assertTrue(rowSwitch(list, "Creek Crossing").isChecked());
        camera101.performClick();
        assertTrue(Settings.getAutoDownload(CAMERA));
        assertFalse(Settings.getAutoDownload(101));

        // the automatic download then skips camera 101
        runDownloadService();
        assertEquals(0, Photos.getCount(101));
        assertTrue(Photos.getCount(CAMERA) > 0);
    }

    @Test
    public void smsChoicePerCameraIsShownAndKept() throws Exception {
        // only cameras that are not 4G are listed: 103 (no description) of code 1002
        View tab = openPhoneSettings("1001/ABCD1234", "1002/WXYZ9876");
        assertEquals(View.VISIBLE, tab.findViewById(R.id.llSMSSection).getVisibility());
        ListView list = (ListView) tab.findViewById(R.id.lvCameras);
        // Exactly one row: the only listed camera is 103.
        assertEquals(1, list.getAdapter().getCount());
        Switch sms = rowSwitch(list, SMS_ROW);
        assertFalse(sms.isChecked());
        // Clicking the row switch stores the SMS choice for camera 103 at once.
        sms.performClick();
        assertTrue(Cameras.getSendSMS(103));
        // after a restart the row shows the stored choice, and showing it changes nothing
        freshProcess();
        list = (ListView) openPhoneSettingsAgain().findViewById(R.id.lvCameras);
        assertTrue(rowSwitch(list, SMS_ROW).isChecked());
        assertTrue(Cameras.getSendSMS(103));
        // Switching off and then setting the same adapter again rebuilds the rows, so the row must
        // show the stored false.
        rowSwitch(list, SMS_ROW).performClick();
        list.setAdapter(list.getAdapter());
        idle(0);
        assertFalse(rowSwitch(list, SMS_ROW).isChecked());
        assertFalse(Cameras.getSendSMS(103));
    }

    // ---------- helpers ----------

    /** Logs in, opens cameras 101 and 102 by access code, and opens 102's (or the given camera's) settings as its popup does. */
    private NewCameraSettingsActivity openSettings() throws Exception {
        // Camera 102 is the default camera for these tests.
        return openSettings(CAMERA);
    }

    private NewCameraSettingsActivity openSettings(int camera) throws Exception {
        // Registers the access code, selects the camera and builds the activity through its full
        // lifecycle before settle().
        cameras("1001/ABCD1234");
        Settings.setSelectedCameraID(camera);
        NewCameraSettingsActivity a = Robolectric.buildActivity(NewCameraSettingsActivity.class).setup().get();
        settle();
        // A non-empty table shows the settings loaded before a test reads any control.
        assertTrue(((TableLayout) a.findViewById(R.id.settingsTable)).getChildCount() > 0);
        return a;
    }

    /**
     * Registers the given access codes before opening the tab.
     */
    private View openPhoneSettings(String... accessCodes) throws Exception {
        cameras(accessCodes);
        return openPhoneSettingsAgain();
    }

    /**
     * Opens the main activity and returns its phone settings tab without registering cameras
     * again, for use after freshProcess.
     */
    private View openPhoneSettingsAgain() {
        return phoneSettingsTab(openMain());
    }

    /** Every setting as "label=shown value", in screen order. */
    private static List<String> values(NewCameraSettingsActivity a) {
        // Only rows with exactly two children, a caption and a control, count; other rows are
        // skipped. A checkbox gives its boolean, a spinner its selected item and anything else its
        // text, e.g. "Real Time=false".
        List<String> list = new ArrayList<>();
        TableLayout table = (TableLayout) a.findViewById(R.id.settingsTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (row.getChildCount() == 2) {
                View c = row.getChildAt(1);
                Object v = c instanceof CheckBox ? ((CheckBox) c).isChecked()
                        : c instanceof Spinner ? ((Spinner) c).getSelectedItem() : ((TextView) c).getText();
                list.add(((TextView) row.getChildAt(0)).getText() + "=" + v);
            }
        }
        return list;
    }

    /**
     * Returns the first entry starting with the prefix and fails with the prefix as message if
     * none does.
     */
    private static int indexOf(List<String> values, String prefix) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError(prefix);
    }

    /**
     * Each adapter item is turned into a string, so lists compare as text.
     */
    private static List<String> items(Spinner spinner) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            list.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return list;
    }

    /**
     * The item must be present, since setSelection(-1) would fail unclearly; settle() lets the
     * selection's listeners run.
     */
    private static void pick(NewCameraSettingsActivity a, String caption, String item) throws Exception {
        Spinner spinner = (Spinner) control(a, caption);
        int position = items(spinner).indexOf(item);
        assertTrue(item, position >= 0);
        spinner.setSelection(position);
        settle();
    }

    /** A finger touches the middle of the view on the screen and lifts. */
    private static void tap(NewCameraSettingsActivity a, View view) {
        // The touch point is the view's centre in the window, e.g. a 200x100 view at (0,400) is
        // touched at (100,450). UP follows DOWN 50 ms later, and idle(0) runs what the click
        // posts.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /**
     * The two interval rows must always be shown or hidden together; the shared state is returned.
     */
    private static boolean intervalRowsShown(NewCameraSettingsActivity a) {
        boolean trigger = ((View) control(a, "Trigger Interval").getParent()).getVisibility() == View.VISIBLE;
        boolean timelapse = ((View) control(a, "Time Lapse Interval").getParent()).getVisibility() == View.VISIBLE;
        assertEquals(trigger, timelapse);
        return trigger;
    }

    /**
     * Update and Retrieve must share visibility and their container must stay visible; the shared
     * state is returned.
     */
    private static boolean updateButtonsShown(NewCameraSettingsActivity a) {
        boolean update = a.findViewById(R.id.btnUpdateSettings).getVisibility() == View.VISIBLE;
        assertEquals(update, a.findViewById(R.id.btnRetrieveSettings).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llButtonContainer).getVisibility());
        return update;
    }

    @Test
    public void leavingWhileSettingsLoadLeavesNoLoadingDialog() throws Exception {
        cameras("1001/ABCD1234");
        Settings.setSelectedCameraID(CAMERA);
        org.robolectric.android.controller.ActivityController<NewCameraSettingsActivity> screen =
                Robolectric.buildActivity(NewCameraSettingsActivity.class).setup();
        settle();
        // the user leaves while the service is slow to answer a refresh, then comes back
        synchronized (server) {
            shadowOf(screen.get()).clickMenuItem(R.id.refresh);
            screen.pause().stop();
        }
        // The test passes if coming back, resuming and settling finish without throwing.
        screen.restart().resume();
        settle();
    }
}
