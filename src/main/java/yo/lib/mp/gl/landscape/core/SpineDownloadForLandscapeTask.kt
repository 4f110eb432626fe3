package yo.lib.mp.gl.landscape.core

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task

/**
 * Stands for downloading a landscape's Spine zip: the art is missing, so it makes the placeholder
 * SpineObject for that path and skeleton files, as SpineLoadTask does for the assets.
 */
class SpineDownloadForLandscapeTask(
    val landscape: ScreenController,
    val textureRoot: String,
    val skeletons: Array<String>,
    val path: String,
    val flags: Int
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        // Made and finished inside doStart, so obj is set once the task is done; renderer is read,
        // so the controller must be initialised.
        obj = SpineObject(landscape.renderer).apply { load(path, skeletons) }
        done()
    }
}
