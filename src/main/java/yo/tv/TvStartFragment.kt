package yo.tv

import androidx.fragment.app.Fragment

/**
 * The start screen on a TV.
 */
class TvStartFragment : Fragment()
