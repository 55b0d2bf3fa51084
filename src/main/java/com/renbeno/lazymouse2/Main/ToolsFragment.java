/*
 * Shows one group of remote-control tool tiles in a grid and turns a tap on a tile into an action
 * against the connected computer. The tag in the fragment's arguments picks the tile set. A tap
 * first passes a pro check and a connection check, then opens an activity, a service, a controller
 * bottom sheet or an ad, and may finally show a rate-limited interstitial. Connecting goes through
 * the scanner activity, whose result builds a Device, hands it to MainActivity and can reopen a
 * tool the user asked for before connecting. The static afterConnectTag/afterConnectTitle pair,
 * the between-tools ad and its timestamp are shared by every instance.
 */
package com.renbeno.lazymouse2.Main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Audio.AudioService;
import com.renbeno.lazymouse2.Tools.Audio.AudioSharing;
import com.renbeno.lazymouse2.Tools.Clipboard.Clipboard;
import com.renbeno.lazymouse2.Tools.Controllers.Controller;
import com.renbeno.lazymouse2.Tools.Controllers.MediaPlayer;
import com.renbeno.lazymouse2.Tools.Controllers.Power;
import com.renbeno.lazymouse2.Tools.Controllers.PowerPoint;
import com.renbeno.lazymouse2.Tools.Controllers.WebBrowser;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadActivity;
import com.renbeno.lazymouse2.Tools.Image.CaptureDialogActivity;
import com.renbeno.lazymouse2.Tools.Image.ImageReader;
import com.renbeno.lazymouse2.Tools.Image.ImageViewer;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds one tile group. The host must be MainActivity, because taps and scan results
 * cast the context to it.
 */
public class ToolsFragment extends Fragment implements ToolsAdapter.OnClickListener {
    /**
     * Tag values for the arguments bundle. Each one selects a fixed tile list in addTools.
     */
    public static final String MAIN_TOOLS_1 = "main_tools_1";
    public static final String MAIN_TOOLS_2 = "main_tools_2";
    public static final String MINI_TOOLS = "mini_tools";
    public static final String MOUSE_TOOLS = "mouse_tools";

    /**
     * Bundle keys shared by createInstance, onSaveInstanceState and setData. DEVICE_KEY is also
     * the extra name under which the device goes to launched activities and comes back from the
     * scanner.
     */
    private static final String DEVICE_KEY = "device_key";
    private static final String TAG_KEY = "tag_key";
    private static final String COL_NUM_KEY = "col_count_key";
    private static final String IS_MAIN_LAYOUT = "is_main_layout";

    private static final String TAG = "MAc";
    /**
     * Static and shared across instances. In this code it is only ever reset to none when an
     * audio, keyboard or recording tool opens.
     */
    private static RewardedPro rePro = RewardedPro.none;
    /**
     * Epoch millis used by shouldShowAd. The between-tools ad's open callback and every
     * shouldShowAd call overwrite it. It starts at 0, so the first check always passes.
     */
    private static long lastAdTime;
    /**
     * Static, so the first instance to create a view builds it and every other instance reuses it.
     */
    private static InterstitialAd betweenToolsAd;
    /**
     * Reassigned on each onCreateView, so it holds whichever instance created a view last.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Null until a device arrives from arguments, saved state or setDevice. Tools that need a
     * connection ask the user to connect while it is null.
     */
    private Device device;
    /**
     * Holds ToolsAdapter.Tool tiles and possibly a Helper.NativeAd. The adapter shares this list,
     * so every change must be followed by a notify call.
     */
    private List<Object> tools;
    private String tag;
    private int colNum;
    private boolean isMainLayout;
    private ToolsAdapter adapter;
    /**
     * Set in onAttach, so it is available in onCreateView, where it is already used for the
     * rewarded ad before the view is built.
     */
    private Context context;
    private RewardedVideoAd mRewardedVideoAd;
    private InterstitialAd featuresAppsAd;
    private RecyclerView recyclerView;
    // Set while the scanner that connect started is open, so it is started once until its result
    private boolean isConnecting;

