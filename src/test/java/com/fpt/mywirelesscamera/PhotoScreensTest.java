/*
 * Exercises the photo grid, the photo viewer and the video screen through their views and toolbar
 * menus, with Robolectric building each activity and the inherited server object supplying camera
 * photos. Every test first calls downloadedCamera, which leaves camera 101 with downloaded photos
 * and selected. Expected state is then read back from the photos table through photoIDs and
 * column, and from files at StorageAccess paths. After each action the helpers call ui() before
 * anything is asserted, so queued main-looper work has updated lists and menus. Hi-res and video
 * requests complete only when the camera checks in, which cameraCarriesOutRequests brings about by
 * polling checkIn.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.fpt.mywirelesscamera.adapter.NewPhotoGridAdapter;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.FPTDBHelper;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;
import com.fpt.mywirelesscamera.utils.PhotoUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo grid, photo viewer and video, driven through the screens. */
public class PhotoScreensTest extends AppTestBase {
    /**
     * Camera whose photos every test lists; MEID is the value checkIn takes for the same camera.
     */
    private static final int CAMERA = 101;
    private static final String MEID = "A10000491F0001";


    /**
     * Logs in, opens camera 101 by its access code, downloads its photos (the newest two are
     * fresh low-res photos) and picks the camera, as its row does.
     */
    private void downloadedCamera() throws Exception {
        twoCameras();
        // the stand-in keeps its photos across tests: the camera first takes two fresh ones
        server.checkIn(MEID, 2);
        // Downloads directly rather than through the service; a false result fails the setup at
        // once.
        assertTrue(WirelessAPI.DownloadPhotosForCameras(CAMERA, true));
        Settings.setSelectedCameraID(CAMERA);
    }

