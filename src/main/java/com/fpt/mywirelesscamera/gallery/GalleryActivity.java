/*
 * Shows one camera's photos and videos as swipeable full-screen pages, with a counter, a slideshow
 * and menu actions on the photo being shown. loadPhotos reloads the list for a camera from
 * PhotoUtils and inflates one page view per photo into views, so views and photoList share
 * indexes; PhotoAdapter hands those views to the pager by position. Two page-change listeners keep
 * the counter, the menu items and neighbouring video playback in step with the current page. A
 * Handler reposts one Runnable to advance pages, and a broadcast receiver, delete and save each
 * reload the list while trying to stay on the same photo.
 */
package com.fpt.mywirelesscamera.gallery;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.fpt.mywirelesscamera.CameraDialog;
import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.NewPhotoGridFragment;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.gallery.photoview.PhotoView;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.PhotoUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity implements View.OnClickListener, INotifyEvent {
    private ImageView ivBack;
    /**
     * Page views cached by adapter position; index i holds the page for photoList index i, filled
     * by loadPhotos.
     */
    private ArrayList<View> views=new ArrayList<View>();
    private ViewPager pager;
    private ArrayList<PhotoBean> photoList=new ArrayList<PhotoBean>();
    private MenuItem miPlaySlide;
    private MenuItem miStopSlide;
    private MenuItem miRequestHiRes;
    private MenuItem miRequestVideo;
    private MenuItem miSave;
    private int selectedCameraID;
    private boolean canAdminCamera;
    private BroadcastReceiver notificationBroadcastReceiver;
    /**
     * Page to open on the next loadPhotos; it is clamped to the list there and reset to 0 after
     * use.
     */
    private int photoPosition;
    /**
     * Photo ID to reopen on the next loadPhotos; 0 means none, so photoPosition alone is used.
     */
    private int photoID;
    private Handler handler;
    private Runnable runnable;
    private TextView tvPosition;
    private TextView tvSum;
    private PhotoAdapter photoAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The extras are read before initView because initView reaches loadPhotos through
        // onNotify, and that call uses photoPosition and photoID at once.
        selectedCameraID = Settings.getSelectedCameraID();
        photoPosition=getIntent().getIntExtra("PhotoPosition", 0);
        photoID=getIntent().getIntExtra("PhotoID", 0);
        canAdminCamera=Cameras.canAdmin(selectedCameraID);
        // The passed list fills photoList first, but loadPhotos later swaps in a fresh list from
        // PhotoUtils for the chosen camera.
        photoList.addAll((ArrayList<PhotoBean>)getIntent().getSerializableExtra("photolist"));
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.title_view_photos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pager=(ViewPager)findViewById(R.id.pager);
        ivBack=(ImageView) findViewById(R.id.iv_back);
        tvPosition=(TextView) findViewById(R.id.position);
        tvSum=(TextView) findViewById(R.id.sum);
        handler = new Handler();
        // Slideshow step: moves to the next page, or wraps to 0 from the last, then reposts itself
        // after 3500 ms. With 3 photos it visits 0, 1, 2, 0, and so on. With an empty list, size-1
        // is -1, so the current item 0 passes the check and stays at 0.
        runnable=new Runnable() {
            @Override
            public void run() {
                int nCurrentPos= pager.getCurrentItem();
                if (nCurrentPos>=photoList.size()-1){
                    nCurrentPos=0;
                }else{
                    nCurrentPos++;
                }
                pager.setCurrentItem(nCurrentPos,true);
                handler.postDelayed(runnable, 3500);
            }
        };
        // The handler, the runnable and the counter views must exist before this branch, because
        // loadPhotos uses them. With no camera, loading waits for the dialog to call onNotify
        // back.
        if (selectedCameraID == 0) {
            selectCamera(); // no camera selected yet - pick one
        } else {
            onNotify(selectedCameraID);
        }
    }

    private void initData() {
        Utilities.cancelDownloadNotification();
        this.notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        // Only senders holding this permission can deliver the service notification; onDestroy
        // unregisters the receiver.
        registerReceiver(this.notificationBroadcastReceiver, intentFilter, com.fpt.mywirelesscamera.Manifest.permission.C2D_MESSAGE, null);
    }

    private void initEvent() {
        ivBack.setOnClickListener(this);
        // The first listener only updates the counter text; ViewPageListener below handles the
        // menu, video and slideshow on the same page events.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tvPosition.setText((position+1)+"");
                tvSum.setText(String.valueOf(photoList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.addOnPageChangeListener(new ViewPageListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.notificationBroadcastReceiver != null)
            unregisterReceiver(this.notificationBroadcastReceiver);
        // Ends a running slideshow, which would otherwise keep turning this closed screen's pages.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items start hidden and are shown to match the current page. The fields keep them so
        // photoSelected and the slide methods can toggle them later; they stay null until this
        // runs, which is why those methods check for null.
        getMenuInflater().inflate(R.menu.viewphotos_menu, menu);
        menu.findItem(R.id.viewGrid).setVisible(false);
        menu.findItem(R.id.viewFull).setVisible(false);
        this.miPlaySlide = menu.findItem(R.id.playSlideShow);
        this.miStopSlide = menu.findItem(R.id.stopSlideShow);
        this.miStopSlide.setVisible(false);
        this.miRequestHiRes = menu.findItem(R.id.requestHiRes);
        this.miRequestHiRes.setVisible(false);
        this.miRequestVideo = menu.findItem(R.id.requestVideo);
        this.miRequestVideo.setVisible(false);
        this.miSave = menu.findItem(R.id.save);
        this.miSave.setVisible(false);

        MenuItem itemDownload = menu.findItem(R.id.download);
        boolean autoDownload = Settings.getAutoDownload(Settings.getSelectedCameraID());
        // Download is offered only when auto-download is off for the selected camera and a camera
        // is selected (ID above 0).
        itemDownload.setVisible(!autoDownload && Settings.getSelectedCameraID()>0);
        int pos=this.pager.getCurrentItem();
        if (photoList!=null && photoList.size()>0) {
            // The hi-res item needs a photo without a hi-res copy and admin rights; the video item
            // needs a "Y" video flag and admin rights.
            this.miRequestHiRes.setVisible(((photoList.get(pos).getHiRes() == 0) && (canAdminCamera)));
            this.miSave.setVisible((photoList.get(pos).getArchive()==0));
            String haveVideo=photoList.get(pos).getHaveVideo();
            this.miRequestVideo.setVisible((("Y".equalsIgnoreCase(haveVideo)) && (canAdminCamera)));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Intent intent;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return super.onOptionsItemSelected(menuItem);
            case R.id.playSlideShow:
                startSlide();
                return true;
            case R.id.stopSlideShow:
                stopSlide();
                return true;
            case R.id.selectCamera:
                selectCamera();
                return true;
            case R.id.requestHiRes:
                // The slideshow is stopped before a request or delete, because the action later
                // reads pager.getCurrentItem(). This keeps the target the photo on screen while
                // the dialog is open.
                stopSlide();
                if (Settings.getSinglePhotoConfirmHiResRequest()) {
                    confirmRequest();
                } else {
                    requestHiResPhoto();
                }
                return true;
            case R.id.requestVideo:
                stopSlide();
                if (Settings.getSinglePhotoConfirmVideoRequest()) {
                    confirmVideoRequest();
                } else {
                    requestPhotoVideo();
                }
                return true;
            case R.id.download:
                confirmDownload();
                return true;
            case R.id.viewGrid:
                switchToGridMode();
                return true;
            case R.id.delete:
                stopSlide();
                if (Settings.getSinglePhotoConfirmDelete()) {
                    confirmDelete();
                } else {
                    deletePhoto();
                }
                return true;
            case R.id.save:
                savePhoto();
                return true;
            case R.id.share:
                if (this.photoList == null || this.photoList.size() == 0) {
                    return true;
                } else {
                    int pos = pager.getCurrentItem();
                    // The shared file is found by camera and photo ID through StorageAccess and
                    // sent as a file URI.
                    String photoFileName = StorageAccess.getPhotoFileName(photoList.get(pos).getCameraID(), photoList.get(pos).getPhotoID());
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoFileName))); // Add the URI to the Intent.
                    startActivity(Intent.createChooser(intent, this.getString(R.string.photo_slide_share_image))); // Show the share chooser.
                    return true;
                }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onNotify(int value) {
        this.selectedCameraID = Settings.getSelectedCameraID();
        this.canAdminCamera = Cameras.canAdmin(this.selectedCameraID);
        if (!canAdminCamera && this.miRequestHiRes != null)
            this.miRequestHiRes.setVisible(false);
        loadPhotos(value);
    }

    private void selectCamera() {
        stopSlide();
        CameraDialog cd = new CameraDialog(GalleryActivity.this);
        cd.callback = this;
        cd.show();
    }

    /**
     * run() is called directly, so the first page change happens at once and later ones every 3500
     * ms through the handler.
     */
    public void startSlide() {
        if (this.miPlaySlide != null)
            this.miPlaySlide.setVisible(false);
        if (this.miStopSlide != null)
            this.miStopSlide.setVisible(true);
        runnable.run();
    }

    private void stopSlide() {
        if (this.miPlaySlide != null)
            this.miPlaySlide.setVisible(true);
        if (this.miStopSlide != null)
            this.miStopSlide.setVisible(false);
        // Removing the pending callback ends the chain, since each run only reposts itself.
        handler.removeCallbacks(runnable);
    }

    public void photoSelected() {
        // Guards against an empty list or a pager index past the list before reading the current
        // bean.
        if (this.photoList.size() == 0 || this.photoList.size() <= pager.getCurrentItem()) {
            return;
        }
        int pos = pager.getCurrentItem();
        PhotoBean photoBean = this.photoList.get(pos);
        int photoID = this.photoList.get(pos).getPhotoID();
        // Mark photo as Not New.
        if (photoBean.getIsNew() == 1)
            Photos.setNew(photoID, false);
        // Admin-only menu items follow the current photo; the save item does for everyone.
        if (this.canAdminCamera) {
            if (this.miRequestHiRes != null)
                this.miRequestHiRes.setVisible(photoBean.getHiRes() == 0);
            if(this.miRequestVideo != null) {
                FPTLog.error("haveVideoIndex:"+photoBean.getHaveVideo());
                this.miRequestVideo.setVisible("Y".equalsIgnoreCase(photoBean.getHaveVideo()));
            }
        }
        if (this.miSave != null)
            this.miSave.setVisible(photoBean.getArchive() == 0);
    }

    public void loadPhotos(int cameraID) {
        // Load list of photos
        photoList = PhotoUtils.getAllPhotoList(cameraID);
        if(photoPosition >= this.photoList.size())
            photoPosition = this.photoList.size()-1;
        else if (photoPosition < 0)
            photoPosition = 0;
        int photoCount=photoList.size();
        // One page view is inflated per photo and appended to views, which PhotoAdapter reads by
        // the same index.
        for (int i=0;i<photoList.size();i++){
            View vPager= LayoutInflater.from(GalleryActivity.this).inflate(R.layout.layout_gallery_pic,null);
            views.add(vPager);
        }
        tvPosition.setText((photoPosition+1)+"");
        tvSum.setText(String.valueOf(photoList.size()));
        // A new adapter makes the pager drop its old pages and build them again from the reloaded
        // list.
        photoAdapter=new PhotoAdapter();
        pager.setAdapter(photoAdapter);
        pager.setCurrentItem(photoPosition);
        Settings.setUserHasTappedToViewFullPhoto(true);
        // Go to the previously shown photo, found by its ID when one was given
        if (this.photoPosition > 0 || this.photoID > 0) {
            if (this.photoID > 0) {
                for (int pos = 0; pos < this.photoList.size(); pos++) {
                    if (this.photoList.get(pos).getPhotoID() == this.photoID)
                        this.photoPosition = pos;
                }
            }
            pager.setCurrentItem(this.photoPosition);
            this.photoPosition = 0;
            this.photoID = 0;
        }
        // Called directly because setting the current item here may not fire onPageSelected; this
        // sets the menu and the new flag for the first page shown.
        photoSelected();
        // The tip needs at least one photo. The double-tap flag is recorded before the tip is
        // shown.
        if (photoCount > 0 && AppUtils.showHowToDoubleTapQuickTip()) {
            Settings.setUserHasDoubleTappedPhoto(true);
            Utilities.showQuickTip(this, getString(R.string.photo_slide_tip));
        }
    }

    public void confirmDownload() {
        // Only offered when a camera is selected.
        if (this.selectedCameraID > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    switch (btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The camera is read from Settings when Yes is tapped, not from
                            // selectedCameraID.
                            DownloadPhotosIntentService.startDownload(GalleryActivity.this, Settings.getSelectedCameraID(), true);
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
            String msg = this.getString(R.string.photo_slide_download_photos);
            // The message text carries a [camera_desc] placeholder, replaced with the selected
            // camera's description.
            msg = msg.replace("[camera_desc]", Settings.getSelectedCameraDesc());
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    public void switchToGridMode() {
        stopSlide();

        Bundle data = new Bundle();
        // The grid fragment gets the current page index so it can open at the same photo; it
        // replaces whatever is in R.id.container.
        data.putInt("PhotoPosition", this.pager.getCurrentItem());
        NewPhotoGridFragment newFragment = new NewPhotoGridFragment();
        newFragment.setArguments(data);

        FragmentManager frgManager = getSupportFragmentManager();
        frgManager.beginTransaction().replace(R.id.container, newFragment)
                .commit();
    }

    public void confirmDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button acts; No simply closes the dialog.
                        deletePhoto();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        builder.setMessage(R.string.photo_slide_delete_photo);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Deletes the current photo's record and reloads, keeping the same index. For example,
     * deleting index 4 of 5 leaves 4 photos, so loadPhotos clamps the index to 3, the new last
     * photo.
     */
    public void deletePhoto() {
        if (this.photoList.size() <= 0)
            return;
        int pos = pager.getCurrentItem();
        int cameraID = this.photoList.get(pos).getCameraID();
        Photos.delete(cameraID, this.photoList.get(pos).getPhotoID());
        this.photoPosition = pos;
        this.loadPhotos(cameraID);
    }

    /**
     * Marks the current photo as saved, then reloads at the same index so the page badge and save
     * item reflect the new archive flag.
     */
    public void savePhoto() {
        if (this.photoList.size() <= 0)
            return;
        int pos = pager.getCurrentItem();
        int cameraID = this.photoList.get(pos).getCameraID();
        Photos.save(this.photoList.get(pos).getPhotoID());
        this.photoPosition = pos;
        this.loadPhotos(cameraID);
    }

    public void confirmRequest() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestHiResPhoto();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        builder.setMessage(this.getString(R.string.photo_slide_request_hi_res));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void confirmVideoRequest() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestPhotoVideo();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        builder.setMessage(this.getString(R.string.photo_slide_request_video));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Sends a one-element ID list for the current photo to WirelessAPI_Task, with the selected
     * camera and its module ID. The toast is shown as soon as the task starts, not when it
     * finishes.
     */
    public void requestHiResPhoto() {
        if (this.photoList.size() <= 0)
            return;
        int pos=pager.getCurrentItem();
        ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
        aPhotoIDs.add(this.photoList.get(pos).getPhotoID());
        WirelessAPI_Task task = new WirelessAPI_Task(GalleryActivity.this, this.selectedCameraID, Cameras.getModuleID(this.selectedCameraID), aPhotoIDs);
        task.execute(WirelessAPI_Task.RequestHiResPhoto);
        Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_request_sent, Toast.LENGTH_LONG).show();
    }

    /**
     * Same flow as requestHiResPhoto, but with the video request command and its own toast text.
     */
    public void requestPhotoVideo() {
        if (this.photoList.size() <= 0)
            return;
        int pos=pager.getCurrentItem();
        ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
        aPhotoIDs.add(this.photoList.get(pos).getPhotoID());
        WirelessAPI_Task task = new WirelessAPI_Task(GalleryActivity.this, this.selectedCameraID, Cameras.getModuleID(this.selectedCameraID), aPhotoIDs);
        task.execute(WirelessAPI_Task.RequestPhotoVideo);
        Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_requestvideo_sent, Toast.LENGTH_LONG).show();
    }

    /**
     * Stops playback on the pages either side of the given position and shows their image again.
     * Bounds on position keep the lookups within the list. Pages are taken from views by adapter
     * position, as PhotoAdapter does, because the pager's child order is not page order.
     */
    private void stopVideoPlay(int position) {
        if (position>0){
            View pre=views.get(position-1);// stop video on the previous page
            if (pre!=null){
                VideoView videoView=pre.findViewById(R.id.pager_video);
                if (videoView!=null){
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                }
                TouchImageView imageView=pre.findViewById(R.id.pager_image);
                if (imageView!=null){
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (position<photoList.size()-1){
            View next=views.get(position+1);// stop video on the next page
            if (next!=null){
                VideoView videoView=next.findViewById(R.id.pager_video);
                if (videoView!=null){
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                }
                TouchImageView imageView=next.findViewById(R.id.pager_image);
                if (imageView!=null){
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class ViewPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            photoSelected();
            stopVideoPlay(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only a user drag enters the dragging state; the slideshow's own setCurrentItem calls
            // do not, so they do not stop it.
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
                stopSlide();
        }
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only for a "New Photo" broadcast about the selected camera, and only when a
            // list is already shown.
            String sBroadcastType = intent.getStringExtra("Broadcast Type");
            if (sBroadcastType.equals("New Photo")) {
                int cameraID = intent.getIntExtra("Camera ID", 0);
                if (cameraID == GalleryActivity.this.selectedCameraID && GalleryActivity.this.photoList.size() > 0) {
                    // The current photo's ID is stored before reloading, because a new photo can
                    // shift indexes; loadPhotos then finds the same photo by ID.
                    photoPosition = pager.getCurrentItem();
                    GalleryActivity.this.photoID = GalleryActivity.this.photoList.get(photoPosition).getPhotoID();
                    GalleryActivity.this.loadPhotos(cameraID);
                }
            }
        }
    }

    private class PhotoAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            // The page count follows photoList, while pages come from views, so the two lists must
            // stay index-aligned.
            return photoList!=null?photoList.size():0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison matches a page to its view.
            return view==o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is removed from the pager only; it stays in views and is added again when
            // the page comes back.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call rebinds the cached view from the bean at the same index: media, click
            // handling and the HD, new and saved badges.
            final View view=views.get(position);
            final PhotoView photoView=view.findViewById(R.id.photo_view);
            photoView.enable();
            final VideoView videoView=view.findViewById(R.id.pager_video);
            ImageView ivNew=view.findViewById(R.id.ivNew);
            ImageView save=view.findViewById(R.id.save);
            ImageView hd=view.findViewById(R.id.ivHD);
            PhotoBean bean=photoList.get(position);
            final int photoID=bean.getPhotoID();
            final int cameraID=bean.getCameraID();
            int fileType=bean.getFileType();
            final boolean isHD=(bean.getHiRes()==1)?true:false;
            boolean newImage=(bean.getIsNew()==1)?true:false;
            boolean saved=(bean.getArchive()==1)?true:false;
            // File type 2 is handled as video. Its image file is loaded as a still, and the video
            // path is set up front. Tapping the still hides it and starts playback in the
            // VideoView, with a MediaController for the controls.
            if(2==fileType){// video
                photoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Glide.with(GalleryActivity.this).load(StorageAccess.getPhotoFileName(bean.getCameraID(),bean.getPhotoID())).into(photoView);
                MediaController mediaController = new MediaController(GalleryActivity.this);
                videoView.setMediaController(mediaController);
                videoView.setVideoPath(StorageAccess.getVideoFileName(cameraID, photoID, false));
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoView.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                        videoView.requestFocus();
                    }
                });
            }else{
                photoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Glide.with(GalleryActivity.this).load(StorageAccess.getPhotoFileName(bean.getCameraID(),bean.getPhotoID())).into(photoView);
            }
            // Each badge shows only when its bean flag equals 1; any other value hides it.
            if(isHD){
                hd.setVisibility(View.VISIBLE);
            }else{
                hd.setVisibility(View.GONE);
            }
            if (newImage){
                ivNew.setVisibility(View.VISIBLE);
            }else{
                ivNew.setVisibility(View.GONE);
            }
            if (saved){
                save.setVisibility(View.VISIBLE);
            }else{
                save.setVisibility(View.GONE);
            }
            container.addView(view);
            return view;
        }
    }

}
