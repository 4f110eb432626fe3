package app.welrivex

/** The street life a man belongs to: his host's. */
val app.street.man.Man.welriVex: WelriVex
    get() = host as WelriVex
