/*
 * Scans the device's MediaStore for JPEG and PNG images, sets screenshots aside, and groups the
 * remaining photos into sets that look alike and were taken close together in time. scanPhotos,
 * run directly or through ScanTask, collects candidate images, sorts them by capture time and
 * passes them to groupPhotos. groupPhotos splits them into bursts with gaps of at most 90 seconds,
 * compares image hashes from computeHash within each burst, and records every set of two or more
 * in shared public lists and running totals. Completion or failure is signalled by posting message
 * 3 or 4 to the handler, which updates the state flags and, for a finished scan that was not
 * cancelled, reports to the listener. The cancelled flag is checked between steps so work can stop
 * early.
 */
package app.photo.similar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import app.photo.similar.finder.core.feature.image.ImageHasher;
import app.photo.similar.finder.core.feature.image.PhotoInfo;
import app.photo.similar.finder.core.feature.model.PhotoFile;
import app.photo.similar.finder.core.feature.model.PhotoGroup;
import app.photo.similar.finder.core.feature.image.PhotoUtils;

import com.bramerel.find.same.newsamephotofind.PhotoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PhotoScanner {

    /**
     * Created on first use by getInstance; all scan results accumulate on this shared object.
     */
    public static PhotoScanner instance;
    /**
     * Gets progress percentages from the scanning thread and the final recent-photo list from the
     * handler; every call site checks it for null, so reports are skipped when it is unset.
     */
    public ScanListener listener;
    public Context context;
    /**
     * Files whose path contains one of the three screenshot spellings; they are only counted and
     * listed, never hashed or grouped.
     */
    public List<PhotoFile> screenshots;
    public List<PhotoGroup> groups;

    /**
     * Holds up to four of the newest grouped photos, rebuilt at the end of groupPhotos and passed
     * to onPhotosReady.
     */
    public List<PhotoFile> recentPhotos;
    public List<PhotoFile> photos;

    /**
     * Each similar group's files preceded by an entry built with an empty path, in newest-first
     * order after the final reverse.
     */
    public List<PhotoFile> allEntries;

    /**
     * Replaced with an empty map at the start of each scan; computeHash reads a path's hash digits
     * and its path+"definition" score from it.
     */
    public HashMap<String, String> hashCache;

    public int groupCount;

    public ContentResolver mContentResolver;

    public Long groupBytes = 0l;
    public Long screenshotBytes = 0l;

    /**
     * Counts screenshots as well as every file placed in a similar group.
     */
    public int photoCount = 0;

    public boolean idle = true;
    public boolean cancelled = false;
    public boolean finished;
    public boolean busy = false;

    public ImageHasher hasher;


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the scanner, so
     * callbacks posted from the scanning thread run there.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:

                    finished = true;
                    busy = false;

                    // After a cancel the flags are still updated, but the listener is not told
                    // about the partial results.
                    if (!cancelled) {
                        idle = false;
                        Log.d("ScanTag","完成开始了回调");
                        if (listener != null) {

                            listener.onProgress(100);
                            listener.onPhotosReady(recentPhotos);
                        }
                    }

                    break;
                case 4:

                    // Message 4 marks a failed or empty query: the scan ends without any listener
                    // callback.
                    busy = false;
                    idle = true;

                    finished = true;
                    break;
            }
        }
    };

    public interface ScanListener {
        void onPhotosReady(List<PhotoFile> photos);

        void onProgress(int i);
    }

    public PhotoScanner() {
        this.context = PhotoApplication.context;
        this.screenshots = new ArrayList<>();
        this.groups = new ArrayList<>();
        this.recentPhotos = new ArrayList<>();

        this.photos = new ArrayList<>();
        this.allEntries = new ArrayList<>();

        this.hasher = new ImageHasher();

        this.mContentResolver = context.getContentResolver();
    }

    /**
     * Double-checked locking means only the first caller builds the scanner, and with it the
     * handler.
     */
    public static PhotoScanner getInstance() {
        if (instance == null) {
            synchronized (PhotoScanner.class) {
                if (instance == null) {
                    instance = new PhotoScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Lets scanPhotos be handed to a thread or executor instead of running on the caller's thread.
     */
    public class ScanTask implements Runnable {

        public ScanTask() {

        }

        @Override
        public void run() {
            scanPhotos();
        }
    }

    public final void scanPhotos() {

        // A fresh empty cache per scan, so computeHash recomputes hashes unless entries are added
        // during this scan.
        hashCache = new HashMap<>();

        Cursor cursor = null;

        try {
            // Selects JPEG or PNG rows only and orders them by the DATE_TAKEN column; the later
            // sort uses the timestamp read from each file.
            cursor = mContentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg", "image/png"},
                    MediaStore.Images.Media.DATE_TAKEN);

            List<PhotoInfo> images = new ArrayList<>();

            // A null cursor posts the failure message and skips all progress reports.
            if (cursor == null) {
                handler.sendEmptyMessage(4);
                return;
            }

            if (listener != null) {
                listener.onProgress(10);
            }

            while (cursor.moveToNext() && !cancelled) {

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                File mFile = new File(path);
                // Missing or empty files are dropped before any size or date is counted.
                if (!mFile.exists() || mFile.length() == 0) {
                    continue;
                }

                // The check is case-specific, so only these three spellings count as screenshots.
                if (path.contains("screenshot") || path.contains("ScreenShot") || path.contains("Screenshot")) {
                    photoCount++;
                    screenshotBytes += mFile.length();
                    PhotoFile f = new PhotoFile(path, mFile.length());
                    screenshots.add(f);
                    continue;
                }

                int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                // Images for which getDateTaken returns 0 are left out of grouping entirely.
                long timestamp = PhotoUtils.getDateTaken(path);
				            if (0 != timestamp) {
				                PhotoInfo pi = new PhotoInfo();
				                pi.time = timestamp;
				                pi.size = size;
				                pi.path = path;
				                images.add(pi);
				            }


            }

            // A cancel ends the scan without posting any message, so busy, idle and finished keep
            // their old values.
            if (cancelled) {
                cursor.close();
                return;
            }

            if (images.size() > 0) {

                // Compares by the sign of the long difference instead of casting it to int, so
                // large gaps keep the right order.
                Collections.sort(images, new Comparator<PhotoInfo>() {
                    public int compare(PhotoInfo left, PhotoInfo right) {
                        long diff = left.time - right.time;
                        if (diff < 0) {
                            return -1;
                        } else if (diff > 0) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });
            } else {
                // With no dated images there is nothing to group; message 3 reports the lists as
                // they stand.
                handler.sendEmptyMessage(3);
                cursor.close();
                return;
            }
            groupPhotos(images);
            cursor.close();

        } catch (Throwable e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            // Any error, including one thrown inside groupPhotos, closes the cursor and reports
            // failure through message 4.
            handler.sendEmptyMessage(4);

        }

    }

    public final void groupPhotos(List<PhotoInfo> photos) {

        if (cancelled) {
            return;
        }

        // Maps the first photo of each burst to the burst's members; insertion order keeps bursts
        // in time order, and single photos never become entries.
        Map<PhotoInfo, List<PhotoInfo>> map = new LinkedHashMap<>();

        /**
         * 按时间顺序
         */
        PhotoInfo head = photos.get(0);

        long previous = head.time;

        for (int i = 1, len = photos.size(); i < len && !cancelled; i++) {

            PhotoInfo entry = photos.get(i);
            /**
             * 如果时间相差90秒
             */

            long current = entry.time;
            long interval = Math.abs(previous - current);
            // 1000 * 60 * 1.5 is 90000 ms. For times 0 s, 60 s, 200 s and 250 s the bursts are [0,
            // 60] and [200, 250], because the 140 s gap starts a new head.
            if (interval > 1000 * 60 * 1.5) {
                head = entry;
                previous = current;
                continue;
            }
            previous = current;
            // The gap is measured from the previous photo, not from the head, so a burst can span
            // longer than 90 seconds.
            if (map.containsKey(head)) {
                map.get(head).add(entry);
            } else {

                List<PhotoInfo> list = new ArrayList<>();
                list.add(head);
                list.add(entry);
                map.put(head, list);
            }
        }

        if (listener != null) {
            listener.onProgress(20);
        }

        int mapSize = map.entrySet().size();

        int listSize;

        PhotoInfo image1;

        PhotoInfo image2;

        if (cancelled) {
            return;
        }

        int pg = 0;

        for (Map.Entry<PhotoInfo, List<PhotoInfo>> entry : map.entrySet()) {

            if (cancelled) {
                break;
            }

            pg++;

            // Spreads progress from 20 toward 98. With 3 bursts: 50, 80, then 110, which is capped
            // to 98.
            int progress = (int) (((90F / mapSize) * pg)) + 20;

            if (progress >= 98) {
                progress = 98;
            }

            if (listener != null) {
                listener.onProgress(progress);
            }

            List<PhotoInfo> list = map.get(entry.getKey());

            // Marks photos already absorbed into an earlier set in this burst, so each photo joins
            // at most one set.
            boolean[] sameFlag = new boolean[list.size()];

            for (int i = 0, len = list.size(); i < len; i++) {

                if (sameFlag[i]) {
                    continue;
                }

                image1 = list.get(i);

                int[] h1 = computeHash(image1);

                List<PhotoInfo> sameGroup = new ArrayList<>();

                sameGroup.add(image1);

                for (int j = i + 1; j < list.size(); j++) {

                    if (sameFlag[j]) {
                        continue;
                    }

                    image2 = list.get(j);

                    /**
                     * 对绘制散列值
                     */
                    int[] h2 = computeHash(image2);

                    // 增加对时间关联
                    if (hasher.isSimilar(h1, h2, image1.time - image2.time)) {
                        sameFlag[j] = true;
                        sameGroup.add(image2);
                        // Later photos are compared with the last one added, so a set grows as a
                        // chain of pairwise matches. Because the burst is in time order, the time
                        // difference passed to isSimilar is zero or negative.
                        image1 = image2;
                        h1 = h2;
                    }

                }

                // Single photos produce no group and add nothing to the counters.
                if (sameGroup.size() >= 2) {


                    PhotoInfo def = null;
                    for (int l = 0, s = sameGroup.size(); l < s; l++) {
                        image1 = sameGroup.get(l);
                        // Keeps the photo with the highest sharpness score that computeHash stored
                        // on it.
                        if (def == null || image1.definition > def.definition) {
                            def = image1;
                        }

                        try {
                            ExifInterface exif = new ExifInterface(image1.path);
                            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            // For rotated images the photo is decoded at 140 and the result
                            // discarded; decode errors are printed and skipped.
                            if (rotation == ExifInterface.ORIENTATION_ROTATE_90
                                    || rotation == ExifInterface.ORIENTATION_ROTATE_180
                                    || rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                                PhotoUtils.decodeBitmap(image1.path, 140, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 选择清晰度最大的
                    def.setChecked(false);

                    List<PhotoFile> fs = new ArrayList<>();

                    /**
                     * 相似照片组
                     */
                    for (PhotoInfo info : sameGroup) {
                        PhotoFile f = new PhotoFile(info.path, info.size);
                        fs.add(f);
                    }
                    listSize = fs.size();


                    this.groupCount++;
                    // One file from each group, picked at random, is marked checked.
                    int idx = new Random().nextInt(listSize);


                    // Added before the group's files, so after the final reverse it comes after
                    // them.
                    allEntries.add(new PhotoFile(""));

                    for (int l = 0; l < fs.size(); l++) {
                        PhotoFile f = fs.get(l);
                        if (idx == l) {
                            f.setChecked(true);
                        }
                        this.photoCount++;
                        File temp = new File(f.path);
                        // Adds the size on disk, not the MediaStore SIZE stored in the PhotoFile.
                        this.groupBytes += temp.length();
                        this.photos.add(f);

                        allEntries.add(f);
                    }
                    PhotoGroup eg = new PhotoGroup(this.groupCount, fs);
                    groups.add(eg);

                    // Pauses only when the cache is non-empty: 400 ms for up to 5 photos,
                    // otherwise 60 ms per photo, for example 480 ms for 8.
                    if (hashCache != null && hashCache.size() > 0) {
                        try {

                            if (sameGroup.size() <= 5) {
                                Thread.sleep(400);
                            } else {
                                Thread.sleep(sameGroup.size() * 60);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        // Entries were added oldest first, so reversing puts the newest groups first before the
        // top four are taken.
        Collections.reverse(allEntries);
        Collections.reverse(this.photos);

        this.recentPhotos.clear();

        for (PhotoFile p : this.photos) {
            if (this.recentPhotos.size() >= 4) {
                break;
            }
            recentPhotos.add(p);
        }

        // Posted after a mid-loop cancel too; the handler then updates the flags but skips the
        // listener.
        handler.sendEmptyMessage(3);

    }



    /**
     * Returns the hash already stored on the PhotoInfo, if any, so each image is decoded at most
     * once per object.
     */
    public final int[] computeHash(PhotoInfo entry) {
        if (null != entry.hash && entry.hash.length > 0) {
            return entry.hash;
        }
        int[] hash = new int[64];
        double score = 0D;
        String path = entry.path;
        if (!TextUtils.isEmpty(path)) {

            /**
             * 使用缓存
             */
            if (hashCache.containsKey(path) && hashCache.containsKey(path + "definition")) {
                // Each character is parsed as one decimal digit into its own slot, so the cached
                // string holds one digit for each of the 64 slots. An unparsable score leaves it
                // at 0.
                char[] lists = hashCache.get(path).toCharArray();
                for (int i = 0; i < lists.length; i++) {
                    hash[i] = Integer.parseInt("" + lists[i]);
                }
                try {
                    score = Double.parseDouble(hashCache.get(path + "definition"));
                } catch (Exception ex) {
                }

            } else {

                Bitmap mBitmap = hasher.loadBitmap(path);
                // An unreadable image gets a hash of all 3s that is not stored on the entry, so a
                // later call tries to load it again.
                if (mBitmap == null) {
                    int l = hash.length;
                    for (int o = 0; o < l; o++) {
                        hash[o] = 3;
                    }
                    return hash;
                }


                Bitmap half = hasher.resize(mBitmap);

                hash = hasher.hash(half);

                score = hasher.measureDefinition(half);

            }

            // Stored so later comparisons and the sharpness choice reuse these values; an empty
            // path returns all zeros without storing them.
            entry.hash = hash;
            entry.definition = score;

            return hash;
        } else {

            return hash;
        }
    }


}
