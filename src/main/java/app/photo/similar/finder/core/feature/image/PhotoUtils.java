package app.photo.similar.finder.core.feature.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Photo helpers: when a photo was taken, and a small turned copy of it. */
public class PhotoUtils {

    /** When the photo was taken, in ms, from its EXIF date; 0 when it has none or can't be read. */
    public static long getDateTaken(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (TextUtils.isEmpty(date)) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (TextUtils.isEmpty(date)) {
                return 0;
            }
            Date taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date);
            return taken == null ? 0 : taken.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The photo decoded to about size pixels on its longest side and turned by degree; null when unreadable. */
    public static Bitmap decodeBitmap(String path, int size, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
