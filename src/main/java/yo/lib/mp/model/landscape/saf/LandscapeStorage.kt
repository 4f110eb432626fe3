package yo.lib.mp.model.landscape.saf

import java.io.File

/**
 * The folder that landscapes made by the user are stored in.
 */
class LandscapeStorage(val dir: File) {
    /**
     * True when the folder exists or could be made. mkdirs runs only when no folder is there.
     */
    fun isInitialized(): Boolean = dir.isDirectory || dir.mkdirs()
}
