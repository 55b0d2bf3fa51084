package com.renbeno.lazymouse2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app in Robolectric as Android would, from the launcher
 * activity the manifest names, and prints the texts of the screen it shows. -Dphone.ip sets the
 * phone's Wi-Fi address (default 127.0.0.1; the stand-in PC's network: 10.77.0.1).
 * -Dpress="text;text;..." then presses, one after the other, the view or dialog button showing
 * each text (waiting up to 15 s for it to show; "long:text" long-presses it; "swipe" turns the
 * screen's pager to its next page; "back" presses the phone's Back key), following the screens the
 * app opens, handing results back and taking each screen through its lifecycle as Android does.
 * The phone's shared storage is mounted. The last screen is saved as target/start-screen.png.
 * Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest allowed;
    private Toast toast; // the last one printed

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String phoneIp = System.getProperty("phone.ip", "127.0.0.1");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        System.out.println("Phone Wi-Fi address: " + phoneIp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Services: those the app binds answer with their binder, those it starts are started.
        for (ServiceInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(context, info.name);
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(info.name).asSubclass(Service.class), intent).create();
            IBinder binder = service.get().onBind(intent);
            if (binder != null)
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), binder);
            else
                service.destroy();
        }
        open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1);
        follow();
        print();
        for (String text : System.getProperty("press", "").split(";")) {
            boolean longPress = text.startsWith("long:");
            text = text.replaceFirst("^long:", "");
            if (text.isEmpty())
                continue;
            if (text.equals("swipe")) {
                ViewPager pager = (ViewPager) first(top().getWindow().getDecorView(), v -> v instanceof ViewPager);
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                print();
                continue;
            }
            if (text.equals("back")) { // to the window on top: a popup, a dialog or the screen
                System.out.println("Pressing Back");
                String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
                View window = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle();
                continue;
            }
            View view = null;
            for (long end = System.currentTimeMillis() + 15000; view == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the app's clock runs as the real one
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    view = find(dialog.getWindow().getDecorView(), text);
                if (view == null)
                    view = find(top().getWindow().getDecorView(), text);
            }
            if (view == null && (view = first(top().getWindow().getDecorView(), v -> v instanceof Toolbar)) != null) {
                Menu menu = ((Toolbar) view).getMenu(); // an item of the action bar's overflow
                view = null;
                for (int i = 0; i < menu.size(); i++)
                    if (menu.getItem(i).isVisible() && text.contentEquals(menu.getItem(i).getTitle())) {
                        System.out.println("Choosing \"" + text + "\"");
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                        view = top().getWindow().getDecorView();
                    }
                if (view != null) {
                    settle();
                    continue;
                }
            }
            if (view == null)
                throw new AssertionError("Nothing shows \"" + text + "\"");
            System.out.println((longPress ? "Long-pressing \"" : "Pressing \"") + text + "\"");
            while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View)
                view = (View) view.getParent();
            if (longPress)
                view.performLongClick();
            else
                view.performClick();
            settle();
        }

        if (screens.isEmpty())
            return;
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /** Two seconds for the PC's replies and the app's timers, then the screen is printed. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            follow();
        }
        print();
    }

    private Activity top() {
        return screens.peek().get();
    }

    /**
     * The new screen shows over the top one, which is paused and stopped (destroyed if finishing).
     * With FLAG_ACTIVITY_CLEAR_TOP the screens over one of its kind are closed; a single-top one
     * then takes the intent itself.
     */
    private void open(Intent intent, int requestCode) throws Exception {
        String name = intent.getComponent().getClassName();
        boolean shown = true; // the top screen shows
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> screen : screens)
                (screen == screens.peek() ? screen.pause().stop() : screen).destroy();
            screens.clear();
            requestCodes.clear();
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && screens.stream().anyMatch(screen -> screen.get().getClass().getName().equals(name));
        for (; clearTop && !top().getClass().getName().equals(name); shown = false)
            close(shown);
        if (!screens.isEmpty() && top().getClass().getName().equals(name)
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || top().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            (shown ? screens.peek().pause() : screens.peek().restart()).newIntent(intent).resume();
            return;
        }
        if (clearTop) {
            close(shown);
            shown = false;
        }
        ActivityController<? extends Activity> under = shown ? screens.peek() : null;
        if (under != null)
            under.pause();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup();
        if (under != null && under.stop().get().isFinishing())
            close(false);
        screens.push(screen);
        requestCodes.push(requestCode);
    }

    /** The top screen is taken away (paused and stopped first if it shows) and its result handed back. */
    private void close(boolean shown) {
        ActivityController<? extends Activity> screen = screens.pop();
        int requestCode = requestCodes.pop();
        (shown ? screen.pause().stop() : screen).destroy();
        Activity closed = screen.get();
        if (requestCode >= 0 && !screens.isEmpty())
            shadowOf(top()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
                    shadowOf(closed).getResultIntent());
    }

    /**
     * Starts the services the app started, opens the screens it started and closes the finished
     * ones, handing their results back.
     */
    private void follow() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        while (!screens.isEmpty()) {
            ShadowLooper.idleMainLooper();
            Activity top = top();
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != allowed) { // the user allows
                allowed = asked;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                open(started.intent, started.requestCode);
            } else if (top.isFinishing()) { // the screen under it comes back
                close(true);
                while (!screens.isEmpty() && top().isFinishing())
                    close(false);
                if (!screens.isEmpty())
                    screens.peek().restart().resume(); // restart() starts it too
            } else {
                return;
            }
        }
    }

    private void print() {
        if (screens.isEmpty()) {
            System.out.println("The app shows no screen: its last one is closed.");
            return;
        }
        Activity top = top();
        System.out.println("The screen (" + top.getClass().getSimpleName() + ") shows:");
        print(top.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("and a dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("and a toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    /** The first shown view under this one (itself included) that passes the test, or null. */
    private static View first(View view, Predicate<View> test) {
        if (!view.isShown())
            return null;
        if (test.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View find(View view, final String text) {
        return first(view, v -> (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                || text.contentEquals(String.valueOf(v.getContentDescription())));
    }
}
