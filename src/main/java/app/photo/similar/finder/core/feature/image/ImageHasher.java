package app.photo.similar.finder.core.feature.image;

import android.graphics.Bitmap;
import android.graphics.Color;


/**
 * Perceptual hash of a photo (an average hash: each cell of an 8x8 grey grid set against the grid's
 * mean) and a sharpness score (the variance of a Laplacian over the grey image).
 */
public class ImageHasher {

    /** Longest side, in pixels, that a photo is decoded to. */
    private static final int LOAD_SIZE = 256;
    /** Side of the square that hashes and sharpness are taken from. */
    private static final int WORK_SIZE = 32;
    /**
     * Of the 64 hash values, near-identical shots of one scene differ in a few and different scenes
     * in about half. Shots taken within 10 s of each other are alike when at most 12 differ, shots
     * further apart when at most 8 differ.
     */
    private static final long NEAR_MS = 10_000;
    private static final int NEAR_LIMIT = 12;
    private static final int FAR_LIMIT = 8;

    /** The photo decoded small, or null when it can't be read. */
    public Bitmap loadBitmap(String path) {
        return PhotoUtils.decodeBitmap(path, LOAD_SIZE, 0);
    }

    public Bitmap resize(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, WORK_SIZE, WORK_SIZE, true);
    }

    /** 64 values, 1 where a cell of the 8x8 grey grid is brighter than the grid's mean, else 0. */
    public int[] hash(Bitmap bitmap) {
        double[] grey = grey(Bitmap.createScaledBitmap(bitmap, 8, 8, true));
        double mean = 0;
        for (double g : grey) {
            mean += g;
        }
        mean /= grey.length;
        int[] hash = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            hash[i] = grey[i] > mean ? 1 : 0;
        }
        return hash;
    }

    /** Variance of the 4-neighbour Laplacian of the grey image: higher is sharper. */
    public double measureDefinition(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        double[] g = grey(bitmap);
        double sum = 0;
        double squares = 0;
        int n = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                double lap = 4 * g[i] - g[i - 1] - g[i + 1] - g[i - w] - g[i + w];
                sum += lap;
                squares += lap * lap;
                n++;
            }
        }
        if (n == 0) {
            return 0;
        }
        double mean = sum / n;
        return squares / n - mean * mean;
    }

    /** Alike when the hashes differ in no more values than the time between the shots allows. */
    public boolean isSimilar(int[] h1, int[] h2, long timeDiff) {
        int distance = 0;
        for (int i = 0; i < h1.length && i < h2.length; i++) {
            if (h1[i] != h2[i]) {
                distance++;
            }
        }
        return distance <= (Math.abs(timeDiff) <= NEAR_MS ? NEAR_LIMIT : FAR_LIMIT);
    }

    private static double[] grey(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double[] grey = new double[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p);
        }
        return grey;
    }
}
