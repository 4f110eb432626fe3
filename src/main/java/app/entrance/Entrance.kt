package app.entrance

import app.welrivex.RoutePoint

/** An entrance point (of a door location, of a gathering). */
open class Entrance : RoutePoint()
