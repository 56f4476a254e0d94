/*
 * Runs MainActivity end to end under Robolectric. Each test writes JPEGs into the emulated
 * external storage with TestPhotos, launches the screen, answers its permission request through
 * StartApp.answer and waits with StartApp.settle. setUp sets PhotoScanner.instance to null before
 * every test, and the later reads of PhotoScanner.instance show that launching sets it again.
 * MediaStoreProvider is registered under the "media" authority. The tests then check the screen's
 * panels, grid list, toasts, broadcasts, pinned shortcuts and the lines logged under "Ads".
 */
package com.bramerel.find.same.newsamephotofind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import app.photo.similar.PhotoScanner;
import app.photo.similar.finder.core.feature.model.PhotoFile;
import com.systembooster.duplicatephotoscleaner.R;
import host.MediaStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File storage;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        PhotoScanner.instance = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        storage = Environment.getExternalStorageDirectory();
    }

    private MainActivity launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    private File photo(String name) {
        return new File(storage, name);
    }

    /** Two alike shots, a different scene, an undated alike shot and a screenshot, scanned after the grant. */
    private MainActivity scanned() throws Exception {
        // a1 and a2 share the vertical split, so their hashes differ only near the small mark.
        // Being 3 s apart, they are judged against the near limit of 12. b is split the other way,
        // so its top-right and bottom-left quarters, about 32 of the 64 hash cells, differ from
        // a1.
        TestPhotos.write(photo("DCIM/a1.jpg"), true, 40, "2026:05:01 10:00:00");
        TestPhotos.write(photo("DCIM/a2.jpg"), true, 60, "2026:05:01 10:00:03");
        TestPhotos.write(photo("DCIM/b.jpg"), false, 40, "2026:05:01 10:00:06");
        // Of the five files, the test expects the scanner to count 3 photos and 1 screenshot, and
        // to put neither this undated alike shot nor the screenshot in the grid.
        TestPhotos.write(photo("DCIM/undated.jpg"), true, 50, null);
        // The screenshot is alike and dated 1 s after a1, yet it is expected in the screenshots
        // list instead of in a1's group.
        TestPhotos.write(photo("Pictures/Screenshots/shot.jpg"), true, 40, "2026:05:01 10:00:01");
        MainActivity activity = launch();
        // Granting starts the scan, and settle keeps running the main looper until
        // PhotoScanner.instance.busy clears.
        StartApp.answer(activity, true);
        StartApp.settle(activity);
        return activity;
    }

    private static List<String> cells(MainActivity activity) {
        return activity.getPhotoList().stream().map(p -> p.path).collect(Collectors.toList());
    }

    private static boolean logged(String text) {
        // Lines match by prefix because each logged line begins with the call's name, followed by
        // more text.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith(text));
    }

    @Test
    public void launchAsksForStorageAndARefusalShowsTheToast() {
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof PhotoApplication);
        assertEquals(View.VISIBLE, activity.getLoadLayout().getVisibility());
        // One request asks for write, then read, storage permission, and answer() replies to both
        // at once.
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Launching alone, before any permission answer, loads the banner and calls showLastAd.
        assertTrue(logged("loadBanner") && logged("showLastAd"));

        // After a refusal, a toast is the only feedback; the scanner stays idle and never starts.
        StartApp.answer(activity, false);
        assertEquals("please allow the permission", ShadowToast.getTextOfLatestToast());
        assertFalse(PhotoScanner.instance.busy);
        assertTrue(PhotoScanner.instance.idle);
    }

    @Test
    public void scanShowsTheAlikeShotsAsOneGroup() throws Exception {
        MainActivity activity = scanned();
        assertEquals("Scan 100%...", activity.getProgressTv().getText().toString());
        assertEquals(View.GONE, activity.getLoadLayout().getVisibility());
        // The grid holds the two alike shots followed by one empty-path separator that closes
        // their group. The adapter's count matches the list, so both read the same list.
        assertEquals(Arrays.asList(photo("DCIM/a1.jpg").getPath(), photo("DCIM/a2.jpg").getPath(), ""), cells(activity));
        assertEquals(3, activity.getRecyclerView().getAdapter().getItemCount());
        assertEquals(1, PhotoScanner.instance.screenshots.size());
        assertEquals(3, PhotoScanner.instance.photoCount);
    }

    @Test
    public void noGroupShowsTheNoPhotosPanel() throws Exception {
        // With only b on storage there is nothing alike to group, so the photo list stays empty.
        TestPhotos.write(photo("DCIM/b.jpg"), false, 40, "2026:05:01 10:00:06");
        MainActivity activity = launch();
        StartApp.answer(activity, true);
        StartApp.settle(activity);
        assertEquals(View.VISIBLE, activity.getNoPhotoLayout().getVisibility());
        assertTrue(activity.getPhotoList().isEmpty());
    }

    @Test
    public void tappingAPhotoTwiceTogglesItsMarkAndTheDeleteButton() throws Exception {
        MainActivity activity = scanned();
        // Cell 0 is a1. The first tap selects it and shows the delete button. The second tap
        // unselects it and, with nothing selected, hides the button again.
        StartApp.tap(activity, 0);
        StartApp.settle(activity);
        View mark = activity.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_photo_mark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(View.VISIBLE, activity.getDeleteImg().getVisibility());

        StartApp.tap(activity, 0);
        StartApp.settle(activity);
        mark = activity.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_photo_mark);
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(View.GONE, activity.getDeleteImg().getVisibility());
    }

    @Test
    public void deleteRemovesTheSelectedPhotosAndTellsTheMediaScanner() throws Exception {
        MainActivity activity = scanned();
        // Selects a1 and a2, cells 0 and 1; cell 2 is the separator and isn't tapped.
        StartApp.tap(activity, 0);
        StartApp.tap(activity, 1);
        StartApp.settle(activity);
        // The button hides at once, before the deleting thread has finished.
        activity.getDeleteImg().performClick();
        assertEquals(View.GONE, activity.getDeleteImg().getVisibility());
        // The grid's list is shared with the adapter: it may change only on the main thread.
        long end = System.currentTimeMillis() + 60_000;
        // The main looper isn't run in this loop. The wait ends when message 2 is queued, the list
        // size changes, or 60 s pass. The list must still hold 3 cells at that point, so any
        // change to it has to come later on the main thread.
        while (!activity.getHandler().hasMessages(2) && activity.getPhotoList().size() == 3
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(3, activity.getPhotoList().size());
        // Only after settle runs the main looper does the grid shrink to its lone separator.
        StartApp.settle(activity);

        assertFalse(photo("DCIM/a1.jpg").exists() || photo("DCIM/a2.jpg").exists());
        assertTrue(photo("DCIM/b.jpg").exists());
        assertEquals(Arrays.asList(""), cells(activity));
        assertEquals(1, activity.getRecyclerView().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.getDeleteLoadLayout().getVisibility());
        // Each deleted file is expected to produce one ACTION_MEDIA_SCANNER_SCAN_FILE broadcast
        // carrying its file URI, in grid order a1 then a2.
        List<Uri> scanned = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scanned.add(intent.getData());
            }
        }
        assertEquals(Arrays.asList(Uri.fromFile(photo("DCIM/a1.jpg")), Uri.fromFile(photo("DCIM/a2.jpg"))), scanned);
        // When the delete finishes, showSpecialAd is called.
        assertTrue(logged("showSpecialAd"));
    }

    @Test
    public void theShortcutIsRequestedOnTheFirstLaunchOnly() {
        // The first launch pins one shortcut.
        ShortcutManager shortcuts = launch().getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        screen.pause().stop().destroy();
        // Destroying the screen clears the banner.
        assertTrue(logged("clearBanner"));
        // reset empties the shadow's pinned list. The second launch must still pin none, so the
        // record of the first launch has to outlive the destroyed activity.
        ShadowShortcutManager.reset();
        launch();
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
    }
}
