/*
 * Extends VertexArray with one color per vertex, kept as Color2 objects until compile packs them
 * into an IntBuffer beside the positions. addColor must be used instead of add so that the two
 * lists stay the same length. draw sets the vertex pointer through super, then a four-component
 * GL_FIXED color pointer from a VBO or from the client buffer.
 */
package com.fenrelio.glu.vbo;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLUtil;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class ColorArray extends VertexArray {
    private IntBuffer colorBuffer;
    private int colorVbo;
    private List colors;

    private ColorArray() {
        this.colors = new ArrayList();
    }

    public ColorArray(final byte ubyte) {
        this();
    }

    @Override
    public final void compile(final GL10 gl) {
        // This is checked before super.compile sets compiled; in the reverse order the colors
        // would never be packed.
        if (!this.compiled) {
            this.colorBuffer = GLUtil.packVertices(this.colors);
            this.colors  = null;
        }
        
        super.compile(gl);
        
        if (gl instanceof GL11) {
            // Only a GL11 context decides this, and a new VBO is created on every compile call.
            this.colorVbo = GLUtil.createIntVbo((GL11) gl, this.colorBuffer);
        }
    }

    @Override
    public final void draw(final GL10 gl) {
        super.draw(gl);
        
        if (this.colorVbo != 0) {
            final GL11 gl11 = (GL11) gl;
            
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.colorVbo);
            gl11.glColorPointer(4, GL10.GL_FIXED, 0, 0);
        }
        else {
            ((Buffer) this.colorBuffer).position(0);
            gl.glColorPointer(4, GL10.GL_FIXED, 0, this.colorBuffer);
        }
    }

    public static void addColor(ColorArray array, final float x, final float y, final float z, final int rgb) {
        array.add(x, y, z);
        // Color2(int) reads this value as ARGB, so its top byte becomes alpha; for example,
        // 0x80FF0000 gives alpha 128/255.
        array.colors.add(new Color2(rgb));
    }
}
