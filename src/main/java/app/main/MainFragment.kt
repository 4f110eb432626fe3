package app.main

/**
 * The home screen.
 */
class MainFragment : BaseMainFragment()
