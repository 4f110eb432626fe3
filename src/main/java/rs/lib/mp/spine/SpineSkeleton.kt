package rs.lib.mp.spine

/**
 * Stands for the Spine runtime's skeleton: the placeholder has no bones or images of its own, so
 * it keeps the skin asked for and the bones that attachments were bound to.
 */
class SpineSkeleton {
    private var skin: String? = null
    /**
     * A set, so binding a second attachment to the same bone keeps one entry.
     */
    val bones = mutableSetOf<String>()

    fun setSkin(name: String) {
        skin = name
    }

    fun getSkin(): String? = skin

    /** The placeholder's pose never changes, so there is no pose to reset. */
    fun setToSetupPose() {}
}
