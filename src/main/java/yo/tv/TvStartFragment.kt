package yo.tv

import app.main.MainFragment

/**
 * The start screen on a TV.
 */
class TvStartFragment : MainFragment()
