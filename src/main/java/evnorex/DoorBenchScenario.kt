/*
 * Directs pedestrians between a bench, a door and a gate. attachListeners hooks the bench's seat
 * event and the door location's enter event, and each handler picks a walk script at random and
 * runs it on the man. One busy flag marks the door as in use: scripts set it when they start and
 * clear it when they finish, and setBusy passes only real changes on to the gate location.
 * scriptFor returns a script that sends an arriving man either to the bench or through the door,
 * and walkToGate routes men on to the gate.
 */
package evnorex

import app.debug.Log
import util.RandomUtil
import app.street.man.Man
import app.street.man.RouteScript as ManScript
import app.street.man.WalkScript as ManWalkScript
import rs.lib.mp.event.EventListener
import app.script.ScriptComponent
import scripting.ScriptSequence
import seating.Seat
import seating.SeatAction
import seating.SeatBench
import app.welrivex.DoorLocationBase
import welrivex.GateLocation
import app.welrivex.Rect
import app.welrivex.welriVex
import app.welrivex.Street

class DoorBenchScenario(
    private val street: Street,
    val bench: SeatBench,
    val doorLocation: DoorLocationBase,
    private val gateLocation: GateLocation,
    private val startX: Float
) {
    /**
     * True while a script that uses the door runs; the handlers read it when choosing a route, and
     * every change is passed on to gateLocation.
     */
    private var busy = false

    /**
     * A man who sits down gets a walk to the door and through it, with a half chance and only
     * while the door is free; otherwise he gets a walk past the door and out to the street.
     */
    private val seatListener = object : SeatBench.SeatListener {
        override fun onSeat(seat: Seat, man: Man) {
            val script = if (RandomUtil.nextFloat() < 0.5f && !busy) {
                buildDoorBenchScript(seat)
            } else {
                buildStreetBenchScript(seat)
            }
            man.runScript(script)
        }
    }

    /**
     * A man coming out of the door is first placed at it. He then either heads for a free bench
     * seat (a half chance, and only if he can sit) or walks away. The two listeners added below
     * keep the door busy for the whole chosen script, sequences included.
     */
    private val doorListener = object : DoorLocationBase.ManListener {
        override fun onEnter(location: DoorLocationBase, man: Man) {
            if (busy) {
                Log.error("Door is busy")
            }

            doorLocation.door.placeActor(man)

            val script = if (man.canSit && bench.isEnabled() && bench.hasFreeSeat() && RandomUtil.nextFloat() < 0.5f) {
                val seat = checkNotNull(bench.findFreeSeat(man))
                buildDoorSequence(seat)
            } else {
                buildDoorEntryScript(man)
            }
            script.onStartSignal.add(BusyOnStartListener(this@DoorBenchScenario))
            script.onFinishSignal.add(BusyOnEndListener(this@DoorBenchScenario))
            man.runScript(script)
        }

    }

    /**
     * The route leaves the seat, moves to bench.z - 2 and then goes to a point near the door. On
     * finish, ExitScriptListener walks him through the door. The door stays busy from the start of
     * this route to its end.
     */
    private fun buildDoorBenchScript(seat: Seat): ManScript {
        if (busy) {
            Log.error("Door is busy")
        }
        val man = checkNotNull(seat.man)
        val door = doorLocation.door
        val poly = ArrayList<Rect>()
        poly.add(Rect().apply {
            x = seat.centerX()
            z = bench.z
        })
        poly.add(Rect().apply {
            x = seat.centerX()
            z = bench.z - 2
        })

        poly.add(Rect().apply {
            // The door point is shifted by entryOffset * 2 * (0.5 - r): with entryOffset 8 and r =
            // 0.25 it moves +4, and with entryOffset 0 it does not move.
            x = (door.enterScreenPoint.x + door.entryOffset * 2 * (0.5 - RandomUtil.nextFloat())).toFloat()
        })
        val script = ManScript(man, poly)
        script.onFinishCallback = ExitScriptListener(man, this)
        script.onStartSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(false)
            }
        })
        return script
    }

    /**
     * Takes the same first three points as buildDoorBenchScript but does not mark the door busy.
     * It then goes to a random z on the street, and an uncancelled finish hands him to walkToGate.
     */
    private fun buildStreetBenchScript(seat: Seat): ManScript {
        val man = checkNotNull(seat.man)
        val door = doorLocation.door
        val poly = ArrayList<Rect>()
        poly.add(Rect().apply {
            x = seat.centerX()
            z = bench.z
        })
        poly.add(Rect().apply {
            x = seat.centerX()
            z = bench.z - 2
        })
        poly.add(Rect().apply {
            x = (door.enterScreenPoint.x + door.entryOffset * 2 * (0.5f - RandomUtil.nextFloat()))
        })
        poly.add(Rect().apply {
            road = street
            z = street.randomZ()
        })
        val script = ManScript(man, poly)
        script.onFinishCallback = object : ScriptComponent.FinishListener {
            override fun onFinish(s: ScriptComponent) {
                if (s.isCancelled) return
                walkToGate(man)
            }
        }
        return script
    }

    /**
     * Chains two scripts. The first is a door walk at the bench's z that holds the door busy while
     * it runs. The second walks to the seat's x and ends with the SeatAction that seats him.
     */
    private fun buildDoorSequence(seat: Seat): ScriptSequence {
        if (busy) {
            Log.error("Door is busy")
        }

        val man = checkNotNull(seat.man)
        val seq = ScriptSequence()
        val script = ManWalkScript(man, doorLocation)
        script.setMode(4)
        script.z = bench.z
        script.onStartSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(false)
            }
        })
        seq.add(script)
        val poly = ArrayList<Rect>()
        poly.add(Rect().apply {
            x = seat.centerX()
        })
        poly.add(SeatAction(null, seat))
        val sitScript = ManScript(man, poly)
        sitScript.setSitting(true)
        seq.add(sitScript)
        return seq
    }

    /**
     * Walks him away from the door at z = startX, with the door busy from the start. An
     * uncancelled finish clears busy and then starts walkToGate.
     */
    private fun buildDoorEntryScript(man: Man): ManWalkScript {
        if (busy) {
            Log.error("Door is busy")
        }

        val script = ManWalkScript(man, doorLocation)
        script.setMode(4)
        script.z = startX
        script.onStartSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(true)
            }
        })

        script.onFinishSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                // The cast removes the nullable type so the script's cancelled flag can be read;
                // it throws if the event is null.
                val c = e as ScriptComponent.ScriptEvent
                if (c.script.isCancelled) return
                setBusy(false)

                walkToGate(man)
            }
        })

        return script
    }

    /**
     * A mode-3 walk to the door for scriptFor; the door is busy while it runs.
     */
    private fun buildDoorOpenScript(man: Man): ManWalkScript {
        if (busy) {
            Log.error("Door is busy")
        }

        val script = ManWalkScript(man, doorLocation)
        script.setMode(3)
        script.onStartSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(true)
            }
        })

        script.onFinishSignal.add(object : EventListener<ScriptComponent.ScriptEvent?> {
            override fun onEvent(e: ScriptComponent.ScriptEvent?) {
                setBusy(false)
            }
        })

        return script
    }

    /**
     * Asks the pedestrian manager for a start point relative to the gate. It then fills poly
     * through router.buildRoute, passing the gate first, and runs the route on the man at once.
     */
    private fun walkToGate(man: Man) {
        val pm = man.welriVex.pedestrianManager
        val finish = gateLocation
        val start = pm.findStart(man, finish)
        if (start === finish) {
            Log.error("start == finish")
        }
        val poly = ArrayList<Rect>()
        pm.router.buildRoute(finish, start, poly)
        val script = ManScript(man, poly)
        man.runScript(script)
    }

    /**
     * Walks to z = startX + 20 + 20r (r = 0.5 gives startX + 30), then to the seat's x, then to
     * bench.z - 1, and ends seated through the SeatAction.
     */
    private fun buildSeatWalk(seat: Seat): ManScript {
        val man = checkNotNull(seat.man)
        val poly = ArrayList<Rect>()
        poly.add(Rect().apply {
            z = startX + 20 + RandomUtil.nextFloat() * 20
        })
        poly.add(Rect().apply {
            x = seat.centerX()
        })
        poly.add(Rect().apply {
            z = bench.z - 1
        })
        poly.add(SeatAction(null, seat))
        val script = ManScript(man, poly)
        script.setSitting(true)
        return script
    }

    /**
     * Returns the chosen script without running it.
     */
    fun scriptFor(man: Man): ScriptComponent {
        val script: ScriptComponent
        // A busy door sends him toward the bench only when he may sit there and a seat is free, so
        // findFreeSeat finds one (and keeps it for him) and checkNotNull does not fail.
        if (man.canSit && bench.isEnabled() && bench.hasFreeSeat() && (RandomUtil.nextFloat() < 0.5f || busy)) {
            // or go sit
            val seat = checkNotNull(bench.findFreeSeat(man))
            script = buildSeatWalk(seat)
        } else {
            script = buildDoorOpenScript(man)
        }
        return script
    }

    /**
     * Repeated values are ignored, so when several start or finish listeners fire for one script,
     * gateLocation is told only once per change.
     */
    private fun setBusy(value: Boolean) {
        if (busy == value) return
        busy = value
        notifyDoorBusy()
    }

    private fun notifyDoorBusy() {
        gateLocation.setDoorBusy(busy)
    }

    /**
     * Until this is called the scenario reacts neither to seats nor to door entries; it assigns
     * the bench listener and sets the door location's man listener.
     */
    fun attachListeners() {
        bench.listener = seatListener
        doorLocation.setManListener(doorListener)
    }

    /**
     * Sends the man through the door once his walk to it is done
     */
    class ExitScriptListener(
        private val man: Man,
        private val scenario: DoorBenchScenario
    ) : ScriptComponent.FinishListener {
        override fun onFinish(s: ScriptComponent) {
            // A cancelled walk does not go on through the door.
            if (s.isCancelled) return
            val script = ManWalkScript(man, scenario.doorLocation)
            script.setMode(3)
            man.runScript(script)
        }
    }

    /**
     * The door listener adds this to the whole script, so the door turns busy as soon as that
     * script or sequence starts.
     */
    class BusyOnStartListener(private val scenario: DoorBenchScenario) : EventListener<ScriptComponent.ScriptEvent?> {
        override fun onEvent(e: ScriptComponent.ScriptEvent?) {
            scenario.setBusy(true)
        }
    }

    /**
     * Clears busy when the whole script from the door listener finishes.
     */
    class BusyOnEndListener(private val scenario: DoorBenchScenario) : EventListener<ScriptComponent.ScriptEvent?> {
        override fun onEvent(e: ScriptComponent.ScriptEvent?) {
            scenario.setBusy(false)
        }
    }

    companion object {
    }
}
