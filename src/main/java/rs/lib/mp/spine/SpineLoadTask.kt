package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task

/**
 * Stands for loading a Spine zip (skeletons and their atlas) from the assets: the art is missing,
 * so it makes the placeholder SpineObject for that path and skeleton files.
 */
class SpineLoadTask(
    val renderer: MpPixiRenderer,
    val path: String,
    val textureRoot: String,
    val skeletons: Array<String>
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        // Synchronous: obj is set before done() reports completion.
        obj = SpineObject(renderer).apply { load(path, skeletons) }
        done()
    }
}
