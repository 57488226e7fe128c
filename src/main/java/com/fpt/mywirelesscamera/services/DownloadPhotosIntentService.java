/*
 * Queues photo downloads on an IntentService worker. The static startDownload helpers pack a
 * camera ID and a manual-start flag into an explicit intent. onHandleIntent unpacks them and hands
 * them to WirelessAPI.DownloadPhotosForCameras. IntentService handles the queued intents one at a
 * time, in order of arrival.
 */
package com.fpt.mywirelesscamera.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fpt.mywirelesscamera.nettask.WirelessAPI;

public class DownloadPhotosIntentService extends IntentService {

    private static final String ACTION_DOWNLOAD_PHOTOS = "com.hco.wireless.Services.DownloadPhotos";

    private static final String CAMERA_ID = "com.hco.wireless.extra.CAMERA.ID";
    private static final String MANUALLY_STARTED = "com.hco.wireless.extra.MANUALLY.STARTED";

    /**
     * Starts this service to download photos for all cameras. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startDownload(Context context, boolean manuallyStarted) {
        // Uses -1 as the camera ID, which is also the value onHandleIntent falls back to when the
        // extra is absent.
        startDownload(context, -1, manuallyStarted);
    }

    public static void startDownload(Context context, int cameraID, boolean manuallyStarted) {
        Intent intent = new Intent(context, DownloadPhotosIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_PHOTOS);
        intent.putExtra(CAMERA_ID, cameraID);
        intent.putExtra(MANUALLY_STARTED, manuallyStarted);
        context.startService(intent);
    }

    public DownloadPhotosIntentService() {
        // The name given here becomes the name of the IntentService worker thread.
        super("DownloadPhotosIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one carrying any other action, is dropped without any download.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_PHOTOS.equals(action)) {
                final int cameraID = intent.getIntExtra(CAMERA_ID, -1);
                final boolean manuallyStarted = intent.getBooleanExtra(MANUALLY_STARTED, false);
                downloadPhotos(cameraID, manuallyStarted);
            }
        }
    }

    private void downloadPhotos(int cameraID, boolean manuallyStarted) {
        WirelessAPI.DownloadPhotosForCameras(cameraID, manuallyStarted);
    }
}
