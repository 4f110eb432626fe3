/*
 * Runs up to two holiday visitors on the streets while active. Activation picks the visitor types
 * from the location's CIS flag and walks slot 0 at once; for CIS locations the timer later walks
 * slot 1 as well. Each visitor's exit event comes back to handleExit. While active, slot 0 is sent
 * onto another random street, while slot 1 is disposed and the timer is rescheduled with a new
 * random delay. dispose tears down both slots and unhooks the timer listener.
 */
package app.welrivex

import app.core.FloatRange
import app.debug.Log
import app.debug.DebugFlags
import app.math.randomFloat
import app.street.creature.StreetEntryBehavior
import app.street.man.ManType
import app.street.man.moroz.VisitorActor
import app.text.formatInt
import app.timer.VisitTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent

class HolidayVisitors(private val host: PedestrianManager) {
    private var active = false

    private var currentType: String? = null
    private var pendingType: String? = null

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            handleTimer(value)
        }
    }

    /**
     * Each timer tick walks the second visitor slot; the event itself is ignored.
     */
    private fun handleTimer(event: Event?) {
        showVisitor(1)
    }

    /**
     * Slot 0 holds the first visitor and slot 1 the second; a null entry means that slot has no
     * actor.
     */
    private val visitors = arrayOfNulls<VisitorActor>(2)
    private var visitTimer = VisitTimer(1000L, 1)

    private fun walkVisitor(visitor: VisitorActor) {
        var street: Street = host.randomStreet()
        // With DebugFlags.forceStreet set, the first street index of the world replaces the random
        // street.
        if (DebugFlags.forceStreet) {
            street = host.welriVex.streets[host.welriVex.getStreetIndices()[0]]
        }
        visitor.setStreetPoint(host.createStreetPoint(street))
        visitor.runScript(StreetEntryBehavior(visitor, street))
    }

    private val exitListener = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            handleExit(value)
        }
    }

    private fun handleExit(event: ActorEvent?) {
        // checkNotNull throws if the exit event arrives without an event object.
        val visitor = checkNotNull(event).actor as VisitorActor
        val arrayIndex = visitors.indexOf(visitor)
        if (arrayIndex == -1) {
            Log.error("moroz not found in array")
            return
        }
        visitor.setStreetPoint(null)
        // While active, the first visitor keeps walking; the second one is removed and comes back later
        if (active && arrayIndex == 0) {
            walkVisitor(visitor)
            return
        }
        // The listener is removed first so that this slot's actor no longer reports exits here.
        visitor.onExit.remove(exitListener)
        visitor.dispose()
        if (visitors[arrayIndex] == null) {
            Log.error("moroz man is not found")
        }
        visitors[arrayIndex] = null
        if (active && arrayIndex == 1) {
            scheduleNextVisit()
        }
    }

    private fun scheduleNextVisit() {
        visitTimer.reset()
        // The delay is a random value from delayRange, between 5000 and 300000, truncated to a
        // Long.
        visitTimer.setDelay(randomFloat(delayRange).toLong())
        visitTimer.start()
    }

    fun createVisitor(branchId: Int): VisitorActor {
        var manifestType = "moroz"
        val actor = host.manFactory.create(manifestType) as VisitorActor
        // The actor is kept alive on exit because handleExit decides whether to reuse it or
        // dispose it.
        actor.toDisposeOnExit = false
        // Compares the two booleans. At a CIS location currentType is "moroz", so branch 0 gives
        // true == true and becomes MOROZ, while branch 1 gives true == false and becomes CLAUS.
        // Elsewhere currentType is "claus", so branch 0 gives false == true and becomes CLAUS.
        if (currentType == "moroz" == (branchId == 0)) {
            actor.type = ManType.MOROZ
        } else {
            actor.type = ManType.CLAUS
            manifestType = "claus"
        }
        val idList = ArrayList<String>()
        var i = 0
        // Builds three variant ids, each the manifest type, a dash and formatInt of 1, 2 and 3 in
        // turn.
        while (i < 3) {
            i++
            idList.add(manifestType + "-" + formatInt(i))
        }
        actor.variantIds = idList.toTypedArray()
        actor.getSettings().source = host.welriVex.getSettingsSource()
        actor.setup()
        actor.onExit.add(exitListener)
        return actor
    }

    fun dispose() {
        val visitor0 = visitors[0]
        if (visitor0 != null) {
            visitor0.setStreetPoint(null)
            visitor0.onExit.remove(exitListener)
            if (!visitor0.isDisposed()) {
                visitor0.dispose()
            }
            visitors[0] = null
        }
        val visitor1 = visitors[1]
        if (visitor1 != null) {
            visitor1.setStreetPoint(null)
            visitor1.onExit.remove(exitListener)
            if (!visitor1.isDisposed()) visitor1.dispose()
            visitors[1] = null
        }
        visitTimer.onTick.remove(timerListener)
        if (visitTimer.isRunning()) visitTimer.stop()
    }

    fun setActive(value: Boolean) {
        // Calls with the current value do nothing. Deactivating only stops the timer, and visitors
        // still out are disposed as they exit.
        if (active == value) return
        active = value
        if (!active) {
            if (visitTimer.isRunning()) {
                visitTimer.stop()
            }
            return
        }
        val info = host.welriVex.getModel().getLocation().requireInfo()
        currentType = "claus"
        pendingType = null
        if (info.isCis) {
            currentType = "moroz"
            pendingType = "claus"
        }
        showVisitor(0)
        // pendingType is set only for CIS locations, so elsewhere a single visitor walks. It is
        // cleared at each activation, so an earlier CIS activation does not carry over.
        if (pendingType != null && visitors[1] == null) {
            scheduleNextVisit()
        }
    }

    fun showVisitor(branchId: Int) {
        // Reuses the slot's actor if one exists; otherwise it creates the actor and stores it
        // before walking.
        var visitor = visitors[branchId]
        if (visitor == null) {
            visitor = createVisitor(branchId)
            visitors[branchId] = visitor
        }
        walkVisitor(visitor)
    }

    companion object {
        private val delayRange = FloatRange(5000f, 300000f)
    }

    init {
        visitTimer.onTick.add(timerListener)
    }
}
