package com.bellenor.facepass.host;

import com.baidu.idl.main.facesdk.engine.StandInEngine;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Stands for the camera's picture: turns an image file into the NV21 frame a preview callback
 * delivers (full-range BT.601: Y = 0.299R + 0.587G + 0.114B per pixel, then V,U interleaved per
 * 2x2 block from the block's mean colour; a grey image has V = U = 128), cropped to even width and
 * height, or first scaled to a camera's preview size.
 */
public final class Frames {
    public final byte[] nv21;
    public final int width, height;

    private Frames(byte[] nv21, int width, int height) { this.nv21 = nv21; this.width = width; this.height = height; }

    public static Frames read(File img) throws IOException { return of(image(img)); }

    /** The image scaled to width x height, as a camera with that preview size would deliver it. */
    public static Frames read(File img, int width, int height) throws IOException {
        BufferedImage s = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = s.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image(img), 0, 0, width, height, null);
        g.dispose();
        return of(s);
    }

    public static Frames of(BufferedImage b) {
        int w = b.getWidth() & ~1, h = b.getHeight() & ~1;
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y += 2)
            for (int x = 0; x < w; x += 2) {
                double r = 0, g = 0, bl = 0;
                for (int i = 0; i < 4; i++) {
                    int px = x + (i & 1), py = y + (i >> 1), p = b.getRGB(px, py);
                    int pr = p >> 16 & 255, pg = p >> 8 & 255, pb = p & 255;
                    out[py * w + px] = (byte) Math.round(0.299 * pr + 0.587 * pg + 0.114 * pb);
                    r += pr / 4.0; g += pg / 4.0; bl += pb / 4.0;
                }
                int vu = w * h + (y / 2) * w + x;
                out[vu] = clamp(128 + 0.5 * r - 0.4187 * g - 0.0813 * bl);
                out[vu + 1] = clamp(128 - 0.1687 * r - 0.3313 * g + 0.5 * bl);
            }
        return new Frames(out, w, h);
    }

    private static byte clamp(double v) { return (byte) Math.max(0, Math.min(255, Math.round(v))); }

    private static BufferedImage image(File img) throws IOException {
        BufferedImage b = ImageIO.read(img);
        if (b == null) throw new IOException("not an image: " + img);
        return b;
    }

    /** The stand-in engine's face feature of this frame, or null when it finds no face. */
    public byte[] feature() { return StandInEngine.feature(nv21, width, height); }
}
