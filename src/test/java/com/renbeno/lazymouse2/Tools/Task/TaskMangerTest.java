/*
 * Tests the task manager tool against a fake PC: the app asks for a process list with 18:0 or
 * 18:1, and pcLists plays the PC by connecting back on port 19998, writing the lines and waiting
 * for the list to fill. Each line holds a pid, a name and icon bytes separated by <>. The first
 * test opens the tool from the main screen's tile and goes through listing, killing with 19:pid,
 * switching to all processes and refreshing. The second checks that leaving the screen ends a wait
 * on a PC that never answers, and the third checks icon byte parsing on its own.
 */
package com.renbeno.lazymouse2.Tools.Task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskMangerTest {
    private Pc pc;
    private RecyclerView list;

    /** J42: the tile lists the PC's processes (18:0), kills one (19:pid), lists all (18:1), refreshes. */
    @Test
    public void listsKillsAndRefreshes() throws Exception {
        // The tool is opened as a user would open it, through the tools page, the second fragment
        // of MainActivity, and the intent that page starts is then built into the tool screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(1);
        pc = new Pc();
        page.onClick("task_manger_tag", "Task manager", "", true, false);
        ToolActivity screen = Robolectric.buildActivity(ToolActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.tasks);
        // a line whose pid is not a number, or with fewer than three fields, is skipped
        pcLists("0", "12<>Notepad<>1,-2\nx<>Bad<>0\n34<>Paint<>0\n56<>Short\n");
        // Of the four lines only Notepad (12) and Paint (34) are kept, so two rows, Notepad first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Notepad", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Killing the first row sends its pid, 12, and drops the row at once, leaving Paint.
        list.getChildAt(0).findViewById(R.id.kill).performClick();
        assertEquals("12", pc.next(19).getValue());
        assertEquals(1, list.getAdapter().getItemCount());

        Switch all = screen.findViewById(R.id.isAll);
        // The switch is pressed during the click, as a finger would leave it; the toggle then asks
        // for all processes, 18:1.
        all.setPressed(true);
        all.performClick();
        pcLists("1", "34<>Paint<>0\n56<>Service<>0\n78<>Shell<>0\n");
        assertEquals(3, list.getAdapter().getItemCount());

        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it acts as
        // a pull, so this depends on that field name in the support library.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(refresh)).onRefresh();
        pcLists("1", "34<>Paint<>0\n");
        assertEquals(1, list.getAdapter().getItemCount());
        // once the row shows its icon, it shows none for icon data that does not parse
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait covers the row's icon loading after the list appears; icon data 0 must
                // give an icon other than the error one.
                Drawable icon = icon();
                return icon != null && shadowOf(icon).getCreatedFromResId() != R.mipmap.ic_file_error;
            }
        });
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(refresh)).onRefresh();
        // Icon data x does not parse, so the row falls back to the ic_file_error mipmap.
        pcLists("1", "34<>Paint<>x\n");
        assertEquals(R.mipmap.ic_file_error, shadowOf(icon()).getCreatedFromResId());
    }

    /** A PC that never connects back: leaving the screen ends the wait and the kill thread. */
    @Test
    public void leavingEndsTheWait() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class)
                .putExtra(ToolActivity.DEVICE_KEY, new Device("PC", Pc.IP))
                .putExtra(ToolActivity.TOOL_TAG_KEY, "task_manger_tag");
        pc = new Pc();
        ActivityController<ToolActivity> first = Robolectric.buildActivity(ToolActivity.class, intent).setup();
        // The request is read, but nothing connects back, so the fragment's wait never gets its
        // data.
        pc.next(18);
        // killThread is private, so it is read by reflection from the fragment in activity_tool.
        Field kill = TaskMangerFragment.class.getDeclaredField("killThread");
        kill.setAccessible(true);
        Thread thread = (Thread) kill.get(first.get().getSupportFragmentManager().findFragmentById(R.id.activity_tool));
        // Destroying the screen has to end the thread within 10 s for the assertion to pass.
        first.pause().stop().destroy();
        thread.join(10000);
        assertFalse(thread.isAlive());
        // the next screen's load runs once the first has given up
        list = Robolectric.buildActivity(ToolActivity.class, intent).setup().get().findViewById(R.id.tasks);
        pcLists("0", "12<>Notepad<>0\n");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The icon bytes of a process line: signed bytes, ":" for a zero, anything else spoils them. */
    @Test
    public void iconBytes() {
        // 1,-2,: parses as 1, -2 and 0; 300 is outside the byte range -128 to 127, so that buffer
        // is null, as it is for empty data.
        assertArrayEquals(new byte[]{1, -2, 0}, new TasksAdapter.Task(1, "a", "1,-2,:").getBuffer());
        assertNull(new TasksAdapter.Task(1, "a", "1,300").getBuffer());
        assertNull(new TasksAdapter.Task(1, "a", "").getBuffer());
    }

    /**
     * Drawable of the first row's icon view, null while none is set.
     */
    private Drawable icon() {
        return ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable();
    }

    /** The PC gets 18:<all>, connects back and writes its lines; the list shows them. */
    private void pcLists(String all, String lines) throws Exception {
        // The request's value must be the all flag; the PC's side then connects back, sends the
        // lines as UTF-8 and closes the socket to end the stream.
        assertEquals(all, pc.next(18).getValue());
        Socket socket = Pc.connectBack(19998);
        OutputStream out = socket.getOutputStream();
        out.write(lines.getBytes("UTF-8"));
        socket.close();
        // The wait needs at least one row, so this helper cannot check an empty list.
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == RecyclerView.VISIBLE && list.getChildCount() > 0;
            }
        });
    }
}
