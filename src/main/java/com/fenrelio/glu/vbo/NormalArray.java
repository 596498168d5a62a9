/*
 * Extends VertexArray with one normal per vertex, stored as GLVectors until compile packs them
 * into an IntBuffer. addNormal appends a position and its normal together, so both lists stay
 * index-aligned. draw sets the vertex pointer through super, then a GL_FIXED normal pointer from a
 * VBO when one was created, or else from the rewound client buffer.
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

public final class NormalArray extends VertexArray {
    private IntBuffer normalBuffer;
    private int normalVbo;
    private List normals;

    private NormalArray() {
        this.normals = new ArrayList();
    }

    public NormalArray(final byte ubyte) {
        this();
    }

    @Override
    public final void compile(final GL10 gl) {
        // This must run before super.compile sets compiled; otherwise the normals would never be
        // packed.
        if (!this.compiled) {
            this.normalBuffer = GLUtil.packVertices(this.normals);
            this.normals = null;
        }
        
        super.compile(gl);
        
        // Follows the base class rule: a VBO needs useVbo and a GL11 context.
        if (this.useVbo && gl instanceof GL11) {
            this.normalVbo = GLUtil.createIntVbo((GL11) gl, this.normalBuffer);
        }
    }

    @Override
    public final void draw(final GL10 gl) {
        super.draw(gl);
        
        if (this.normalVbo != 0) {
            final GL11 gl11 = (GL11) gl;
            
            // Binding the normal VBO last leaves it as the current GL_ARRAY_BUFFER after draw
            // returns.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.normalVbo);
            gl11.glNormalPointer(GL10.GL_FIXED, 0, 0);
        }
        else {
            ((Buffer) this.normalBuffer).position(0);
            gl.glNormalPointer(GL10.GL_FIXED, 0, this.normalBuffer);
        }
    }

    public static void addNormal(final NormalArray array, final float x, final float y, final float z, 
                                                          final float nx, final float ny, final float nz) {
        array.add(x, y, z);
        array.normals.add(new GLVector(nx, ny, nz));
    }
}
