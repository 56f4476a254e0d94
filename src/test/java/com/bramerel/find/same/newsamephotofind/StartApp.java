/*
 * run copies a photo folder into the emulated external storage, registers the media provider and
 * opens MainActivity. It then applies each step in order, settling and reporting after each one.
 * answer, tap and settle are also used by MainActivityTest. One ActivityController is shared by
 * all steps and replaced on restart, so every step acts on the current screen. Steps that start
 * background work need settle afterwards, because it runs the main looper until
 * PhotoScanner.instance is no longer busy and the deleting panel is hidden.
 */
package com.bramerel.find.same.newsamephotofind;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.photo.similar.PhotoScanner;
import app.photo.similar.finder.core.feature.model.PhotoFile;
import host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, its Android host here, on a folder of the user's photos
 * and plays the user's steps. Its name doesn't end in Test, so a plain `mvn test` skips it:
 *
 * mvn test -Dtest=StartApp -Dphotos=DIR -Dsteps="grant tap:0 tap:1 delete restart grant"
 *
 * Steps: grant or deny (the permission dialog), tap:N (grid cell N), delete (the delete button),
 * restart (close the screen and open it again). After each step it prints what the screen shows and
 * saves a PNG of the window under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The copy happens before launch, so the scan that a later grant starts finds the files
        // already there.
        String photos = System.getProperty("photos");
        if (photos != null) {
            copy(Path.of(photos), Environment.getExternalStorageDirectory().toPath());
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle(screen.get());
        show(screen.get(), 0, "start");
        int n = 0;
        // Steps are split on runs of whitespace after trimming. An empty property gives one empty
        // step, which does nothing but is still settled and shown. The default is a single grant.
        for (String step : System.getProperty("steps", "grant").trim().split("\\s+")) {
            // Taken afresh on each pass because restart replaces the controller.
            MainActivity activity = screen.get();
            if (step.equals("grant") || step.equals("deny")) {
                answer(activity, step.equals("grant"));
            } else if (step.startsWith("tap:")) {
                tap(activity, Integer.parseInt(step.substring(4)));
            } else if (step.equals("delete")) {
                activity.getDeleteImg().performClick();
            } else if (step.equals("restart")) {
                // The old screen goes through pause, stop and destroy before a new one is built,
                // and the new launch asks for permission again.
                screen.pause().stop().destroy();
                screen = Robolectric.buildActivity(MainActivity.class).setup();
            } else if (!step.isEmpty()) {
                // An unknown step ends the run before its screen is reported.
                throw new IllegalArgumentException("unknown step: " + step);
            }
            settle(screen.get());
            // Steps count from 1 and the start screen is 0. The PNG names follow, so the third
            // step tap:0 saves 03-tap-0.png.
            show(screen.get(), ++n, step);
        }
    }

    /** Answers the screen's last permission request, as the system dialog would. */
    static void answer(MainActivity activity, boolean grant) {
        // Only the latest request is answered. With none, it prints a note and returns with the
        // screen unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was asked for");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also records the permissions on the application shadow, so later permission
            // checks agree with the answer. A denial records nothing.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Calls the activity's callback directly, as the system does once its dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Taps grid cell n, scrolled into view. */
    static void tap(MainActivity activity, int n) {
        RecyclerView grid = activity.getRecyclerView();
        // A cell off screen has no view holder, so the grid scrolls and the looper runs 100 ms to
        // lay it out. If there is still no holder, it prints a note and taps nothing.
        grid.scrollToPosition(n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(n);
        if (cell == null) {
            System.out.println("no grid cell " + n);
        } else {
            cell.itemView.performClick();
        }
    }

    /** Runs the main thread until the app's scan and delete threads are done and their results shown. */
    static void settle(MainActivity activity) throws InterruptedException {
        // Gives up after 120 s, so a scan or delete that never ends lets the run continue with
        // whatever is on screen instead of hanging.
        long end = System.currentTimeMillis() + 120_000;
        // The loop body runs at least once, so results already posted are delivered even when
        // nothing is busy. The 20 ms sleep gives the app's worker threads time to run.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && (PhotoScanner.instance.busy
                || activity.getDeleteLoadLayout().getVisibility() == View.VISIBLE));
        // A last idle runs anything posted just as the busy flag cleared or the panel hid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void show(MainActivity activity, int n, String step) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        StringBuilder out = new StringBuilder("\n== " + n + ": " + step + "\n");
        // Panels are reported only as shown or hidden; GONE and INVISIBLE both count as hidden.
        out.append("panels: loading ").append(shown(activity.getLoadLayout()))
                .append(", no photos ").append(shown(activity.getNoPhotoLayout()))
                .append(", deleting ").append(shown(activity.getDeleteLoadLayout()))
                .append("; progress \"").append(((TextView) activity.getProgressTv()).getText()).append("\"\n");
        out.append("grid: ").append(activity.getPhotoList().size()).append(" cells\n");
        int i = 0;
        for (PhotoFile photo : activity.getPhotoList()) {
            // A separator prints as a dashed line. Photos print relative to the storage root, so
            // they match the copied folder's layout.
            out.append("  ").append(i++).append(' ')
                    .append(photo.path.isEmpty() ? "---- separator" : storage.toPath().relativize(Path.of(photo.path)))
                    .append(photo.selected ? "  [selected]" : "").append('\n');
        }
        out.append("delete button: ").append(shown(activity.getDeleteImg())).append('\n');
        out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // Shortcut requests are counted two ways, pins held by ShortcutManager plus
        // INSTALL_SHORTCUT broadcasts, so a request made either way shows up in the total.
        long broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
        out.append("shortcuts requested: ").append(shortcuts.getPinnedShortcuts().size() + broadcasts).append('\n');
        out.append("photos on the storage:");
        // The whole storage tree is listed in sorted order, so a deleted photo shows up as a
        // missing line.
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(path -> out.append("\n  ").append(storage.toPath().relativize(path)));
        }
        File png = new File("target/screens", String.format("%02d-%s.png", n, step.replace(':', '-')));
        png.getParentFile().mkdirs();
        View window = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size into an ARGB bitmap and saved as PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("\nscreen: ").append(png.getAbsolutePath());
        System.out.println(out);
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void copy(Path from, Path to) throws Exception {
        // Files.walk yields each directory before its contents, so the directories are created
        // before the files inside them are copied. Files already at the target are overwritten.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // A path such as DCIM/a.jpg under the source lands at DCIM/a.jpg under the storage
                // root.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
