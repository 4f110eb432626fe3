package app.street.man

import rs.lib.mp.pixi.DisplayObjectContainer

/** Where men stand: the street's container, which holds them until a door takes one in. */
interface ManHost {
    fun hasActor(man: Man): Boolean
    fun removeActor(man: Man)
    fun getContainer(): DisplayObjectContainer
}
