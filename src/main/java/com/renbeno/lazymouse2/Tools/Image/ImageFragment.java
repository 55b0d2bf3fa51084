/*
 * Lists the saved image files for the current capture type and mixes ads into the list. readShots
 * scans a folder under external storage on a background thread: the screenshot folder for
 * SCREEN_SHARING, the webcam folder for every other type. It sorts the files newest first and
 * posts them to the main thread, where the shared items list is replaced and generateAds inserts
 * ad entries; an empty or missing folder shows the empty layout and the first fab instead. Either
 * fab opens an options dialog that starts ImageViewer, or asks the user to connect when no device
 * is known. Adapter callbacks open, share or delete a file, and readShots runs on every onStart,
 * on swipe refresh and after deleting the last entry.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.startapp.android.publish.ads.banner.Mrec;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageFragment extends ToolActivity.ToolFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ShotsAdapter.Listener {
    private static final String TAG = "ImageFragment";
    private static final String TYPE_KEY = "type_key";
    /**
     * One ad slot per 20 list items.
     */
    private static final int ITEMS_PER_AD = 20;
    /**
     * Restored here from saved state. It picks the folder, the dialog icon, the extras for
     * ImageViewer and the analytics labels.
     */
    public int type;
    private FloatingActionButton fab, fab2;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout fabLayout;
    private ProgressWheel progressWheel;
    private ShotsAdapter adapter;
    /**
     * Shared with the adapter. It holds File entries plus ad views (AdView or Mrec), so positions
     * shift as ads are inserted.
     */
    private List<Object> items;
    private Device device;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * AdMob views created by generateAds and loaded one after another by loadAd.
     */
    private List<View> adViews;
    private Context context;
    private Banner3D banner3D;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        adView = (AdView) view.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        banner3D = (Banner3D) view.findViewById(R.id.startAppBanner);
        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());
        if (savedInstanceState != null) type = savedInstanceState.getInt(TYPE_KEY);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);
        fabLayout = (RelativeLayout) view.findViewById(R.id.fab_layout);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab2 = (FloatingActionButton) view.findViewById(R.id.fab2);
        // Read once per view creation; both fab clicks use this value.
        device = getDevice();
        items = new ArrayList<>();
        // The adapter receives the same list object, so every change to items needs a matching
        // notify call on the main thread.
        adapter = new ShotsAdapter(inflater.getContext(), this, items);
        Helper.NpaLinerLayoutManager layoutManager = new Helper.NpaLinerLayoutManager(inflater.getContext());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rereads on every start, so files added while the fragment was stopped appear.
        readShots();
    }

    private void readShots() {
        // Created on the calling main thread, so the background thread can post UI work back to
        // it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread and reads the shots into a list of its own; the
                // adapter's list is replaced on the main thread.
                final List<Object> shots = new ArrayList<>();
                File dir = new File(Environment.getExternalStorageDirectory() + "/Lazy Mouse");
                if (dir.exists()) {
                    // SCREEN_SHARING reads "/Lazy ScreenShots"; WEB_CAM, RDP, CLIPBOARD and any
                    // other type read "/Lazy WebCams".
                    File shotDir = new File(dir + (type == ImageReader.SCREEN_SHARING ? "/Lazy ScreenShots" : "/Lazy WebCams"));
                    if (shotDir.exists()) {
                        if (shotDir.listFiles() != null && shotDir.listFiles().length > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The second fab gets its listener only when the folder has
                                    // entries.
                                    fab2.setOnClickListener(ImageFragment.this);
                                }
                            });
                            // The listing is fetched again here for sorting and adding, so its
                            // contents may differ from the emptiness check above.
                            File[] files = shotDir.listFiles();
                            // Newest shots first
                            if (files != null && files.length > 1)
                                Arrays.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File file, File file2) {
                                        Long i1 = file.lastModified();
                                        Long i2 = file2.lastModified();
                                        // Descending order: files modified at 100 and 200 give
                                        // 200.compareTo(100) = 1, so the 200 file sorts first.
                                        return i2.compareTo(i1);
                                    }
                                });
                            if (files != null) {
                                for (File file : files) {
                                    try {
                                        // Every entry returned by listFiles is added, including
                                        // subdirectories.
                                        shots.add(file);
                                    } catch (Exception ignored) {
                                    }
                                }
                                Answers.getInstance()
                                        .logCustom(new CustomEvent("Read Shots")
                                                .putCustomAttribute("Source", (type == ImageReader.SCREEN_SHARING) ? "Screen" : "Camera")
                                                .putCustomAttribute("Count", shots.size()));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The shared list is only replaced here, on the main
                                        // thread, and then the adapter is notified.
                                        items.clear();
                                        items.addAll(shots);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        progressWheel.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                        refreshLayout.setRefreshing(false);
                                        fab.setVisibility(View.GONE);
                                        fab2.setVisibility(View.VISIBLE);
                                        fabLayout.setVisibility(View.GONE);
                                        String type_data;
                                        switch (type) {
                                            // default sits with SCREEN_SHARING, so any unknown
                                            // type is logged as "screen_sharing".
                                            default:
                                            case ImageReader.SCREEN_SHARING:
                                                type_data = "screen_sharing";
                                                break;
                                            case ImageReader.WEB_CAM:
                                                type_data = "web_cam";
                                                break;
                                            case ImageReader.RDP:
                                                type_data = "remote_desktop";
                                                break;
                                            case ImageReader.CLIPBOARD:
                                                type_data = "clip_board";
                                                break;
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("shots_count", items.size());
                                        bundle.putString("type", type_data);
                                        Helper.logEvent(firebaseAnalytics, "shots_read", bundle);
                                        // Runs after the list is filled, because ad positions and
                                        // the ad count depend on its size.
                                        generateAds();
                                    }
                                });
                            }
                            // Skips the empty-state post below once the folder had entries.
                            return;
                        }
                    }
                }
                // Reached when the base folder or the type folder is missing, or the folder has no
                // entries.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        adapter.notifyDataSetChanged();
                        progressWheel.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        fab2.setVisibility(View.GONE);
                        fabLayout.setVisibility(View.VISIBLE);
                        // The AdMob banner is shown only outside StartApp mode; in StartApp mode
                        // the 3D banner is left as it is.
                        if (!MainActivity.isStartApp) {
                            banner3D.hideBanner();
                            banner3D.setVisibility(View.GONE);
                            adView.setVisibility(View.VISIBLE);
                            adView.loadAd(adRequest);
                        }
                        fab.setVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);
                        // In the empty state only the first fab is made clickable.
                        fab.setOnClickListener(ImageFragment.this);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
            case R.id.fab2:
                // Without a device the dialog is not shown; the user is asked to connect instead.
                if (device == null) {
                    Helper.askUserToConnect(getContext(), null, getToolActivity().getTag(), getToolActivity().title);
                    return;
                }
                new MaterialDialog.Builder(getToolActivity())
                        .title(R.string.options)
                        .iconRes(type == ImageReader.WEB_CAM ? R.mipmap.capture_camera : R.mipmap.ic_screen_sharing)
                        .limitIconToDefaultSize()
                        .items(R.array.image_options)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                Intent intent = new Intent(getToolActivity(), ImageViewer.class);
                                intent.putExtra("device_key", device);
                                // Only the second option (index 1) opens real-time viewing; every
                                // other option asks for a single image.
                                intent.putExtra("real_time_key", which == 1);
                                intent.putExtra("type_key", type);
                                startActivity(intent);
                            }
                        })
                        .show();
        }
    }


    private void generateAds() {
        adViews = new ArrayList<>();
        int ads;

        // Fewer than 20 items gives one ad. Otherwise integer division applies: 45 items give 2
        // ads, and so do 59.
        if (items.size() < ITEMS_PER_AD) ads = 1;
        else ads = items.size() / ITEMS_PER_AD;
        Helper.log(Log.DEBUG, TAG, "Ads: " + ads);
        for (int i = 0; i < ads; i++) {

            // AdMob mode only builds views here, to be loaded and inserted later. StartApp mode
            // inserts each Mrec immediately.
            if (!MainActivity.isStartApp) {
                final AdView adView;
                adView = new AdView(context);
                float density = context.getResources().getDisplayMetrics().density;
                int width = Helper.getScreenSize(context).x;
                // AdSize takes dp, so screen pixels are divided by density: 1080 px at density 3
                // gives 360 dp wide by 300 dp tall.
                adView.setAdSize(new AdSize((int) (width / density), 300));
                adView.setAdUnitId(getString(R.string.shot_ad));
                adViews.add(adView);
            } else {
                // StartApp
                final Mrec mrec = new Mrec((Activity) context);
                mrec.setAdTag("shots_screen");
                // Ad i goes to index i*20+1 (1, 21, 41 and so on), after the first entry of each
                // block. Because earlier inserts shift the list, 20 files precede the second ad.
                // An index past the end appends instead.
                final int pos = i * ITEMS_PER_AD + 1;
                if (pos < items.size()) {
                    items.add(pos, mrec);
                    adapter.notifyItemInserted(pos);
                    Helper.log(Log.DEBUG, TAG, "AD loaded and inserted at: " + pos);
                } else {
                    items.add(mrec);
                    adapter.notifyItemInserted(items.size() - 1);
                    Helper.log(Log.DEBUG, TAG, "AD loaded and added at: " + pos);
                }
            }
        }
        // Loading starts at the first view; each success chains to the next.
        if (adViews.size() > 0) loadAd(0);
    }

    private void loadAd(final int i) {
        // Stops when i passes the last view. Only onAdLoaded continues the chain, so a view that
        // fails to load halts loading of the rest.
        if (adViews.size() > i && adViews.get(i) instanceof AdView) {
            final AdView adView = (AdView) adViews.get(i);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Same position formula as the StartApp branch, using the list size at the
                    // moment the ad arrives.
                    final int pos = i * ITEMS_PER_AD + 1;
                    if (pos < items.size()) {
                        items.add(pos, adView);
                        adapter.notifyItemInserted(pos);
                        Helper.log(Log.DEBUG, TAG, "AD loaded and inserted at: " + pos);
                    } else {
                        items.add(adView);
                        adapter.notifyItemInserted(items.size() - 1);
                        Helper.log(Log.DEBUG, TAG, "AD loaded and added at: " + pos);
                    }
                    loadAd(i + 1);
                }
            });
            // Each view gets a fresh request; the field adRequest serves only the empty-state
            // banner.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onRefresh() {
        // Both branches of readShots clear the refresh indicator.
        readShots();
    }

    @Override
    public void onImageClick(File file, int pos) {
        // The MIME type is derived from the file name passed to the viewer.
        Helper.openFile(getToolActivity(), file.getAbsolutePath(), Helper.getMimeType(file.getName()));
    }

    @Override
    public void onDeleteClick(final File file, final int pos) {
        new SweetAlertDialog(getToolActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.r_u_sure))
                .setContentText(getString(R.string.wont_be_able))
                .setConfirmText(getString(R.string.yes_delete_it))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // pos is the adapter position given by the click. The entry is removed
                        // from the list only when the file was really deleted.
                        if (file.delete()) {
                            items.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            // The list is reread when it becomes empty, or when its only remaining
                            // item is a NativeExpressAdView.
                            if (items.size() == 0 || (items.size() == 1 && items.get(0) instanceof NativeExpressAdView)) {
                                readShots();
                            }
                            // The same dialog is switched in place into a success message.
                            sweetAlertDialog
                                    .setTitleText(getString(R.string.deleted))
                                    .setContentText(getString(R.string.u_recored_deleted))
                                    .setConfirmText(getString(R.string.ok))
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        } else {
                            // The same dialog is switched in place into an error message.
                            sweetAlertDialog.setTitleText(getString(R.string.failed))
                                    .setContentText(getString(R.string.cannot_delete_this_image))
                                    .setConfirmText(getString(R.string.ok))
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onShareClick(File file, int pos) {
        Helper.shareFile(getToolActivity(), file.getAbsolutePath(), Helper.getMimeType(file.getName()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to restore type.
        outState.putInt(TYPE_KEY, type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads store the host, which generateAds uses to build ad views.
        this.context = context;
    }
}
