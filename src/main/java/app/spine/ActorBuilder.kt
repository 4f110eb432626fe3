/*
 * Drives one actor part backed by a Spine object: callers fill in the zip name, texture root,
 * skeleton files and start animation through setters, then ensureLoaded fetches the skeleton, from
 * the assets or by download, and copies it into the shared spineObject. Loads are tracked per
 * renderer so a second call while one is pending or done does not load twice. computeBounds
 * measures the part in its start animation's first pose, and the remaining overrides pass hit
 * rect, animation and playing state straight to the Spine object.
 */
package app.spine

import actor.ActorPart
import rs.lib.mp.pixi.Rect
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task as CallbackTask
import yo.lib.mp.gl.landscape.core.ScreenController
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask

class ActorBuilder(
    val landscape: ScreenController,
    val spineObject: SpineObject,
    ) : ActorPart(spineObject) {
    
    /**
     * An empty zipName means no zip has been set; setName and setDirectory use it to tell a first
     * call from a second, and ensureLoaded uses it to decide whether to skip loading.
     */
    var zipName = ""
    var textureRoot = ""
    var skinNames: Array<String> = arrayOf()
    var animationName: String? = null

    // The callers' setter spellings: the zip (a first setter of two fills the zip, a second the
    // texture root), the texture root, the skeleton files, the start animation.
    fun setAtlas(value: String) { zipName = value }
    fun setFolder(value: String) { zipName = value }
    fun setGroup(value: String) { zipName = value }
    fun setStore(value: String) { zipName = value }
    fun setSkinNames(value: String) { zipName = value }
    fun setName(value: String) { if (zipName.isEmpty()) zipName = value else textureRoot = value }
    fun setDirectory(value: String) { if (zipName.isEmpty()) zipName = value else textureRoot = value }
    fun setSkin(value: String) { textureRoot = value }
    fun setAtlasName(value: String) { textureRoot = value }
    fun setModel(value: String) { textureRoot = value }
    fun setSkeletons(value: Array<String>) { skinNames = value }
    fun setSkeletons(value: String) { skinNames = arrayOf(value) }
    fun setSkeletonFiles(value: Array<String>) { skinNames = value }
    fun setSkeletonNames(value: Array<String>) { skinNames = value }
    fun setDefaultAnimation(value: String) { animationName = value }
    fun setSkinName(value: String) { animationName = value }
    var startAnimation: String?
        get() = animationName
        set(value) { animationName = value }
    val spine: SpineObject
        get() = spineObject

    // One load task per renderer, keyed by the renderer's hash code
    private val loadTasks = linkedMapOf<Int, CallbackTask>()
    
    override fun computeBounds(): Rect {
        // With a start animation the bounds come from its first frame: the animation is set
        // looping on track 0, posed with a zero-time update, measured, then the track is cleared
        // and the skeleton put back in setup pose so measuring leaves no animation behind.
        if (animationName != null) {
            spineObject.state.setAnimation(0, checkNotNull(animationName), true)
            spineObject.update(0f)
            val bounds = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
            return bounds
        } else {
            return spineObject.getBounds(1)
        }
    }
    
    override fun ensureLoaded(callback: (loaded: Boolean) -> Unit) {
        landscape.renderer.threadController.post {
            // A part built on a skeleton already loaded, with no zip of its own, has nothing to
            // load (the village's actors get their skeletons from their own load task).
            if (zipName.isEmpty() && spineObject.isLoaded) {
                callback(true)
                return@post
            }
            val hash = landscape.renderer.hashCode()
            val loadTask = loadTasks[hash]
            
            // Any call after the first for the same renderer answers false, at once if the load
            // has finished or else when it finishes, so only the first caller can get true.
            if (loadTask != null) {
                if (loadTask.isFinished) {
                    callback(false)
                } else {
                    loadTask.onFinishSignal.once { callback(false) }
                }
                return@post
            }
            
            
            val path = landscape.directoryPath + "/" + zipName + ".zip"
            val spineLoad = path.startsWith("assets://")
            val task = if (spineLoad) SpineLoadTask(landscape.renderer, path, textureRoot, skinNames) else SpineDownloadForLandscapeTask(landscape, textureRoot, skinNames, path, 0)
            task.setOnFinishCallbackFun { e ->
                val loadedSpine = if (task.isCancelled || !task.isSuccess) null else if (spineLoad) (task as SpineLoadTask).obj else (task as SpineDownloadForLandscapeTask).obj
                // A failed or cancelled load answers false and is forgotten, so a later call loads
                // again.
                if (loadedSpine == null) {
                    loadTasks.remove(hash)
                    callback(false)
                    return@setOnFinishCallbackFun
                }
                // Copying into spineObject runs on the landscape's thread, and callback(true)
                // comes only after the copy, so the caller sees a filled object.
                landscape.threadController.post {
                    spineObject.copyFrom(loadedSpine)
                    spineObject.setScale(1.0001f)
                    spineObject.setPlaying(true)
                    callback(true)
                }
            }
            task.start()
            loadTasks[hash] = task
        }
    }
    
    override fun setHitRect(bounds: Rect) {
        spineObject.setHitRect(bounds)
    }
    
    override fun setAnimation(repeat: Int, animationName: String, resetMyState: Boolean, isWaiting: Boolean) {
        spineObject.setAnimation(repeat, animationName, true, isWaiting)
    }
    
    override fun setPlaying(value: Boolean) {
        spineObject.setPlaying(value)
    }
}
