/*
 * Drives the photo download service, the auto-purge task and the main screen's start-up through
 * the server object and helpers inherited from AppTestBase. Results are checked in the Photos and
 * Settings tables, in files at StorageAccess paths, and in the broadcasts and notifications that
 * Robolectric recorded. Most tests call twoCameras(), switch auto-download on and run the service
 * once, then note a per-camera count. They then change the server with checkIn, damageNextFiles or
 * expireKeys, run again and assert on the difference. Camera 101 is treated as the plain camera
 * and 102 as the encrypted one.
 */
package com.fpt.mywirelesscamera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.fpt.mywirelesscamera.dbmodels.FPTDBHelper;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.AutoPurgePhotos_Task;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo download, auto-purge and start-up registration. */
public class DownloadTest extends AppTestBase {
    /**
     * Runs each task on the calling thread, so the purge task's background work has run before
     * executeOnExecutor returns and the assertions after it see the result.
     */
    private static final Executor NOW = new Executor() {
        public void execute(Runnable r) {
            r.run();
        }
    };


    /**
     * Gathers the camera ids of every broadcast sent so far whose type extra is BT_NEW_PHOTO. A
     * set is used, so several broadcasts for one camera count once, and a broadcast without the id
     * extra adds 0.
     */
    private Set<Integer> newPhotoCameras() {
        Set<Integer> ids = new HashSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Utilities.BT_NEW_PHOTO.equals(i.getStringExtra(Utilities.BROADCAST_TYPE))) {
                ids.add(i.getIntExtra(Utilities.CAMERA_ID, 0));
            }
        }
        return ids;
    }

    @Test
    public void downloadsEveryCamerasPhotosOnce() throws Exception {
        twoCameras();
        Settings.setNewPhotoAutoDownload(true);
        runDownloadService();

        // Only lower bounds are checked, because the server may already hold more photos; the
        // counts are kept for the exact comparison after the second run.
        int plain = Photos.getCount(101), encrypted = Photos.getCount(102);
        assertTrue(plain >= 3 && encrypted >= 3);
        Photos photos = new Photos(app);
        // The first row listed for camera 102 gives the id of a downloaded encrypted photo, used
        // to find its file and thumbnail.
        android.database.Cursor c = photos.getCameraPhotos(102);
        assertTrue(c.moveToFirst());
        int encryptedID = c.getInt(c.getColumnIndex("_id"));
        c.close();
        // the encrypted photo was decrypted into a real JPEG, with its thumbnail
        assertNotNull(BitmapFactory.decodeFile(StorageAccess.getPhotoFileName(102, encryptedID)));
        assertTrue(new File(StorageAccess.getTinyPhotoFileName(102, encryptedID)).exists());
        // open screens are told which cameras got photos
        assertEquals(new HashSet<>(java.util.Arrays.asList(101, 102)), newPhotoCameras());
        assertFalse(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // acknowledged photos are not listed again; a camera's new photos are, in pages of ten
        server.checkIn("A10000491F0001", 12);
        // The twelve new photos are for camera 101 only. The second run must add exactly 12 to it
        // (a page of 10 and a page of 2) and nothing to 102, which shows first-run photos are not
        // fetched again.
        runDownloadService();
        assertEquals(plain + 12, Photos.getCount(101));
        assertEquals(encrypted, Photos.getCount(102));
    }

    @Test
    public void spoiltTransferIsFetchedAgainAndKeptOnlyWhenItsChecksumMatches() throws Exception {
        twoCameras();
        Settings.setNewPhotoAutoDownload(true);
        runDownloadService();
        int plain = Photos.getCount(101);

        // one spoilt transfer is fetched again and kept
        server.checkIn("A10000491F0001", 1);
        // One spoilt transfer still raises the count by one, so the photo was fetched again after
        // the first try failed.
        server.damageNextFiles(1);
        runDownloadService();
        assertEquals(plain + 1, Photos.getCount(101));

        // a photo spoilt on both tries is not kept
        server.checkIn("A10000491F0001", 1);
        // With two spoilt transfers both tries fail, and the count stays at plain + 1 from the
        // previous step.
        server.damageNextFiles(2);
        runDownloadService();
        assertEquals(plain + 1, Photos.getCount(101));
    }

    @Test
    public void photoThatCouldNotBeKeptIsOfferedAgain() throws Exception {
        twoCameras();
        Settings.setNewPhotoAutoDownload(true);
        runDownloadService();
        int encrypted = Photos.getCount(102);
        // the decrypted photo cannot be written (its place is taken): it is not kept
        int id = (Integer) ((java.util.List<?>) server.checkIn("A10000491F0002", 1).get("Photos")).get(0);
        File taken = new File(StorageAccess.getPhotoFileName(102, id));
        // A directory at the photo's file path stops the decrypted file from being written there.
        assertTrue(taken.mkdirs());
        runDownloadService();
        assertEquals(encrypted, Photos.getCount(102));
        // once it can be written, a later run offers and keeps it
        assertTrue(taken.delete());
        runDownloadService();
        runDownloadService();
        assertEquals(encrypted + 1, Photos.getCount(102));
    }

    @Test
    public void expiredKeyIsRenewedAndTheRequestRepeated() throws Exception {
        twoCameras();
        Settings.setNewPhotoAutoDownload(true);
        String key = Settings.getAESKey();
        // The keys expire before the first run, so photos arrive only if the run renews the key
        // and repeats its request; the changed AES key in Settings shows the renewal happened.
        server.expireKeys();
        runDownloadService();
        assertTrue(Photos.getCount(101) >= 3);
        assertFalse(key.equals(Settings.getAESKey()));

        // a new process logs in, then adds a camera, each at the first tap after the keys expired
        String email = SharePreferenceUtils.getString("email");
        server.expireKeys();
        freshProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        click(login, R.id.login);
        waitStarted(NewMainActivity.class);
        String meid = freeMeid();
        server.expireKeys();
        ActivateCameraActivity activate = Robolectric.buildActivity(ActivateCameraActivity.class).setup().get();
        ((EditText) activate.findViewById(R.id.etMEID)).setText(meid);
        click(button(activate, R.string.activate_button));
        waitToastWith("was added to your account");
        // Removes the camera just activated by its MEID, so the account is left with the cameras
        // it had before this step.
        WirelessAPI.removeCamera(cameraIdOf(meid));
    }

    @Test
    public void autoPurgeDeletesOnlyOldUnsavedPhotos() throws Exception {
        twoCameras();
        Settings.setNewPhotoAutoDownload(true);
        runDownloadService();
        // The first two rows of camera 101 become the old photo and the saved photo.
        android.database.Cursor c = new Photos(app).getCameraPhotos(101);
        c.moveToFirst();
        int oldID = c.getInt(c.getColumnIndex("_id"));
        c.moveToNext();
        int savedID = c.getInt(c.getColumnIndex("_id"));
        c.close();
        ContentValues old = new ContentValues();
        // Ten days before today, older than the seven-day limit set below; both rows get this
        // date, so age alone would purge either.
        old.put("download_date", Utilities.getTodayPlusDaysJDate(-10));
        FPTDBHelper.getInstance(app).getWritableDatabase().update("photos", old, "_id in (?, ?)", new String[]{"" + oldID, "" + savedID});
        // Saving one of the two equally old photos is the only difference between them, so it
        // alone must keep that row.
        Photos.save(savedID);

        int before = Photos.getCount(101);
        Settings.setAutoPurgeDays(7);
        new AutoPurgePhotos_Task().executeOnExecutor(NOW);

        assertFalse(Photos.exists(oldID));
        assertFalse(new File(StorageAccess.getPhotoFileName(101, oldID)).exists());
        assertTrue(Photos.exists(savedID));
        // Exactly one row goes, the old unsaved one; the other photos were downloaded today and
        // are younger than seven days.
        assertEquals(before - 1, Photos.getCount(101));
        assertEquals(Utilities.getCurrentJDate(), Settings.getLastAutoPurgeDate());
    }

    @Test
    public void mainScreenRegistersThePhoneThenStartsTheDownload() {
        assertEquals(0, Settings.getMobileID());
        Robolectric.buildActivity(NewMainActivity.class).setup();
        // Polls for up to ten seconds of wall-clock time in 100 ms idle steps, because the service
        // is started only after registration, not during setup.
        long end = System.currentTimeMillis() + 10000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            idle(100);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(DownloadPhotosIntentService.class.getName(), started.getComponent().getClassName());
        // The mobile id was 0 before setup; a positive id and a non-empty registration id show
        // that registration finished.
        assertTrue(Settings.getMobileID() > 0);
        assertFalse(Settings.getGCMRegistrationID().isEmpty());
    }
}
