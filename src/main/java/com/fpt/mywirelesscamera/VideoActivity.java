/*
 * Plays the video at the launching intent's "path" extra in a VideoView with a MediaController
 * attached, and starts playback as soon as the screen is created.
 */
package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file named by the "path" extra, with the standard playback controls.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.requestFocus();
        // start is called at once, so playback needs no tap on the controls.
        videoView.start();
    }
}
