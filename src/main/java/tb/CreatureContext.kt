/*
 * Holds the landscape view, stage and container that creatures use. setView and setContainer must
 * run before any creature reads the view or the container.
 */
package tb

import app.street.man.Man
import app.street.man.ManHost
import landscape.SpineStateHost
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

/** Where creatures live: the landscape view, the stage, and the container they stand in. */
open class CreatureContext : ManHost {
    lateinit var view: SpineStateHost
        private set
    var stage: Stage? = null
        private set
    /**
     * Until setContainer runs, getContainer, hasActor and removeActor throw, because this lateinit
     * field is still unset.
     */
    private lateinit var container: DisplayObjectContainer

    fun setView(value: SpineStateHost) {
        view = value
    }

    fun setStage(value: Stage?) {
        stage = value
    }

    fun setContainer(value: DisplayObjectContainer) {
        container = value
    }

    override fun getContainer(): DisplayObjectContainer = container

    /**
     * A man counts as held only while his direct parent is this same container object.
     */
    override fun hasActor(man: Man): Boolean = man.parent === container

    override fun removeActor(man: Man) {
        container.removeChild(man)
    }
}
