/*
 * Drives the app's file transfer screens under Robolectric against a Pc object, which receives the
 * app's requests and answers over connect-back sockets. Each test builds every next activity from
 * the intent the previous screen started, clicks through dialogs and list rows, then checks the
 * requests the Pc saw through pc.next and the bytes or files that arrived. setUp grants storage
 * permissions, mounts external storage and registers the download and upload services' binders, so
 * screens that bind them reach real service instances. Some tests fill FilesProgressActivity's
 * static fields themselves before building that screen. The helpers at the end play the PC's side
 * (list, send, receive), run the main looper with a moving clock (idle, await) and find views by
 * their text (row, find, popupClick).
 */
package com.renbeno.lazymouse2.Tools.File.Sharing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Downloading.DownloadService;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FilesAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FilesAdapter.FileInfo;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FiltersAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.GalleryCursorAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.MusicCursorAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FilesPage;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.SelectedBoxActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.ShareActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37-J40: downloads, uploads, sharing into the app and the transfer screen, against the loopback PC. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    /**
     * Used for string lookups, default preferences and the application shadow that grants
     * permissions and records bound services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same device goes to MainActivity, UploadActivity, the scanner's answer in share() and
     * FilesProgressActivity.device; its address is Pc.IP.
     */
    private final Device device = new Device("PC", Pc.IP);
    /**
     * Robolectric's external storage root. Test files are written under it and downloads are
     * checked under it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Each test or helper that starts a conversation assigns a new Pc here. list and every pc.next
     * call read whichever instance was assigned last.
     */
    private Pc pc;

    @Before
    public void setUp() {
        // Grants both storage permissions to the application shadow before any screen is built, so
        // permission checks find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code that checks Environment.getExternalStorageState sees usable storage rather than an
        // unmounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric runs no service on bind: hand the activity each service's own binder.
        for (Class<? extends ShareService> type : Arrays.asList(DownloadService.class, UploadService.class)) {
            // Robolectric matches later bindService calls against this intent, so it names the
            // service class the same way a screen's bind intent would.
            Intent intent = new Intent(app, type);
            // setupService creates the service and runs onCreate. Its onBind result is the binder
            // delivered to every bindService call for this intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), Robolectric.setupService(type).onBind(intent));
        }
    }

    /** J37 from the download tile: a folder lands in the chosen folder; entries resolving outside it are refused. */
    @Test
    public void downloadsAFolderIntoTheChosenFolder() throws Exception {
        // Builds MainActivity with the device and takes its tool grid fragment.
        ToolsFragment page = tools();
        pc = new Pc();
        // Taps the download tile. ToolsFragment starts ToolActivity, and that intent is read from
        // the main activity's shadow on the next line.
        page.onClick("file_download_tag", "Download files", "", true, false);
        ToolActivity tool = Robolectric.buildActivity(ToolActivity.class, shadowOf(page.getActivity()).getNextStartedActivity()).setup().get();
        // Answers the explorer's first listing, DRIVERS, with a single entry for the folder
        // C:\Docs.
        list("DRIVERS", "C:\\Docs<>Docs<><>false<>false<>0");
        File dest = new File(storage, "Lazy Mouse/Lazy Files");
        // mkdirs returning true shows the default download folder did not exist yet, so later
        // checks see only what this download wrote.
        assertTrue(dest.mkdirs());
        // A long click selects the Docs row, so the download menu item acts on it.
        row(tool, "Docs").performLongClick();
        shadowOf(tool).clickMenuItem(R.id.download);
        idle();
        // the folder chooser opens on the default folder: "use this folder", then "every download?" OK
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the second dialog stores the chosen folder under download_path_key.
        assertEquals(dest.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("download_path_key", null));

        // The tool starts the transfer screen once the folder is confirmed. Its first request,
        // checked next, names the whole folder.
        ActivityController<FilesProgressActivity> progress = Robolectric.buildActivity(FilesProgressActivity.class,
                shadowOf(tool).getNextStartedActivity()).setup();
        assertEquals("C:\\Docs", pc.next(39).getValue());
        // The PC's file list for C:\Docs, one file per line. x.txt sits in sub. y.txt's folder
        // ..\.. and z's name ../z.txt both resolve outside the chosen folder. The size 5 matches
        // the five bytes sent for x.txt.
        send(true, "C:\\Docs\\sub\\x.txt<>sub<>x.txt<>5\nC:\\Docs\\y.txt<>..\\..<>y.txt<>5\nC:\\Docs\\z<><>../z.txt<>5\n");
        // Only x.txt is asked for. The entries resolving outside the folder are never requested.
        assertEquals("C:\\Docs\\sub\\x.txt", pc.next(12).getValue());
        // Sends x.txt's content and closes the socket, so the app reads end of stream after five
        // bytes.
        send(true, "hello");
        // Waits until row 0 shows the success text.
        assertEquals(app.getString(R.string.success), await(percentOf(progress.get(), 0, R.string.success)));
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "Docs/sub/x.txt").toPath()), "UTF-8"));
        // Docs holds only sub, so the refused entries created nothing inside the target folder.
        assertEquals(Arrays.asList("sub"), Arrays.asList(new File(dest, "Docs").list()));
        // y.txt would land two levels above Docs, in Lazy Mouse; z.txt one level above, in the
        // chosen folder itself. Neither file exists.
        assertFalse(new File(storage, "Lazy Mouse/y.txt").exists() || new File(dest, "z.txt").exists());
        // Runs the screen's teardown so its service connection and looper posts end before the
        // next test.
        progress.pause().stop().destroy();
    }

    /** J38 from the upload tile: the files page's selection (a file and a folder), reviewed in the selection box, goes to a chosen PC folder. */
    @Test
    public void uploadsTheSelectionToTheChosenFolder() throws Exception {
        // a.TXT has an upper-case extension. The first upload request, checked later, names it
        // a.txt.
        write(new File(storage, "a.TXT"), "aaa");
        // Folder holds b.txt directly and c.txt in a nested sub folder, so the upload must walk
        // two levels.
        write(new File(storage, "Folder/b.txt"), "bb");
        write(new File(storage, "Folder/sub/c.txt"), "c");
        write(new File(storage, "d.txt"), "d");
        ToolsFragment page = tools();
        pc = new Pc();
        page.onClick("file_upload_tag", "Upload files", "", true, false);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(page.getActivity()).getNextStartedActivity()).setup().get();
        Button uploadButton = find(upload.getWindow().getDecorView(), Button.class, app.getString(R.string.upload));
        uploadButton.performClick();
        // With nothing selected, the upload button starts no activity.
        assertNull("an empty selection uploads nothing", shadowOf(upload).getNextStartedActivity());

        ((ViewPager) upload.findViewById(R.id.view_pager)).setCurrentItem(PageFragment.FILES);
        // Tapping a folder-like row opens it. Internal storage lists the files written above.
        row(upload, app.getString(R.string.internal_storage)).performClick();
        row(upload, "a.TXT").performClick();
        // The folder is selected through its checkbox, pressed first as a finger would press it,
        // because tapping the Folder row would open it instead.
        CheckBox folder = row(upload, "Folder").findViewById(R.id.checkbox);
        folder.setPressed(true);
        folder.performClick();
        row(upload, "d.txt").performClick();
        Button box = upload.findViewById(R.id.selected_box);
        // The count is 3: a.TXT, Folder as one entry, and d.txt.
        assertEquals(app.getString(R.string.selected_files) + "(3)", box.getText().toString());
        // the selection box: d.txt is unselected there and leaves the selection
        box.performClick();
        SelectedBoxActivity selected = Robolectric.buildActivity(SelectedBoxActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
        // Tapping d.txt inside the selection box unselects it, dropping the count shown there to
        // 2.
        row(selected, "d.txt").performClick();
        assertEquals("2 " + app.getString(R.string.files), ((TextView) selected.findViewById(R.id.count)).getText().toString());
        find(selected.getWindow().getDecorView(), Button.class, app.getString(R.string.ok)).performClick();
        // OK closes the selection box.
        assertTrue(selected.isFinishing());
        uploadButton.performClick();
        // With a selection, the upload button starts the PC folder chooser for a result.
        // chooseDestination drives that chooser and returns its result intent.
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, chooseDestination(chooser));

        ActivityController<FilesProgressActivity> progress = Robolectric.buildActivity(FilesProgressActivity.class,
                shadowOf(upload).getNextStartedActivity()).setup();
        // Each upload request carries the file name and the destination joined by a question mark.
        // The single file goes straight to D:\in.
        assertEquals("a.txt?D:\\in", pc.next(23).getValue());
        assertEquals("aaa", receive());
        // The folder's two files may be requested in either order, so each request and its bytes
        // are collected into a map.
        Map<String, String> folderFiles = new HashMap<>();
        for (int i = 0; i < 2; i++)
            folderFiles.put(pc.next(23).getValue(), receive());
        Map<String, String> expected = new HashMap<>();
        // b.txt's folder is D:\in\Folder\ with a trailing separator, and c.txt's is
        // D:\in\Folder\sub without one, exactly as the app sends them.
        expected.put("b.txt?D:\\in\\Folder\\", "bb");
        expected.put("c.txt?D:\\in\\Folder\\sub", "c");
        assertEquals(expected, folderFiles);
        // When all uploads finish, the cancel button's label becomes the open-upload-folder text.
        await(() -> app.getString(R.string.open_upload_folder).equals(
                ((Button) progress.get().findViewById(R.id.cancel_all)).getText().toString()));
        progress.pause().stop().destroy();
    }

    /** J39: shared text goes to the PC as TEXT; shared files go through the scanner and the destination chooser to the transfer. */
    @Test
    public void sharesTextAndFilesFromOtherApps() throws Exception {
        // share() answers the scanner with the device. After that, plain text goes straight to the
        // PC with no chooser.
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello PC")).get();
        assertEquals("hello PC", pc.next(22).getValue());
        // The share screen finishes on its own once the text is sent, then a toast shows the done
        // text.
        await(share::isFinishing);
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());

        File a = write(new File(storage, "a.jpg"), "a");
        File b = write(new File(storage, "b.mp3"), "b");
        // Two file Uris in one ACTION_SEND_MULTIPLE, with a wildcard type.
        share = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))))).get();
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        // The chooser is ToolActivity with the choose-destination title in tool_title_key.
        assertEquals(app.getString(R.string.choose_destination), chooser.getStringExtra("tool_title_key"));
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, chooseDestination(chooser));
        Intent transfer = shadowOf(share).getNextStartedActivity();
        // The transfer intent carries the upload action and D:\in. The files travel in the static
        // androidFiles, in the order they were shared.
        assertEquals(FilesProgressActivity.UPLOAD_ACTION, transfer.getAction());
        assertEquals("D:\\in", transfer.getStringExtra(FilesProgressActivity.DESTINATION_KEY));
        assertEquals(a.getAbsolutePath(), FilesProgressActivity.androidFiles.get(0).getPath());
        assertEquals(b.getAbsolutePath(), FilesProgressActivity.androidFiles.get(1).getPath());
        assertTrue(share.isFinishing());

        // nothing usable shared: an error and the screen closes
        share = share(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/doc/1"))).get();
        assertTrue(share.isFinishing());
        assertEquals(app.getString(R.string.some_thing_wrong_happened), ShadowToast.getTextOfLatestToast());

        // turned while the destination chooser is open: no second chooser, and the open one's pick goes on
        ActivityController<ShareActivity> turned = share(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
        chooser = shadowOf(turned.get()).getNextStartedActivityForResult().intent;
        // Drains the older started-for-result intents, so after recreate the shadow shows only
        // what the new instance starts.
        while (shadowOf(turned.get()).getNextStartedActivityForResult() != null)
            continue; // the screens started before, latest first
        // recreate destroys the activity and builds a new one, as a rotation does.
        turned.recreate();
        // The new instance starts no second chooser.
        assertNull(shadowOf(turned.get()).getNextStartedActivityForResult());
        // The open chooser's answer reaches the new instance under dest_path, and it goes on to
        // the transfer with D:\in.
        shadowOf(turned.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("dest_path", "D:\\in"));
        assertEquals("D:\\in", shadowOf(turned.get()).getNextStartedActivity().getStringExtra(FilesProgressActivity.DESTINATION_KEY));
    }

    /** J38 files page: a volume under /mnt/media_rw gets its /storage path; a reused filter chip gets its own look back. */
    @Test
    public void storageVolumesAndReusedFilterChips() {
        // Only the /mnt/media_rw prefix is swapped for /storage; the volume name ABCD-1234 stays
        // as it is.
        assertEquals("/storage/ABCD-1234", new FilesAdapter.StorageInfo("/mnt/media_rw/ABCD-1234", false, true, 2).getPath());
        // Books has an extension list and a colour; Custom has neither, with null extensions and
        // colour 0.
        RecyclerView.Adapter filters = new FiltersAdapter(app, null, Arrays.asList(new FiltersAdapter.Filter("Books",
                new String[]{".pdf"}, R.color.filter_blue), new FiltersAdapter.Filter("Custom", null, 0)));
        // A single view holder, bound twice below, as a RecyclerView reuses a chip.
        RecyclerView.ViewHolder chip = filters.createViewHolder(new FrameLayout(app), 0);
        // Binds Custom first and then Books into the same holder. Books' text must come out black,
        // so nothing from Custom's binding may survive the rebind.
        filters.bindViewHolder(chip, 1);
        filters.bindViewHolder(chip, 0);
        assertEquals(Color.BLACK, ((TextView) chip.itemView.findViewById(R.id.name)).getCurrentTextColor());
    }

    /** J38 music and photos: a tapped row reads the adapter's current cursor; Select all before any picture shows does nothing. */
    @Test
    public void mediaRowsReadTheCurrentCursor() {
        UploadActivity upload = upload().get();
        // Select all runs with no picture shown yet. After the looper runs, no dialog is showing.
        shadowOf(upload).clickMenuItem(R.id.select_all);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());

        // A music PageFragment serves as the fragment for both adapters.
        PageFragment music = PageFragment.createInstance(upload, upload, PageFragment.MUSIC);
        for (CursorAdapter adapter : Arrays.asList(new MusicCursorAdapter(upload, music, media("/s/1.mp3"), upload),
                new GalleryCursorAdapter(upload, music, media("/s/1.jpg"), upload, false))) {
            // The row is built while the adapter holds the cursor for file 1.
            View row = adapter.getView(0, null, new GridView(upload));
            // Swaps in a cursor for file 2 after the row exists. The click must read the adapter's
            // current cursor, so /s/1.mp3 is shown but /s/2.mp3 is selected.
            adapter.swapCursor(media(adapter instanceof MusicCursorAdapter ? "/s/2.mp3" : "/s/2.jpg"));
            row.performClick();
        }
        // The selection holds the paths of the swapped-in cursors, not the ones the rows were
        // built from.
        assertTrue(upload.checkSelectedPath("/s/2.mp3") && upload.checkSelectedPath("/s/2.jpg"));
        // Empties the selection after the check; filesSearchAndSelectionSurviveClosingAndTurning
        // also clears it before its own run.
        upload.getSelectedFiles().clear();
    }

    /** J38 photos: a folder's grid holds only the pictures its count is for; the cursor of the folder shown before is closed. */
    @Test
    public void galleryFolderShowsItsOwnPictures() {
        // Registers Media under the authority media, the one MediaStore's content URIs use, so the
        // gallery's queries reach this in-memory table.
        Media store = Robolectric.setupContentProvider(Media.class, "media");
        String[] paths = {"/s/DCIM/a.jpg", "/s/DCIM/Camera/b.jpg", "/s/DCIM2/c.jpg"};
        for (int i = 0; i < paths.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, paths[i]);
            // Dates taken of 10, 9 and 8 make a.jpg the newest and c.jpg the oldest.
            values.put(MediaStore.Images.Media.DATE_TAKEN, 10 - i);
            store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        UploadActivity upload = upload().get();
        View photos = page(upload, PageFragment.PHOTOS).getView();
        GridView grid = photos.findViewById(R.id.files);
        // Waits for the first adapter set on the photos grid. It holds one row, although three
        // pictures are stored.
        CursorAdapter dcim = await(() -> (CursorAdapter) grid.getAdapter());
        assertEquals(1, dcim.getCount());
        // The Camera row shows its name with its picture count in parentheses.
        row(photos, "Camera(1)").performClick();
        // Waits until tapping Camera has put a different adapter on the grid.
        await(() -> grid.getAdapter() != dcim);
        // The previous folder's cursor is closed once its adapter is replaced.
        assertTrue(dcim.getCursor().isClosed());
    }

    /** J38 files page: a search closed before its task ran, then a search open while the phone turns; the selection stays. */
    @Test
    public void filesSearchAndSelectionSurviveClosingAndTurning() throws Exception {
        write(new File(storage, "Only/x.txt"), "x");
        ActivityController<UploadActivity> controller = upload();
        // Starts from an empty selection. The selection is checked again after the recreate below.
        controller.get().getSelectedFiles().clear();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(PageFragment.FILES);
        row(controller.get(), app.getString(R.string.internal_storage)).performClick();
        row(controller.get(), "Only").performClick();
        row(controller.get(), "x.txt").performClick();
        FilesPage files = (FilesPage) page(controller.get(), PageFragment.FILES);
        List<Runnable> tasks = new ArrayList<>();
        // Queues AsyncTask work in this list instead of running it, so the test decides when each
        // search task runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        files.onQueryTextSubmit("x");
        // The search is closed before its queued task has run. Running the task afterwards must
        // not disturb the page.
        files.onMenuItemActionCollapse(null);
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        // A second search is left open, so the recreate below happens during a search.
        files.onQueryTextSubmit("x");
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        // A null executor restores AsyncTask's normal execution for the rest of the run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        idle();

        // Recreates UploadActivity, as a rotation does, while the search is open.
        controller.recreate();
        // The new screen still counts the one file, x.txt, selected before recreate.
        assertEquals(app.getString(R.string.selected_files) + "(1)",
                ((Button) controller.get().findViewById(R.id.selected_box)).getText().toString());
        idle();
        ((FilesPage) page(controller.get(), PageFragment.FILES)).onMenuItemActionCollapse(null);
        controller.get().getSelectedFiles().clear();
    }

    /** J40: progress rows, the background notification, "open upload folder" and a row's Open. */
    @Test
    public void transferScreenRunsInTheBackgroundAndOpensTheUploads() throws Exception {
        pc = new Pc();
        // Fills the static androidFiles directly with two FileInfo entries, so no selection
        // screens are needed.
        FilesProgressActivity.androidFiles = new ArrayList<PageFragment.AndroidFile>(Arrays.asList(
                new FileInfo(write(new File(storage, "a.txt"), "aaa")), new FileInfo(write(new File(storage, "b.txt"), "bb"))));
        FilesProgressActivity.device = device;
        ActivityController<FilesProgressActivity> progress = Robolectric.buildActivity(FilesProgressActivity.class,
                new Intent(app, FilesProgressActivity.class).setAction(FilesProgressActivity.UPLOAD_ACTION)
                        .putExtra(FilesProgressActivity.DESTINATION_KEY, "D:\\in")).setup();
        // a.txt is requested first while b.txt waits.
        assertEquals("a.txt?D:\\in", pc.next(23).getValue());
        // Row 1, b.txt, shows the waiting text while a.txt is in progress.
        assertEquals(app.getString(R.string.waiting), await(percentOf(progress.get(), 1, R.string.waiting)));
        // Pausing and stopping the screen sends it to the background. The upload then shows in the
        // notification with id 999.
        progress.pause().stop();
        Notification running = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
        assertEquals(app.getString(R.string.upload), running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("a.txt", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Reading a.txt's bytes lets the upload move on to b.txt.
        assertEquals("aaa", receive());
        assertEquals("b.txt?D:\\in", pc.next(23).getValue());
        assertEquals("bb", receive());
        // Polls the same notification id until its title reads the finished text, and returns it.
        Notification done = await(() -> {
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
            return app.getString(R.string.finshed).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()) ? n : null;
        });
        // The finished notification counts the two files sent.
        assertEquals("2 " + app.getString(R.string.files), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Brings the screen back to the foreground after the transfer ended.
        progress.restart().resume();
        Button button = progress.get().findViewById(R.id.cancel_all);
        assertEquals(app.getString(R.string.open_upload_folder), button.getText().toString());
        button.performClick();
        // The open-upload-folder button sends the destination folder itself.
        assertEquals("D:\\in", pc.next(53).getValue());
        // Opens the options popup of the row found by the text a.
        row(progress.get(), "a").findViewById(R.id.options).performClick();
        popupClick("Open");
        // A row's Open sends its file's full PC path: the destination and the name joined by a
        // backslash.
        assertEquals("D:\\in\\a.txt", pc.next(53).getValue());
        progress.pause().stop().destroy();
    }

    /** J40 cancel: the file being downloaded stops, its partial bytes are deleted and the waiting one is skipped. */
    @Test
    public void cancelAllStopsTheDownloadAndDropsThePartialFile() throws Exception {
        // The screen has asked for a.txt, 10 bytes; b.txt, 5 bytes, waits.
        ActivityController<FilesProgressActivity> progress = downloading(5);
        try (Socket socket = Pc.connectBack(3998)) {
            // Sends 4 of a.txt's 10 bytes and keeps the socket open, so the download stays in
            // progress.
            socket.getOutputStream().write("1234".getBytes("UTF-8"));
            TextView values = await(() -> (TextView) row(progress.get(), "a").findViewById(R.id.progress_Values));
            // Progress reads as bytes so far over the size, here 4 B of 10 B.
            await(() -> "4 B/10 B".equals(values.getText().toString()));
            // The partial file already exists on disk before the cancel.
            assertTrue(new File(storage, "a.txt").exists());
            progress.get().findViewById(R.id.cancel_all).performClick();
            // read returning -1 shows the app closed its end of the connection.
            assertEquals(-1, socket.getInputStream().read());
        }
        // a.txt, which was in progress, shows canceled.
        assertEquals(app.getString(R.string.canceled), await(percentOf(progress.get(), 0, R.string.canceled)));
        // b.txt shows canceled too, although it never started.
        assertEquals(app.getString(R.string.canceled), await(percentOf(progress.get(), 1, R.string.canceled)));
        // The partial a.txt is deleted.
        assertFalse(new File(storage, "a.txt").exists());
        // The cancel-all button hides once nothing is left to transfer.
        await(() -> progress.get().findViewById(R.id.cancel_all).getVisibility() == View.GONE);
        progress.pause().stop().destroy();
    }

    /** J40 turned: the recreated screen shows the running download to its end; the old one lets go of the service and stops polling. */
    @Test
    public void rotatingKeepsTheRunningDownload() throws Exception {
        // b.txt is 2 bytes, matching the ok sent for it below.
        ActivityController<FilesProgressActivity> progress = downloading(2);
        try (Socket socket = Pc.connectBack(3998)) {
            socket.getOutputStream().write("1234".getBytes("UTF-8"));
            await(() -> "4 B/10 B".equals(((TextView) row(progress.get(), "a").findViewById(R.id.progress_Values)).getText().toString()));
            // Recreates the screen in the middle of a.txt.
            progress.recreate();
            // Right after recreate, the application shadow holds no bound service connection.
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
            // The new instance shows the same 4 of 10 bytes the old one showed.
            await(() -> "4 B/10 B".equals(((TextView) row(progress.get(), "a").findViewById(R.id.progress_Values)).getText().toString()));
            // The remaining six bytes. Leaving the try block closes the socket, which ends a.txt.
            socket.getOutputStream().write("567890".getBytes("UTF-8"));
        }
        // After a.txt ends, the app asks for b.txt.
        assertEquals("C:\\b.txt", pc.next(12).getValue());
        send(true, "ok");
        assertEquals(app.getString(R.string.success), await(percentOf(progress.get(), 1, R.string.success)));
        await(() -> progress.get().findViewById(R.id.cancel_all).getVisibility() == View.GONE);
        idle();
        // Once the transfer ends and the looper runs, no task is scheduled on the main looper, so
        // no screen keeps polling.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // a.txt holds both writes, made before and after the recreate, in order.
        assertEquals("1234567890", new String(Files.readAllBytes(new File(storage, "a.txt").toPath()), "UTF-8"));
        progress.pause().stop().destroy();
    }

    // ---- the PC's side and screen helpers

    /** The transfer screen downloading a.txt (10 B) and b.txt (bSize B), once the app asked for a.txt. */
    private ActivityController<FilesProgressActivity> downloading(long bSize) {
        // Each call starts a new Pc for the download's requests.
        pc = new Pc();
        // The fully qualified PcFile is a separate FilesAdapter in the Tools.File package, not the
        // imported uploading FilesAdapter.
        FilesProgressActivity.pcFiles = new ArrayList<>(Arrays.asList(
                new com.renbeno.lazymouse2.Tools.File.FilesAdapter.PcFile("C:\\a.txt", "a.txt", "", true, false, 10),
                new com.renbeno.lazymouse2.Tools.File.FilesAdapter.PcFile("C:\\b.txt", "b.txt", "", true, false, bSize)));
        FilesProgressActivity.device = device;
        ActivityController<FilesProgressActivity> progress = Robolectric.buildActivity(FilesProgressActivity.class,
                new Intent(app, FilesProgressActivity.class).setAction(FilesProgressActivity.DOWNLOAD_ACTION)
                        .putExtra(FilesProgressActivity.DESTINATION_KEY, storage.getAbsolutePath())).setup();
        // Returns once the request for a.txt has arrived. The caller then writes a.txt's bytes
        // over the connect-back.
        assertEquals("C:\\a.txt", pc.next(12).getValue());
        return progress;
    }

    private ToolsFragment tools() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("device_extra", device)).setup().get();
        // The tool grid is the third fragment MainActivity adds.
        return (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
    }

    /** A ShareActivity started by another app; the scanner answers with the PC. */
    private ActivityController<ShareActivity> share(Intent intent) {
        // Setting up ShareActivity starts the device scanner for a result, taken from the shadow
        // below.
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        // The Pc is created after the share screen exists but before the scanner answers, so the
        // requests sent after a device is chosen reach it.
        pc = new Pc();
        Intent scanner = shadowOf(share.get()).getNextStartedActivityForResult().intent;
        // The scanner's answer has the action device_action and carries the device under
        // device_key.
        shadowOf(share.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent("device_action").putExtra("device_key", device));
        return share;
    }

    private ActivityController<UploadActivity> upload() {
        return Robolectric.buildActivity(UploadActivity.class, new Intent(app, UploadActivity.class)
                .putExtra(UploadActivity.DEVICE_KEY, device)).setup();
    }

    private static PageFragment page(UploadActivity upload, int index) {
        // Reads a page from the pager's FragmentStatePagerAdapter by index, as one of
        // PageFragment's page constants.
        return (PageFragment) ((FragmentStatePagerAdapter) ((ViewPager) upload.findViewById(R.id.view_pager)).getAdapter()).getItem(index);
    }

    /** A media store row of that file, as the music and gallery pages query it. */
    private static Cursor media(String path) {
        // One row with _id 1 and the given path in the _data column, the two columns the media
        // adapters read.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[]{1, path});
        return cursor;
    }

    /** The phone's media store: one table of files, queried as the gallery pages ask. */
    public static class Media extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives a memory-only database that lasts as long as this
         * provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The datetaken and _data columns are the names behind MediaStore's DATE_TAKEN and
            // DATA constants, so the values inserted by the gallery test land in them.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, datetaken INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Uri is ignored: every query reads the single files table, with no grouping or
            // having clause.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row goes into files whatever the Uri. The given Uri is returned rather than one
            // naming the new row.
            db.insert("files", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The PC folder chooser (file explorer in upload mode): opens D:\in and picks it. */
    private Intent chooseDestination(Intent chooser) throws IOException {
        // The chooser reuses the file explorer, opened with the upload tool's tag.
        assertEquals("file_upload_tag", chooser.getStringExtra("tool_tag_key"));
        ToolActivity tool = Robolectric.buildActivity(ToolActivity.class, chooser).setup().get();
        // The drive list holds the folder D:\in and the file x.txt.
        list("DRIVERS", "D:\\in<>in<><>false<>false<>0", "D:\\x.txt<>x.txt<><>true<>false<>1");
        row(tool, "in").performClick();
        // D:\in is empty, so the upload menu item picks the folder itself.
        list("D:\\in");
        idle();
        shadowOf(tool).clickMenuItem(R.id.upload);
        // Choosing a folder finishes the explorer, and its result intent is what the caller passes
        // back.
        assertTrue(tool.isFinishing());
        return shadowOf(tool).getResultIntent();
    }

    /** Answers a listing request (10:path) with the given lines over the connect-back. */
    private void list(String path, String... lines) throws IOException {
        // Runs the looper first so the screen has sent its listing request before it is checked.
        idle();
        assertEquals(path, pc.next(10).getValue());
        // Each line ends with a newline. Closing the socket ends the listing.
        try (Socket socket = Pc.connectBack(19998)) {
            for (String line : lines)
                socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        }
    }

    private static void send(boolean close, String bytes) throws IOException {
        // The socket is opened on each call, with no reuse between calls.
        Socket socket = Pc.connectBack(3998);
        socket.getOutputStream().write(bytes.getBytes("UTF-8"));
        // With close false the socket stays open and the app sees no end of stream.
        if (close)
            socket.close();
    }

    /** The bytes of one upload, read on the connect-back until the app closes it. */
    private static String receive() throws IOException {
        try (Socket socket = Pc.connectBack(3998)) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until -1, when the app closes the connection after the last byte.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static File write(File file, String text) throws IOException {
        // mkdirs' result is not checked, since the parent may already exist from an earlier write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Runs the main looper with its clock moving (screens poll with delayed posts). */
    private static void idle() {
        // Advances the main looper's clock by 300 ms, so posts delayed up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static <T> T await(Callable<T> condition) {
        // Each try advances the main looper 50 ms before checking, so delayed posts can fire
        // between tries. Callers pass conditions that give null or false until met.
        return Pc.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** The state text of a transfer row once it reads the given string. */
    private static Callable<String> percentOf(FilesProgressActivity activity, int position, int text) {
        return () -> {
            // The holder is null while the row at that position is not laid out.
            RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.files)).findViewHolderForAdapterPosition(position);
            String shown = holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.percent)).getText().toString();
            // Gives null until the row's percent text equals the wanted string, then gives that
            // text.
            return activity.getString(text).equals(shown) ? shown : null;
        };
    }

    /** The list row (RecyclerView item) that shows the text. */
    private static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    private static View row(View root, String text) {
        // Waits until a shown TextView with exactly this text exists under root.
        View view = await(() -> find(root, TextView.class, text));
        // Climbs from the text to the view whose parent is a RecyclerView, which is the whole list
        // row.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    /** Clicks an item of the popup menu on screen. */
    private static void popupClick(String title) {
        // The popup menu appears in a window of its own, so every window's views are searched for
        // a ListView that has an adapter.
        ListView list = await(() -> {
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                ListView found = find(window, ListView.class, null);
                if (found != null && found.getAdapter() != null)
                    return found;
            }
            return null;
        });
        // Clicks each item whose title equals the given one.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString()))
                list.performItemClick(null, i, 0);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any shown view of the type. A non-null text casts the view to
        // TextView and needs an exact match.
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.contentEquals(((TextView) view).getText())))
            return type.cast(view);
        // Depth-first search in child order; the first match wins, and null comes back when
        // nothing matches.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
