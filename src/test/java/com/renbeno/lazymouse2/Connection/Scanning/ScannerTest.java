package com.renbeno.lazymouse2.Connection.Scanning;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /** The PC as it answers the scan: on the phone's network (127.0.0.x) and another one. */
    public static final String PC = "PC?10.0.0.5,127.0.0.2?2.0.0.0?0";
    /** The scanner screens the running test started: each is left when the test ends. */
    private static final List<ActivityController<ScannerActivity>> SCREENS = new ArrayList<>();

    @Before
    public void wifi() throws Exception {
        Pc.wifi();
    }

    @After
    public void leave() {
        leaveAll();
    }

    /** J04: a found PC with no security pairs, comes back as device_action and is saved. */
    @Test
    public void findAndPairOpen() {
        ScannerActivity scanner = start(null).get();
        RecyclerView list = discover(scanner, PC);
        // the phone's own address and other networks are never listed
        Pc.reply(1, "Phone?127.0.0.1?2.0.0.0?0");
        Pc.reply(1, "Far?10.0.0.9?2.0.0.0?0");
        Pc.reply(1, "Next?127.0.0.3?2.0.0.0?0");
        Pc.until(() -> list.getAdapter().getItemCount() > 1);
        layout(list);
        assertEquals("Next", text(list.getChildAt(1), R.id.hostName).getText().toString());
        tap(list, 0);
        Device device = approve(scanner, "1?Office<>2.1.0.0<>0<><>1920x1080<>96x96");

        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("device_action", result.getAction());
        assertEquals("127.0.0.2", device.getIp());
        assertEquals("PC", device.getHostName());
        assertEquals(1920, device.getScreenSize().roundX());
        // the saved row reads back as the callers read it
        Cursor row = row(result.getLongExtra("device_id_key", -1));
        assertEquals("127.0.0.2", row.getString(row.getColumnIndex("IP")));
        assertEquals("2.1.0.0", row.getString(row.getColumnIndex("SERVER_VERSION")));
        assertEquals(1080, Device.LazyPoint.fromString(row.getString(row.getColumnIndex("SCREEN_SIZE"))).roundY());
        assertEquals(96, Device.LazyPoint.fromString(row.getString(row.getColumnIndex("SCREEN_DPI"))).roundX());
        row.close();
    }

    /** J04: the PC wants a PIN; a wrong one asks again, the right one pairs. */
    @Test
    public void pinWrongThenRight() {
        ScannerActivity scanner = start(null).get();
        tap(discover(scanner, PC), 0);
        Pc.reply(2, "4");
        pin("1234");
        Pc.reply(2, "3");
        SweetAlertDialog progress = Pc.until(() -> dialog(R.string.wrong_pin_cod));
        progress.findViewById(R.id.confirm_button).performClick();
        pin("4321");
        Device device = approve(scanner, "1");
        assertEquals(Device.PIN_CODE, device.getSecurityOption());
        assertEquals(4321, device.getPinCode());
    }

    /** J04: the PC user is asked; a rejection ends the try, an acceptance pairs. */
    @Test
    public void askOnPcRejectedThenAccepted() {
        ScannerActivity scanner = start(null).get();
        RecyclerView list = discover(scanner, PC);
        tap(list, 0);
        Pc.reply(2, "6");
        Pc.until(() -> dialog(R.string.waiting_for_accepting_request));
        Pc.reply(2, "3");
        Pc.until(() -> dialog(R.string.connection_rejected));
        assertFalse(scanner.isFinishing());
        // the rejection starts the scan again: the next try's stop must come after it
        scanning(scanner);

        tap(list, 0);
        Pc.reply(2, "6");
        Pc.until(() -> dialog(R.string.waiting_for_accepting_request));
        assertEquals(Device.ASK_BEFORE_CONNECT, approve(scanner, "1").getSecurityOption());
    }

    /** J04: cancelling the connecting dialog ends the try and scans again. */
    @Test
    public void cancelRestartsTheScan() {
        ScannerActivity scanner = start(null).get();
        tap(discover(scanner, PC), 0);
        ShadowDialog.getLatestDialog().cancel();
        Pc pc = new Pc();
        assertEquals("0", pc.next(0).getValue());
        assertFalse(scanner.isFinishing());
    }

    /** J04: leaving the screen stops the scan; coming back starts it again. */
    @Test
    public void scanAgainOnReturn() {
        ActivityController<ScannerActivity> scanner = start(null);
        Pc pc = new Pc();
        pc.next(0);
        scanner.pause().stop().restart().resume();
        assertEquals("0", pc.next(0).getValue());
    }

    /** J05: saved PCs are listed with their lock and wallpaper; a tap pairs by row id, the menu forgets. */
    @Test
    public void savedPcs() throws Exception {
        File wallpaper = new File(RuntimeEnvironment.getApplication().getFilesDir(), "w.jpeg");
        assertTrue(wallpaper.createNewFile());
        long office = save("Office", "127.0.0.2", Device.PIN_CODE, wallpaper.getPath());
        save("Home", "127.0.0.3", Device.OPEN, null);
        ScannerActivity scanner = start(null).get();
        RecyclerView saved = scanner.findViewById(R.id.saved_devices);
        layout(saved);
        View first = saved.getChildAt(0), second = saved.getChildAt(1);
        assertEquals("Office", text(first, R.id.host_name).getText().toString());
        assertEquals(R.drawable.ic_lock_outline, shadowOf(text(first, R.id.host_name).getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock_open, shadowOf(text(second, R.id.host_name).getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.mipmap.device_icon, res(((ImageView) second.findViewById(R.id.icon)).getDrawable()));
        assertNotEquals(R.mipmap.device_icon, res(((ImageView) first.findViewById(R.id.icon)).getDrawable()));

        second.findViewById(R.id.menu).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(scanner.getWindowManager())).getViews();
        find(windows.get(windows.size() - 1), AbsListView.class).performItemClick(null, 0, 0);
        assertEquals(1, saved.getAdapter().getItemCount());
        assertEquals(1, DatabaseUtils.queryNumEntries(new LazyMouseDatabaseHelper(scanner).getReadableDatabase(), "DEVICE"));
        tap(saved, 0);
        approve(scanner, "1");
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("device_id_action", result.getAction());
        assertEquals(office, result.getLongExtra("device_id_key", -1));
    }

    /** J05, the cursor list: a tap on a row shown again after the rows were read anew reports the new row. */
    @Test
    public void savedPcsCursorReadAgain() {
        final List<String> taps = new ArrayList<>();
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        SavedDeviceCursorAdapter adapter = new SavedDeviceCursorAdapter(context,
                new SavedDeviceCursorAdapter.DeviceListener() {
                    public void onClick(Cursor cursor) { taps.add(cursor.getString(cursor.getColumnIndex("HOST_NAME"))); }
                    public void onMenuClick(View anchor, Cursor cursor) { }
                }, row(save("Office", "127.0.0.2", Device.OPEN, null)));
        ViewGroup list = new FrameLayout(context);
        View view = adapter.getView(0, null, list);
        adapter.changeCursor(row(save("Home", "127.0.0.3", Device.OPEN, null)));
        adapter.getView(0, view, list).performClick();
        assertEquals("[Home]", taps.toString());
    }

    /** The PC's connection replies and the callbacks they make; unknown codes make none. */
    @Test
    public void connectionReplies() {
        final List<String> calls = new ArrayList<>();
        Scanner scanner = new Scanner(RuntimeEnvironment.getApplication());
        scanner.setDeviceConnectingListener(new Scanner.DeviceConnectingListener() {
            public void onConnectionApproved(String hostName) { calls.add("approved " + hostName); }
            public void onConnectionRejected() { calls.add("rejected"); }
            public void onConnectionCanceled() { calls.add("canceled"); }
            public void onRequirePinCode() { calls.add("pin"); }
            public void onAskBeforeConnect() { calls.add("ask"); }
        });
        for (String reply : new String[]{"1?PC<>2.0.0.0", "1", "2", "3", "4", "5", "6", "0Phone,1"})
            scanner.onConnectionChange(reply);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[approved PC<>2.0.0.0, approved null, canceled, rejected, pin, ask]", calls.toString());
    }

    /** Device.updateInfo: the PC's name replaces a bare IP only; missing parts take defaults. */
    @Test
    public void updateInfo() {
        Device device = new Device("127.0.0.2", "127.0.0.2");
        device.updateInfo("Office<>2.1.0.0<>3<>x<>1366x768<>96x96");
        assertEquals("Office", device.getHostName());
        assertEquals("3", device.getMinAndroidVersion());
        assertEquals(768, device.getScreenSize().roundY());
        assertEquals(96, device.getScreenDpi().roundX());
        device.updateInfo("Other");
        assertEquals("Office", device.getHostName());
        assertEquals("2.0.0.0", device.getServerVersion());
        assertEquals("0", device.getMinAndroidVersion());
        assertNull(device.getScreenSize());
    }

    /** Opens the scanner screen and waits until its scan runs, so that leaving it ends the scan. */
    public static ActivityController<ScannerActivity> start(Intent intent) {
        ActivityController<ScannerActivity> screen = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        SCREENS.add(screen);
        scanning(screen.get());
        return screen;
    }

    /**
     * Waits until the screen's scan thread has set its searching flag: a stop that comes before
     * would be undone by it.
     */
    static void scanning(ScannerActivity scanner) {
        Pc.until(((Scanner) ReflectionHelpers.getField(scanner, "scanner"))::isSearching);
    }

    /** Leaves the scanner screens the test started (onStop ends their scans): no probe outlives the test. */
    public static void leaveAll() {
        for (ActivityController<ScannerActivity> screen : SCREENS)
            screen.pause().stop();
        SCREENS.clear();
    }

    /** The PC answers the scan until the scanner lists it. */
    public static RecyclerView discover(ScannerActivity scanner, final String reply) {
        final RecyclerView list = scanner.findViewById(R.id.devices);
        final long[] next = {0};
        Pc.until(() -> {
            if (System.currentTimeMillis() > next[0]) {
                Pc.reply(1, reply);
                next[0] = System.currentTimeMillis() + 1500;
            }
            return list.getAdapter().getItemCount() > 0;
        });
        return list;
    }

    public static void tap(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The PC approves; returns the device the scanner hands back. */
    public static Device approve(final ScannerActivity scanner, String reply) {
        Pc.reply(2, reply);
        Pc.until(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return (Device) shadowOf(scanner).getResultIntent().getSerializableExtra("device_key");
    }

    /** Types the PIN into the PIN dialog once it shows. */
    static void pin(String pin) {
        MaterialDialog dialog = Pc.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        dialog.getInputEditText().setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The showing SweetAlertDialog whose title or text is that string, or null. */
    static SweetAlertDialog dialog(int string) {
        String text = RuntimeEnvironment.getApplication().getString(string);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()
                    && (text.contentEquals(text(dialog.getWindow().getDecorView(), R.id.title_text).getText())
                    || text.contentEquals(text(dialog.getWindow().getDecorView(), R.id.content_text).getText())))
                return (SweetAlertDialog) dialog;
        return null;
    }

    static int res(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    public static long save(String host, String ip, int security, String wallpaper) {
        ContentValues values = new ContentValues();
        values.put("HOST_NAME", host);
        values.put("IP", ip);
        values.put("SECURITY_OPTION", security);
        values.put("WALLPAPER_PATH", wallpaper);
        return new LazyMouseDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("DEVICE", null, values);
    }

    static Cursor row(long id) {
        Cursor cursor = new LazyMouseDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("DEVICE", LazyMouseDatabaseHelper.ALL_COLUMNS, "_id = ?", new String[]{"" + id}, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }
}
