package data

import photo.PhotoData

/**
 * Holds the photo the sky eraser works on, and loads it.
 */
interface SkyEraserDataHolder {
    fun interface Callback {
        fun onLoaded(data: PhotoData)
    }

    /**
     * Null when no photo data is held.
     */
    fun getData(): PhotoData?

    /** Loads the photo data and hands it to callback on the main thread. */
    fun loadData(landscapeSourceOrder: Int, needsLandscapeData: Boolean, callback: Callback)
}
