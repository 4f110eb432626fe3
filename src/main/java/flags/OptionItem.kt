package flags

/**
 * One choice of an option.
 */
class OptionItem
