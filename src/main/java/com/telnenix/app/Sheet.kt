/*
 * Turns one or two photos of a paper sheet into a flattened bitmap whose size is a whole number of
 * cells, plus a JSON report. With two photos, mergeTwo calls register to find a homography from
 * some 90° rotation of the second photo onto the first. It then warps both onto one canvas and
 * blends them so that each overlapping pixel leans on the photo without glare there. prepare runs
 * findSheet on the merged image or the first photo to locate the sheet's corners, sizes the output
 * from the paper length, pixels per millimetre and cell size, and perspective-warps into it. init
 * must run before any OpenCV call, and prepare calls it first.
 */
package com.telnenix.app

import android.graphics.Bitmap
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.DMatch
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.features2d.DescriptorMatcher
import org.opencv.features2d.SIFT
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Photo -> flattened sheet.
 *
 * Two photos are treated as shots of the same area with unknown rotation:
 * SIFT + ratio test + RANSAC register photo B onto A under 4 rotations, warp B,
 * find glare zones in each (brighter and less saturated than the other photo)
 * and blend the two along them.
 */
object Sheet {

    /**
     * Target long side, in pixels, for the downscaled copies used for feature matching and glare
     * detection, so that their cost does not grow with photo resolution.
     */
    private const val REG_LONG = 2000.0   // registration/refinement resolution

    /**
     * Set only after the native library loads, so a failed load throws again on the next prepare
     * instead of being remembered as done.
     */
    private var ready = false
    private fun init() {
        if (!ready) {
            check(OpenCVLoader.initLocal()) { "OpenCV did not load" }
            ready = true
        }
    }

    // ---- image helpers ----
    private fun small(img: Mat, d: Double): Pair<Mat, Double> {
        // The scale makes the longer side equal d, for example 4000x3000 with d=2000 gives s=0.5
        // and 2000x1500; an image already smaller than d is enlarged.
        val s = d / maxOf(img.rows(), img.cols())
        val o = Mat()
        Imgproc.resize(img, o, org.opencv.core.Size(), s, s, Imgproc.INTER_AREA)
        return o to s
    }

    /**
     * k counts quarter turns: 1 is 90° counterclockwise, 2 is 180°, 3 is 90° clockwise; k=0
     * returns the same Mat, so callers compare by identity before releasing.
     */
    private fun rot(m: Mat, k: Int): Mat {
        if (k == 0) return m
        val o = Mat()
        val codes = listOf(Core.ROTATE_90_COUNTERCLOCKWISE, Core.ROTATE_180, Core.ROTATE_90_CLOCKWISE)
        Core.rotate(m, o, codes[k - 1])
        return o
    }

    /**
     * H maps pixels of the full-resolution, rot-turned B onto full-resolution A; inliers is the
     * RANSAC inlier count used to pick the best rotation.
     */
    private class Reg(val H: Mat, val rot: Int, val inliers: Int)

