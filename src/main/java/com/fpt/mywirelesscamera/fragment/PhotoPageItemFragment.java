/*
 * Shows one pager page for a stored camera item. newInstance puts a PhotoBean into the arguments
 * bundle, onCreate reads it back, onCreateView binds the image and video views, and onViewCreated
 * fills them. Encrypted items show a fixed placeholder image. Other items show a screen-scaled
 * bitmap from StorageAccess, and for videos a tap starts VideoActivity. When the page stops being
 * visible, any inline video that is playing is stopped and the image is shown again.
 */
package com.fpt.mywirelesscamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.VideoActivity;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.utils.StorageAccess;

public class PhotoPageItemFragment extends Fragment {
    private PhotoBean photoBean;
    private TouchImageView imageView;
    private VideoView videoView;
    public PhotoPageItemFragment() {}

    /**
     * Use this instead of the bare constructor: onCreate reads the bean back under the same
     * "photoBean" key, and the arguments bundle is kept when the system recreates the fragment.
     */
    public static PhotoPageItemFragment newInstance(PhotoBean photoBean) {
        PhotoPageItemFragment fragment = new PhotoPageItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("photoBean", photoBean);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has run, so videoView may still be null here;
        // imageView is assigned in the same step, so it is set whenever videoView is.
        if (!isVisibleToUser && videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        // getArguments() is null for a fragment made with the public constructor alone, so this
        // cast and the later loads depend on creation through newInstance.
        this.photoBean = (PhotoBean)this.getArguments().getSerializable("photoBean");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photopager_item, container, false);
        imageView = (TouchImageView) view.findViewById(R.id.pager_image);
        videoView = (VideoView) view.findViewById(R.id.pager_video);
        // Lets the activity find this page by its photo ID.
        view.setTag(photoBean.getPhotoID());
        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after onCreateView has assigned imageView and videoView, which
        // loadPhotoOrVideo dereferences directly.
        loadPhotoOrVideo();
    }
    public void loadPhotoOrVideo() {
        final int photoID = photoBean.getPhotoID();
        final int cameraID = photoBean.getCameraID();
        final int fileType = photoBean.getFileType();
        // The flags are stored as ints, and only the value 1 counts as true, so 0, 2 or any other
        // value reads as false.
        final boolean encryption = photoBean.getEncrypted() == 1;
        if (encryption) {
            // Only the placeholder is set here; visibility and the click listener are left as they
            // are.
            imageView.setImageResource(R.drawable.encryption);
        } else {
            final boolean hiRes = photoBean.getHiRes() == 1;
            final boolean isNew = photoBean.getIsNew() == 1;
            final boolean archive = photoBean.getArchive() == 1;
            // file type 2 is a video: show its preview image and open the player on click
            if (2 == fileType) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                imageView.setImageBitmap(StorageAccess.loadPhotoScaledToScreenSize(cameraID, photoID, hiRes, isNew, archive));
                MediaController mediaController = new MediaController(getContext());
                videoView.setMediaController(mediaController);
                // Kept in a final local so the click listener below can pass the same path.
                final String path = StorageAccess.getVideoFileName(cameraID, photoID, false);
                videoView.setVideoPath(StorageAccess.getVideoFileName(cameraID, photoID, false));
                // A tap opens the separate player rather than playing inline, and VideoActivity
                // receives the file under the "path" extra.
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    }
                });

            } else {
                // Same bitmap load as the video branch, but with no click listener attached.
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                imageView.setImageBitmap(StorageAccess.loadPhotoScaledToScreenSize(cameraID, photoID, hiRes, isNew, archive));
            }
        }
    }
}
