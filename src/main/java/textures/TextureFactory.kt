package textures

/** A texture by resource id; the art is missing, so it is the id alone. */
class TextureRef(val resource: String)

object TextureFactory {
    /**
     * Makes a new reference on every call; equal ids give separate objects.
     */
    fun create(resource: String): TextureRef = TextureRef(resource)
}
