package town

import app.street.man.GentlemanBody
import app.street.man.Man
import app.street.man.ManBody
import app.street.man.ManHost
import app.street.man.ManType
import app.street.creature.StreetCreatureContext
import app.street.man.moroz.VisitorActor
import app.welrivex.WelriVex
import kotlin.random.Random

/**
 * Makes the men of the street by type code (1 normal or door trip, 3 bad weather, 4 rush hour,
 * 5 event, 6 special), each in his host.
 */
class ManFactory(private val menLayer: ManHost) {
    fun create(type: Int): Man {
        // Half the men get the gentleman body.
        val body = if (Random.nextBoolean()) GentlemanBody() else ManBody()
        // Jacket drawn evenly from the five colours.
        body.jacketColor = JACKETS[Random.nextInt(JACKETS.size)]
        val man = Man(menLayer, body)
        man.type = type
        // Not unique: every man of one type gets the same name.
        man.name = "man$type"
        return man
    }

    /** A visitor of the kind ("moroz"). */
    fun create(kind: String): Man = VisitorActor(StreetCreatureContext(menLayer as WelriVex))

    /**
     * Always the normal type; only body and jacket are random.
     */
    fun createRandom(): Man = create(ManType.NORMAL)

    fun dispose() {}

    companion object {
        private val JACKETS = intArrayOf(0x555555, 0x3050a0, 0xa03030, 0x308040, 0xc08020)

        fun isType(man: Man, type: Int): Boolean = man.type == type
    }
}