    /**
     * Returns the rotation with the most RANSAC inliers, or null when A has no descriptors or no
     * rotation reaches 40 ratio-test matches and a non-empty homography.
     */
    private fun register(a: Mat, b: Mat, stage: (String) -> Unit): Reg? {
        val sift = SIFT.create(6000)
        val (sa, da) = small(a, REG_LONG)
        val ga = Mat(); Imgproc.cvtColor(sa, ga, Imgproc.COLOR_BGR2GRAY)
        val kpA = MatOfKeyPoint(); val dsA = Mat()
        sift.detectAndCompute(ga, Mat(), kpA, dsA)
        if (dsA.empty()) return null
        val ptsA = kpA.toArray()

        var best: Reg? = null
        for (k in 0 until 4) {         // try each 90° rotation of b
            stage("склейка: ищу общие места ${k * 25}%")
            val rb = rot(b, k)
            val (sb, db) = small(rb, REG_LONG)
            // The downscaled copy sb is all that is needed from here, so a rotated copy is freed
            // at once; the unrotated b still belongs to the caller.
            if (rb !== b) rb.release()
            val gb = Mat(); Imgproc.cvtColor(sb, gb, Imgproc.COLOR_BGR2GRAY)
            val kpB = MatOfKeyPoint(); val dsB = Mat()
            sift.detectAndCompute(gb, Mat(), kpB, dsB)
            if (dsB.empty()) continue

            // Lowe ratio 0.75
            val matches = ArrayList<MatOfDMatch>()
            DescriptorMatcher.create(DescriptorMatcher.FLANNBASED)
                .knnMatch(dsB, dsA, matches, 2)

            val good = ArrayList<DMatch>()
            for (md in matches) {
                val arr = md.toArray()
                if (arr.size == 2 && arr[0].distance < 0.75f * arr[1].distance) good.add(arr[0])
            }
            // Fewer than 40 matches is too little for a stable RANSAC fit, so this rotation is
            // skipped.
            if (good.size < 40) continue

            // Dividing by each image's own scale brings keypoints back to full-resolution
            // coordinates, so H can be applied to the original photos directly.
            val pb = good.map { Point(kpB.toArray()[it.queryIdx].pt.x / db, kpB.toArray()[it.queryIdx].pt.y / db) }
            val pa = good.map { Point(ptsA[it.trainIdx].pt.x / da, ptsA[it.trainIdx].pt.y / da) }
            // inliers are taken from the RANSAC mask
            val mask = Mat()
            // The reprojection tolerance is 4 pixels at matching scale converted to full
            // resolution, for example da=0.5 gives 8 pixels.
            val h = Calib3d.findHomography(
                MatOfPoint2f(*pb.toTypedArray()),
                MatOfPoint2f(*pa.toTypedArray()),
                Calib3d.RANSAC, 4.0 / da, mask
            )
            if (h.empty()) continue
            val inliers = Core.countNonZero(mask)
            if (best == null || inliers > best.inliers) best = Reg(h, k, inliers)
        }
        return best
    }

