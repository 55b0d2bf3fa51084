/*
 * Shows images fetched from a connected device in a full-screen activity. The integer type picks
 * the source: 0 web cam, 1 screen, 2 remote desktop, 3 clipboard. onCreate reads type, real-time
 * mode and device from the intent or saved state and builds an ImageReader and a RemoteDesktop.
 * onStart calls takeShot, and the reader answers through the imageLoaded callbacks (a Bitmap per
 * frame, or encoded bytes for a single shot) or through cancel. A single shot is kept in buffer,
 * written to a temp file for sharing and can be saved to the gallery. Speaker and mic streaming go
 * through AudioSharing; each toggle is unlocked by a rewarded video that sets isPro. onStop stops
 * streaming and audio, and onDestroy also deletes the temp file.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Audio.AudioSharing;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements ImageReader.IImageReader, so the reader constructed in onCreate calls back into
 * imageLoaded and cancel; those callbacks move their work onto the UI thread before touching
 * views.
 */
public class ImageViewer extends AppCompatActivity implements ImageReader.IImageReader
{

    public static final String TAG = "IMAGEVIEWER";
    /**
     * DEVICE_KEY, TYPE_KEY and REAL_TIME_KEY name both the launch intent extras and the
     * saved-state entries, so the two code paths in onCreate read the same keys.
     */
    public static final String DEVICE_KEY = "device_key";
    public static final String TYPE_KEY = "type_key";
    public static final String REAL_TIME_KEY = "real_time_key";
    /**
     * Used only for saved state; the launch intent never carries a saved flag.
     */
    private static final String IS_SAVED_KEY = "is_saved_key";

    private static final String IMAGE_SAVED_EVENT = "save_image";
    private static final String IMAGE_SHARED_EVENT = "share_image";

    private ImageReader imageReader;
    private ImageView imageView;
    private Device device;
    /**
     * isSaved is true once the current single shot has been written to the gallery. isPro allows
     * exactly one audio toggle after a reward. isSupVisible tracks whether the share submenu is
     * open. goBack is cleared by onSaveInstanceState and checked before every real back
     * navigation.
     */
    private boolean isRealTime, isSaved, isPro, isSpeakerOn, isMicOn, isSupVisible, goBack;

    /**
     * Temp JPEG written by createBmp on every new single shot; it backs the share intent's
     * EXTRA_STREAM.
     */
    private File file;

    private AudioSharing audioSharing;

    /**
     * bitmap holds the latest real-time frame, which saveImage re-encodes. buffer holds the latest
     * single-shot bytes, which saveImage writes unchanged.
     */
    private Bitmap bitmap;
    private byte[] buffer;
    private int type;

    private ShareActionProvider shareActionProvider;

    private Toolbar toolbar;

    private ImageButton showAC;

    private MenuItem speakerItem, micItem;

    /**
     * Audio source index passed to AudioSharing.startSharing. The speaker path uses -1; the mic
     * path uses the index picked in deviceChoose. onStart reuses it to restart audio.
     */
    private int chosenDevice;

    private RemoteDesktop rdp;

    private FirebaseAnalytics firebaseAnalytics;

    private final String
            FIRST_RDP = "first_rdp";

    private final String
            FIRST_REAL_TIME = "first_real_time";

    private final String
            FIRST_ONE_SHOT = "first_one_shot";

    public ImageViewer() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set back to true here because onSaveInstanceState may have cleared it on an earlier
        // instance.
        goBack = true;
        // requestFeature must run before setContentView, so the overlay action bar and the
        // fullscreen flags are applied first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.image_viewer);
        // The rewarded ad is preloaded here so the pro dialog opened from onSoundClick can show it
        // without waiting.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        if (!mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(getString(R.string.admob_reward_video), Helper.buildAdRequest());
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.inflateMenu(R.menu.image_menu);

        // A fresh launch reads the intent. A missing type becomes -1, which every type switch
        // treats like the screen case. A recreation restores the same fields from the bundle
        // instead.
        if (savedInstanceState == null){
            type = getIntent().getIntExtra(TYPE_KEY, -1);
            isRealTime = getIntent().getBooleanExtra(REAL_TIME_KEY, false);
            device = (Device) getIntent().getSerializableExtra(DEVICE_KEY);
        } else {
            restoreInstanceState(savedInstanceState);
        }

