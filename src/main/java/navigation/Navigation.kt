package navigation

/**
 * Steps of the sky-eraser wizard, as passed to PhotoDataViewModel.navigate: a step is named when
 * it is done.
 */
object Navigation {
    /**
     * The rotate step, sent once it is done.
     */
    const val ROTATE = 1
}
