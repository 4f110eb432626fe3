package landscape

/**
 * What the landscape editor returned: the landscape's URI and whether it is new or was changed.
 */
class LandscapeResult {
    var uri = ""
    var landscapeUpdated = false
    var newLandscape = false
}
