package rs.lib.mp.ad

import rs.lib.mp.RsError

/** An ad that did not load, with the network's error code. */
class AdLoadError(val code: Int) : RsError("adLoad", "Ad load error $code")
