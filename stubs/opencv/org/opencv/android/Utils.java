// Stand-in for OpenCV's Android glue (org.opencv.android.Utils), which the org.openpnp:opencv
// package lacks: only matToBitmap for an RGBA CV_8UC4 Mat. The rest of OpenCV is the real package.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    private Utils() {}

    /** Copies an RGBA CV_8UC4 Mat into an ARGB_8888 Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null || bmp == null) throw new IllegalArgumentException("mat and bmp are required");
        if (mat.type() != CvType.CV_8UC4)
            throw new IllegalArgumentException("mat type " + CvType.typeToString(mat.type()) + ", expected CV_8UC4");
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("bitmap config " + bmp.getConfig() + ", expected ARGB_8888");
        int w = mat.cols(), h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight())
            throw new IllegalArgumentException("mat " + w + "x" + h + " but bitmap " + bmp.getWidth() + "x" + bmp.getHeight());
        // A band of rows at a time, so a large sheet needs no whole-image copies.
        int band = Math.max(1, Math.min(h, (1 << 20) / Math.max(1, w)));
        byte[] row = new byte[w * 4];
        int[] argb = new int[band * w];
        for (int y = 0; y < h; y += band) {
            int n = Math.min(band, h - y);
            for (int r = 0; r < n; r++) {
                mat.get(y + r, 0, row);
                for (int x = 0, o = 0, i = r * w; x < w; x++, o += 4, i++)
                    argb[i] = (row[o + 3] & 255) << 24 | (row[o] & 255) << 16 | (row[o + 1] & 255) << 8 | (row[o + 2] & 255);
            }
            bmp.setPixels(argb, 0, w, 0, y, w, n);
        }
    }
}
