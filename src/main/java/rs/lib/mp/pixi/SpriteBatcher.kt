/*
 * Batches 2D display-list quads into one interleaved vertex array and draws them with OpenGL ES
 * 2.0. Each draw covers a run of sprites that share texture, blend mode, premultiplied flag and
 * clip rectangle. render() clears the screen and walks the stage tree depth first through
 * drawDisplayObject. That method sends Quad and AtlasSprite items into the batch, draws objects
 * that issue their own GL calls outside it, and applies masks through the stencil buffer. The draw
 * methods compare each incoming sprite with the batch state held in fields and call flush before
 * appending when it differs; flush uploads positions, sets blending, scissor and shader, draws,
 * then clears that state.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import logging.Logger
import android.util.Half
import app.debug.Log
import platform.NativeBridge
import rs.lib.mp.gl.core.GlContext
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.gl.core.VertexBuffer
import kotlin.math.roundToInt

/**
 * Reads the renderer's shaders, projection, stage, size and override fields on every call, and
 * keeps the batch being built in its own fields.
 */
class SpriteBatcher(
    renderer: MpPixiRenderer,
    private val native: NativeBridge
) {
    /**
     * quadCount counts draw submissions (flushes that draw, renderables and custom draws);
     * render() moves it into previousQuadCount at the start of the next render.
     */
    private var previousQuadCount = 0
    private var quadCount = 0
    /**
     * spriteCount counts quads appended to batches and is copied to previousSpriteCount at the end
     * of render(), so lastFrameSpriteCount covers the frame just finished.
     */
    private var previousSpriteCount = 0
    private var spriteCount = 0

    private var destroyed = false
    private var renderer: MpPixiRenderer = renderer
    /**
     * Positions in world coordinates, two floats per vertex and four vertices per quad, 2048 * 8 =
     * 16384 floats; flush copies their raw bits into vertexData once per draw.
     */
    private val vertices: FloatArray = FloatArray(MAX_QUADS * 4 * 2)
    /**
     * Interleaved records of VERTEX_SIZE shorts: a float position stored as four shorts, two
     * half-float texture coordinates, four half-float multiply colours and four half-float
     * additive colours (4 + 2 + 4 + 4 = 14).
     */
    private val vertexData: ShortArray = ShortArray(MAX_QUADS * 4 * VERTEX_SIZE)
    private val mesh = VertexBuffer(2)
    /**
     * Number of quads in the open batch; it indexes both arrays and only flush resets it.
     */
    private var batchQuadCount = 0

    private var plainShader: Shader? = null
    private var discardShader: Shader? = null
    private var pmaShader: Shader? = null
    private var currentShader: Shader? = null
    private var texture: Texture? = null
    /**
     * blendMode -1 means no batch yet and is skipped in the comparisons; flush resets neither
     * blendMode nor textureId, so the next sprite is compared with the last batch drawn.
     */
    private var blendMode = -1
    private var textureId = -1
    /**
     * clipRect, texture and premultiplied describe the open batch and are cleared by flush after a
     * draw.
     */
    private var clipRect: Rect? = null
    private var maskTarget: DisplayObject? = null
    private var premultiplied = false

    init {
        // Entries follow the record layout in vertexData; component counts 2, 2, 4 and 4 give the
        // 14-short stride.
        mesh.attributes.add(Pair(2, GLES20.GL_FLOAT))
        mesh.attributes.add(Pair(2, GlContext.GL_HALF_FLOAT_OES))
        mesh.attributes.add(Pair(4, GlContext.GL_HALF_FLOAT_OES))
        mesh.attributes.add(Pair(4, GlContext.GL_HALF_FLOAT_OES))
        // Index data is fixed for the whole buffer, so only vertex data changes between draws.
        mesh.setIndices(buildIndices())
    }

    /**
     * Variants differ only by the defines passed to the renderer's shader cache; the getters below
     * request plain, PMA or discard, never both defines together.
     */
    private fun createShader(
        pma: Boolean,
        discard: Boolean
    ): Shader {
        val defines =
            mutableSetOf<String>().apply {
                if (discard) add("WITH_DISCARD")
                if (pma) add("PMA")
            }
        return renderer.shaders.getShader(
            renderer,
            BATCH_SHADER_PATH,
            defines
        )
    }

    /**
     * Two triangles per quad share the diagonal from corner 0 to corner 2; quad 1, for example,
     * yields 4, 5, 6, 4, 6, 7.
     */
    private fun buildIndices(): ShortArray {
        val indices = ShortArray(MAX_QUADS * 6)
        var index = 0
        var indexOffset = 0
        while (index < MAX_QUADS) {
            val baseIndex = indexOffset
            val vertexBase = (index * 4).toShort()
            indices[baseIndex] = vertexBase
            indices[baseIndex + 1] = (vertexBase + 1).toShort()
            indices[baseIndex + 2] = (vertexBase + 2).toShort()
            indices[baseIndex + 3] = (vertexBase + 0).toShort()
            indices[baseIndex + 4] = (vertexBase + 2).toShort()
            indices[baseIndex + 5] = (vertexBase + 3).toShort()
            ++index
            indexOffset += 6
        }
        return indices
    }

    /**
     * Each getter creates its variant on first use and keeps it for the life of this batcher.
     */
    private fun getPlainShader(): Shader {
        if (plainShader == null) {
            plainShader = createShader(false, false)
        }
        return plainShader!!
    }

    private fun getPmaShader(): Shader {
        if (pmaShader == null) {
            pmaShader = createShader(true, false)
        }
        return pmaShader!!
    }

    private fun getDiscardShader(): Shader {
        if (discardShader == null) {
            discardShader = createShader(false, true)
        }
        return discardShader!!
    }

    /**
     * currentShader is what flush checks to tell whether a mask pass is running.
     */
    private fun useShader(shader: Shader) {
        currentShader = shader
        shader.use()
    }

    /**
     * Only sets the flag read by isDestroyed; no GL objects are released here.
     */
    fun dispose() {
        destroyed = true
    }

    fun flush() {
        // An empty batch draws nothing and leaves texture, clip and premultiplied state as they
        // are.
        if (batchQuadCount == 0) {
            return
        } else {
            val texture = texture
            if (texture != null) {
                // When the texture cannot be bound, the pending quads are discarded without a draw
                // and without counting; premultiplied is not reset on this path.
                if (!texture.prepareToBind()) {
                    batchQuadCount = 0
                    this.texture = null
                    clipRect = null
                    return
                }
                texture.bind(0)
            }

            quadCount++
            GLES20.glEnable(GLES20.GL_BLEND)
            // Blend mode 0 is ordinary alpha blending; any other value adds source colour weighted
            // by source alpha onto the destination.
            if (blendMode == 0) {
                if (renderer.isRenderingToTexture) {
                    // With a separate alpha equation, destination alpha accumulates as src + dst *
                    // (1 - srcAlpha) instead of being scaled by source alpha; the colour takes the
                    // same source factor as below.
                    GLES20.glBlendFuncSeparate(
                        if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        GLES20.GL_ONE,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA
                    )
                } else {
                    // Premultiplied colour already carries its alpha, so the source factor is ONE
                    // instead of SRC_ALPHA.
                    GLES20.glBlendFunc(
                        if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA
                    )
                }
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
            }

            val clip = clipRect
            if (clip != null) {
                // A clip of zero area means no scissoring.
                if (clip.area > 0.0f) {
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                    // Recovers the viewport height from the projection: projection[5] = -2/800
                    // gives 800. glScissor counts y from the bottom, so a clip at y = 100 with
                    // height 50 starts at 800 - 100 - 50 = 650.
                    val screenHeightPx = (-2.0 / renderer.projection[5]).roundToInt()
                    val x = clip.x.toInt()
                    val y = clip.y.toInt()
                    val width = clip.width.toInt()
                    val height = clip.height.toInt()
                    GLES20.glScissor(x, screenHeightPx - y - height, width, height)
                }
            }

            // While a mask is drawn the discard shader stays current; otherwise the shader follows
            // the batch's premultiplied flag.
            val maskShader = discardShader != null && currentShader === discardShader
            if (premultiplied && !maskShader) {
                useShader(getPmaShader())
            } else if (!maskShader) {
                useShader(getPlainShader())
            }

            val shader = currentShader ?: error("Required value was null.")
            shader.use()
            // The projection is uploaded on every flush, since the shader in use can change
            // between draws.
            shader.setUniformMatrix4(0, renderer.projection, 1)
            // Store each vertex position's raw float bits in the first four shorts of its record
            val vertexCount = batchQuadCount * 4
            for (i in 0 until vertexCount) {
                val xBits = vertices[i * 2].toRawBits()
                val yBits = vertices[i * 2 + 1].toRawBits()
                val base = i * VERTEX_SIZE
                // Low 16 bits go first, then high, so a little-endian reader of the short array
                // sees the original float.
                vertexData[base] = (xBits and 0xFFFF).toShort()
                vertexData[base + 1] = ((xBits shr 16) and 0xFFFF).toShort()
                vertexData[base + 2] = (yBits and 0xFFFF).toShort()
                vertexData[base + 3] = ((yBits shr 16) and 0xFFFF).toShort()
            }

            mesh.draw(vertexData, 4, batchQuadCount * 6)
            // Scissor is disabled only when this flush enabled it, using the same area test.
            if (clip != null && clip.area > 0.0f) {
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            }
            // Ends the batch; blendMode and textureId keep their values for the next comparison.
            batchQuadCount = 0
            this.texture = null
            clipRect = null
            premultiplied = false
            return
        }
    }

    /**
     * Draw submissions counted during the previous render call.
     */
    val lastFrameQuadCount: Int
        get() = previousQuadCount

    val lastFrameSpriteCount: Int
        get() = previousSpriteCount

    val isDestroyed: Boolean
        get() = destroyed

    fun render() {
        // Throws if the renderer has no stage.
        val stage = renderer.stage ?: error("Required value was null.")
        spriteCount = 0
        // The clear uses the stage colour's first three components with alpha fixed at 1.
        var clearColor = stage.clearColor()
        GLES20.glClearColor(
            clearColor[0],
            clearColor[1],
            clearColor[2],
            1.0f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Snapshot before the reset, so lastFrameQuadCount reports the previous render.
        previousQuadCount = quadCount
        quadCount = 0
        // Each frame starts from the plain shader, so no mask shader is current at the start.
        useShader(getPlainShader())

        var i = 0
        val n = stage.children.size
        while (i < n) {
            val child = stage.children[i]
            // An invisible child is skipped together with its whole subtree.
            if (child.isWorldVisible) {
                this.drawDisplayObject(child)
            }
            ++i
        }

        // Draws whatever remains in the last batch before the frame counters are taken.
        flush()
        renderer.countFrame()
        previousSpriteCount = spriteCount
        spriteCount = 0
    }

    /**
     * Draws one object, then its visible children in order, so later children land over earlier
     * ones.
     */
    fun drawDisplayObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // Render the mask into the stencil buffer only
            flush()
            // The stencil is cleared before each mask, so only one mask is in effect at a time; a
            // mask inside a masked subtree replaces the outer one, and its end disables the
            // stencil test for the rest of that subtree.
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            // Colour channels are not written during the mask pass; the alpha channel still is.
            GLES20.glColorMask(false, false, false, true)
            // With GL_ALWAYS every fragment passes the stencil test, and each one that also passes
            // depth increments the stencil value.
            GLES20.glStencilOp(
                GLES20.GL_KEEP,
                GLES20.GL_KEEP,
                GLES20.GL_INCR
            )
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)

            useShader(getDiscardShader())
            // The mask object is drawn whether or not it is world-visible.
            this.drawDisplayObject(mask)
            flush()

            useShader(getPlainShader())
            GLES20.glColorMask(true, true, true, true)
            // Content then passes only where 0 < stencil, that is, where at least one mask
            // fragment was written.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)

            // glGetError returns an error recorded since its last call, not necessarily one from
            // the mask setup.
            val error = GLES20.glGetError()
            if (error != 0) {
                Log.error("Error: " + GLU.gluErrorString(error))
            }
        }

        var target = dob
        // A primitive check runs first and a container check second, so one object can be drawn as
        // both; in each chain only the first matching type is used.
        if (target is Quad) {
            this.drawQuad(target)
        } else if (target is AtlasSprite) {
            this.drawAtlasSprite(target)
        } else if (target is Renderable) {
            this.drawRenderable(target)
        }

        target = dob
        if (target is LandscapeContext) {
            this.drawCustom(target)
        } else if (target is DisplayObjectContainer) {
            this.drawContainer(target)
        }

        // Flushing before the stencil test is disabled keeps the batched quads under the mask.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }

        if (mask != null) {
            maskTarget = null
            flush()
        }
    }

    /**
     * Draws an object that issues its own GL calls, outside the batch.
     */
    private fun drawRenderable(renderable: Renderable) {
        var worldHit: Rect?
        val localHit = renderable.hitRect
        if (localHit != null && renderable.useCulling) {
            worldHit = renderable.rectLocalToGlobal(localHit)
            val viewWidth = renderer.width.toFloat()
            val viewHeight = renderer.height.toFloat()
            val x = worldHit.x
            val y = worldHit.y
            val w = worldHit.width
            val h = worldHit.height
            // Culls only when the global hit rectangle lies wholly past one edge: x = -50 with
            // width 40 ends at -10 and is skipped, while width 60 ends at 10 and is drawn.
            if (x > viewWidth || y > viewHeight || x + w < 0.0f || y + h < 0.0f) {
                return
            }
        }

        // Pending quads are drawn first so they stay beneath this object.
        this.flush()
        val clip =
            this.renderer.clipOverride ?: renderable.worldClipRect ?: error("Required value was null.")
        val scissor = clip.area > 0.0f
        if (scissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // Same bottom-left conversion as in flush.
            val canvasHeight = (-2.0 / this.renderer.projection[5]).roundToInt()
            val x = clip.x.toInt()
            val y = clip.y.toInt()
            val w = clip.width.toInt()
            val h = clip.height.toInt()

            GLES20.glScissor(x, canvasHeight - y - h, w, h)
        }

        renderable.render(this.renderer, this.renderer.projection)
        if (scissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        // Counted as one draw submission in the frame statistics.
        this.quadCount++
    }

    private fun drawContainer(container: DisplayObjectContainer) {
        var i = 0
        val n = container.children.size
        while (i < n) {
            val child = container.children[i]
            if (child.isWorldVisible) {
                this.drawDisplayObject(child)
            }
            ++i
        }
    }

    /**
     * Custom content draws without the view transform and clip override, which are put back
     * afterward so later objects still use them.
     */
    private fun drawCustom(custom: LandscapeContext) {
        this.flush()
        val savedView = this.renderer.viewTransform
        val savedClip = this.renderer.clipOverride
        this.renderer.viewTransform = null
        this.renderer.clipOverride = null
        custom.draw(this.renderer)
        this.renderer.viewTransform = savedView
        this.renderer.clipOverride = savedClip
        this.quadCount++
    }

    /**
     * Writes positions and colours for one quad, starting its vertexData writes past the
     * texture-coordinate slots.
     */
    private fun drawQuad(sprite: Quad) {
        val clip = renderer.clipOverride ?: sprite.worldClipRect ?: error("Required value was null.")
        val spriteBlend = sprite.blendMode
        val spriteTextureId = sprite.textureId
        // Flushes on a full buffer, a different blend mode, a different texture id, an open
        // premultiplied batch, or a different clip; one flush suffices because it ends the whole
        // batch.
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (blendMode != -1 && blendMode != spriteBlend) {
            flush()
        } else if (textureId != spriteTextureId) {
            flush()
        } else if (premultiplied) {
            flush()
        } else if (clipRect != null && !clipRect!!.sameAs(clip)) {
            flush()
        }

        // Corners 0 to 3 are consumed in the order set by the index pattern from buildIndices.
        val uvs = sprite.vertexCoords

        val vcX0 = uvs[0]
        val vcY0 = uvs[1]
        val vcX2 = uvs[2]
        val vcY2 = uvs[3]
        val vcX4 = uvs[4]
        val vcY4 = uvs[5]
        val vcX6 = uvs[6]
        val vcY6 = uvs[7]

        val colors = sprite.additiveColors
        val mat = sprite.worldTransform
        val view = renderer.viewTransform

        val a: Float
        val b: Float
        val tx: Float
        val c: Float
        val d: Float
        val ty: Float
        if (view != null) {
            // Composes view and world transforms as 2x3 affine matrices stored row-major as a, b,
            // tx, c, d, ty. With view translating x by 10 and mat scaling by 2, corner (5, 5)
            // lands at (20, 10).
            a = view[0] * mat[0] + view[1] * mat[3]
            b = view[0] * mat[1] + view[1] * mat[4]
            tx = view[0] * mat[2] + view[1] * mat[5] + view[2]
            c = view[3] * mat[0] + view[4] * mat[3]
            d = view[3] * mat[1] + view[4] * mat[4]
            ty = view[3] * mat[2] + view[4] * mat[5] + view[5]
        } else {
            a = mat[0]
            c = mat[3]
            b = mat[1]
            d = mat[4]
            tx = mat[2]
            ty = mat[5]
        }

        val alpha = sprite.worldAlpha

        val vIndex = batchQuadCount * VERTEX_SIZE * 4
        val vCache = batchQuadCount * 2 * 4
        // Offset 6 skips four position shorts and two texture-coordinate shorts, so vi + 0..3 is
        // the multiply colour and vi + 4..7 the additive colour; each later corner lies 14 shorts
        // further on.
        val vi = vIndex + 4 + 2
        vertices[vCache + 0] = a * vcX0 + b * vcY0 + tx
        vertices[vCache + 1] = c * vcX0 + d * vcY0 + ty
        // Multiply colour is zero for these quads, and world alpha scales only the additive alpha.
        vertexData[vi + 0] = 0.toShort()
        vertexData[vi + 1] = 0.toShort()
        vertexData[vi + 2] = 0.toShort()
        vertexData[vi + 3] = 0.toShort()
        vertexData[vi + 4] = Half.toHalf(colors[0])
        vertexData[vi + 5] = Half.toHalf(colors[1])
        vertexData[vi + 6] = Half.toHalf(colors[2])
        vertexData[vi + 7] = Half.toHalf(colors[3] * alpha)

        vertices[vCache + 2] = a * vcX2 + b * vcY2 + tx
        vertices[vCache + 3] = c * vcX2 + d * vcY2 + ty
        vertexData[vi + 14] = 0.toShort()
        vertexData[vi + 15] = 0.toShort()
        vertexData[vi + 16] = 0.toShort()
        vertexData[vi + 17] = 0.toShort()
        vertexData[vi + 18] = Half.toHalf(colors[4])
        vertexData[vi + 19] = Half.toHalf(colors[5])
        vertexData[vi + 20] = Half.toHalf(colors[6])
        vertexData[vi + 21] = Half.toHalf(colors[7] * alpha)

        vertices[vCache + 4] = a * vcX4 + b * vcY4 + tx
        vertices[vCache + 5] = c * vcX4 + d * vcY4 + ty
        vertexData[vi + 28] = 0.toShort()
        vertexData[vi + 29] = 0.toShort()
        vertexData[vi + 30] = 0.toShort()
        vertexData[vi + 31] = 0.toShort()
        vertexData[vi + 32] = Half.toHalf(colors[8])
        vertexData[vi + 33] = Half.toHalf(colors[9])
        vertexData[vi + 34] = Half.toHalf(colors[10])
        vertexData[vi + 35] = Half.toHalf(colors[11] * alpha)

        vertices[vCache + 6] = a * vcX6 + b * vcY6 + tx
        vertices[vCache + 7] = c * vcX6 + d * vcY6 + ty
        vertexData[vi + 42] = 0.toShort()
        vertexData[vi + 43] = 0.toShort()
        vertexData[vi + 44] = 0.toShort()
        vertexData[vi + 45] = 0.toShort()
        vertexData[vi + 46] = Half.toHalf(colors[12])
        vertexData[vi + 47] = Half.toHalf(colors[13])
        vertexData[vi + 48] = Half.toHalf(colors[14])
        vertexData[vi + 49] = Half.toHalf(colors[15] * alpha)

        // Records the state this quad was added under, for the next sprite's comparison.
        blendMode = spriteBlend
        clipRect = clip
        textureId = spriteTextureId
        batchQuadCount++
        spriteCount++
    }

    /**
     * Appends one textured quad cut from an atlas frame, with per-corner multiply and additive
     * colours.
     */
    private fun drawAtlasSprite(sprite: AtlasSprite) {
        val frame = sprite.frame ?: error("Required value was null.")
        val atlasRegion = frame.region
        val frameId = sprite.textureId
        val clip = renderer.clipOverride ?: sprite.worldClipRect ?: error("Required value was null.")
        val spriteTexture = frame.texture
        // Textures whose first row is not the top get v mirrored below.
        val fixFrameUV = !spriteTexture.isTopRowFirst()
        val spriteBlend = sprite.blendMode
        val spritePma = sprite.isPremultipliedAlpha

        // Beyond the quad rules, a different Texture object or a premultiplied flag that differs
        // from the open batch also starts a new batch.
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (texture != null && texture !== spriteTexture) {
            flush()
        } else if (blendMode != -1 && blendMode != spriteBlend) {
            flush()
        } else if (textureId != frameId) {
            flush()
        } else if (premultiplied != spritePma) {
            flush()
        } else if (clipRect != null && !clipRect!!.sameAs(clip)) {
            flush()
        }

        val duv = sprite.multiplyColors
        val dcolor = sprite.additiveColors

        val vcX0: Float
        val vcY0: Float
        val vcX2: Float
        val vcY2: Float
        val vcX4: Float
        val vcY4: Float
        val vcX6: Float
        val vcY6: Float

        val vertexCoords = sprite.vertexCoords
        // Explicit corners are used as given, in the same order as the defaults below.
        if (vertexCoords != null) {
            vcX0 = vertexCoords[0]
            vcY0 = vertexCoords[1]
            vcX2 = vertexCoords[2]
            vcY2 = vertexCoords[3]
            vcX4 = vertexCoords[4]
            vcY4 = vertexCoords[5]
            vcX6 = vertexCoords[6]
            vcY6 = vertexCoords[7]
        } else {
            // No explicit corners: span the frame size from the origin
            vcX2 = atlasRegion.width
            vcY4 = atlasRegion.height
            vcX0 = 0.0f
            vcX4 = vcX2
            vcY6 = vcY4
            vcY0 = 0.0f
            vcY2 = 0.0f
            vcX6 = 0.0f
        }

        val mat = sprite.worldTransform
        val view = renderer.viewTransform

        val a: Float
        val b: Float
        val tx: Float
        val c: Float
        val d: Float
        val ty: Float
        if (view != null) {
            a = view[0] * mat[0] + view[1] * mat[3]
            b = view[0] * mat[1] + view[1] * mat[4]
            tx = view[0] * mat[2] + view[1] * mat[5] + view[2]
            c = view[3] * mat[0] + view[4] * mat[3]
            d = view[3] * mat[1] + view[4] * mat[4]
            ty = view[3] * mat[2] + view[4] * mat[5] + view[5]
        } else {
            a = mat[0]
            c = mat[3]
            b = mat[1]
            d = mat[4]
            tx = mat[2]
            ty = mat[5]
        }

        // renderer.alphaFactor scales the world alpha here, and the result applies to the multiply
        // alpha only.
        val alpha = sprite.worldAlpha * renderer.alphaFactor

        val textureWidth = spriteTexture.width.toFloat()
        val textureHeight = spriteTexture.height.toFloat()

        var vIndex = batchQuadCount * VERTEX_SIZE * 4
        var vCache = batchQuadCount * 2 * 4
        // Offset 4 skips the position, so vi + 0..1 is the texture coordinate, + 2..5 the multiply
        // colour and + 6..9 the additive colour.
        val vi = vIndex + 4
        if (batchQuadCount > 50000) {
            Logger.setCustomKey("vIndex", vi)
            Logger.setCustomKey("sprite.name", sprite.name)
            Logger.setCustomKey("sprite", sprite.toString())
            val parent = sprite.parent ?: error("Required value was null.")
            Logger.setCustomKey("parent.name", parent.name)
            Logger.setCustomKey("parent", sprite.parent.toString())
            error("too many myQuadCounts=$batchQuadCount")
        } else {
            // The whole quad must fit in vertexData before any of it is written.
            if (vIndex + 4 * VERTEX_SIZE <= vertexData.size) {
                vertices[vCache + 0] = a * vcX0 + b * vcY0 + tx
                vertices[vCache + 1] = c * vcX0 + d * vcY0 + ty
                // Texture coordinates are the frame rectangle divided by the texture size: a 32x32
                // frame at (64, 32) in a 256x128 texture spans u 0.25 to 0.375 and v 0.25 to 0.5.
                var u0 = atlasRegion.x / textureWidth
                val v0 = atlasRegion.y / textureHeight
                var finalV0 = v0
                // When isTopRowFirst() is false, v is mirrored as 1 - v. For example, a
                // frame at y = 0 in a 256 px texture gets v = 1.
                if (fixFrameUV) {
                    finalV0 = 1 - v0
                }
                vertexData[vi + 0] = Half.toHalf(u0)
                vertexData[vi + 1] = Half.toHalf(finalV0)
                vertexData[vi + 2] = Half.toHalf(duv[0])
                vertexData[vi + 3] = Half.toHalf(duv[1])
                vertexData[vi + 4] = Half.toHalf(duv[2])
                vertexData[vi + 5] = Half.toHalf(duv[3] * alpha)
                vertexData[vi + 6] = Half.toHalf(dcolor[0])
                vertexData[vi + 7] = Half.toHalf(dcolor[1])
                vertexData[vi + 8] = Half.toHalf(dcolor[2])
                vertexData[vi + 9] = Half.toHalf(dcolor[3])
                // vIndex advances 14 shorts and vCache 2 floats per corner; corners run top-left,
                // top-right, bottom-right, bottom-left in frame space.
                vIndex += VERTEX_SIZE
                val vi2 = vIndex + 4
                vCache += 2
                vertices[vCache + 0] = a * vcX2 + b * vcY2 + tx
                vertices[vCache + 1] = c * vcX2 + d * vcY2 + ty
                u0 =
                    (atlasRegion.x + atlasRegion.width) / textureWidth
                var v1 = atlasRegion.y / textureHeight
                if (fixFrameUV) {
                    v1 = 1 - v1
                }
                vertexData[vi2 + 0] = Half.toHalf(u0)
                vertexData[vi2 + 1] = Half.toHalf(v1)
                vertexData[vi2 + 2] = Half.toHalf(duv[4])
                vertexData[vi2 + 3] = Half.toHalf(duv[5])
                vertexData[vi2 + 4] = Half.toHalf(duv[6])
                vertexData[vi2 + 5] = Half.toHalf(duv[7] * alpha)
                vertexData[vi2 + 6] = Half.toHalf(dcolor[4])
                vertexData[vi2 + 7] = Half.toHalf(dcolor[5])
                vertexData[vi2 + 8] = Half.toHalf(dcolor[6])
                vertexData[vi2 + 9] = Half.toHalf(dcolor[7])
                vIndex += VERTEX_SIZE
                val vi3 = vIndex + 4
                vCache += 2
                vertices[vCache + 0] = a * vcX4 + b * vcY4 + tx
                vertices[vCache + 1] = c * vcX4 + d * vcY4 + ty
                u0 =
                    (atlasRegion.x + atlasRegion.width) / textureWidth
                v1 =
                    (atlasRegion.y + atlasRegion.height) / textureHeight
                if (fixFrameUV) {
                    v1 = 1 - v1
                }
                vertexData[vi3 + 0] = Half.toHalf(u0)
                vertexData[vi3 + 1] = Half.toHalf(v1)
                vertexData[vi3 + 2] = Half.toHalf(duv[8])
                vertexData[vi3 + 3] = Half.toHalf(duv[9])
                vertexData[vi3 + 4] = Half.toHalf(duv[10])
                vertexData[vi3 + 5] = Half.toHalf(duv[11] * alpha)
                vertexData[vi3 + 6] = Half.toHalf(dcolor[8])
                vertexData[vi3 + 7] = Half.toHalf(dcolor[9])
                vertexData[vi3 + 8] = Half.toHalf(dcolor[10])
                vertexData[vi3 + 9] = Half.toHalf(dcolor[11])
                vIndex += VERTEX_SIZE
                val vi4 = vIndex + 4
                vCache += 2
                vertices[vCache + 0] = a * vcX6 + b * vcY6 + tx
                vertices[vCache + 1] = c * vcX6 + d * vcY6 + ty
                u0 = atlasRegion.x / textureWidth
                v1 =
                    (atlasRegion.y + atlasRegion.height) / textureHeight
                if (fixFrameUV) {
                    v1 = 1 - v1
                }
                vertexData[vi4 + 0] = Half.toHalf(u0)
                vertexData[vi4 + 1] = Half.toHalf(v1)
                vertexData[vi4 + 2] = Half.toHalf(duv[12])
                vertexData[vi4 + 3] = Half.toHalf(duv[13])
                vertexData[vi4 + 4] = Half.toHalf(duv[14])
                vertexData[vi4 + 5] = Half.toHalf(duv[15] * alpha)
                vertexData[vi4 + 6] = Half.toHalf(dcolor[12])
                vertexData[vi4 + 7] = Half.toHalf(dcolor[13])
                vertexData[vi4 + 8] = Half.toHalf(dcolor[14])
                vertexData[vi4 + 9] = Half.toHalf(dcolor[15])
                // The batch takes on this sprite's texture, blend mode, id, clip and premultiplied
                // flag.
                texture = spriteTexture
                blendMode = spriteBlend
                textureId = frameId
                clipRect = clip
                premultiplied = spritePma
                batchQuadCount++
                spriteCount++
            } else {
                // Records the sprite, its parent and the offset as logger keys before throwing.
                Logger.setCustomKey("vIndex", vi)
                Logger.setCustomKey("sprite.name", sprite.name)
                Logger.setCustomKey("sprite", sprite.toString())
                val parent = sprite.parent ?: error("Required value was null.")
                Logger.setCustomKey("parent.name", parent.name)
                Logger.setCustomKey("parent", sprite.parent.toString())
                error("The index is too big")
            }
        }
    }

    companion object {
        /**
         * 2048 quads per draw keeps the largest vertex index, 2048 * 4 - 1 = 8191, inside a Short.
         */
        private const val MAX_QUADS = 2048
        /**
         * Stride in shorts shared by the writes in drawQuad, drawAtlasSprite and flush.
         */
        private const val VERTEX_SIZE = 14
        private const val BATCH_SHADER_PATH = "shaders/render_batch.glsl"
    }
}
