package app.street.man

/** What men are made in: the host that holds them. */
class ManContext(val host: ManHost)

/** A man of the kind ("gentleman", "woman", …) in the context's host. */
fun createMan(context: ManContext, kind: String): Man {
    /**
     * Every kind other than "gentleman" gets a plain ManBody. The kind also becomes the man's
     * name.
     */
    val man = Man(context.host, if (kind == "gentleman") GentlemanBody() else ManBody())
    man.name = kind
    return man
}
