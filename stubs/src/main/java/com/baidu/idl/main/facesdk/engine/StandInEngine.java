/*
 * Stand-in for the Baidu face SDK's native engine (detection, feature, compare, liveness, light),
 * which cannot be had here. It works on NV21 frames: the first width*height bytes (the Y plane)
 * are each pixel's brightness, then interleaved V,U bytes for each 2x2 block.
 * Rules (the same wherever a feature is made from an image):
 * - Face box: Otsu's threshold splits the Y plane into dark and bright; the face is the bright
 *   part, boxed from the 2nd to the 98th percentile of its pixels' x and of their y. No face when
 *   the two parts' mean brightness differs by less than 40 or the bright part is under 1% of the
 *   frame.
 * - Feature: the box's brightness averaged over a grid of 16 columns x 32 rows = 512 bytes.
 * - Compare: Pearson correlation of two features, negative counted as 0 (so 0..1); two flat
 *   features score 1 - |mean difference| / 255.
 * - Light: mean brightness of the whole frame (0..255).
 * - RGB liveness: how skin-coloured the bright pixels in the box are: mean of (V-128)+(128-U)
 *   over them / 32, clamped to 0..1 (grey or bluish faces score 0).
 * - NIR liveness: compare() of the RGB feature with the NIR frame's own feature (0 when the NIR
 *   frame shows no face).
 */
package com.baidu.idl.main.facesdk.engine;

public final class StandInEngine {
    public static final int FEATURE_SIZE = 512;
    private static final int COLS = 16, ROWS = 32;

    private StandInEngine() {
    }

    /** The feature of the frame's face (512 bytes), or null when it shows no face. */
    public static byte[] feature(byte[] nv21, int width, int height) {
        int[] box = faceBox(nv21, width, height);
        return box == null ? null : feature(nv21, width, box);
    }

    /** The face box {left, top, right, bottom (both exclusive), threshold}, or null. */
    public static int[] faceBox(byte[] nv21, int width, int height) {
        int n = width * height;
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < n) {
            return null;
        }
        int[] hist = new int[256];
        long sum = 0;
        for (int i = 0; i < n; i++) {
            int y = nv21[i] & 0xFF;
            hist[y]++;
            sum += y;
        }
        long sumDark = 0;
        int dark = 0, t = 0;
        double best = -1;
        for (int i = 0; i < 255; i++) {
            dark += hist[i];
            sumDark += (long) i * hist[i];
            if (dark == 0 || dark == n) {
                continue;
            }
            double diff = (double) sumDark / dark - (double) (sum - sumDark) / (n - dark);
            double between = (double) dark * (n - dark) * diff * diff;
            if (between > best) {
                best = between;
                t = i;
            }
        }
        int[] cols = new int[width], rows = new int[height];
        int bright = 0;
        long sumBright = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = nv21[y * width + x] & 0xFF;
                if (v > t) {
                    cols[x]++;
                    rows[y]++;
                    bright++;
                    sumBright += v;
                }
            }
        }
        if (bright < n / 100 || bright == n
                || (double) sumBright / bright - (double) (sum - sumBright) / (n - bright) < 40) {
            return null;
        }
        int[] xs = span(cols, bright), ys = span(rows, bright);
        return new int[]{xs[0], ys[0], xs[1], ys[1], t};
    }

    private static int[] span(int[] counts, int total) {
        int lo = -1, acc = 0;
        for (int i = 0; i < counts.length; i++) {
            acc += counts[i];
            if (lo < 0 && acc > total * 0.02) {
                lo = i;
            }
            if (acc >= total * 0.98) {
                return new int[]{lo, i + 1};
            }
        }
        return new int[]{lo, counts.length};
    }

    /** The feature of the given face box of the frame. */
    public static byte[] feature(byte[] nv21, int width, int[] box) {
        byte[] f = new byte[FEATURE_SIZE];
        int bw = box[2] - box[0], bh = box[3] - box[1];
        for (int r = 0; r < ROWS; r++) {
            int y0 = box[1] + r * bh / ROWS, y1 = Math.max(y0 + 1, box[1] + (r + 1) * bh / ROWS);
            for (int c = 0; c < COLS; c++) {
                int x0 = box[0] + c * bw / COLS, x1 = Math.max(x0 + 1, box[0] + (c + 1) * bw / COLS);
                long s = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        s += nv21[y * width + x] & 0xFF;
                    }
                }
                f[r * COLS + c] = (byte) (s / ((long) (y1 - y0) * (x1 - x0)));
            }
        }
        return f;
    }

    /** Similarity of two features in 0..1, or -1 when either is not a 512-byte feature. */
    public static float compare(byte[] f1, byte[] f2) {
        if (f1 == null || f2 == null || f1.length != FEATURE_SIZE || f2.length != FEATURE_SIZE) {
            return -1;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < FEATURE_SIZE; i++) {
            ma += f1[i] & 0xFF;
            mb += f2[i] & 0xFF;
        }
        ma /= FEATURE_SIZE;
        mb /= FEATURE_SIZE;
        double sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < FEATURE_SIZE; i++) {
            double a = (f1[i] & 0xFF) - ma, b = (f2[i] & 0xFF) - mb;
            sab += a * b;
            saa += a * a;
            sbb += b * b;
        }
        if (saa == 0 || sbb == 0) {
            return saa == sbb ? (float) (1 - Math.abs(ma - mb) / 255) : 0f;
        }
        return (float) Math.max(0, sab / Math.sqrt(saa * sbb));
    }

    /** Mean brightness of the frame (0..255), or -1 when the data is too short. */
    public static int light(byte[] nv21, int width, int height) {
        int n = width * height;
        if (nv21 == null || n <= 0 || nv21.length < n) {
            return -1;
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += nv21[i] & 0xFF;
        }
        return (int) (sum / n);
    }

    /** RGB liveness of the face in the box (0..1). */
    public static float rgbLiveness(byte[] nv21, int width, int height, int[] box) {
        int n = width * height;
        if (nv21.length < n + n / 2) {
            return 0f;
        }
        long skin = 0, count = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                if ((nv21[y * width + x] & 0xFF) > box[4]) {
                    int uv = n + (y / 2) * width + (x & ~1);
                    skin += (nv21[uv] & 0xFF) - 128 + 128 - (nv21[uv + 1] & 0xFF);
                    count++;
                }
            }
        }
        return count == 0 ? 0f : Math.max(0f, Math.min(1f, skin / (float) count / 32f));
    }

    /** NIR liveness: how well the NIR frame's face matches the RGB feature (0..1). */
    public static float nirLiveness(byte[] rgbFeature, byte[] nir, int width, int height) {
        byte[] f = feature(nir, width, height);
        return f == null ? 0f : Math.max(0f, compare(rgbFeature, f));
    }
}
