/*
 * Lets the user pick a PC to control: it finds PCs on the network, lists the ones stored in the
 * local DEVICE table, and runs a connection handshake with the chosen one. onCreate builds both
 * lists, loads the saved rows, starts the shared Listener, creates the Scanner and starts a search
 * on a background thread; onDeviceFound then adds each new device to the horizontal list on the UI
 * thread. Tapping either list runs a BuildConnectionTask that stops scanning and resends requests
 * until the PC approves or the user cancels. Approval stores the device and finishes with
 * RESULT_OK. onStop and onStart pause and resume scanning through isSearchStopped.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.startapp.android.publish.ads.banner.Cover;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends AppCompatActivity implements Scanner.DeviceFoundListener {
    public static final int REQUEST_CODE = 0;
    /**
     * Key under which the approved Device is put into the result Intent.
     */
    public static final String DEVICE_KEY = "device_key";
    private static final String TAG = "UDPSearch";
    /**
     * Devices found by the current scan, in order of discovery; backs the horizontal adapter and
     * is only changed on the UI thread.
     */
    private List<Device> devices;
    private RecyclerView devicesList;
    private RecyclerView.Adapter adapter;
    /**
     * Rows read from the DEVICE table at creation, minus any the user forgets.
     */
    private List<Device> savedDevices;
    private RecyclerView.Adapter savedAdapter;
    private Scanner scanner;
    private ProgressWheel progressWheel;
    private SweetAlertDialog progressDialog;
    private Device device;
    /**
     * True when onStop stopped a scan that was running, so onStart knows to restart it.
     */
    private boolean isSearchStopped;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        setContentView(R.layout.acitivity_search);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)  actionBar.hide();

        //setup Recycler view
        devices = new ArrayList<>();
        devicesList = (RecyclerView) findViewById(R.id.devices);
        adapter = new DeviceAdapter(devices, new DeviceAdapter.OnClickListener() {
            @Override
            public void onClick(final Device device) {
                // The thread pool executor lets the task start at once instead of queueing behind
                // other AsyncTasks on the default serial executor.
                new BuildConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,device);
            }
        });
        devicesList.setAdapter(adapter);
        // A horizontal row of found devices, while the saved list below uses the helper's default
        // layout.
        Helper.NpaLinerLayoutManager llm = new Helper.NpaLinerLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,
                false);
        devicesList.setLayoutManager(llm);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        //setup saved devices list: a tap pairs with the PC, its menu forgets it
        savedDevices = new ArrayList<>();
        savedAdapter = new SavedDeviceAdapter(this, savedDevices, new SavedDeviceAdapter.DeviceListener() {
            @Override
            public void onClick(Device device, int position) {
                // The handshake starts from "no security", as after a cancel; the PC asks for
                // what it needs.
                device.setSecurityOption(Device.OPEN);
                new BuildConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
            }

            @Override
            public void onMenuClick(View anchorView, final Device device, int position) {
                PopupMenu menu = new PopupMenu(ScannerActivity.this, anchorView);
                menu.getMenu().add(R.string.forget);
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        forgetDevice(device);
                        return true;
                    }
                });
            }
        });
        RecyclerView savedDevicesList = (RecyclerView) findViewById(R.id.saved_devices);
        savedDevicesList.setAdapter(savedAdapter);
        savedDevicesList.setLayoutManager(new Helper.NpaLinerLayoutManager(this));
        // Runs on the UI thread and reads the whole table before scanning begins.
        loadSavedDevices();

        //Setup Listener
        Listener.getInstance().setContext(this);
        Listener.getInstance().start();
        scanner = new Scanner(this);

        // Scanning runs on its own thread, so onCreate returns at once.
        searchForDevices();
        //Show no device found help
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNoDeviceHelp();

            }
        },20000);


    }

    /**
     * Builds one Device per row from the name and IP, then copies the stored fields. Screen size
     * and DPI come back through LazyPoint.fromString, which reads the toString form that
     * saveDevice writes. The adapter is told of the whole list once, after the cursor is drained.
     */
    private void loadSavedDevices() {
        LazyMouseDatabaseHelper helper = new LazyMouseDatabaseHelper(this);
        Cursor cursor = helper.getReadableDatabase().query("DEVICE", LazyMouseDatabaseHelper.ALL_COLUMNS,
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("HOST_NAME")),
                    cursor.getString(cursor.getColumnIndex("IP")));
            device.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            device.setScreenSize(Device.LazyPoint.fromString(cursor.getString(cursor.getColumnIndex("SCREEN_SIZE"))));
            device.setScreenDpi(Device.LazyPoint.fromString(cursor.getString(cursor.getColumnIndex("SCREEN_DPI"))));
            device.setDesktopWallpaperPath(cursor.getString(cursor.getColumnIndex("WALLPAPER_PATH")));
            device.setServerVersion(cursor.getString(cursor.getColumnIndex("SERVER_VERSION")));
            device.setMinAndroidVersion(cursor.getString(cursor.getColumnIndex("MIN_ANDROID_VERSION")));
            device.setSecurityOption(cursor.getInt(cursor.getColumnIndex("SECURITY_OPTION")));
            savedDevices.add(device);
        }
        cursor.close();
        helper.close();
        savedAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the row by its _id, then removes the matching entry from the in-memory list so the
     * screen matches the table.
     */
    private void forgetDevice(Device device) {
        LazyMouseDatabaseHelper helper = new LazyMouseDatabaseHelper(this);
        helper.getWritableDatabase().delete("DEVICE", "_id = ?", new String[]{"" + device.getId()});
        helper.close();
        savedDevices.remove(device);
        savedAdapter.notifyDataSetChanged();
    }

    /**
     * Stores an approved PC: updates the row with the same IP, or inserts a new one. The
     * wallpaper path is left to MainActivity. Returns the row id.
     */
    private long saveDevice(Device device) {
        // A null screen size or DPI is stored as SQL NULL rather than as text.
        ContentValues values = new ContentValues();
        values.put("HOST_NAME", device.getHostName());
        values.put("IP", device.getIp());
        values.put("SCREEN_SIZE", device.getScreenSize() == null ? null : device.getScreenSize().toString());
        values.put("SCREEN_DPI", device.getScreenDpi() == null ? null : device.getScreenDpi().toString());
        values.put("SERVER_VERSION", device.getServerVersion());
        values.put("MIN_ANDROID_VERSION", device.getMinAndroidVersion());
        values.put("SECURITY_OPTION", device.getSecurityOption());
        LazyMouseDatabaseHelper helper = new LazyMouseDatabaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        // The IP is the match key: a PC seen again at the same address overwrites its old row
        // instead of adding a second one. For example, if a row with _id 3 has this IP, that row
        // is updated and 3 is returned; if none does, insert returns the new row id, or -1 if
        // SQLite fails to insert.
        Cursor cursor = db.query("DEVICE", new String[]{"_id"}, "IP = ?", new String[]{device.getIp()},
                null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
            db.update("DEVICE", values, "_id = ?", new String[]{"" + id});
        } else
            id = db.insert("DEVICE", null, values);
        cursor.close();
        helper.close();
        return id;
    }

    private void showNoDeviceHelp() {
        Log.d(TAG, "Showing help");
        View helpLayout = findViewById(R.id.help_layout);

        // Fades the help in from 10% to full opacity over one second after a 50 ms delay;
        // fillAfter keeps it at full opacity when the animation ends.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(1000);
        animation.setStartOffset(50);
        animation.setFillAfter(true);
        helpLayout.setVisibility(View.VISIBLE);

        helpLayout.startAnimation(animation);

    }

    @Override
    protected void onStart() {
        super.onStart();
        //Load ads
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        // The "npa" extra asks AdMob for non-personalized ads, and it is attached only when the
        // stored consent status says so.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        // When StartApp is not used, its banner is hidden and removed from layout so only the
        // AdMob view can take the space.
        if(!MainActivity.isStartApp ) {
            ((Cover) findViewById(R.id.startAppBanner)).hideBanner();
            ((Cover) findViewById(R.id.startAppBanner)).setVisibility(View.GONE);
            AdRequest adRequest;
            if(MainActivity.EUStatus.equals("NON_PERSONALIZED")) {
                adRequest = new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }else{
                adRequest = new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .build();
            }

            // The AdMob view becomes visible only after an ad has loaded.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
        //Setup Listener
        Listener.getInstance().setScanner(scanner);
        // Scanning that onStop stopped starts again when the screen comes back
        if (isSearchStopped) {
            isSearchStopped = false;
            searchForDevices();
        }
    }

    /**
     * Each call starts a new thread. The activity itself is passed as the DeviceFoundListener, so
     * results arrive through onDeviceFound.
     */
    void searchForDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanner.searchForDevices(ScannerActivity.this);

            }
        }).start();
    }

    @Override
    public void onDeviceFound(final Device device) {
        // Duplicates are filtered with List.contains, which relies on Device equality. The add
        // itself is posted to the UI thread because RecyclerView data must change there.
        if (!devices.contains(device)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner hides as soon as the first device shows up.
                    if (progressWheel.getVisibility() == View.VISIBLE)
                        progressWheel.setVisibility(View.GONE);
                    devices.add(device);
                    adapter.notifyDataSetChanged();
                }
            });

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning stops whenever the activity leaves the screen; onStart starts it again if it
        // was running, and a cancelled connection attempt starts it again.
        if (scanner != null) {
            // The flag records whether a scan was running, so a screen that was not scanning does
            // not start one on return.
            isSearchStopped = scanner.isSearching();
            scanner.stopSearching();
        }
    }

    public void onHowClick(View view) {

        // Logs the help request with the number of devices found so far, or 0 if the list was
        // never created.
        Answers.getInstance().logCustom(new CustomEvent("Ask for Help")
                .putCustomAttribute("Devices count", devices == null?0: devices.size()));

        Helper.openYoutubeVid(this,"k1IW9L8uMGA");
    }

    /**
     * Runs the connect handshake for one device: stops scanning, shows a cancellable progress
     * dialog and retries in the background until approved or cancelled. Cancelling resets the
     * device's PIN and security option and restarts scanning; approval returns the device to the
     * caller through DEVICE_KEY, or a saved one by its row id.
     */
    private class BuildConnectionTask extends AsyncTask<Device, Void, Void> implements Scanner.DeviceConnectingListener {
        /**
         * This task's own dialog and device, separate from the activity fields of the same names.
         */
        private SweetAlertDialog progressDialog;
        private Device device;
        /**
         * PIN typed by the user; null until entered, and cleared after a rejection or cancel so
         * the loop never resends a stale PIN.
         */
        private String pinCode;
        /**
         * Set by the first approval; it ends the background loop and makes any later approval
         * callback a no-op.
         */
        private boolean isConnected;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Scanning stops while a handshake is in progress; onCancelled restarts it if the
            // handshake is abandoned.
            scanner.stopSearching();
            progressDialog = new SweetAlertDialog(ScannerActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(Helper.getColor(ScannerActivity.this, R.color.colorAccent));
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            // Dismissing the dialog by back or by an outside touch cancels the task. cancel(false)
            // does not interrupt the loop's sleep, so onCancelled runs only after doInBackground
            // returns.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(false);
                }
            });
            progressDialog.setTitleText(getString(R.string.building_connectio));
            progressDialog.show();
        }


        @Override
        protected Void doInBackground(Device... params) {
            device = params[0];
            // The loop re-reads the device's security option on every pass, so the Scanner
            // callbacks steer it by changing that option. For example, an OPEN device sends a
            // request every 5 seconds until onRequirePinCode switches it to PIN_CODE. From then on
            // nothing is sent until the user enters a PIN.
            while (!isCancelled() && !isConnected) {
                // 0: no security, 1: pin code, 2: ask on the device
                switch (device.getSecurityOption()) {
                    case Device.OPEN:
                    case Device.ASK_BEFORE_CONNECT:
                        //No pin code needed, send the request
                        Helper.log(Log.DEBUG, TAG, "Sending connection request");
                        scanner.connect(device, this);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case Device.PIN_CODE:
                        if (pinCode != null) {
                            scanner.tryPinCode(device, pinCode, this);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

            }
            return null;
        }


        @Override
        public void onConnectionApproved(String name) {
            if (!isConnected) {
                isConnected = true;
                Helper.log(Log.DEBUG, TAG, "Connection Approved");
                if (device.getSecurityOption() == Device.PIN_CODE)
                    device.setPinCode(Short.parseShort(pinCode));
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }catch (Exception e){
                //never mind
                }
                if(name != null)
                    device.updateInfo(name);
                // A saved PC (it has a row id) is returned by id.
                Intent result = new Intent(device.getId() > 0 ? "device_id_action" : "device_action");
                result.putExtra(DEVICE_KEY, device);
                // saveDevice's returned row id (or -1 on a failed insert) travels alongside the
                // device, since the Device put above does not carry it.
                result.putExtra("device_id_key", saveDevice(device));
                setResult(RESULT_OK, result);
                finish();
            }
        }
        @Override
        public void onConnectionCanceled() {
        Helper.log(Log.DEBUG, TAG, "Connection Canceled");
            cancel(false);
        }
        @Override
        public void onConnectionRejected() {
            Helper.log(Log.DEBUG, TAG, "Connection Rejected");
            // With no security there is nothing to retry, so the task just cancels; otherwise the
            // dialog explains the rejection for the current mode.
            if (device.getSecurityOption() != Device.OPEN)
                showConnectionRejectedDialog(device.getSecurityOption());
            else
                cancel(false);
        }

        @Override
        public void onRequirePinCode() {
            Helper.log(Log.DEBUG, TAG, "Need pin code");
            // Switching to PIN_CODE makes the background loop stop sending plain requests and wait
            // for pinCode.
            device.setSecurityOption(Device.PIN_CODE);
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (Exception e){
                //never mind
            }
            askForPinCode();
        }

        @Override
        public void onAskBeforeConnect() {
            Helper.log(Log.DEBUG, TAG, "ask before connect");
            // The mode change matters for the rejection dialog. The loop keeps resending
            // connection requests every 5 seconds, because ASK_BEFORE_CONNECT shares the OPEN
            // branch. The text change is posted to the UI thread.
            device.setSecurityOption(Device.ASK_BEFORE_CONNECT);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setContentText(getString(R.string.waiting_for_accepting_request));
                }
            });

        }

        private void askForPinCode() {
            // The PIN must be exactly four digits, entered as a hidden number, and may not be
            // empty.
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ScannerActivity.this)
                    .inputRange(4, 4, Helper.getColor(ScannerActivity.this, android.R.color.holo_red_light))
                    .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    .canceledOnTouchOutside(false)
                    .input("Ex:1111", "", false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // Storing the PIN lets the background loop send it on its next pass;
                            // the progress dialog returns while it waits.
                            pinCode = input.toString();
                            dialog.dismiss();
                            progressDialog.show();
                        }
                    }).cancelable(true);
            try {
                MaterialDialog dialog = dialogBuilder.show();
                dialog.setCanceledOnTouchOutside(false);
                // Cancelling the PIN prompt abandons the whole handshake.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(false);
                    }
                });
                Helper.log(Log.DEBUG, TAG, "Asking user for pin Code");

            }catch (Exception e) {
                //never mind
            }
        }

        private void showConnectionRejectedDialog(int securityOption) {
            // Only acts while the progress dialog is still up, turning it into an error dialog
            // whose text depends on the mode.
            if (progressDialog.isShowing()) {
                progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                switch (securityOption) {
                    case Device.OPEN:
                        //this should never happen
                        break;
                    case Device.PIN_CODE:
                        // Clearing the PIN stops the loop from retrying the wrong one; "try again"
                        // turns the dialog back to progress and asks again.
                        pinCode = null;
                        progressDialog.setTitleText(getString(R.string.wrong_pin_cod));
                        progressDialog.setConfirmText(getString(R.string.try_again));
                        progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                //ask for pin
                                progressDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                                progressDialog.setTitleText(getString(R.string.building_connectio));
                                askForPinCode();
                            }
                        });
                        break;
                    case Device.ASK_BEFORE_CONNECT:
                        // The request was refused, so the task cancels: once the loop wakes from
                        // its sleep, onCancelled dismisses this dialog and restarts scanning.
                        cancel(false);
                       progressDialog.setTitleText(getString(R.string.connection_rejected));
                        progressDialog.setContentText("");
                        progressDialog.setConfirmText(getString(R.string.ok));
                        progressDialog.setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {

                                    }
                                });
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (Exception e){
                //never mind
            }
            Helper.log(Log.DEBUG, TAG, "TASK canceled");
            pinCode = null;
            device.setPinCode((short) 0);
            device.setSecurityOption(Device.OPEN);
            searchForDevices();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (Exception e){
                //never mind
            }
            Helper.log(Log.DEBUG, TAG, "TASK finished");
        }
    }
}
