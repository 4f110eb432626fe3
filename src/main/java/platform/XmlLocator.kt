package platform

/**
 * An XML resource of the app.
 */
class XmlLocator(val resId: Int)
