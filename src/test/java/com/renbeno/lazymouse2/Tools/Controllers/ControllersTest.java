package com.renbeno.lazymouse2.Tools.Controllers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    /** J13: the media sheet from the home screen's tile sends 20:<key in hex>. */
    @Test
    public void mediaSheetSendsItsKey() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Pc pc = new Pc(); // after MainActivity, which starts the app's Listener
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
        page.onClick("media_controller", "Media", "", true, false);
        click(ShadowDialog.getLatestDialog(), "Volume up");
        assertEquals("af", pc.next(20).getValue());
    }

    static void click(Dialog sheet, String title) {
        View item = find(sheet.getWindow().getDecorView(), title);
        ((View) item.getParent()).performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
