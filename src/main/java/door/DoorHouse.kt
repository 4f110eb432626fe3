/*
 * Abstract House that builds a DoorBuilder bound to itself and exposes itself as doorHouse.
 */
package door

import house.House

abstract class DoorHouse(path: String, scale: Float) : House(path, scale) {
    val builder: DoorBuilder = DoorBuilder(this)

    val doorHouse: DoorHouse
        get() = this
}
