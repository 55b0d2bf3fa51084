/*
 * Static helpers that the app's screens call directly, with no shared instance state.
 * convertVersionNumber turns dotted version strings into plain numbers that compare in order, and
 * requestUpdateIfNeeded uses them to decide which update prompts to show. Several methods build
 * SweetAlert dialogs for Pro, connect and update prompts. askUserToConnect writes ToolsFragment's
 * static afterConnect fields and buildAdRequest reads MainActivity.EUStatus. File helpers derive
 * an extension and MIME type, which drive the file icon choice and the FileProvider URIs used to
 * open and share files.
 */
package com.renbeno.lazymouse2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.PurchaseProActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Tools.Mouse.MouseFragment;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Shared helpers used all over the app: logging, resources, versions, dialogs, files and intents.
 */
public class Helper {
    private static final String TAG = "Helper";
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult; the
     * activity must forward its permission results there for the denial toast to appear.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void log(int priority, String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a null msg is still logged.
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String event, Bundle params) {
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(event, params);
    }

    public static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    public static Drawable getDrawable(Context context, int drawable) {
        // AppCompatResources also inflates vector drawables on API levels that cannot load them
        // natively.
        return AppCompatResources.getDrawable(context, drawable);
    }

    /**
     * "a.b.c.d" becomes a number that orders like the version, four digits a part: "2.0" and
     * "2.0.0.0" give the same number. Null, missing or unreadable parts count as 0.
     */
    public static long convertVersionNumber(String version) {
        // The dot is escaped because split takes a regex; a null version gives no parts, so the
        // result is 0.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        long number = 0;
        for (int i = 0; i < 4; i++) {
            // Shifting before each add gives every part its own four-digit slot, e.g. "1.2.3": 1,
            // then 10002, then 100020003, then 1000200030000 after the fourth pass adds 0.
            number *= 10000;
            if (i < parts.length) {
                try {
                    // Capping at 9999 keeps a part from spilling into the slot above it, so
                    // "1.10000" gives the same number as "1.9999".
                    number += Math.min(Long.parseLong(parts[i].trim()), 9999);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return number;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package details, only the basic fields such as versionCode
            // and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A missing package yields 0 rather than an exception.
        return info == null ? 0 : info.versionCode;
    }

    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The "npa" = "1" extra asks AdMob for non-personalized ads under this consent status.
        if (MainActivity.EUStatus.equals("NON_PERSONALIZED")) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Under any other consent status the request carries no extras, so personalized ads are
        // allowed.
        return builder.build();
    }

    /**
     * The only ways past the dialog are buying Pro and, when one is loaded, the rewarded video;
     * the ad's listener is the caller's.
     */
    public static void showProDialog(final Context context, String title, String tag, String details,
                                     final RewardedVideoAd rewardedVideoAd) {
        log(Log.DEBUG, TAG, "Pro dialog for: " + tag);
        // Confirm always leads to PurchaseProActivity; the dialog is only shown at the end, after
        // the optional button is added.
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(details)
                .setConfirmText(context.getString(R.string.buy_pro))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        context.startActivity(new Intent(context, PurchaseProActivity.class));
                    }
                });
        // Whether the video is loaded is checked once, when the dialog is built; an ad that
        // finishes loading later adds no button.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            dialog.setCancelText(context.getString(R.string.watch_video))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            rewardedVideoAd.show();
                        }
                    });
        }
        dialog.show();
    }

    /**
     * On yes the tool is left in ToolsFragment.afterConnectTag/afterConnectTitle, and the first
     * home page presses its Connect tile: called on MainActivity's pages here, or from their
     * onStart when MainActivity comes back to the front.
     */
    public static void askUserToConnect(final Context context, final MainActivity main, final String tag,
                                        final String title) {
        // Choosing No only closes the dialog, and the afterConnect fields are left unchanged.
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(context.getString(R.string.tip_connect_primary))
                .setConfirmText(context.getString(R.string.connect))
                .setCancelText(context.getString(R.string.no))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        ToolsFragment.afterConnectTag = tag;
                        ToolsFragment.afterConnectTitle = title;
                        // With a MainActivity given, connect runs on every attached ToolsFragment
                        // that has a view; fragments whose view is gone are skipped.
                        if (main != null) {
                            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                                if (fragment instanceof ToolsFragment && fragment.getView() != null)
                                    ((ToolsFragment) fragment).connect();
                            }
                        } else {
                            // CLEAR_TOP brings an existing MainActivity back to the front and
                            // closes the activities above it in the task.
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Offers to update the PC program when it is older than 2.0.0.0, and this app when it is older
     * than the PC asks for. Missing or zero versions ask nothing. The first-run and welcome
     * screens start MainActivity in a fresh task, which would close the prompt with them: there
     * MainActivity asks, for the device it is started with.
     */
    public static void requestUpdateIfNeeded(final Context context, final String ip, String serverVersion,
                                             String minAndroidVersion) {
        // Only MainActivity gets the prompts; any other context returns at once.
        if (!(context instanceof MainActivity))
            return;
        long server = convertVersionNumber(serverVersion);
        // For example "1.9" gives 1000900000000, which is above 0 and below 2000000000000, so the
        // PC prompt is shown; "2.1" gives no prompt.
        if (server > 0 && server < convertVersionNumber("2.0.0.0")) {
            askToUpdate(context, R.string.update_pc, new Runnable() {
                @Override
                public void run() {
                    Listener.getInstance().updatePC(ip);
                }
            });
        }
        long minAndroid = convertVersionNumber(minAndroidVersion);
        PackageInfo info = getPackageInfo(context);
        // Both checks are independent, so an old PC and an old app can each raise their own dialog
        // at the same time.
        if (minAndroid > 0 && info != null && convertVersionNumber(info.versionName) < minAndroid) {
            askToUpdate(context, R.string.update_app, new Runnable() {
                @Override
                public void run() {
                    openAppOnPlayStore(context, context.getPackageName());
                }
            });
        }
    }

    private static void askToUpdate(Context context, int title, final Runnable update) {
        // The Runnable runs only on Yes, after the dialog is dismissed; No just closes it.
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(title))
                .setConfirmText(context.getString(R.string.yes))
                .setCancelText(context.getString(R.string.no))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        update.run();
                    }
                })
                .show();
    }

    private static void openView(Context context, String appUri, String webUri) {
        try {
            // The app URI is tried first; the web URI is used only when no app handles it, and if
            // neither opens, only a log line is written.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (ActivityNotFoundException ex) {
                log(Log.ERROR, TAG, "No app opens: " + webUri);
            }
        }
    }

    public static void openYoutubeVid(Context context, String id) {
        openView(context, "vnd.youtube:" + id, "https://www.youtube.com/watch?v=" + id);
    }

    public static void openAppOnPlayStore(Context context, String packageName) {
        openView(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void checkPermissions(Activity activity) {
        // One missing permission is enough to request both together; the return stops the loop so
        // the request is made once.
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, PERMISSIONS_REQUEST);
                return;
            }
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST)
            return;
        // The toast shows once, at the first denied result; an empty result array shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.storage_permission_needed, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    public static String getRealPathFromURI(Context context, String column, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // A null cursor, an empty result or any exception all end in null, and the cursor is
            // closed in every case.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } catch (Exception e) {
            log(Log.ERROR, TAG, "Cannot read " + column + " of " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The part after the last dot, or "" without a dot; getNameWithoutExt gives the part before it.
     */
    public static String getExtension(String fileName) {
        // For example "archive.tar.gz" gives "gz" here and "archive.tar" from getNameWithoutExt;
        // ".bashrc" gives "bashrc" and an empty name.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getNameWithoutExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static String getMimeType(String fileName) {
        // Lowercasing makes "PHOTO.JPG" map like "photo.jpg"; MimeTypeMap returns null for an
        // extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName).toLowerCase());
    }

    /**
     * Bytes in 1024 steps with one decimal, e.g. "1.2 MB"; nothing at all is "0".
     */
    public static String getReadableBuffer(long bytes) {
        if (bytes <= 0)
            return "0";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Each pass divides by 1024 and stops at TB, e.g. 1258291 bytes: 1228.8 KB, then 1.2 MB;
        // 2^50 bytes stays in TB as "1,024 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // The pattern keeps at most one decimal and drops a trailing zero, so 1024 bytes prints "1
        // KB".
        return new DecimalFormat("#,##0.#").format(size) + " " + units[unit];
    }

    public static String getDate(long millis, String pattern) {
        // The pattern follows SimpleDateFormat rules and uses the default locale for month and day
        // names.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static int getResId(Context context, String name) {
        // Only string resources are searched; an unknown name returns 0.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static Point getScreenSize(Context context) {
        return MouseFragment.getScreenSize(context);
    }

    public static String getIntentName(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 resolves with no filtering; when no activity matches, the name is an empty
        // string.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        return info == null ? "" : info.loadLabel(packageManager).toString();
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority string must match the provider declared for the app; a file outside the
        // provider's configured paths makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.renbeno.lazymouse2.fileprovider", file);
    }

    public static void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(context, new File(path)), mimeType);
        // The read grant lets the receiving app open the content URI, which it could not read
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(Log.ERROR, TAG, "No app opens: " + path);
        }
    }

    public static void shareFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser lets the user pick the target app; if nothing can take the intent, only
            // a log line is written.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_app)));
        } catch (ActivityNotFoundException e) {
            log(Log.ERROR, TAG, "No app shares: " + path);
        }
    }

    /**
     * An .apk shows its own icon; other files get the icon of their type.
     */
    public static Drawable getExtDrawable(Context context, File file) {
        PackageManager packageManager = context.getPackageManager();
        if (getExtension(file.getName()).equalsIgnoreCase("apk")) {
            // Pointing both source paths at the archive lets loadIcon read the icon from the
            // uninstalled file; an unreadable archive falls back to the generic apk icon.
            PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = file.getAbsolutePath();
                info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                return info.applicationInfo.loadIcon(packageManager);
            }
            return getDrawable(context, R.drawable.ic_apk_file_12dp);
        }
        // A null MIME type, for an unknown or missing extension, gets the generic file icon.
        String mimeType = getMimeType(file.getName());
        if (mimeType == null)
            return getDrawable(context, R.drawable.ic_file_12dp);
        if (mimeType.startsWith("audio/"))
            return getDrawable(context, R.drawable.ic_audio_file_12dp);
        if (mimeType.startsWith("video/"))
            return getDrawable(context, R.drawable.ic_video_file_12dp);
        if (mimeType.startsWith("image/"))
            return getDrawable(context, R.drawable.ic_image_file_12dp);
        return getDrawable(context, R.drawable.ic_file_12dp);
    }

    /**
     * A LinearLayoutManager without predictive item animations, which lists changed from other
     * threads can break.
     */
    public static class NpaLinerLayoutManager extends LinearLayoutManager {
        public NpaLinerLayoutManager(Context context) {
            super(context);
        }

        public NpaLinerLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * The grid version of the same layout manager, also without predictive item animations.
     */
    public static class NpaGridLayoutManager extends GridLayoutManager {
        public NpaGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * A native ad in the tools list; its impression is sent once.
     */
    public static class NativeAd {
        private NativeAdDetails ad;
        private boolean sentImpression;

        public NativeAd(NativeAdDetails ad) {
            this.ad = ad;
        }

        public NativeAdDetails getAd() {
            return ad;
        }

        public boolean hasSentImpression() {
            return sentImpression;
        }

        public void sendImpression(Context context) {
            // The flag makes repeated calls, for example on each rebind of a list row, report the
            // impression only the first time.
            if (!sentImpression) {
                ad.sendImpression(context);
                sentImpression = true;
            }
        }
    }
}
