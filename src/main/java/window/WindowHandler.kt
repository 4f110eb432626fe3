package window

import windows.Window

/** The behaviour of a window: its light follows the room's. */
class WindowHandler(val window: Window)
