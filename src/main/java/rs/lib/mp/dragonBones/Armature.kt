package rs.lib.mp.dragonBones

/** An armature's animation: the name of the one that plays. */
class ArmatureAnimation {
    var current: String? = null
        private set

    fun play(name: String) {
        current = name
    }
}

/** A slot of an armature: a part of the body, shown or hidden. */
class ArmatureSlot(val name: String) {
    var isVisible = true
        private set

    fun setVisible(value: Boolean) {
        isVisible = value
    }
}

/** A skeleton pose of a body (the art is missing: it keeps the animation played and its slots' visibility). */
class Armature(val name: String) {
    /**
     * This holds state only; nothing is drawn.
     */
    private val animation = ArmatureAnimation()
    private val slots = HashMap<String, ArmatureSlot>()

    fun getAnimation(): ArmatureAnimation = animation

    /**
     * A slot is made on its first request, so any name gives a slot, visible at first.
     */
    fun getSlot(name: String): ArmatureSlot = slots.getOrPut(name) { ArmatureSlot(name) }
}