    /** Lab bytes of a BGR image, 3 per pixel. */
    private fun glareLab(bgr: Mat): ByteArray {
        val lab = Mat(); Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab)
        val out = ByteArray((lab.total() * 3).toInt())
        lab.get(0, 0, out)
        return out
    }

    /**
     * Marks with 1 the pixels, among those covered by both photos, where src looks like glare
     * compared with other at the same place; both images must have the same size as valid.
     */
    private fun glare(src: Mat, other: Mat, valid: BooleanArray): Mat {
        val sLab = glareLab(src); val oLab = glareLab(other)
        val h = src.rows(); val w = src.cols()
        val zone = Mat(h, w, CvType.CV_8U)
        val arr = ByteArray(h * w)
        for (i in 0 until h * w) {
            if (!valid[i]) continue
            // 8-bit Lab keeps L scaled to 0..255, so dividing by 2.55 gives 0..100; a and b are
            // offset by 128, and chroma is their distance from neutral grey.
            val L = (sLab[i * 3].toInt() and 0xff) / 2.55f
            val La = (oLab[i * 3].toInt() and 0xff) / 2.55f
            val x = ((sLab[i * 3 + 1].toInt() and 0xff) - 128).toFloat()
            val y = ((sLab[i * 3 + 2].toInt() and 0xff) - 128).toFloat()
            val xa = ((oLab[i * 3 + 1].toInt() and 0xff) - 128).toFloat()
            val ya = ((oLab[i * 3 + 2].toInt() and 0xff) - 128).toFloat()
            val C = hypot(x, y); val Ca = hypot(xa, ya)
            // brighter than the other by >8 AND less saturated by >6
            if (L > La + 8f && C < Ca - 6f) arr[i] = 1
        }
        zone.put(0, 0, arr)
        // opening (drop specks) + closing (fill holes)
        Imgproc.morphologyEx(zone, zone, Imgproc.MORPH_OPEN, Mat.ones(5, 5, CvType.CV_8U))
        Imgproc.morphologyEx(zone, zone, Imgproc.MORPH_CLOSE, Mat.ones(9, 9, CvType.CV_8U))
        return zone
    }

    // ---- main pipeline parts ----
    /** Merges two photos of the same sheet; returns the image and a merge report. */
    private fun mergeTwo(a: Mat, b: Mat, stage: (String) -> Unit): Pair<Mat, JSONObject> {
        // At least 100 inliers are needed to trust the fit; on failure the first photo itself is
        // returned, which prepare detects by identity.
        val reg = register(a, b, stage)?.takeIf { it.inliers >= 100 }
            ?: return a to JSONObject().put("merged", false).put("reason", "registration failed")

        val b2 = rot(b, reg.rot)
        val ha = a.rows(); val wa = a.cols(); val hb = b2.rows(); val wb = b2.cols()
        val corners = MatOfPoint2f(Point(0.0, 0.0), Point(wb.toDouble(), 0.0),
            Point(wb.toDouble(), hb.toDouble()), Point(0.0, hb.toDouble()))
        val warped = MatOfPoint2f()
        Core.perspectiveTransform(corners, warped, reg.H)
        // A's own corners are included so that the canvas holds all of A as well as all of warped
        // B.
        val all = warped.toArray().toList() + listOf(Point(0.0, 0.0), Point(wa.toDouble(), ha.toDouble()))
        val minx = floor(all.minOf { it.x }).toInt(); val miny = floor(all.minOf { it.y }).toInt()
        val maxx = ceil(all.maxOf { it.x }).toInt(); val maxy = ceil(all.maxOf { it.y }).toInt()
        val tw = maxx - minx; val th = maxy - miny
        // Example: for a 4000x3000 A, a canvas over 48 million pixels is rejected.
        if (tw.toLong() * th > 4L * wa * ha) {   // bad homography produced a giant canvas
            return a to JSONObject().put("merged", false).put("reason", "implausible homography")
        }

        // t shifts the canvas so its minimum corner lands at the origin; ht = t·H applies the same
        // shift after mapping B.
        val t = Mat.eye(3, 3, CvType.CV_64F)
        t.put(0, 2, -minx.toDouble()); t.put(1, 2, -miny.toDouble())
        val ht = Mat(); Core.gemm(t, reg.H, 1.0, Mat(), 0.0, ht)
        val dsize = org.opencv.core.Size(tw.toDouble(), th.toDouble())
        val wA = Mat(); Imgproc.warpPerspective(a, wA, t, dsize, Imgproc.INTER_LINEAR)
        val wB = Mat(); Imgproc.warpPerspective(b2, wB, ht, dsize, Imgproc.INTER_LINEAR)
        // Warping an all-ones image with nearest-neighbour sampling gives a 0/1 coverage mask for
        // each photo on the canvas.
        val vA = Mat(); Imgproc.warpPerspective(Mat.ones(ha, wa, CvType.CV_8U), vA, t, dsize, Imgproc.INTER_NEAREST)
        val vB = Mat(); Imgproc.warpPerspective(Mat.ones(hb, wb, CvType.CV_8U), vB, ht, dsize, Imgproc.INTER_NEAREST)
        if (b2 !== b) b2.release()

        // blend weights from the glare zones
        stage("склейка: блики")
        val (sliceA, _) = small(wA, REG_LONG)
        val (sliceB, _) = small(wB, REG_LONG)
        val vAs = Mat(); Imgproc.resize(vA, vAs, sliceA.size(), 0.0, 0.0, Imgproc.INTER_NEAREST)
        // Both masks are resized to sliceA's size; sliceB has the same size because wA and wB
        // share dsize.
        val vBs = Mat(); Imgproc.resize(vB, vBs, sliceA.size(), 0.0, 0.0, Imgproc.INTER_NEAREST)
        val vBoth = ByteArray((sliceA.total()).toInt())
        vAs.get(0, 0, vBoth); val vbB = ByteArray(vBoth.size)
        vBs.get(0, 0, vbB)
        val valid = BooleanArray(vBoth.size) { vBoth[it] != 0.toByte() && vbB[it] != 0.toByte() }

        val zA = glare(sliceA, sliceB, valid)
        val zB = glare(sliceB, sliceA, valid)
        // Subtraction on 8-bit data saturates at 0, so the result is 1 only where A has glare and
        // B does not.
        val diff = Mat(); Core.subtract(zA, zB, diff)
        Imgproc.threshold(diff, diff, 0.0, 1.0, Imgproc.THRESH_BINARY)   // 1 where only A has glare
        diff.convertTo(diff, CvType.CV_32F)
        // Blurring softens the 0/1 map into a gradual weight so the seam between the photos does
        // not show.
        Imgproc.GaussianBlur(diff, diff, org.opencv.core.Size(0.0, 0.0), 3.0)
        val fmap = Mat(); Imgproc.resize(diff, fmap, dsize, 0.0, 0.0, Imgproc.INTER_LINEAR)

        val overlapPx = valid.count { it }
        // Glare shares are relative to the pixels both photos cover, and maxOf guards against an
        // empty overlap.
        val glareA = Core.countNonZero(zA).toDouble() / maxOf(1, overlapPx)
        val glareB = Core.countNonZero(zB).toDouble() / maxOf(1, overlapPx)

        val dwi = dsize.width.toInt(); val dhi = dsize.height.toInt()
        val out = Mat(dhi, dwi, CvType.CV_8UC3)
        val rowA = ByteArray(dwi * 3); val rowB = ByteArray(dwi * 3); val rowOut = ByteArray(dwi * 3)
        val da = ByteArray(dwi); val dbm = ByteArray(dwi); val fr = FloatArray(dwi)
        // Pixels move a row at a time through byte arrays, since per-pixel get and put calls would
        // be much slower.
        for (y in 0 until dhi) {
            if (y % 500 == 0) stage("склейка: сшиваю ${y * 100 / dhi}%")
            wA.get(y, 0, rowA); wB.get(y, 0, rowB)
            vA.get(y, 0, da); vB.get(y, 0, dbm); fmap.get(y, 0, fr)
            for (x in 0 until dwi) {
                val inA = da[x].toInt() != 0; val inB = dbm[x].toInt() != 0
                // f is the weight of B; negative means neither photo covers the pixel
                val f = when {
                    inB && !inA -> 1f
                    inA && !inB -> 0f
                    !inA -> -1f
                    else -> fr[x]
                }
                for (c in 0 until 3) {
                    // Uncovered pixels become black; elsewhere the two photos mix by weight f,
                    // with 0.5 added to round to the nearest value.
                    rowOut[x * 3 + c] = if (f < 0f) 0
                    else ((rowA[x * 3 + c].toInt() and 0xff) * (1f - f) +
                            (rowB[x * 3 + c].toInt() and 0xff) * f + 0.5f).toInt().toByte()
                }
            }
            out.put(y, 0, rowOut)
        }

        listOf(wA, wB, vA, vB, fmap).forEach { it.release() }
        // vBoth holds A's coverage, so this is the share of A's area, at slice scale, that B also
        // covers; above 0.70 the pair counts as two shots of the same area.
        val overlap = valid.count { it }.toDouble() / maxOf(1, vBoth.count { it != 0.toByte() })
        val report = JSONObject()
            .put("merged", true).put("inliers", reg.inliers).put("rotation", reg.rot * 90)
            .put("overlap", overlap).put("glare_a", glareA).put("glare_b", glareB)
            .put("kind", if (overlap > 0.70) "glare pair" else "halves")
        return out to report
    }

    /**
     * Orders corners top-left, top-right, bottom-right, bottom-left using x+y and y−x extremes;
     * for (10,10),(90,12),(88,95),(8,92) the sums give (10,10) and (88,95), the differences
     * (90,12) and (8,92).
     */
    private fun order(q: List<Point>): List<Point> {
        val s = q.map { it.x + it.y }; val dd = q.map { it.y - it.x }
        return listOf(q[s.indexOf(s.min())], q[dd.indexOf(dd.min())],
            q[s.indexOf(s.max())], q[dd.indexOf(dd.max())])
    }

    /**
     * Sheet quad = largest contour of the bright mask.
     * Returns null when no sheet is found, else (quad, stable): stable=false when the
     * bounding rect is used instead (contour is bad or touches the border) or aspect is non-ISO.
     */
    private fun findSheet(img: Mat): Pair<List<Point>, Boolean>? {
        // Work at 1000 pixels on the long side; s converts results back to full resolution.
        val (small, s) = small(img, 1000.0)
        val lab = Mat(); Imgproc.cvtColor(small, lab, Imgproc.COLOR_BGR2Lab)
        val light = Mat(); Core.extractChannel(lab, light, 0)
        Imgproc.GaussianBlur(light, light, org.opencv.core.Size(0.0, 0.0), 2.0)
        // Otsu picks the threshold between the bright sheet and the darker background, and the
        // large 41x41 closing fills text and lines drawn on the sheet.
        val mask = Mat(); Imgproc.threshold(light, mask, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, Mat.ones(41, 41, CvType.CV_8U))

        val labels = Mat(); val stats = Mat(); val cents = Mat()
        val n = Imgproc.connectedComponentsWithStats(mask, labels, stats, cents)
        // Label 0 is the background, so n < 2 means nothing bright was found; the search for the
        // largest blob starts at label 1.
        if (n < 2) return null
        var best = 1
        for (i in 2 until n) if (stats.get(i, Imgproc.CC_STAT_AREA)[0] > stats.get(best, Imgproc.CC_STAT_AREA)[0]) best = i
        val area = stats.get(best, Imgproc.CC_STAT_AREA)[0]
        val frac = area / (small.rows() * small.cols())
        // bounding rect as fallback quad, scaled to full-res coords
        val rect = listOf(
            Point(stats.get(best, Imgproc.CC_STAT_LEFT)[0], stats.get(best, Imgproc.CC_STAT_TOP)[0]),
            Point(stats.get(best, Imgproc.CC_STAT_LEFT)[0] + stats.get(best, Imgproc.CC_STAT_WIDTH)[0],
                stats.get(best, Imgproc.CC_STAT_TOP)[0]),
            Point(stats.get(best, Imgproc.CC_STAT_LEFT)[0] + stats.get(best, Imgproc.CC_STAT_WIDTH)[0],
                stats.get(best, Imgproc.CC_STAT_TOP)[0] + stats.get(best, Imgproc.CC_STAT_HEIGHT)[0]),
            Point(stats.get(best, Imgproc.CC_STAT_LEFT)[0],
                stats.get(best, Imgproc.CC_STAT_TOP)[0] + stats.get(best, Imgproc.CC_STAT_HEIGHT)[0]),
        ).map { Point(it.x / s, it.y / s) }
        if (frac < 0.30) return null      // no real sheet
        // A blob filling nearly the whole photo leaves no visible edge, so its bounding rectangle
        // is the quad.
        if (frac > 0.985) return rect to false

        val blobMask = Mat(); Core.compare(labels, Scalar(best.toDouble()), blobMask, Core.CMP_EQ)
        val cs = ArrayList<MatOfPoint>()
        Imgproc.findContours(blobMask, cs, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val c = cs.maxByOrNull { Imgproc.contourArea(it) } ?: return rect to false
        val hull = MatOfInt(); Imgproc.convexHull(c, hull)
        val hpts = hull.toArray().map { c.toArray()[it] }
        val hull2f = MatOfPoint2f(*hpts.toTypedArray())
        val peri = Imgproc.arcLength(hull2f, true)
        var quad: List<Point>? = null
        // Tolerances grow from 1% to 5% of the hull perimeter until the hull reduces to exactly 4
        // vertices; if none does, the rectangle is used.
        for (eps in listOf(0.01, 0.02, 0.03, 0.05)) {
            val ap = MatOfPoint2f()
            Imgproc.approxPolyDP(hull2f, ap, eps * peri, true)
            if (ap.rows() == 4) { quad = ap.toArray().toList(); break }
        }
        if (quad == null) return rect to false
        // quad must not be much smaller than the bright area
        if (Imgproc.contourArea(MatOfPoint2f(*quad.toTypedArray())) < area * 0.9) return rect to false

        val h = small.rows(); val w = small.cols()
        val margin = 0.01 * maxOf(h, w)
        // A corner within 1% of the long side of the image border, 10 pixels at 1000, suggests the
        // sheet is cut off by the frame.
        val bad = quad.any { it.x < margin || it.x > w - 1 - margin || it.y < margin || it.y > h - 1 - margin }
        if (bad) return rect to false

        // ISO aspect ratio
        val pts = order(quad)
        fun dist(i: Int, j: Int) = hypot(pts[i].x - pts[j].x, pts[i].y - pts[j].y)
        // Opposite sides are summed so that perspective on one edge does not skew the ratio; the
        // range 1.25..1.60 includes the ISO ratio of about 1.414.
        val aw = dist(0, 1) + dist(3, 2); val ah = dist(0, 3) + dist(1, 2)
        val ratio = maxOf(aw, ah) / minOf(aw, ah)
        if (ratio !in 1.25..1.60) return rect to false
        return pts.map { Point(it.x / s, it.y / s) } to true
    }

    /** Flattened sheet and a report on how it was obtained. */
    fun prepare(
        photos: List<File>, longMm: Float, ppm: Float, cell: Int,
        stage: (String) -> Unit = {},
    ): Pair<Bitmap, JSONObject> {
        init()
        val meta = JSONObject()

        stage("читаю фото")
        // photos must not be empty; only the first two entries are read.
        var img = Imgcodecs.imread(photos[0].path)
        check(!img.empty()) { "не удалось прочитать фото" }

        if (photos.size > 1) {
            stage("читаю второе фото")
            val img2 = Imgcodecs.imread(photos[1].path)
            // An unreadable second photo is skipped, and no merge report is added for it.
            if (!img2.empty()) {
                val (merged, mrep) = mergeTwo(img, img2, stage)
                meta.put("merge", mrep)
                if (merged !== img) { img.release(); img = merged }
                img2.release()
            }
        }

        stage("ищу край листа")
        val sheet = findSheet(img)
        // Without a sheet the whole image is flattened, so the output is only resized.
        val quad = sheet?.first
            ?: listOf(Point(0.0, 0.0), Point(img.cols().toDouble(), 0.0),
                Point(img.cols().toDouble(), img.rows().toDouble()), Point(0.0, img.rows().toDouble()))
        // Width averages the top and bottom edges and height the left and right ones, which
        // assumes the quad is in top-left, top-right, bottom-right, bottom-left order, as both
        // order and the rectangle give.
        val wpx = (hypot(quad[1].x - quad[0].x, quad[1].y - quad[0].y) +
                hypot(quad[2].x - quad[3].x, quad[2].y - quad[3].y)) / 2
        val hpx = (hypot(quad[3].x - quad[0].x, quad[3].y - quad[0].y) +
                hypot(quad[2].x - quad[1].x, quad[2].y - quad[1].y)) / 2
        // long side = given paper length; a stable sheet gets the ISO ratio
        val second = if (sheet != null && sheet.second) longMm / 1.4142f
        else longMm * minOf(wpx, hpx).toFloat() / maxOf(wpx, hpx).toFloat()
        // The longer measured side gets longMm, so the output keeps the photo's orientation.
        val (wmm, hmm) = if (wpx >= hpx) longMm to second else second to longMm

        // Example: 210 mm at ppm 4 gives 840 pixels, and cell 16 floors this to 832; cell is a
        // divisor and must not be 0.
        val ow = (wmm * ppm).roundToInt() / cell * cell    // rounded down to whole cells
        val oh = (hmm * ppm).roundToInt() / cell * cell
        val srcPts = quad.toTypedArray()
        // Corners map to ow−1 and oh−1 so the quad's edges land on the last pixel row and column.
        val dstPts = arrayOf(Point(0.0, 0.0), Point(ow - 1.0, 0.0),
            Point(ow - 1.0, oh - 1.0), Point(0.0, oh - 1.0))
        val m = Imgproc.getPerspectiveTransform(
            MatOfPoint2f(*srcPts), MatOfPoint2f(*dstPts))

        stage("выпрямляю лист")
        val warped = Mat()
        Imgproc.warpPerspective(
            img, warped, m, org.opencv.core.Size(ow.toDouble(), oh.toDouble()),
            Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE
        )
        img.release()

        // matToBitmap expects RGBA data for an ARGB_8888 bitmap, while OpenCV reads photos as BGR.
        Imgproc.cvtColor(warped, warped, Imgproc.COLOR_BGR2RGBA)
        val bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(warped, bmp)
        warped.release()

        val stable = sheet != null && sheet.second
        // sheet_found is true only for a stable ISO quad, while quad is also true when the
        // bounding rectangle was used.
        meta.put("sheet_found", stable).put("quad", sheet != null).put("w", ow).put("h", oh)
        return bmp to meta
    }
}
