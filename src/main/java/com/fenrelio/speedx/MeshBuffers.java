package com.fenrelio.speedx;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Mesh data buffers.
 */
final class MeshBuffers {
    /** Parent mesh holder. */
    final ParticleEmitter owner;
    /** Centre of each face. */
    GLVector[] faceCenters;
    /** Origin. */
    GLVector origin;
    /** Spin axis of each face. */
    GLVector[] spinAxes;
    /** Vertex buffer. */
    IntBuffer vertexBuffer;
    /** Colour. */
    Color2 color;
    /** Index buffers. */
    ShortBuffer[] indexBuffers;
    /** Number of faces. */
    int count;
    /** Update time. */
    long timestamp;

    /**
     * Creates new instance of mesh buffers.
     * Buffers are initialized with fixed-size data.
     * @param owner mesh holder
     */
    public MeshBuffers(final ParticleEmitter owner) {
        this.owner = owner;
        // Face centres and spin axes are parallel arrays of 14, filled in advance so callers can
        // set elements without null checks.
        faceCenters = new GLVector[14];
        origin = new GLVector();
        spinAxes = new GLVector[14];
        for (int i = 0; i < 14; i++) {
            faceCenters[i] = new GLVector();
            spinAxes[i] = new GLVector();
        }
        // Capacity argument is 42 * 4 = 168. color and indexBuffers stay null and count and
        // timestamp stay 0 until assigned.
        vertexBuffer = GLUtil.createIntBuffer(42 * 4);
    }
}