        imageView = (ImageView) findViewById(R.id.imageView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        showAC = (ImageButton) findViewById(R.id.acDown);
        final View parentView = (View) showAC.getParent();
        // The strip holding showAC is only used for remote desktop. Its click shows the toolbar
        // and slides the strip down by its own height; hideActionBar slides it back to 0.
        if (type != ImageReader.RDP){
            parentView.setVisibility(View.GONE);
        } else {
            showAC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showActionBar(true);
                    parentView.animate().translationY(parentView.getHeight()).setDuration(500);
                }
            });
        }

        // Without a device nothing can be streamed, so the activity finishes before imageReader
        // and rdp are created. For that reason onStop and onDestroy null-check imageReader.
        if (device == null) {
            finish();
            return;
        }

        // The reader gets the device's IP and the real-time flag before onStart asks it for an
        // image.
        imageReader = new ImageReader(this, device,this);
        imageReader.setIp(device.getIp());
        imageReader.setRealTime(isRealTime);

        // RemoteDesktop gets the same reader plus the hidden key input view, so keyboard and touch
        // input go to the same device.
        rdp = new RemoteDesktop(this, device, imageReader, (EditText) findViewById(R.id.keyView));

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Remote desktop forwards touches; other modes just reveal the toolbar
                if (type == ImageReader.RDP) {
                    return rdp.onTouch(motionEvent);
                }
                showActionBar(true);
                return false;
            }
        });
        // Hiding first and then showing with animate leaves the toolbar visible briefly, then
        // hides it again 5 s later through the posted hide.
        hideActionBar();
        showActionBar(true);

        // Label for analytics: types 0, 2 and 3 have their own name; type 1 and any unknown type
        // keep "Screen".
        String contentName = "Screen";
        switch (type){
            case ImageReader.WEB_CAM:
                contentName = "Web Cam";
                break;
            case ImageReader.RDP:
                contentName = "Screen(RDP)";
                break;
            case ImageReader.CLIPBOARD:
                contentName = "Clipboard";
                break;
        }

        Answers.getInstance().logCustom(new CustomEvent("Stream Media")
                .putCustomAttribute("Source", contentName)
                .putCustomAttribute("Real Time", isRealTime? "On" : "Off")
        );

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        goBack = true;
        // Each start, including a return from onStop, asks for a new image. If audio was on, it
        // restarts on a background thread with the last chosenDevice; for example, an active
        // speaker restarts with -1.
        if (device != null){
            takeShot();
            if (isMicOn || (isSpeakerOn && audioSharing  != null)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        audioSharing.startSharing(chosenDevice);
                    }
                }).start();
            }
        }
    }

    /**
     * Slides the toolbar fully into view. With animate true it also posts a hide 5 s later on a
     * Handler bound to the calling thread's looper. Pending hides are never cancelled, so several
     * calls each schedule their own hide.
     */
    public void showActionBar(boolean animate)
    {
        if (toolbar != null) {
            toolbar.animate().translationY(0).setDuration(500);
        }

        if (animate)
        {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hideActionBar();
                }
            }, 5000);
        }
    }

    @SuppressLint("RestrictedApi")
    public void hideActionBar()
    {
        // While the share submenu is open, isSupVisible keeps the toolbar in place so the menu is
        // not pulled away.
        if (! isSupVisible) {
            if (toolbar != null) {
                toolbar.animate().translationY(-toolbar.getHeight()).setDuration(500);
            }
        }
        // The share listeners are installed on every hide, once onCreateOptionsMenu has created
        // the provider. The target listener logs the chosen app and content name, and returns
        // false so the share still proceeds. The sub-UI listener keeps isSupVisible current.
        if (shareActionProvider != null) {
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    String method = Helper.getIntentName(ImageViewer.this, intent);
                    String contentName = "Screen";
                    switch (type){
                        case ImageReader.WEB_CAM:
                            contentName = "Web Cam";
                            break;
                        case ImageReader.RDP:
                            contentName = "Screen(RDP)";
                            break;
                        case ImageReader.CLIPBOARD:
                            contentName = "Clipboard";
                            break;
                    }

                    Answers.getInstance().logShare(new ShareEvent()
                            .putMethod(method)
                            .putContentName(contentName)
                            .putContentType("Image"));

                    return false;
                }
            });

            shareActionProvider.setSubUiVisibilityListener(new ActionProvider.SubUiVisibilityListener() {
                @Override
                public void onSubUiVisibilityChanged(boolean b) {
                    isSupVisible = b;
                }
            });
        }

        // For remote desktop, the button strip that showAC's click pushed down comes back into
        // view together with the toolbar hiding.
        if (type == ImageReader.RDP){
            View parentView = (View) showAC.getParent();
            if (parentView.getVisibility() == View.INVISIBLE) {
                parentView.setVisibility(View.VISIBLE);
            }
            parentView.animate().translationY(0).setDuration(500);
        }
    }

    /**
     * Logs an analytics event with the source as a string (unknown types log "screen_sharing"),
     * then asks the reader for an image of this type. The result arrives later through imageLoaded
     * or cancel.
     */
    private void takeShot()
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_real_time", isRealTime);
        String type_str;

        switch (type){
            case ImageReader.WEB_CAM:
                type_str = "web_cam";
                break;

            case ImageReader.SCREEN_SHARING:
                type_str = "screen_sharing";
                break;

            case ImageReader.RDP:
                type_str = "remote_desktop";
                break;

            case ImageReader.CLIPBOARD:
                type_str = "clip_board";
                break;
            default:
                type_str = "screen_sharing";
        }

        bundle.putString("type", type_str);

        Helper.logEvent(firebaseAnalytics, "image_share", bundle);

        imageReader.getImage(type);
    }

    @Override
    public void imageLoaded(final Bitmap bitmap)
    {
        // Posting to imageView runs the update on the UI thread. The frame is also stored in
        // bitmap, because that is what saveImage encodes in real-time mode.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
                ImageViewer.this.bitmap = bitmap;

            }
        });
    }

    @Override
    public void imageLoaded(final byte[] bytes, final int off, final int len)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies exactly len bytes starting at off; for example, off 4 and len 100 copy
                // indices 4 to 103. Glide then loads an array that belongs only to this request.
                byte[] payload = Arrays.copyOfRange(bytes, off, len + off);
                Glide.with(getApplicationContext())
                        .load(payload)
                        .listener(new RequestListener<byte[], GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, byte[] data, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure its usual way.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, byte[] data, Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                // A newly displayed shot has not been saved yet, so isSaved drops
                                // to false and onBackPressed will prompt again. The bytes are kept
                                // in buffer and copied to the temp file so the share intent can
                                // point at that file.
                                isSaved = false;
                                buffer = data;
                                createBmp(buffer);
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Helper.getFileUri(ImageViewer.this, file));
                                // shareActionProvider is assigned in onCreateOptionsMenu only when
                                // not in real-time mode, which is the mode that delivers byte
                                // images.
                                shareActionProvider.setShareIntent(shareIntent);
                                // Returning false lets Glide set the drawable into imageView
                                // itself.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        });
    }

    @Override
    public void cancel()
    {
        // The reader has given up. Going back on the UI thread routes through onBackPressed, so an
        // unsaved shot still triggers the save prompt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Real-time mode keeps the speaker and mic items for the toggle methods. Single-shot mode
        // hides interval, audio and resolution items and shows share. Remote desktop additionally
        // shows zoom, keyboard and show-desktop; clipboard hides resolution.
        getMenuInflater().inflate(R.menu.image_menu, menu);

        if (isRealTime){
            speakerItem = menu.findItem(R.id.speaker);
            micItem = menu.findItem(R.id.mic);
        } else {
            MenuItem intervalItem = menu.findItem(R.id.interval);
            intervalItem.setVisible(false);

            MenuItem speaker = menu.findItem(R.id.speaker);
            speaker.setVisible(false);

            MenuItem mic = menu.findItem(R.id.mic);
            mic.setVisible(false);

            MenuItem shareItem = menu.findItem(R.id.share);
            shareItem.setVisible(true);
            // The provider is created only here, and only in single-shot mode; hideActionBar and
            // the Glide callback depend on it.
            shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    return false;
                }
            });

            MenuItem res = menu.findItem(R.id.res);
            res.setVisible(false);

        }

        if (type == ImageReader.RDP){
            MenuItem zoomIn = menu.findItem(R.id.zoomIn);
            MenuItem zoomOut = menu.findItem(R.id.zoomOut);
            MenuItem keyboard = menu.findItem(R.id.keyboard);
            MenuItem showDesktop = menu.findItem(R.id.showDesktop);

            zoomIn.setVisible(true);
            zoomOut.setVisible(true);
            keyboard.setVisible(true);
            showDesktop.setVisible(true);

        } else if (type == ImageReader.CLIPBOARD){
            MenuItem res = menu.findItem(R.id.res);
            res.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case falls through to the superclass call afterwards, including home, which first
        // runs onBackPressed and its save prompt.
        switch (item.getItemId()){
            case R.id.save:
                saveImage();
                break;
            case R.id.speaker:
                onSoundClick(item);
                break;
            case R.id.mic:
                onSoundClick(item);
                break;
            case R.id.keyboard:
                rdp.showKeyboard();
                break;
            case R.id.res:
                imageReader.showResolutions();
                break;
            case R.id.zoomIn:
                rdp.zoomIn();
                break;
            case R.id.zoomOut:
                rdp.zoomOut();
                break;
            case R.id.interval:
                rdp.setInterval();
                break;
            case R.id.showDesktop:
                rdp.showDesktop();
                break;
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Without isPro, opens the pro dialog with the rewarded ad. onRewarded sets isPro and calls
     * this method again with the same item. That second call performs the toggle and clears isPro,
     * so each reward buys exactly one toggle.
     */
    private void onSoundClick(final MenuItem item) {
        RewardedVideoAdListener videoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Loads a fresh ad after one closes so the next toggle has one ready.
                if (!mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.loadAd(getString(R.string.admob_reward_video), Helper.buildAdRequest());
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                isPro = true;
                onSoundClick(item);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        };
        if (!isPro) {

            // The listener is replaced on every call so onRewarded replays the item that was
            // actually tapped.
            mRewardedVideoAd.setRewardedVideoAdListener(videoAdListener);

            if (item.getItemId() != R.id.mic) {
                Helper.showProDialog(this, getString(R.string.image_speaker), "Speaker", getString(R.string.image_speaker_details), mRewardedVideoAd);
            } else {
                Helper.showProDialog(this, getString(R.string.image_mic),"Microphone", getString(R.string.image_mic_details), mRewardedVideoAd);
            }

        } else {
            // Speaker and mic never run together; enabling one first turns the other off. For
            // example, with the mic on, tapping speaker turns the mic off and then the speaker on.
            switch (item.getItemId()) {
                case R.id.speaker:
                    if (isMicOn) {
                        turnMicOff();
                    }
                    if (isSpeakerOn) {
                        turnSpeakerOff();
                    } else {
                        turnSpeakerOn();
                    }
                    break;
                case R.id.mic:
                    if (isSpeakerOn) {
                        turnSpeakerOff();
                    }
                    if (isMicOn) {
                        turnMicOff();
                    } else {
                        turnMicOn();
                    }
                    break;
                case android.R.id.home:
                    Helper.log(Log.DEBUG, TAG, "Hoooooome");
                    break;
            }

            isPro = false;
        }
    }

    /**
     * A new AudioSharing is created on every call, replacing the previous one. Mic mode loads the
     * source list and waits for deviceChoose, which records the index and starts sharing on a
     * background thread. Speaker mode starts at once with -1, also off the UI thread.
     */
    private void startSharingAudio(final boolean a_mic) {
        audioSharing = new AudioSharing(this, new AudioSharing.IAudioSharing() {
            @Override
            public void deviceChoose(final int i) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        chosenDevice = i;
                        audioSharing.startSharing(i);
                    }
                }).start();
            }

            @Override
            public void bufferReceived(byte[] buffer, int offSet, int len) {

            }

            @Override
            public void closed() {

            }
        }, device.getIp());
        if (a_mic) {
            audioSharing.loadSources(AudioSharing.MIC);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    chosenDevice = AudioSharing.RUNNING_AUDIO;
                    audioSharing.startSharing(AudioSharing.RUNNING_AUDIO);
                }
            }).start();
        }
    }

    /**
     * speakerItem and micItem are only assigned in real-time mode, the only mode in which their
     * menu items are visible.
     */
    private void turnSpeakerOn() {
        isSpeakerOn = true;
        speakerItem.setIcon(Helper.getDrawable(this, R.drawable.ic_speaker_on));
        speakerItem.setTitle(R.string.speaker_is_on);
        startSharingAudio(false);
    }

    /**
     * Stopping is skipped when no AudioSharing exists yet, for example when the mic toggle turns
     * an idle speaker off.
     */
    private void turnSpeakerOff() {
        isSpeakerOn = false;
        speakerItem.setIcon(Helper.getDrawable(this, R.drawable.ic_speaker_off));
        speakerItem.setTitle(R.string.speaker_is_off);
        if (audioSharing != null) {
            audioSharing.stopSharing();
        }
    }

    private void turnMicOn() {
        isMicOn = true;
        micItem.setIcon(Helper.getDrawable(this, R.drawable.ic_mic_on));
        micItem.setTitle(R.string.mic_is_on);
        startSharingAudio(true);
    }

    private void turnMicOff() {
        isMicOn = false;
        micItem.setIcon(Helper.getDrawable(this, R.drawable.ic_mic_off));
        micItem.setTitle(R.string.microphone_is_off);
        if (audioSharing != null) {
            audioSharing.stopSharing();
        }
    }


    @Override
    public void onBackPressed()
    {
        if (isSaved || isRealTime || buffer == null)
        {
            if (goBack) {
                super.onBackPressed();
            }
        } else {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ImageViewer.this, SweetAlertDialog.WARNING_TYPE)
                    .setContentText(getString(R.string.if_u_wen_back_u_will_lose_shot))
                    .setConfirmText(getString(R.string.save))
                    .setCancelText(getString(R.string.go_back))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Saves, then turns the same dialog into a success dialog whose only
                            // button dismisses it and goes back. A failed save says so and keeps
                            // both choices.
                            saveImage();
                            if (!isSaved) {
                                sweetAlertDialog.setTitleText(getString(R.string.failed))
                                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                return;
                            }
                            sweetAlertDialog.setTitleText(getString(R.string.saved))
                                    .showContentText(false)
                                    .showCancelButton(false)
                                    .setConfirmText(getString(R.string.go_back))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            if (goBack) {
                                                ImageViewer.super.onBackPressed();
                                            }
                                        }
                                    })
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            if (goBack) {
                                ImageViewer.super.onBackPressed();
                            }
                        }
                    })
                    .setTitleText(getString(R.string.r_u_sure));
            // A tap outside dismisses the dialog and stays on the screen.
            sweetAlertDialog.setCanceledOnTouchOutside(true);
            sweetAlertDialog.show();
        }
    }

    /**
     * Overwrites one fixed-name file in the external storage root on every new shot. Errors are
     * logged and swallowed, so the share intent may then point at an older file or at none.
     */
    private void createBmp(byte[] buffer) {
        try{
            file = new File(Environment.getExternalStorageDirectory(), "bmp.jpeg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buffer);
            fileOutputStream.close();
        }
        catch (FileNotFoundException e) {
            Helper.log(Log.ERROR, "Error", e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the same fixed path that createBmp writes. Any exception is ignored, so onDestroy
     * always continues.
     */
    private void deleteBmp() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "bmp.jpeg");
            if (file.exists()) {
                Helper.log(Log.DEBUG, TAG, "Delete Bmp result: " + file.delete());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a per-source subfolder inside the app folder, for example "Lazy WebCams" for type 0.
     * Types 1 and 2 share "Lazy ScreenShots", and an unknown type gives "Lazy s". Files are named
     * by current millis. Failures are swallowed, yet the analytics event below is always logged.
     */
    private void saveImage()
    {
        try {
            Helper.logEvent(firebaseAnalytics, "shot_save", null);

            String type_str = "";
            switch (type) {
                case ImageReader.WEB_CAM:
                    type_str = "WebCam";
                    break;

                case ImageReader.SCREEN_SHARING:
                    type_str = "ScreenShot";
                    break;

                case ImageReader.RDP:
                    type_str = "ScreenShot";
                    break;

                case ImageReader.CLIPBOARD:
                    type_str = "ClipBoard";
                    break;
            }

            File coreDir = new File(Environment.getExternalStorageDirectory() + "/Lazy Mouse");
            if (!coreDir.exists()) {
                Helper.log(Log.DEBUG, TAG, "Create Lazy Mouse folder result: " + coreDir.mkdirs());
            }

            File shareDir = new File( coreDir + "/Lazy " + type_str + "s");
            if (!shareDir.exists()) {
                Helper.log(Log.DEBUG, TAG, "Create Lazy Mouse sub folder result: " + shareDir.mkdirs());
            }

            File image = new File(shareDir, System.currentTimeMillis() + ".jpeg");
            String savedImagePath;
            // Real-time frames exist only as a Bitmap, so they are re-encoded as JPEG at quality
            // 100. Single shots already hold encoded bytes, which are written unchanged.
            if (isRealTime)
            {
                if (bitmap != null)
                {
                    FileOutputStream out = new FileOutputStream(image);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    savedImagePath = image.getAbsolutePath();
                    addImageToGallery(this, savedImagePath, "Lazy Mouse", type_str);

                    Toast.makeText(this, getString(R.string.image_saved) + image.getAbsolutePath(),
                            Toast.LENGTH_LONG).show();

                    Helper.log(Log.DEBUG, TAG, "Image Saved");
                    isSaved = true;

                }
            }
            else if (buffer != null)
            {
                FileOutputStream out = new FileOutputStream(image);
                out.write(buffer);
                out.close();

                savedImagePath = image.getAbsolutePath();
                addImageToGallery(this, savedImagePath, "Lazy Mouse", type_str);

                Toast.makeText(this, getString(R.string.image_saved) + image.getAbsolutePath(),
                        Toast.LENGTH_LONG).show();
                isSaved = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        String contentName = "Screen";
        switch (type){
            case ImageReader.WEB_CAM:
                contentName = "Web Cam";
                break;
            case ImageReader.RDP:
                contentName = "Screen(RDP)";
                break;
            case ImageReader.CLIPBOARD:
                contentName = "Clipboard";
                break;
        }

        Answers.getInstance().logCustom(new CustomEvent("Take Shot")
                .putCustomAttribute("From Shortcut", "No")
                .putCustomAttribute("Return to another app", "No")
                .putCustomAttribute("Source", contentName)
                .putCustomAttribute("Real Time", isRealTime? "On" : "Off")
        );
    }

    /**
     * Inserts a MediaStore row whose "_data" column points at the file just written. The fixed
     * title and the source description make it visible to gallery apps. Returns the new content
     * Uri from insert.
     */
    public static Uri addImageToGallery(Context context, String filePath, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put("_data", filePath);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onStop()
    {
        // Streaming and audio stop whenever the activity leaves the screen; onStart requests a new
        // image and restarts audio when it comes back.
        if (imageReader != null) {
            imageReader.stopStreaming();
        }
        if (audioSharing != null) {
            audioSharing.stopSharing();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the rewarded ad, stops streaming and audio again, and removes the temp file.
        // Exceptions are ignored so super.onDestroy always runs.
        mRewardedVideoAd.destroy(this);
        Helper.log(Log.DEBUG, TAG, "OnDestroy");
        try {
            if (imageReader != null) {
                imageReader.stopStreaming();
            }
            if (audioSharing != null){
                audioSharing.stopSharing();
            }
            deleteBmp();

        } catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The rewarded ad follows the activity's resume and pause so it is paused while the screen
        // is hidden.
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clears goBack so no back navigation runs after state is saved. Only device, type and the
        // two flags are stored. buffer and bitmap are not, so after recreation buffer is null and
        // back no longer prompts.
        goBack = false;
        outState.putSerializable(DEVICE_KEY, device);
        outState.putBoolean(IS_SAVED_KEY, isSaved);
        outState.putBoolean(REAL_TIME_KEY, isRealTime);
        outState.putInt(TYPE_KEY, type);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the same keys onSaveInstanceState writes; a missing type restores as 0.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        device = (Device) savedInstanceState.getSerializable(DEVICE_KEY);
        isRealTime = savedInstanceState.getBoolean(REAL_TIME_KEY);
        type = savedInstanceState.getInt(TYPE_KEY);
        isSaved = savedInstanceState.getBoolean(IS_SAVED_KEY);
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public void onRemoveWaterMark(View view) {

    }
}
