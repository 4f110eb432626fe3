package rs.lib.mp.gl.core

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Builds shaders from asset sources, one per source path and set of defines.
 */
class ShaderManager {
    private val shaders = HashMap<Pair<String, Set<String>>, Shader>()

    fun getShader(renderer: MpPixiRenderer, path: String, defines: Set<String>): Shader =
        shaders.getOrPut(path to defines.toSet()) {
            // The asset is read once per key, and use closes the stream.
            val source = renderer.context.assets.open(path).bufferedReader().use { it.readText() }
            Shader(source, defines)
        }
}
