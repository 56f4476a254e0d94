package com.bramerel.find.same.newsamephotofind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Writes photos for the tests: a scene split dark and light, with an EXIF date when one is given. */
final class TestPhotos {

    /** A split left and right when vertical, else top and bottom; a small mark at x differs between shots. */
    static File write(File file, boolean vertical, int x, String exifDate) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 230, 230));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 30, 30));
        canvas.drawRect(0, 0, vertical ? 160 : 320, vertical ? 240 : 120, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(x, 200, 8, paint);
        boolean png = file.getName().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifDate != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
            exif.saveAttributes();
        }
        return file;
    }
}
