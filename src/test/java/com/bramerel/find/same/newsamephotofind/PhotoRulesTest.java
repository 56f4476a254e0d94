/*
 * Checks two rules directly. isSimilar accepts fewer hash differences for shots further apart.
 * getDateTaken returns the EXIF original date in ms, or 0 when the photo has no date.
 */
package com.bramerel.find.same.newsamephotofind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.photo.similar.finder.core.feature.image.ImageHasher;
import app.photo.similar.finder.core.feature.image.PhotoUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoRulesTest {

    /**
     * Sets the first 'differing' values to 1 and the rest to 0, so hash(0) and hash(k) differ in
     * exactly k of the 64 values.
     */
    private static int[] hash(int differing) {
        int[] hash = new int[64];
        for (int i = 0; i < differing; i++) {
            hash[i] = 1;
        }
        return hash;
    }

    @Test
    public void isSimilarAllowsFewerDifferencesBetweenShotsFurtherApart() {
        ImageHasher hasher = new ImageHasher();
        // Gaps of 2 s and 5 s fall within 10 s and use the limit of 12, so 3 and 10 differences
        // pass while 32 fails. At 60 s the limit is 8, so 10 fails. The sign of the gap never
        // matters.
        assertTrue(hasher.isSimilar(hash(0), hash(3), -2_000));
        assertFalse(hasher.isSimilar(hash(0), hash(32), 2_000));
        assertTrue(hasher.isSimilar(hash(0), hash(10), -5_000));
        assertFalse(hasher.isSimilar(hash(0), hash(10), -60_000));
    }

    @Test
    public void photoTimeComesFromTheExifDateOrIsZero() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File dated = TestPhotos.write(new File(dir, "dated.jpg"), true, 40, "2026:05:01 10:00:03");
        File undated = TestPhotos.write(new File(dir, "undated.jpg"), true, 40, null);
        // The same pattern and Locale.US as getDateTaken, both in the default time zone, so the
        // expected value holds in any zone.
        long expected = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2026:05:01 10:00:03").getTime();
        assertEquals(expected, PhotoUtils.getDateTaken(dated.getPath()));
        assertEquals(0, PhotoUtils.getDateTaken(undated.getPath()));
    }
}
