package stroll

import app.script.ScriptComponent
import app.street.man.Man
import app.welrivex.Walkway

/** A man strolling on a walkway. */
class Stroll(val walkway: Walkway, val man: Man) : ScriptComponent()
