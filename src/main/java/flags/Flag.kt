package flags

/**
 * Base of the feature flags.
 */
open class Flag(val defaultValue: Boolean)
