package r3

/**
 * The value of an option (its default, least and greatest).
 */
class OptionValue