    /** The camera's photo ids as the screens list them, newest first. */
    private static List<Integer> photoIDs() {
        List<Integer> ids = new ArrayList<>();
        // The cursor order is the order the grid and viewer show, so an index in the returned list
        // equals a screen position.
        Cursor c = new Photos(FPTApplication.getAppContext()).getCameraPhotos(CAMERA);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Column 0 of getCameraPhotos is read as the photo id.
            ids.add(c.getInt(0));
        }
        c.close();
        return ids;
    }

    /**
     * Reads one integer column of a photo row by name. The name is joined into the SQL text, so
     * callers here pass only fixed column names. If no row matches, getInt throws because the
     * cursor has no current row.
     */
    private static int column(int photoID, String name) {
        Cursor c = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getReadableDatabase()
                .rawQuery("select " + name + " from photos where _id = ?", new String[]{"" + photoID});
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /** Runs what is due and the next frames, so lists lay out their changed rows. */
    private static void ui() {
        // idle(0) runs work already due; moving the main looper on 100 ms then lets posted layout
        // passes and short delays run.
        idle(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private NewPhotoGridActivity openGrid() {
        NewPhotoGridActivity grid = Robolectric.buildActivity(NewPhotoGridActivity.class).setup().get();
        ui();
        return grid;
    }

    private static Menu menu(android.app.Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void clickMenu(android.app.Activity activity, int id) {
        // The item must be visible before it is triggered, so each menu action tested is one the
        // user could reach.
        assertTrue(menu(activity).findItem(id).isVisible());
        menu(activity).performIdentifierAction(id, 0);
        ui();
    }

    private static GridView gridView(NewPhotoGridActivity grid) {
        return (GridView) grid.findViewById(R.id.gridView);
    }

    private static void longPress(NewPhotoGridActivity grid, int position) {
        GridView gv = gridView(grid);
        // Calls the long-click listener directly with the cell at that position. getChildAt counts
        // only the visible children, which matches the adapter position because the grid stays
        // scrolled to the top.
        gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(position), position, gv.getItemIdAtPosition(position));
        ui();
    }

    private static int borderColor(NewPhotoGridActivity grid, int position) {
        // Selection shows as the background colour of the cell's border layout, read as a
        // ColorDrawable.
        return ((ColorDrawable) gridView(grid).getChildAt(position).findViewById(R.id.layoutPhotoBorder).getBackground()).getColor();
    }

    private static void confirm(String message) {
        // Checks the latest dialog's message exactly before pressing its positive button, so a
        // confirm with the wrong count or wording fails here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui();
    }

    /** Lets a request task reach the stand-in, then has the camera check in; returns the commands it carried out. */
    private static int cameraCarriesOutRequests() {
        int done = 0;
        // Polls up to 100 times with 50 ms of idle each, letting the request task reach the
        // server. The camera checks in with no new photos, and the loop stops at the first
        // non-zero Completed count; 0 comes back if none arrived.
        for (int i = 0; i < 100 && done == 0; i++) {
            idle(50);
            done = (Integer) server.checkIn(MEID, 0).get("Completed");
        }
        return done;
    }

    private PhotoViewActivity openViewer(int position, int photoID) {
        return viewer(position, photoID).get();
    }

    private ActivityController<PhotoViewActivity> viewer(int position, int photoID) {
        // Builds the intent the grid's tap would send: position, photo id and the camera's whole
        // photo list.
        Intent intent = new Intent(app, PhotoViewActivity.class);
        intent.putExtra("PhotoPosition", position);
        intent.putExtra("PhotoID", photoID);
        // The list is read at call time, so any deletion made before the viewer opens is already
        // reflected.
        intent.putExtra("photolist", PhotoUtils.getAllPhotoList(CAMERA));
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
        ui();
        return controller;
    }

    private static ViewPager pager(PhotoViewActivity viewer) {
        return (ViewPager) viewer.findViewById(R.id.vpPhotos);
    }

    /** The photo of the page on screen. */
    private static TouchImageView shownImage(PhotoViewActivity viewer) {
        ViewPager pager = pager(viewer);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager keeps neighbouring pages as children too; the page on screen is the child
            // whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (TouchImageView) pager.getChildAt(i).findViewById(R.id.pager_image);
            }
        }
        throw new AssertionError("no page on screen");
    }

    // ---------- grid ----------

    @Test
    public void gridShowsDownloadedPhotosAndLongPressSelects() throws Exception {
        downloadedCamera();
        int count = photoIDs().size();
        // At least five photos, so the positions up to 2 used by the tests exist.
        assertTrue(count >= 5);
        NewPhotoGridActivity grid = openGrid();

        // On opening, the grid toasts the camera name with the number of rows in the table in
        // brackets.
        assertEquals("North Feeder  (" + count + ")", ShadowToast.getTextOfLatestToast());
        assertEquals(count, gridView(grid).getAdapter().getCount());
        View cell = gridView(grid).getChildAt(0);
        // Position 0 is one of the two fresh photos, so it shows the new badge and no saved badge.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ivNew).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.ivSave).getVisibility());
        assertTrue(new File(StorageAccess.getTinyPhotoFileName(CAMERA, photoIDs().get(0))).exists());
        // the first visit explains the tap
        assertEquals(grid.getString(R.string.photo_grid_fullscreen_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTip)).getText().toString());
        assertFalse(menu(grid).findItem(R.id.delete).isVisible());

        // Only position 1 becomes selected; position 0 keeps the normal border, and the delete and
        // share items appear.
        longPress(grid, 1);
        assertEquals(grid.getResources().getColor(R.color.PhotoSelect), borderColor(grid, 1));
        assertEquals(grid.getResources().getColor(R.color.PhotoBorder), borderColor(grid, 0));
        assertTrue(menu(grid).findItem(R.id.delete).isVisible());
        assertTrue(menu(grid).findItem(R.id.share).isVisible());

        // in selection mode a tap toggles; deselecting the last photo leaves selection mode
        gridView(grid).performItemClick(gridView(grid).getChildAt(1), 1, gridView(grid).getItemIdAtPosition(1));
        ui();
        assertEquals(grid.getResources().getColor(R.color.PhotoBorder), borderColor(grid, 1));
        assertFalse(menu(grid).findItem(R.id.delete).isVisible());
    }

    @Test
    public void downloadItemFetchesTheCamerasNewPhotosIntoTheOpenGrid() throws Exception {
        downloadedCamera();
        Settings.setNewPhotoAutoDownload(false);
        // Two more photos wait on the server but are not downloaded; count is taken before them.
        server.checkIn(MEID, 2);
        int count = photoIDs().size();
        NewPhotoGridActivity grid = openGrid();
        // auto-download is off, so the grid offers the download
        clickMenu(grid, R.id.download);
        confirm("Download the new photos of North Feeder now?");
        // Runs the download that the confirmation started; the open grid must then list both new
        // photos.
        runStartedDownload();
        ui();
        assertEquals(count + 2, gridView(grid).getAdapter().getCount());
    }

    @Test
    public void deleteRemovesFilesAndRowsAndCountsRight() throws Exception {
        downloadedCamera();
        Settings.setSinglePhotoConfirmDelete(true);
        List<Integer> ids = photoIDs();
        NewPhotoGridActivity grid = openGrid();

        // The single-photo confirmation is on, so deleting one selected photo asks first.
        longPress(grid, 0);
        clickMenu(grid, R.id.delete);
        confirm("Delete the 1 selected photo?");
        assertFalse(Photos.exists(ids.get(0)));
        assertFalse(new File(StorageAccess.getPhotoFileName(CAMERA, ids.get(0))).exists());
        assertEquals(ids.size() - 1, gridView(grid).getAdapter().getCount());

        // After ids[0] is gone, positions 0 and 1 hold ids[1] and ids[2], so this deletion removes
        // those two: three photos in all.
        longPress(grid, 0);
        longPress(grid, 1);
        clickMenu(grid, R.id.delete);
        confirm("Delete the 2 selected photos?");
        assertEquals(ids.size() - 3, Photos.getCount(CAMERA));
        assertFalse(Photos.exists(ids.get(2)));
        assertFalse(new File(StorageAccess.getPhotoFileName(CAMERA, ids.get(2))).exists());
        assertEquals(ids.size() - 3, gridView(grid).getAdapter().getCount());
    }

    @Test
    public void afterTheViewerDeletesAPhotoTheGridSelectsAndDeletesTheOneShown() throws Exception {
        downloadedCamera();
        Settings.setSinglePhotoConfirmDelete(true);
        List<Integer> ids = photoIDs();
        ActivityController<NewPhotoGridActivity> controller = Robolectric.buildActivity(NewPhotoGridActivity.class).setup();
        ui();
        NewPhotoGridActivity grid = controller.get();
        // the viewer, in front of the grid, deletes the first photo
        controller.pause().stop();
        Photos.delete(CAMERA, ids.get(0));
        controller.restart().start().resume();
        ui();

        longPress(grid, 0);
        assertEquals(grid.getResources().getColor(R.color.PhotoSelect), borderColor(grid, 0));
        clickMenu(grid, R.id.delete);
        confirm("Delete the 1 selected photo?");
        assertFalse(Photos.exists(ids.get(1)));
    }

    @Test
    public void cellTurnedToAnEncryptedPhotoKeepsTheEncryptedImage() throws Exception {
        downloadedCamera();
        // Camera 102's photos are downloaded so its first, encrypted photo can be appended to the
        // end of camera 101's list.
        assertTrue(WirelessAPI.DownloadPhotosForCameras(102, true));
        ArrayList<PhotoBean> photos = PhotoUtils.getAllPhotoList(CAMERA);
        photos.add(PhotoUtils.getAllPhotoList(102).get(0));
        NewPhotoGridActivity grid = openGrid();
        GridView gv = gridView(grid);
        // A separate adapter over the mixed list, with nothing selected, is driven against the
        // grid's own first cell.
        NewPhotoGridAdapter adapter = new NewPhotoGridAdapter(grid, photos, new ArrayList<PhotoBean>(), 160, 120);
        // scrolling hands a cell whose thumbnail is still loading over to an encrypted photo
        View cell = gv.getChildAt(0);
        // With Glide paused, the thumbnail load for position 1 is still pending when the same cell
        // is rebound to the encrypted photo; once resumed, that stale load must not replace the
        // encryption icon.
        Glide.with(grid).pauseRequests();
        adapter.getView(1, cell, gv);
        adapter.getView(photos.size() - 1, cell, gv);
        Glide.with(grid).resumeRequests();
        ui();
        assertEquals(R.drawable.encryption, shadowOf(((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saveMarksPhotoSavedAndShareSendsTheFiles() throws Exception {
        downloadedCamera();
        List<Integer> ids = photoIDs();
        NewPhotoGridActivity grid = openGrid();

        longPress(grid, 2);
        clickMenu(grid, R.id.save);
        // The archive column changes at once, while the saved badge appears only after the next
        // layout.
        assertEquals(1, column(ids.get(2), "archive"));
        ui();
        assertEquals(View.VISIBLE, gridView(grid).getChildAt(2).findViewById(R.id.ivSave).getVisibility());

        longPress(grid, 0);
        longPress(grid, 2);
        clickMenu(grid, R.id.share);
        // Share starts a chooser wrapping ACTION_SEND_MULTIPLE whose stream list holds the
        // selected photos' file paths, the photo at position 0 first.
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals(StorageAccess.getPhotoFileName(CAMERA, ids.get(0)), files.get(0).getPath());
        assertTrue(new File(files.get(1).getPath()).exists());
    }

    @Test
    public void tapOpensTheViewerOnTheTappedPhotoEvenAfterNewPhotosArrive() throws Exception {
        downloadedCamera();
        List<Integer> ids = photoIDs();
        NewPhotoGridActivity grid = openGrid();

        // Outside selection mode a tap opens the viewer, carrying the tapped photo's id.
        gridView(grid).performItemClick(gridView(grid).getChildAt(1), 1, gridView(grid).getItemIdAtPosition(1));
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) ids.get(1), open.getIntExtra("PhotoID", 0));

        // a new photo comes in before the viewer loads: it goes first, the tapped one moves down
        server.checkIn(MEID, 1);
        assertTrue(WirelessAPI.DownloadPhotosForCameras(CAMERA, true));
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get();
        ui();
        assertEquals(2, pager(viewer).getCurrentItem());
        assertEquals((int) ids.get(1), (int) photoIDs().get(2));
    }

    // ---------- viewer ----------

    @Test
    public void swipeMarksPhotosSeenAndSlideshowTurnsPages() throws Exception {
        downloadedCamera();
        List<Integer> ids = photoIDs();
        PhotoViewActivity viewer = openViewer(0, ids.get(0));
        assertEquals(viewer.getString(R.string.photo_slide_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTip)).getText().toString());
        // Opening clears the new flag only for the photo shown; the next photo stays new until its
        // page is reached.
        assertEquals(0, column(ids.get(0), "new"));
        assertEquals(1, column(ids.get(1), "new"));

        pager(viewer).setCurrentItem(1, true);
        ui();
        assertEquals(0, column(ids.get(1), "new"));
        assertEquals(1, column(ids.get(2), "new"));

        // the slideshow turns a page at once, then every 3.5 s, wrapping after the last photo
        int last = ids.size() - 1;
        // Starting on the second-to-last page, the first turn lands on the last page and the next,
        // 3.5 s later, wraps to 0.
        pager(viewer).setCurrentItem(last - 1, false);
        ui();
        clickMenu(viewer, R.id.playSlideShow);
        assertEquals(last, pager(viewer).getCurrentItem());
        assertTrue(menu(viewer).findItem(R.id.stopSlideShow).isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, pager(viewer).getCurrentItem());
        clickMenu(viewer, R.id.stopSlideShow);
        // Seven seconds, two slideshow intervals, pass after stopping with no page turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(0, pager(viewer).getCurrentItem());
        assertTrue(menu(viewer).findItem(R.id.playSlideShow).isVisible());
    }

    @Test
    public void viewerDeletesAndSavesTheShownPhoto() throws Exception {
        downloadedCamera();
        List<Integer> ids = photoIDs();
        PhotoViewActivity viewer = openViewer(1, ids.get(1));
        assertEquals(1, pager(viewer).getCurrentItem());

        clickMenu(viewer, R.id.save);
        assertEquals(1, column(ids.get(1), "archive"));
        // Once its photo is saved, Save is hidden on that page.
        assertFalse(menu(viewer).findItem(R.id.save).isVisible());

        clickMenu(viewer, R.id.share);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single share sends EXTRA_STREAM as one Uri, not a list.
        assertEquals(StorageAccess.getPhotoFileName(CAMERA, ids.get(1)), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        Settings.setSinglePhotoConfirmDelete(true);
        clickMenu(viewer, R.id.delete);
        confirm(viewer.getString(R.string.photo_slide_delete_photo));
        assertFalse(Photos.exists(ids.get(1)));
        assertFalse(new File(StorageAccess.getPhotoFileName(CAMERA, ids.get(1))).exists());
        assertEquals(ids.size() - 1, pager(viewer).getAdapter().getCount());
    }

    @Test
    public void savingOnALaterPageStaysOnIt() throws Exception {
        downloadedCamera();
        List<Integer> ids = photoIDs();
        // opened from the grid's first photo, then paged on
        PhotoViewActivity viewer = openViewer(0, ids.get(0));
        // The intent named position 0; saving on page 2 must save ids[2] and leave the pager on
        // page 2.
        pager(viewer).setCurrentItem(2, false);
        ui();
        clickMenu(viewer, R.id.save);
        assertEquals(1, column(ids.get(2), "archive"));
        assertEquals(2, pager(viewer).getCurrentItem());
    }

    @Test
    public void itemsLeftAfterDeletingEveryPhotoDoNoHarm() throws Exception {
        downloadedCamera();
        // Both confirmations are off, so each Delete click removes a photo at once and the later
        // items run without a dialog.
        Settings.setSinglePhotoConfirmDelete(false);
        Settings.setSinglePhotoConfirmHiResRequest(false);
        int count = photoIDs().size();
        PhotoViewActivity viewer = openViewer(0, photoIDs().get(0));
        for (int i = 0; i < count; i++) {
            clickMenu(viewer, R.id.delete);
        }
        assertEquals(0, pager(viewer).getAdapter().getCount());
        // the last photo's Save and Request hi-res items are still offered
        clickMenu(viewer, R.id.save);
        clickMenu(viewer, R.id.requestHiRes);
        assertEquals(0, Photos.getCount(CAMERA));
    }

    @Test
    public void saveItemFollowsThePageWithoutAdminRights() throws Exception {
        downloadedCamera();
        // the user swaps access codes: camera 101 keeps its photos, without admin rights
        AccessCodes codes = new AccessCodes(app);
        // The first stored access code is replaced by another, and Authenticate is called with the
        // new code list; camera 101's photos are still listed afterwards.
        Cursor c = codes.getAll();
        c.moveToFirst();
        codes.delete(c.getLong(0));
        c.close();
        codes.insert("1002", "WXYZ9876", 0);
        assertTrue(WirelessAPI.Authenticate(codes.getAllAsJsonArray(), true));
        List<Integer> ids = photoIDs();
        PhotoViewActivity viewer = openViewer(0, ids.get(0));
        // With the new access code the hi-res request item is hidden.
        assertFalse(menu(viewer).findItem(R.id.requestHiRes).isVisible());

        clickMenu(viewer, R.id.save);
        assertEquals(1, column(ids.get(0), "archive"));
        assertFalse(menu(viewer).findItem(R.id.save).isVisible());
        pager(viewer).setCurrentItem(1, false);
        ui();
        // Save visibility is worked out per page: the photo on page 1 is unsaved, so Save comes
        // back.
        assertTrue(menu(viewer).findItem(R.id.save).isVisible());
    }

    @Test
    public void leavingDuringTheSlideshowEndsIt() throws Exception {
        downloadedCamera();
        // Photo id 0 is passed instead of a real id; position 0 sets the first page, and the
        // slideshow's immediate turn moves to page 1.
        ActivityController<PhotoViewActivity> controller = viewer(0, 0);
        clickMenu(controller.get(), R.id.playSlideShow);
        assertEquals(1, pager(controller.get()).getCurrentItem());
        // Back closes the screen; no page turns afterwards
        controller.pause().stop().destroy();
        // Seven seconds would allow two slideshow turns if its timer still ran after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(1, pager(controller.get()).getCurrentItem());
    }

    @Test
    public void hiResRequestReachesTheCameraAndTheHiResPhotoDownloads() throws Exception {
        downloadedCamera();
        Settings.setSinglePhotoConfirmHiResRequest(true);
        List<Integer> ids = photoIDs();
        PhotoViewActivity viewer = openViewer(0, ids.get(0));

        clickMenu(viewer, R.id.requestHiRes);
        confirm(viewer.getString(R.string.photo_slide_request_hi_res));
        assertEquals(viewer.getString(R.string.photo_slide_request_sent), ShadowToast.getTextOfLatestToast());
        // Exactly one command is carried out at the camera's next check-in.
        assertEquals(1, cameraCarriesOutRequests());

        // The next download brings the hi-res file, setting hi_res to 1 on the same photo row.
        assertTrue(WirelessAPI.DownloadPhotosForCameras(CAMERA, true));
        ui();
        assertEquals(1, column(ids.get(0), "hi_res"));
        // the open viewer hears of the download and no longer offers the request
        assertFalse(menu(viewer).findItem(R.id.requestHiRes).isVisible());
    }

    @Test
    public void videoRequestDownloadsTheVideoAndItsCoverPlaysIt() throws Exception {
        downloadedCamera();
        Settings.setSinglePhotoConfirmVideoRequest(false);
        List<Integer> ids = photoIDs();
        PhotoViewActivity viewer = openViewer(0, ids.get(0));

        clickMenu(viewer, R.id.requestVideo);
        assertEquals(viewer.getString(R.string.photo_slide_requestvideo_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, cameraCarriesOutRequests());
        assertTrue(WirelessAPI.DownloadPhotosForCameras(CAMERA, true));
        ui();
        // The same row's filetype becomes 2 once the video is downloaded, and the file at the
        // video path is non-empty.
        assertEquals(2, column(ids.get(0), "filetype"));
        String path = StorageAccess.getVideoFileName(CAMERA, ids.get(0), false);
        assertTrue(new File(path).length() > 0);

        // the page now shows the video's cover; tapping it plays the video
        shownImage(viewer).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("path"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView videoView = (VideoView) video.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        // The video screen takes its path from the intent extra and is playing once setup has
        // finished.
        assertTrue(videoView.isPlaying());
    }
}
