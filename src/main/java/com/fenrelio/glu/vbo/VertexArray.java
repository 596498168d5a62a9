/*
 * Collects vertex positions as GLVectors, packs them once into an IntBuffer on compile, and on
 * draw points GL's vertex array at either a VBO or that client buffer. Calls must go add, then
 * compile, then draw: add throws after compile, and draw throws before it. Subclasses keep a
 * parallel per-vertex attribute and must read compiled before calling super.compile, which sets
 * it.
 */
package com.fenrelio.glu.vbo;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class VertexArray {
    /**
     * Package-private so that subclasses can tell whether packing has already happened.
     */
    boolean compiled;
    private int count;
    private IntBuffer buffer;
    private int vbo;
    /**
     * Since this is always true, only the GL11 check decides whether a VBO is created.
     */
    final boolean useVbo = true;

    private List vertices = new ArrayList();

    public void compile(final GL10 gl) {
        if (!this.compiled) {
            this.buffer = GLUtil.packVertices(this.vertices);
            // The list is dropped once packed, so afterwards the vertices exist only in buffer.
            this.vertices = null;
            this.compiled = true;
        }

        // This runs on every compile call, even when the array is already compiled.
        if (this.useVbo && gl instanceof GL11) {
            this.vbo = GLUtil.createIntVbo((GL11) gl, this.buffer);
        }
    }

    public void draw(final GL10 gl) {
        if (!this.compiled) {
            throw new IllegalStateException("Array is not compiled");
        }

        // A vbo of 0 means no VBO was created, so the client buffer is used, rewound first because
        // GL reads from its current position.
        if (this.vbo != 0) {
            final GL11 gl11 = (GL11) gl;

            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vbo);
            gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0);
        }
        else {
            ((Buffer) this.buffer).position(0);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.buffer);
        }
    }

    public final int getCount() {
        return this.count;
    }

    final void add(final float x, final float y, final float z) {
        if (this.compiled) {
            throw new IllegalStateException("Array is already compiled");
        }

        this.vertices.add(new GLVector(x, y, z));
        // count is stored here because the list is dropped at compile.
        this.count = this.vertices.size();
    }
}
