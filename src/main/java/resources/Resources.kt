package resources

/** Resource ids of the street symbols. */
object Resources {
    /**
     * Symbol ids are plain strings, not generated R ids.
     */
    const val carriage = "carriage"
}
