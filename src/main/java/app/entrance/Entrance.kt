package app.entrance

import app.welrivex.Rect

/** An entrance point (of a door location, of a gathering). */
open class Entrance : Rect()
