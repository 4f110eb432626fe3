/*
 * Spawns scooters and motorbikes with riders on a street scene. spawnVehicle draws an index from
 * the weights array and builds the matching vehicle with a seated driver and sometimes a
 * passenger. It then places the vehicle facing the chosen way and starts it. Riders are
 * non-interactive, non-walking men with no projector. They are placed at the vehicle's world Z and
 * posed with a sitting armature animation.
 */
package app.welrivex

import app.core.FloatRange
import app.math.randomWeightedIndex
import app.street.man.GentlemanBody
import app.street.man.ManType
import app.street.man.createMan
import app.street.vehicle.Harley
import app.street.vehicle.Vehicle
import app.street.vehicle.Vespa
import kotlin.random.Random

class VehicleStreet(welriVex: WelriVex): StreetScene(welriVex) {
    var weights: FloatArray

    init {
        // The companion object has already advanced nextIndex to 2, so the array has two slots:
        // Vespa at index 0 with weight 0.9 and Harley at index 1 with weight 0.1.
        weights = FloatArray(nextIndex)
        spawnDelayRange = delayRange
        weights[vespaIndex] = 0.9f
        weights[harleyIndex] = 0.1f

    }

    private fun createHarleyScene(): Vehicle {
        val context = this.context
        val b = Harley(context)
        b.prepare()
        b.vx = b.defaultSpeed

        val man = createMan(context.getManContext(), "gentleman")
        val manskin = man.getBody() as GentlemanBody
        man.isInteractive = false
        man.isWalking = false
        man.setProjector(null)
        man.worldZ = b.getWorldZ()
        man.type = ManType.BIKER
        man.setup()
        val anim = man.getBody().getArmature("Sit")
        anim.getAnimation().play("harley_driver")
        // The Harley driver has four right-side slots of the sitting armature hidden; the Vespa
        // driver hides only the shoulder and forearm.
        anim.getSlot("ShoulderRight").setVisible(false)
        anim.getSlot("ForearmRight").setVisible(false)
        anim.getSlot("ThighRight").setVisible(false)
        anim.getSlot("LegRight").setVisible(false)

        b.setDriver(man)

        val temp = context.getModel().getWeather().feelsLikeTemperature.safeValue
        // A passenger comes along only on a 25% roll and when the feels-like temperature is above
        // 18.
        if (Random.nextFloat() < 0.25 && temp > 18) {
            val womanMan = createMan(context.getManContext(), "woman")
            val womanSkin = womanMan.getBody()
            womanMan.isInteractive = false
            womanMan.isWalking = false
            womanMan.setProjector(null)
            womanMan.worldZ = b.getWorldZ()

            // When the driver's jacket has this exact color, the passenger gets the same color 70%
            // of the time.
            if (manskin.jacketColor == 0x555555 && Random.nextFloat() < 0.7) {
                womanSkin.jacketColor = 0x555555
            }

            womanMan.setup()
            val anim = womanMan.getBody().getArmature("Sit")
            anim.getAnimation().play("harley_passenger")

            b.setPassenger(womanMan)
        }

        return b
    }

    private fun createVespaScene(): Vehicle {
        val context = this.context
        val b = Vespa(context)
        b.prepare()
        b.vx = b.defaultSpeed


        val man = createMan(context.getManContext(), "gentleman")
        val manskin = man.getBody() as GentlemanBody
        man.isInteractive = false
        man.isWalking = false
        man.setProjector(null)
        man.worldZ = b.getWorldZ()
        // Half of Vespa drivers wear a helmet. It is open half the time, a closed helmet has a
        // visor half the time, and 70% of helmets take the scooter's color.
        if (Random.nextFloat() < 0.5) {
            manskin.putOnHelmet()
            manskin.isOpenHelmet = Random.nextFloat() < 0.5
            if (!manskin.isOpenHelmet) {
                manskin.hasVisor = Random.nextFloat() < 0.5
            }
            if (Random.nextFloat() < 0.7) {
                manskin.helmetColor = b.getColor()
            }
        }
        man.setup()
        val anim = man.getBody().getArmature("Sit")
        anim.getAnimation().play("vespa_driver")
        anim.getSlot("ShoulderRight").setVisible(false)
        anim.getSlot("ForearmRight").setVisible(false)
        b.setDriver(man)


        if (Random.nextFloat() < 0.5) {
            val womanMan = createMan(context.getManContext(), "woman")
            val womanSkin = womanMan.getBody()
            womanMan.isInteractive = false
            womanMan.isWalking = false
            womanMan.setProjector(null)
            womanMan.worldZ = b.getWorldZ()

            if (manskin.jacketColor == 0x555555 && Random.nextFloat() < 0.7) {
                womanSkin.jacketColor = 0x555555
            }

            // The passenger's helmet chance rises from 0.5 to 0.8 when the driver wears one.
            var helmetChance = 0.5f
            if (manskin.hasHelmet()) {
                helmetChance = 0.8f
            }
            if (Random.nextFloat() < helmetChance) {
                womanSkin.putOnHelmet()
                womanSkin.isOpenHelmet = Random.nextFloat() < 0.5
                if (!womanSkin.isOpenHelmet) {
                    womanSkin.hasVisor = Random.nextFloat() < 0.5
                }
                if (Random.nextFloat() < 0.7) {
                    womanSkin.helmetColor = b.getColor()
                }
            }
            womanMan.setup()

            val anim = womanMan.getBody().getArmature("Sit")
            anim.getAnimation().play("vespa_passenger")

            b.setPassenger(womanMan)
        }



        return b
    }

    override val isAvailable: Boolean
        get() {
            // Vehicles appear only from hour 8 through hour 23 and outside winter; for example,
            // hour 7 fails the hourOfDay > 7 check.
            val hourOfDay = context.getModel().moment.getLocalRealHour()
            val seasonId = context.getModel().getSeasonState().getSeasonId()
            return hourOfDay > 7 && hourOfDay < 24 && seasonId != "winter"
        }

    /**
     * Picks Harley with a 10% chance and Vespa otherwise; spawnVehicle picks through the weights
     * array and does not call this.
     */
    protected override fun getVariant(): Int {
        var result = vespaIndex
        if (Random.nextFloat() < 0.1) {
            result = harleyIndex
        }
        return result
    }

    override fun spawnVehicle(forward: Boolean) {
        val vehicle = createVehicle(randomWeightedIndex(weights))
        vehicle.placeOnStreet(forward)
        vehicle.start()
    }

    fun createVehicle(index: Int): Vehicle {
        // Any index other than harleyIndex yields a Vespa.
        if (index == harleyIndex) {
            return createHarleyScene()
        }
        return createVespaScene()
    }

    companion object {
        /**
         * Spawn delays are drawn from 5000 to 120000 through spawnDelayRange.
         */
        private val delayRange = FloatRange(5000f, 120000f)
        /**
         * nextIndex is advanced once per vehicle kind, giving vespaIndex 0 and harleyIndex 1, and
         * it ends as the count of kinds.
         */
        private var nextIndex = 0
        val vespaIndex = nextIndex++
        val harleyIndex = nextIndex++
    }

}
