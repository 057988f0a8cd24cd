// Stand-in for OpenCV's Android glue (org.opencv.android.OpenCVLoader), which the
// org.openpnp:opencv package lacks. The rest of OpenCV is the real package: initLocal loads that
// package's host natives (Linux x86_64 / Arm) through its own loader nu.pattern.OpenCV.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    private OpenCVLoader() {}

    /** Loads OpenCV's natives once; true when they are loaded, false when loading failed. */
    public static synchronized boolean initLocal() {
        if (loaded) return true;
        try {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        } catch (Throwable e) {
            System.err.println("OpenCVLoader: " + e);
        }
        return loaded;
    }
}