    /**
     * Static pending tool. While afterConnectTag is non-null, the MAIN_TOOLS_1 instance starts the
     * scanner. After a successful scan, onClick opens that tool and onActivityResult clears both
     * fields.
     */
    public static String afterConnectTag, afterConnectTitle;


    //constructors
    public ToolsFragment() {
    }

    /**
     * Writes all four values under the same keys that setData reads back. Arguments and saved
     * state therefore restore the same way.
     */
    private static void fillBundle(Device d, String tag,int colNum, boolean isMainLayout, Bundle bundle) {
        bundle.putSerializable(DEVICE_KEY, d);
        bundle.putString(TAG_KEY, tag);
        bundle.putInt(COL_NUM_KEY, colNum);
        bundle.putBoolean(IS_MAIN_LAYOUT, isMainLayout);
    }

    /**
     * Preferred way to build the fragment, because the values go into the arguments and survive
     * recreation.
     */
    public static ToolsFragment createInstance(Device d, String tag, int colNum, boolean isMainLayout) {
        ToolsFragment f = new ToolsFragment();
        Bundle b = new Bundle();
        fillBundle(d, tag,colNum, isMainLayout, b);
        f.setArguments(b);
        return f;
    }

    public void setDevice(Device device) {
        Log.d(TAG, "Setting device " + device);
        this.device = device;
    }

    /**
     * Plain request with no targeting extras, used to load and reload both interstitials.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    /**
     * Restores data first, then builds the adapter, fills the tiles, prepares the interstitials
     * and starts a pending connect. The adapter must exist before addTools, because addTools
     * notifies it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tools, container, false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());

        // The rewarded ad is bound to the host context and loaded only if it is not already
        // loaded. It is forwarded to the pro dialog in onClick.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        if (!mRewardedVideoAd.isLoaded())
            mRewardedVideoAd.loadAd(getString(R.string.admob_reward_video), Helper.buildAdRequest());


        // Saved state wins over the original arguments, so a device or settings saved at pause
        // time are used after recreation.
        if (savedInstanceState != null) {
            Helper.log(Log.DEBUG, TAG, "Setting tools Fragment data from savedBundle");
            setData(savedInstanceState);
        } else if (getArguments() != null) {
            Helper.log(Log.DEBUG, TAG, "Setting tools Fragment data from args");
            setData(getArguments());
        } else {
            // With neither bundle present, no view is created and tools, adapter and tag stay
            // unset.
            return null;
        }

        recyclerView = v.findViewById(R.id.toolsView);
        // A fresh list on every view creation, so recreating the view rebuilds the tiles instead
        // of appending duplicates.
        tools = new ArrayList<>();
        adapter = new ToolsAdapter(context, this, tools, isMainLayout);
        // The grid column count comes from colNum. If the bundle lacked the key, getInt gives 0.
        Helper.NpaGridLayoutManager layoutManager = new Helper.NpaGridLayoutManager(context, colNum);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        addTools();

        // Only MAIN_TOOLS_1 carries the feature_apps_tag tile, so only that group builds this ad.
        // Because the field belongs to the instance, the null check only avoids rebuilding it when
        // the same instance recreates its view.
        if (featuresAppsAd == null && tag.equals(MAIN_TOOLS_1)) {
            featuresAppsAd = new InterstitialAd(inflater.getContext());
            featuresAppsAd.setAdUnitId(getString(R.string.feature_apps_admob_ad));
            featuresAppsAd.loadAd(getAdRequest());
            featuresAppsAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloading on close means the next tap on the featured-apps tile can find a
                    // loaded ad.
                    featuresAppsAd.loadAd(getAdRequest());
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        }

        // Built at most once per process, because the field is static.
        if (betweenToolsAd == null) {
            betweenToolsAd = new InterstitialAd(inflater.getContext());
            betweenToolsAd.setAdUnitId(getString(R.string.between_tools_ad));
            betweenToolsAd.loadAd(getAdRequest());
            betweenToolsAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    betweenToolsAd.loadAd(getAdRequest());
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Opening the ad restarts the two-minute window that shouldShowAd checks.
                    lastAdTime = System.currentTimeMillis();
                }
            });
        }

        // A tool chosen before connecting starts the scanner here. connect itself limits this to
        // MAIN_TOOLS_1 and to one scanner at a time.
        if (afterConnectTag != null) {
            connect();
        }
        return v;
    }

    /**
     * tag, colNum and isMainLayout are always overwritten. The device is replaced only when the
     * bundle holds one, so a null saved device keeps whatever setDevice stored.
     */
    private void setData(Bundle bundle) {
        Device d = (Device) bundle.getSerializable(DEVICE_KEY);
        if (d != null)
            device = d;

        tag = bundle.getString(TAG_KEY);
        colNum=bundle.getInt(COL_NUM_KEY);
        isMainLayout=bundle.getBoolean(IS_MAIN_LAYOUT);
    }

