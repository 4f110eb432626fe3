/*
 * Draws indexed triangles from short vertex data. attributes lists each attribute's component
 * count and GL type in location order. draw copies the shorts into a direct native-order buffer,
 * points each enabled attribute at its offset within the interleaved records, then draws from the
 * stored indices.
 */
package rs.lib.mp.gl.core

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A mesh of short records: the attribute layout (component count, GL type), the triangle indices,
 * and draw(), which uploads the records and draws that many indices. The mode is the draw usage
 * hint.
 */
class VertexBuffer(val mode: Int) {
    val attributes = mutableListOf<Pair<Int, Int>>()
    private var indices = ShortArray(0)
    private var vertexBytes = ByteBuffer.allocateDirect(0)
    private var indexBytes = ByteBuffer.allocateDirect(0)

    fun setIndices(data: ShortArray) {
        indices = data
    }

    fun draw(data: ShortArray, attributeCount: Int, indexCount: Int) {
        // The vertex buffer only grows: 12 shorts need 24 bytes, and a later, smaller draw reuses
        // the same buffer.
        if (vertexBytes.capacity() < data.size * 2) {
            vertexBytes = ByteBuffer.allocateDirect(data.size * 2).order(ByteOrder.nativeOrder())
        }
        val bytes = vertexBytes
        bytes.clear()
        bytes.asShortBuffer().put(data)
        // The stride sums the first attributeCount attributes; two floats plus two half-floats
        // give 2*4 + 2*2 = 12 bytes.
        val stride = attributes.take(attributeCount).sumOf { it.first * sizeOf(it.second) }
        var offset = 0
        for (i in 0 until attributeCount) {
            val (components, type) = attributes[i]
            // The pointer starts at the buffer's position, so each attribute begins at its running
            // offset.
            bytes.position(offset)
            GLES20.glEnableVertexAttribArray(i)
            GLES20.glVertexAttribPointer(i, components, type, false, stride, bytes)
            offset += components * sizeOf(type)
        }
        if (indexBytes.capacity() < indices.size * 2) {
            indexBytes = ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder())
            indexBytes.asShortBuffer().put(indices)
        }
        val index = indexBytes
        index.position(0)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, index)
    }

    /**
     * Floats take 4 bytes and every other type takes 2.
     */
    private fun sizeOf(type: Int) = if (type == GLES20.GL_FLOAT) 4 else 2
}
