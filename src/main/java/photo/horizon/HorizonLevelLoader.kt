/*
 * Finds a horizon point in a photo's mask bitmap on a worker task and writes it into the landscape
 * manifest as the horizon level. doRun scans the mask and stores the result in horizonPoint, and
 * doFinish reads that field later. The scan direction depends on the default view's rotation. Each
 * hit narrows the range searched on later rows or columns, so the point kept is the last hit. If
 * nothing is found, doFinish sets half the mask height, but only when no level is already set.
 */
package photo.horizon

import android.graphics.Point
import core.Feedback
import logging.Logger
import photo.PhotoData
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask as WorkerTask

class HorizonLevelLoader(private val myPhotoData: PhotoData) : WorkerTask(Feedback.getTaskQueue()) {

    companion object {
        private const val LOG_ID = "HorizonLevelFromMaskLoader"
    }

    private var horizonPoint: Point? = null

    private val viewRotation: Int
        get() {
            return myPhotoData.landscapeInfo?.manifest?.defaultView?.rotation
                ?: error("Required value was null.")
        }

    private val isRotatedView: Boolean
        get() {
            // 90 and 270 give odd quotients (1 and 3), so those views sample rows; 0 and 180
            // sample columns.
            return (viewRotation / 90) % 2 != 0
        }


    private fun detectHorizon(): Point? {
        val maskBitmap = myPhotoData.maskBitmap ?: return null
        Logger.log(LOG_ID, "detectHorizonLevel:")
        val width = maskBitmap.width
        val height = maskBitmap.height
        val totalCount = width * height
        val pixels = IntArray(totalCount)
        maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val p = Point()
        // The step is a tenth of the dimension, at least 1. For example, a width of 640 tests
        // every 64th column, which keeps iterations well below totalCount.
        var jumpX = (width / 10).coerceAtLeast(1)
        var jumpY = 0
        var iterations = 0
        if (isRotatedView) {
            jumpY = (height / 10).coerceAtLeast(1)
            jumpX = 1
        }
        var horizonDetected = false
        // Each found point narrows the scan range of the following lines
        if (viewRotation == 90) {
            var startX = 0
            var y = 0
            while (y < height) {
                for (x in width - 1 downTo startX + 1) {
                    iterations++
                    if (pixels[y * width + x] != 0) {
                        p.y = y
                        p.x = x
                        startX = x
                        horizonDetected = true
                        break
                    }
                    if (p.x != 0 && p.x == x) break
                }
                y += jumpY
            }
        } else if (viewRotation == 180) {
            // At 180, columns are scanned top down, only above the previous hit.
            var maxY = height
            var x = 0
            while (x < width) {
                for (y in 0..<maxY) {
                    iterations++
                    if (pixels[y * width + x] != 0) {
                        p.y = y
                        p.x = x
                        maxY = y
                        horizonDetected = true
                        break
                    }
                    if (p.y != 0 && p.y == y) break
                }
                x += jumpX
            }
        } else if (viewRotation == 270) {
            // At 270, rows are scanned left to right, only left of the previous hit.
            var maxX = width
            var y = 0
            while (y < height) {
                for (x in 0..<maxX) {
                    iterations++
                    if (pixels[y * width + x] != 0) {
                        p.y = y
                        p.x = x
                        maxX = x
                        horizonDetected = true
                        break
                    }
                    if (p.x != 0 && p.x == x) break
                }
                y += jumpY
            }
        } else {
            // In the default case, columns are scanned upward from height - 5, so the bottom four
            // rows are never tested. Each hit raises the floor, so later hits lie lower in the
            // image.
            var startY = 0
            var x = 0
            while (x < width) {
                for (y in height - 5 downTo startY + 1) {
                    iterations++
                    if (pixels[y * width + x] != 0) {
                        p.y = y
                        p.x = x
                        startY = y
                        horizonDetected = true
                        break
                    }
                    if (p.y != 0 && p.y == y) break
                }
                x += jumpX
            }
        }
        Logger.log(
            LOG_ID,
            "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d",
            horizonDetected,
            iterations,
            totalCount
        )
        if (!horizonDetected) return null
        return p
    }

    override fun doFinish(e: TaskEvent) {
        // Fallback case: a mask 400 pixels tall with sampleSize 4 gives a level of 800.
        val horizonPoint = horizonPoint
        if (horizonPoint == null) {
            val defaultView =
                myPhotoData.landscapeInfo?.manifest?.defaultView ?: error("Required value was null.")
            if (!defaultView.isHorizonLevelSet) {
                val maskBitmap = myPhotoData.maskBitmap ?: error("Required value was null.")
                defaultView.setHorizonLevel(maskBitmap.height / 2 * myPhotoData.sampleSize)
                myPhotoData.landscapeInfo?.apply()
            }
            return
        }
        val landscapeInfo = myPhotoData.landscapeInfo ?: error("Required value was null.")
        // The manifest is edited as a copy, then assigned back and applied as one step.
        val manifest = landscapeInfo.manifest.copy()
        val defaultView = manifest.defaultView
        // This y-based level applies to the default rotation; the branches below overwrite it for
        // 90, 180 and 270.
        defaultView.setHorizonLevel(horizonPoint.y * myPhotoData.sampleSize)
        val photoBitmap = myPhotoData.photoBitmap ?: error("Required value was null.")
        val maxX = photoBitmap.width
        val maxY = photoBitmap.height
        if (viewRotation == 90) {
            // At 90, x + 1 is capped at photo width - 1 and then scaled.
            defaultView.setHorizonLevel(
                (horizonPoint.x + 1).coerceAtMost(maxX - 1) * myPhotoData.sampleSize
            )
        } else if (viewRotation == 180) {
            // At 180, the level is measured from the bottom. For example, maxY 300 and y 101 give
            // 300 - 100 = 200, which is then multiplied by sampleSize.
            defaultView.setHorizonLevel((maxY - 0.coerceAtLeast(horizonPoint.y - 1)) * myPhotoData.sampleSize)
        } else if (viewRotation == 270) {
            defaultView.setHorizonLevel((maxX - 0.coerceAtLeast(horizonPoint.x - 1)) * myPhotoData.sampleSize)
        }
        landscapeInfo.manifest = manifest
        landscapeInfo.apply()
    }

    override fun doRun() {
        // doRun only stores the point; all manifest changes happen in doFinish.
        horizonPoint = detectHorizon()
        Logger.log(LOG_ID, "loadInBackground: detected=%b", horizonPoint != null)
    }
}