    /**
     * Second trigger for a pending connect, so it also fires when the fragment returns to the
     * foreground without recreating its view. isConnecting stops this and onCreateView from both
     * opening the scanner.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (afterConnectTag != null && tag.equals(MAIN_TOOLS_1))
            connect();
    }

    /**
     * Acts only on the MAIN_TOOLS_1 instance, and only if its first tile is the scanner tile;
     * addTools puts that tile at index 0. isConnecting is set before the tap is simulated, and
     * only onActivityResult clears it.
     */
    public void connect() {
        if (tag.equals(MAIN_TOOLS_1) && !isConnecting) {
            if (tools.size() >= 1) {
                Object o = tools.get(0);
                if (o instanceof ToolsAdapter.Tool) {
                    ToolsAdapter.Tool t = (ToolsAdapter.Tool) o;
                    if (t.getTag().equals("scanner_tag")) {
                        isConnecting = true;
                        onClick(t, 0);
                    }
                }
            }
        }
    }

    /**
     * The rewarded ad gets the host's resume, pause and destroy events along with the fragment's
     * own.
     */
    @Override
    public void onResume() {
        mRewardedVideoAd.resume(context);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(context);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(context);
        super.onDestroy();
    }

    /**
     * Requests one StartApp native ad with a 100x100 image and no automatic bitmap download. On
     * success it appends the ad as the last grid item and notifies just that insertion. On failure
     * nothing is added.
     */
    private void addNativeAd() {
        final StartAppNativeAd startAppNativeAd = new StartAppNativeAd(context);
        startAppNativeAd.loadAd(new NativeAdPreferences()
                .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE100X100)
                .setAdsNumber(1)
                .setAutoBitmapDownload(false), new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                List<NativeAdDetails> ads = startAppNativeAd.getNativeAds();
                // Only the first returned ad is used, and an empty or null result leaves the grid
                // unchanged.
                if (ads != null && ads.size() > 0) {
                    tools.add(new Helper.NativeAd(ads.get(0)));
                    adapter.notifyItemInserted(tools.size() - 1);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {

            }
        });
    }

    /**
     * Builds the fixed tile list for the tag. An unmatched tag adds nothing, and the adapter is
     * still notified. Each tile tag must match a case in onClick or it falls through to
     * ToolActivity.
     */
    private void addTools() {
        switch (tag) {
            case MAIN_TOOLS_1: {
                // Must stay first, because connect looks for the scanner tile at index 0.
                tools.add(new ToolsAdapter.Tool(getString(R.string.connect), "scanner_tag", R.mipmap.ic_connect, false));
                tools.add(new ToolsAdapter.Tool(getString(R.string.mouse), "mouse_tag", R.mipmap.ic_mouse, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.file_explorer), "file_tag", R.mipmap.ic_file, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.remote_desktop), "rdp_tag", R.mipmap.ic_rdp, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.audio_sharing), "audio_tag", getString(R.string.audio_details), R.mipmap.ic_audio, true, false, false));
                tools.add(new ToolsAdapter.Tool(getString(R.string.featuerd_apps), "feature_apps_tag", "", R.mipmap.ic_feature, false, true, false));
                break;
            }
            case MAIN_TOOLS_2: {
                tools.add(new ToolsAdapter.Tool(getString(R.string.screen_sharing), "screen_sharing_tag", R.mipmap.ic_screen_sharing, false));
                tools.add(new ToolsAdapter.Tool(getString(R.string.camera), "camera_tag", R.mipmap.ic_camera, false));
                tools.add(new ToolsAdapter.Tool(getString(R.string.task_manger), "task_manger_tag", R.mipmap.ic_task_manger, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.keyboard_simulator), "full_keyboard_tag", getString(R.string.keyboard_details), R.mipmap.ic_full_keyboard, true, false, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.clipboard), "clipboard", R.mipmap.ic_clipboard, true));
                break;
            }
            case MINI_TOOLS: {
                tools.add(new ToolsAdapter.Tool(getString(R.string.download_files), "file_download_tag", R.mipmap.download_shortcut, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.upload_files), "file_upload_tag", R.mipmap.upload_shortcut, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.capture_screen), "capture_screen", R.mipmap.capture_screen, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.capture_camera), "capture_camera", R.mipmap.capture_camera, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.record_speaker), "record_speaker", getString(R.string.record_details), R.mipmap.record_speaker, true, true, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.record_mic), "record_mic", getString(R.string.record_mic_details), R.mipmap.record_mic, true, false, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.power_point), "power_point_controller", R.mipmap.power_point, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.web_browser), "web_browser_controller", R.mipmap.web_browser, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.media), "media_controller", R.mipmap.media, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.power), "power_controller", R.mipmap.power, true));
                break;
            }
            case MOUSE_TOOLS: {
                tools.add(new ToolsAdapter.Tool(getString(R.string.keyboard_simulator), "full_keyboard_tag", getString(R.string.keyboard_details), R.mipmap.ic_full_keyboard, true, false, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.clipboard), "clipboard", R.mipmap.ic_clipboard, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.power_point), "power_point_controller", R.mipmap.power_point, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.web_browser), "web_browser_controller", R.mipmap.web_browser, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.media), "media_controller", R.mipmap.media, true));
                tools.add(new ToolsAdapter.Tool(getString(R.string.power), "power_controller", R.mipmap.power, true));
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Gates run in this order: the pro dialog (this returns even when connected), then the
     * connection prompt, then the analytics event, then the per-tag action, then the between-tools
     * ad. For example, a tap on clipboard with no device and needConnection true only asks the
     * user to connect, and no event is logged.
     */
    public void onClick(String tag, String title,String details, boolean needConnection, boolean isPro) {
        if (isPro) {
            Helper.showProDialog(context, title,tag,details, mRewardedVideoAd);
            return;
        }

        if (device == null && needConnection) {
            Helper.log(Log.DEBUG, TAG, "Asking user for connecting");
            // The cast requires the hosting activity to be MainActivity.
            Helper.askUserToConnect(context, (MainActivity) context, tag, title);
            return;
        }

        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putString("title",title);
        Helper.logEvent(firebaseAnalytics, "tool_open", b);

        switch (tag) {
            case "scanner_tag": {
                Intent i = new Intent(context, ScannerActivity.class);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult under REQUEST_CODE. The return skips the between-tools ad.
                startActivityForResult(i, ScannerActivity.REQUEST_CODE);
                return;
            }
            case "capture_screen": {
                Intent i = new Intent(context, CaptureDialogActivity.class);
                i.putExtra(DEVICE_KEY, device);
                // Both capture tools open the same dialog activity and differ only in the
                // ImageReader type passed as type_key.
                i.putExtra("type_key", ImageReader.SCREEN_SHARING);
                startActivity(i);
                break;
            }
            case "capture_camera": {
                Intent i = new Intent(context, CaptureDialogActivity.class);
                i.putExtra(DEVICE_KEY, device);
                i.putExtra("type_key", ImageReader.WEB_CAM);
                startActivity(i);
                break;
            }
            case "rdp_tag": {
                Intent i = new Intent(context, ImageViewer.class);
                i.putExtra(DEVICE_KEY, device);
                i.putExtra("type_key", ImageReader.RDP);
                // Unlike the captures, the remote desktop viewer gets the real-time flag.
                i.putExtra("real_time_key", true);
                startActivity(i);
                break;
            }
            case "file_upload_tag": {
                Intent i = new Intent(context, UploadActivity.class);
                i.putExtra(DEVICE_KEY, device);
                startActivity(i);
                break;
            }
            case "web_browser_controller":
            case "media_controller":
            case "power_point_controller":
            case "power_controller": {
                // All four controller tags share one bottom sheet builder, which picks the
                // controller by tag.
                showControllerSheet(title, tag);
                break;
            }
            case "feature_apps_tag": {
                // MainActivity.isStartApp chooses the ad network. The AdMob path shows the ad only
                // if it is already loaded; otherwise it just logs.
                if (!MainActivity.isStartApp && featuresAppsAd.isLoaded()) {
                    featuresAppsAd.show();
                } else if (MainActivity.isStartApp) {
                    // Automatic StartApp interstitials are off while the offerwall is shown. Every
                    // display callback turns them back on, whatever the outcome.
                    StartAppAd.disableAutoInterstitial();
                    StartAppAd s=new StartAppAd(context);
                    s.loadAd(StartAppAd.AdMode.OFFERWALL);
                    s.showAd("featured_apps", new AdDisplayListener() {
                        @Override
                        public void adHidden(Ad ad) {
                            StartAppAd.enableAutoInterstitial();
                        }

                        @Override
                        public void adDisplayed(Ad ad) {
                            StartAppAd.enableAutoInterstitial();
                        }

                        @Override
                        public void adClicked(Ad ad) {
                            StartAppAd.enableAutoInterstitial();
                        }

                        @Override
                        public void adNotDisplayed(Ad ad) {
                            StartAppAd.enableAutoInterstitial();
                        }
                    });
                } else {
                    Helper.log(Log.DEBUG, TAG, "InterstitialAd is not loaded");
                }
                break;
            }
            case "record_speaker": {
                rePro = RewardedPro.none;
                // The AudioSharing instance gets empty callbacks here. Recording starts from the
                // service intent below, which carries the device IP, the running-audio type and
                // the record flag.
                new AudioSharing(context, new AudioSharing.IAudioSharing() {

                    @Override
                    public void deviceChoose(int position) {
                    }

                    @Override
                    public void bufferReceived(byte[] buffer, int offset, int length) {

                    }

                    @Override
                    public void closed() {

                    }
                }, device.getIp());
                Intent i = new Intent(context, AudioService.class);
                // device is dereferenced without a check, so this branch depends on the connection
                // gate above having passed.
                i.putExtra("ip_key", device.getIp());
                i.putExtra("type_key", AudioSharing.RUNNING_AUDIO);
                i.putExtra("record_key", true);
                context.startService(i);

                AudioSharing.showTips(context);
                break;
            }
            case "record_mic": {
                rePro = RewardedPro.none;
                // Unlike speaker recording, the service starts only inside deviceChoose, after
                // loadSources(MIC) lets the user pick an input. The chosen position becomes the
                // service's type_key.
                new AudioSharing(context, new AudioSharing.IAudioSharing() {
                    @Override
                    public void bufferReceived(byte[] buffer, int offset, int length) {

                    }

                    @Override
                    public void deviceChoose(int position) {
                        Intent i = new Intent(context, AudioService.class);
                        i.putExtra("ip_key", device.getIp());
                        i.putExtra("type_key", position);
                        i.putExtra("record_key", true);
                        context.startService(i);

                        AudioSharing.showTips(context);
                    }

                    @Override
                    public void closed() {

                    }
                }, device.getIp()).loadSources(AudioSharing.MIC);
                break;
            }
            case "clipboard": {
                new Clipboard(context, device).getClipboard();
                break;
            }
            // Every other tag, for example mouse_tag, file_tag, task_manger_tag or camera_tag,
            // opens ToolActivity, which receives the device, tag and title.
            default: {
                if (tag.equals("audio_tag") || tag.equals("full_keyboard_tag"))
                    rePro = RewardedPro.none;

                Intent i = new Intent(context, ToolActivity.class);
                i.putExtra(DEVICE_KEY, device);
                i.putExtra("tool_tag_key", tag);
                i.putExtra("tool_title_key", title);
                startActivity(i);
                break;
            }
        }
        // This check only runs in AdMob mode. shouldShowAd is evaluated before the null and loaded
        // checks and always moves lastAdTime. Worked example: a tap at 0 s shows the ad, a tap at
        // 60 s fails (60 s < 120 s) and resets the mark to 60 s, and the next tap passes only at
        // 180 s or later.
        if (!MainActivity.isStartApp && shouldShowAd() && betweenToolsAd != null && betweenToolsAd.isLoaded())
            betweenToolsAd.show();
    }

    @Override
    public void onClick(ToolsAdapter.Tool t, int position) {
        onClick(t.getTag(), t.getTitle(), t.getDetails(),t.isDeviceRequired(), t.isPro());
    }

    /**
     * Maps the tag to a Controller bound to the device IP, plus an analytics label, icon tint and
     * menu. An unknown tag leaves c null, so the event is logged with an empty label and no sheet
     * opens.
     */
    private void showControllerSheet(String title, String tag) {
        Controller c = null;
        String toSend = "";
        int color = -1;
        int menu = -1;
        switch (tag) {
            case "media_controller": {
                c = new MediaPlayer(device.getIp());
                toSend = "Media";
                color = R.color.media_sheet;
                menu = R.menu.media_menu;
                break;
            }
            case "power_point_controller": {
                c = new PowerPoint(device.getIp());
                toSend = "Power Point";
                color = R.color.power_point_sheet;
                menu = R.menu.power_point_menu;
                break;
            }
            case "power_controller": {
                c = new Power(device.getIp());
                toSend = "Power";
                color = R.color.power_sheet;
                menu = R.menu.power_menu;
                break;
            }
            case "web_browser_controller": {
                c = new WebBrowser(device.getIp());
                toSend = "Web Browser";
                color = R.color.web_sheet;
                menu = R.menu.web_browser;
                break;
            }
        }

        Answers.getInstance().logCustom(new CustomEvent("Open Controller")
                .putCustomAttribute("Controller", toSend));


        // The controller is started before the sheet appears and stopped when the sheet is
        // dismissed, so its lifetime matches the sheet's. Each tapped menu item is passed to it.
        if (c != null) {
            c.start();
            // A final copy is needed because c is reassigned above, and the anonymous listeners
            // can only capture effectively final locals.
            final Controller finalC = c;
            BottomSheetMenuDialog items = new BottomSheetBuilder(context)
                    .setMode(1)
                    .setIconTintColorResource(color)
                    .setItemTextColor(Color.BLACK)
                    .setMenu(menu)
                    .createDialog();

            items.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finalC.stop();
                }
            });

            items.setBottomSheetItemClickListener(new BottomSheetItemClickListener() {
                @Override
                public void onBottomSheetItemClick(MenuItem item) {
                    finalC.itemSelected(item);
                }
            });
            items.show();
        }
    }

    /**
     * Handles only the scanner result. The local device shadows the field, which is not assigned
     * here; the built device goes to MainActivity instead. Whatever the outcome, the pending tool
     * and isConnecting are cleared at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScannerActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Device device;

                Helper.log(Log.DEBUG, TAG, "Connection Action: " + data.getAction());

                Bundle bundle = new Bundle();

                switch (data.getAction()) {
                    case "device_id_action": {
                        device = null;

                        // A missing id extra gives -1, which is then used as the _id query value.
                        long deviceId = data.getLongExtra("device_id_key", -1);
                        LazyMouseDatabaseHelper helper = new LazyMouseDatabaseHelper(context);
                        Cursor cursor = helper.getReadableDatabase().query("DEVICE",
                                LazyMouseDatabaseHelper.ALL_COLUMNS, "_id = ?",
                                new String[]{"" + deviceId}, null, null, null, null);
                        // Only the first matching row is read. With no row the device stays null,
                        // and only the clearing at the end runs.
                        if (cursor.moveToFirst()) {
                            String hostname = cursor.getString(cursor.getColumnIndex("HOST_NAME"));
                            String ip = cursor.getString(cursor.getColumnIndex("IP"));
                            String screenSize = cursor.getString(cursor.getColumnIndex("SCREEN_SIZE"));
                            String desktopWallpaperPath = cursor.getString(cursor.getColumnIndex("WALLPAPER_PATH"));
                            String screenDpi = cursor.getString(cursor.getColumnIndex("SCREEN_DPI"));
                            String serverVersion = cursor.getString(cursor.getColumnIndex("SERVER_VERSION"));
                            String minVersion = cursor.getString(cursor.getColumnIndex("MIN_ANDROID_VERSION"));
                            int security = cursor.getInt(cursor.getColumnIndex("SECURITY_OPTION"));

                            device = new Device(hostname, ip);
                            device.setScreenDpi(Device.LazyPoint.fromString(screenDpi));
                            device.setScreenSize(Device.LazyPoint.fromString(screenSize));
                            device.setDesktopWallpaperPath(desktopWallpaperPath);
                            device.setServerVersion(serverVersion);
                            device.setMinAndroidVersion(minVersion);
                            device.setId(deviceId);
                            device.setSecurityOption(security);
                            Helper.log(Log.DEBUG, TAG, "Connection build with: " + hostname);
                            bundle.putString("device_type", "saved device");

                            Helper.log(Log.DEBUG, TAG, "Building connect with saved Device");
                        }
                        cursor.close();
                        helper.close();
                        break;
                    }
                    case "device_action":
                    default: {
                        // Any action other than device_id_action, including none, expects a
                        // serialized Device in the extras. It gets id -1 instead of a database row
                        // id.
                        device = (Device) data.getSerializableExtra(DEVICE_KEY);
                        device.setId(-1L);
                        bundle.putString("device_type", "normal device");
                        Helper.log(Log.DEBUG, TAG, "Building connect with normal Device");
                        break;
                    }
                }

                if (device != null) {
                    String loginMethod;
                    // Any security option other than PIN code or ask-before-connect is labelled
                    // open in the analytics event.
                    switch (device.getSecurityOption()) {
                        case Device.PIN_CODE:
                            loginMethod = "pin_code";
                            break;
                        case Device.ASK_BEFORE_CONNECT:
                            loginMethod = "ask_before_connect";
                            break;

                        default:
                            loginMethod = "open";
                    }
                    bundle.putString("login_method", loginMethod);
                    Helper.log(Log.INFO, TAG, "Device security method: " + loginMethod);
                    Helper.logEvent(firebaseAnalytics, "connection_build", bundle);
                    // Before the device is handed over, an update check runs against the server
                    // and minimum app versions.
                    Helper.requestUpdateIfNeeded(context, device.getIp(), device.getServerVersion(), device.getMinAndroidVersion());
                    Helper.log(Log.DEBUG, TAG, "Connection built successfully");
                    ((MainActivity) context).setDevice(device);
                    ((MainActivity) context).getDesktopWallpaper();

                    if (afterConnectTag != null && afterConnectTitle != null) {
                        // Reopens the tool chosen before connecting. needConnection and isPro are
                        // passed as false, so neither gate runs again, and the details are empty.
                        onClick(afterConnectTag, afterConnectTitle,"", false, false);
                    }
                }
            } else {
                Helper.log(Log.INFO, TAG, "Connection failed");
            }
        } else {
            Helper.log(Log.INFO, TAG, "Connection failed");
        }
        // Clearing here, not only on success, keeps a cancelled or failed scan from retrying on
        // every onStart.
        afterConnectTag = null;
        afterConnectTitle = null;
        isConnecting = false;
    }

    /**
     * Both overloads store the host, so context is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;

    }

    /**
     * Uses the same keys as the arguments, so onCreateView after recreation restores the current
     * device and layout settings from here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fillBundle(device, tag,colNum, isMainLayout, outState);
        Helper.log(Log.DEBUG, TAG, "Setting saved bundle");
    }

    /**
     * Public and static, so any caller shares the same window. Every call, true or false, moves
     * the timestamp to now.
     */
    public static boolean shouldShowAd() {
        // at most one ad every two minutes
        boolean result = System.currentTimeMillis() - lastAdTime >= 120000L;
        lastAdTime = System.currentTimeMillis();
        return result;
    }

    private enum RewardedPro {
        none, audio, keyboard, recordAudio, recordMic
    }
}
