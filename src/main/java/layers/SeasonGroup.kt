package layers

import landscape.LandscapePart

/** The group of one season's layers; it shows no art of its own. */
class SeasonGroup : LandscapePart()
