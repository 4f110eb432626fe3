/*
 * Builds a creature context from a WelriVex's view, stage and container, throwing when the
 * container is null.
 */
package app.street.creature

import app.welrivex.WelriVex
import tb.CreatureContext

class StreetCreatureContext(val welriVex: WelriVex): CreatureContext() {
    init {
        setView(welriVex.getView())
        setStage(welriVex.getStage())

        val container = welriVex.container ?: throw IllegalStateException("Required value was null.")
        setContainer(container)
    }
}
