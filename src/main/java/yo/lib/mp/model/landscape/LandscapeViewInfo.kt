package yo.lib.mp.model.landscape

/** The landscape on view: its descriptor. */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) {
    /**
     * Another name for landscapeInfo; both give the same object.
     */
    val mainInfo: LandscapeInfo
        get() = landscapeInfo
}
